#!/usr/bin/env python3
"""Writes the plainest data files the game reads, into src/main/resources (the classpath root).

Run from the project root:  python3 src/main/make_resources.py
Standard library only; the output is the same on every run. Every file is in the format its
reader parses (reader named on each section below). Art is single-colour blocks, text is
placeholder numbers: word n reads as the digits of n. Files written:
  fn0        font store, 7 entries: char table, then metrics + glyph image for packs 0, 1, 2
  s0, i0     sprite store (56 sheets) and image store (56 images)
  l0         level store, 3 entries for each of the 10 stages: tile layout, tile flags, objects
  t0..t3     tile sets (the PNG pieces Level.loads joins), one entry each
  p0         the 7 aircraft tables Level.loadPathTable reads
  I, PACK0_0, PACK1_0  language index (two languages, named "0" and "1") and their word packs
  c.p        settings (all zero: the defaults stay)
  a0..a9     short MIDI files; a10..a27 short WAV files
"""
import os
import struct
import zlib

OUT = os.path.join('src', 'main', 'resources')
COLOURS = [0xFFE04040, 0xFF40C040, 0xFF4060E0, 0xFFE0C040, 0xFFC040C0, 0xFF40C0C0, 0xFFE08040, 0xFFA0A0A0]
FRAMES = 4          # palette frames in every image: sheet variants 0..3 and text frames 0..2
SHEETS = 56         # Storage.open("s"/"i", 56, ...)
GROUPS = PARTS = 64  # highest group index drawn is 61 (sheets 8, 46); part ids stay below 64
STEPS = 4           # entries per part (animation frames), each shown for 2 ticks


def u8(*v):
    return bytes(x & 0xFF for x in v)


def le16(*v):
    return b''.join(struct.pack('<H', x & 0xFFFF) for x in v)


def be16(*v):
    return b''.join(struct.pack('>H', x & 0xFFFF) for x in v)


def store(entries):
    """Storage: one int32 LE size per entry, then the entries back to back."""
    return b''.join(struct.pack('<i', len(e)) for e in entries) + b''.join(entries)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---- images: SpriteImages.loadData, mode 32 (header 0x20 | frames, palette size, one palette
# of ARGB ints per frame, u16 LE width and height, one palette index per pixel)
def image(w, h, colours):
    return (u8(0x20 | len(colours), 1) + b''.join(struct.pack('<I', c) for c in colours)
            + le16(w, h) + bytes(w * h))


def block_image(n, w, h):
    return image(w, h, [COLOURS[(n + f) % len(COLOURS)] for f in range(FRAMES)])


# ---- sprite sheets: Sprite2.load. One cell (the whole image); every group draws that cell,
# every part steps through its own group. Flags: 0x80 group sizes present, 0x400/0x800 two-byte
# group sizes, 0x10000 extra rectangles per group (sheet 40's text boxes, sheet 18's muzzles).
def is_ui(n):
    return n >= 40 or n == 8            # interface sheets: 48x16 cells, anchored top-left


def cell_size(n):
    return (48, 16) if is_ui(n) else (16, 16)


def sheet(n):
    ui = is_ui(n)
    cw, ch = cell_size(n)
    groups = []
    for g in range(GROUPS):
        w, h = SIZES.get((n, g), (cw, ch))
        cells = GRID if (n, g) == (48, 0) else [(0, 0)]
        ax, ay = BARS.get((n, g), (0 if ui else w // 2, 0 if ui else h // 2))
        groups.append((w, h, ax, ay, cells))
    extras = BOXES if n == 40 else MUZZLE if n == 18 else None
    flags = 0x80 | 0x400 | 0x800 | (0x10000 if extras else 0)
    d = struct.pack('<i', flags) + u8(1, 0, 0, cw, ch) + u8(len(groups))
    d += le16(*[g[0] for g in groups]) + le16(*[g[1] for g in groups])
    d += u8(*[g[2] for g in groups]) + u8(*[g[3] for g in groups])
    d += le16(*[len(g[4]) for g in groups])
    d += le16(*[0 for g in groups for c in g[4]])                  # cell ids
    d += u8(*[c[0] for g in groups for c in g[4]]) + u8(*[c[1] for g in groups for c in g[4]])
    if extras:                                                     # n, then kind, x, y, h, w
        for g in range(GROUPS):
            boxes = extras.get(g, [])
            d += u8(len(boxes)) + b''.join(u8(0, x, y, h, w) for x, y, w, h in boxes)
    d += u8(PARTS) + u8(*[STEPS] * PARTS)
    d += u8(*[p for p in range(PARTS) for s in range(STEPS)])      # part entry -> group
    d += u8(*[2] * (PARTS * STEPS))                                # ticks per entry
    return d + u8(0)                                               # no cell-remap levels


# Groups the code measures as panels get panel sizes; sheet 48 group 0 holds one cell per stage
# (the stage select reads its cell offsets); sheet 40 groups 0 and 1 carry the three text boxes
# the dialog reads (the box height must hold a text line).
SIZES = {(40, 0): (200, 80), (40, 1): (200, 80), (40, 2): (200, 80), (46, 36): (200, 20),
         (46, 37): (200, 20), (46, 48): (200, 60), (48, 0): (120, 48)}
GRID = [(i % 5 * 24, i // 5 * 24) for i in range(10)]
# Soft-key bars of sheet 49 (Screens.drawTitleBar draws them at the screen's bottom edge, x 0 or
# the right edge): anchored bottom-left, and bar 11 bottom-right, so they show on the screen.
BARS = dict([((49, g), (0, 16)) for g in (15, 16, 17, 19, 21)] + [((49, 11), (48, 16))])
BOXES = {0: [(4, 4, 192, 20)] * 3, 1: [(4, 4, 192, 20), (4, 28, 192, 20), (4, 4, 192, 72)]}
# sheet 18 (the craft's fire effect): every group holds the two muzzle points BattleScene fires from
MUZZLE = {g: [(-5, -8, 1, 1), (5, -8, 1, 1)] for g in range(GROUPS)}

# ---- fonts: Renderer.loadCharTable / loadPack. Entry 0: u16 BE count and u16 BE chars (index 0
# is the break space, 1 a fixed-width space); packs: line height, ascent, space width, gap,
# u16 BE glyph count, u16 BE length, then per glyph u16 BE code, w, h, srcX, srcY, top.
CHARS = ' \u00a0' + ''.join(chr(c) for c in range(33, 127))


def font_store():
    table = be16(len(CHARS), *[ord(c) for c in CHARS])
    glyphs = b''.join(be16(i) + u8(4 if i < 2 else 5, 0 if i < 2 else 7, 0, 0, 7)
                      for i in range(len(CHARS) + 1))              # + the appended pilcrow
    pack = u8(10, 8, 4, 1) + be16(len(CHARS) + 1, len(glyphs)) + glyphs
    glyph_image = image(5, 7, [0xFFFFFFFF, 0xFFFFE040, 0xFFB0B0B0, 0xFF60E0FF])
    return store([table] + [pack, glyph_image] * 3)


# ---- text: Renderer.loadIndex ("I": u8 count, u8 highest id, then u8 id + UTF name) and
# loadWordPack ("PACK<id>_0": BE s16 first id, s16 count, per word s16 length + glyph indices).
WORDS = 346
VERSION_WORD = 92   # the text page of menu 5, the last page of the help menu, shows the version
LANGUAGES = 2       # two packs, so the language menu has a choice; language 1's word n reads "1:n"


def glyphs_of(text):
    return [CHARS.index(c) for c in text]


def word_pack(lang):
    d = be16(0, WORDS)
    for n in range(WORDS):
        g = glyphs_of(str(n) if lang == 0 else '%d:%d' % (lang, n))
        if n == VERSION_WORD:
            g += [0, 0xFFFF, 10]      # a space, then reference 10 (Renderer.getSettingText: version)
        d += be16(len(g), *g)
    return d


# ---- tiles: Level.loads. u8 frame count, u16 LE frame size, the frames (one PLTE chunk per
# palette), 33 bytes PNG signature + IHDR, 12 bytes IEND, u8 tile count, then per tile u16 LE
# size + its IDAT chunk. Each 12x12 tile is one palette colour; tile 1 uses the second colour.
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def rgb(c):
    return struct.pack('>I', c)[1:]


def tile_set(k):
    plte = [chunk(b'PLTE', rgb(COLOURS[(k + f) % 8]) + rgb(COLOURS[(k + f + 4) % 8])) for f in range(2)]
    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 12, 12, 1, 3, 0, 0, 0))
    tiles = [chunk(b'IDAT', zlib.compress((b'\0' + bytes([bits, bits])) * 12)) for bits in (0, 255)]
    return (u8(2) + le16(len(plte[0])) + b''.join(plte) + head + chunk(b'IEND', b'')
            + u8(len(tiles)) + b''.join(le16(len(t)) + t for t in tiles))


# ---- aircraft: Level.loadPathTable, 7 entries: u8 points needed, then for upgrade levels 1..3
# six stat bytes (speeds, health - 20, fire rates) and an int32 LE price: 500 gold to buy a plane,
# 1000 and 1500 for its two upgrades.
def aircraft():
    return u8(0) + b''.join(u8(4 + k, 4 + k, 4 + k, 80 + 20 * k, 3 + k, 3 + k) + struct.pack('<i', 500 * (k + 1))
                            for k in range(3))


# ---- levels: Level.loadb (entry 3s), loadTileBitmap (3s+1), loadLevel/spawnLevelObjects (3s+2).
# Stage 4 is the timed mode-1 run (spawn variant 4 has no plane; it needs 5000 points, so its
# ground targets are worth 500 each); every other stage is a mode-0 climb to an exit zone past
# fighters (every other one flying down at 1 px a frame; 6 or 7 on stages 0 and 1, which a craft
# left alone survives, 14 + s from stage 2 on, which shoot it down unless it fights) and turrets; a
# trigger strip near the start opens a mission text (scripted event), and the kind-101 record
# makes the loader take the text window's portrait sheet 43.
def player(x, y):
    return u8(0) + le16(x, y) + u8(0, 0, 0, 20)                  # kind, x, y, anim, slot, -, layer


def enemy(x, y, sub, slot, health, extra=b'', speed=0):  # + behaviour, health, weapon, speed, extra
    return u8(50) + le16(x, y) + u8(0, slot, 0, 10) + u8(sub) + le16(health) + u8(0, speed) + extra


def exit_zone(w):
    return u8(106) + le16(0, 1) + le16(w, 2)                     # kind, x, y, width, height (tiles)


def script_start(w, y):
    return u8(101) + le16(0, y) + le16(w, 2)                     # marks a scripted stage (sheet 43)


def text_path(w, y, text):    # type-100 trigger strip: length 1 step, no end trigger, no points
    return (u8(100) + le16(0, y, w, 2) + le16(1, 255) + u8(0, 0, 0) + u8(0)
            + u8(1) + u8(10) + le16(0) + le16(text, 1))           # one event: text window


def stage(s):
    mode1 = s == 4
    w, h = (64, 64) if mode1 else (28, 60)
    tiles = bytes((r // 4 + (c // 4 if mode1 else 0)) % 2 for r in range(h) for c in range(w))
    # -, mode, timer (x15 frames), tile set, palette, loop rows, layers; layer: no mask, w, h, -
    layout = bytes(4) + u8(0, 1 if mode1 else 0, 60, s % 4, s % 2, 0, 1) + u8(0) + le16(w, h) + u8(0, 0) + tiles
    if mode1:
        objs = [player(32, 32)] + [enemy(23 + i % 4 * 5, 23 + i // 4 * 6, 17, 7, 500) for i in range(12)]
    else:
        n = 6 + s if s < 2 else 14 + s
        objs = [player(w // 2, h - 4)]
        objs += [enemy(4 + i * 7 % 20, h - 14 - i * 40 // n, 0, 1, 10, le16(90), i % 2) for i in range(n)]
        objs += [enemy(6 + i * 14, h - 20 - i * 18, 16, 7, 20) for i in range(2)]
        objs += [exit_zone(w), script_start(w, h - 2)]
    paths = [] if mode1 else [text_path(w, h - 20, 240 + s)]
    objects = bytes(4) + u8(1, 1, len(objs)) + b''.join(objs) + u8(len(paths)) + b''.join(paths)
    return [layout, bytes(4) + bytes(2), objects]


# ---- sounds (Renderer.createPlayer opens "a" + (id & 511)): ids 32768..32777 are MIDI a0..a9,
# ids 8203..8219 are WAV; a10..a27 are all written.
def midi():
    track = b'\x00\x90\x3c\x40\x30\x80\x3c\x00\x00\xff\x2f\x00'   # one note, then end of track
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def wav():
    pcm = bytes(160 if i // 10 % 2 else 96 for i in range(800))  # 0.1 s square wave, 8 kHz 8 bit
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVEfmt ' + struct.pack('<I', 16) + fmt
            + b'data' + struct.pack('<I', len(pcm)) + pcm)


def main():
    os.makedirs(OUT, exist_ok=True)
    write('fn0', font_store())
    write('s0', store([sheet(n) for n in range(SHEETS)]))
    write('i0', store([block_image(n, *cell_size(n)) for n in range(SHEETS)]))
    write('l0', store([e for s in range(10) for e in stage(s)]))
    for k in range(4):
        write('t%d' % k, store([tile_set(k)]))
    write('p0', store([aircraft()] * 7))
    write('I', u8(LANGUAGES, LANGUAGES - 1) + b''.join(u8(k) + be16(1) + str(k).encode() for k in range(LANGUAGES)))
    for k in range(LANGUAGES):
        write('PACK%d_0' % k, word_pack(k))
    write('c.p', bytes(5))
    for n in range(28):
        write('a%d' % n, midi() if n < 10 else wav())


if __name__ == '__main__':
    main()

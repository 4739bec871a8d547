import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteDataTest {
    @BeforeClass
    public static void setUp() throws Exception {
        Emu.device();
    }

    /** A two-colour 2x2 palette image, one frame: header 0x21, palette of 2, ARGB LE, w/h LE, pixels. */
    static byte[] paletteImage() {
        return new byte[] {0x21, 2, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, (byte) 0xFF,
                2, 0, 2, 0, 0, 1, 1, 0};
    }

    @Test
    public void paletteImageDecodesAndDrawsItsColours() {
        SpriteImages image = new SpriteImages();
        image.loadData(paletteImage(), 0, false);
        assertEquals(2, image.width);
        assertEquals(2, image.height);
        Image target = Image.createImage(2, 2);
        image.drawFrame(target.getGraphics(), 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] rgb = new int[4];
        target.getRGB(rgb, 0, 2, 0, 0, 2, 2);
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
        assertEquals(0x0000FF, rgb[1] & 0xFFFFFF);
        assertEquals(0x0000FF, rgb[2] & 0xFFFFFF);
    }

    @Test
    public void sheetLoadsCellsGroupsPartsAndDrawsACell() {
        // flags 0x80 (group sizes), one-byte fields everywhere; 1 cell, 1 group of that cell, 1 part.
        byte[] sheet = {(byte) 0x80, 0, 0, 0,
                1, 1, 0, 1, 1,          // 1 cell: srcX 1, srcY 0, w 1, h 1
                1, 5, 6, 0, 0,          // 1 group: width 5, height 6, x 0, y 0
                1, 0, 0, 0, 0, 0,       // group 0 has 1 cell: id 0, offset 0,0
                1, 1, 0, 0,             // 1 part of 1 entry: group 0, index 0
                0};                     // no levels
        Sprite2 sprite = new Sprite2();
        sprite.load(sheet, 0);
        sprite.loadPalette(paletteImage(), 0, false);
        assertEquals(1, sprite.count);
        assertEquals(1, sprite.groupCount);
        assertEquals(5, sprite.getWidth(0));
        assertEquals(6, sprite.getHeight(0));
        assertEquals(1, sprite.getPartCount(0));
        Image target = Image.createImage(3, 3);
        Graphics g = target.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 3, 3);
        sprite.drawPart(g, 0, 0, 1, 1, 0);
        int[] rgb = new int[9];
        target.getRGB(rgb, 0, 3, 0, 0, 3, 3);
        // The cell is pixel (1,0) of the image, blue, drawn at its anchor.
        int blue = 0;
        for (int i = 0; i < 9; i++) {
            if ((rgb[i] & 0xFFFFFF) == 0x0000FF) blue++;
        }
        assertEquals(1, blue);
    }
}

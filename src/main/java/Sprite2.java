/*
 * Decodes a packed, flag-driven sprite layout from a byte array and draws it through a
 * SpriteImages sheet. load reads one forward pass in a fixed order: cells (source positions and
 * sizes), groups of positioned entries, optional per-group extra boxes, parts that list groups,
 * and level tables that remap cell ids. Bits of the header word decide whether each array is
 * stored as one byte or as two-byte shorts, and getX, getY, getCellOffsetX and getCellOffsetY test
 * the same bits again, so flags must stay the word load read. Drawing runs drawGroup to drawCell,
 * or back into drawPart for entries marked as nested groups. drawCell needs a palette from
 * loadPalette and reads the shared currentLevel and paletteIndex.
 */
import javax.microedition.lcdui.Graphics;

class Sprite2 {
    /**
     * Header word from load; bits 0x1000, 0x2000, 0x4000 and 0x8000 are re-tested by the getters
     * to pick the 8-bit or the 16-bit array, so it must match the arrays load allocated.
     */
    int flags;
    /**
     * Number of cells, read as one unsigned byte when flag 0x4 is clear, else as a short; it also
     * sets the width of every levelCells row.
     */
    short count;        // cellCount
    
    // coordinate
    short[] srcX;     // srcX
    short[] srcY;     // srcY
    /**
     * Per-cell sizes: drawCell passes offsetX and offsetY as the w and h of the source rectangle,
     * and the flip math subtracts them. The one-byte form is sign-extended through (byte), so a
     * stored 0xF0 reads as -16, unless flag 0x100 or 0x200 selects shorts.
     */
    short[] offsetX;  // offsetX
    short[] offsetY;

    // group
    short groupCount; // groupCount
    /**
     * Group origin x; only one of xs16 and xs8 is allocated, chosen by flag 0x1000, and getX hides
     * which one.
     */
    short[] xs16;    // xOffsetTemp
    byte[] xs8;
    short[] ys16;    // yOffsetTemp
    byte[] ys8;
    /**
     * Group bounds, read only when flag 0x80 is set; otherwise every entry stays 0, which
     * drawGroup and computeCellY still use when flipping.
     */
    short[] width; // width
    short[] height;// height
    /**
     * Entry count of each group; it sizes every inner row of cellIds, the cell offset arrays and
     * cellFlags.
     */
    short[] cellCounts;  // cellCounts
    
    /**
     * Per entry: the id of a cell, or of another group when that entry's flag byte has bit 0x4.
     */
    short[][] cellIds;
    short[][] cellOffX16;
    byte[][] cellOffX8;
    short[][] cellOffY16;
    byte[][] cellOffY8;
    /**
     * Per entry flag byte: bits 0x1 and 0x2 are XORed into the caller's flip flags, bit 0x4 marks
     * a nested group; all bytes stay 0 when flag 0x40 is absent.
     */
    byte[][] cellFlags;
    
    short partCount;   // partCount
    short[] partCellCounts;  // partCellCounts
    short[][] partCellIds;      //partIDs
    short[][] partOffX;      // partOffsetXs
    short[][] partOffY;      // partOffsetYs
    /**
     * Read one unsigned byte per part entry, so values lie in 0..254 after the 0xff replacement in
     * load.
     */
    short[][] partIndex;
    byte[][] partFlags;       // partFlipFlags

    /**
     * levelCells[0] is the identity row; rows 1..levelCount come from the data, and drawCell maps
     * each cell id through row currentLevel, so currentLevel must stay within 0..levelCount.
     */
    short levelCount; // levelCount;
    short[][] levelCells;
    short currentLevel;

    /**
     * Frame chosen on the palette before each cell is drawn; set through setPaletteIndex.
     */
    int paletteIndex;
    SpriteImages palette;

    /**
     * Allocated only when flag 0x10000 is set and at least one group has entries; otherwise all
     * six extra arrays are null, so readers must check for null.
     */
    byte[] extraFlags = null;      // number of extra entries per group
    byte[][] extraKinds = null;
    short[][] extraOffX;
    short[][] extraOffY;
    short[][] extraW;
    short[][] extraH;

    /**
     * Drops every decoded array except the palette so load starts empty; the counts, flags and
     * currentLevel keep their old values until load overwrites them.
     */
    void clear() {
        srcX = null;
        srcY = null;
        offsetX = null;
        offsetY = null;
        
        width = null;
        height = null;
        
        xs16 = null;
        xs8 = null;
        
        ys16 = null;
        ys8 = null;
        
        cellIds = null;
        cellOffX16 = null;
        cellOffX8 = null;
        cellOffY16 = null;
        cellOffY8 = null;
        cellFlags = null;

        partCellCounts    = null;
        partCellIds = null;
        partOffX = null;
        partOffY = null;
        partIndex = null;
        partFlags = null;
        
        cellCounts   = null;    
        
        extraFlags = null;
        extraKinds = null;
        extraOffX = null;
        extraOffY = null;
        extraH = null;
        extraW = null;
    }

    /**
     * Releases only the image sheet; load does not call this, so a sheet survives reloading the
     * layout.
     */
    void clearPalette() {
        palette = null;
    }

    // ---------------------------------------
    // Loaders
    // ---------------------------------------
    void load(byte[] data, int off) {
        // idx only moves forward, and the flag bits fix the width of every field, so each section
        // below must appear in exactly this order and any width choice shifts where all later
        // sections start.
        clear();
        int idx = off ;
        // Example: a header of 0x5 makes count a short and srcX values shorts, while srcY values
        // stay one byte because bit 0x2 is clear.
        int currentFlag = DataReader.readInt(data, idx); idx +=4;
        this.flags = currentFlag;

        if ((currentFlag & 0x4) == 0) {
            count  = DataReader.readUnsignedByte(data, idx); idx++;
        } else {
            count  = DataReader.readShort(data, idx); idx += 2;
        }

        // coordinate
        this.srcX = new short[this.count];
        this.srcY = new short[this.count];
        this.offsetX = new short[this.count];
        this.offsetY = new short[this.count];
        // Coordinates are stored column by column: all srcX, then all srcY, then all offsetX, then
        // all offsetY, each column count entries long.
        for (int i = 0; i < this.count; ++i) {
            if ((currentFlag & 0x1) == 0) {
                this.srcX[i] = DataReader.readUnsignedByte(data, idx);
                idx++;
            } else {
                this.srcX[i] = DataReader.readShort(data, idx);
                idx += 2;
            }
        }
        for (int i = 0; i < this.count; ++i) {
            if ((currentFlag & 0x2) == 0) {
                this.srcY[i] = DataReader.readUnsignedByte(data, idx);
                idx++;
            } else {
                this.srcY[i] = DataReader.readShort(data, idx);
                idx += 2;
            }
        }

        for (int i = 0; i < this.count; ++i) {
            if ((currentFlag & 0x100) == 0) {
                this.offsetX[i] = (short)(byte)DataReader.readUnsignedByte(data, idx);
                idx++;
            } else {
                this.offsetX[i] = DataReader.readShort(data, idx);
                idx += 2;
            }
        }
        for (int i = 0; i < this.count; ++i) {
            if ((currentFlag & 0x200) == 0) {
                this.offsetY[i] = (short)(byte)DataReader.readUnsignedByte(data, idx);
                idx++;
            } else {
                this.offsetY[i] = DataReader.readShort(data, idx);
                idx += 2;
            }
        }

        // Group
        if ((currentFlag & 0x8) == 0) {
            // Flag 0x8 sets the width of the group count, and the same bit later decides whether
            // part entry ids are one byte or a short.
            groupCount  = DataReader.readUnsignedByte(data, idx); idx++;
        } else {
            groupCount  = DataReader.readShort(data, idx); idx += 2;
        }

        // Only the array matching the width bit is created; the other stays null after clear(),
        // and getX/getY depend on flags to pick the live one.
        if ((currentFlag & 4096) == 0 ) {
            xs8 = new byte[groupCount];
        } else {
            xs16 = new short[groupCount];
        }

        if ((currentFlag & 8192) == 0 ) {
            ys8 = new byte[groupCount];
        } else {
            ys16 = new short[groupCount];
        }

        width = new short[groupCount];
        height = new short[groupCount];
        cellCounts = new short[groupCount];
        cellIds = new short[groupCount][];
        cellFlags = new byte[groupCount][];

        if ((currentFlag & 16384) == 0 ) { 
            cellOffX8 = new byte[groupCount][];
        } else {
            cellOffX16 = new short[groupCount][];
        }
        if ((currentFlag & 32768) == 0 ) {
            cellOffY8 = new byte[groupCount][];
        } else {
            cellOffY16 = new short[groupCount][];
        }

        // One-byte widths and heights are sign-extended like offsetX; flags 0x400 and 0x800 select
        // shorts.
        if ((currentFlag & 0x80) != 0) {
            for (int i=0; i < groupCount; ++i) {
                if ((currentFlag & 0x400) == 0) {
                    width[i] = (short)(byte)DataReader.readUnsignedByte(data, idx); 
                    idx++;
                } else {
                    width[i] = DataReader.readShort(data, idx); 
                    idx+=2;
                }
            }

            for (int i=0; i < groupCount; ++i) {
                if ((currentFlag & 0x800) == 0) {
                    height[i] = (short)(byte)DataReader.readUnsignedByte(data, idx); 
                    idx++;
                } else {
                    height[i] = DataReader.readShort(data, idx); 
                    idx+=2;
                }
            }
        }

        // group x and y
        for (int i=0; i < groupCount; ++i) {
            // The narrow origin is taken straight from data, so it is signed, -128..127.
            if ((currentFlag & 4096) == 0 ){
                this.xs8[i] = data[idx]; idx++;                
            } else {
                xs16[i] = DataReader.readShort(data, idx); idx+=2;
            }
        }

        for (int i=0; i < groupCount; ++i) {
            if ((currentFlag & 8192) == 0 ){            
                ys8[i] = data[idx]; idx++;                
            } else {
                ys16[i] = DataReader.readShort(data, idx); idx+=2;
            }
        }

        for (int i=0; i < groupCount; ++i) {
            // Entry counts are always two bytes whatever the flags; this loop also allocates each
            // group's inner rows so the later loops can fill them by index.
            cellCounts[i] = (short)DataReader.readUnsignedShort(data, idx); idx+=2;
            cellIds[i] = new short[cellCounts[i]];
            if ((currentFlag & 16384) == 0 ) {            
                cellOffX8[i] = new byte[cellCounts[i]];
            } else {
                cellOffX16[i] = new short[cellCounts[i]];
            }
            if ((currentFlag & 32768) == 0 ) {
                cellOffY8[i] = new byte[cellCounts[i]];
            } else {
                cellOffY16[i] = new short[cellCounts[i]];
            }
            cellFlags[i] = new byte[cellCounts[i]];
        }

        // FlipFlag
        if ((currentFlag & 0x40) != 0) {
            // Without flag 0x40 no flag bytes are stored and each entry keeps flag 0, meaning an
            // unflipped single cell.
            for (int i=0; i < groupCount; ++i) {
                for (int j=0; j < cellCounts[i]; ++j) {
                    cellFlags[i][j] = data[idx]; idx++;
                }
            }
        }

        // Entry ids are always two-byte shorts.
        for (int i=0; i < groupCount; ++i) {
            for (int j=0; j < cellCounts[i]; ++j) {
                cellIds[i][j] = DataReader.readShort(data, idx); idx+=2;
            }
        }

        // cellOfffsetXs
        for (int i=0; i < groupCount; ++i) {
            for (int j=0; j < cellCounts[i]; ++j) {
                if ((currentFlag & 16384) == 0 ) {
                    // Narrow offsets are cast to byte, so they are signed; shorts are used when
                    // flag 0x4000 is set.
                    cellOffX8[i][j] = (byte)DataReader.readUnsignedByte(data, idx); idx++;
                } else {
                    cellOffX16[i][j] = DataReader.readShort(data, idx); idx+=2;
                }
            }
        }

        // cellOfffsetYs
        for (int i=0; i < groupCount; ++i) {
            for (int j=0; j < cellCounts[i]; ++j) {
                if ((currentFlag & 32768) == 0 ) {
                    // Same as x, with flag 0x8000 selecting shorts.
                    cellOffY8[i][j] = (byte) DataReader.readUnsignedByte(data, idx); idx++;
                } else {
                    cellOffY16[i][j] = DataReader.readShort(data, idx); idx+=2;
                }
            }
        }

        // optional extra entries per group: kind, x, y, height, width
        if ( ( currentFlag & 65536) != 0 ) {
            // Each group stores a count byte n and then n records. x and y are signed bytes unless
            // flags 0x20000 or 0x40000 are set; height and width are unsigned bytes unless flags
            // 0x80000 or 0x100000 are set. n is held as a signed byte, and only a positive n
            // allocates and reads records.
            extraFlags = new byte[groupCount];
            extraKinds = new byte[groupCount][];
            extraOffX = new short[groupCount][];
            extraOffY = new short[groupCount][];
            extraW = new short[groupCount][];
            extraH = new short[groupCount][];
            boolean flag = false;
            for (int i = 0; i < groupCount; i++) {
                byte n = (byte)DataReader.readUnsignedByte(data, idx); idx++;
                if (n > 0) {
                    flag = true;
                    extraFlags[i] = n;
                    extraKinds[i] = new byte[n];
                    extraOffX[i] = new short[n];
                    extraOffY[i] = new short[n];
                    extraH[i] = new short[n];
                    extraW[i] = new short[n];
                    for (int j = 0; j < n; j++) {
                        extraKinds[i][j] = (byte)DataReader.readUnsignedByte(data, idx); idx++;
                                            if ((currentFlag & 131072) == 0) {
                                                extraOffX[i][j] = (short)DataReader.readSignedByte(data, idx); idx++;
                                            } else {
                                                extraOffX[i][j] = DataReader.readShort(data, idx); idx += 2;
                                            }
                                            if ((currentFlag & 262144) == 0) {
                                                extraOffY[i][j] = (short)DataReader.readSignedByte(data, idx); idx++;
                                            } else {
                                                extraOffY[i][j] = DataReader.readShort(data, idx); idx += 2;
                                            }
                                            if ((currentFlag & 524288) == 0) {
                                                extraH[i][j] = DataReader.readUnsignedByte(data, idx); idx++;
                                            } else {
                                                extraH[i][j] = (short)DataReader.readUnsignedShort(data, idx); idx += 2;
                                            }
                                            if ((currentFlag & 1048576) == 0) {
                                                extraW[i][j] = DataReader.readUnsignedByte(data, idx); idx++;
                                            } else {
                                                extraW[i][j] = (short)DataReader.readUnsignedShort(data, idx); idx += 2;
                                            }
                    }
                }
            }
            // When no group had entries the arrays are dropped, so a null extraFlags means "no
            // extras" even when the flag bit was set.
            if (!flag) {
                extraFlags = null;
                extraKinds = null;
                extraOffX = null;
                extraOffY = null;
                extraH = null;
                extraW = null;
            }
        }

        // Part
        partCount  = DataReader.readUnsignedByte(data, idx); idx++;
        // Parts: the count and each part's entry count are single unsigned bytes, all read in this
        // first pass before any entry data.
        partCellCounts         = new short[partCount];
        partCellIds            = new short[partCount][];
        partOffX            = new short[partCount][];
        partOffY            = new short[partCount][];
        partIndex = new short[partCount][];
        partFlags          = new byte[partCount][];

        for (int i=0; i < partCount; ++i) {
            partCellCounts[i] = DataReader.readUnsignedByte(data, idx); idx++;
            partOffX[i] = new short[partCellCounts[i]];
            partOffY[i] = new short[partCellCounts[i]];
            partIndex[i] = new short[partCellCounts[i]];
            partFlags[i] = new byte[partCellCounts[i]];
            partCellIds[i] = new short[partCellCounts[i]];
        }

        // IDs
        for (int i=0; i < partCount; ++i) {
            // Part entries name groups (drawPart hands them to drawGroup), so their width follows
            // flag 0x8, the same bit as the group count.
            for (int j=0; j < partCellCounts[i]; ++j) {
                if ((currentFlag & 8) == 0) {
                    partCellIds[i][j] = DataReader.readUnsignedByte(data, idx); idx ++;
                } else {
                    partCellIds[i][j] = DataReader.readShort(data, idx); 
                    idx += 2;
                }
            }
        }

        // part indices; a stored 0xff becomes 0
        for (int i=0; i < partCount; ++i) {
            for (int j=0; j < partCellCounts[i]; ++j) {
                partIndex[i][j] = DataReader.readUnsignedByte(data, idx);
                idx++;
                if (partIndex[i][j] == 0xff) {
                    partIndex[i][j] = 0;
                }
            }
        }

        // Part offsets exist only with flag 0x20 and otherwise stay 0; they reuse bits
        // 0x1000/0x2000 for byte versus short, and the byte form is signed because data[idx] is a
        // Java byte.
        if ((currentFlag & 32) != 0) {
            for (int i=0; i < partCount; ++i) {
                for (int j=0; j < partCellCounts[i]; ++j) {
                    if ( (currentFlag & 4096 /* 0x1000 */) == 0) {
                        partOffX[i][j] = (short )data[idx];  ++idx;
                    } else {
                        partOffX[i][j] = DataReader.readShort(data, idx); idx+=2;
                    }
                }
            }
            for (int i=0; i < partCount; ++i) {
                for (int j=0; j < partCellCounts[i]; ++j) {
                    if ( (currentFlag & 8192) == 0) {
                        partOffY[i][j] = (short)data[idx]; ++idx;
                    } else {
                        partOffY[i][j] = DataReader.readShort(data, idx); idx+=2;
                    }
                }
            }
        }

        // FlipFlag
        if ((currentFlag & 0x40) != 0) {
            // Part flip bytes share flag 0x40 with the group entry flags; drawPart XORs them into
            // the caller's flags.
            for (int i=0; i < partCount; ++i) {
                for (int j=0; j < partCellCounts[i]; ++j) {
                        if ((currentFlag & 0x40) != 0) { 
                            partFlags[i][j] = data[idx]; ++idx;
                        }
                }
            }
        }

        // levelCount
        levelCount  = (short)data[idx]; idx++;
    
        // level 0 maps every cell to itself
        levelCells = new short[levelCount + 1][this.count];
        // Row 0 is built here rather than read, so with currentLevel 0 drawCell uses cell ids
        // unchanged.
        for (int i = 0; i < count; ++i) {
            levelCells[0][i] = (short)i;
        }
        // Each stored row has count ids using flag 0x4 like count; e.g. count 3 and levelCount 1
        // means three ids follow, forming levelCells[1].
        for (int level = 1; level <= levelCount; ++level) {
            for (int i = 0; i < count; ++i) {
                if ((currentFlag & 0x4) == 0) {
                    levelCells[level][i] = DataReader.readUnsignedByte(data, idx); idx++;
                } else {
                    levelCells[level][i] = DataReader.readShort(data, idx); idx+=2;
                }
            }
        }
    }

    /**
     * Replaces any previous sheet with a new SpriteImages loaded from data at off; flag is passed
     * through unchanged.
     */
    void loadPalette(byte[] data, int off, boolean flag) {
        clearPalette();
        palette = new SpriteImages();
        palette.loadData(data, off, flag);
    }

    // ---------------------------------------
    // Painters
    // ---------------------------------------
    int getPartCount(int id) {
        // Returns how many entries part id has, the length of its partCellIds row, not partCount.
        return partCellCounts[id];
    }

    /**
     * X at which entry i of group groupID, drawn as cell id, is centred. Unflipped it is x -
     * originX + cellOffsetX + w/2; with flag bit 0x1 it mirrors around the origin and subtracts
     * the full width. Example: x 100, originX 10, cellOffsetX 4, w 20 gives 104 unflipped and
     * 100+10-4-20+10 = 96 flipped.
     */
    int computePartX(int id, int groupID, int i, int x, int flags) {
        int cellOffsetX = getCellOffsetX(groupID, i);
        short maxOffsetX = offsetX[id];
        int flip = flags & 0x1;
        if (flip != 0) {
            return x + getX(groupID) - cellOffsetX - maxOffsetX + (maxOffsetX / 2);
        } else {
            return x - getX(groupID) + cellOffsetX + (maxOffsetX / 2);
        }
    }

    /**
     * Applies the group origin and entry offset and lifts the box by half its height when bit 0x2
     * is set. A single-cell entry (bit 0x4 clear) is then centred by alignY with its own flag byte
     * XORed in; a nested entry returns ty unchanged.
     */
    int computeCellY(int id, int groupID, int i, int y, int flags) {
        int cellOffsetY = getCellOffsetY(groupID, i);
        int ty = y - getY(groupID) + cellOffsetY;
        if ((flags & 0x2) != 0) {
            ty -= height[groupID] >> 1;
        }
        int flip = cellFlags[groupID][i] & 0x4;
        if (flip == 0) {
            return alignY(id, ty , flags ^ cellFlags[groupID][i]);
        } else {
            return ty;
        }
    }

    /**
     * Adds half the cell height, plus the full height when bit 0x2 is set; e.g. h 16 gives y+8, or
     * y+24 with the bit set.
     */
    int alignY(int id, int y, int flags) {
        short maxOffsetY = offsetY[id];
        int h = maxOffsetY;
        int flip = flags & 0x2;
        if (flip != 0) {
            y += h;
        }
        return y + (h / 2);
    }

    /**
     * The entry's id names a group; its part offsets shift the point and its flip byte is XORed
     * into flags before the overload without i draws that group.
     */
    void drawPart(Graphics g, int groupID, int i, int x, int y, int flags) {
        drawPart(g, partCellIds[groupID][i], 
                x + partOffX[groupID][i], y + partOffY[groupID][i], flags ^ partFlags[groupID][i]);
    }

    /**
     * Passes true so drawGroup treats x,y as the group's origin point rather than its top-left;
     * drawGroup calls back here for nested entries.
     */
    void drawPart(Graphics g, int groupID, int x, int y, int flags) {
        drawGroup(g, groupID, x, y, flags, true);
    }

    /**
     * With flag false the origin is added first and subtracted again below, so x,y end up as the
     * box's top-left; with flag true x,y mark where the origin sits.
     */
    void drawGroup(Graphics g, int groupID, int x, int y, int flags, boolean flag) {
        if (flag == false) {
            x += getX(groupID);
            y += getY(groupID);
        }

        int tx, ty;
        // Horizontal flip mirrors the box: tx becomes x - width + originX, and entries are later
        // placed back from the right edge tx + width.
        int flip = flags & 0x1;
        if (flip == 0) {
            tx = x - getX(groupID);
        } else {
            tx = x - width[groupID] + getX(groupID);
        }
        ty = y - getY(groupID);
        // Bit 0x2 only lifts the box by half its height; y offsets are not mirrored.
        flip = flags & 0x2;
        if ((flip) != 0) {
            ty -= height[groupID] >> 1;
        }

        byte[] currentFlag = cellFlags[groupID];
        short[] currentID = cellIds[groupID];
        
        // Entries are drawn from last to first, so entry 0 is painted last and ends up on top.
        for (int i = cellCounts[groupID] - 1; i >= 0; --i) {
            int currentCellID = currentID[i];
            int currentX, currentY;
            flip = flags & 0x1;
            if (flip == 0) {
                currentX = tx + getCellOffsetX(groupID, i);
            } else {
                // When mirrored, the offset is measured back from the right edge; a single cell
                // also subtracts its own width so its left edge lands right, while a nested group
                // is handed the point without that step.
                currentX = tx + width[groupID] - getCellOffsetX(groupID, i);
                flip = currentFlag[i] & 0x4;
                if (flip == 0) {
                    currentX -= offsetX[currentCellID];
                }
            }

            currentY = ty + getCellOffsetY(groupID, i);
            // bit 4 marks a nested group instead of a single cell
            flip = currentFlag[i] & 0x4;
            if (flip == 0) {
                drawCell(g, currentCellID, currentX, currentY, flags ^ currentFlag[i]);
            } else {
                drawPart(g, currentCellID, currentX, currentY, flags ^ currentFlag[i]);
            }

        }
    }

    void drawCell(Graphics g, int id, int x, int y, int flags) {
        // The level table is applied before the source rectangle is read, so switching
        // currentLevel swaps which cells appear without changing the layout.
        id = levelCells[currentLevel][id];

        int imageX = srcX[id];
        int imageY = srcY[id];

        short w = offsetX[id];
        short h = offsetY[id];

        // Only flip bits 0x1 and 0x2 reach drawClipped; the nested-group bit 0x4 and any higher
        // bits are dropped.
        byte tflags = 0x00;
        int flip = (flags & 0x01);
        if (flip != 0) {
            tflags |= 0x01;
        }
        flip = (flags & 0x02);
        if (flip != 0) {
            tflags |= 0x02;
        }
        // The frame is set before every cell, so a setPaletteIndex call takes effect on the next
        // cell drawn.
        palette.setFrame(paletteIndex); /* palette's frame */
        palette.drawClipped(g, imageX, imageY, w, h, tflags, x, y, 0);
    }

    // ---------------------------------------
    // Utils
    // ---------------------------------------
    int getX(int id) {
        // Reads the origin from whichever array load allocated; both forms are signed.
        if ((flags & 4096) == 0) {
            return xs8[id];
        } else {
            return xs16[id];
        }
    }

    int getY(int id) {
        if ((flags & 8192) == 0) {
            return ys8[id];
        } else {
            return ys16[id];
        }
    }

    int getWidth(int id) {
        return width[id];
    }

    int getHeight(int id) {
        return height[id];
    }

    int getCellWidth(int groupID, int i) {
        // Looks up entry i of part groupID and returns the width of the group it names, which is 0
        // unless flag 0x80 was set.
        int cellID = partCellIds[groupID][i];
        return width[cellID];
    }

    int getCellHeight(int groupID, int i) {
        int cellID = partCellIds[groupID][i];
        return height[cellID];
    }

    int getCellId(int groupID, int i) {
        return partCellIds[groupID][i];
    }

    int getCellOffsetX(int groupID, int i) {
        // Signed in both widths, because the byte rows hold Java bytes.
        if ((flags & 16384) == 0) {
            return cellOffX8[groupID][i];
        } else {
            return cellOffX16[groupID][i];
        }
    }

    int getCellOffsetY(int groupID, int i) {
        if ((flags & 32768) == 0) {
            return cellOffY8[groupID][i];
        } else {
            return cellOffY16[groupID][i];
        }
    }

    public void setPaletteIndex(int n) {
        paletteIndex = n;
    }
}

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

    public int imageIndex;
    public byte[] palette;
    public byte[][] remapTable;
    public byte[] paletteA;
    public byte[] paletteB;
    public short[][] frames;
    public short[] entryCounts;
    public short[][] frameData;
    public byte[] flags;
    public byte[] frameBounds;
    public byte[] modes;
    
    /**
     * Reads big-endian counts followed by clip rectangles, optional remap rows, frames and
     * per-frame data; skipped reads keep the stream aligned.
     */
    public void load(InputStream inputstream) throws Exception {
        Game.readUnsignedShort(inputstream);
        imageIndex = Game.readUnsignedShort(inputstream);
        int clipCount = Game.readUnsignedShort(inputstream);
        palette = new byte[clipCount * 4];
        for(int l = 0; l < clipCount; l++) {
            palette[4 * l] = (byte) inputstream.read();
            palette[4 * l + 1] = (byte) inputstream.read();
            palette[4 * l + 2] = (byte) inputstream.read();
            palette[4 * l + 3] = (byte) inputstream.read();
        }

        int remapCount = Game.readUnsignedByte(inputstream);
        if(remapCount > 0) {
            remapTable = new byte[remapCount][clipCount];
            for(int row = 0; row < remapCount; row++) {
                for(int col = 0; col < clipCount; col++) {
                    remapTable[row][col] = (byte) inputstream.read();
                }

            }

        }
        int index = Game.readUnsignedShort(inputstream);
        paletteA = new byte[index * 4];
        paletteB = new byte[index * 4];
        frames = new short[index][];
        for(int frameArray = 0; frameArray < index; frameArray++) {
            // This byte is read only to advance the stream; its value is discarded.
            Game.readUnsignedByte(inputstream);
            int frameArrayLength = Game.readUnsignedByte(inputstream);
            frames[frameArray] = new short[frameArrayLength * 4];
            for(int v = 0; v < frameArrayLength * 4; v++) {
                frames[frameArray][v] = (short) Game.readUnsignedShort(inputstream);
            }

            Game.readBytes(inputstream, paletteA, frameArray << 2, 4);
            Game.readBytes(inputstream, paletteB, frameArray << 2, 4);
        }

        int frame = Game.readUnsignedShort(inputstream);
        entryCounts = new short[frame];
        frameData = new short[frame][];
        flags = new byte[frame];
        frameBounds = new byte[frame * 4];
        modes = new byte[frame];
        for(int idx = 0; idx < frame; idx++) {
            Game.readUnsignedByte(inputstream);
            int entryCount = Game.readUnsignedByte(inputstream);
            int valueCount = entryCount * 2;
            entryCounts[idx] = (short) entryCount;
            frameData[idx] = new short[valueCount];
            for(int v = 0; v < valueCount; v++) {
                frameData[idx][v] = (short) Game.readUnsignedShort(inputstream);
            }

            flags[idx] = (byte) Game.readUnsignedByte(inputstream);
            for(int byteIdx = 0; byteIdx < 4; byteIdx++) {
                frameBounds[idx * 4 + byteIdx] = (byte) inputstream.read();
            }
            modes[idx] = (byte) Game.readUnsignedByte(inputstream);
        }
    }

        /**
         * Returns -1 for an out-of-range frame or entry; otherwise the first short of the entry
         * pair, read as unsigned.
         */
        public int getFrameValue(int frameIndex, int valueIndex) {
        if(frameIndex < 0 || frameIndex >= entryCounts.length) {
            return -1;
        }
        if(valueIndex < 0 || valueIndex >= entryCounts[frameIndex]) {
            return -1;
        } else {
            return frameData[frameIndex][valueIndex << 1] & 0xffff;
        }
    }

    public void paint(Graphics g, int posX, int posY, boolean flipX, boolean flipY, int paletteIndex, int sub_mode) {
        Image image = Game.images[imageIndex];
        drawFrame(g, image, posX, posY, flipX, flipY, paletteIndex, sub_mode);
    }

    public void drawFrame(Graphics g, Image image, int posX, int posY, boolean flipX, boolean flipY, int paletteIndex, int sub_mode) {
        // Despite the parameter name, paletteIndex selects a frame in frames; each part there is
        // four shorts: clip index, transform code, x offset, y offset.
        short parts[] = frames[paletteIndex];
        int partIndex = 0;
        for (int offset = 0; offset < parts.length; offset += 4) {
            int clipIndex = parts[offset] & 0xff;
            if (this.remapTable != null) {
                // With a remap table, sub_mode picks a row that redirects the clip index, so it
                // must be below the remap count.
                clipIndex = this.remapTable[sub_mode][clipIndex] & 0xff;
            }
            // Each clip takes four bytes in palette (x, y, width, height), so clip 3 starts at
            // byte 12.
            clipIndex <<= 2;
            int transformCode = parts[offset + 1];
            transformCode &= 0xff;
            int srcX = palette[clipIndex] & 0xff;
            int srcY = palette[clipIndex + 1] & 0xff;
            int srcWidth = palette[clipIndex + 2] & 0xff;
            int srcHeight = palette[clipIndex + 3] & 0xff;
            int x = posX;
            int y = posY;
            // Mirroring the whole frame mirrors each part's offset and swaps the transform codes 4
            // and 12, and 8 and 16; the plain codes 0 to 3 toggle bit 0.
            if (flipX) {
                x -= parts[offset + 2];
                if (transformCode == 12) {
                    transformCode = 4;
                } else if (transformCode == 4) {
                    transformCode = 12;
                } else if (transformCode == 16) {
                    transformCode = 8;
                } else if (transformCode == 8) {
                    transformCode = 16;
                } else {
                    transformCode ^= 1;
                }
            } else {
                x += parts[offset + 2];
            }
            // A vertical flip swaps the transform codes 8 and 12, and 16 and 4; the plain codes 0
            // to 3 toggle bit 1.
            if (flipY) {
                y -= parts[offset + 3];
                if (transformCode == 8) {
                    transformCode = 12;
                } else if (transformCode == 12) {
                    transformCode = 8;
                } else if (transformCode == 16) {
                    transformCode = 4;
                } else if (transformCode == 4) {
                    transformCode = 16;
                } else {
                    transformCode ^= 2;
                }
            } else {
                y += parts[offset + 3];
            }
            // Codes with bit 8 set draw the clip rotated, so width and height swap roles when the
            // anchor is moved back.
            if ((transformCode & 8) != 0) {
                if ((transformCode & 1) == 0) {
                    x -= srcHeight;
                }
                if ((transformCode & 4) != 0) {
                    y -= srcWidth;
                }
                if ((transformCode & 2) != 0) {
                    y -= srcWidth;
                }
            } else {
                if ((transformCode & 1) != 0) {
                    x -= srcWidth;
                }
                if ((transformCode & 2) != 0) {
                    y -= srcHeight;
                }
            }
            // Code 4 takes one more shift by the clip width on top of the bit tests above.
            if (transformCode == 4) {
                y -= srcWidth;
            }
            Draw.drawTransformed(x, y, srcWidth, srcHeight, srcX, srcY, image, g, transformToFlags(transformCode));
        }
    }

    /**
     * Maps a sprite transform code to the orientation code that drawRotated accepts; unknown codes
     * draw untransformed as 0.
     */
    public int transformToFlags(int transform) {
        int i;
        switch (transform) {
            case 1: // '\001'
                i = 1;
                break;

            case 2: // '\002'
                i = 2;
                break;

            case 3: // '\003'
                i = 4;
                break;

            case 4: // '\004'
                i = 16;
                break;

            case 8: // '\b'
                i = 8;
                break;

            case 12: // '\f'
                i = 64;
                break;

            case 16: // '\020'
                i = 32;
                break;

            default:
                i = 0;
                break;
        }
        return i;
    }

}

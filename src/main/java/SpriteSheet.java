/*
 * Loads sprite animation data from a binary stream and draws frames from one shared image. load
 * must run first; it reads, in order, a table of clip rectangles, an optional remap table, frames
 * made of positioned clip parts with two boxes each, and actions made of frame entries, flags,
 * motion bytes and a next action. drawFrame turns each part into a clipped, possibly mirrored or
 * rotated draw through Draw.drawTransformed, combining the part's own transform with the flip
 * flags. Game.images must hold the image at imageIndex before paint is called.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

    public int imageIndex;
    public byte[] clipRects;
    public byte[][] remapTable;
    public byte[] bodyBoxes;
    public byte[] attackBoxes;
    public short[][] frames;
    public short[] entryCounts;
    public short[][] frameData;
    public byte[] flags;
    public byte[] actionMotion;
    public byte[] nextActions;
    
    public void load(InputStream inputstream) throws Exception {
        // The first value is read and discarded. Nothing checks the values read, so the reads
        // below must follow the stream's layout exactly; one misplaced read shifts every field
        // after it.
        Game.readUnsignedShort(inputstream);
        imageIndex = Game.readUnsignedShort(inputstream);
        int clipCount = Game.readUnsignedShort(inputstream);
        clipRects = new byte[clipCount * 4];
        for(int l = 0; l < clipCount; l++) {
            clipRects[4 * l] = (byte) inputstream.read();
            clipRects[4 * l + 1] = (byte) inputstream.read();
            clipRects[4 * l + 2] = (byte) inputstream.read();
            clipRects[4 * l + 3] = (byte) inputstream.read();
        }

        int remapCount = Game.readUnsignedByte(inputstream);
        if(remapCount > 0) {
            // Each remap row holds one byte per clip, and drawFrame reads a replacement clip index
            // from the chosen row.
            remapTable = new byte[remapCount][clipCount];
            for(int row = 0; row < remapCount; row++) {
                for(int col = 0; col < clipCount; col++) {
                    remapTable[row][col] = (byte) inputstream.read();
                }

            }

        }
        int frameCount = Game.readUnsignedShort(inputstream);
        bodyBoxes = new byte[frameCount * 4];
        attackBoxes = new byte[frameCount * 4];
        frames = new short[frameCount][];
        for(int frame = 0; frame < frameCount; frame++) {
            Game.readUnsignedByte(inputstream);
            int partCount = Game.readUnsignedByte(inputstream);
            frames[frame] = new short[partCount * 4];
            for(int v = 0; v < partCount * 4; v++) {
                frames[frame][v] = (short) Game.readUnsignedShort(inputstream);
            }

            // Each frame's body and attack boxes take four bytes at offset frame * 4 in their
            // arrays.
            Game.readBytes(inputstream, bodyBoxes, frame << 2, 4);
            Game.readBytes(inputstream, attackBoxes, frame << 2, 4);
        }

        int actionCount = Game.readUnsignedShort(inputstream);
        entryCounts = new short[actionCount];
        frameData = new short[actionCount][];
        flags = new byte[actionCount];
        actionMotion = new byte[actionCount * 4];
        nextActions = new byte[actionCount];
        for(int action = 0; action < actionCount; action++) {
            // Each action starts with a discarded value and an entry count; each entry is two
            // shorts, so frameData[action] holds twice entryCount values.
            Game.readUnsignedByte(inputstream);
            int entryCount = Game.readUnsignedByte(inputstream);
            int valueCount = entryCount * 2;
            entryCounts[action] = (short) entryCount;
            frameData[action] = new short[valueCount];
            for(int v = 0; v < valueCount; v++) {
                frameData[action][v] = (short) Game.readUnsignedShort(inputstream);
            }

            flags[action] = (byte) Game.readUnsignedByte(inputstream);
            for(int byteIdx = 0; byteIdx < 4; byteIdx++) {
                actionMotion[action * 4 + byteIdx] = (byte) inputstream.read();
            }
            nextActions[action] = (byte) Game.readUnsignedByte(inputstream);
        }
    }

        /**
         * Returns the first short of entry valueIndex in action frameIndex, masked to 0 to 65535,
         * or -1 when either index is out of range; valueIndex 2 reads frameData[frameIndex][4].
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

    public void paint(Graphics g, int posX, int posY, boolean flipX, boolean flipY, int frameIndex, int remapRow) {
        Image image = Game.images[imageIndex];
        drawFrame(g, image, posX, posY, flipX, flipY, frameIndex, remapRow);
    }

    public void drawFrame(Graphics g, Image image, int posX, int posY, boolean flipX, boolean flipY, int frameIndex, int remapRow) {
        // Each part of a frame is four shorts: clip index, transform code, x offset, y offset.
        short parts[] = frames[frameIndex];
        for (int offset = 0; offset < parts.length; offset += 4) {
            // Only the low byte of the stored clip index is used, so at most 256 clips are
            // reachable.
            int clipIndex = parts[offset] & 0xff;
            if (this.remapTable != null) {
                // With a remap table, remapRow picks a row that redirects the clip index, so it
                // must be below the remap count.
                clipIndex = this.remapTable[remapRow][clipIndex] & 0xff;
            }
            // Each clip takes four bytes in clipRects (x, y, width, height), so clip 3 starts at
            // byte 12.
            clipIndex <<= 2;
            int transformCode = parts[offset + 1] & 0xff;
            int srcX = clipRects[clipIndex] & 0xff;
            int srcY = clipRects[clipIndex + 1] & 0xff;
            int srcWidth = clipRects[clipIndex + 2] & 0xff;
            int srcHeight = clipRects[clipIndex + 3] & 0xff;
            int x = posX;
            int y = posY;
            if (flipX) {
                // Mirroring in x negates the part's x offset and swaps its transform: 4 and 12
                // trade places, as do 8 and 16, and any other code toggles its lowest bit, so 0
                // and 1 swap and 2 and 3 swap.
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
            if (flipY) {
                // Mirroring in y pairs 8 with 12 and 16 with 4, and toggles bit 2 for any other
                // code, so 0 becomes 2 and 1 becomes 3.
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
            // Moves the draw position back by the part's drawn extent on each mirrored axis, using
            // the source height and width swapped when bit 8 is set. Example: code 1 on a
            // 16-pixel-wide clip moves x left by 16.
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
            if (transformCode == 4) {
                y -= srcWidth;
            }
            // transformToFlags turns the sheet's codes into the codes that drawRotated switches
            // on.
            Draw.drawTransformed(x, y, srcWidth, srcHeight, srcX, srcY, image, g, transformToFlags(transformCode));
        }
    }

    /**
     * Codes 1, 2 and 8 map to themselves, 3 to 4, 4 to 16, 12 to 64 and 16 to 32; anything else
     * becomes 0, which drawRotated draws untransformed.
     */
    public int transformToFlags(int transform) {
        switch (transform) {
            case 1:
                return 1;

            case 2:
                return 2;

            case 3:
                return 4;

            case 4:
                return 16;

            case 8:
                return 8;

            case 12:
                return 64;

            case 16:
                return 32;

            default:
                return 0;
        }
    }

}

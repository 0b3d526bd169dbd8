/*
 * Holds static drawing helpers for the MIDP Graphics API and the Nokia DirectGraphics extension,
 * plus two text stores: a string table read from a resource and one word-wrapped text split into
 * sectors. initScreen must run before the helpers that clip or clear to screenWidth and
 * screenHeight, and loadStrings before getString. splitSectors fills sectorText, sectorTable and
 * sectorCount, which drawSector reads, so each split replaces the one before.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Draw {

    public static int screenWidth;
    public static int screenHeight;
    public static final byte PNG_SIGNATURE[] = {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 
        0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 
        73, 69, 78, 68, -82, 66, 96, -126
    };
    public static int clipWidth;
    public static int clipHeight;
    public static int offsetX;
    public static int offsetY;
    public static int tileCols;
    public static int tileRows;

    public static int rowBuffer[] = new int[tileRows > tileCols ? tileRows : tileCols];
    public static final byte flipModes[] = {
        0, 1, 2, 4
    };
    public static final byte mirrorModes[] = {
        0, 1, 2, 3, 4, 3, 2, 1
    };
    public static short sectorTable[] = new short[400];
	
    public static String sectorText;
    public static int sectorCount;
    public static String strings[];

    public static void initScreen() {
        // Counts the 32-pixel tiles that cover the screen plus one spare, and another when the
        // size is not a multiple of 32. Example: width 240 gives 7 + 2 = 9 columns, and width 256
        // gives 8 + 1 = 9.
        tileCols = Game.screenWidth / 32 + (Game.screenWidth % 32 != 0 ? 2 : 1);
        tileRows = Game.screenHeight / 32 + (Game.screenHeight % 32 != 0 ? 2 : 1);
        screenWidth = Game.screenWidth;
        screenHeight = Game.screenHeight;
    }

    /**
     * Maps the three flags to the codes drawRotated switches on: 0, 1, 2 and 3 without rotation,
     * and 8, 32, 64 and 16 with it.
     */
    public static int getTransformCode(boolean flipX, boolean flipY, boolean rotate) {
        if(!flipX && !flipY) {
            return rotate ? 8 : 0;
        }
        if(flipX && !flipY) {
            return rotate ? 32 : 1;
        }
        if(!flipX && flipY) {
            return rotate ? 64 : 2;
        } else {
            return rotate ? 16 : 3;
        }
    }

    public static void drawTransformed(int startX, int startY, int texWidth, int texHeight, int imageX, int imageY, Image image, Graphics g, int orientation) {
        drawRotated(startX, startY, texWidth, texHeight, imageX, imageY, image, g, orientation);
    }

    public static void drawRotated(int startX, int startY, int texWidth, int texHeight, int imageX, int imageY, Image image, Graphics g, int angle) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        // The clip size and offsets start as for a plain draw; each case rewrites them to where
        // the source region lands in the transformed image, and the quarter-turn cases swap width
        // and height.
        clipWidth = texWidth;
        clipHeight = texHeight;
        offsetX = imageX;
        offsetY = imageY;
        switch(angle) {
            case 1:
				angle = 8192;
                // Example: a 100-pixel-wide image with imageX 10 and texWidth 20 gives offsetX 70,
                // the mirrored position of columns 10 to 29.
                offsetX = image.getWidth() - imageX - texWidth;
                break;
            case 2:
                angle = 16384;
                offsetY = image.getHeight() - imageY - texHeight;
                break;
            case 3:
            case 4:
				angle = 180;
                offsetX = image.getWidth() - imageX - texWidth;
                offsetY = image.getHeight() - imageY - texHeight;
                break;
            case 8:
                clipWidth = texHeight;
                clipHeight = texWidth;
				angle = 270;
				offsetX = (image.getHeight() - imageY - texHeight);
				offsetY = imageX;
				break;
            case 9:
            case 64:
                offsetX = image.getHeight() - imageY - texHeight;
                offsetY = image.getWidth() - imageX - texWidth;
                clipWidth = texHeight;
                clipHeight = texWidth;
                angle = 16654;
                break;
            case 16:
                clipWidth = texHeight;
                clipHeight = texWidth;
				angle = 90;
                offsetX = imageY;
				offsetY = image.getWidth() - imageX - texWidth;
                break;
            case 17:
            case 32:
                clipWidth = texHeight;
                clipHeight = texWidth;
                offsetX = imageY;
                offsetY = imageX;
                angle = 16474;
                break;
        }
        // The clip limits output to the region's on-screen rectangle, and drawing the whole image
        // at start minus offset places the chosen region inside it. Only code 0 keeps angle 0 and
        // uses plain drawImage; any other value goes to DirectGraphics as its manipulation
        // argument.
        g.setClip(startX, startY, clipWidth, clipHeight);
        if(angle == 0) {
            g.drawImage(image, startX - offsetX, startY - offsetY, Graphics.TOP | Graphics.LEFT);
        } else {
            directGraphics.drawImage(image, startX - offsetX, startY - offsetY, Graphics.TOP | Graphics.LEFT, angle);
        }
    }

    public static void clearScreen(Graphics g, int color) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }
    
    public static final void drawProgressBar(Graphics g, int cur, int total, int x, int y, int w, int h, boolean hOv) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Nothing is drawn when total is zero or negative. The outline uses the full size, and the
        // fill is cur scaled to the inner size, clamped to that range, with green rising as it
        // grows. Example: w 50 gives a fill range of 48, so cur 1 of total 2 fills 24 pixels with
        // green 200 * 24 / 48 = 100.
        if (total > 0) {
            g.setColor(0x000000);
            g.drawRect(x, y, w, h);
            x++;
            y++;
            w--;
            h--;
            int innerW = w;
            int innerH = h;
            int px;
            int py;
            if (hOv) {
                w--;
                px = cur * w / total;
                px = px > w ? w : px;
                px = px < 0 ? 0 : px;
                g.setColor(0x7f, 0xc8 * px / w, 0);
                g.fillRect(x, y, px, innerH);
            } else {
                h--;
                py = cur * h / total;
                py = py > h ? h : py;
                py = py < 0 ? 0 : py;
                g.setColor(0x7f, 0xc8 * py / h, 0);
                // The vertical bar fills from the bottom up, so its top edge rises as py grows.
                g.fillRect(x, y + h - py + 1, innerW, py);
            }
        }
    }

    public static void drawImageClipped(int startX, int startY, int texWidth, int texHeight, int imageX, int imageY, Image image, Graphics g) {
        g.setClip(startX, startY, texWidth, texHeight);
        g.drawImage(image, startX - imageX, startY - imageY, Graphics.TOP | Graphics.LEFT);
    }
    
    public static void drawImage(Image image, int x, int y, int anchor, Graphics g) {
        g.drawImage(image, x, y, anchor);
    }

    public static Image createSolidImage(int value, int width, int height) {
        // Non-positive sizes print a message and return null. Alpha processing is on, so value is
        // read as ARGB and its top byte sets the transparency of every pixel.
        if (width <= 0 || height <= 0) {
            System.out.println("createAlpImage with error width or height");
            return null;
        } else {
            int pixels[] = new int[width * height];
            int i = 0;
            for (final int len = width * height; i < len; i++) {
                pixels[i] = value;
            }
            return Image.createRGBImage(pixels, width, height, true);
        }
    }

    public static void drawText(String text, Graphics g, int x, int y, int color, int anchor) {
        g.setColor(color);
        g.setFont(Game.font);
        g.drawString(text, x, y, anchor);
    }

    public static void drawShadowText(String text, Graphics g, int x, int y, int color, int shadow, int anchor) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(Game.font);
        // Draws a black copy one pixel right and two down, then a copy in the shadow colour one
        // pixel up and left when shadow is not negative, and the text last so it sits on top of
        // both.
        g.setColor(0x0);
        g.drawString(text, x + 1, y + 2, anchor);
        if(shadow >= 0) {
			g.setColor(shadow);
            g.drawString(text, x - 1, y - 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void loadStrings(String fileName) {
        try {
            // The resource starts with a short count followed by that many strings read with
            // readUTF. On failure the error is printed, and strings may be left partly filled.
            DataInputStream inputStream = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
            short size = inputStream.readShort();
            strings = new String[size];
            for (int i = 0; i < size; i++) {
                strings[i] = inputStream.readUTF();
            }
            inputStream.close();
        } catch (Exception e) {
            System.out.println("loadNormalString error!!!");
            e.printStackTrace();
        }
    }

    public static String getString(int stringId) {
        // Out-of-range IDs are logged and yield the literal text "null" instead of a null
        // reference.
        if(stringId < 0 || stringId >= strings.length) {
            Game.logMessage("m_txtData ID 越界! strID: " + stringId);
            return "null";
        } else {
            return strings[stringId];
        }
    }

    public static boolean splitSectors(String s, Font font, int lineLength) {
        if(s == null) {
			return false;
		}
        sectorText = s;
        int minWidth = font.charWidth('哈');
        // A wrap width smaller than one CJK character is raised to that character's width.
        if(lineLength < minWidth) {
            lineLength = minWidth;
        }
        int length = s.length();
        int newAtEndCount = 1;
        // Counts trailing newlines so that textEnd excludes them; for "ab\n", textEnd is 2.
        while(s.charAt(length - newAtEndCount) == '\n') {
			newAtEndCount++;
		}
        int textEnd = (length - (newAtEndCount - 1));
        char currentChar = s.charAt(0);
        int currentWidth = font.charWidth(currentChar);
        sectorCount = 0;
        sectorTable[0] = 0;
		int i = 1;
        do {
			if(i >= textEnd) {
                break;
            }
            currentChar = s.charAt(i);
            currentWidth += font.charWidth(currentChar);
            // A sector ends when the summed width passes lineLength, or at a newline that is not
            // the last kept character. The newline is skipped, so the next sector starts after it.
            // Sector k's start and end sit at sectorTable[2k] and [2k + 1]; for example, "ab\ncd"
            // gives sectors 0 to 2 and 3 to 5.
            if(currentWidth > lineLength || (currentChar == '\n' && i < textEnd - 1)) {
                sectorTable[sectorCount * 2 + 1] = (short) i;
                currentWidth = 0;
				sectorCount++;
                // Stops at 100 sectors, which use 200 table entries. The overflow is logged but
                // the method still returns true; false comes only from a null string.
                if(sectorCount >= 100) {
                    Game.logMessage("CGraphics  initStrSectorList(): 越界");
                    return true;
                }
                if(currentChar == '\n') {
                    i++;
                }
                sectorTable[sectorCount * 2] = (short) i;
            }
            i++;
        } while(true);
        sectorTable[sectorCount * 2 + 1] = (short) textEnd;
        sectorCount++;
        if(sectorCount >= 100) {
            Game.logMessage("CGraphics  initStrSectorList(): 越界");
        }
        return true;
    }

    /**
     * Draws the line sectorId from the most recent splitSectors call.
     */
    public static void drawSector(int sectorId, Graphics g, int x, int y, int color, int transform) {
        if(sectorId < 0 || sectorId >= sectorCount) {
			Game.logMessage("drawSectorString() sectorID: " + sectorId + " ,sectorNum: " + sectorCount);
		} else {
			short startChar = sectorTable[sectorId * 2];
			short endChar = sectorTable[sectorId * 2 + 1];
			g.setFont(Game.font);
			g.setColor(color);
			// drawSubstring takes a start and a length, so the length is end minus start;
			// transform is passed through as the anchor.
			g.drawSubstring(sectorText, startChar, endChar - startChar, x, y, transform);
		}
    }
}

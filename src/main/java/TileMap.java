/*
 * Loads a tile map from a stream, then scrolls and draws it through a wrap-around off-screen
 * image, keeping all state in static fields. initViewport sizes the view and creates the images.
 * loadMap reads the tileset and tile grid and calls resetBounds, which clears the focus. setFocus
 * attaches a Level to follow, moves the camera and paints the visible tile range into the buffer.
 * After that, each updateScroll moves the camera toward the focus, and each render paints only
 * newly exposed tile strips before copying the buffer to the screen in up to four pieces. tileAt
 * and clearTilesOfValue read and change the type bits of tile entries.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    /**
     * tileWidth and tileHeight size drawing and the buffer, while cellWidth and cellHeight are
     * used by tileAt and clearTilesOfValue; loadMap sets each pair to the same values.
     */
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int cellWidth = 16;
    public static int cellHeight = 16;
    /**
     * Index into Game.images of the loaded tileset image.
     */
    public static int tilesetIndex = -1;
    public static int tilesPerRow;
    public static int mapCols;
    public static int mapRows;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * Row-major tile entries, one per map cell, at index row * mapCols + col.
     */
    public static short[] tiles;
    public static int tileCols;
    public static int tileRows;
    public static int tileCount;
    public static int scrollX;
    public static int scrollY;
    public static Image bufferImage;
    public static Image tileImage;
    public static Graphics bufferGraphics;
    public static Graphics tileGraphics;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Size of the ring buffer in tiles; map column c is always drawn into buffer column c %
     * bufferCols, and rows likewise.
     */
    private static int bufferCols;
    private static int bufferRows;
    public static int visibleCols;
    public static int visibleRows;
    /**
     * Tile range already painted into the buffer, so render only draws the strips outside it.
     */
    private static int cachedMinCol;
    private static int cachedMinRow;
    private static int cachedMaxCol;
    private static int cachedMaxRow;
    public static int firstCol;
    public static int firstRow;
    public static int lastCol;
    public static int lastRow;
    public static int bufferOffsetX;
    public static int bufferEndX;
    public static int bufferOffsetY;
    public static int bufferEndY;
    public static boolean wrapX;
    public static boolean wrapY;
    /**
     * Screen graphics set by render and used by drawBuffer.
     */
    private static Graphics targetGraphics = null;
    /**
     * Scratch values shared by drawTiles, tileAt and clearTilesOfValue; tileAt overwrites
     * firstCol, firstRow and tileIndex, which render recomputes on each call.
     */
    public static int tileIndex;
    public static int drawX;
    public static int drawY;
    public static int tileValue;
    public static int flipMode;
    public static int srcX;
    public static int srcY;
    public static int colCursor;
    public static int rowCursor;
    public static int shakeOffset;
    public static int maxScrollX;
    public static int minScrollX;
    public static int maxScrollY;
    public static int minScrollY;
    public static int viewEndY;
    public static int cameraCenterY;
    public static int savedScrollX;
    public static int savedScrollY;
    public static int targetX;
    public static int targetY;
    public static int easeStep = 0;
    public static int prevScrollX;
    public static int prevScrollY;
    public static int scrollMargin = 0;
    public static int cameraLagY = 0;
    public static Level focus;
    public static byte defaultFill = 32;
    public static byte defaultPad = 32;
    /**
     * Horizontal distance from the left view edge to the focus, chosen in updateScroll by the
     * focus's facingByte.
     */
    public static int[] scrollMargins = new int[3];
    public static boolean scrolled;

    public static void initViewport() {
        TileMap.viewWidth = Game.levelWidth;
        TileMap.viewHeight = Game.screenHeight;
        // The two extra tiles leave room for the partly visible column or row at each edge. For
        // example, a 176-pixel view with 16-pixel tiles gives 11 + 2 = 13 buffer columns, a
        // 208-pixel-wide buffer.
        bufferCols = TileMap.viewWidth / TileMap.tileWidth + 2;
        bufferRows = TileMap.viewHeight / TileMap.tileHeight + 2;
        TileMap.visibleCols = TileMap.viewWidth / TileMap.tileWidth + 2;
        TileMap.visibleRows = TileMap.viewHeight / TileMap.tileHeight + 2;
        // With viewWidth 176 these give 64, 112 and 88 pixels.
        TileMap.scrollMargins[0] = 4 * TileMap.viewWidth / 11;
        TileMap.scrollMargins[1] = 7 * TileMap.viewWidth / 11;
        TileMap.scrollMargins[2] = TileMap.viewWidth >> 1;
        TileMap.cameraCenterY = (TileMap.viewHeight >> 1) + 30;
        createBuffers();
    }

    private static void createBuffers() {
        // The buffer is sized from the tile size at this moment, so the defaults of 16 apply when
        // this runs before loadMap.
        TileMap.bufferImage = Image.createImage(bufferCols * TileMap.tileWidth, bufferRows * TileMap.tileHeight);
        TileMap.bufferGraphics = TileMap.bufferImage.getGraphics();
        TileMap.tileImage = Image.createImage(TileMap.tileWidth, TileMap.tileHeight);
        TileMap.tileGraphics = TileMap.tileImage.getGraphics();
        // tilesetIndex -1 marks that no tileset is loaded yet, so the next loadMap frees nothing.
        TileMap.tilesetIndex = -1;
    }

    public void loadMap(InputStream stream) {
        // The stream holds one skipped leading value, then the tileset index, columns, rows, tile
        // width, tile height and mapCols * mapRows tile values, all read with Game.readInt.
        Game.skip(stream, 1);
        int previousTileset = TileMap.tilesetIndex;
        TileMap.tilesetIndex = Game.readInt(stream);
        // The previous tileset image is released only when a different one is loaded and the old
        // index is valid. A tilesetIndex of -1 skips this.
        if (TileMap.tilesetIndex != previousTileset && previousTileset >= 0 && previousTileset < Game.images.length) {
            Game.images[previousTileset] = null;
        }
        Game.loadImage(TileMap.tilesetIndex);
        TileMap.mapCols = Game.readInt(stream);
        TileMap.mapRows = Game.readInt(stream);
        TileMap.tileWidth = Game.readInt(stream);
        TileMap.tileHeight = Game.readInt(stream);
        // For example, a 128-pixel-wide tileset with 16-pixel tiles holds 8 cells per row.
        TileMap.tilesPerRow = Game.imageWidth(TileMap.tilesetIndex) / TileMap.tileWidth;
        // This local shadows the static tileCount field, which is set separately further down.
        int tileCount = TileMap.mapCols * TileMap.mapRows;
        TileMap.mapPixelWidth = TileMap.mapCols * TileMap.tileWidth;
        TileMap.mapPixelHeight = TileMap.mapRows * TileMap.tileHeight;
        TileMap.tiles = new short[tileCount];
        for (int index = 0; index < tileCount; ++index) {
            // The cast keeps the low 16 bits, which hold the cell index, type and flip flags.
            TileMap.tiles[index] = (short) Game.readInt(stream);
        }
        TileMap.tileCols = TileMap.mapCols;
        TileMap.tileRows = TileMap.mapRows;
        TileMap.cellWidth = TileMap.tileWidth;
        TileMap.cellHeight = TileMap.tileHeight;
        TileMap.tileCount = TileMap.tileCols * TileMap.tileRows;
        resetBounds();
    }

    public void resetBounds() {
        // In a special scene the horizontal range doubles. With 40 columns of 16 pixels and a
        // 176-pixel view, maxScrollX is 1280 - 176 = 1104 instead of 640 - 176 = 464. drawTiles
        // wraps columns with % mapCols, so the map repeats past its right edge.
        if (GamePlay.isSpecialScene()) {
            TileMap.maxScrollX = (TileMap.mapCols * TileMap.tileWidth << 1) - TileMap.viewWidth;
        } else {
            TileMap.maxScrollX = TileMap.mapCols * TileMap.tileWidth - TileMap.viewWidth;
        }
        TileMap.minScrollX = 0;
        TileMap.maxScrollY = TileMap.mapRows * TileMap.tileHeight - TileMap.viewHeight;
        TileMap.minScrollY = 0;
        TileMap.scrollX = 0;
        TileMap.scrollY = 0;
        TileMap.shakeOffset = 0;
        // Clearing the focus makes render print an error and draw nothing until setFocus is
        // called.
        TileMap.focus = null;
    }

    public void render(Graphics graphics) {
        TileMap.targetGraphics = graphics;
        if (TileMap.focus == null) {
            System.out.println("error render");
        } else {
            // updateScroll adds the shake after clamping, so scrollY can lie up to shakeOffset
            // outside the limits. This min and the max calls below keep the painted rows inside
            // the map.
            TileMap.viewEndY = Math.min(TileMap.scrollY, TileMap.maxScrollY) + TileMap.viewHeight;
            TileMap.firstCol = TileMap.scrollX / TileMap.tileWidth;
            TileMap.firstRow = Math.max(TileMap.scrollY, 0) / TileMap.tileHeight;
            TileMap.lastCol = (TileMap.scrollX + TileMap.viewWidth) / TileMap.tileWidth;
            TileMap.lastRow = TileMap.viewEndY / TileMap.tileHeight;
            // Only one side per axis is painted in a frame. For example, with cached columns 3 to
            // 14, a scroll to columns 4 to 15 paints just column 15 over the rows now visible.
            if (TileMap.firstCol != cachedMinCol || TileMap.lastCol != cachedMaxCol) {
                if (TileMap.lastCol > cachedMaxCol) {
                    drawTiles(cachedMaxCol + 1, TileMap.firstRow, TileMap.lastCol, TileMap.lastRow);
                } else if (TileMap.firstCol < cachedMinCol) {
                    drawTiles(TileMap.firstCol, TileMap.firstRow, cachedMinCol - 1, TileMap.lastRow);
                }
                cachedMinCol = TileMap.firstCol;
                cachedMaxCol = TileMap.lastCol;
            }
            // The row strips use the new column range, so they also cover any column strip just
            // painted.
            if (TileMap.firstRow != cachedMinRow || TileMap.lastRow != cachedMaxRow) {
                if (TileMap.lastRow > cachedMaxRow) {
                    drawTiles(TileMap.firstCol, cachedMaxRow + 1, TileMap.lastCol, TileMap.lastRow);
                } else if (TileMap.firstRow < cachedMinRow) {
                    drawTiles(TileMap.firstCol, TileMap.firstRow, TileMap.lastCol, cachedMinRow - 1);
                }
                cachedMinRow = TileMap.firstRow;
                cachedMaxRow = TileMap.lastRow;
            }
            // Offsets into the buffer of the view's edges. With a 208-pixel buffer, scrollX 180
            // gives offset 180 and end (180 + 176) % 208 = 148.
            TileMap.bufferOffsetX = TileMap.scrollX % (bufferCols * TileMap.tileWidth);
            TileMap.bufferOffsetY = Math.max(TileMap.scrollY, 0) % (bufferRows * TileMap.tileHeight);
            TileMap.bufferEndX = (TileMap.scrollX + TileMap.viewWidth) % (bufferCols * TileMap.tileWidth);
            TileMap.bufferEndY = TileMap.viewEndY % (bufferRows * TileMap.tileHeight);
            // wrapX and wrapY are true when the view lies in one piece of the buffer on that axis,
            // that is, when the start offset is below the end offset.
            TileMap.wrapX = TileMap.bufferOffsetX < TileMap.bufferEndX;
            TileMap.wrapY = TileMap.bufferOffsetY < TileMap.bufferEndY;
            if (TileMap.wrapX && TileMap.wrapY) {
                drawBuffer(TileMap.bufferOffsetX, TileMap.bufferOffsetY, TileMap.viewWidth, TileMap.viewHeight, 0, 0);
            } else if (TileMap.wrapY) {
                // In the example above, splitX is 208 - 180 = 28. Buffer x 180 to 208 goes to
                // screen x 0 to 28, and buffer x 0 to 148 fills screen x 28 to 176.
                int splitX = bufferCols * TileMap.tileWidth - TileMap.bufferOffsetX;
                drawBuffer(TileMap.bufferOffsetX, TileMap.bufferOffsetY, splitX, TileMap.viewHeight, 0, 0);
                drawBuffer(0, TileMap.bufferOffsetY, TileMap.bufferEndX, TileMap.viewHeight, splitX, 0);
            } else if (TileMap.wrapX) {
                int splitY = bufferRows * TileMap.tileHeight - TileMap.bufferOffsetY;
                drawBuffer(TileMap.bufferOffsetX, TileMap.bufferOffsetY, TileMap.viewWidth, splitY, 0, 0);
                drawBuffer(TileMap.bufferOffsetX, 0, TileMap.viewWidth, TileMap.bufferEndY, 0, splitY);
            } else {
                // Wrapped on both axes, the view is assembled from the four corners of the buffer.
                int splitX = bufferCols * TileMap.tileWidth - TileMap.bufferOffsetX;
                int splitY = bufferRows * TileMap.tileHeight - TileMap.bufferOffsetY;
                drawBuffer(TileMap.bufferOffsetX, TileMap.bufferOffsetY, splitX, splitY, 0, 0);
                drawBuffer(0, TileMap.bufferOffsetY, TileMap.bufferEndX, splitY, splitX, 0);
                drawBuffer(TileMap.bufferOffsetX, 0, splitX, TileMap.bufferEndY, 0, splitY);
                drawBuffer(0, 0, TileMap.bufferEndX, TileMap.bufferEndY, splitX, splitY);
            }
        }
    }

    public static void drawTiles(int startCol, int startRow, int endCol, int endRow) {
        for (TileMap.rowCursor = startRow; TileMap.rowCursor <= endRow; ++TileMap.rowCursor) {
            TileMap.colCursor = startCol;
            while (TileMap.colCursor <= endCol) {
                // Both map indices wrap with modulo, so columns past the map's right edge repeat
                // from the left.
                TileMap.tileIndex = TileMap.tiles[TileMap.rowCursor % TileMap.mapRows * TileMap.mapCols + TileMap.colCursor % TileMap.mapCols];
                TileMap.drawX = TileMap.colCursor % bufferCols * TileMap.tileWidth;
                // For example, column 15 with 13 buffer columns lands in buffer column 2, at drawX
                // 32.
                TileMap.drawY = TileMap.rowCursor % bufferRows * TileMap.tileHeight;
                // low byte selects the tileset cell, 255 marks an empty tile; bits 14 and 15 are flip flags
                TileMap.tileValue = TileMap.tileIndex & 0xFF;
                if (TileMap.tileValue != 255) {
                    TileMap.flipMode = Draw.getTransformCode((TileMap.tileIndex & 0x4000) != 0, (TileMap.tileIndex & 0x8000) != 0, false);
                    // With 8 cells per row, cell 10 is taken from srcX 2 * 16 = 32 and srcY 1 * 16
                    // = 16.
                    TileMap.srcX = TileMap.tileValue % TileMap.tilesPerRow * TileMap.tileWidth;
                    TileMap.srcY = TileMap.tileValue / TileMap.tilesPerRow * TileMap.tileHeight;
                    if (TileMap.flipMode == 0) {
                        Draw.drawTransformed(TileMap.drawX, TileMap.drawY, TileMap.tileWidth, TileMap.tileHeight, TileMap.srcX, TileMap.srcY, Game.images[tilesetIndex],
                                bufferGraphics, TileMap.flipMode);
                    } else {
                        // A flipped tile is first copied alone into tileImage. The transform then
                        // works on that one tile and not on the whole tileset.
                        tileGraphics.setClip(0, 0, TileMap.tileWidth, TileMap.tileHeight);
                        // Drawing the whole tileset shifted by the cell's position puts the wanted
                        // cell at 0,0 of tileImage.
                        tileGraphics.drawImage(Game.images[tilesetIndex], -TileMap.srcX, -TileMap.srcY, Graphics.TOP | Graphics.LEFT);
                        Draw.drawTransformed(TileMap.drawX, TileMap.drawY, TileMap.tileWidth, TileMap.tileHeight, 0, 0, TileMap.tileImage, bufferGraphics, TileMap.flipMode);
                    }
                } else {
                    // An empty tile is painted black so stale buffer content from an earlier
                    // column or row does not show.
                    bufferGraphics.setClip(TileMap.drawX, TileMap.drawY, TileMap.tileWidth, TileMap.tileHeight);
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(TileMap.drawX, TileMap.drawY, TileMap.tileWidth, TileMap.tileHeight);
                }
                ++TileMap.colCursor;
            }
        }
    }

    /**
     * Copies the buffer rectangle starting at srcX0,srcY0 to destX,destY by clipping the screen to
     * the destination and drawing the whole buffer shifted. Without a screen graphics it does
     * nothing.
     */
    public void drawBuffer(int srcX0, int srcY0, int width, int height, int destX, int destY) {
        if (TileMap.targetGraphics != null) {
            TileMap.targetGraphics.setClip(destX, destY, width, height);
            TileMap.targetGraphics.drawImage(TileMap.bufferImage, destX - srcX0, destY - srcY0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void updateScroll(boolean ease) {
        if (TileMap.focus == null) {
            TileMap.targetX = TileMap.minScrollX;
            TileMap.targetY = TileMap.minScrollY;
        } else {
            // A facingByte of 2 or more, or moveMode 3, centres the focus horizontally; otherwise
            // facingByte picks margin 0 or 1.
            if (TileMap.focus.facingByte >= 2 || Level.moveMode == 3) {
                TileMap.scrollMargin = TileMap.scrollMargins[2];
            } else {
                TileMap.scrollMargin = TileMap.scrollMargins[TileMap.focus.facingByte];
            }
            TileMap.cameraLagY = TileMap.cameraCenterY;
            // While Game.lockScreen is set, the horizontal target stays at the current scroll.
            TileMap.targetX = Game.lockScreen ? TileMap.scrollX : TileMap.focus.posX - TileMap.scrollMargin;
            TileMap.targetY = TileMap.focus.posY - TileMap.cameraLagY;
            // Easing moves a quarter of the remaining distance, capped at 32 pixels. From scrollX
            // 100 toward 300 the step is 200 >> 2 = 50, capped to 32, giving 132. A distance under
            // 4 gives a step of 0, so the camera can stop up to 3 pixels short.
            if (ease) {
                TileMap.easeStep = 0;
                if (TileMap.targetX < TileMap.scrollX) {
                    TileMap.easeStep = TileMap.scrollX - TileMap.targetX >> 2;
                    TileMap.easeStep = TileMap.easeStep > 32 ? 32 : TileMap.easeStep;
                    TileMap.targetX = TileMap.scrollX - TileMap.easeStep;
                } else if (TileMap.targetX > TileMap.scrollX) {
                    TileMap.easeStep = TileMap.targetX - TileMap.scrollX >> 2;
                    TileMap.easeStep = TileMap.easeStep > 32 ? 32 : TileMap.easeStep;
                    TileMap.targetX = TileMap.scrollX + TileMap.easeStep;
                }
                if (TileMap.targetY < TileMap.scrollY) {
                    TileMap.easeStep = TileMap.scrollY - TileMap.targetY >> 2;
                    TileMap.easeStep = TileMap.easeStep > 32 ? 32 : TileMap.easeStep;
                    TileMap.targetY = TileMap.scrollY - TileMap.easeStep;
                } else if (TileMap.targetY > TileMap.scrollY) {
                    TileMap.easeStep = TileMap.targetY - TileMap.scrollY >> 2;
                    TileMap.easeStep = TileMap.easeStep > 32 ? 32 : TileMap.easeStep;
                    TileMap.targetY = TileMap.scrollY + TileMap.easeStep;
                }
            }
            // Clamping runs after easing, so the eased position also stays within the scroll
            // limits.
            if (TileMap.targetX < TileMap.minScrollX) {
                TileMap.targetX = TileMap.minScrollX;
            } else if (TileMap.targetX > TileMap.maxScrollX) {
                TileMap.targetX = TileMap.maxScrollX;
            }
            if (TileMap.targetY < TileMap.minScrollY) {
                TileMap.targetY = TileMap.minScrollY;
            } else if (TileMap.targetY > TileMap.maxScrollY) {
                TileMap.targetY = TileMap.maxScrollY;
            }
            // The shake flips sign every frame and halves only after a positive frame. Starting at
            // 8, it adds -8, +8, -4, +4, -2, +2, -1, +1 and then stays 0.
            TileMap.shakeOffset *= -1;
            TileMap.targetY += TileMap.shakeOffset;
            if (TileMap.shakeOffset > 0) {
                TileMap.shakeOffset >>= 1;
            }
            TileMap.prevScrollX = TileMap.scrollX;
            TileMap.prevScrollY = TileMap.scrollY;
            TileMap.scrollX = TileMap.targetX;
            TileMap.scrollY = TileMap.targetY;
            // True when this call moved the camera on either axis.
            TileMap.scrolled = TileMap.prevScrollX != TileMap.scrollX || TileMap.prevScrollY != TileMap.scrollY;
        }
    }

    public static void saveScroll() {
        TileMap.savedScrollX = TileMap.scrollX;
        TileMap.savedScrollY = TileMap.scrollY;
    }

    public static void setFocus(Level focus, boolean ease) {
        // Setting the same focus again returns early, so the buffer is not repainted.
        if (TileMap.focus == focus) {
            return;
        }
        TileMap.focus = focus;
        updateScroll(ease);
        if (focus != null) {
            TileMap.cachedMinCol = TileMap.scrollX / TileMap.tileWidth;
        }
        TileMap.cachedMinRow = TileMap.scrollY / TileMap.tileHeight;
        TileMap.cachedMaxCol = (TileMap.scrollX + TileMap.viewWidth) / TileMap.tileWidth;
        TileMap.cachedMaxRow = (TileMap.scrollY + TileMap.viewHeight) / TileMap.tileHeight;
        // Paints the whole visible range into the buffer and records it as cached, so later
        // renders only add strips.
        drawTiles(TileMap.cachedMinCol, TileMap.cachedMinRow, TileMap.cachedMaxCol, TileMap.cachedMaxRow);
    }

    public static int tileAt(int pixelX, int pixelY) {
        TileMap.firstCol = pixelX / TileMap.cellWidth;
        TileMap.firstRow = pixelY / TileMap.cellHeight;
        // The column wraps with % tileCols but the row does not. For example, pixel 40,50 with
        // 16-pixel cells reads row 3, column 2. A row outside the map gives -1.
        TileMap.tileIndex = TileMap.firstRow * TileMap.tileCols + TileMap.firstCol % TileMap.tileCols;
        // bits 8-13 of a tile hold its type
        return TileMap.tileIndex >= 0 && TileMap.tileIndex < TileMap.tileCount ? (TileMap.tiles[TileMap.tileIndex] & 0x3F00) >> 8 : -1;
    }

    public static void setShake(int shift) {
        // For example, shift 3 starts the shake at 8 pixels.
        TileMap.shakeOffset = 1 << shift;
    }

    public static void clearTilesOfValue(int pixelX, int pixelY, int value) {
        // The scan covers 20 consecutive tile entries of the point's row. It starts 10 columns left
        // of the point, but no further left than column 0, and stops at the row's last column.
        TileMap.firstCol = Math.max(0, pixelX / TileMap.cellWidth - 10);
        TileMap.firstRow = pixelY / TileMap.cellHeight;
        TileMap.tileIndex = TileMap.firstRow * TileMap.tileCols + TileMap.firstCol % TileMap.tileCols;
        for (int offset = 0; offset < 20 && TileMap.firstCol % TileMap.tileCols + offset < TileMap.tileCols; ++offset) {
            // Clearing with & 255 zeroes the type and both flip flags and keeps the cell image;
            // the buffer is not repainted here, so a drop of a flip shows only when the tile is
            // drawn again.
            if ((TileMap.tiles[TileMap.tileIndex + offset] & 0x3F00) >> 8 == value) {
                TileMap.tiles[TileMap.tileIndex + offset] &= 255;
            }
        }
    }
}

/*
 * Shows a titled, scrolling page of wrapped text. enter saves the scene to return to, switches
 * scenes and picks a mode. setMode splits the page text through Draw.splitSectors, so each sector
 * becomes one row. paint draws the rows offset by scrollY, which scrollUp and scrollDown move in
 * steps of 10 between two limits. leave restores the saved scene.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen {

    public static int[] itemPositions;

    /** 根据字体高度确定，加上行间距 */
    public static int itemHeight;
    /** 根据屏幕高度和行高确定 */
    public static int visibleRows;
    public static int cursor;
    public static final int listTop = TileMap.cellHeight;
    /** 例如在滚动中，本值将逐渐变小 */
    public static int scrollY;
    /** 模式 */
    public static int mode;
    /** 返回时的场景 */
    public static byte returnScene;
    /** 标题 */
    public static String title;
    public static int itemCount;
    public static String copyrightText = "版权所属:\n示例游戏\n工作室\n客服电话:\n000-00000000\n客服邮箱:\nservice@studio.example";
    /** 绘制时的当前y坐标 */
    public static int drawnY;

    public static void enter(int currentScene, int targetScene) {
        itemHeight = Game.fontHeight + 2;
        // Counts the rows that fit once 40 pixels are set aside; a 320-pixel screen with a
        // 12-pixel font gives 280 / 14 = 20.
        visibleRows = (Game.screenHeight - 40) / itemHeight;
        returnScene = (byte) currentScene;
        GamePlay.lastScene = returnScene;
        GamePlay.changeScene(targetScene);
        if (targetScene == 3) {
            setMode(0);
        } else if (targetScene == 6) {
            setMode(2);
        } else {
            setMode(3);
        }
    }

    public static void leave() {
        GamePlay.clearMenuIcons();
        GamePlay.changeScene(returnScene);
        GamePlay.openCurrentList();
    }

    public static void setMode(int newMode) {
        int width = Game.screenWidth - 36;
        switch (newMode) {
            case 0:
                title = Draw.getString(4);
                Draw.splitSectors(Draw.getString(36), Game.font, width);
                break;

			case 3:
				title = Draw.getString(9);
				Draw.splitSectors(copyrightText, Game.font, width);
				break;
        }
        // Modes other than 0 and 3 split nothing, so itemCount takes the sector count left by the
        // previous split.
        itemCount = Draw.sectorCount;
        cursor = 0;
        mode = newMode;
        scrollY = listTop;
        GamePlay.leftIcon = -1;
        GamePlay.rightIcon = 1;
    }

    public static void paint(Graphics g) {
        Draw.clearScreen(g, 0x0);
        Draw.drawText(title, g, (Game.screenWidth - Game.font.stringWidth(title)) >> 1, listTop, 0xFFBD00, Graphics.TOP | Graphics.LEFT);
        drawnY = scrollY + itemHeight;
        for (int i = 0; i < itemCount; i++) {
            g.setClip(0, listTop + itemHeight, Game.screenWidth, itemHeight * visibleRows);
            // Rows wholly outside the window are skipped but still advance drawnY, so every row
            // keeps its place relative to scrollY.
            if (drawnY + itemHeight < listTop || drawnY > listTop + itemHeight * visibleRows) {
                drawnY += itemHeight;
            } else {
                Draw.drawSector(i, g, Game.contentX, drawnY, 0x2bd2ff, Graphics.TOP | Graphics.HCENTER);
                drawnY += itemHeight;
            }
        }
        if (canScrollDown()) {
            GamePlay.drawButtonDown(Game.contentX, Game.screenHeight - 7);
        }
        if (canScrollUp()) {
            GamePlay.drawButtonUp(Game.contentX, Game.screenHeight - 14);
        }
    }

    public static boolean canScrollDown() {
        // True while content still extends below the visible window.
        return scrollY + itemCount * itemHeight > listTop + itemHeight * visibleRows;
    }

    public static boolean canScrollUp() {
        return scrollY < listTop;
    }

    public static void scrollDown() {
        if (!canScrollDown()) {
            return;
        }
        scrollY -= 10;
        if (!canScrollDown()) {
            // Clamps to the lowest scrollY, where the last row meets the bottom of the window; 15
            // rows of 14 pixels in a 10-row window give listTop - 70.
            scrollY = listTop + itemHeight * visibleRows - itemCount * itemHeight;
        }
    }

    public static void scrollUp() {
        if (!canScrollUp()) {
            return;
        }
        scrollY += 10;
        if (!canScrollUp()) {
            scrollY = listTop;
        }
    }
}

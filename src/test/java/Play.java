import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.fail;

/**
 * Drives the running game as a player would: keys go to the Game canvas, and the waits give its
 * loop the frames it needs.
 */
public class Play {

    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    public static Game game() {
        for (int i = 0; i < 200 && Level.game == null; i++) {
            pause(50);
        }
        return Level.game;
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /** Presses and releases a key, then waits three frames. */
    public static void press(int keyCode) {
        game().keyPressed(keyCode);
        pause(20);
        game().keyReleased(keyCode);
        pause(210);
    }

    public static int key(int gameAction) {
        return game().getKeyCode(gameAction);
    }

    public static void hold(int keyCode, long millis) {
        game().keyPressed(keyCode);
        pause(millis);
        game().keyReleased(keyCode);
        pause(140);
    }

    public static void waitForScene(int scene, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (GamePlay.scene != scene) {
            if (System.currentTimeMillis() > end) {
                fail("scene " + GamePlay.scene + " where " + scene + " was awaited");
            }
            pause(30);
        }
    }

    /** From the start: the splash, yes to music and sound, the title menu open. */
    public static void toTitleMenu(boolean music) {
        waitForScene(2, 15000);
        pause(300);
        press(music ? LEFT_SOFT : RIGHT_SOFT);
        press(LEFT_SOFT);
    }

    /** Moves the highlight of the open list to the item with this code. */
    public static void select(int code) {
        for (int i = 0; i < 16 && GamePlay.currentList[GamePlay.selectedIndex] != code; i++) {
            press(key(Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
    }
}

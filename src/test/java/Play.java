import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.fail;

/**
 * Drives the running game as a player would: keys go to the Game canvas, and the waits give its
 * loop the frames it needs.
 */
public class Play {

    /**
     * Key codes the game takes for the left and right soft keys.
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    public static Game game() {
        // Up to 200 polls of 50 ms, 10 seconds in all; returns null if the game never appears.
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
        // 210 ms here and 140 ms in hold are three and two frames of 70 ms.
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
        // Checked every 30 ms; the failure names the scene reached instead.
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
        // Music is answered yes with the left soft key and no with the right; the second press
        // answers the sound question yes.
        press(music ? LEFT_SOFT : RIGHT_SOFT);
        press(LEFT_SOFT);
    }

    /** A private field of the game's, read as the running game holds it. */
    public static Object field(Class owner, String name, Object of) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            // of is null for a static field.
            field.setAccessible(true);
            return field.get(of);
        } catch (Exception e) {
            throw new AssertionError(e.toString());
        }
    }

    /** One pixel of what the canvas shows, as 0xRRGGBB. */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((javax.microedition.lcdui.Image) field(Game.class, "screen", game())).getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return rgb[0] & 0xffffff;
    }

    /** A state the game reaches in its own time. */
    public interface Condition {
        boolean holds();
    }

    public static void waitUntil(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before any wait, so a state already reached returns at once.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("not reached: " + what);
            }
            pause(20);
        }
    }

    /** As openStage, then the intro dialog closed. */
    public static void startStage(int stage) {
        openStage(stage);
        closeIntroDialog();
    }

    /**
     * Past the purchase prompt (the test's own count of sent messages) to a stage picked from the
     * Continue list, its intro dialog open.
     */
    public static void openStage(int stage) {
        toTitleMenu(false);
        // Set to the required count, so the purchase prompt is passed without sending.
        GamePlay.smsSentCount[0] = game().smsRequired;
        continueTo(stage);
    }

    /** From the title menu: Continue, and this stage, its intro dialog open. */
    public static void continueTo(int stage) {
        select(2);
        // Raised to at least this stage, never lowered.
        GamePlay.unlockedStage[0] = Math.max(stage, GamePlay.unlockedStage[0]);
        // Stage items are coded 20 + stage, so stage 5 is 25.
        select(20 + stage);
        waitForScene(5, 15000);
    }

    /** From a stage in play: the pause menu, the title menu, Continue, and this stage. */
    public static void switchStage(int stage) {
        press(RIGHT_SOFT);
        select(13);
        waitForScene(2, 5000);
        continueTo(stage);
        closeIntroDialog();
    }

    /** Waits for the box of a stage's intro dialog to open fully, then closes it. */
    public static void closeIntroDialog() {
        waitUntil("the intro dialog", new Condition() {
            public boolean holds() {
                return GamePlay.dialogOpen && GamePlay.dialogState == 3;
            }
        }, 5000);
        closeDialog();
    }

    /** Restart stage, from the pause menu. */
    public static void restartStage() {
        press(RIGHT_SOFT);
        select(12);
        waitForScene(5, 15000);
        closeIntroDialog();
    }

    public static void closeDialog() {
        press(RIGHT_SOFT);
        waitUntil("the dialog closed", new Condition() {
            public boolean holds() {
                return !GamePlay.dialogOpen;
            }
        }, 5000);
    }

    /** Puts the player's feet at (x, y), facing right and standing, with the camera on him. */
    public static void place(int x, int y) {
        // The camera sits 100 pixels left of the feet and 190 above them, clamped at 0, and
        // vertically also at maxScrollY.
        TileMap.scrollX = Math.max(0, x - 100);
        TileMap.scrollY = Math.max(0, Math.min(y - 190, TileMap.maxScrollY));
        Level.player.posX = x;
        Level.player.posY = y;
        Level.player.setFlipH(false);
        Level.player.changeAction(0, true);
        // Half a second for the loop to run on the new position.
        pause(500);
    }

    /** The actor is among those the loop updates and draws. */
    public static boolean inPlay(Level actor) {
        for (int i = 0; i < Game.actorCount; i++) {
            if (Game.actors[i] == actor) {
                return true;
            }
        }
        return false;
    }

    /** Moves the highlight of the open list to the item with this code. */
    public static void select(int code) {
        // At most 16 presses down. If the code is never reached, FIRE still chooses whatever is
        // highlighted.
        for (int i = 0; i < 16 && GamePlay.currentList[GamePlay.selectedIndex] != code; i++) {
            press(key(Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
    }
}

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The chase stages: the run by himself over twice the map width, the jumps and slides, the HUD
 * strip, the chaser that catches up, the end, and stage 7's companion.
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChaseStageTest {

    private static Game game;

    /**
     * Up where the ground marks a jump (15, 16), down where a barrier leaves room below; stops at
     * the end, or once the chaser aims. With catchUp, the chaser is brought up behind the player
     * in the open stretch after the first wall, where its shot has a clear line.
     */
    private static void run(boolean catchUp) {
        // The chaser's starting x; a change in it shows the chaser has started to move.
        int start = GamePlay.chaserX;
        // The run stops after 40 seconds at most.
        long end = System.currentTimeMillis() + 40000;
        while (!GamePlay.fadeStarted && game.leadEnemy.action != 46 && System.currentTimeMillis() < end) {
            Level player = Level.player;
            // The tile one 16-px row above the player's position; 7 is the running action.
            int above = TileMap.tileAt(player.posX, player.posY - 16);
            if (player.action == 7 && (above == 15 || above == 16)) {
                Play.press(Play.key(Canvas.UP));
            } else if (player.action == 7 && TileMap.tileAt(player.posX + 40, player.posY - 32) > 0
                    && TileMap.tileAt(player.posX + 40, player.posY - 16) < 1) {
                Play.press(Play.key(Canvas.DOWN));
            }
            if (!catchUp) {
                // Refilling health each step keeps hits from ending the run, so only the end can
                // stop it.
                player.setHealth(player.getPower());
            } else if (GamePlay.chaserX != start && player.action == 7 && player.posX > 32 * 16 && player.posX < 37 * 16) {
                GamePlay.chaserX = player.posX - 40;
            }
            // Shorter than one 70 ms frame, so no running frame is missed.
            Play.pause(20);
        }
    }

    @Test
    public void a_thePlayerRunsByHimselfOverTwiceTheMapWidth() {
        Play.openStage(2);
        game = Play.game();
        // For a map 100 tiles of 16 px wide, the track is 3200 px.
        assertEquals(2 * TileMap.mapCols * TileMap.tileWidth, TileMap.maxScrollX + Game.screenWidth);
        final int x = Level.player.posX;
        Play.pause(3000);
        assertTrue(GamePlay.dialogOpen);
        assertEquals("standing while the intro dialog is open", x, Level.player.posX);
        Play.closeIntroDialog();
        Play.waitUntil("running", new Play.Condition() {
            public boolean holds() {
                return Level.player.action == 7 && Level.player.posX > x + 32;
            }
        }, 3000);
        Play.waitUntil("the HUD strip: the player green, the chaser red", new Play.Condition() {
            public boolean holds() {
                int total = TileMap.maxScrollX + Game.screenWidth;
                // The strip maps the track onto 240 px plus 4: a player at 1600 of 3200 shows at x
                // 124.
                return Play.pixel(0, 1) == 0 && Play.pixel(Level.player.posX * 240 / total + 4, 8) == 0x00ff00
                        && Play.pixel(GamePlay.chaserX * 240 / total + 4, 8) == 0xff0000;
            }
        }, 3000);
    }

    @Test
    public void b_upJumpsDownSlidesAndTheEndClearsTheStage() {
        run(false);
        assertTrue("the end reached", GamePlay.fadeStarted);
        // Scrolling past one map width shows the second half was run.
        assertTrue(TileMap.scrollX > TileMap.mapCols * TileMap.tileWidth);
        Play.waitForScene(1, 8000);
        Play.waitForScene(5, 20000);
        assertEquals(3, GamePlay.stage);
    }

    @Test
    public void c_aChaserThatCatchesUpShootsAndTheRunEndsInGameOver() {
        Play.closeIntroDialog();
        // Test b left the game in stage 3, so stage 2 is opened again.
        Play.switchStage(2);
        run(true);
        assertTrue("caught", Level.player.getHealth() <= 1);
        Play.waitForScene(7, 10000);
    }

    @Test
    public void d_inStage7TheCompanionAppearsAfterDialog10() {
        // The game-over screen takes no keys for the first moments; the right soft key leads to
        // scene 2, the title menu.
        Play.pause(2500);
        Play.press(Play.RIGHT_SOFT);
        Play.waitForScene(2, 5000);
        Play.continueTo(7);
        Play.waitUntil("dialog 10", new Play.Condition() {
            public boolean holds() {
                return GamePlay.dialogOpen && GamePlay.dialogState == 3 && DialogManager.talkerId == 10;
            }
        }, 5000);
        assertEquals(11, game.companion.mode);
        // The companion, mode 11, stays out of play until dialog 10 is closed.
        assertFalse(Play.inPlay(game.companion));
        Play.closeDialog();
        assertTrue(Play.inPlay(game.companion));
    }
}

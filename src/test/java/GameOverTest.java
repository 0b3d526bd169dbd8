/*
 * Ends runs in stage 1 and checks the game-over scene 7 and its keys. The tests run in name order
 * on one session: a_ ends in game over, b_ restarts the stage from there with FIRE, c_ ends again
 * by a long fall, and d_ leaves game over through the right soft key.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The ends of a run in stage 1: no health left, a long fall, and the game-over screen's keys.
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest {

    private static final int GROUND = 17 * 16 + 8;

    @Test
    public void a_losingAllHealthEndsInGameOver() {
        Play.startStage(1);
        // At 15 health, contact near column 86 finishes the player, and afterwards Level.player
        // may be null.
        Level.player.setHealth(15);
        Play.place(86 * 16 - 20, GROUND);
        Play.hold(Play.key(Canvas.RIGHT), 300);
        Play.waitForScene(7, 8000);
        assertTrue(Level.player == null || Level.player.getHealth() <= 0);
    }

    @Test
    public void b_fireStartsTheStageAgain() {
        Play.pause(2500);
        Play.press(Play.key(Canvas.FIRE));
        Play.waitForScene(5, 10000);
        assertEquals(1, GamePlay.stage);
        // A restarted stage gives back the full 100.
        assertEquals(100, Level.player.getHealth());
        Play.closeIntroDialog();
    }

    @Test
    public void c_aShortFallIsSurvivedAndALongOneIsNot() {
        // A fall from row 13 is survived and the scene stays 5; the fall from row 7 below leads to
        // scene 7.
        Play.place(32 * 16 + 8, 13 * 16 + 8);
        Play.hold(Play.key(Canvas.RIGHT), 700);
        Play.pause(800);
        assertEquals(GROUND, Level.player.posY);
        assertEquals(5, GamePlay.scene);
        Play.place(49 * 16, 7 * 16 + 8);
        Play.hold(Play.key(Canvas.RIGHT), 700);
        Play.waitForScene(7, 8000);
    }

    @Test
    public void d_backGoesToTheTitleMenu() {
        Play.pause(2500);
        Play.press(Play.RIGHT_SOFT);
        Play.waitForScene(2, 5000);
        assertTrue(GamePlay.listOpen);
        // The title list opens with its first entry chosen.
        assertEquals(0, GamePlay.currentList[0]);
    }
}

/*
 * Opens stage 1's pause menu and works through its items in name order, each test starting from
 * the menu or stage the one before leaves. The first checks that pausing freezes the play timer,
 * the frames and the player. Later ones open settings and help and come back, resume, pause again
 * through pauseApp, restart the stage, and leave to the title menu.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The pause menu in stage 1, each of its items, and the play timer.
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    @Test
    public void a_backPausesAndTheTimerStops() {
        Play.startStage(1);
        // 1.2 seconds of play, so the timer has counted at least one second.
        Play.pause(1200);
        Play.press(Play.RIGHT_SOFT);
        assertTrue(GamePlay.listOpen);
        assertSame(GamePlay.pauseMenu, GamePlay.currentList);
        assertTrue(Game.paused);
        int seconds = GamePlay.playSeconds;
        assertTrue(seconds >= 1);
        int frames = GamePlay.frameCount;
        int x = Level.player.posX;
        // Holding right while paused must change nothing.
        Play.hold(Play.key(Canvas.RIGHT), 1200);
        assertEquals(seconds, GamePlay.playSeconds);
        assertEquals("play stands still", frames, GamePlay.frameCount);
        assertEquals(x, Level.player.posX);
    }

    @Test
    public void b_settingsAndBackToThePauseMenu() {
        Play.select(3);
        assertSame(GamePlay.settingsMenu, GamePlay.currentList);
        Play.press(Play.RIGHT_SOFT);
        assertSame(GamePlay.pauseMenu, GamePlay.currentList);
    }

    @Test
    public void c_helpAndBackToThePauseMenu() {
        Play.select(4);
        Play.waitForScene(3, 3000);
        assertEquals("帮助", MenuScreen.title);
        Play.press(Play.RIGHT_SOFT);
        Play.waitForScene(5, 3000);
        assertTrue(GamePlay.listOpen);
        assertSame(GamePlay.pauseMenu, GamePlay.currentList);
    }

    @Test
    public void d_resumeRunsPlayAgain() {
        // Item code 11 resumes play.
        Play.select(11);
        assertFalse(GamePlay.listOpen);
        assertFalse(Game.paused);
        int frames = GamePlay.frameCount;
        Play.pause(500);
        assertTrue(GamePlay.frameCount > frames);
    }

    @Test
    public void e_hidingTheMidletPauses() {
        ((MainMIDlet) Play.field(Game.class, "midlet", null)).pauseApp();
        assertTrue(Game.paused);
        assertTrue(GamePlay.listOpen);
        assertSame(GamePlay.pauseMenu, GamePlay.currentList);
    }

    @Test
    public void f_restartLoadsTheStageAgain() {
        Play.place(300, 17 * 16 + 8);
        // Restart from 300 pixels in must bring the player back to the stage start, 4 * 16 + 8 =
        // 72.
        Play.select(12);
        Play.waitForScene(1, 3000);
        Play.waitForScene(5, 10000);
        assertEquals(1, GamePlay.stage);
        assertEquals(4 * 16 + 8, Level.player.posX);
        assertTrue(GamePlay.dialogOpen);
        Play.closeIntroDialog();
    }

    @Test
    public void g_titleLeavesTheStage() {
        Play.press(Play.RIGHT_SOFT);
        // Item code 13 leaves for the title.
        Play.select(13);
        Play.waitForScene(2, 5000);
        // The title menu's first item has code 0.
        assertEquals(0, GamePlay.currentList[0]);
    }
}

/*
 * Clears stage 3 by walking into its exit and checks that the stage reached is kept in the
 * BourneII record store. The next test reopens Continue after zeroing the in-memory value, so only
 * the stored value can bring the reached stage back, and it checks that Continue refuses a stage
 * beyond it. The last test clears stage 10 and expects the title menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The exit of a stage, the stage reached kept in RMS, and the Continue list.
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageClearTest {

    private static final int GROUND = 17 * 16 + 8;

    @Test
    public void a_theExitFadesOutAndLoadsTheNextStage() throws Exception {
        Play.startStage(3);
        // Cell 92, 1472 pixels in, near the exit; holding right walks into it.
        Play.place(92 * 16, GROUND);
        Play.hold(Play.key(Canvas.RIGHT), 600);
        Play.waitUntil("the fade", new Play.Condition() {
            public boolean holds() {
                return GamePlay.fadeStarted;
            }
        }, 3000);
        Play.waitForScene(1, 8000);
        Play.waitForScene(5, 15000);
        assertEquals(4, GamePlay.stage);
        assertEquals(4, GamePlay.unlockedStage[0]);
        RecordStore store = RecordStore.openRecordStore("BourneII", false);
        // The first byte of record 2 holds the stage reached.
        assertEquals(4, store.getRecord(2)[0]);
        store.closeRecordStore();
    }

    @Test
    public void b_continueOpensTheReachedStageAndRefusesLockedOnes() {
        Play.closeIntroDialog();
        Play.press(Play.RIGHT_SOFT);
        Play.select(13);
        Play.waitForScene(2, 5000);
        // With the in-memory value zeroed, only the copy read back from the store can unlock stage
        // 4.
        GamePlay.unlockedStage[0] = 0;
        Play.select(2);
        assertSame(GamePlay.stageMenu, GamePlay.currentList);
        assertEquals("read back", 4, GamePlay.unlockedStage[0]);
        // Code 25 is stage 5, past the reached stage 4, so it is refused: no left icon, and the
        // title scene stays.
        Play.select(25);
        assertEquals(-1, GamePlay.leftIcon);
        assertEquals(2, GamePlay.scene);
        // Up moves to stage 4, which shows the left icon.
        Play.press(Play.key(Canvas.UP));
        assertEquals(0, GamePlay.leftIcon);
        Play.press(Play.key(Canvas.FIRE));
        Play.waitForScene(5, 15000);
        assertEquals(4, GamePlay.stage);
    }

    @Test
    public void c_afterTheLastStageTheTitleMenuReturns() {
        Play.closeIntroDialog();
        Play.press(Play.RIGHT_SOFT);
        Play.select(13);
        Play.waitForScene(2, 5000);
        Play.select(2);
        // Unlocks stage 10, so code 30 can open it.
        GamePlay.unlockedStage[0] = 10;
        Play.select(30);
        Play.waitForScene(5, 15000);
        Play.closeIntroDialog();
        Play.place(92 * 16, GROUND);
        Play.hold(Play.key(Canvas.RIGHT), 600);
        // Clearing the last stage returns to the title scene instead of loading another stage.
        Play.waitForScene(2, 15000);
        assertTrue(GamePlay.listOpen);
        assertEquals(0, GamePlay.currentList[0]);
    }
}

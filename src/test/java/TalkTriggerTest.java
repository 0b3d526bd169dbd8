/*
 * Walks into the talk triggers of stages 6 and 4 and checks that closing their dialog fades out
 * and loads the next stage. The first test opens stage 6 from the start; the second switches from
 * the stage 7 the first leaves behind.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The talk triggers (category 21) of stages 6 and 4: their dialog, and the stage cleared when
 * it closes.
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkTriggerTest {

    /**
     * Holds right into the trigger, waits for this talker's box to be fully open, closes it, then
     * expects the fade and the load of nextStage.
     */
    private static void talkAndClear(final int talker, int nextStage) {
        Play.hold(Play.key(Canvas.RIGHT), 600);
        Play.waitUntil("dialog " + talker, new Play.Condition() {
            public boolean holds() {
                return GamePlay.dialogOpen && GamePlay.dialogState == 3 && DialogManager.talkerId == talker;
            }
        }, 5000);
        Play.closeDialog();
        assertTrue(GamePlay.fadeStarted);
        Play.waitForScene(1, 8000);
        Play.waitForScene(5, 20000);
        assertEquals(nextStage, GamePlay.stage);
        Play.closeIntroDialog();
    }

    @Test
    public void a_stage6OpensDialog9() {
        Play.startStage(6);
        Play.place(92 * 16, 17 * 16 + 8);
        talkAndClear(9, 7);
    }

    @Test
    public void b_stage4OpensDialog6() {
        Play.switchStage(4);
        // Stage 4's trigger is 1980 pixels in, at row 53, foot height 53 * 16 + 8 = 856.
        Play.place(1980, 53 * 16 + 8);
        talkAndClear(6, 5);
    }
}

/*
 * Tests the purchase prompt from a fresh start with no messages counted as sent, in name order.
 * New Game opens the prompt. Sending fails and nothing is counted or stored, FIRE leaves the
 * prompt up, and back returns to the title list. Continue does nothing while the game is unpaid,
 * and Exit ends the game's thread.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The purchase prompt before a new game, and Exit.
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    @Test
    public void a_newGameShowsThePromptFromThePayConfig() {
        Play.toTitleMenu(false);
        Game game = Play.game();
        assertEquals(0, GamePlay.smsSentCount[0]);
        assertEquals("示例计费说明(占位)", game.smsNote);
        // The required message count times the price comes to 4.
        assertEquals(4, game.smsRequired * game.smsPrice);
        assertEquals(0, game.smsType);
        Play.select(0);
        assertTrue(game.smsScreen);
        assertEquals(2, GamePlay.scene);
    }

    @Test
    public void b_sendAnswersUnpaidAndThePromptStays() {
        Game game = Play.game();
        // sendSms answers false here, so the count and the stored fee stay at 0.
        assertFalse(game.gamePlay.sendSms());
        Play.press(Play.LEFT_SOFT);
        assertTrue(game.smsScreen);
        assertEquals(0, GamePlay.smsSentCount[0]);
        assertEquals(0, FeeStore.loadGameFee(0));
        // FIRE keeps the prompt up; only back closes it.
        Play.press(Play.key(Canvas.FIRE));
        assertTrue(game.smsScreen);
        Play.press(Play.RIGHT_SOFT);
        assertFalse(game.smsScreen);
        assertTrue(GamePlay.listOpen);
        assertEquals(2, GamePlay.scene);
    }

    @Test
    public void c_continueDoesNothingWhileUnpaid() {
        // Continue, code 2, leaves the title list in place while the game is unpaid.
        Play.select(2);
        assertEquals(2, GamePlay.scene);
        assertEquals(2, GamePlay.currentList[1]);
        assertFalse(Play.game().smsScreen);
    }

    @Test
    public void d_exitEndsTheMidlet() {
        Play.select(5);
        assertTrue(Game.quitRequested);
        Play.waitUntil("the game's thread ended", new Play.Condition() {
            public boolean holds() {
                // Reads Game's private thread field; Exit is complete once that loop thread is no
                // longer alive.
                return !((Thread) Play.field(Game.class, "thread", Play.game())).isAlive();
            }
        }, 3000);
    }
}

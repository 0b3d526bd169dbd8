/*
 * Tests stage 0's scripted opening in name order on the running game. The first test waits for
 * dialog 1, closes it, and follows the fight to the point where the player has control again. The
 * second restarts the stage and presses back while the enemies are still walking in, which skips
 * the scene and leaves both enemies in play.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * Stage 0's scripted opening: the two enemies walk in, dialog 1, the fight, control back; and
 * the back key that skips it.
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OpeningSceneTest {

    private static Game game;

    @Test
    public void a_theEnemiesWalkInTalkAndAreBeaten() {
        Play.startStage(0);
        game = Play.game();
        assertTrue(game.cutscene);
        // A one-element array lets the anonymous Condition record that actions 102, 103 and 104
        // were seen together at some poll.
        final boolean[] fought = new boolean[1];
        Play.Condition fight = new Play.Condition() {
            public boolean holds() {
                // The or-assignment keeps the flag once it is set, since the three actions are
                // seen together only on some polls.
                fought[0] |= Level.player.action == 102 && game.leadEnemy.action == 103 && game.companion.action == 104;
                return !game.cutscene;
            }
        };
        Play.waitUntil("dialog 1 once both stand by the player", new Play.Condition() {
            public boolean holds() {
                return GamePlay.dialogOpen && GamePlay.dialogState == 3 && DialogManager.talkerId == 1;
            }
        }, 15000);
        // The companion must stand within attack range of the player, and the lead enemy within
        // that range plus 16.
        assertTrue(Math.abs(game.companion.posX - Level.player.posX) <= Level.attackRange);
        assertTrue(Math.abs(game.leadEnemy.posX - Level.player.posX) <= Level.attackRange + 16);
        int count = Game.actorCount;
        Play.pause(3000);
        assertEquals("the fight waits for the dialog", 3, game.dialogStep);
        // One poll before the dialog closes, so a fight that starts at once is still seen.
        fight.holds();
        Play.closeDialog();
        Play.waitUntil("the fight played and control back", fight, 10000);
        assertTrue(fought[0]);
        assertTrue(game.leadEnemy.getHealth() <= 0 && game.companion.getHealth() <= 0);
        int x = Level.player.posX;
        Play.hold(Play.key(Canvas.RIGHT), 800);
        assertTrue(Level.player.posX > x);
        assertFalse("the scene does not start over", game.cutscene);
        assertTrue("no new pair", Game.actorCount <= count);
    }

    @Test
    public void b_backSkipsTheSceneWithBothEnemiesInPlay() {
        Play.restartStage();
        Play.waitUntil("both enemies come", new Play.Condition() {
            public boolean holds() {
                // dialogStep 1 is the walk-in, and back is pressed during it.
                return game.dialogStep == 1;
            }
        }, 3000);
        // RIGHT_SOFT is the back key here.
        Play.press(Play.RIGHT_SOFT);
        assertFalse(game.cutscene);
        assertFalse(GamePlay.listOpen);
        assertEquals(0, Level.player.action);
        assertTrue(Play.inPlay(game.leadEnemy) && Play.inPlay(game.companion));
        assertTrue(game.leadEnemy.getHealth() > 0 && game.companion.getHealth() > 0);
    }
}

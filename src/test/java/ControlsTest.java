/*
 * Drives the player through stage 1 with keys given as the game loop reads them, then checks
 * position, facing, action and move mode after each move. The tests run in name order and share
 * one running stage: a_ starts it, and each later test uses Play.place to put the player where its
 * move applies.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The player's moves in stage 1: each through its keys, as the loop reads them.
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ControlsTest {

    /**
     * The player's posY on the floor of stage 1: row 17 times 16 plus 8, that is 280. The other
     * heights take the same form, so 14 * 16 + 8 is 232 and 13 * 16 + 8 is 216.
     */
    private static final int GROUND = 17 * 16 + 8;

    @Test
    public void a_walkTurnAndTheCameraFollows() {
        // Only this test starts the stage, so the later tests depend on it running first.
        Play.startStage(1);
        Level player = Level.player;
        assertTrue(player.isActive());
        assertSame(player, TileMap.focus);
        int x = player.posX;
        Play.hold(Play.key(Canvas.RIGHT), 1200);
        assertTrue(player.posX > x + 30);
        // isFlipH is false while facing right, and one press of LEFT turns the player before the
        // hold moves him.
        assertFalse(player.isFlipH());
        assertTrue("the camera follows", TileMap.scrollX > 0);
        x = player.posX;
        Play.press(Play.key(Canvas.LEFT));
        assertTrue(player.isFlipH());
        Play.hold(Play.key(Canvas.LEFT), 600);
        assertTrue(player.posX < x);
        // Walking both ways keeps the player on the floor.
        assertEquals(GROUND, player.posY);
    }

    @Test
    public void b_upClimbsALedgeAndJumpsToAHigherOne() {
        Level player = Level.player;
        // Just left of the block at column 22, where UP climbs at once.
        Play.place(22 * 16 - 16, GROUND);
        Play.press(Play.key(Canvas.UP));
        Play.pause(500);
        assertEquals("on the three-row block", 14 * 16 + 8, player.posY);
        // Walking right off the block drops the player back to GROUND.
        Play.hold(Play.key(Canvas.RIGHT), 1000);
        Play.pause(600);
        assertEquals("down again", GROUND, player.posY);
        Play.place(30 * 16 - 16, GROUND);
        Play.press(Play.key(Canvas.UP));
        Play.pause(700);
        // The block at column 30 is one row higher: the first UP leaves the player in action 40,
        // and a second UP pulls him up to stand in action 0.
        assertEquals("hanging", 40, player.action);
        Play.press(Play.key(Canvas.UP));
        Play.pause(700);
        assertEquals("on the four-row block", 13 * 16 + 8, player.posY);
        assertEquals(0, player.action);
    }

    @Test
    public void c_aLadderIsClimbedUpAndDown() {
        Level player = Level.player;
        Play.place(40 * 16 + 8, GROUND);
        Play.press(Play.key(Canvas.UP));
        // At the ladder a press of UP sets moveMode 3 at once.
        assertEquals(3, Level.moveMode);
        Play.hold(Play.key(Canvas.UP), 4000);
        Play.pause(500);
        assertEquals("on the platform", 7 * 16 + 8, player.posY);
        Play.press(Play.key(Canvas.DOWN));
        // Going down from the platform passes through action 24 before 21, so the wait only looks
        // for 21.
        Play.waitUntil("on the ladder, going down (24, then 21)", new Play.Condition() {
            public boolean holds() {
                return Level.player.action == 21;
            }
        }, 2000);
        Play.hold(Play.key(Canvas.DOWN), 4000);
        Play.pause(500);
        assertEquals(GROUND, player.posY);
    }

    @Test
    public void d_downCrouchesAndTheRollKeysRoll() {
        Level player = Level.player;
        Play.place(52 * 16, GROUND);
        Play.press(Play.key(Canvas.DOWN));
        assertEquals(9, player.action);
        assertEquals(1, Level.moveMode);
        int x = player.posX;
        // KEY_NUM9 and KEY_NUM7 go in as raw key codes, since Game.keyMask maps them straight to
        // their own masks, 65536 and 16384.
        Play.hold(Canvas.KEY_NUM9, 300);
        Play.pause(400);
        assertTrue("rolled right", player.posX >= x + 30);
        x = player.posX;
        Play.hold(Canvas.KEY_NUM7, 300);
        Play.pause(400);
        assertTrue("rolled left", player.posX <= x - 30);
        Play.press(Play.key(Canvas.UP));
        assertEquals(0, player.action);
    }

    @Test
    public void e_fireAttacksAndPicksUpAndThrows() {
        Level player = Level.player;
        Play.place(60, GROUND);
        Play.press(Play.key(Canvas.FIRE));
        // An attack may start as any one of these four actions.
        assertTrue(player.action == 42 || player.action == 43 || player.action == 59 || player.action == 60);
        Play.pause(400);
        // Next to the thing near column 8 that FIRE picks up; it is of category 5.
        Play.place(8 * 16 - 20, GROUND);
        Play.press(Play.key(Canvas.FIRE));
        assertTrue(Level.carrying);
        Level thing = Level.carried;
        assertEquals(5, thing.category);
        Play.hold(Play.key(Canvas.RIGHT), 400);
        // While carried, the thing takes the player's x.
        assertEquals(player.posX, thing.posX);
        Play.press(Play.key(Canvas.FIRE));
        Play.waitUntil("thrown", new Play.Condition() {
            public boolean holds() {
                return Level.thrown;
            }
        }, 2000);
        // Once thrown, the thing moves forward; after that it leaves play and Level.thrown goes
        // false again.
        int x = thing.posX;
        Play.pause(150);
        assertTrue(thing.posX > x);
        final Level thrown = thing;
        Play.waitUntil("the thrown thing gone", new Play.Condition() {
            public boolean holds() {
                return !Play.inPlay(thrown) && !Level.thrown;
            }
        }, 3000);
    }
}

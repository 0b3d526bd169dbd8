/*
 * Drives the running game through locked-screen fights, with tests that run in name order and
 * share the static game reference, so each test starts where the one before left the stage. The
 * first three tests work through stage 1's lock tile: the lock coming on, an enemy getting up, and
 * the lock clearing. The later ones each switch stage through Play.switchStage and wait for an
 * enemy to lock the screen. Every wait resets the player's health, so the fight cannot end the run
 * before the awaited state is reached.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The locked screen: stage 1's type 13 tile with its refilled pair, and the bosses of stages 3
 * (mode 4), 5 (mode 8, helpers) and 10 (mode 10, dialog 14).
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LockFightTest {

    /**
     * Player foot height for Play.place: row 17 of 16-pixel cells plus half a cell, 17 * 16 + 8 =
     * 280.
     */
    private static final int GROUND = 17 * 16 + 8;
    /**
     * Set by the first test and read by the later ones, which works only because the methods run
     * in name order.
     */
    private static Game game;

    /**
     * Polls for up to 8 seconds, setting the player's health back to his power on every poll so
     * the enemies cannot beat him while the lock comes on.
     */
    private static void waitForTheLock() {
        Play.waitUntil("the screen locked", new Play.Condition() {
            public boolean holds() {
                Level.player.setHealth(Level.player.getPower());
                return Game.lockScreen;
            }
        }, 8000);
    }

    /**
     * Zero health plus a forced action 0 lets the game's own update see a beaten enemy and remove
     * or replace it.
     */
    private static void beat(Level enemy) {
        enemy.setHealth(0);
        enemy.changeAction(0, true);
    }

    @Test
    public void a_theTileLocksTheScreenAndRefillsThePairWhileTheTimerLasts() {
        Play.startStage(1);
        game = Play.game();
        // Cell 72, 1152 pixels in; holding right from here walks the player onto the lock.
        Play.place(72 * 16, GROUND);
        game.keyPressed(Play.key(Canvas.RIGHT));
        waitForTheLock();
        assertTrue(Game.lockTimer > 0 && Game.lockTimer <= 6);
        assertTrue(Play.inPlay(game.leadEnemy) && Play.inPlay(game.companion));
        int scrollX = TileMap.scrollX;
        // Right stays held for three seconds, so the camera and limits are checked against a
        // player still pushing forward.
        Play.pause(3000);
        game.keyReleased(Play.key(Canvas.RIGHT));
        assertEquals(1, Game.lockState);
        assertEquals("the camera holds", scrollX, TileMap.scrollX);
        // The left wall sits one cellWidth inside the frozen camera's left edge.
        assertEquals(scrollX + TileMap.cellWidth, Game.leftLimit);
        assertTrue(Level.player.posX <= Game.rightLimit);
        assertFalse("the exit out of reach", GamePlay.fadeStarted);
        // A lock tile's scan from the bottom row's right edge stays inside the map.
        TileMap.clearTilesOfValue(TileMap.mapPixelWidth - 1, TileMap.mapPixelHeight - 1, 13);
        final Level first = game.leadEnemy;
        // A replacement brings the count back to this value, which tells a refill apart from a
        // plain removal.
        final int count = Game.actorCount;
        beat(first);
        Play.waitUntil("a new enemy in its place", new Play.Condition() {
            public boolean holds() {
                Level.player.setHealth(Level.player.getPower());
                return !Play.inPlay(first) && Game.actorCount == count;
            }
        }, 5000);
    }

    @Test
    public void ab_anEnemyOfThePairKnockedDownWithHealthLeftGetsUp() {
        final Level enemy = game.companion;
        Level.player.posX = enemy.posX - 30;
        Level.player.setFlipH(false);
        // Attack 43, from 30 pixels to the left and facing right, should put the companion into
        // action 28, knocked down, with health left.
        Level.player.changeAction(43, true);
        Play.waitUntil("knocked down by attack 43", new Play.Condition() {
            public boolean holds() {
                return enemy.action == 28;
            }
        }, 2000);
        final int health = enemy.getHealth();
        assertTrue(health > 0);
        Play.waitUntil("up again", new Play.Condition() {
            public boolean holds() {
                return enemy.action != 28;
            }
        }, 3000);
        assertEquals(0, enemy.action);
        // Getting up neither restores nor costs health.
        assertEquals(health, enemy.getHealth());
        assertTrue(Play.inPlay(enemy));
    }

    @Test
    public void b_theLockClearsOnceThePairIsBeatenAfterTheTimer() {
        // The timer reaches 0 while the pair still stands; the lock must hold until the companion
        // is beaten too.
        Play.waitUntil("the timer out", new Play.Condition() {
            public boolean holds() {
                Level.player.setHealth(Level.player.getPower());
                return Game.lockTimer == 0;
            }
        }, 8000);
        assertTrue(Game.lockScreen);
        beat(game.companion);
        Play.waitUntil("the lock cleared", new Play.Condition() {
            public boolean holds() {
                Level.player.setHealth(Level.player.getPower());
                return !Game.lockScreen && Game.lockState == 0;
            }
        }, 5000);
    }

    @Test
    public void c_aBossLocksOnSightAndBeatingItClearsTheStage() {
        Play.switchStage(3);
        Play.place(70 * 16, GROUND);
        waitForTheLock();
        Level boss = null;
        // The last actor in mode 4 is taken as the boss.
        for (int i = 0; i < Game.actorCount; i++) {
            if (Game.actors[i].mode == 4) {
                boss = Game.actors[i];
            }
        }
        // The boss's lock sets the same left wall as the tile's.
        assertEquals(TileMap.scrollX + TileMap.cellWidth, Game.leftLimit);
        beat(boss);
        Play.waitUntil("the lock cleared and the stage over", new Play.Condition() {
            public boolean holds() {
                Level.player.setHealth(Level.player.getPower());
                return !Game.lockScreen && GamePlay.fadeStarted;
            }
        }, 5000);
        // Scene 1 is passed through between stages, then scene 5 is play again, now in stage 4.
        Play.waitForScene(1, 8000);
        Play.waitForScene(5, 20000);
        assertEquals(4, GamePlay.stage);
        Play.closeIntroDialog();
    }

    @Test
    public void d_mode8CallsInHelpers() {
        Play.switchStage(5);
        Play.place(70 * 16, GROUND);
        waitForTheLock();
        // Mode 8's lock runs a timer above 8, longer than the tile's, which is at most 6.
        assertTrue(Game.lockTimer > 8);
        boolean helper = false;
        for (int i = 0; i < Game.actorCount; i++) {
            // Helpers are told apart by mode 3 together with recordIndex 9999.
            helper |= Game.actors[i].mode == 3 && Game.actors[i].recordIndex == 9999;
        }
        assertTrue(helper);
    }

    @Test
    public void e_mode10OpensDialog14() {
        Play.switchStage(10);
        assertEquals("called in when dialog 13 closed", 10, game.companion.mode);
        // Thirty pixels right of the companion, close enough for it to lock the screen.
        Play.place(game.companion.posX + 30, GROUND);
        waitForTheLock();
        Play.waitUntil("dialog 14", new Play.Condition() {
            public boolean holds() {
                return GamePlay.dialogOpen && DialogManager.talkerId == 14;
            }
        }, 3000);
    }
}

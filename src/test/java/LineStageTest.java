/*
 * Covers stage 8's scripted scene: a tile on the bridge walks the player to the middle of three
 * lines, starting at column 69 and GamePlay.columnSpacing apart, while the two scripted enemies
 * climb the outer ones. The tests run in name order on one stage: a_ starts it, b_ rides the
 * middle line to its bottom, and c_ restarts it to check the drop on zero health.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * Stage 8's line scene: the type 14 tile on the bridge, the three lines, the two enemies on the
 * outer ones, the moves down the middle one, its bottom and the drop on losing health.
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LineStageTest {

    /**
     * The left line's x, 69 * 16 = 1104; the middle line is at LINE_X plus columnSpacing, the
     * right at twice that.
     */
    private static final int LINE_X = 69 * 16;
    private static Game game;

    private static void walkToTheLine() {
        // Left of the tile at row 7 height. RIGHT goes straight to keyPressed and stays in Game's
        // heldKeys until keyReleased, so the player keeps walking until the scene takes over.
        Play.place(880, 7 * 16 + 8);
        game.keyPressed(Play.key(Canvas.RIGHT));
        Play.waitUntil("the scene starts", new Play.Condition() {
            public boolean holds() {
                return game.cutscene;
            }
        }, 5000);
        game.keyReleased(Play.key(Canvas.RIGHT));
        Play.waitUntil("hanging on the middle line", new Play.Condition() {
            public boolean holds() {
                // Action 123 is hanging on a line; showLines stays true while the lines are drawn.
                return Level.player.action == 123 && GamePlay.showLines;
            }
        }, 8000);
    }

    @Test
    public void a_theTileWalksThePlayerToTheLineAndTheEnemiesClimbTheOthers() {
        Play.startStage(8);
        game = Play.game();
        walkToTheLine();
        assertFalse(game.cutscene);
        assertEquals(LINE_X + GamePlay.columnSpacing, Level.player.posX);
        for (int i = 0; i < 3; i++) {
            // Screen x is world x less scrollX, and each line shows as green 0x009900 at screen y
            // 300.
            final int x = LINE_X + i * GamePlay.columnSpacing - TileMap.scrollX;
            Play.waitUntil("line " + i + " drawn", new Play.Condition() {
                public boolean holds() {
                    return Play.pixel(x, 300) == 0x009900;
                }
            }, 2000);
        }
        Play.waitUntil("both enemies on their lines", new Play.Condition() {
            public boolean holds() {
                return game.leadEnemy.action == 68 && game.companion.action == 68;
            }
        }, 8000);
        // The lead enemy takes the left line and the companion the right one.
        assertEquals(LINE_X, game.leadEnemy.posX);
        assertEquals(LINE_X + 2 * GamePlay.columnSpacing, game.companion.posX);
        final int health = Level.player.getHealth();
        Play.waitUntil("an enemy attacks", new Play.Condition() {
            public boolean holds() {
                return Level.player.getHealth() < health;
            }
        }, 8000);
    }

    @Test
    public void b_downAndLeftRightMoveDownTheLineToItsBottom() {
        // Refilled so the health checks below can run before the enemies wear it down.
        Level.player.setHealth(Level.player.getPower());
        int y = Level.player.posY;
        Play.press(Play.key(Canvas.LEFT));
        // LEFT on the line gives action 63, facing left, and the player then returns to 123.
        assertEquals(63, Level.player.action);
        assertTrue(Level.player.isFlipH());
        Play.waitUntil("back on the line", new Play.Condition() {
            public boolean holds() {
                return Level.player.action == 123;
            }
        }, 3000);
        Play.hold(Play.key(Canvas.DOWN), 300);
        assertTrue(Level.player.posY > y);
        // The middle line's second linePoints value also moves below the starting y as the player
        // goes down.
        assertTrue(GamePlay.linePoints[1][1] > y);
        game.keyPressed(Play.key(Canvas.DOWN));
        Play.waitUntil("the bottom", new Play.Condition() {
            public boolean holds() {
                // Health is refilled on each poll so the enemies cannot drop the player before he
                // reaches the bottom.
                Level.player.setHealth(Level.player.getPower());
                return !GamePlay.showLines;
            }
        }, 20000);
        game.keyReleased(Play.key(Canvas.DOWN));
        // At the bottom the middle line's first linePoints value is 0.
        assertEquals(0, GamePlay.linePoints[1][0]);
        Play.waitUntil("on the ground below", new Play.Condition() {
            public boolean holds() {
                return Level.player.action == 0;
            }
        }, 5000);
        // The ground below is row 36: 36 * 16 + 8 = 584.
        assertEquals(36 * 16 + 8, Level.player.posY);
        assertEquals(5, GamePlay.scene);
    }

    @Test
    public void c_losingAllHealthDropsThePlayerOff() {
        Play.restartStage();
        walkToTheLine();
        int y = Level.player.posY;
        Level.player.setHealth(0);
        Play.waitUntil("dropped", new Play.Condition() {
            public boolean holds() {
                return !GamePlay.showLines;
            }
        }, 3000);
        // Losing all health drops the player at least Level.bigOffset below where he hung.
        assertTrue(Level.player.posY >= y + Level.bigOffset);
        assertEquals(0, GamePlay.linePoints[1][0]);
    }
}

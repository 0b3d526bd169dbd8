/*
 * Finds an enemy in stage 1 with category 0 and mode 1, lets it see the player, walk up and hit,
 * then beats it with FIRE and checks that the healing item refills health. The tests run in name
 * order: a_ starts the stage and fills the enemy field that b_ keeps fighting.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * An enemy in stage 1 that sees the player, the fight, the HUD and the healing item.
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

    private static final int GROUND = 17 * 16 + 8;
    private static Level enemy;

    @Test
    public void a_anEnemyThatSeesThePlayerComesAndHits() {
        Play.startStage(1);
        Play.waitUntil("the HUD with a full health bar", new Play.Condition() {
            public boolean holds() {
                // While health is full, the HUD pixel at x 26 + 93, y 3 is green 0x7fc800; once
                // health drops, the same pixel turns black.
                return Play.pixel(26 + 93, 3) == 0x7fc800;
            }
        }, 3000);
        // If several actors match, the last one in the list wins.
        for (int i = 0; i < Game.actorCount; i++) {
            if (Game.actors[i].category == 0 && Game.actors[i].mode == 1) {
                enemy = Game.actors[i];
            }
        }
        final int start = enemy.posX;
        // 120 pixels left of the enemy on the floor, in its sight, so it walks toward the player.
        Play.place(start - 120, GROUND);
        Play.waitUntil("the enemy walks up", new Play.Condition() {
            public boolean holds() {
                return enemy.posX < start - 40;
            }
        }, 4000);
        Play.waitUntil("the enemy hits", new Play.Condition() {
            public boolean holds() {
                return Level.player.getHealth() < 100;
            }
        }, 8000);
        // One hit takes at most 8 of the player's 100.
        assertTrue(Level.player.getHealth() >= 100 - 8);
        Play.waitUntil("the health bar drops", new Play.Condition() {
            public boolean holds() {
                return Play.pixel(26 + 93, 3) == 0;
            }
        }, 3000);
    }

    @Test
    public void b_hitsTakeTheEnemysHealthUntilItIsRemoved() {
        Play.place(enemy.posX - 30, GROUND);
        // popupSlots is read through reflection; a slot of 0 or more holds a hit effect, and the
        // test checks slots 0 and 3.
        int[] popups = (int[]) Play.field(GamePlay.class, "popupSlots", null);
        Play.press(Play.key(Canvas.FIRE));
        Play.waitUntil("a hit", new Play.Condition() {
            public boolean holds() {
                return enemy.getHealth() < 30;
            }
        }, 2000);
        assertTrue("the hit effect", popups[0] >= 0 || popups[3] >= 0);
        // Up to 40 more presses, each with the player placed again 30 pixels left of the enemy so
        // it stays in reach; action 101 is the thrown-against-a-wall case the message below names.
        for (int i = 0; i < 40 && enemy.getHealth() > 0 && enemy.action != 101; i++) {
            Play.place(enemy.posX - 30, GROUND);
            Play.press(Play.key(Canvas.FIRE));
        }
        assertTrue("beaten, or thrown against a wall", enemy.getHealth() <= 0 || enemy.action == 101);
        Play.waitUntil("the beaten enemy removed", new Play.Condition() {
            public boolean holds() {
                return !Play.inPlay(enemy);
            }
        }, 5000);
    }

    @Test
    public void c_theHealingItemRefillsHealth() {
        // Health is set to 40, below power, so the item near column 12 has something to refill.
        Level.player.setHealth(40);
        Play.place(12 * 16 - 30, GROUND);
        Play.hold(Play.key(Canvas.RIGHT), 600);
        Play.waitUntil("healed", new Play.Condition() {
            public boolean holds() {
                return Level.player.getHealth() == Level.player.getPower();
            }
        }, 3000);
    }
}

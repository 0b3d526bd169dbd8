/*
 * Checks two stages' weather against the running game through Play helpers. Each test reads
 * effectMode, waits for particleY[0] to move, then sets a timer by hand so a flash or gust comes
 * sooner. Name-ascending order runs the rain test first, so the snow test switches over from the
 * started stage 1.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The weather that GamePlay.stageWeather picks: rain with lightning in stage 1, snow with gusts
 * in stage 6.
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeatherTest {

    @Test
    public void a_rainFallsAndLightningFlashes() throws Exception {
        Play.startStage(1);
        assertEquals(1, GamePlay.effectMode);
        final int y = GamePlay.particleY[0];
        Play.waitUntil("the drops fall", new Play.Condition() {
            public boolean holds() {
                return GamePlay.particleY[0] != y;
            }
        }, 1000);
        // The pixel must not be white yet, so the later white reading can only come from the
        // flash.
        assertTrue(Play.pixel(120, 200) != 0xffffff);
        java.lang.reflect.Field flashTimer = GamePlay.class.getDeclaredField("flashTimer");
        flashTimer.setAccessible(true);
        // The static private timer is set to -2 by reflection instead of waiting for the game to
        // reach a flash.
        flashTimer.setInt(null, -2);
        Play.waitUntil("a white flash", new Play.Condition() {
            public boolean holds() {
                return Play.pixel(120, 200) == 0xffffff;
            }
        }, 2000);
        Play.waitUntil("the next flash set far off", new Play.Condition() {
            public boolean holds() {
                return (Integer) Play.field(GamePlay.class, "flashTimer", null) < -200;
            }
        }, 2000);
    }

    @Test
    public void b_snowDriftsWithGusts() {
        Play.switchStage(6);
        assertEquals(2, GamePlay.effectMode);
        final int y = GamePlay.particleY[0];
        Play.waitUntil("the flakes drift down", new Play.Condition() {
            public boolean holds() {
                return GamePlay.particleY[0] != y;
            }
        }, 1000);
        Play.waitUntil("a gust", new Play.Condition() {
            public boolean holds() {
                // While calm, windInterval is zeroed on every poll to hurry the next gust, which
                // must reach -6 and then ease to -5.
                if (GamePlay.windSpeed == 0) {
                    GamePlay.windInterval = 0;
                }
                return GamePlay.windSpeed == -6;
            }
        }, 3000);
        Play.waitUntil("the gust weakens", new Play.Condition() {
            public boolean holds() {
                return GamePlay.windSpeed == -5;
            }
        }, 3000);
    }
}

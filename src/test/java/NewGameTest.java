/*
 * Tests a paid new game, in name order, on the one running game. The first test counts the
 * required messages as sent, so New Game goes straight to loading stage 0, then waits for play
 * with the intro dialog open. The later tests page through that dialog and close it, then fill the
 * effect slots and play a sound, each relying on the state the one before leaves.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * A paid new game: stage 0's loading and intro dialog, the effect slots and the sounds.
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    @Test
    public void a_newGameLoadsStageZeroWithTheProgressBar() {
        Play.toTitleMenu(true);
        Game game = Play.game();
        // Marks the required messages as sent, so that selecting New Game skips the purchase
        // prompt.
        GamePlay.smsSentCount[0] = game.smsRequired;
        Play.select(0);
        assertFalse(game.smsScreen);
        assertEquals(5, GamePlay.nextScene);
        assertEquals(2 + 5, GamePlay.loadTotal);
        Play.waitForScene(5, 15000);
        assertEquals(0, GamePlay.stage);
        // Stage 0 loads seven actors.
        assertEquals(7, Game.actorCount);
        assertTrue(GamePlay.dialogOpen);
        assertEquals(0, DialogManager.talkerId);
    }

    @Test
    public void b_fireAndDownPageTheIntroDialog() {
        Play.waitUntil("the box open", new Play.Condition() {
            public boolean holds() {
                return GamePlay.dialogState == 3;
            }
        }, 3000);
        int first = DialogManager.currentIndex;
        // FIRE is pressed up to three times and stops as soon as the line index moves on.
        for (int i = 0; i < 3 && DialogManager.currentIndex == first; i++) {
            Play.press(Play.key(Canvas.FIRE));
        }
        assertEquals(first + 1, DialogManager.currentIndex);
        // The box is set to two sevenths of the next line's width, so that line takes four rows
        // whatever widths the machine's fonts give its characters.
        String line = DialogManager.lines[first + 2];
        // The line's pixel width is the sum of the font's character widths.
        int width = 0;
        for (int i = 0; i < line.length(); i++) {
            width += Game.font.charWidth(line.charAt(i));
        }
        GamePlay.dialogTextWidth = width * 2 / 7;
        // DOWN is pressed up to three times and stops as soon as the line index moves on.
        for (int i = 0; i < 3 && DialogManager.currentIndex == first + 1; i++) {
            Play.press(Play.key(Canvas.DOWN));
        }
        assertEquals(first + 2, DialogManager.currentIndex);
        assertTrue(GamePlay.dialogOpen);
        // That line takes four rows: a page of three, then a last page of one. A press turns the
        // page once it has shown itself, and the next shows the last page whole, on the same line.
        assertEquals(3, DialogManager.lastRow);
        // lineBreaks[3] is where the fourth row starts, so once the reveal passes it the first
        // page of three rows is fully shown.
        Play.waitUntil("the first page shown", new Play.Condition() {
            public boolean holds() {
                return DialogManager.scrollOffset >= DialogManager.lineBreaks[3];
            }
        }, 8000);
        Play.press(Play.key(Canvas.FIRE));
        assertEquals(3, DialogManager.pageStart);
        Play.press(Play.key(Canvas.FIRE));
        assertEquals(first + 2, DialogManager.currentIndex);
    }

    @Test
    public void c_backClosesTheDialog() {
        Play.closeDialog();
        assertFalse(GamePlay.dialogOpen);
    }

    @Test
    public void d_twoEffectSlotsFreeThemselves() {
        int y = Level.player.posY - 30;
        // Two effects take the two slots; a third is refused while they last.
        assertTrue(GamePlay.addEffect(0, 0, Level.player.posX + 20, y));
        assertTrue(GamePlay.addEffect(1, 1, Level.player.posX + 20, y));
        assertFalse("only two at once", GamePlay.addEffect(0, 0, Level.player.posX, y));
        assertEquals(2, GamePlay.effectCount);
        Play.waitUntil("both flown off", new Play.Condition() {
            public boolean holds() {
                return GamePlay.effectCount == 0;
            }
        }, 3000);
        // The slots are free again once both effects are gone.
        assertTrue(GamePlay.addEffect(0, 0, Level.player.posX, y));
    }

    @Test
    public void e_soundsArePlayedThroughMmapiOrTheirRefusalIsLogged() {
        // System.out is captured only around createSound, so a refusal message it prints can be
        // checked.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log));
        int handle;
        try {
            handle = SoundPlayer.createSound(4, GamePlay.soundFiles[4]);
        } finally {
            System.setOut(out);
        }
        // Passes either when the handle is the sound's index 4 or when the refusal names the file.
        assertTrue(handle == 4 || log.toString().indexOf("soundCreate(): a19.wav") >= 0);
        SoundPlayer.playSound(4, 1);
        int frames = GamePlay.frameCount;
        Play.pause(300);
        assertTrue("play goes on", GamePlay.frameCount > frames);
        // Each of the ten handle slots holds either its own index or -1.
        for (int i = 0; i < 10; i++) {
            assertTrue(GamePlay.soundHandles[i] == i || GamePlay.soundHandles[i] == -1);
        }
    }
}

/*
 * Takes a fresh start through the splash, the music and sound questions and the title menu, in
 * name order. The tests then use that menu: wrap-around, help scrolling, about, settings stored in
 * the BourneII record store, and the key masks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The start and the title menus, in the order a new user meets them.
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    @Test
    public void a_splashThenQuestionsThenTitleMenu() {
        Play.waitForScene(0, 10000);
        // Two resources are counted during the splash.
        assertEquals(2, GamePlay.resourceCount);
        Play.waitForScene(2, 15000);
        assertEquals(0, GamePlay.subState);
        assertFalse(GamePlay.listOpen);
        Play.pause(300);
        // Left soft answers yes to music and right soft answers no to sound, which opens the
        // six-item title list.
        Play.press(Play.LEFT_SOFT);
        assertEquals(1, GamePlay.subState);
        assertTrue(GamePlay.musicOn);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(2, GamePlay.subState);
        assertFalse(Game.soundOn);
        assertTrue(GamePlay.listOpen);
        assertEquals(6, GamePlay.itemCount);
        String[] items = {"新游戏", "继续游戏", "设置", "帮助", "关于", "退出"};
        for (int i = 0; i < items.length; i++) {
            // Each item code is turned into its text through Draw.getString.
            assertEquals(items[i], Draw.getString(GamePlay.currentList[i]));
        }
        int frame = Play.game().gamePlay.animIndex;
        Play.pause(1000);
        // Either a new frame or a tick in progress counts, so a frame that lasts longer than a
        // second does not fail the check.
        assertTrue("the title animation runs", frame != Play.game().gamePlay.animIndex || Play.game().gamePlay.animTick > 0);
    }

    @Test
    public void b_upAndDownWrapAtTheEnds() {
        assertEquals(0, GamePlay.selectedIndex);
        Play.press(Play.key(Canvas.UP));
        // Up from the first item wraps to the last of the six.
        assertEquals(5, GamePlay.selectedIndex);
        Play.press(Play.key(Canvas.DOWN));
        assertEquals(0, GamePlay.selectedIndex);
        Play.press(Play.key(Canvas.DOWN));
        assertEquals(1, GamePlay.selectedIndex);
        Play.press(Play.key(Canvas.UP));
        assertEquals(0, GamePlay.selectedIndex);
    }

    @Test
    public void c_helpShowsItsTextAndScrolls() {
        Play.select(4);
        Play.waitForScene(3, 3000);
        assertEquals("帮助", MenuScreen.title);
        assertTrue(MenuScreen.itemCount > MenuScreen.visibleRows);
        // The first sector of the help text is read through the start and end offsets in
        // sectorTable.
        assertEquals("操作说明:", Draw.sectorText.substring(Draw.sectorTable[0], Draw.sectorTable[1]));
        int top = MenuScreen.scrollY;
        Play.hold(Play.key(Canvas.DOWN), 600);
        // Scrolling down lowers scrollY as the text moves up.
        assertTrue(MenuScreen.scrollY < top);
        Play.hold(Play.key(Canvas.UP), 2000);
        // Holding up longer returns to the top and stops there.
        assertEquals(top, MenuScreen.scrollY);
        // With a font of 8 pixels, one line past the window is less than one step down: the step
        // still brings the last line in.
        MenuScreen.itemHeight = 10;
        MenuScreen.itemCount = MenuScreen.visibleRows + 1;
        MenuScreen.scrollDown();
        // The step moves exactly one itemHeight, 10.
        assertEquals(top - 10, MenuScreen.scrollY);
        Play.press(Play.RIGHT_SOFT);
        Play.waitForScene(2, 3000);
        assertTrue(GamePlay.listOpen);
        assertEquals(0, GamePlay.selectedIndex);
    }

    @Test
    public void d_aboutShowsTheCopyright() {
        // Item code 9 is About.
        Play.select(9);
        Play.waitForScene(4, 3000);
        assertEquals("关于", MenuScreen.title);
        assertSame(MenuScreen.copyrightText, Draw.sectorText);
        Play.press(Play.RIGHT_SOFT);
        Play.waitForScene(2, 3000);
        assertEquals(2, GamePlay.subState);
        assertTrue(GamePlay.listOpen);
    }

    @Test
    public void e_settingsToggleAndKeepTheMusicChoice() throws Exception {
        Play.select(3);
        assertSame(GamePlay.settingsMenu, GamePlay.currentList);
        assertEquals("声音设置", GamePlay.listFooter);
        Play.press(Play.key(Canvas.FIRE));
        assertFalse(GamePlay.musicOn);
        assertFalse(SoundPlayer.isEnabled());
        // Every toggle writes the music choice to the store straight away.
        assertFalse(storedMusic());
        Play.press(Play.key(Canvas.FIRE));
        assertTrue(GamePlay.musicOn);
        assertTrue(SoundPlayer.isEnabled());
        assertTrue(storedMusic());
        Play.press(Play.key(Canvas.DOWN));
        Play.press(Play.key(Canvas.FIRE));
        assertTrue(Game.soundOn);
        Play.press(Play.key(Canvas.FIRE));
        assertFalse(Game.soundOn);
        // What the next start reads back.
        GamePlay.musicOn = false;
        // readRecord(2) loads the stored choice back over the cleared field.
        assertTrue(GamePlay.readRecord(2));
        assertTrue(GamePlay.musicOn);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, GamePlay.currentList[0]);
        assertEquals(6, GamePlay.itemCount);
    }

    @Test
    public void f_keysMapToTheirMasks() {
        Game game = Play.game();
        game.keyPressed(Canvas.KEY_NUM7);
        Play.pause(200);
        // Key 7 gives mask 16384 (bit 14) and counts as left; key 9 gives 65536 (bit 16) and does
        // not.
        assertEquals(16384, Game.inputMask);
        assertTrue(Level.isLeftHeld());
        game.keyReleased(Canvas.KEY_NUM7);
        game.keyPressed(Canvas.KEY_NUM9);
        Play.pause(200);
        assertEquals(65536, Game.inputMask);
        assertFalse(Level.isLeftHeld());
        // 81920 is 16384 | 65536, and with only 65536 held this passes, so a single matching bit
        // is enough.
        assertTrue(Game.isHeld(81920));
        game.keyReleased(Canvas.KEY_NUM9);
        game.keyPressed(Play.key(Canvas.LEFT));
        game.keyPressed(Play.RIGHT_SOFT);
        Play.pause(200);
        // Left sets bit 1 and right soft sets 64; held together, their bits combine.
        assertEquals(1 | 64, Game.inputMask);
        game.keyReleased(Play.key(Canvas.LEFT));
        game.keyReleased(Play.RIGHT_SOFT);
        Play.pause(200);
        assertEquals(0, Game.inputMask);
    }

    private static boolean storedMusic() throws Exception {
        RecordStore store = RecordStore.openRecordStore("BourneII", false);
        byte[] record = store.getRecord(2);
        store.closeRecordStore();
        // Music is stored as the second byte of record 2, nonzero for on.
        return record[1] != 0;
    }
}

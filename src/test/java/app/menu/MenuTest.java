/*
 * Drives one booted game through its menus by key presses, as the device would, and checks the
 * shared static state of MainCanvas, Mid and the score store after each job. The tests run in name
 * order and share that state: c's reset comes before f's unlock targets, f leaves a championship
 * event running that g quits into menu 10, h backs out from there, and i ends the game, so only j,
 * which uses the font alone, can follow it.
 */
package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.junglympics.Mid;

/** The menu jobs, each from the main menu and back to it, in one booted game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Runs once for the class, so every test shares the game reached here rather than booting a
     * fresh one.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.toMainMenu();
    }

    /**
     * Puts the cursor on row n of the current menu: it presses UP until cursorIndex is 0, stopping
     * after 8 presses, then presses DOWN n times. For example, row(2) from index 3 takes three UPs
     * and two DOWNs.
     */
    private static void row(int n) throws Exception {
        for (int i = 0; i < 8 && MainCanvas.cursorIndex > 0; i++) Game.press(Game.UP);
        for (int i = 0; i < n; i++) Game.press(Game.DOWN);
    }

    @Test
    public void a_recordsTabsCycle() throws Exception {
        row(1);
        Game.press(Game.FIRE);
        Game.waitMenu(2);
        // From the first tab, LEFT wraps round to tab 2, and RIGHT from there wraps back to tab 0.
        Game.press(Game.LEFT);
        assertEquals(2, MainCanvas.recordSelection);
        Game.press(Game.RIGHT);
        assertEquals(0, MainCanvas.recordSelection);
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(0);
    }

    @Test
    public void b_soundIsToggledAndLanguageSwitchedAndSaved() throws Exception {
        row(2);
        Game.press(Game.FIRE);
        Game.waitMenu(3);
        Game.press(Game.FIRE);
        Game.waitMenu(4);
        // In menu 4 the second row turns sound off and the first row turns it on; both return to
        // menu 3.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitMenu(3);
        assertFalse(Mid.soundOn);
        Game.press(Game.FIRE);
        Game.waitMenu(4);
        Game.press(Game.FIRE);
        Game.waitMenu(3);
        assertTrue(Mid.soundOn);
        // The next options row opens menu 5, the language list, where row 2 picks language 2; its
        // text table makes entry 3 read OPTIONEN.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitMenu(5);
        row(2);
        Game.press(Game.FIRE);
        Game.waitMenu(3);
        assertEquals(2, Mid.language);
        assertEquals("OPTIONEN", MainCanvas.langText[3]);
        // Clearing the language in memory and then loading settings shows that the choice was
        // stored, not just kept in Mid.
        Mid.language = -1;
        Mid.loadSettings();
        assertEquals(2, Mid.language);
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(0);
    }

    @Test
    public void c_resetRecordsEmptiesTheTables() throws Exception {
        // Times: the shortest first, a later one slots in between; distances: the longest first, by value
        MainCanvas.scores.insertRecordEntry(0, 1, "ANNA", "30000", true);
        MainCanvas.scores.insertRecordEntry(0, 2, "BEN", "40000", true);
        MainCanvas.scores.insertRecordEntry(0, 3, "CARL", "35000", true);
        String[][] times = MainCanvas.scores.getRecordTable(0);
        assertEquals("30000 35000 40000 CARL", times[1][0] + " " + times[1][1] + " " + times[1][2] + " " + times[2][1]);
        MainCanvas.scores.insertRecordEntry(2, 1, "ANNA", "9.25", false);
        MainCanvas.scores.insertRecordEntry(2, 2, "BEN", "10.5", false);
        assertEquals("10.5", MainCanvas.scores.getRecordTable(2)[1][0]);
        row(2);
        Game.press(Game.FIRE);
        Game.waitMenu(3);
        row(2);
        // Row 2 of options opens the reset question, and the left soft key says yes. Afterwards
        // each table's first value reads "0".
        Mid.canvas.keyPressed(Game.FIRE);
        Game.waitDialog();
        Game.press(Game.SOFT_LEFT);
        Game.waitMenu(3);
        assertEquals("0", MainCanvas.scores.getRecordTable(0)[1][0]);
        assertEquals("0", MainCanvas.scores.getRecordTable(2)[1][0]);
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(0);
    }

    @Test
    public void d_versionShowsTheJadVersion() throws Exception {
        row(5);
        Mid.canvas.keyPressed(Game.FIRE);
        Game.waitDialog();
        // The dialog text must carry the version string given in game.jad.
        assertTrue(new String(MainCanvas.activeDialog.text).indexOf("V 1.0.0") >= 0);
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(0);
    }

    @Test
    public void e_playerIsNamedAndChosen() throws Exception {
        row(0);
        Game.press(Game.FIRE);
        Game.waitMenu(1);
        Game.press(Game.FIRE);
        Game.waitMenu(7);
        // RIGHT moves to portrait slot 1, and DOWN moves to the row that opens the naming dialog.
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Mid.canvas.keyPressed(Game.FIRE);
        Game.waitDialog();
        Game.press('2');
        Game.press('2');
        // The pause of over a second keeps the two taps of '2' apart from the '3' that follows, so
        // the name is expected to end in "BD".
        Thread.sleep(1100);
        Game.press('3');
        Game.press(Game.FIRE);
        Game.waitFor("the dialog to close", new Game.Check() { public boolean ok() { return MainCanvas.activeDialog == null; } });
        // The dialog starts from the slot's name; the typed letters follow it
        assertTrue(MainCanvas.getPlayerName(1).endsWith("BD"));
        assertEquals(MainCanvas.getPlayerName(1), MainCanvas.scores.getPlayerName(1));
        // Back on the portraits: the first confirm marks the player, the second goes on
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(1, MainCanvas.playerType);
        assertEquals(7, MainCanvas.menuState);
        Game.press(Game.FIRE);
        Game.waitMenu(8);
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(1);
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(0);
    }

    @Test
    public void f_championshipStartsOnlyUnlockedEvents() throws Exception {
        row(0);
        Game.press(Game.FIRE);
        Game.waitMenu(1);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitMenu(8);
        Game.press(Game.RIGHT);
        // The mode's description scrolls once it has been shown for two seconds
        Thread.sleep(2500);
        // After 2.5 s on the mode's description, the font must have moved its scroll offset.
        assertTrue(MainCanvas.font.scrollOffset != 0);
        Game.press(Game.FIRE);
        Game.waitMenu(10);
        // A time of 100 s, over the one-minute target, leaves the event locked
        MainCanvas.scores.compareAndStore(0, MainCanvas.playerType, "100000", true);
        Game.press(Game.FIRE);
        assertEquals(1, MainCanvas.state);
        // A throw of 10.5 m passes the 7 m target; a time under the target unlocks; the targets hold after test c's reset
        assertEquals(1, MainCanvas.scores.compareAndStore(2, MainCanvas.playerType, "10.5", false));
        MainCanvas.scores.compareAndStore(0, MainCanvas.playerType, "30000", true);
        Game.startSelected();
        assertEquals(1, DeviceInfo.getMode());
    }

    @Test
    public void g_cheatCodeWhenEnabled() throws Exception {
        // Test f left an event running, and quitting it returns to event select, menu 10.
        MainCanvas.engine.quit();
        Game.waitMenu(10);
        Mid.cheatsEnabled = true;
        Game.press('9');
        Game.press('7');
        Game.press('1');
        Game.press('0');
        // The keys 9, 7, 1, 0 leave the cheat locked; only the fifth key, 3, unlocks it.
        assertFalse(MainCanvas.cheatUnlocked);
        Game.press('3');
        assertTrue(MainCanvas.cheatUnlocked);
    }

    /**
     * Holds the key for 400 ms so the loop sees it down over several ticks, which a scrolling
     * dialog needs in order to move.
     */
    private static void hold(int key) throws Exception {
        Mid.canvas.keyPressed(key);
        Thread.sleep(400);
        Mid.canvas.keyReleased(key);
        Thread.sleep(100);
    }

    @Test
    public void h_creditsAndHelpThatScrolls() throws Exception {
        // Three right soft keys back out of menus 10, 8 and 1 to the main menu.
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(8);
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(1);
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(0);
        row(4);
        Game.press(Game.FIRE);
        Game.waitMenu(6);
        Mid.canvas.keyPressed(Game.FIRE);
        Game.waitDialog();
        // The first credits row shows text entry 39 as it stands; the second row holds the help,
        // which is long enough to scroll.
        assertEquals(MainCanvas.langText[39], new String(MainCanvas.activeDialog.text));
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(6);
        Game.press(Game.DOWN);
        Mid.canvas.keyPressed(Game.FIRE);
        Game.waitDialog();
        Dialog help = MainCanvas.activeDialog;
        assertTrue(help.scrollable);
        hold(Game.DOWN);
        assertTrue(help.scrollOffset > 0);
        hold(Game.UP);
        assertEquals(0, help.scrollOffset);
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(6);
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(0);
    }

    /** More games asks first; yes opens the JAD's link and, as Keep-Running is off, ends the game. */
    @Test
    public void i_moreGamesOpensTheLinkAndExits() throws Exception {
        row(3);
        Mid.canvas.keyPressed(Game.FIRE);
        Game.waitDialog();
        Mid.canvas.keyReleased(Game.FIRE);
        // The first time, the right soft key declines and returns to the main menu; the second
        // time, the left soft key accepts and the game stops running.
        Game.press(Game.SOFT_RIGHT);
        Game.waitMenu(0);
        row(3);
        Mid.canvas.keyPressed(Game.FIRE);
        Game.waitDialog();
        Mid.canvas.keyReleased(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("the end", new Game.Check() { public boolean ok() { return !MainCanvas.running; } });
    }

    /** Text wraps between words to the width, at every newline, and never inside a word. */
    @Test
    public void j_textWrapsAtWordsAndNewlines() {
        char[] text = "AB CD\nEF".toCharArray();
        // At width 1000 only the newline breaks the text, giving 2 lines. At width 1 each word
        // gets its own line, and each line records the indexes of its first and last characters:
        // AB is 0-1, CD is 3-4 and EF is 6-7.
        assertEquals(2, MainCanvas.font.wrapLines(text, 1000).length);
        short[][] lines = MainCanvas.font.wrapLines(text, 1);
        assertEquals(3, lines.length);
        assertEquals("0-1 3-4 6-7", lines[0][0] + "-" + lines[0][1] + " " + lines[1][0] + "-" + lines[1][1] + " " + lines[2][0] + "-" + lines[2][1]);
    }
}

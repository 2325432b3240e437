/*
 * Drives the running game through Phone: it presses device keys, picks main-menu rows with
 * Menus.row and waits up to three seconds each time for GameCanvas.level to show the expected
 * screen. The methods run in name order and share the one game Phone keeps per JVM, so each starts
 * where the one before left it. The first method ends the game through a link page and starts it
 * again. The second works on the running game's saved records. The third ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Records, options, about, link pages (these end the game); leaving the game from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * Reads a static GameCanvas field as an int through Phone's reflection.
     */
    static int i(String f) throws Exception {
        return Phone.i("GameCanvas", f);
    }

    /**
     * Presses the key that leaves the current screen and fails unless level reaches the given
     * value within three seconds.
     */
    static void back(int code, int level) throws Exception {
        Phone.key(code);
        assertTrue("back to " + level, Phone.waitFor("level", level, 3000));
    }

    @Test
    public void a_recordsOptionsLinksAbout() throws Exception {
        Menus.mainMenu();
        Menus.row(5);
        assertTrue("records", Phone.waitFor("level", 125, 3000));
        Thread.sleep(500);
        back(Phone.SOFT2, 101);

        Menus.row(6);
        assertTrue("options", Phone.waitFor("level", 120, 3000));
        boolean sound = ((Boolean) Phone.get("GameCanvas", "soundOn")).booleanValue();
        Phone.key(Phone.RIGHT);
        // RIGHT on the first options row flips the sound flag, so the value read afterwards must
        // be its opposite.
        assertEquals(!sound, ((Boolean) Phone.get("GameCanvas", "soundOn")).booleanValue());
        Phone.key(Phone.DOWN);
        int length = i("timeIndex");
        Phone.key(Phone.LEFT);
        // LEFT steps the length index down by one, wrapping over five values, e.g. 0 becomes (0 +
        // 4) % 5 = 4.
        assertEquals((length + 4) % 5, i("timeIndex"));
        Phone.key(Phone.DOWN);
        int difficulty = i("difficultyLevel");
        Phone.key(Phone.RIGHT);
        // RIGHT steps difficulty up, wrapping over three values: 2 becomes (2 + 1) % 3 = 0.
        assertEquals((difficulty + 1) % 3, i("difficultyLevel"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue("controls help", Phone.waitFor("level", 121, 3000));
        Thread.sleep(500);
        back(Phone.SOFT2, 120);
        Phone.set("GameCanvas", "timeIndex", new Integer(length)); // the stored values are read back
        Phone.set("GameCanvas", "difficultyLevel", new Integer(difficulty));
        back(Phone.SOFT2, 101);
        Menus.row(6);
        assertTrue(Phone.waitFor("level", 120, 3000));
        // The changed values are expected, not the old ones just written into the fields, so
        // reopening options replaces what is in memory.
        assertEquals((length + 4) % 5, i("timeIndex"));
        assertEquals((difficulty + 1) % 3, i("difficultyLevel"));
        back(Phone.SOFT2, 101);

        Menus.row(8);
        assertTrue("about", Phone.waitFor("level", 119, 3000));
        assertEquals("the version from RealFootball.jad", "1.0", Phone.get("GameCanvas", "appVersion"));
        Thread.sleep(500);
        back(Phone.FIRE, 101);
        assertEquals(2, i("screenState"));

        Menus.row(7);
        assertTrue("link pages", Phone.waitFor("level", 251, 3000));
        Phone.key(Phone.LEFT);
        // The page selection wraps: LEFT lands on 3 and two RIGHTs then on 1, which fits four
        // pages counted from 0.
        assertEquals(3, i("selectedIndex"));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals(1, i("selectedIndex"));
        Phone.key(Phone.SOFT1); // the page's URL goes to platformRequest and the game ends
        assertEquals("http://localhost/asp2", Phone.get("GameCanvas", "pendingUrl"));
        // The game has ended, so Phone.start would return at once; restart loads it anew on the
        // same record stores.
        ended();
        Phone.restart();
        Menus.mainMenu();
    }

    @Test
    public void b_recordKeepsATenLetterNameThroughTheSave() throws Exception {
        int count = i("historyEntryCount");
        Phone.set("GameCanvas", "inputText", "ABCDEFGHIJ");
        Phone.call("GameCanvas", "addHistoryEntry", null, new Class[0], new Object[0]);
        byte[][] entries = (byte[][]) Phone.get("GameCanvas", "historyEntries");
        // Zeroing the new entry in memory means the name checked below can only come from what
        // syncGameSave(false) reads back.
        java.util.Arrays.fill(entries[count], (byte) 0);
        Phone.call("GameCanvas", "syncGameSave", null, new Class[] {boolean.class}, new Object[] {Boolean.FALSE});
        assertEquals(count + 1, i("historyEntryCount"));
        // Bytes 2 to 11 of the entry hold the name, so all ten letters must come through.
        assertEquals("ABCDEFGHIJ", new String(entries[count], 2, 10));
        // Setting the count back and writing with true drops the added entry from the saved count.
        Phone.set("GameCanvas", "historyEntryCount", new Integer(count));
        Phone.call("GameCanvas", "syncGameSave", null, new Class[] {boolean.class}, new Object[] {Boolean.TRUE});
    }

    @Test
    public void c_exitEndsTheMidlet() throws Exception {
        Menus.mainMenu();
        Menus.row(9);
        assertTrue("confirm", Phone.waitFor("level", 124, 3000));
        // SOFT1 confirms the selected answer, so pressing it here goes back to the menu; UP then
        // selects the answer that exits.
        assertEquals("no is preselected", 1, i("selectedIndex"));
        Phone.key(Phone.SOFT1);
        assertTrue("no", Phone.waitFor("level", 101, 3000));
        Menus.row(9);
        assertTrue(Phone.waitFor("level", 124, 3000));
        Phone.key(Phone.UP);
        Phone.key(Phone.SOFT1);
        ended();
        assertNull(Phone.get("RealFootball", "canvas"));
        assertEquals(Boolean.FALSE, Phone.get("GameCanvas", "gameLoopRunning"));
    }

    /**
     * Polls every 50 ms for up to three seconds until RealFootball.instance is null, then fails if
     * it still is not.
     */
    static void ended() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (Phone.get("RealFootball", "instance") != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNull("MIDlet destroyed", Phone.get("RealFootball", "instance"));
    }
}

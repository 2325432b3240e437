/*
 * Plays the cup through the Cup helper in three tests that JUnit runs in name order on one running
 * phone session, so each starts from the screen the previous one left: a 32-team cup won through
 * to the records, a 16-team cup lost in the group stage, and a 48-team field drawn down to 32 and
 * lost in the last sixteen. Each round sets a score with Cup.play, then Cup.next confirms screens
 * and the returned path of menu codes is compared with the expected one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cup from the main menu, all three types, to the ceremony or the elimination screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CupTest {
    /**
     * Menus confirmed after a match that ends no stage, from the statistics (106) to the table
     * (114); the trailing space lets the caller append the code Cup.next stops at.
     */
    static final String ROUND = "106 118 118 115 114 ";

    static boolean done() throws Exception {
        return ((Boolean) Phone.get("GameCanvas", "cupDone")).booleanValue();
    }

    /**
     * True when any entry of bracketSlots in from up to, but not including, to equals the player's
     * focusIndex; the tests pass 0–16, 16–32, 24–32 and 28–32 as the slot ranges of successive
     * rounds.
     */
    static boolean inBracket(int from, int to) throws Exception {
        byte[] flags = (byte[]) Phone.get("GameCanvas", "bracketSlots");
        for (int k = from; k < to; k++) {
            if (flags[k] == Cup.i("focusIndex")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_thirtyTwoTeamsWonToTheCeremony() throws Exception {
        Cup.start(2, 0);
        assertEquals(32, Cup.i("slotCount"));
        int records = Cup.i("historyEntryCount");
        // Cup.next stops at the world map (128), so its path lists the intro and the table before
        // it.
        assertEquals("intro, table, world map", "113 114 128", Cup.next());
        Cup.play(2, 0);
        assertEquals(ROUND + "116", Cup.next());
        Cup.play(1, 1);
        assertEquals(ROUND + "116", Cup.next());
        Cup.play(3, 1);
        // The third group game ends the stage, so the path passes 126 and the intro again before
        // the world map.
        assertEquals("group stage over: bracket, message", "106 118 118 115 126 113 114 128", Cup.next());
        assertTrue(inBracket(0, 16));
        byte[] row = ((byte[][]) Phone.get("GameCanvas", "cellStats"))[Cup.i("focusIndex")];
        // Three games at 2-0, 1-1 and 3-1 give 2 wins and 1 draw for 3 + 3 + 1 = 7 points, and
        // goals 6 for, 2 against, a difference of +4; indices 1, 2, 3, 4 and 6 of the team's
        // cellStats row hold these.
        assertEquals("7 points, W D L 2 1 0, goal difference +4", "7 2 1 0 4", row[1] + " " + row[2] + " " + row[3] + " " + row[4] + " " + row[6]);
        for (int round = 3; round < 6; round++) {
            Cup.play(1, 0);
            assertEquals(ROUND + "128", Cup.next());
            assertFalse(done());
            // After round 3 the player must be in slots 16–32, after round 4 in 24–32, after round
            // 5 in 28–32.
            assertTrue("through to the round after " + round, inBracket(round == 3 ? 16 : round == 4 ? 24 : 28, 32));
        }
        Cup.play(2, 1);
        String path = Cup.next();
        assertTrue(path, path.startsWith("106 113 113") && path.endsWith(" 125"));
        assertEquals("the won cup is recorded", records + 1, Cup.i("historyEntryCount"));
        // The name typed in Cup.start with one press of key 2 (code 48 + 2), whose first letter is
        // A.
        assertEquals("A", Phone.get("GameCanvas", "inputText"));
    }

    @Test
    public void b_sixteenTeamsOutInTheGroupStage() throws Exception {
        // Leaves the records screen (125) that test a ends on.
        Phone.key(Phone.SOFT2);
        Cup.start(2, 1);
        assertEquals(16, Cup.i("slotCount"));
        assertEquals("113 114 116", Cup.next());
        Cup.play(0, 1);
        assertEquals(ROUND + "116", Cup.next());
        Cup.play(0, 1);
        assertEquals(ROUND + "116", Cup.next());
        Cup.play(0, 1);
        assertEquals("bracket without the player, elimination", "106 118 118 115 126 112", Cup.next());
        assertTrue(done());
        Phone.key(Phone.SOFT1);
        Cup.to(101);
    }

    @Test
    public void c_thirtyTwoOfFortyEightOutInTheLastSixteen() throws Exception {
        Cup.start(2, 2);
        // The first 32 entries of cellOrder are the drawn team indices; a set counts them, so any
        // repeat makes its size less than 32.
        byte[] order = (byte[]) Phone.get("GameCanvas", "cellOrder");
        java.util.Set<Byte> drawn = new java.util.HashSet<Byte>();
        for (int k = 0; k < 32; k++) {
            drawn.add(new Byte(order[k]));
            assertTrue(order[k] >= 0 && order[k] < 48);
        }
        assertEquals("32 different teams", 32, drawn.size());
        assertTrue("the player's team is drawn", drawn.contains(new Byte((byte) 0)));
        assertEquals("113 114 116", Cup.next());
        for (int round = 0; round < 3; round++) {
            Cup.play(2, 0);
            Cup.next();
        }
        // Three wins (paths not checked) carry the player from the group into the first bracket
        // round.
        assertTrue(inBracket(0, 16));
        Cup.play(0, 1);
        assertEquals("knocked out", "106 118 118 115 112", Cup.next());
        Phone.key(Phone.SOFT1);
        Cup.to(101);
    }
}

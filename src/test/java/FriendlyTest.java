/*
 * Sets up a friendly and checks the pre-match tools in three tests that run in name order on one
 * session, each relying on where the last one left the menus. Test a opens squad edit from the
 * pre-match menu, swaps a starter with a bench player, then changes formation and balance in
 * tactics and reads the result back from Battle's left side; test b calls swapPlayers directly to
 * check which swaps it refuses; test c goes from the main menu through settings, team choice, kits
 * and squad view to kick-off, checking each chosen value where the game stores it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The friendly set-up up to the match; squad edit and tactics from the pre-match menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendlyTest {
    static int i(String f) throws Exception {
        return Phone.i("GameCanvas", f);
    }

    /**
     * Row 0 of cardNames is the player's squad, one name per card slot; slot 0 is the keeper and
     * slot 11 the bench keeper, as test b uses them.
     */
    static String[] names() throws Exception {
        return ((String[][]) Phone.get("GameCanvas", "cardNames"))[0];
    }

    /**
     * getDeclaredField finds only fields declared on leftSide's own class, not inherited ones, and
     * getInt reads them as int.
     */
    static int side(String f) throws Exception {
        Object left = Phone.get("Battle", "leftSide");
        java.lang.reflect.Field field = left.getClass().getDeclaredField(f);
        return field.getInt(left);
    }

    @Test
    public void a_squadSwapAndTactics() throws Exception {
        Menus.friendly(false);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT1);
        assertTrue("squad edit", Phone.waitFor("level", 105, 3000));
        // A copy, so the order from before the swap stays for comparison whatever the game later
        // does to the array.
        String[] before = (String[]) names().clone();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // mark player 1
        // The first DOWN put the cursor on row 1; eleven more reach row 12, the bench player to
        // swap with.
        for (int k = 1; k < 12; k++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE); // swap with bench player 12
        assertEquals(before[12], names()[1]);
        assertEquals(before[1], names()[12]);
        // A finished swap clears the mark, shown as -1.
        assertEquals(-1, i("highlightedIndex"));
        Phone.key(Phone.FIRE);
        // Key code 35 is '#'; the test marks a player again and checks that '#' also clears the
        // mark.
        Phone.key(35); // # drops the mark
        assertEquals(-1, i("highlightedIndex"));
        Phone.key(Phone.SOFT2);
        assertTrue(Phone.waitFor("level", 108, 3000));
        // Two rows up from where squad edit was opened is the tactics row.
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.SOFT1);
        assertTrue("tactics", Phone.waitFor("level", 107, 3000));
        int formation = i("leftFormation");
        Phone.key(Phone.RIGHT);
        // RIGHT moves to the next formation and wraps at formCount: with 4 formations, 3 becomes
        // 0; the new id must already be on leftSide while tactics is still open.
        assertEquals((formation + 1) % i("formCount"), side("formationId"));
        assertNotNull("formation name", ((String[]) Phone.get("GameCanvas", "formationNames"))[0]);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT); // balanced -> attack (7/3)
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor("level", 108, 3000));
        // The balance is stored as (5 - value) * 2 with 5 as balanced: attack 7 gives (5 - 7) * 2
        // = -4, and defence 3 gives (3 - 5) * 2 = -4.
        assertEquals((5 - 7) * 2, side("attackBias"));
        assertEquals((3 - 5) * 2, side("defenseBias"));
    }

    @Test
    public void b_swapKeepsKeepersWithKeepers() throws Exception {
        Object[] keepers = {new Integer(0), new Integer(11)}; // keeper and bench keeper
        String[] before = (String[]) names().clone();
        // Swapping the keeper (0) with an outfield card (2) must leave slot 0 unchanged.
        Phone.call("GameCanvas", "swapPlayers", null, new Class[] {int.class, int.class}, new Object[] {new Integer(0), new Integer(2)});
        assertEquals("keeper with an outfield player", before[0], names()[0]);
        Phone.call("GameCanvas", "swapPlayers", null, new Class[] {int.class, int.class}, keepers);
        assertEquals(before[11], names()[0]);
        // Swapping the two keepers back restores the squad order for test c.
        Phone.call("GameCanvas", "swapPlayers", null, new Class[] {int.class, int.class}, keepers);
    }

    @Test
    public void c_friendlyFromSettingsToKickOff() throws Exception {
        Phone.key(Phone.UP); // pre-match row 3: main menu
        Phone.key(Phone.SOFT1);
        assertTrue(Phone.waitFor("level", 101, 3000));
        Menus.row(1);
        assertTrue("match settings", Phone.waitFor("level", 102, 3000));
        Phone.key(Phone.RIGHT); // length 5 -> 7 min
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT); // difficulty
        // Read after the change so the final check at kick-off can prove starting the match kept
        // it.
        int difficulty = i("difficultyLevel");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT); // extra time and penalties: no
        Phone.key(Phone.SOFT1);
        assertTrue("team choice", Phone.waitFor("level", 103, 3000));
        // The 7-minute length is stored in milliseconds: 7 * 60000 = 420000.
        assertEquals(7 * 60000, i("timeLimitMs"));
        assertEquals(Boolean.FALSE, Phone.get("GameCanvas", "extraTimeAllowed"));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        assertEquals(9, i("selectedIndex"));
        // Name of the left team picked first; test c later checks that picking the opponent leaves
        // it as it was.
        String preview = ((String[]) Phone.get("GameCanvas", "teamNames"))[0];
        Phone.key(Phone.SOFT1);
        // Confirming the first team moves the choice on to the second side (1).
        assertEquals(1, i("pickingSide"));
        Phone.key(Phone.LEFT); // column 0 flips to the second page
        assertEquals(39, i("selectedIndex"));
        Phone.key(Phone.SOFT1);
        assertTrue("kits", Phone.waitFor("level", 104, 3000));
        assertEquals(preview, ((String[]) Phone.get("GameCanvas", "teamNames"))[0]);
        int[] teams = (int[]) Phone.get("GameCanvas", "matchTeams");
        assertEquals(9, teams[0]);
        assertEquals(39, teams[1]);
        int kit = i("kitChoice");
        Phone.key(Phone.RIGHT);
        // RIGHT cycles through four kits, so choice 3 wraps to 0.
        assertEquals((kit + 1) % 4, i("kitChoice"));
        // each unit wears the kit state built for its own card, the keeper too (not the bench keeper's)
        Object left = Phone.get("Battle", "leftSide");
        Object[] units = (Object[]) left.getClass().getField("units").get(left);
        byte[] cards = (byte[]) Phone.get("GameCanvas", "squadData");
        // squadData keeps 8 bytes a card, byte 5 being the palette; each of the 11 starting units
        // must carry its own card's value, so unit 0 is compared with card 0, not the bench
        // keeper's card 11.
        for (int u = 0; u < 11; u++) {
            assertEquals("unit " + u, cards[u * 8 + 5], units[u].getClass().getField("paletteIndex").getInt(units[u]));
        }
        Phone.key(Phone.SOFT1);
        assertTrue("squad view", Phone.waitFor("level", 109, 3000));
        Phone.key(Phone.SOFT1);
        assertTrue("pre-match menu", Phone.waitFor("level", 108, 3000));
        Phone.key(Phone.SOFT1);
        assertTrue("match", Phone.waitFor("screenState", 4, 30000));
        assertEquals(difficulty, i("difficultyLevel"));
    }
}

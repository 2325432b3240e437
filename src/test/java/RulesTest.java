/*
 * Checks the game's cup and league rules without playing. Each test reaches the main menu so a
 * game is loaded, writes GameCanvas statics directly, calls the game's own static methods through
 * Phone.call with a null target and checks the tables they leave. The arrays read through
 * Phone.get are the game's own, so writing into them changes its state. In cellStats each row is
 * one team: as the assertions use it, column 1 holds points, columns 2 to 4 wins, draws and
 * losses, and columns 5 and 6 the goal difference.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The rules of cups, leagues and their saves, run through the game's own methods on set states. */
public class RulesTest {
    /**
     * Writes an int field of GameCanvas, boxed as Integer for reflection.
     */
    static void set(String f, int v) throws Exception {
        Phone.set("GameCanvas", f, new Integer(v));
    }

    /**
     * Calls a static no-argument GameCanvas method and returns its result.
     */
    static Object run(String method) throws Exception {
        return Phone.call("GameCanvas", method, null, new Class[0], new Object[0]);
    }

    static byte[][] stats() throws Exception {
        return (byte[][]) Phone.get("GameCanvas", "cellStats");
    }

    static byte[] bytes(String f) throws Exception {
        return (byte[]) Phone.get("GameCanvas", f);
    }

    /**
     * Joins column 5 (high byte) and column 6 (low byte) into a signed 16-bit value: 0xFF and 0xFE
     * give 0xFFFE, which the short cast turns into -2.
     */
    static int gd(byte[] row) {
        return (short) ((row[5] & 255) << 8 | row[6] & 255);
    }

    /** The player's match result as the statistics screen leaves it: score and 3/2/1 code. */
    static void result(int left, int right) throws Exception {
        // The left score goes to sides[0], and the result code follows from its view, e.g.
        // result(2, 1) stores 3 and result(0, 1) stores 1.
        Object[] sides = (Object[]) Phone.get("Battle", "sides");
        sides[0].getClass().getField("score").setInt(sides[0], left);
        sides[1].getClass().getField("score").setInt(sides[1], right);
        Phone.set("GameCanvas", "lastResult", new Byte((byte) (left > right ? 3 : left == right ? 2 : 1)));
    }

    /**
     * Sets both places that name the player's slot: focusIndex and the first entry of matchTeams.
     */
    static void player(int slot) throws Exception {
        set("focusIndex", slot);
        ((int[]) Phone.get("GameCanvas", "matchTeams"))[0] = slot;
    }

    @Test
    public void cupGroupRankingAndTieBreak() throws Exception {
        Menus.mainMenu();
        set("competitionType", 1);
        set("variant", 1);
        set("slotCount", 16);
        run("resetCupStats");
        set("competitionRound", 2);
        byte[][] s = stats();
        for (int t = 0; t < 16; t++) {
            s[t][0] = 50;
            // Points t * 7 % 5 give 0, 2, 4, 1, 3 for slots 0 to 4, so the groups start with
            // differing points.
            s[t][1] = (byte) (t * 7 % 5);
        }
        // group A before its last round: slot 1 is first whatever happens, slot 2 last, and the
        // player (slot 3) draws with slot 0, level with it on points and goal difference
        s[0][1] = 5;
        s[1][1] = 40;
        s[2][1] = 0;
        s[3][1] = 5;
        // Points before the round, to check that each team gains exactly one match's worth.
        byte[] before = new byte[16];
        for (int t = 0; t < 16; t++) {
            before[t] = s[t][1];
        }
        player(3);
        result(0, 0);
        run("playCupRound");
        assertFalse("the player wins the tie for second place", ((Boolean) Phone.get("GameCanvas", "cupDone")).booleanValue());
        byte[] flags = bytes("bracketSlots");
        // bracketSlots 16 to 23 take the eight teams that go through, two from each group of four
        // slots.
        assertEquals("group A's winner", 1, flags[16]);
        assertEquals("group A's runner-up crosses to meet group C's winner", 3, flags[21]);
        for (int t = 0; t < 16; t++) {
            // A win adds 3 points, a draw 1, and exactly one of wins, draws and losses counts this
            // round.
            assertEquals("one match, 3/1/0", before[t] + 3 * s[t][2] + s[t][3], s[t][1]);
            assertEquals(1, s[t][2] + s[t][3] + s[t][4]);
        }
        for (int g = 1; g < 4; g++) {
            int in = 0;
            for (int t = g * 4; t < g * 4 + 4; t++) {
                if (contains(flags, t)) {
                    in++;
                    for (int o = g * 4; o < g * 4 + 4; o++) {
                        // A qualifier fails if a team of its own group that did not go through has
                        // more points, or equal points and a better goal difference.
                        assertFalse("group " + g + ": " + o + " ranks above " + t, !contains(flags, o)
                                && (s[o][1] > s[t][1] || s[o][1] == s[t][1] && gd(s[o]) > gd(s[t])));
                    }
                }
            }
            assertEquals("two through from group " + g, 2, in);
        }
    }

    static boolean contains(byte[] flags, int t) {
        for (int k = 16; k < 24; k++) {
            if (flags[k] == t) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void knockoutAdvance() throws Exception {
        Menus.mainMenu();
        set("competitionType", 1);
        set("variant", 0);
        set("slotCount", 32);
        run("resetCupStats");
        byte[] flags = bytes("bracketSlots");
        // Slots 0 to 15 fill the first sixteen bracket places in order, each with its own column-0
        // value 30 + 4k.
        for (int k = 0; k < 16; k++) {
            flags[k] = (byte) k;
            stats()[k][0] = (byte) (30 + k * 4);
        }
        set("competitionRound", 3);
        player(4);
        result(2, 1);
        run("playCupRound");
        assertFalse(((Boolean) Phone.get("GameCanvas", "cupDone")).booleanValue());
        // Each tie takes four bytes, the two teams and then their goals, and its winner must sit
        // at 16 plus the tie index.
        byte[] ties = bytes("roundFixtures");
        for (int m = 0; m < 8; m++) {
            assertTrue("no draw in a knockout", ties[m * 4 + 2] != ties[m * 4 + 3]);
            assertEquals("winner of tie " + m, ties[m * 4 + (ties[m * 4 + 2] > ties[m * 4 + 3] ? 0 : 1)], flags[16 + m]);
        }
        assertEquals(4, flags[18]);
        set("competitionRound", 4);
        // The next round pairs place 18 with 19; its winners start at place 24, so after the 0-1
        // loss the opponent fills place 25.
        int opponent = flags[19];
        result(0, 1);
        run("playCupRound");
        assertTrue("a lost tie ends the cup", ((Boolean) Phone.get("GameCanvas", "cupDone")).booleanValue());
        assertEquals(opponent, flags[25]);
    }

    @Test
    public void leagueTableOrder() throws Exception {
        Menus.mainMenu();
        set("competitionType", 2);
        set("slotCount", 6);
        run("allocLeagueTables");
        run("buildLeagueSchedule");
        run("resetLeagueStats");
        byte[][] rows = (byte[][]) Phone.get("GameCanvas", "leagueSchedule");
        // leagueSchedule[a][b] holds the round in which a meets b; over rounds 1 to 5 each of the
        // six teams must appear exactly once per round.
        for (int round = 1; round < 6; round++) {
            int[] games = new int[6];
            for (int a = 0; a < 6; a++) {
                for (int b = a + 1; b < 6; b++) {
                    if (rows[a][b] == round) {
                        games[a]++;
                        games[b]++;
                    }
                }
            }
            assertEquals("each team once in round " + round, "[1, 1, 1, 1, 1, 1]", Arrays.toString(games));
        }
        player(2);
        result(1, 0);
        byte[][] s = stats();
        for (int t = 0; t < 6; t++) {
            s[t][0] = (byte) (40 + 10 * t);
        }
        // The player's 1-0 result counts in every round, so slot 2 ends with five wins and 15
        // points and heads the standings.
        for (int round = 1; round < 6; round++) {
            set("competitionRound", round);
            run("applyRoundResults");
        }
        run("sortStandings");
        byte[] order = bytes("standingsOrder");
        for (int t = 0; t < 6; t++) {
            assertEquals(3 * s[t][2] + s[t][3], s[t][1]);
            assertEquals(5, s[t][2] + s[t][3] + s[t][4]);
            if (t > 0) {
                byte[] up = s[order[t - 1]];
                byte[] down = s[order[t]];
                // Consecutive standings must not rise in points, nor, on equal points, in goal
                // difference.
                assertTrue("points, then goal difference", up[1] > down[1] || up[1] == down[1] && gd(up) >= gd(down));
            }
        }
        assertEquals("five wins", 15, s[2][1]);
        assertEquals(2, order[0]);
        assertEquals(0, Cup.i("leagueRank"));
    }

    @Test
    public void saveRoundTrip() throws Exception {
        Menus.mainMenu();
        set("competitionType", 2);
        set("slotCount", 16);
        run("allocLeagueTables");
        run("buildLeagueSchedule");
        sync(false); // the type's store is opened, as the type screen (123) does before a new league
        byte[][] s = stats();
        // Each saved table gets a distinct pattern, e.g. cell (3, 2) holds 5 and bracketSlots[0]
        // holds 31, so a value loaded into the wrong place changes the compared string.
        for (int t = 0; t < 32; t++) {
            for (int c = 0; c < 7; c++) {
                s[t][c] = (byte) (t + c);
            }
            bytes("bracketSlots")[t] = (byte) (31 - t);
            bytes("cellOrder")[t] = (byte) (t + 5);
        }
        for (int k = 0; k < 64; k++) {
            // k % 7 - 1 runs from -1 to 5, so negative bytes are saved too.
            bytes("roundFixtures")[k] = (byte) (k % 7 - 1);
        }
        set("competitionRound", 9);
        player(13);
        set("timeIndex", 2);
        set("difficultyLevel", 1);
        Phone.set("GameCanvas", "cupDone", Boolean.TRUE);
        Phone.set("GameCanvas", "lastResult", new Byte((byte) 2));
        Phone.set("GameCanvas", "inputText", "ABCDEFGHIJ");
        String saved = state();
        sync(true);
        // what a restart leaves: nothing of the league in memory
        set("slotCount", 32);
        run("allocLeagueTables");
        run("resetLeagueStats");
        run("resetCupStats");
        Arrays.fill(bytes("cellOrder"), (byte) 0);
        Arrays.fill(bytes("roundFixtures"), (byte) 0);
        player(0);
        set("timeIndex", 0);
        set("difficultyLevel", 0);
        Phone.set("GameCanvas", "cupDone", Boolean.FALSE);
        Phone.set("GameCanvas", "lastResult", new Byte((byte) 0));
        Phone.set("GameCanvas", "inputText", "");
        sync(false);
        assertEquals(saved, state());
    }

    /**
     * true writes the tournament state to the league_sav1 store and false reads it back.
     */
    static void sync(boolean write) throws Exception {
        Phone.call("GameCanvas", "syncTournament", null, new Class[] {boolean.class, String.class},
                new Object[] {new Boolean(write), "league_sav1"});
    }

    /**
     * Puts every saved value into one string in a fixed order, so a single assertEquals compares
     * them all and shows any difference.
     */
    static String state() throws Exception {
        StringBuffer b = new StringBuffer();
        b.append(Cup.i("competitionRound")).append(' ').append(Cup.i("focusIndex")).append(' ').append(Cup.i("slotCount"));
        b.append(' ').append(Cup.i("timeIndex")).append(' ').append(Cup.i("difficultyLevel")).append(' ');
        b.append(Phone.get("GameCanvas", "cupDone")).append(' ').append(Phone.get("GameCanvas", "lastResult"));
        b.append(' ').append(Phone.get("GameCanvas", "inputText")).append(' ').append(Arrays.toString(bytes("bracketSlots")));
        b.append(Arrays.toString(bytes("cellOrder"))).append(Arrays.toString(bytes("roundFixtures")));
        b.append(Arrays.deepToString(stats())).append(Arrays.deepToString((byte[][]) Phone.get("GameCanvas", "leagueSchedule")));
        return b.toString();
    }
}

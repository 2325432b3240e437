/*
 * Plays a whole league in two tests run in name order on one session: a 16-team league won 1-0
 * every round, then a 32-team league lost 0-1 every round. season plays one match a round through
 * Cup.play and Cup.next, records each opponent as a bit and checks round number and table after
 * every round but the last, whose screens each test checks itself because they depend on the final
 * rank.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The league from the main menu in both sizes, round by round to its final ranking. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LeagueTest {
    /** Every team has played each round once and holds 3 points a win and 1 a draw. */
    static void checkTable(int rounds) throws Exception {
        // One row per team: index 1 points, 2 wins, 3 draws, 4 losses.
        byte[][] stats = (byte[][]) Phone.get("GameCanvas", "cellStats");
        for (int t = 0; t < Cup.i("slotCount"); t++) {
            assertEquals("played by " + t, rounds, stats[t][2] + stats[t][3] + stats[t][4]);
            // E.g. 4 wins and 2 draws must give 3 * 4 + 2 = 14 points.
            assertEquals("points of " + t, 3 * stats[t][2] + stats[t][3], stats[t][1]);
        }
    }

    /** Plays all rounds with one score; returns the opponents met, one bit each. */
    static long season(int left, int right) throws Exception {
        long met = 0;
        // A round robin of n teams has n - 1 rounds; the loop plays all but the last, so with 16
        // teams it plays rounds 1 to 14 and the 15th follows below.
        int rounds = Cup.i("slotCount") - 1;
        for (int round = 1; round < rounds; round++) {
            // The opponent is read before the match; 1L keeps the shift in long, so team 31 sets
            // bit 31 of the mask without the sign extension an int shift would bring.
            met |= 1L << ((int[]) Phone.get("GameCanvas", "matchTeams"))[1];
            Cup.play(left, right);
            assertEquals("106 118 118 115 114 116", Cup.next());
            assertEquals(round + 1, Cup.i("competitionRound"));
            checkTable(round);
        }
        met |= 1L << ((int[]) Phone.get("GameCanvas", "matchTeams"))[1];
        Cup.play(left, right);
        return met;
    }

    @Test
    public void a_sixteenTeamsWonToTheCeremony() throws Exception {
        Cup.start(3, 1);
        assertEquals(16, Cup.i("slotCount"));
        int records = Cup.i("historyEntryCount");
        assertEquals("intro, table, fixtures", "113 114 116", Cup.next());
        long met = season(1, 0);
        assertEquals("first place: ceremony, records", "106 113 125", Cup.next());
        checkTable(15);
        // All 16 team bits except the player's own.
        assertEquals("met every other team once", 0xFFFFL & ~(1L << Cup.i("focusIndex")), met);
        // 15 wins at 3 points each make 45; rank 0 is first place.
        assertEquals(45, ((byte[][]) Phone.get("GameCanvas", "cellStats"))[Cup.i("focusIndex")][1]);
        assertEquals(0, Cup.i("leagueRank"));
        assertEquals(records + 1, Cup.i("historyEntryCount"));
    }

    @Test
    public void b_thirtyTwoTeamsLostToTheTable() throws Exception {
        // Leaves the records screen that test a ends on.
        Phone.key(Phone.SOFT2);
        Cup.start(3, 0);
        assertEquals(32, Cup.i("slotCount"));
        assertEquals("113 114 116", Cup.next());
        long met = season(0, 1);
        assertEquals("not first: final table, then the main menu", "106 114 101", Cup.next());
        checkTable(31);
        // All 32 team bits except the player's own.
        assertEquals(0xFFFFFFFFL & ~(1L << Cup.i("focusIndex")), met);
        assertTrue(Cup.i("leagueRank") > 0);
    }
}

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A quick match from the main menu runs from the walk-out (101-103) through the kick-off
 * (2) into open play (0), and play goes on to a restart, goal or whistle and back into play.
 */
public class QuickMatchTest {
    private static String seen = "";
    private static boolean held;

    @Test
    public void quickMatchStartsAndPlays() throws Exception {
        Menus.mainMenu();
        Menus.row(0); // quick match
        assertTrue("kit screen", Phone.waitFor("level", 104, 5000));
        Phone.key(Phone.SOFT1);
        assertTrue("match", Phone.waitFor("screenState", 4, 20000));
        assertTrue("open play " + seen, play(45000, false) == 0);
        int score = score();
        int ph = play(120000, true); // the half-time whistle comes after 90 s of play at the latest
        assertTrue("restart, goal or whistle " + seen, ph != 0 && ph != 2 || score() != score);
        assertTrue("back in play " + seen, ph == 9 || play(30000, false) == 0);
    }

    /** Plays as the human until open play (!stop), or (stop) until a phase other than 0/2 or a goal. */
    private static int play(long millis, boolean stop) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int score = score();
        while (System.currentTimeMillis() < end) {
            int ph = Phone.i("Battle", "phase"), sub = Phone.i("Battle", "subPhase");
            if (!seen.endsWith(" " + ph + "/" + sub)) {
                seen += " " + ph + "/" + sub;
            }
            // the human dribbles the ball he gets over the bottom touch line
            Object holder = Phone.get("Soldier", "ballHolder");
            boolean ours = stop && holder != null && Phone.get("Battle", "leftSide") == holder.getClass().getField("team").get(holder);
            if (ours != held) {
                Phone.hold(Phone.DOWN, ours);
                held = ours;
            }
            if (stop ? ph != 0 && ph != 2 || score() != score : ph == 0) {
                return ph;
            }
            if (Phone.i("GameCanvas", "keyState") == 6 && ph == 2 && sub == 3) {
                Phone.key(Phone.SOFT1); // the first match is the tutorial: skip it
            } else if (Phone.i("GameCanvas", "screenState") != 4 || ph >= 101 || sub == 8) {
                Phone.key(Phone.FIRE); // skip the walk-out pages, the human takes his restarts
            }
            Thread.sleep(100);
        }
        return Phone.i("Battle", "phase");
    }

    private static int score() throws Exception {
        Object l = Phone.get("Battle", "leftSide"), r = Phone.get("Battle", "rightSide");
        return l == null ? 0 : 100 * l.getClass().getField("score").getInt(l) + r.getClass().getField("score").getInt(r);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * In a match, the cheat code entered in the main menu opens the cheat menu with *, a
 * cheat goal is counted and play restarts, the pause menu pauses, opens the tactics and resumes,
 * the streaker runs on and play goes on, the power cut ends the match;
 * hiding the window in a match pauses it, showing it again lets the game run on.
 */
public class PauseCheatTest {
    @Test
    public void cheatGoalReplayPauseAndHide() throws Exception {
        Menus.mainMenu();
        Phone.key(48); // 0, 4, 1, 7
        Phone.key(52);
        Phone.key(49);
        Phone.key(55);
        assertTrue("cheat mode", ((Boolean) Phone.get("GameCanvas", "cheatEnabled")).booleanValue());
        Menus.row(0);
        assertTrue(Phone.waitFor("level", 104, 5000));
        Phone.key(Phone.SOFT1);
        assertTrue(Phone.waitFor("screenState", 4, 20000));
        MatchTest.openPlay(45000);
        Phone.key(42); // * opens the cheat menu
        assertTrue(((Boolean) Phone.get("GameCanvas", "debugMenuOpen")).booleanValue());
        Phone.key(50); // 2: a goal for the left side
        Object left = Phone.get("Battle", "leftSide");
        assertEquals(1, left.getClass().getField("score").getInt(left));
        assertEquals(1, Phone.i("Battle", "phase"));
        // the cheat goes straight to the restart (sub-phase 2), without the replay of a real goal
        for (long end = System.currentTimeMillis() + 30000; Phone.i("Battle", "phase") != 0; Thread.sleep(100)) {
            assertTrue("play resumes after the goal", System.currentTimeMillis() < end);
        }
        Phone.key(Phone.SOFT2);
        assertTrue("pause menu", Phone.waitFor("level", 3, 5000) && Phone.i("GameCanvas", "screenState") == 2);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT1); // row 2: tactics, here from the pause menu
        assertTrue("tactics", Phone.waitFor("level", 107, 3000));
        Phone.key(Phone.SOFT2);
        assertTrue("back to the pause menu", Phone.waitFor("level", 3, 3000));
        while (Phone.i("GameCanvas", "selectedIndex") != 0) {
            Phone.key(Phone.UP);
        }
        Phone.key(Phone.SOFT1); // row 0: resume
        assertTrue("resumed", Phone.waitFor("screenState", 4, 5000));
        MatchTest.openPlay(30000);
        Phone.key(42);
        Phone.key(52); // 4: the streaker
        String seen = "";
        for (long end = System.currentTimeMillis() + 120000; !seen.endsWith(" 0") || seen.indexOf(" 16") < 0; Thread.sleep(100)) {
            assertTrue("streaker interlude, then play" + seen, System.currentTimeMillis() < end);
            int ph = Phone.i("Battle", "phase");
            if (!seen.endsWith(" " + ph)) {
                seen += " " + ph;
            }
            if (ph == 16 || Phone.i("Battle", "subPhase") == 8) {
                Phone.key(Phone.FIRE); // past the result, the human takes the restart
            }
        }
        assertTrue(seen, seen.startsWith(" 14 15 16"));
        Object canvas = Phone.get("RealFootball", "canvas");
        Phone.call("GameCanvas", "hideNotify", canvas, new Class[0], new Object[0]);
        assertTrue("paused when hidden", Phone.i("GameCanvas", "screenState") == 2 && Phone.i("GameCanvas", "level") == 3);
        Thread.sleep(300); // a frame in flight ends
        long ticks = ((Long) Phone.get("GameCanvas", "clockTicks")).longValue();
        Thread.sleep(500);
        assertEquals(ticks, ((Long) Phone.get("GameCanvas", "clockTicks")).longValue());
        Phone.call("GameCanvas", "showNotify", canvas, new Class[0], new Object[0]);
        Thread.sleep(500);
        assertTrue("runs again", ((Long) Phone.get("GameCanvas", "clockTicks")).longValue() > ticks);
        Phone.key(Phone.SOFT1); // resume
        assertTrue("resumed", Phone.waitFor("screenState", 4, 5000));
        MatchTest.openPlay(30000);
        Phone.key(42);
        Phone.key(49); // 1: the power cut ends the match, won 1-0 by the cheat goal
        assertTrue("statistics", Phone.waitFor("level", 106, 10000));
    }
}

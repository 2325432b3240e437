import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A friendly with extra time and penalties at the shortest length, kept level: extra time, the
 * shoot-out with alternating takers to a winner, the statistics and man of the match, the main menu.
 * The clock is moved on to the last minutes of each period; the human aims his penalties at the
 * middle and the computer's keeper is moved aside as they fly, and the computer's kicks are sent
 * wide, so that the shoot-out is decided within the best of five.
 */
public class ShootOutTest {
    static Object f(Object o, String n) throws Exception {
        return o.getClass().getField(n).get(o);
    }

    static int score(String side) throws Exception {
        return ((Integer) f(Phone.get("Battle", side), "score")).intValue();
    }

    @Test
    public void aLevelKnockoutMatchGoesToPenaltiesAndEndsWithAWinner() throws Exception {
        Menus.friendly(true);
        Phone.key(Phone.SOFT1);
        assertTrue("match", Phone.waitFor("screenState", 4, 30000));
        assertEquals(3 * 60000, Phone.i("GameCanvas", "timeLimitMs"));
        String periods = "", takers = "";
        int kicks = 0, steered = 0;
        long end = System.currentTimeMillis() + 300000;
        while (Phone.i("GameCanvas", "screenState") == 4 && System.currentTimeMillis() < end) {
            int tv = Phone.i("GameCanvas", "matchPeriod"), ph = Phone.i("Battle", "phase"), sub = Phone.i("Battle", "subPhase");
            if (!periods.endsWith(" " + tv)) {
                periods += " " + tv;
            }
            if (ph == 0 && tv != 99 && Phone.i("GameCanvas", "clockMinutes") % 45 % 15 < 13 && Phone.i("GameCanvas", "clockMinutes") < 100) {
                Phone.set("GameCanvas", "accumulatedTime", new Long(Phone.i("GameCanvas", "timeLimitMs") * (tv <= 2 ? 44L : 14L) / 90));
            }
            if (ph == 9 && sub == 0 && tv != 99 && score("leftSide") != score("rightSide")) { // kept level
                Phone.get("Battle", "rightSide").getClass().getField("score").setInt(Phone.get("Battle", "rightSide"), score("leftSide"));
            }
            if (tv == 99 && ph == 8 && sub == 8 && Phone.i("Battle", "roundNumber") == kicks) {
                Object taker = Phone.get("Battle", "focusUnit");
                takers += f(f(taker, "team"), "side");
                assertEquals("the taker is on the ball", taker, Phone.get("Soldier", "ballHolder"));
                kicks++;
            }
            if (tv == 99 && steered < kicks && takers.endsWith("1") && Phone.i("Entity", "mode") == 2) {
                // set-up: the computer's kick is sent wide
                Phone.call("Entity", "kickTo", null, new Class[] {int.class, int.class, int.class, int.class},
                        new Object[] {new Integer(2), f(Phone.get("Entity", "player"), "targetX"), new Integer(40000), new Integer(0)});
                steered = kicks;
            }
            if (tv == 99 && ph == 8 && sub == 8 && takers.endsWith("0")) {
                // the human's penalty: fire held, the aim set to the middle of the bar, released
                Phone.hold(Phone.FIRE, true);
                Thread.sleep(300);
                Phone.set("GameCanvas", "barX", new Integer(30));
                // set-up: the computer's keeper stands off his line as the kick flies
                Object keeper = ((Object[]) f(Phone.get("Battle", "rightSide"), "units"))[0];
                keeper.getClass().getField("posY").setInt(keeper, 24000);
                Phone.hold(Phone.FIRE, false);
                Thread.sleep(300);
            } else if (Phone.i("GameCanvas", "keyState") == 6 && ph == 2 && sub == 3) {
                Phone.key(Phone.SOFT1); // the tutorial
            } else if (ph >= 101 || sub == 8 || ph == 9 && sub == 2) { // FIRE also ends the whistle
                Phone.key(Phone.FIRE);
            }
            Thread.sleep(100);
        }
        assertEquals(" 1 2 3 4 99", periods);
        assertEquals("best of five: 3-0 after six kicks", 6, kicks);
        assertTrue("alternating takers " + takers, "0101010101010101010101010101".startsWith(takers));
        assertEquals("the human wins by one", 1, score("leftSide") - score("rightSide"));
        assertTrue(Phone.get("Battle", "hasPenaltyGoal") == Boolean.TRUE);
        assertTrue("statistics", Phone.waitFor("level", 106, 10000));
        Phone.key(Phone.FIRE);
        assertTrue("man of the match", Phone.waitFor("level", 118, 5000));
        Phone.key(Phone.FIRE); // the guess
        Phone.key(Phone.FIRE);
        assertTrue("main menu", Phone.waitFor("level", 101, 5000));
    }

    @Test
    public void theResultPanelsBarStaysInsideItsBorder() throws Exception {
        Menus.mainMenu();
        Object canvas = Phone.get("RealFootball", "canvas");
        Phone.call("GameCanvas", "hideNotify", canvas, new Class[0], new Object[0]);
        Thread.sleep(300); // a frame in flight ends; no other is painted while hidden
        Image image = Image.createImage(176, 208);
        Phone.set("GameCanvas", "graphics", image.getGraphics());
        // the bar behind the kick markers, drawn as the shoot-out's result panel draws it
        Class[] ints = new Class[9];
        Object[] args = {new Integer(37), new Integer(140), new Integer(36), new Integer(26), new Integer(15),
                new Integer(5), new Integer(8355711), new Integer(6710886), new Integer(1)};
        java.util.Arrays.fill(ints, int.class);
        Phone.call("GameCanvas", "drawSegmentedBar", null, ints, args);
        int[] corner = new int[1];
        image.getRGB(corner, 0, 1, 139, 140, 1, 1); // right of the border, above the shadow
        Phone.call("GameCanvas", "showNotify", canvas, new Class[0], new Object[0]);
        assertEquals(0xFFFFFF, corner[0] & 0xFFFFFF);
    }
}

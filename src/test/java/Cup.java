import static org.junit.Assert.assertTrue;

/** The way through a competition's screens to the match and on to the statistics after it. */
final class Cup {
    static int i(String f) throws Exception {
        return Phone.i("GameCanvas", f);
    }

    static void to(int level) throws Exception {
        assertTrue("menu " + level + " (at " + i("level") + ")", Phone.waitFor("level", level, 5000));
    }

    /** Main menu row 2 (cup) or 3 (league), a type, new, a name, settings and the first team of the grid. */
    static void start(int row, int type) throws Exception {
        Menus.mainMenu();
        Menus.row(row);
        to(123);
        for (int k = 0; k < type; k++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SOFT1);
        to(110);
        Phone.key(Phone.SOFT1); // new
        to(117);
        Phone.key(48 + 2);
        Phone.key(Phone.SOFT1);
        to(102);
        Phone.key(Phone.SOFT1);
        to(103);
        Phone.key(Phone.SOFT1);
        to(113);
    }

    /**
     * From the fixtures (116) or the world map (128) to the match, then the match's own full-time
     * path: the match may not yet get past its kick-off, so the test sets the score and starts the
     * end-of-second-half whistle as the clock does at full time (updateGameClock); the whistle
     * phase then calls processTurn, which leaves for the statistics (106).
     */
    static void play(int left, int right) throws Exception {
        if (i("level") == 128) {
            Phone.key(Phone.SOFT1);
            to(116);
        }
        Phone.key(Phone.SOFT1);
        to(104);
        Phone.key(Phone.SOFT1);
        to(109);
        Phone.key(Phone.SOFT1);
        to(108);
        Phone.key(Phone.SOFT1);
        assertTrue("match", Phone.waitFor("screenState", 4, 20000));
        Object[] sides = (Object[]) Phone.get("Battle", "sides");
        sides[0].getClass().getField("score").setInt(sides[0], left);
        sides[1].getClass().getField("score").setInt(sides[1], right);
        Phone.set("GameCanvas", "matchPeriod", new Integer(2));
        Phone.call("Battle", "startSetPiece", null, new Class[] {int.class, int.class, int.class, int.class},
                new Object[] {new Integer(9), new Integer(0), new Integer(0), new Integer(0)});
        Thread.sleep(3500);
        Phone.key(Phone.FIRE); // the whistle waits for a tap
        assertTrue("statistics", Phone.waitFor("level", 106, 30000));
    }

    /**
     * Confirms each screen on the way (left soft key) until a fixtures screen (116), the world map
     * (128), the elimination screen (112), the records (125) or the main menu (101); returns the
     * menus it confirmed and the one it stopped at, e.g. "106 118 118 115 114 116".
     */
    static String next() throws Exception {
        StringBuffer path = new StringBuffer();
        for (int n = 0; n < 40; n++) {
            Thread.sleep(300);
            int level = i("level");
            path.append(level);
            if (level == 116 || level == 128 || level == 112 || level == 125 || level == 101) {
                return path.toString();
            }
            path.append(' ');
            Phone.key(Phone.SOFT1);
        }
        return path.toString();
    }
}

/*
 * Checks match rules and controls in tests run in name order. Each test calls start, which keeps a
 * match already on the screen or starts a quick match, then waits with openPlay until play is open
 * (phase 0). The tests place the ball and players by reflection through f, put and n, press or
 * hold keys, and read the game's state in Battle, Soldier and Entity; each ends in openPlay so the
 * next one begins in open play. The last test runs the match on to full time and the statistics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Match rules and controls in a quick match from the main menu: positions are set up through
 * reflection, then the game's own code plays them out; last, the match runs to full time.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    /**
     * getField reaches only public fields, so these helpers read and write the public fields of
     * units, sides and the ball.
     */
    static Object f(Object o, String n) throws Exception {
        return o.getClass().getField(n).get(o);
    }

    static void put(Object o, String n, int v) throws Exception {
        o.getClass().getField(n).setInt(o, v);
    }

    static int n(Object o, String n) throws Exception {
        return ((Number) f(o, n)).intValue();
    }

    /**
     * Side 0 is the human side, the one the keys steer.
     */
    static Object side(int s) throws Exception {
        return ((Object[]) Phone.get("Battle", "sides"))[s];
    }

    static Object unit(int s, int i) throws Exception {
        return ((Object[]) f(side(s), "units"))[i];
    }

    /**
     * Phase 0 is open play; the tests also expect 1 after a goal and 3 for a throw-in.
     */
    static int ph() throws Exception {
        return Phone.i("Battle", "phase");
    }

    static void openPlay() throws Exception {
        openPlay(60000);
    }

    /** Plays until open play: skips the tutorial and the walk-out, the human takes his restarts. */
    static void openPlay(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 100 ms until phase 0 or the time runs out, choosing a key each pass.
        while (ph() != 0 && System.currentTimeMillis() < end) {
            int sub = Phone.i("Battle", "subPhase");
            // In this one state the left soft key is pressed instead of FIRE.
            if (Phone.i("GameCanvas", "keyState") == 6 && ph() == 2 && sub == 3) {
                Phone.key(Phone.SOFT1);
            } else if (Phone.i("GameCanvas", "screenState") != 4 || ph() >= 101 || sub == 8) {
                Phone.key(Phone.FIRE);
            }
            Thread.sleep(100);
        }
        assertEquals("open play", 0, ph());
    }

    static void start() throws Exception {
        Phone.start();
        if (Phone.get("Battle", "leftSide") == null || Phone.i("GameCanvas", "screenState") != 4) {
            Menus.mainMenu();
            Menus.row(0); // quick match
            assertTrue("kit screen", Phone.waitFor("level", 104, 5000));
            Phone.key(Phone.SOFT1);
            assertTrue("match", Phone.waitFor("screenState", 4, 20000));
        }
        openPlay();
    }

    /** The set piece kind for the human side at (x, y), up to the human taker on the ball. */
    static void setPiece(int kind, int x, int y) throws Exception {
        // The second argument 0 gives the set piece to side 0; the wait then lasts until subPhase
        // 8.
        Phone.call("Battle", "startSetPiece", null, new Class[] {int.class, int.class, int.class, int.class},
                new Object[] {new Integer(kind), new Integer(0), new Integer(x), new Integer(y)});
        long end = System.currentTimeMillis() + 30000;
        while (Phone.i("Battle", "subPhase") != 8 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("taker on the ball", unit(0, 0).getClass(), Phone.get("Soldier", "ballHolder").getClass());
        assertEquals(side(0), f(Phone.get("Soldier", "ballHolder"), "team"));
    }

    static int dir() throws Exception {
        // +1 when side 0 faces right, else -1; tests multiply x values by it so positions follow
        // the side's direction of play.
        return f(side(0), "facingRight") == Boolean.TRUE ? 1 : -1;
    }

    @Test
    public void a_holdingADirectionMovesTheSelectedPlayer() throws Exception {
        start();
        int[] keys = {Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT};
        for (int k = 0; k < 4; k++) {
            Object sel = Phone.get("Soldier", "selectedUnit");
            int x = n(sel, "posX"), y = n(sel, "posY");
            Phone.hold(keys[k], true);
            Thread.sleep(600);
            Object now = Phone.get("Soldier", "selectedUnit");
            int dx = n(now, "posX") - x, dy = n(now, "posY") - y;
            Phone.hold(keys[k], false);
            // the key's direction on the screen, turned by the camera into a pitch facing (0 = -y)
            int sector = ((Integer) Phone.call("GameCanvas", "getSectorIndex", null, new Class[0], new Object[0])).intValue();
            // Keys UP, RIGHT, DOWN, LEFT are screen eighths 0, 2, 4, 6; adding the camera sector
            // and masking with 7 gives the pitch facing, e.g. RIGHT with sector 7 gives (2 + 7) &
            // 7 = 1, a quarter pi; atan2(dx, -dy) is 0 for a move towards -y.
            double want = Math.PI / 4 * ((2 * k + sector) & 7), got = Math.atan2(dx, -dy);
            // IEEEremainder folds the angle difference into minus pi to pi, so 350 degrees and -10
            // degrees count the same.
            double off = Math.abs(Math.IEEEremainder(got - want, 2 * Math.PI));
            // Also passes if the selection changed or play stopped during the hold, as the move
            // then can't be measured.
            assertTrue("key " + keys[k] + " moves " + dx + "," + dy, sel != now || ph() != 0 || off < 0.4 && Math.abs(dx) + Math.abs(dy) > 4096);
            openPlay();
        }
    }

    @Test
    public void a_theCameraKeepsTheBallOnTheScreenInOpenPlay() throws Exception {
        start();
        // screenX is read through a declared field made accessible, while screenY goes through the
        // public-field helper n.
        java.lang.reflect.Field sx = Phone.cls("Entity").getDeclaredField("screenX");
        sx.setAccessible(true);
        int seen = 0, held = 0;
        // Samples every 150 ms until 40 frames with a holder are counted or 60 seconds pass.
        for (long end = System.currentTimeMillis() + 60000; held < 40 && System.currentTimeMillis() < end; Thread.sleep(150)) {
            openPlay();
            // frames with a player on the ball (a long ball in flight may outrun the camera, which
            // then catches up with the receiver)
            if (Phone.get("Soldier", "ballHolder") != null) {
                // the ball's projected point; 0, 0 when it is out of view
                Object ball = Phone.get("Entity", "player");
                int x = sx.getInt(ball), y = n(ball, "screenY");
                // The ball counts as seen inside 1–175 by 1–207; 0, 0 for a ball out of view falls
                // outside.
                seen += x > 0 && x < 176 && y > 0 && y < 208 ? 1 : 0;
                held++;
            }
        }
        // Needs at least 20 sampled frames, and the ball on the screen in at least half of them.
        assertTrue("ball on the screen in " + seen + " of " + held + " frames", held >= 20 && seen * 2 >= held);
    }

    @Test
    public void b_fireOnTheBallPasses() throws Exception {
        start();
        // A set piece in the side's own half, 40000 behind the centre against its direction of
        // play.
        setPiece(7, -dir() * 40000, 0);
        Object taker = Phone.get("Soldier", "ballHolder");
        Phone.key(Phone.FIRE);
        Object to = Phone.get("Soldier", "passReceiver");
        assertEquals("pass to a team-mate", side(0), f(to, "team"));
        assertTrue("ball kicked", taker != Phone.get("Soldier", "ballHolder") && taker == Phone.get("Soldier", "lastToucher"));
        // Manhattan distance from receiver to ball, taken again after 400 ms; it must shrink.
        int d0 = Math.abs(n(to, "posX") - ballX()) + Math.abs(n(to, "posY") - ballY());
        Thread.sleep(400);
        int d1 = Math.abs(n(to, "posX") - ballX()) + Math.abs(n(to, "posY") - ballY());
        assertTrue("the ball goes to him " + d0 + " " + d1, d1 < d0);
        openPlay();
    }

    @Test
    public void b_holdingAndReleasingFireShoots() throws Exception {
        start();
        // A set piece well into the opponent's half, where holding FIRE 700 ms and letting go
        // gives a shot.
        setPiece(7, dir() * 100000, 20000);
        Object taker = Phone.get("Soldier", "ballHolder");
        Phone.hold(Phone.FIRE, true);
        Thread.sleep(700);
        Phone.hold(Phone.FIRE, false);
        Thread.sleep(300);
        assertTrue("shot", Phone.get("Soldier", "shotFired") == Boolean.TRUE && taker == Phone.get("Soldier", "lastToucher"));
        // The shot aims at the goal line in the side's direction, dir() * 135168.
        assertEquals("at the goal line", dir() * 135168, n(Phone.get("Entity", "player"), "targetX"));
        openPlay();
    }

    static void ball(Object ball, int x, int y, int z, int vx, int vy) throws Exception {
        put(ball, "posX", x);
        put(ball, "posY", y);
        put(ball, "posZ", z);
        put(ball, "velX", vx);
        put(ball, "velY", vy);
        put(ball, "velZ", 0);
    }

    @Test
    public void b_theBallComesBackOffAPostAndTheBoards() throws Exception {
        start();
        // Pausing stops the game loop moving the ball while the test calls the bounce methods
        // itself.
        Phone.key(Phone.SOFT2);
        assertTrue("paused", Phone.waitFor("level", 3, 5000) && Phone.i("GameCanvas", "screenState") == 2);
        Object ball = Phone.get("Entity", "player");
        // a low shot into the post: the bounce keeps half the speed, shared between x and y (slow
        // enough that a bounce back towards the post is put past it, not bounced a second time)
        for (int k = 0; k < 40 && (k == 0 || n(ball, "velX") >= 0); k++) {
            ball(ball, 134900, 14000, 2000, 500, 0);
            Phone.call("Entity", "bounceOffGoal", ball, new Class[0], new Object[0]);
        }
        int vx = n(ball, "velX"), vy = n(ball, "velY");
        // a ball over the touch line at positive y meets the boards
        ball(ball, 100000, 100000, 0, 0, 3000);
        Phone.call("Entity", "redirectOffRails", ball, new Class[0], new Object[0]);
        int back = n(ball, "velY");
        Phone.key(Phone.SOFT1); // resume
        assertTrue("resumed", Phone.waitFor("screenState", 4, 5000));
        openPlay();
        assertTrue("back into play", vx < 0);
        // The 500 of speed in x comes back as 250 shared between x and y.
        assertEquals(250, Math.abs(vx) + Math.abs(vy));
        // velY 3000 into the boards becomes -1500: reversed and halved.
        assertEquals(-1500, back);
    }

    static int ballX() throws Exception {
        return n(Phone.get("Entity", "player"), "posX");
    }

    static int ballY() throws Exception {
        return n(Phone.get("Entity", "player"), "posY");
    }

    @Test
    public void c_aShotFromThePenaltySpotAtAnEmptyGoalScores() throws Exception {
        start();
        int goals = n(side(0), "score"), other = n(side(1), "score");
        // Set piece kind 8 at dir() * 107008 is the penalty spot of this test's name; the keeper
        // is moved to y 70000, away from the goal.
        setPiece(8, dir() * 107008, 0);
        Object scorer = Phone.get("Soldier", "ballHolder");
        Object keeper = unit(1, 0);
        put(keeper, "posY", 70000);
        Phone.hold(Phone.FIRE, true);
        Thread.sleep(700); // hold: the power bar charges
        Phone.set("GameCanvas", "barX", new Integer(30)); // the aim cursor mid-goal
        Phone.hold(Phone.FIRE, false);
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 seconds for the goal phase (1).
        while (ph() != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("goal", 1, ph());
        assertEquals(goals + 1, n(side(0), "score"));
        assertEquals(other, n(side(1), "score"));
        // goalRecords holds one row per goal, so the index goals + other, the count before this
        // goal, is the new one.
        byte[] row = ((byte[][]) Phone.get("GameCanvas", "goalRecords"))[goals + other];
        assertEquals("logged for the scorers", 0, row[0]);
        // assertSame: the name the record points to must be the very String object of the scorer's
        // card.
        assertSame("named by the scorer's card", ((String[][]) Phone.get("GameCanvas", "cardNames"))[0][n(scorer, "index")],
                ((String[]) Phone.get("GameCanvas", "positionNames"))[row[1]]);
        assertEquals("kick-off for the conceding side", 1, Phone.i("Battle", "restartSide"));
        end = System.currentTimeMillis() + 60000;
        // Taps FIRE past the replay until the kick-off taker is on the ball.
        while (Phone.i("Battle", "subPhase") != 8 && System.currentTimeMillis() < end) {
            if (Phone.i("GameCanvas", "screenState") != 4) {
                Phone.key(Phone.FIRE); // the replay
            }
            Thread.sleep(100);
        }
        assertEquals(1, ph());
        assertEquals("the kick-off taker", side(1), f(Phone.get("Soldier", "ballHolder"), "team"));
        openPlay();
    }

    @Test
    public void d_fireWithoutTheBallTackles() throws Exception {
        start();
        long end = System.currentTimeMillis() + 30000;
        Object holder;
        // Waits up to 30 seconds for side 1 on the ball in open play, so FIRE falls on a player
        // without it.
        while (((holder = Phone.get("Soldier", "ballHolder")) == null || f(holder, "team") != side(1) || ph() != 0)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Object sel = Phone.get("Soldier", "selectedUnit");
        Phone.hold(Phone.FIRE, true);
        Thread.sleep(250);
        // The test takes action 5 on surface 1 as the slide.
        assertTrue("slide", n(sel, "action") == 5 && n(sel, "surface") == 1);
        Phone.hold(Phone.FIRE, false);
        openPlay();
    }

    @Test
    public void e_aBallOverTheTouchLineGivesTheThrowInToTheOtherSide() throws Exception {
        start();
        Object ball = Phone.get("Entity", "player");
        // With no holder and a side-1 player as last toucher, the ball sits still at y 90000, past
        // the touch line.
        Phone.set("Soldier", "ballHolder", null);
        Phone.set("Soldier", "lastToucher", unit(1, 5));
        Phone.set("Entity", "mode", new Integer(6));
        put(ball, "velX", 0);
        put(ball, "velY", 0);
        put(ball, "posX", 20000);
        put(ball, "posY", 90000);
        long end = System.currentTimeMillis() + 3000;
        while (ph() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Within 3 seconds the ball out of play must give phase 3, with side 0 to restart.
        assertEquals("throw-in", 3, ph());
        assertEquals("for the other side", 0, Phone.i("Battle", "restartSide"));
        openPlay();
    }

    @Test
    public void f_theKeeperSavesAShotAtHim() throws Exception {
        start();
        Object keeper = unit(0, 0), ball = Phone.get("Entity", "player");
        int goals = n(side(1), "score");
        // Side 0's own goal line is 128000 back against its direction of play; the keeper stands
        // there mid-goal and the ball 24000 in front of him.
        int line = -dir() * 128000;
        put(keeper, "posX", line);
        put(keeper, "posY", 0);
        Phone.set("Soldier", "ballHolder", null);
        Phone.set("Soldier", "lastToucher", unit(1, 9));
        put(ball, "posX", line + dir() * 24000);
        put(ball, "posY", 0);
        // Kicks the ball at the centre of side 0's own goal line, dir() * -135168.
        Phone.call("Entity", "kickTo", null, new Class[] {int.class, int.class, int.class, int.class},
                new Object[] {new Integer(2), new Integer(-dir() * 135168), new Integer(0), new Integer(1000)});
        long end = System.currentTimeMillis() + 3000;
        // The save shows as the keeper becoming last toucher; a further second checks no goal
        // follows.
        while (Phone.get("Soldier", "lastToucher") != keeper && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("the keeper has it", Phone.get("Soldier", "lastToucher") == keeper);
        Thread.sleep(1000);
        assertEquals("no goal", goals, n(side(1), "score"));
        openPlay();
    }

    /** The replay of a goal: menu 51 for one frame, then 50. */
    static boolean replay() throws Exception {
        int level = Phone.i("GameCanvas", "level");
        return Phone.i("GameCanvas", "screenState") == 2 && (level == 50 || level == 51);
    }

    /**
     * Plays on until the match screen and any goal replay are gone, for at most two minutes.
     */
    @Test
    public void g_fullTimeReachesTheStatisticsScreen() throws Exception {
        start();
        long end = System.currentTimeMillis() + 120000;
        while ((Phone.i("GameCanvas", "screenState") == 4 || replay()) && System.currentTimeMillis() < end) {
            if (Phone.i("GameCanvas", "screenState") != 4) {
                Phone.key(Phone.FIRE); // past the replay of a goal
                continue;
            }
            int tv = Phone.i("GameCanvas", "matchPeriod");
            // In open play, a clock below minute 40 in the first half or 85 in the second is
            // pushed to 44/90 of the time limit, e.g. a 300000 ms limit gives 146666 ms.
            if (ph() == 0 && Phone.i("GameCanvas", "clockMinutes") < (tv == 1 ? 40 : 85)) {
                // the clock on to the last minutes of the half
                Phone.set("GameCanvas", "accumulatedTime", new Long(Phone.i("GameCanvas", "timeLimitMs") * 44L / 90));
            }
            int sub = Phone.i("Battle", "subPhase");
            // FIRE past restarts with the human on the ball and phase 9 with subPhase 2, the
            // whistle state Cup.play taps past after starting set piece 9.
            if (ph() >= 101 || sub == 8 || ph() == 9 && sub == 2) {
                Phone.key(Phone.FIRE);
            }
            Thread.sleep(100);
        }
        // The match must have left in its second period and then reach the statistics (106).
        assertEquals("second half played", 2, Phone.i("GameCanvas", "matchPeriod"));
        assertTrue("statistics", Phone.waitFor("level", 106, 10000));
    }
}

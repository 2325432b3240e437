/*
 * Two menu-driven scenarios run in name order, as the method-order annotation fixes it: a training
 * match that is started, checked for a standing clock and quit through the pause menu; then the
 * tutorial opened from the options, its first message waited for and closed, and the tutorial
 * skipped back to the options.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Training against the keeper; the tutorial from the options: its first message, then skipped. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest {
    @Test
    public void a_trainingAgainstTheKeeperAndQuit() throws Exception {
        Menus.mainMenu();
        Menus.row(4);
        assertTrue("match screen", Phone.waitFor("screenState", 4, 20000));
        assertEquals("training", 2, Phone.i("GameCanvas", "keyState"));
        // FIRE is pressed every 100 ms to get past the lead-in until the battle phase reaches 0,
        // with 30 seconds allowed.
        for (long end = System.currentTimeMillis() + 30000; Phone.i("Battle", "phase") != 0; Thread.sleep(100)) {
            assertTrue("play starts", System.currentTimeMillis() < end);
            Phone.key(Phone.FIRE);
        }
        // In training the clock must not advance: the accumulated time read here has to be
        // unchanged two seconds later.
        int clock = Phone.i("GameCanvas", "accumulatedTime");
        Thread.sleep(2000);
        assertEquals("the clock stands", clock, Phone.i("GameCanvas", "accumulatedTime"));
        Phone.key(Phone.SOFT2);
        assertTrue("pause menu", Phone.waitFor("level", 3, 5000));
        // Three DOWN presses move from the first row to the fourth, quit match, before SOFT1 opens
        // its confirmation.
        for (int row = 0; row < 3; row++) {
            Phone.key(Phone.DOWN); // the short menu: resume, difficulty, options, quit match, exit
        }
        Phone.key(Phone.SOFT1);
        assertTrue("confirm", Phone.waitFor("level", 124, 3000));
        Phone.key(Phone.UP);
        Phone.key(Phone.SOFT1);
        assertTrue("main menu", Phone.waitFor("level", 101, 10000));
    }

    @Test
    public void b_tutorialShowsItsFirstMessageAndIsSkipped() throws Exception {
        Menus.mainMenu();
        Menus.row(6); // options
        assertTrue(Phone.waitFor("level", 120, 3000));
        for (int row = 0; row < 4; row++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        assertTrue("match screen", Phone.waitFor("screenState", 4, 20000));
        assertEquals("tutorial", 6, Phone.i("GameCanvas", "keyState"));
        for (long end = System.currentTimeMillis() + 30000; !((Boolean) Phone.get("Battle", "stageStarted")).booleanValue(); Thread.sleep(100)) {
            assertTrue("first lesson", System.currentTimeMillis() < end);
        }
        assertEquals("the controls", 228, Phone.i("Battle", "stageMessage"));
        // The FIRE that closes the message is sent only once the animation frame passes 4, giving
        // the message box time to be drawn.
        for (long end = System.currentTimeMillis() + 10000; Phone.i("GameCanvas", "animFrame") <= 4; Thread.sleep(100)) {
            assertTrue("its box drawn", System.currentTimeMillis() < end);
        }
        Phone.key(Phone.FIRE);
        for (long end = System.currentTimeMillis() + 5000; Phone.get("Battle", "stageStarted") == Boolean.TRUE; Thread.sleep(100)) {
            assertTrue("closed by 5", System.currentTimeMillis() < end);
        }
        Phone.key(Phone.SOFT1); // skip: back to the options
        assertTrue("options", Phone.waitFor("level", 120, 20000));
    }
}

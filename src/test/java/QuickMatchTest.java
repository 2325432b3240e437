import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: a quick match from the main menu runs from the walk-out into open play. */
public class QuickMatchTest {
    @Test
    public void quickMatchStartsAndPlays() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor("screenState", 9, 60000));
        Phone.key(Phone.DOWN); // sound off
        Phone.key(Phone.SOFT1);
        assertTrue(Phone.waitFor("screenState", 8, 5000));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor("level", 101, 5000));
        Phone.key(Phone.SOFT1); // row 0: quick match
        assertTrue("kit screen", Phone.waitFor("level", 104, 5000));
        Phone.key(Phone.SOFT1);
        assertTrue("match", Phone.waitFor("screenState", 4, 20000));
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && Phone.i("Battle", "phase") != 0) {
            if (Phone.i("GameCanvas", "screenState") != 4) Phone.key(Phone.FIRE);
            Thread.sleep(200);
        }
        System.out.println("phase=" + Phone.i("Battle", "phase") + " screen=" + Phone.i("GameCanvas", "screenState") + " level=" + Phone.i("GameCanvas", "level"));
        assertTrue("open play", Phone.i("Battle", "phase") == 0);
    }
}

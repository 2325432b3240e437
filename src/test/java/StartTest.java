import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: logo and loading, the sound question, the title screen, the main menu. */
public class StartTest {
    @Test
    public void startReachesTheMainMenuWithTheAttractMatchBehind() throws Exception {
        Phone.start();
        assertTrue("sound question", Phone.waitFor("screenState", 9, 60000));
        assertEquals(48 + 1, ((String[]) Phone.get("GameCanvas", "labels2")).length);
        Phone.key(Phone.SOFT1);
        assertTrue("title screen", Phone.waitFor("screenState", 8, 5000));
        Thread.sleep(4000); // the prompt and its key come after 43 frames with sound on
        Phone.key(Phone.FIRE);
        assertTrue("menus", Phone.waitFor("screenState", 2, 5000));
        assertTrue("main menu", Phone.waitFor("level", 101, 5000));
        assertEquals("attract match, both sides CPU", 3, Phone.i("GameCanvas", "keyState"));
    }
}

/*
 * Starts the game from scratch and follows it through loading, the sound question, the title
 * screen and into the main menu, checking on the way that the loaded data is in place and that an
 * all-CPU match runs behind the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Logo and loading, the sound question, the title screen, the main menu. */
public class StartTest {
    @Test
    public void startReachesTheMainMenuWithTheAttractMatchBehind() throws Exception {
        Phone.start();
        assertTrue("sound question", Phone.waitFor("screenState", 9, 60000));
        // what ships was read by the game's own loaders: texts, teams, formations, sprites, sounds
        assertTrue(((String[]) Phone.get("GameCanvas", "texts")).length >= 263);
        String[] teams = (String[]) Phone.get("GameCanvas", "teamShortNames");
        // Team indexes 0 through 48 inclusive are checked, so 49 short names must each be exactly
        // three characters long.
        for (int t = 0; t <= 48; t++) {
            assertEquals(3, teams[t].length());
        }
        assertTrue(Phone.i("GameCanvas", "formCount") > 0);
        assertTrue(((Object[]) Phone.get("Sprite", "sprites"))[1] != null);
        Object[] sounds = (Object[]) Phone.get("GameCanvas", "sounds");
        for (int id = 0; id < 19; id++) {
            assertTrue("clip " + id, sounds[id] != null);
        }
        Phone.key(Phone.SOFT1);
        assertTrue("title screen", Phone.waitFor("screenState", 8, 5000));
        // The loop polls every 100 ms and fails once 20 seconds pass without the canvas counting
        // 43 frames on the title screen; FIRE is pressed only after that.
        for (long end = System.currentTimeMillis() + 20000; Phone.i("GameCanvas", "screenTicks") < 43; Thread.sleep(100)) {
            assertTrue("the prompt and its key come after 43 frames with sound on", System.currentTimeMillis() < end);
        }
        Phone.key(Phone.FIRE);
        assertTrue("menus", Phone.waitFor("screenState", 2, 5000));
        assertTrue("main menu", Phone.waitFor("level", 101, 5000));
        assertEquals("attract match, both sides CPU", 3, Phone.i("GameCanvas", "keyState"));
    }
}

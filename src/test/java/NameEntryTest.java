import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The player's name, entered with multi-tap keys on the cup's "new" path (menu 117). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NameEntryTest {
    static String typed() throws Exception {
        return new String((char[]) Phone.get("GameCanvas", "charBuffer")).replace("\0", "");
    }

    @Test
    public void a_emptiedNameIsRefused() throws Exception {
        Menus.mainMenu();
        Menus.row(2); // cup
        assertTrue("cup type", Phone.waitFor("level", 123, 3000));
        Phone.key(Phone.FIRE);
        assertTrue("new or continue", Phone.waitFor("level", 110, 3000));
        Phone.key(Phone.FIRE); // new
        assertTrue("name entry", Phone.waitFor("level", 117, 3000));
        Phone.key(48 + 2);
        Phone.key(Phone.LEFT); // the first letter can be deleted too
        assertEquals("", typed());
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.FIRE);
        assertEquals(117, Phone.i("GameCanvas", "level"));
    }

    @Test
    public void b_nameTypedDeletedAndAccepted() throws Exception {
        Phone.key(48 + 2);
        Phone.key(48 + 2); // A -> B
        Phone.key(48 + 5); // J replaces B; the first 5 after the centre key in menu 110 is not lost
        assertEquals("J", typed());
        Phone.key(48 + 2);
        Thread.sleep(1500); // the cursor moves on by itself
        Phone.key(48 + 4); // G
        Phone.key(Phone.RIGHT);
        Phone.key(48 + 9);
        Phone.key(48 + 9);
        Phone.key(48 + 9); // W -> X -> Y
        assertEquals("AGY", typed());
        Phone.key(Phone.LEFT); // delete
        assertEquals("AG", typed());
        Phone.key(Phone.FIRE); // centre select accepts here
        assertTrue("match settings", Phone.waitFor("level", 102, 3000));
        assertEquals("AG", Phone.get("GameCanvas", "inputText"));
        Phone.key(Phone.SOFT1);
        assertTrue("team choice", Phone.waitFor("level", 103, 3000));
    }
}

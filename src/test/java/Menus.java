import static org.junit.Assert.assertTrue;

/**
 * The way from the program's start to the main menu (sound off), and on to a friendly, shared by
 * the menu job tests.
 */
final class Menus {
    static void mainMenu() throws Exception {
        Phone.start();
        if (Phone.i("GameCanvas", "screenState") == 2 && Phone.i("GameCanvas", "level") == 101) {
            return;
        }
        assertTrue("sound question", Phone.waitFor("screenState", 9, 60000));
        Phone.key(Phone.DOWN); // sound off
        Phone.key(Phone.SOFT1);
        assertTrue("title", Phone.waitFor("screenState", 8, 5000));
        Phone.key(Phone.FIRE);
        assertTrue("main menu", Phone.waitFor("level", 101, 5000));
    }

    /** Moves the main-menu cursor to a row and confirms it. */
    static void row(int row) throws Exception {
        while (Phone.i("GameCanvas", "selectedIndex") != row) {
            Phone.key((row - Phone.i("GameCanvas", "selectedIndex") + 10) % 10 <= 5 ? Phone.DOWN : Phone.UP);
        }
        Phone.key(Phone.SOFT1);
    }

    /** Main menu to the pre-match menu of a friendly with the first two teams and the default kits. */
    static void friendly(boolean shortest) throws Exception {
        mainMenu();
        row(1);
        assertTrue(Phone.waitFor("level", 102, 3000));
        if (shortest) {
            Phone.key(Phone.LEFT); // length 5 -> 3 min
        }
        Phone.key(Phone.SOFT1);
        assertTrue(Phone.waitFor("level", 103, 3000));
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.SOFT1);
        assertTrue(Phone.waitFor("level", 104, 3000));
        Phone.key(Phone.SOFT1);
        assertTrue(Phone.waitFor("level", 109, 3000));
        Phone.key(Phone.SOFT1);
        assertTrue(Phone.waitFor("level", 108, 3000));
    }
}

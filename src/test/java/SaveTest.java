import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/**
 * A cup and a league are saved after a match and continue from the new/continue screen
 * after the program has exited and started again.
 */
public class SaveTest {
    static String table() throws Exception {
        return Arrays.deepToString((byte[][]) Phone.get("GameCanvas", "cellStats"));
    }

    /** From the statistics after a match to the table: statistics, best player (two views), results. */
    static void toTable() throws Exception {
        for (int k = 0; k < 4; k++) {
            Phone.key(Phone.SOFT1);
        }
        Cup.to(114);
    }

    /** Plays round one, goes to the main menu, exits, starts again and reopens the saved type. */
    static String saveAndReopen(int row, int type) throws Exception {
        Cup.start(row, type);
        Cup.next();
        Cup.play(2, 0);
        toTable();
        String saved = Cup.i("focusIndex") + " " + table();
        Phone.key(Phone.SOFT2);
        Cup.to(101);
        Menus.row(9); // exit, yes
        Phone.key(Phone.UP);
        Phone.key(Phone.SOFT1);
        Thread.sleep(1000);
        assertNull("the game has exited", Phone.get("RealFootball", "instance"));
        Phone.restart();
        Menus.mainMenu();
        Menus.row(row);
        Cup.to(123);
        for (int k = 0; k < type; k++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SOFT1);
        Cup.to(110);
        assertEquals(Cup.i("focusIndex") + " " + table(), saved);
        assertEquals("A", Phone.get("GameCanvas", "inputText"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT1); // continue
        return saved;
    }

    @Test
    public void cupAndLeagueContinue() throws Exception {
        saveAndReopen(2, 2);
        Cup.to(114);
        assertEquals("the player's group is shown", Cup.i("focusIndex") >> 2, Cup.i("selectedIndex"));
        assertEquals("114 116", Cup.next());
        int slot = Cup.i("focusIndex");
        assertEquals("second group round", slot % 4 / 2 == 0 ? slot + 2 : slot - 2, ((int[]) Phone.get("GameCanvas", "matchTeams"))[1]);
        Cup.play(1, 0);
        toTable();
        assertEquals(6, ((byte[][]) Phone.get("GameCanvas", "cellStats"))[slot][1]);
        Phone.key(Phone.SOFT2);
        Cup.to(101);

        saveAndReopen(3, 1);
        assertEquals("last round's results, table, fixtures", "115 114 116", Cup.next());
        assertEquals(2, Cup.i("competitionRound"));
        Cup.play(1, 0);
        Cup.next();
        assertEquals(6, ((byte[][]) Phone.get("GameCanvas", "cellStats"))[Cup.i("focusIndex")][1]);
    }
}

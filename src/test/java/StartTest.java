/*
 * Starts the game and checks that its menu list holds exactly three expected entries, in order.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The first start, in a JVM of its own. */
public class StartTest {

    @Test
    public void titleGivesWayToTheMenu() throws Exception {
        MJ mj = Emulator.midlet();
        // Copies every label into an array so one assertion checks count and order together.
        String[] entries = new String[mj.menuList.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = mj.menuList.getString(i);
        }
        assertArrayEquals(new String[] {"New game", "High scores", "Help"}, entries);
    }
}

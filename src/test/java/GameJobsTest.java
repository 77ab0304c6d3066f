import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameJobsTest {

    @Test
    public void titleGivesWayToTheMenu() throws Exception {
        final MJ mj = Emulator.midlet();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return mj.menuList != null && mj.display.getCurrent() == mj.menuList;
            }
        });
        assertEquals(3, mj.menuList.size());
        assertEquals("New game", mj.menuList.getString(0));
        assertEquals("High scores", mj.menuList.getString(1));
        assertEquals("Help", mj.menuList.getString(2));
    }
}

/*
 * Opens help from main menu entry 1 (state 5) and checks that seven RIGHT presses stop at the last
 * page, 5, and that LEFT steps back. It then checks that FIRE returns to the menu, that reopening
 * starts on page 0, and that the right soft key also returns.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
    @Test
    public void pagesTurnAndFireOrRightSoftKeyReturn() throws Exception {
        GameDriver.title();
        GameDriver.mainMenu(1, 5);
        for (int i = 0; i < 7; i++) GameDriver.press(GameDriver.RIGHT);
        assertEquals(5, GameDriver.getInt("helpPage"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(4, GameDriver.getInt("helpPage"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(2, 2000);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(5, 3000);
        assertEquals("help opens on its first page", 0, GameDriver.getInt("helpPage"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(2, 2000);
    }
}

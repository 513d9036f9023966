/*
 * Opens the main menu (state 2) from the title with the left soft key, then checks that its cursor
 * wraps and that the right soft key leads back to the title (state 1).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void leftSoftKeyOpensTheSixEntryMainMenu() throws Exception {
        GameDriver.title();
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitState(2, 2000);
        GameDriver.press(GameDriver.UP);
        assertEquals(5, GameDriver.getInt("mainMenuIndex"));
        GameDriver.press(GameDriver.DOWN);
        // DOWN wraps entry 5 back to 0, and the '8' key then steps down like DOWN, which gives
        // entry 1.
        GameDriver.press('8');
        assertEquals(1, GameDriver.getInt("mainMenuIndex"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(1, 2000);
    }
}

/*
 * Opens the status screen (state 26) from main menu entry 2. Its first close shows a one-time
 * popup, the next close returns to the main menu, and another RIGHT_SOFT returns to the title. In
 * survival play, STAR then opens the same screen and FIRE returns to play (18).
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatusTest {
    @Test
    public void statusClosesBackToMenuOrPlay() throws Exception {
        GameDriver.title();
        GameDriver.mainMenu(2, 26);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("one-time popup on the first close", (Boolean) GameDriver.get("showMessage"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(2, 2000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(1, 2000);

        GameDriver.playSurvival();
        GameDriver.press(GameDriver.STAR);
        GameDriver.waitState(26, 2000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(18, 2000);
    }
}

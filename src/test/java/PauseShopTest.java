/*
 * From survival play, POUND opens the shop (state 32). The test checks its rules: entry 2 is
 * refused at first, buying with no points shows a popup, a bought move costs one point and opens
 * its trial, and entry 7 goes back to play (state 18).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseShopTest {
    @Test
    public void entryOpensShopFireBuysAndLastEntryResumes() throws Exception {
        GameDriver.playSurvival();

        GameDriver.press(GameDriver.POUND);
        GameDriver.waitState(32, 2000);
        // Choosing entry 2 sets outOfAmmo, and RIGHT_SOFT then leaves that screen.
        GameDriver.choose("shopCursor", 2, 32);
        Thread.sleep(500);
        assertTrue("entry 2 needs entry 1 first", (Boolean) GameDriver.get("outOfAmmo"));
        GameDriver.press(GameDriver.RIGHT_SOFT);

        // Entry 0 leads to state 25, where FIRE tries to buy. With no points a popup shows, and
        // RIGHT_SOFT returns to the shop.
        GameDriver.choose("shopCursor", 0, 25);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("no points: a popup says so", (Boolean) GameDriver.get("showMessage"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(32, 2000);

        // With scores[3] at 2 the purchase goes through: itemCounts[3] becomes 1 and one point is
        // spent, which leaves 1.
        GameDriver.set("scores", 3, 2);
        GameDriver.choose("shopCursor", 0, 25);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(7, 2000);
        assertEquals(1, GameDriver.getInt("itemCounts", 3));
        assertEquals(1, GameDriver.getInt("scores", 3));
        assertEquals("the trial shows the bought move", 1, GameDriver.getInt("selectMenuIndex"));
        // Two RIGHT_SOFT presses leave the trial for state 25, and a third goes back to the shop.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(25, 2000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(32, 2000);
        GameDriver.choose("shopCursor", 7, 32);
        Thread.sleep(500);
        // Entry 7 may first show a popup. If it does, it is dismissed and FIRE confirms before
        // play resumes.
        if ((Boolean) GameDriver.get("showMessage")) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.waitState(18, 2000);
    }
}

/*
 * Checks the reset line of the options screen. Its question (state 4) is wrapped into help lines.
 * The right soft key cancels back to state 3 with progress kept. The left soft key confirms: it
 * zeroes bonusValues[0] and scores[3], returns to the title (state 1) and puts the menu cursor at
 * 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResetDataTest {
    @Test
    public void confirmWipesProgressAndCancelGoesBack() throws Exception {
        GameDriver.title();
        // Nonzero values are planted first, so the zeros after confirming can only come from the
        // wipe.
        GameDriver.set("bonusValues", 0, 4);
        GameDriver.set("scores", 3, 7);
        GameDriver.mainMenu(3, 3);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(4, 2000);
        assertTrue("the question is wrapped", GameDriver.getInt("helpLineCount") > 0);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(3, 2000);
        assertEquals(4, GameDriver.getInt("bonusValues", 0));

        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(4, 2000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitState(1, 2000);
        assertEquals(0, GameDriver.getInt("bonusValues", 0));
        assertEquals(0, GameDriver.getInt("scores", 3));
        assertEquals(0, GameDriver.getInt("mainMenuIndex"));
    }
}

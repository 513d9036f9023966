/*
 * Starts mode 0 from the title and follows the first-run intro (state 15) and the briefing (state
 * 16) into stage 0 of gameMode 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsModeTest {
    @Test
    public void introThenBriefingPagesThenTheStage() throws Exception {
        GameDriver.title();
        GameDriver.startMode(0);
        assertEquals("the intro shows the first time", 15, GameDriver.state());
        int before = GameDriver.getInt("digits", 1);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("a key speeds the intro", before - GameDriver.getInt("digits", 1) >= 20);
        // At most 15 more presses end the intro. The loop stops as soon as the state leaves 15, so
        // a shorter intro does not spend extra presses on the briefing pages.
        for (int i = 0; i < 15 && GameDriver.state() == 15; i++) GameDriver.press(GameDriver.FIRE);
        assertEquals(16, GameDriver.state());
        assertEquals(0, GameDriver.getInt("briefingPage"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.getInt("briefingPage"));
        GameDriver.playFromBriefing();
        assertEquals(10, GameDriver.getInt("gameMode"));
        assertEquals(0, GameDriver.getInt("stage"));
    }
}

/*
 * Lets the player die on stage 1 and follows the game-over path: the fall (101), state 30, FIRE to
 * the retry prompt 31, and the left soft key back to the same stage's briefing. After a second
 * death the right soft key leads to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest {
    @Test
    public void deathFallsToGameOverThenRetryOrExit() throws Exception {
        GameDriver.playStage(1);
        GameDriver.set("health", 0, 1);
        assertTrue("the fall", GameDriver.until(() -> GameDriver.getInt("actionState", 0) == 101, 20000));
        assertEquals(0, GameDriver.getInt("health", 0));
        GameDriver.waitState(30, 10000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(31, 2000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitState(16, 2000);
        assertEquals("retry restarts the stage", 1, GameDriver.getInt("stage"));
        GameDriver.playFromBriefing();
        // Retry refills health. The slack of 200 covers hits taken between the start of play and
        // this read.
        assertEquals(GameDriver.getInt("barValues", 0), GameDriver.getInt("health", 0), 200);

        GameDriver.set("health", 0, 1);
        GameDriver.waitState(30, 20000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(31, 2000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(1, 2000);
    }
}

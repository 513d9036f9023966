/*
 * Clears survival stages by fighting down a last enemy each time. From the start, with 20 enemies
 * to beat, one clear moves survivalLevel and stage to 1 in round 0. After a jump to level and
 * stage 8, a clear starts round 1 at stage 0 with 25 enemies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SurvivalProgressTest {
    @Test
    public void stagesAdvanceAndTheLastStartsTheNextRound() throws Exception {
        GameDriver.playSurvival();
        assertEquals(20, GameDriver.getInt("enemiesLeft", 0));
        clear();
        assertEquals(1, GameDriver.getInt("survivalLevel"));
        assertEquals(1, GameDriver.getInt("stage"));
        assertEquals(0, GameDriver.getInt("survivalRound"));

        GameDriver.set("survivalLevel", 8);
        GameDriver.set("stage", 8);
        clear();
        assertEquals("round 2", 1, GameDriver.getInt("survivalRound"));
        assertEquals(0, GameDriver.getInt("stage"));
        assertEquals("a harder round has more to beat", 25, GameDriver.getInt("enemiesLeft", 0));
    }

    /**
     * Clears one stage: the last enemy goes down, the victory screen (29) shows, FIRE opens the
     * briefing (16), and play starts again.
     */
    private static void clear() throws Exception {
        GameDriver.lastEnemy();
        assertTrue("the last enemy falls", GameDriver.fightToEnd(60000));
        GameDriver.waitState(29, 5000);
        Thread.sleep(1000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(16, 2000);
        GameDriver.playFromBriefing();
    }
}

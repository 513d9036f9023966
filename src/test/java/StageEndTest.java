/*
 * Plays stage 3, reduces it to one last enemy and fights it down. It then checks the end screens
 * (28, then 29) and that the victory was saved: scores[1] in slot 21, scores[0] in slot 2 and 3 in
 * slot 3. FIRE then opens the briefing (16) for stage 4, with bonusValues[0] raised to 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageEndTest {
    @Test
    public void lastEnemyEndsTheStageThenVictoryThenNextBriefingAndSaves() throws Exception {
        GameDriver.playStage(3);
        GameDriver.lastEnemy();
        assertTrue("the last enemy falls", GameDriver.fightToEnd(60000));
        assertTrue("the stage ends", GameDriver.state() == 28 || GameDriver.state() == 29);
        GameDriver.waitState(29, 5000);
        assertTrue("the fallen enemy gave experience", GameDriver.getInt("scores", 1) + GameDriver.getInt("scores", 0) > 1);
        assertEquals("the victory is saved", GameDriver.getInt("scores", 1), GameDriver.saved(21));
        assertEquals(GameDriver.getInt("scores", 0), GameDriver.saved(2));
        assertEquals(3, GameDriver.saved(3));
        Thread.sleep(1000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(16, 2000);
        assertEquals(4, GameDriver.getInt("stage"));
        assertEquals(4, GameDriver.getInt("bonusValues", 0));
        GameDriver.playFromBriefing();
        assertEquals(4, GameDriver.getInt("stage"));
    }
}

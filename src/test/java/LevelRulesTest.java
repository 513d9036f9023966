/*
 * Calls advanceTime on slot 1, and initLimits, by reflection while the game thread is held on the
 * title. It reads the results from scores: level at 0, experience at 1, next threshold at 2 and
 * points at 3. gameMode 10 is played as levels and 20 as survival, as the cases use them.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Experience, level-up thresholds, points and the count of enemies left, as a fall counts them. */
public class LevelRulesTest {
    @Before
    public void pausedOnTheTitle() throws Exception {
        GameDriver.pausedOnTitle();
        GameDriver.set("gameMode", 10);
        GameDriver.set("actionState", 0, 10);
        GameDriver.set("enemiesLeft", 0, 5);
        GameDriver.set("stageFinished", 0);
        GameDriver.set("bossPending", 0);
    }

    @After
    public void resume() throws Exception {
        GameDriver.set("stage", 0);
        GameDriver.set("paused", false);
    }

    @Test
    public void experienceByTypeAndStageCappedAt100() throws Exception {
        level(1, 0, 0);
        // A threshold of 9999 keeps the level from rising, so each difference is the experience
        // gained and nothing else.
        GameDriver.set("scores", 2, 9999);
        assertEquals(5, gain(32, 2, 10));
        assertEquals(6, gain(33, 2, 10));
        assertEquals(20, gain(34, 3, 10));
        assertEquals(78, gain(39, 8, 10));
        GameDriver.set("survivalRound", 12);
        assertEquals("survival counts rounds, capped", 100, gain(39, 0, 20));
        assertEquals("other types give none", 0, gain(20, 2, 10));
    }

    @Test
    public void thresholdRaisesTheLevelCarriesTheRestAndGivesAPoint() throws Exception {
        level(1, 9, 0);
        // Health starts low so that the refill to barValues[0] on level-up can be seen.
        GameDriver.set("health", 0, 10);
        gain(32, 2, 10);
        assertEquals(2, GameDriver.getInt("scores", 0));
        assertEquals("9 + 5 - 10", 4, GameDriver.getInt("scores", 1));
        assertEquals("the next threshold", 30, GameDriver.getInt("scores", 2));
        assertEquals(1, GameDriver.getInt("scores", 3));
        assertEquals("health refills", GameDriver.getInt("barValues", 0), GameDriver.getInt("health", 0));

        // initLimits sets the threshold for level 12, and 289 plus the gain from type 31 on stage
        // 0 passes it. Points already at 99 do not grow.
        level(12, 0, 99);
        GameDriver.set("scores", 1, 289);
        gain(31, 0, 10);
        assertEquals(13, GameDriver.getInt("scores", 0));
        assertEquals(350, GameDriver.getInt("scores", 2));
        assertEquals("points stop at 99", 99, GameDriver.getInt("scores", 3));

        // At level 50, 9998 + 78 passes the threshold, but the level stays and experience goes
        // back to 0.
        level(50, 9998, 0);
        gain(39, 8, 10);
        assertEquals("the level stops at 50", 50, GameDriver.getInt("scores", 0));
        assertEquals("past 50 the experience starts over", 0, GameDriver.getInt("scores", 1));
    }

    @Test
    public void theLastFallEndsPlainStagesAndCallsTheBossOn2And5And8() throws Exception {
        level(1, 0, 0);
        // Each row is mode, stage, expected stageFinished and expected bossPending, for the fall
        // that takes enemiesLeft from 1 to 0.
        int[][] cases = {{10, 1, 1, 0}, {10, 2, 0, 1}, {10, 5, 0, 1}, {10, 8, 0, 1}, {20, 2, 1, 0}};
        for (int[] c : cases) {
            GameDriver.set("stageFinished", 0);
            GameDriver.set("bossPending", 0);
            GameDriver.set("enemiesLeft", 0, 1);
            gain(31, c[1], c[0]);
            assertEquals("mode " + c[0] + " stage " + c[1], c[2], GameDriver.getInt("stageFinished"));
            assertEquals("mode " + c[0] + " stage " + c[1], c[3], GameDriver.getInt("bossPending"));
        }
        // With enemiesLeft already 0, a fall makes no step to 0, so stageFinished stays 0.
        GameDriver.set("enemiesLeft", 0, 0);
        GameDriver.set("stageFinished", 0);
        gain(31, 1, 10);
        assertEquals("only the step to 0 ends the stage", 0, GameDriver.getInt("stageFinished"));
        GameDriver.set("actionState", 0, 101);
        GameDriver.set("enemiesLeft", 0, 3);
        gain(31, 1, 10);
        assertEquals("a fallen player counts nothing", 3, GameDriver.getInt("enemiesLeft", 0));
    }

    private static void level(int level, int experience, int points) throws Exception {
        GameDriver.set("scores", 0, level);
        // initLimits runs after the level is set, so scores[2] is that level's threshold;
        // experience and points are written after it.
        GameDriver.call("initLimits");
        GameDriver.set("scores", 1, experience);
        GameDriver.set("scores", 3, points);
    }

    /** The experience that a fall of the type gives, on the stage, in the mode. */
    private static int gain(int type, int stage, int mode) throws Exception {
        GameDriver.set("gameMode", mode);
        GameDriver.set("stage", stage);
        GameDriver.set("entityTypes", 1, type);
        // Read as a difference, so this is the raw gain only while no level-up takes experience
        // away.
        int before = GameDriver.getInt("scores", 1);
        GameDriver.call("advanceTime", 1);
        return GameDriver.getInt("scores", 1) - before;
    }
}

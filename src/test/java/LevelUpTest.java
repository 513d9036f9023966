import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Plays stage 1 from level 1 with 9 of the 10 experience needed, so the first fall raises the
 * level. It then holds the game and checks the new threshold against thresholds[level - 1], one
 * point per level gained, leftover experience and the health refill.
 */
public class LevelUpTest {
    @Test
    public void experiencePastTheThresholdRaisesTheLevelAndGivesAPoint() throws Exception {
        GameDriver.playStage(1);
        assertEquals(1, GameDriver.getInt("scores", 0));
        assertEquals("level 1 needs 10", 10, GameDriver.getInt("scores", 2));
        GameDriver.set("scores", 1, 9);
        for (int i = 1; i < GameDriver.getInt("count"); i++) GameDriver.set("health", i, 1);
        assertTrue("the level rises", GameDriver.fight(GameDriver.alive(() -> GameDriver.getInt("scores", 0) > 1), 60000));
        // Two that fall at once can raise it twice; hold the game to read one moment.
        GameDriver.hold();
        int level = GameDriver.getInt("scores", 0);
        assertEquals("the next threshold", GameDriver.getInt("thresholds", level - 1), GameDriver.getInt("scores", 2));
        assertEquals("a point for each level", level - 1, GameDriver.getInt("scores", 3));
        assertTrue("experience past the threshold carries", GameDriver.getInt("scores", 1) > 0);
        // The slack of 100 allows for hits taken between the level-up and the hold.
        assertEquals("health refills", GameDriver.getInt("barValues", 0), GameDriver.getInt("health", 0), 100);
    }
}

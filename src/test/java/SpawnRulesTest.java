/*
 * Calls pickSpawnType 200 times per stage for stages 0 to 8, in gameMode 10 and then 20. Every
 * type must lie in 31 to 39. Across the 1800 draws of each mode, exactly 8 distinct types must
 * appear for mode 10 and 9 for mode 20.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SpawnRulesTest {
    @Test
    public void levelsPickTypes31To38AndSurvival31To39() throws Exception {
        GameDriver.pausedOnTitle();
        try {
            for (int mode : new int[] {10, 20}) {
                Set<Integer> seen = new HashSet<Integer>();
                GameDriver.set("gameMode", mode);
                GameDriver.set("enemiesLeft", 0, 99);
                for (int stage = 0; stage <= 8; stage++) {
                    GameDriver.set("stage", stage);
                    for (int n = 0; n < 200; n++) {
                        int type = (Integer) GameDriver.call("pickSpawnType");
                        assertTrue("type " + type, type >= 31 && type <= 39);
                        seen.add(type);
                    }
                }
                assertEquals("mode " + mode, mode == 10 ? 8 : 9, seen.size());
            }
        } finally {
            // Puts stage, mode and pause back even if an assertion fails, so later tests start
            // from the title as usual.
            GameDriver.set("stage", 0);
            GameDriver.set("gameMode", 10);
            GameDriver.set("paused", false);
        }
    }
}

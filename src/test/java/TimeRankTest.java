/*
 * Drives the ending and stage-end states directly through changeState to check the time totals
 * kept in levelData. Slot 7 holds seconds, slot 8 hours and slot 0 the time of the current stage.
 * Slot 9 holds the rank, which is added to scores[3] up to 99.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The play time that stages add up, and the rank that the ending gives for it. */
public class TimeRankTest {
    /**
     * Puts stage, finished, screenState and paused back after each test, so the next one starts
     * from the title.
     */
    @After
    public void backToTitle() throws Exception {
        GameDriver.set("stage", 0);
        GameDriver.set("finished", false);
        GameDriver.set("screenState", 1);
        GameDriver.set("paused", false);
    }

    @Test
    public void rankFallsWithTheTotalTimeAndAddsPoints() throws Exception {
        GameDriver.pausedOnTitle();
        // The rank drops at total-second thresholds of 5000, 6500, 8000, 8500 and 9000, from 5
        // below 5000 down to 0 from 9000 on. Each boundary is tested one second below and exactly
        // at it.
        int[][] cases = {{4999, 5}, {5000, 4}, {6499, 4}, {6500, 3}, {7999, 3}, {8000, 2}, {8499, 2}, {8500, 1},
                {8999, 1}, {9000, 0}};
        for (int[] c : cases) {
            assertEquals(c[0] + " s", c[1], rank(c[0], 0));
        }
        // 1 h plus 1400 s is 5000 s, which gives rank 4.
        assertEquals("hours count 3600 s each", 4, rank(1400, 1));
        // 97 plus the rank 5 that 100 s earns would be 102, so the cap shows.
        GameDriver.set("scores", 3, 97);
        rank(100, 0);
        assertEquals("points stop at 99", 99, GameDriver.getInt("scores", 3));
        // 1 h plus 754 s is 1:12:34, stored as two digits each for hours, minutes and seconds.
        rank(754, 1);
        int[] levelData = (int[]) GameDriver.get("levelData");
        assertEquals("12:34 as digits", "0 1 1 2 3 4", levelData[3] + " " + levelData[4] + " " + levelData[5] + " " + levelData[6] + " "
                + levelData[1] + " " + levelData[2]);
    }

    @Test
    public void stageTimeCarriesIntoHours() throws Exception {
        GameDriver.pausedOnTitle();
        // 3500 + 620 = 4120 s, which carries into 1 h and 520 s. 3000 + 600 = 3600 stays as 3600
        // s, so only a total above 3600 carries.
        assertEquals("3500 + 620", "1 520", time(3500, 620));
        assertEquals("exactly 3600 does not carry", "0 3600", time(3000, 600));
    }

    /**
     * Sets gameMode 10, stage 999 and the given time, then moves to state 16, which computes the
     * rank. It asserts the capped point gain before returning levelData[9].
     */
    private static int rank(int seconds, int hours) throws Exception {
        GameDriver.set("gameMode", 10);
        GameDriver.set("stage", 999);
        GameDriver.set("levelData", 7, seconds);
        GameDriver.set("levelData", 8, hours);
        int points = GameDriver.getInt("scores", 3);
        GameDriver.call("changeState", -1, 16);
        assertEquals(Math.min(99, points + GameDriver.getInt("levelData", 9)), GameDriver.getInt("scores", 3));
        return GameDriver.getInt("levelData", 9);
    }

    /** Ends a stage that took the given time (game over adds it the same way as a victory). */
    private static String time(int before, int stage) throws Exception {
        GameDriver.set("levelData", 7, before);
        GameDriver.set("levelData", 8, 0);
        GameDriver.set("levelData", 0, stage);
        GameDriver.call("changeState", -1, 31);
        assertEquals(0, GameDriver.getInt("levelData", 0));
        return GameDriver.getInt("levelData", 8) + " " + GameDriver.getInt("levelData", 7);
    }
}

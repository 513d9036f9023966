/*
 * Plays stage 8 to its last enemy and checks that the camera pans to the boss (type 25) as it
 * drops to y 74, then comes back to the player. It then fells the boss and follows the ending from
 * state 29 to the stage-999 summary and back to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FinalStageTest {
    @Test
    public void bossArrivesWithThePanThenTheEndingScrollsToTheTitle() throws Exception {
        GameDriver.playStage(8);
        GameDriver.lastEnemy();
        // The condition also accepts a pan that has already begun, in case the boss arrives before
        // a fall is seen.
        assertTrue("the last enemy falls", GameDriver.fight(GameDriver.alive(() -> falling() || pan()), 60000));
        // The boss comes when the fallen one's slot is used again. The camera pans to it unless the
        // player already stands where it lands (x 1010), so the player steps off that spot.
        assertTrue("the camera pans to the boss", GameDriver.until(GameDriver.alive(() -> {
            int x = GameDriver.getInt("posX", 0);
            if (!pan() && Math.abs(x - 1010) < 10) GameDriver.tap(x < 1010 ? GameDriver.LEFT : GameDriver.RIGHT);
            return pan();
        }), 10000));
        final int boss = GameDriver.getInt("activeSlot2", 0);
        assertEquals(25, GameDriver.getInt("entityTypes", boss));
        assertTrue("the boss comes down from above", GameDriver.getInt("posY", boss) < 74);
        final boolean[] landed = {false};
        final int[] x = {0};
        assertTrue("the pan ends", GameDriver.until(GameDriver.alive(() -> {
            landed[0] |= GameDriver.getInt("posY", boss) == 74;
            if (pan()) return false;
            x[0] = GameDriver.getInt("posX", 0);
            return true;
        }), 20000));
        assertTrue("the boss lands during the pan", landed[0]);
        // The player's x is read in the same poll that saw the pan stop, so it is compared with
        // where the camera ended up.
        assertEquals("the camera is back on the player", GameDriver.getInt("scrollTargetX"), x[0]);

        GameDriver.set("health", boss, 1);
        assertTrue("the boss falls", GameDriver.fightToEnd(120000));
        GameDriver.waitState(29, 5000);
        Thread.sleep(1000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(16, 2000);
        // Stage 999 is the ending summary. The completed run sets progress in bonusValues[0] back
        // to 0 and adds one to the count in bonusValues[1].
        assertEquals(999, GameDriver.getInt("stage"));
        assertEquals("progress starts over", 0, GameDriver.getInt("bonusValues", 0));
        assertEquals("one completion", 1, GameDriver.getInt("bonusValues", 1));
        // digits[6] drops as the summary moves up, so two reads 500 ms apart must differ.
        int scroll = GameDriver.getInt("digits", 6);
        Thread.sleep(500);
        assertTrue("the summary scrolls", GameDriver.getInt("digits", 6) < scroll);
        GameDriver.waitState(1, 40000);
    }

    /**
     * A scrollDirection above 0 means the camera is panning by itself.
     */
    private static boolean pan() throws Exception {
        return GameDriver.getInt("scrollDirection") > 0;
    }

    /** Whether an enemy is in its fall (99). */
    private static boolean falling() throws Exception {
        for (int i = 1; i < GameDriver.getInt("count"); i++) {
            if (GameDriver.getInt("actionState", i) == 99) return true;
        }
        return false;
    }
}

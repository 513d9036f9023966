import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemiesTest {
    @Test
    public void enemiesApproachAttackTakeDamageAndFall() throws Exception {
        GameDriver.playStage(0);
        final int count = GameDriver.getInt("count");
        for (int i = 1; i < count; i++) {
            int type = GameDriver.getInt("entityTypes", i);
            assertTrue("slot " + i + " type " + type, type >= 31 && type <= 39);
        }
        final int[] start = new int[count];
        for (int i = 1; i < count; i++) start[i] = distance(i);
        final int left = GameDriver.getInt("energy", 0);
        final boolean[] seen = new boolean[3]; // approached, attacked, hurt
        Thread.sleep(1500);
        GameDriver.fight(() -> {
            for (int i = 1; i < count; i++) {
                seen[0] |= distance(i) <= start[i] - 15;
                seen[2] |= GameDriver.getInt("health", i) < 60;
            }
            seen[1] |= GameDriver.getInt("health", 0) < GameDriver.getInt("barValues", 0);
            return GameDriver.alive(() -> GameDriver.getInt("energy", 0) < left).call();
        }, 60000);
        assertTrue("they approach", seen[0]);
        assertTrue("they attack", seen[1]);
        assertTrue("they take damage", seen[2]);
        assertEquals("one fell, one fewer to beat", left - 1, GameDriver.getInt("energy", 0));
        boolean shown = false;
        for (int n = 0; n < 20 && !shown; n++) {
            Thread.sleep(50);
            int[] energy = (int[]) GameDriver.get("energy");
            shown = energy[1] == energy[0] % 10 && energy[2] == energy[0] / 10 % 10 && energy[0] < left;
        }
        assertTrue("the HUD shows the count left", shown);
        assertTrue("the fallen one earned experience", GameDriver.getInt("scores", 1) > 0);
    }

    /** How far the slot is from the player; rows count three times, as enemies line up first. */
    private static int distance(int slot) throws Exception {
        return Math.abs(GameDriver.getInt("posX", slot) - GameDriver.getInt("posX", 0))
                + 3 * Math.abs(GameDriver.getInt("posY", slot) - GameDriver.getInt("posY", 0));
    }
}

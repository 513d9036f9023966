/*
 * Plays stage 0 with the driver's fighter and polls the canvas to see that enemies close in, hurt
 * the player, lose health and fall. It also checks that each fall lowers enemiesLeft once and
 * shows on the HUD. Slot 0 is the player, and slots 1 to count - 1 hold the stage's enemies.
 */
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
        // Records the starting distance of each slot; an enemy counts as approaching once it is 15
        // closer than this.
        final int[] start = new int[count];
        for (int i = 1; i < count; i++) start[i] = distance(i);
        final int left = GameDriver.getInt("enemiesLeft", 0);
        final boolean[] seen = new boolean[3]; // approached, attacked, hurt
        final boolean[] falling = new boolean[10];
        // An array, so the lambdas below can add to the count.
        final int[] fell = {0};
        Thread.sleep(1500);
        GameDriver.fight(() -> {
            for (int i = 1; i < count; i++) {
                seen[0] |= distance(i) <= start[i] - 15;
                seen[2] |= GameDriver.getInt("health", i) < 60;
            }
            // alive refills the player's health on every poll, so a drop below barValues[0] seen
            // here comes from a hit since the last refill.
            seen[1] |= GameDriver.getInt("health", 0) < GameDriver.getInt("barValues", 0);
            noneFalling(falling, fell);
            return GameDriver.alive(() -> GameDriver.getInt("enemiesLeft", 0) < left && seen[0] && seen[1] && seen[2]).call();
        }, 60000);
        assertTrue("they approach", seen[0]);
        assertTrue("they attack", seen[1]);
        assertTrue("they take damage", seen[2]);
        assertTrue("one falls and is counted", GameDriver.getInt("enemiesLeft", 0) < left);
        // A fall is counted when its slot is used again, so wait until none is between the two.
        assertTrue("each fall ends", GameDriver.until(GameDriver.alive(() -> noneFalling(falling, fell)), 10000));
        assertEquals("one fewer to beat for each that fell", left - fell[0], GameDriver.getInt("enemiesLeft", 0));
        // enemiesLeft[1] and [2] hold the ones and tens digits of [0], so 12 gives 2 and 1. The
        // HUD may change a tick later, so this polls for up to 1 s.
        boolean shown = false;
        for (int n = 0; n < 20 && !shown; n++) {
            Thread.sleep(50);
            int[] enemiesLeft = (int[]) GameDriver.get("enemiesLeft");
            shown = enemiesLeft[1] == enemiesLeft[0] % 10 && enemiesLeft[2] == enemiesLeft[0] / 10 % 10;
        }
        assertTrue("the HUD shows the count left", shown);
        // scores[0] is the level and scores[1] the experience; either one rising shows that a fall
        // was rewarded.
        assertTrue("the fallen earned experience", GameDriver.getInt("scores", 0) > 1 || GameDriver.getInt("scores", 1) > 0);
    }

    /** Counts each slot that enters its fall (99) in fell; returns whether no slot is in it now. */
    private static boolean noneFalling(boolean[] falling, int[] fell) throws Exception {
        boolean none = true;
        for (int i = 1; i < falling.length; i++) {
            boolean now = GameDriver.getInt("actionState", i) == 99;
            // falling[i] keeps the previous poll's state, so a slot is counted once when it enters
            // 99 and not again on each poll while it stays there.
            if (now && !falling[i]) fell[0]++;
            falling[i] = now;
            none &= !now;
        }
        return none;
    }

    /** How far the slot is from the player; rows count three times, as enemies line up first. */
    private static int distance(int slot) throws Exception {
        return Math.abs(GameDriver.getInt("posX", slot) - GameDriver.getInt("posX", 0))
                + 3 * Math.abs(GameDriver.getInt("posY", slot) - GameDriver.getInt("posY", 0));
    }
}

/*
 * Drives damagePlayer, damageEntity, updateRun and pushAway by reflection while the game thread is
 * held on the title, then checks health and actionState. Slot 0 is the player and slots 1 and 2
 * stand for attackers or bodies. screenState is forced to 18 so the rules act as they do in play.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The damage that enemies deal to the player, by type, stage and completed runs. */
public class DamageRulesTest {
    /**
     * Puts the game back on the title and lets its thread run, so the next test in this JVM starts
     * from a known screen.
     */
    @After
    public void backToTitle() throws Exception {
        GameDriver.set("screenState", 1);
        GameDriver.set("paused", false);
    }

    @Test
    public void damageByTypeStageAndCompletions() throws Exception {
        GameDriver.pausedOnTitle();
        GameDriver.set("screenState", 18);
        // Each entry has its own value, so the damage shows which entry a type reads: types 31 to
        // 36 give 11 to 16, which are entries 0 to 5, type minus 31.
        GameDriver.set("typeDamage", new int[] {11, 12, 13, 14, 15, 16, 40, 50});
        assertEquals(80, hit(5, 3, 0, 10));
        assertEquals("capped at 100", 100, hit(5, 9, 0, 10));
        assertEquals(140, hit(6, 2, 1, 10));
        assertEquals(420, hit(6, 2, 4, 10));
        assertEquals("capped at 600", 600, hit(6, 9, 4, 10));
        assertEquals(10, hit(10, 0, 0, 10));
        assertEquals(28, hit(20, 2, 0, 10));
        assertEquals(20, hit(23, 9, 0, 10));
        assertEquals(11, hit(31, 0, 0, 10));
        assertEquals(16, hit(36, 0, 0, 10));
        assertEquals(40, hit(37, 0, 0, 10));
        assertEquals("the strike (601) uses its own value", 50, hit(38, 0, 0, 601));
        assertEquals("type 39 deals three halves", 60, hit(39, 0, 0, 10));
        // 75 is 50 × 3 / 2 and 60 is 40 × 3 / 2, so type 39 scales entry 7 on the strike and entry
        // 6 otherwise.
        assertEquals(75, hit(39, 0, 0, 601));

        GameDriver.set("altitude", 0, 5);
        assertEquals("no damage in the air", 0, hit(31, 0, 0, 10));
        GameDriver.set("altitude", 0, 0);
        GameDriver.set("screenState", 17);
        assertEquals("no damage outside play", 0, hit(31, 0, 0, 10));
        GameDriver.set("screenState", 18);

        // Slot 1 is left as type 31 by the last hit, worth 11, so health 5 would reach -6; the
        // test checks that it stops at 0 and that the fall begins.
        GameDriver.set("health", 0, 5);
        GameDriver.call("damagePlayer", 1);
        assertEquals("health stops at 0", 0, GameDriver.getInt("health", 0));
        assertEquals("and the player falls", 101, GameDriver.getInt("actionState", 0));
        assertEquals("no damage while falling", 0, hit(31, 0, 0, 10));
    }

    @Test
    public void bossesAndEnemiesFallDifferently() throws Exception {
        GameDriver.pausedOnTitle();
        GameDriver.set("entityTypes", 1, 20);
        GameDriver.set("actionState", 1, 910);
        GameDriver.set("health", 1, 30);
        GameDriver.call("damageEntity", 1, 30);
        assertEquals("a boss at 0 enters its defeat", 960, GameDriver.getInt("actionState", 1));
        assertEquals(30, GameDriver.getInt("slotTimer", 1));

        // A type-31 enemy taking 30 on health 10 keeps the negative rest, -20, and stays in action
        // 10, so health alone does not start its fall.
        GameDriver.set("entityTypes", 2, 31);
        GameDriver.set("actionState", 2, 10);
        GameDriver.set("health", 2, 10);
        GameDriver.call("damageEntity", 2, 30);
        assertEquals(-20, GameDriver.getInt("health", 2));
        assertEquals("an enemy falls only once thrown down", 10, GameDriver.getInt("actionState", 2));
    }

    @Test
    public void thrownUnitsHitTheEdgeAndPushOthers() throws Exception {
        GameDriver.pausedOnTitle();
        GameDriver.set("moveDamage", 4, 60);
        GameDriver.set("offsetX", 0);
        GameDriver.set("activeSlot", 1);
        GameDriver.set("entityTypes", 1, 31);
        // Facing 1 at x 2 and facing 2 at x 174, with offsetX 0, put the thrown unit (action 46)
        // against each edge in turn. The hit costs 500 - 380 = 120, which is moveDamage[4] (60)
        // doubled. State and health are reset each round because the hit moves the unit to 42.
        for (int face = 1; face <= 2; face++) {
            GameDriver.set("actionState", 1, 46);
            GameDriver.set("facing", 1, face);
            GameDriver.set("posX", 1, face == 1 ? 2 : 174);
            GameDriver.set("slotTimer", 1, 13);
            GameDriver.set("health", 1, 500);
            GameDriver.call("updateRun");
            assertEquals("an armoured throw into the edge doubles", 380, GameDriver.getInt("health", 1));
            assertEquals(42, GameDriver.getInt("actionState", 1));
        }

        // Both slots stand on the ground in one row, 10 apart, so the boss in slot 2 is within
        // slot 1's push, and its health of 1 lets any damage from the push bring it to 0.
        GameDriver.set("count", 3);
        GameDriver.set("stage", 0);
        for (int slot = 1; slot <= 2; slot++) {
            GameDriver.set("altitude", slot, 0);
            GameDriver.set("posY", slot, 150);
        }
        GameDriver.set("posX", 1, 100);
        GameDriver.set("posX", 2, 110);
        GameDriver.set("entityTypes", 2, 20);
        GameDriver.set("actionState", 2, 910);
        GameDriver.set("health", 2, 1);
        GameDriver.call("pushAway", 1, 130);
        assertEquals("a pushed boss at 0 enters its defeat", 960, GameDriver.getInt("actionState", 2));
    }

    /** Returns the damage that an entity of the type deals to a player standing on the ground. */
    private static int hit(int type, int completions, int stage, int action) throws Exception {
        // A player already in its fall (101) stays there, so the check that no damage lands while
        // falling still holds. Any other state is set to 10 before each hit.
        if (GameDriver.getInt("actionState", 0) != 101) GameDriver.set("actionState", 0, 10);
        GameDriver.set("health", 0, 1000);
        GameDriver.set("entityTypes", 1, type);
        GameDriver.set("actionState", 1, action);
        GameDriver.set("bonusValues", 1, completions);
        GameDriver.set("stage", stage);
        GameDriver.call("damagePlayer", 1);
        return 1000 - GameDriver.getInt("health", 0);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerMovesTest {
    @Test
    public void keysTurnWalkRunAttackAndGatedMovesNeedTheirCondition() throws Exception {
        GameDriver.playStage(0);
        GameDriver.set("paused", true);
        int before = GameDriver.getInt("animTick");
        Thread.sleep(300);
        assertEquals("no tick while paused", before, GameDriver.getInt("animTick"));
        GameDriver.set("paused", false);
        long start = System.currentTimeMillis();
        before = GameDriver.getInt("animTick");
        Thread.sleep(1600);
        int ticks = GameDriver.getInt("animTick") - before;
        long per = (System.currentTimeMillis() - start) / Math.max(1, ticks);
        assertTrue("about 80 ms a tick, was " + per, per >= 70 && per < 130);

        GameDriver.tap('4');
        assertEquals("first press turns", 2, GameDriver.getInt("facing", 0));
        int x = GameDriver.getInt("posX", 0);
        GameDriver.tap(GameDriver.LEFT);
        assertEquals(12, GameDriver.getInt("actionState", 0));
        GameDriver.tap(GameDriver.LEFT);
        assertEquals("a second press runs", 20, GameDriver.getInt("actionState", 0));
        Thread.sleep(600);
        assertTrue("walked left", GameDriver.getInt("posX", 0) < x);

        GameDriver.tap('2');
        assertEquals(12, GameDriver.getInt("actionState", 0));
        Thread.sleep(300);
        GameDriver.tap('5');
        assertEquals(51, GameDriver.getInt("actionState", 0));
        Thread.sleep(400);

        GameDriver.set("barValues", 1, 399);
        GameDriver.tap('1');
        assertTrue("the rage move needs 400 of the meter", GameDriver.getInt("actionState", 0) != 70);
        GameDriver.set("barValues", 1, 1000);
        GameDriver.tap('3');
        assertEquals(70, GameDriver.getInt("actionState", 0));
        assertEquals(600, GameDriver.getInt("barValues", 1));
        Thread.sleep(2000);

        GameDriver.set("itemCounts", 3, 0);
        punchThenDown();
        assertNotEquals("the slide needs skill 3", 53, GameDriver.getInt("actionState", 0));
        Thread.sleep(500);
        GameDriver.set("itemCounts", 3, 1);
        punchThenDown();
        assertEquals(53, GameDriver.getInt("actionState", 0));
        Thread.sleep(600);

        GameDriver.set("itemCounts", 4, 0);
        assertEquals("no grab without skill 4", 60, walkIntoStunnedEnemy());
        Thread.sleep(600);
        GameDriver.set("itemCounts", 4, 1);
        assertEquals("walking into a stunned enemy grabs it", 31, walkIntoStunnedEnemy());
        assertEquals(13, GameDriver.getInt("actionState", 0));
    }

    /** Walks right into enemy 1, stunned (60) just ahead; returns the enemy's state after. */
    private static int walkIntoStunnedEnemy() throws Exception {
        GameDriver.set("facing", 0, 1);
        GameDriver.set("actionState", 0, 10);
        GameDriver.set("posX", 1, GameDriver.getInt("posX", 0) + 12);
        GameDriver.set("posY", 1, GameDriver.getInt("posY", 0));
        GameDriver.set("altitude", 1, 0);
        GameDriver.set("slotTimer", 1, 30);
        GameDriver.set("actionState", 1, 60);
        GameDriver.tap(GameDriver.RIGHT);
        return GameDriver.getInt("actionState", 1);
    }

    /** DOWN during the second punch (52), which lasts four ticks. */
    private static void punchThenDown() throws Exception {
        GameDriver.set("slotTimer", 0, 4);
        GameDriver.set("actionState", 0, 52);
        GameDriver.tap(GameDriver.DOWN);
    }
}

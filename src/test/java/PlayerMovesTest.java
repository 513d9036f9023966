/*
 * Plays stage 0 and checks the tick timing and the player's moves. A tick must last at least
 * sleepDelay, and no tick may pass while paused. Keys turn, walk, run and attack, and the rage
 * move, the slide and the grab are each refused until their meter or skill condition holds. In
 * every per-entity array, slot 0 is the player and slot 1 an enemy. hold() stops ticks, so the
 * state a key sets can be read before a tick moves it on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerMovesTest {
    @Test
    public void keysTurnWalkRunAttackAndGatedMovesNeedTheirCondition() throws Exception {
        GameDriver.playStage(0);
        long start = System.currentTimeMillis();
        int before = GameDriver.getInt("animTick");
        Thread.sleep(1600);
        int ticks = GameDriver.getInt("animTick") - before;
        // Gives milliseconds per tick, averaged over about 1.6 s. max(1, ticks) keeps the division
        // defined if no tick passed.
        long per = (System.currentTimeMillis() - start) / Math.max(1, ticks);
        assertTrue("a tick takes at least the delay init sets, was " + per, per >= GameDriver.getInt("sleepDelay"));

        GameDriver.hold();
        before = GameDriver.getInt("animTick");
        Thread.sleep(300);
        assertEquals("no tick while paused", before, GameDriver.getInt("animTick"));
        // The keys are handled while the game is held, so no tick ends a move before it is read.
        GameDriver.tap('4');
        // The first press only turns the player to facing 2. The next LEFT press walks (12) and
        // the one after that runs (20).
        assertTrue("first press turns", is("facing", 2));
        int x = GameDriver.getInt("posX", 0);
        GameDriver.tap(GameDriver.LEFT);
        assertTrue(is("actionState", 12));
        GameDriver.tap(GameDriver.LEFT);
        assertTrue("a second press runs", is("actionState", 20));
        GameDriver.set("paused", false);
        assertTrue("walked left", GameDriver.until(() -> GameDriver.getInt("posX", 0) < x, 2000));
        Thread.sleep(600);

        GameDriver.hold();
        GameDriver.tap('2');
        assertTrue(is("actionState", 12));
        // With slotTimer[0] at 0, '5' starts the attack state 51.
        GameDriver.set("slotTimer", 0, 0);
        GameDriver.tap('5');
        assertTrue(is("actionState", 51));

        // At 399, one short of 400, the '1' key does not start state 70. At 1000 the '3' key does,
        // and it takes 400, which leaves 600.
        GameDriver.set("barValues", 1, 399);
        GameDriver.tap('1');
        assertTrue("the rage move needs 400 of the meter", GameDriver.getInt("actionState", 0) != 70);
        GameDriver.set("barValues", 1, 1000);
        GameDriver.tap('3');
        assertTrue(is("actionState", 70));
        assertEquals(600, GameDriver.getInt("barValues", 1));

        // Each punchThenDown puts the player in the second punch and presses DOWN. With
        // itemCounts[3] at 0 this only walks (12); with it at 1 the slide (53) starts.
        GameDriver.set("itemCounts", 3, 0);
        punchThenDown();
        assertTrue("the slide needs skill 3", is("actionState", 12));
        GameDriver.set("itemCounts", 3, 1);
        punchThenDown();
        assertTrue(is("actionState", 53));

        // With itemCounts[4] at 0 the enemy is still stunned (60) after 600 ms. With it at 1,
        // walking in grabs the enemy (31) and puts the player in state 13.
        GameDriver.set("itemCounts", 4, 0);
        walkIntoStunnedEnemy();
        Thread.sleep(600);
        assertEquals("no grab without skill 4", 60, GameDriver.getInt("actionState", 1));
        GameDriver.set("itemCounts", 4, 1);
        walkIntoStunnedEnemy();
        assertTrue("walking into a stunned enemy grabs it", GameDriver.until(() -> GameDriver.getInt("actionState", 1) == 31, 2000));
        assertEquals(13, GameDriver.getInt("actionState", 0));
    }

    /** Whether the player's value becomes the given one within 2 s. */
    private static boolean is(String name, int value) throws Exception {
        return GameDriver.until(() -> GameDriver.getInt(name, 0) == value, 2000);
    }

    /** Holds the game, puts enemy 1 stunned (60) just ahead, and walks right into it. */
    private static void walkIntoStunnedEnemy() throws Exception {
        GameDriver.hold();
        GameDriver.set("facing", 0, 1);
        GameDriver.set("actionState", 0, 10);
        // The enemy is placed 12 to the right of the player, on the same posY and at altitude 0,
        // so one RIGHT step reaches it.
        GameDriver.set("posX", 1, GameDriver.getInt("posX", 0) + 12);
        GameDriver.set("posY", 1, GameDriver.getInt("posY", 0));
        GameDriver.set("altitude", 1, 0);
        GameDriver.set("slotTimer", 1, 30);
        GameDriver.set("actionState", 1, 60);
        GameDriver.tap(GameDriver.RIGHT);
        GameDriver.set("paused", false);
    }

    /** DOWN during the second punch (52), which lasts four ticks. */
    private static void punchThenDown() throws Exception {
        // A timer of 4 puts the DOWN press at the start of that punch.
        GameDriver.set("slotTimer", 0, 4);
        GameDriver.set("actionState", 0, 52);
        GameDriver.tap(GameDriver.DOWN);
    }
}

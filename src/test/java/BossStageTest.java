/*
 * Plays stage 2 down to its last enemy, fights until the boss fills activeSlot2[0], and checks
 * that it is type 20 and that the stage goes on while it stands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossStageTest {
    @Test
    public void countAtZeroCallsTheBossAndItsFallEndsTheStage() throws Exception {
        GameDriver.playStage(2);
        GameDriver.lastEnemy();
        assertTrue("the boss is called", GameDriver.fight(GameDriver.alive(() -> GameDriver.getInt("activeSlot2", 0) > 0), 60000));
        int boss = GameDriver.getInt("activeSlot2", 0);
        assertEquals(20, GameDriver.getInt("entityTypes", boss));
        assertTrue("the stage goes on while the boss stands", GameDriver.getInt("stageFinished") == 0 && GameDriver.state() >= 18 && GameDriver.state() <= 20);
        // Health 1 lets a single blow fell the boss, so the driver need not win the whole fight.
        GameDriver.set("health", boss, 1);
        assertTrue("the boss falls", GameDriver.fightToEnd(120000));
        GameDriver.waitState(29, 5000);
    }
}

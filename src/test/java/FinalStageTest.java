import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FinalStageTest {
    @Test
    public void bossArrivesWithThePanThenTheEndingScrollsToTheTitle() throws Exception {
        GameDriver.playStage(8);
        GameDriver.lastEnemy();
        GameDriver.fight(GameDriver.alive(() -> GameDriver.getInt("scrollDirection") > 0), 60000);
        int boss = GameDriver.getInt("activeSlot2", 0);
        assertEquals(25, GameDriver.getInt("entityTypes", boss));
        assertTrue("the boss comes down from above", GameDriver.getInt("posY", boss) < 74);
        boolean landed = false;
        long end = System.currentTimeMillis() + 20000;
        while (!GameDriver.alive(() -> GameDriver.getInt("scrollDirection") == 0).call() && System.currentTimeMillis() < end) {
            landed |= GameDriver.getInt("posY", boss) == 74;
            Thread.sleep(20);
        }
        assertTrue("the boss lands during the pan", landed);
        assertEquals("the pan ends", 0, GameDriver.getInt("scrollDirection"));
        assertEquals(GameDriver.getInt("scrollTargetX"), GameDriver.getInt("posX", 0));

        GameDriver.set("health", boss, 1);
        GameDriver.fightToEnd(120000);
        GameDriver.waitState(29, 5000);
        Thread.sleep(1000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(16, 2000);
        assertEquals(999, GameDriver.getInt("stage"));
        assertEquals("progress starts over", 0, GameDriver.getInt("bonusValues", 0));
        assertEquals("one completion", 1, GameDriver.getInt("bonusValues", 1));
        int scroll = GameDriver.getInt("digits", 6);
        Thread.sleep(500);
        assertTrue("the summary scrolls", GameDriver.getInt("digits", 6) < scroll);
        GameDriver.waitState(1, 40000);
    }
}

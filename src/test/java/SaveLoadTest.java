/*
 * Plants progress and changes the options, then closes the screen so the game saves. It then
 * builds a second BattleCanvas, which goes through loading to the title again and must come up
 * with the same values read back from the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveLoadTest {
    @Test
    public void whatIsSavedIsLoadedWhenTheGameStartsAgain() throws Exception {
        GameDriver.title();
        GameDriver.set("bonusValues", 0, 5);
        GameDriver.set("scores", 3, 7);
        GameDriver.set("itemCounts", 4, 2);
        GameDriver.set("canRetry", false);
        GameDriver.mainMenu(3, 3);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(2, 2000);

        BattleCanvas again = new BattleCanvas();
        again.init((Midlet) MIDletBridge.getCurrentMIDlet());
        GameDriver.use(again);
        // 30 s allows for the full start through logo and loading.
        GameDriver.waitState(1, 30000);
        assertEquals(5, GameDriver.getInt("bonusValues", 0));
        // The stage was never set directly. It comes back as 5, matching the saved bonusValues[0].
        assertEquals(5, GameDriver.getInt("stage"));
        assertEquals(7, GameDriver.getInt("scores", 3));
        assertEquals(2, GameDriver.getInt("itemCounts", 4));
        // These are the volume and sound values left by the LEFT press and the DOWN-then-FIRE
        // toggle made before closing.
        assertEquals(3, GameDriver.getInt("settings", 0));
        assertEquals(0, GameDriver.getInt("settings", 1));
        assertFalse((Boolean) GameDriver.get("canRetry"));
    }
}

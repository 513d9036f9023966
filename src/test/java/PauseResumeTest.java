/*
 * Starts survival play, then shows another Displayable to hide the canvas. The test checks that
 * the game enters state 100 with paused set, and that neither animTick nor enemy 1's posX changes
 * over 600 ms. Showing the canvas again gives state 21, and the right soft key resumes play (state
 * 18).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseResumeTest {
    @Test
    public void hidingPausesAndShowingResumesWhereItWas() throws Exception {
        BattleCanvas canvas = GameDriver.playSurvival();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("Call"));
        GameDriver.waitState(100, 2000);
        assertTrue((Boolean) GameDriver.get("paused"));
        GameDriver.settle();
        int tick = GameDriver.getInt("animTick");
        int x = GameDriver.getInt("posX", 1);
        Thread.sleep(600);
        assertEquals("nothing moves while paused", tick, GameDriver.getInt("animTick"));
        assertEquals(x, GameDriver.getInt("posX", 1));

        display.setCurrent(canvas);
        GameDriver.waitState(21, 2000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(18, 2000);
        // The delta of 40 allows for the ticks that run between resuming and this read.
        assertEquals("the stage goes on", x, GameDriver.getInt("posX", 1), 40);
    }
}

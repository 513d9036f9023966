/*
 * Opens About (main menu entry 4, state 9) from the title and goes back to the main menu with
 * FIRE, then moves the cursor from entry 4 down to exit and checks that the emulator no longer
 * runs Midlet.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class AboutAndExitTest {
    @Test
    public void aboutReturnsAndExitEndsTheMidlet() throws Exception {
        GameDriver.title();
        GameDriver.mainMenu(4, 9);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(2, 2000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(1500);
        assertFalse("the game's MIDlet is no longer running", MIDletBridge.getCurrentMIDlet() instanceof Midlet);
    }
}

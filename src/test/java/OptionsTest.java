/*
 * Opens the options screen as main menu entry 3 (state 3) and checks the volume level in
 * settings[0], the sound switch in settings[1], and that closing the screen saves both so that
 * loadSave brings them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.nokia.mid.sound.Sound;
import org.junit.Test;

public class OptionsTest {
    @Test
    public void volumeAndSoundChangeAndAreSavedOnClose() throws Exception {
        GameDriver.title();
        GameDriver.mainMenu(3, 3);
        // After seven RIGHT presses the level reads 5, and LEFT and STAR together then bring it
        // from 5 down to 3.
        for (int i = 0; i < 7; i++) GameDriver.press(GameDriver.RIGHT);
        assertEquals(5, GameDriver.getInt("settings", 0));
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.STAR);
        assertEquals(3, GameDriver.getInt("settings", 0));

        Sound[] sounds = (Sound[]) GameDriver.get("sounds");
        GameDriver.call("playSound", 2);
        // A getState of 0 is SOUND_PLAYING, so sound 2 is playing before sound is switched off.
        assertEquals(0, sounds[2].getState());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.getInt("settings", 1));
        assertNotEquals("turning sound off stops it", 0, sounds[2].getState());
        GameDriver.call("playSound", 3);
        assertNotEquals("no sound plays while off", 0, sounds[3].getState());

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(2, 2000);
        // Both settings are overwritten before loadSave, so the 3 and 0 asserted next can only
        // come from the record saved when the screen closed.
        GameDriver.set("settings", 0, 0);
        GameDriver.set("settings", 1, 1);
        GameDriver.call("loadSave");
        assertEquals(3, GameDriver.getInt("settings", 0));
        assertEquals(0, GameDriver.getInt("settings", 1));
    }
}

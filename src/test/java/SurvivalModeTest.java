/*
 * Starts mode 1 from the title, which opens the briefing (16) in gameMode 20 with no intro first,
 * and FIRE starts play (18) within 3 s.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SurvivalModeTest {
    @Test
    public void briefingThenTheStage() throws Exception {
        GameDriver.title();
        GameDriver.startMode(1);
        assertEquals(16, GameDriver.state());
        assertEquals(20, GameDriver.getInt("gameMode"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(18, 3000);
    }
}

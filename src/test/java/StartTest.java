/*
 * Starts the game and waits up to 30 s for the title (state 1). It then checks that every loaded
 * text is non-null, that text 0 is "Start", and that backgroundImage2 is loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLogoAndLoadingToTitle() throws Exception {
        GameDriver.start();
        GameDriver.waitState(1, 30000);
        String[] texts = (String[]) GameDriver.get("strings");
        for (int i = 0; i < texts.length; i++) {
            assertNotNull("text " + i, texts[i]);
        }
        assertEquals("Start", texts[0]);
        assertNotNull(GameDriver.get("backgroundImage2"));
    }
}

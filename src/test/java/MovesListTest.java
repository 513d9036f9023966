/*
 * Opens the list of mode 2 (state 8), enters entry 3 to reach its trial (state 7), then checks the
 * way back to the list and the hint popup shown when the list is first closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovesListTest {
    @Test
    public void entriesOpenTheirTrialAndTheHintShowsOnce() throws Exception {
        GameDriver.title();
        GameDriver.startMode(2);
        assertEquals(8, GameDriver.state());
        GameDriver.choose("selectMenuIndex", 3, 7);
        // The trial has put type 31 into entityTypes at index count + 2.
        assertEquals(31, GameDriver.getInt("entityTypes", GameDriver.getInt("count") + 2));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(8, 2000);
        assertEquals(3, GameDriver.getInt("selectMenuIndex"));

        // The first close of the list shows a hint popup. Dismissing it leaves for state 6 and
        // clears canRetry, so the hint is not offered a second time.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("the hint popup shows", (Boolean) GameDriver.get("showMessage"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(6, 2000);
        assertFalse((Boolean) GameDriver.get("showMessage"));
        assertFalse("the hint is shown once", (Boolean) GameDriver.get("canRetry"));
    }
}

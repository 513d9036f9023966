/*
 * Plays survival and opens the in-game menu (21) with the left soft key. It checks that each entry
 * opens its screen and closes back to the menu, that the right soft key resumes play (18), and
 * that the last entry, 4, quits to the title.
 */
import org.junit.Test;

public class InGameMenuTest {
    private static final int RS = GameDriver.RIGHT_SOFT;

    @Test
    public void menuEntriesOpenTheirScreensAndQuitGoesToTitle() throws Exception {
        GameDriver.playSurvival();
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitState(21, 2000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(18, 2000);

        // Entry, its screen, and the keys that close it: status shows a one-time popup first.
        int[][] entries = {{0, 22, RS}, {1, 26, RS, RS}, {2, 3, RS}, {3, 9, GameDriver.FIRE}};
        for (int[] entry : entries) {
            GameDriver.press(GameDriver.LEFT_SOFT);
            GameDriver.waitState(21, 2000);
            // Entries come in rising order, so choose, which only presses DOWN, reaches each one
            // whether the cursor resets or stays on the last entry.
            GameDriver.choose("startMenuIndex", entry[0], entry[1]);
            for (int k = 2; k < entry.length; k++) GameDriver.press(entry[k]);
            GameDriver.waitState(21, 2000);
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.waitState(18, 2000);
        }
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitState(21, 2000);
        GameDriver.choose("startMenuIndex", 4, 1);
    }
}

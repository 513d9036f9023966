import org.junit.Test;

public class InGameMenuTest {
    @Test
    public void menuEntriesOpenTheirScreensAndQuitGoesToTitle() throws Exception {
        GameDriver.playSurvival();
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitState(21, 2000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(18, 2000);

        int[][] entries = {{0, 22}, {1, 26}, {2, 3}, {3, 9}};
        for (int[] entry : entries) {
            GameDriver.press(GameDriver.LEFT_SOFT);
            GameDriver.waitState(21, 2000);
            GameDriver.choose("startMenuIndex", entry[0], entry[1]);
            GameDriver.press(GameDriver.RIGHT_SOFT);
            if (GameDriver.state() != 21) GameDriver.press(GameDriver.RIGHT_SOFT); // status's one-time popup
            if (GameDriver.state() == 9) GameDriver.press(GameDriver.FIRE);
            GameDriver.waitState(21, 2000);
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.waitState(18, 2000);
        }
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitState(21, 2000);
        GameDriver.choose("startMenuIndex", 4, 1);
    }
}

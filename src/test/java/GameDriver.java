import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Midlet the way MicroEmulator does, headless in the test's JVM, and drives the game with
 * the phone's key codes. Each test class runs in a JVM of its own, so each class starts the game
 * once.
 */
final class GameDriver {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int STAR = '*', POUND = '#';

    private static BattleCanvas canvas;

    static BattleCanvas start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet"});
            MIDlet midlet = waitForMidlet();
            long end = System.currentTimeMillis() + 20000;
            while (!(Display.getDisplay(midlet).getCurrent() instanceof BattleCanvas)) {
                if (System.currentTimeMillis() > end) throw new AssertionError("no canvas shown");
                Thread.sleep(20);
            }
            canvas = (BattleCanvas) Display.getDisplay(midlet).getCurrent();
        }
        return canvas;
    }

    private static MIDlet waitForMidlet() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null || !(MIDletBridge.getCurrentMIDlet() instanceof Midlet)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Midlet did not start");
            Thread.sleep(20);
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the game if needed and waits for the title screen. */
    static BattleCanvas title() throws Exception {
        start();
        waitState(1, 30000);
        return canvas;
    }

    /** From the title: opens main menu entry n (0 start .. 5 exit) and waits for its state. */
    static void mainMenu(int entry, int wanted) throws Exception {
        press(LEFT_SOFT);
        waitState(2, 2000);
        choose("mainMenuIndex", entry, wanted);
    }

    /** Moves the menu cursor held in the field down to the entry, presses FIRE, waits for the state. */
    static void choose(String cursor, int entry, int wanted) throws Exception {
        for (int i = 0; i < 10 && getInt(cursor) != entry; i++) press(DOWN);
        press(FIRE);
        waitState(wanted, 3000);
    }

    /** From the title: Start, then mode entry 0 (levels) or 1 (survival), to the briefing. */
    static void startMode(int mode) throws Exception {
        mainMenu(0, 6);
        for (int i = 0; i < 4 && getInt("modeMenuIndex") != mode; i++) press(DOWN);
        press(FIRE);
        long end = System.currentTimeMillis() + 3000;
        while (state() == 6 && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    /** From the briefing: FIRE pages on until the stage is being played (state 18). */
    static void playFromBriefing() throws Exception {
        for (int i = 0; i < 8 && state() == 16; i++) press(FIRE);
        waitState(18, 5000);
    }

    static Object call(String name) throws Exception {
        java.lang.reflect.Method m = BattleCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(canvas);
    }

    static Object call(String name, int arg) throws Exception {
        java.lang.reflect.Method m = BattleCanvas.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return m.invoke(canvas, arg);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then gives the game thread a few ticks. */
    static void press(int key) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(30);
        display().keyReleased(key);
        Thread.sleep(250);
    }

    static int state() throws Exception {
        return getInt("screenState");
    }

    /** Waits until screenState is the given one, pressing nothing. */
    static void waitState(int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != wanted) {
            if (System.currentTimeMillis() > end) throw new AssertionError("state " + state() + ", wanted " + wanted);
            Thread.sleep(20);
        }
    }

    static Field field(String name) throws Exception {
        Field f = BattleCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static int getInt(String name) throws Exception {
        return field(name).getInt(canvas);
    }

    static int getInt(String name, int index) throws Exception {
        return Array.getInt(get(name), index);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    static void set(String name, int index, int value) throws Exception {
        Array.setInt(get(name), index, value);
    }
}

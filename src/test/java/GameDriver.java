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

/*
 * Test harness shared by every test class. It boots the game in MicroEmulator's headless launcher,
 * keeps the BattleCanvas the display shows, and reads and writes that canvas's private fields by
 * reflection. Tests move through screens by sending keys to the emulator's display and by polling
 * screenState. Rules tests instead hold the game thread still and call canvas methods directly.
 * Every helper works on the cached canvas, so start or title must run first.
 */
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
    /**
     * Key codes as the emulated phone reports them: negative numbers for soft keys, fire and
     * arrows, and character codes for * and #.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int STAR = '*', POUND = '#';

    /**
     * Set once by start and kept for the JVM's life; use can point it elsewhere.
     */
    private static BattleCanvas canvas;

    static BattleCanvas start() throws Exception {
        if (canvas == null) {
            // Set before the launcher starts, so AWT runs without a screen.
            System.setProperty("java.awt.headless", "true");
            // The record store lives in memory. The system class loader makes the game's classes
            // the same ones the tests load, so the cast to BattleCanvas and the reflection on it
            // reach the running game.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet"});
            MIDlet midlet = waitForMidlet();
            long end = System.currentTimeMillis() + 20000;
            // The canvas appears only after init, so this polls every 20 ms for up to 20 s.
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
        // Polls every 20 ms until the emulator's current MIDlet is a Midlet, and fails after 20 s.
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

    /** Waits for the title and holds the game thread still there, for the rules tests. */
    static void pausedOnTitle() throws Exception {
        title();
        hold();
    }

    /** Pauses the game as hiding it does, and waits out the tick in progress. */
    static void hold() throws Exception {
        set("paused", true);
        settle();
    }

    /** Waits, for up to 2 s, until no tick has run for 250 ms: the game thread stands still. */
    static void settle() throws Exception {
        int tick = -1;
        // tick starts at -1, so the first round always sleeps. The loop stops once animTick is
        // unchanged across a 250 ms sleep, or after 8 rounds.
        for (int n = 0; n < 8 && tick != getInt("animTick"); n++) {
            tick = getInt("animTick");
            Thread.sleep(250);
        }
    }

    /** Waits until the condition holds, pressing nothing; returns whether it did in time. */
    static boolean until(java.util.concurrent.Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms. A false result after the deadline returns false without another
        // check, and a true one is seen even when millis is 0.
        while (!done.call()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** Moves the menu cursor held in the field down to the entry, presses FIRE, waits for the state. */
    static void choose(String cursor, int entry, int wanted) throws Exception {
        // Presses DOWN at most 10 times. If the cursor never reaches the entry, FIRE picks
        // wherever it rests and waitState then fails.
        for (int i = 0; i < 10 && getInt(cursor) != entry; i++) press(DOWN);
        press(FIRE);
        waitState(wanted, 3000);
    }

    /** From the title: Start, then mode entry 0 (levels) or 1 (survival), to the briefing. */
    static void startMode(int mode) throws Exception {
        mainMenu(0, 6);
        for (int i = 0; i < 4 && getInt("modeMenuIndex") != mode; i++) press(DOWN);
        press(FIRE);
        // Only waits, for up to 3 s, for state 6 to be left; it does not fail if it never is.
        long end = System.currentTimeMillis() + 3000;
        while (state() == 6 && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    /** From the intro or briefing: FIRE pages on until the stage is being played (state 18). */
    static void playFromBriefing() throws Exception {
        for (int i = 0; i < 30 && (state() == 15 || state() == 16); i++) press(FIRE);
        waitState(18, 5000);
    }

    /** Calls a method of the canvas by name, for the rules that the jobs rest on. */
    static Object call(String name, Object... args) throws Exception {
        // Matches by name and argument count only. invoke unboxes the arguments, so plain ints can
        // be passed to int parameters.
        for (java.lang.reflect.Method m : BattleCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Plays as a person would: walks to the boss while one stands, else to the nearest enemy (type
     * above 10), and punches it, until the condition holds or the time runs out. Returns whether
     * the condition held.
     */
    static boolean fight(java.util.concurrent.Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        long ticked = System.currentTimeMillis();
        int tick = getInt("animTick");
        // Fails when animTick stands still for 3 s and names where the game thread is, so a
        // stalled game is not mistaken for a slow fight.
        while (System.currentTimeMillis() < end) {
            if (done.call()) return true;
            if (getInt("animTick") != tick) {
                tick = getInt("animTick");
                ticked = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - ticked > 3000) {
                throw new AssertionError("the game stopped ticking in state " + state() + "; " + gameThread());
            }
            // Outside state 18 nothing is pressed; the loop only polls every 50 ms.
            if (state() != 18) {
                Thread.sleep(50);
                continue;
            }
            int target = -1, best = Integer.MAX_VALUE, count = getInt("count");
            // Scans slots 1 to count + 1 for the nearest one by x that is an enemy type (above 10)
            // and is not in a fall (99) or a boss defeat (960).
            for (int i = 1; i < count + 2; i++) {
                int d = Math.abs(getInt("posX", i) - getInt("posX", 0));
                if (getInt("entityTypes", i) > 10 && getInt("actionState", i) != 99 && getInt("actionState", i) != 960 && d < best) {
                    best = d;
                    target = i;
                }
            }
            int boss = getInt("activeSlot2", 0);
            // A living boss in activeSlot2[0] wins over any nearer enemy.
            if (boss > 0 && getInt("health", boss) > 0 && getInt("entityTypes", boss) > 10) target = boss;
            if (target < 0) {
                tap(RIGHT);
                continue;
            }
            int dx = getInt("posX", target) - getInt("posX", 0), dy = getInt("posY", target) - getInt("posY", 0);
            // Facing 1 is taken as toward the right and 2 as toward the left.
            int toward = dx > 0 ? 1 : 2;
            // Lines up the row first (within 8), then closes to within 30 in x, then turns to face
            // the target, and punches only when all three hold.
            if (Math.abs(dy) > 8) tap(dy > 0 ? DOWN : UP);
            else if (Math.abs(dx) > 30) tap(dx > 0 ? RIGHT : LEFT);
            else if (getInt("facing", 0) != toward) tap(dx > 0 ? RIGHT : LEFT);
            else tap(FIRE);
        }
        return done.call();
    }

    /** A short key press, with the wait of about two game ticks. */
    static void tap(int key) throws InterruptedException {
        key(key, 20, 120);
    }

    /** From the title: survival mode, played from its briefing to state 18. */
    static BattleCanvas playSurvival() throws Exception {
        title();
        startMode(1);
        playFromBriefing();
        return canvas;
    }

    /** From the title: levels mode on the given stage, played from its briefing to state 18. */
    static void playStage(int stage) throws Exception {
        // bonusValues[0] holds the progress that levels mode starts from, so writing it between
        // the title and Start picks the stage.
        title();
        set("bonusValues", 0, stage);
        startMode(0);
        playFromBriefing();
    }

    /** Leaves one enemy to beat and makes the enemies on screen easy to fell. */
    static void lastEnemy() throws Exception {
        set("enemiesLeft", 0, 1);
        // Slots 1 to count - 1 hold the enemies; health 1 lets a single blow fell each one.
        for (int i = 1; i < getInt("count"); i++) set("health", i, 1);
    }

    /** Plays until state 18 and its hit pauses (19, 20) are left, or the time runs out; returns whether they were. */
    static boolean fightToEnd(long millis) throws Exception {
        return fight(alive(() -> state() < 18 || state() > 20), millis);
    }

    /** The condition, checked while the player's health is kept full: for jobs other than dying. */
    static java.util.concurrent.Callable<Boolean> alive(java.util.concurrent.Callable<Boolean> done) {
        return () -> {
            // Skipped while the player falls (101), so a death that a test wants is not undone.
            if (getInt("actionState", 0) != 101) set("health", 0, getInt("barValues", 0));
            return done.call();
        };
    }

    /** Reads int number slot of the save record, as saveGame lays it out. */
    static int saved(int slot) throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("dataHulk", false);
        try {
            byte[] data = store.getRecord(1);
            // Each slot is one 4-byte big-endian int in record 1, so slot n starts at byte 4n.
            return new java.io.DataInputStream(new java.io.ByteArrayInputStream(data, slot * 4, 4)).readInt();
        } finally {
            store.closeRecordStore();
        }
    }

    /** Points the driver at another canvas, as when the game starts again. */
    static void use(BattleCanvas other) {
        canvas = other;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then gives the game thread a few ticks. */
    static void press(int key) throws InterruptedException {
        key(key, 30, 250);
    }

    private static void key(int key, long held, long after) throws InterruptedException {
        // Keys go through the emulator's display, so they reach the canvas the way the phone's
        // keypad would send them.
        display().keyPressed(key);
        Thread.sleep(held);
        display().keyReleased(key);
        Thread.sleep(after);
    }

    /** The flag that freezes the game loop, and where the game thread stands, for a failure's message. */
    private static String gameThread() throws Exception {
        Thread game = (Thread) get("gameThread");
        // Shows the game thread's top frame, or that it ended, so a stuck wait points to where the
        // loop stands.
        return "changing " + get("changing") + ", game thread " + (game.isAlive() ? "at " + game.getStackTrace()[0] : "ended");
    }

    static int state() throws Exception {
        return getInt("screenState");
    }

    /** Waits until screenState is the given one, pressing nothing. */
    static void waitState(int wanted, long millis) throws Exception {
        if (!until(() -> state() == wanted, millis)) {
            throw new AssertionError("state " + state() + ", wanted " + wanted + "; " + gameThread());
        }
    }

    static Field field(String name) throws Exception {
        // getDeclaredField reaches only fields declared in BattleCanvas itself, including private
        // ones, and not inherited fields.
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
        // Array.getInt reads one element of an int array field and throws if the index is out of
        // range.
        return Array.getInt(get(name), index);
    }

    static void set(String name, Object value) throws Exception {
        // Field.set unboxes an Integer or Boolean into an int or boolean field.
        field(name).set(canvas, value);
    }

    static void set(String name, int index, int value) throws Exception {
        Array.setInt(get(name), index, value);
    }
}

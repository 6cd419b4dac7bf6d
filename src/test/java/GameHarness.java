import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator (headless) and lets a test press keys and read the
 * game's state. The MIDlet's classes come from MicroEmulator's own class loader, so the game is
 * reached through the MIDlet instance's class loader.
 */
final class GameHarness {
    /**
     * Negative key codes, passed unchanged to the display's keyPressed and keyReleased.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Application properties a test sets, as a .jad would. */
    final Map<String, String> properties = new HashMap<>();
    /** URLs the game asked the platform to open. */
    final List<String> platformRequests = new ArrayList<>();
    MIDlet midlet;
    Class<?> game;

    /** Starts the game; fileStore keeps the record store in files under user.home between starts. */
    static GameHarness start(boolean fileStore, Map<String, String> properties) throws Exception {
        GameHarness h = new GameHarness();
        if (properties != null) {
            h.properties.putAll(properties);
        }
        // A MIDlet left on the bridge by an earlier start in this JVM must not be taken for the
        // new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(fileStore ? new String[]{"--rms", "file", "GameMidlet"} : new String[]{"GameMidlet"});
        long end = System.currentTimeMillis() + 10_000;
        // Polls every 20 ms for up to 10 s until a MIDlet other than the earlier one is current.
        while ((h.midlet = MIDletBridge.getCurrentMIDlet()) == null || h.midlet == before) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        // The real emulator, captured before the proxy replaces it, so calls the recorder does not
        // handle reach it rather than looping back into the proxy.
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        InvocationHandler recorder = (proxy, method, args) -> {
            if (method.getName().equals("platformRequest")) {
                h.platformRequests.add((String) args[0]);
                // Recorded, not opened. False tells the game it need not exit for the request to
                // go ahead.
                return Boolean.FALSE;
            }
            // containsKey, not a null check: a property a test sets to "" still overrides the real
            // one.
            if (method.getName().equals("getAppProperty") && h.properties.containsKey(args[0])) {
                return h.properties.get(args[0]);
            }
            return method.invoke(host, args);
        };
        // From here on, the game's platformRequest and getAppProperty calls go through the
        // recorder.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                GameHarness.class.getClassLoader(), new Class<?>[]{MicroEmulator.class}, recorder));
        // GameHarness's own loader would give a separate GameScreen class with its own static
        // fields, so the game would not see changes made through it.
        h.game = h.midlet.getClass().getClassLoader().loadClass("GameScreen");
        return h;
    }

    static GameHarness start() throws Exception {
        return start(false, null);
    }

    /**
     * GameScreen's state is static, so fields are read with no instance.
     */
    Object get(String name) {
        return field(game, name, null);
    }

    /** A field of an object of the game's classes (on null: a static field of c). */
    static Object field(Class<?> c, String name, Object on) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(on);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        try {
            Field f = game.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Any boxed number field (byte, short, int, long) comes back as an int.
     */
    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean b(String name) {
        return (Boolean) get(name);
    }

    /**
     * Takes the first static method with that name and argument count; overloads with the same
     * count are not told apart by type.
     */
    Object call(String method, Object... args) {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + method);
    }

    /** The options and progress the game keeps for the record store ropt. */
    byte[] options() {
        return (byte[]) get("saveData");
    }

    /** ropt as saved in the record store. */
    byte[] savedOptions() {
        return (byte[]) call("readRecord", "ropt");
    }

    /**
     * Presses a key and waits until the game has taken it. Keys pressed before the game loop's
     * next frame can be dropped (resetKeyState after showMenu and after initLevel), so it first
     * waits for the frame counter to move on; the MIDlet may end while the key is down.
     */
    void press(int key) throws InterruptedException {
        hold(key, 60);
        Thread.sleep(40);
    }

    /** Presses a key and waits for its result. */
    void press(int key, BooleanSupplier done) throws InterruptedException {
        press(key);
        waitFor("the result of key " + key, done);
    }

    /** Presses the key again (at most 30 times) until the game is in the state wanted. */
    void pressUntil(int key, String what, BooleanSupplier done) throws InterruptedException {
        // The state is checked before each press, so no press is sent once it holds. The short 250
        // ms wait lets a dropped key be pressed again soon.
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            press(key);
            try {
                waitFor(what, done, 250);
            } catch (AssertionError e) {
                // not yet: press again
            }
        }
        // Throws if 30 presses have not reached the state.
        waitFor(what, done, 1000);
    }

    void hold(int key, int millis) throws InterruptedException {
        // A key pressed before the loop's next frame can be reset and lost.
        nextFrame();
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        Thread.sleep(millis);
        try {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        } catch (NullPointerException ended) {
            // the MIDlet ended on the key press
        }
        // the next key waits until the game has taken this one's release too
        waitFor("the game to take key " + key, () -> i("keyQueueLength") == 0 || !threadRunning());
        // Keeps the next press apart from this release even after the queue has emptied.
        Thread.sleep(100);
    }

    /**
     * Waits for the game loop's next frame (frameNumber, the frame counter, moves on), unless the
     * loop is not running frames: ended, hidden, or idle in the menu waiting on its lock for a key.
     */
    void nextFrame() throws InterruptedException {
        int frame = i("frameNumber");
        // The other checks stop a stopped or hidden loop, or the idle menu, from stalling every
        // press for 15 s.
        poll("the next frame", () -> i("frameNumber") != frame || !threadRunning() || b("hidden") || idle(), 15_000);
    }

    private boolean idle() {
        Thread t = (Thread) get("thread");
        // With no game thread there is no stack, so it does not count as idle.
        StackTraceElement[] stack = t == null ? new StackTraceElement[0] : t.getStackTrace();
        // Only the top three frames count. Object.wait is native, so a waiting thread shows it on
        // top, and a wait deeper in a frame's own calls is not taken as idle.
        for (int k = 0; k < stack.length && k < 3; k++) {
            if (stack[k].getClassName().equals("java.lang.Object") && stack[k].getMethodName().startsWith("wait")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The highlighted row of the menu list. Paint sets currentItem to each row in turn while it
     * measures the menu, so it is read between two paints (paintDone: no paint running).
     */
    int currentItem() {
        long end = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < end) {
            int at = i("currentItem");
            // Accepted only if no paint was running before or after the read and the value did not
            // change between the two reads.
            if (b("paintDone") && i("currentItem") == at && b("paintDone")) {
                return at;
            }
            // Yields instead of sleeping, so the short gaps between paints are not missed.
            Thread.yield();
        }
        throw new AssertionError("no paint-free moment to read currentItem");
    }

    /** The menu item (its id in pageItems) that is highlighted. */
    int highlightedItem() {
        return ((int[]) get("pageItems"))[currentItem()];
    }

    /** Moves the highlight down onto the item, as a user would. */
    void select(int item) throws InterruptedException {
        // At most itemCount presses, so an item that is never highlighted fails the assert below
        // instead of looping. Rows above the highlight are reached only through the list wrapping
        // round.
        for (int n = i("itemCount"); n > 0 && highlightedItem() != item; n--) {
            int at = currentItem();
            // Each DOWN waits for the highlight to move, so the next press is not sent while this
            // one is pending.
            press(DOWN, () -> currentItem() != at);
        }
        assertEquals(item, highlightedItem());
    }

    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, condition, 15_000);
    }

    /**
     * Waits for the condition, then for the game loop's next frame: the game thread may still be
     * in the frame that made it true (a screen is set before its text is laid out and saved).
     */
    void waitFor(String what, BooleanSupplier condition, int millis) throws InterruptedException {
        poll(what, condition, millis);
        nextFrame();
    }

    private void poll(String what, BooleanSupplier condition, int millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    boolean threadRunning() {
        Thread t = (Thread) get("thread");
        return t != null && t.isAlive();
    }

    /** The menu page on top of the menu stack, -1 when no page is open. */
    int page() {
        int depth = i("menuDepth");
        return depth < 0 ? -1 : ((int[]) get("menuStack"))[depth];
    }

    /** True on the main menu with its items laid out. */
    boolean inMainMenu() {
        // Page 0 is set before its items are laid out, so itemCount > 0 is needed as well.
        return !b("startupScreensActive") && page() == 0 && i("itemCount") > 0;
    }

    /**
     * Sets ropt bytes (offset, value pairs) at the sound prompt, answers it (yes or no), skips the
     * logos and title with FIRE and waits until the main menu is up.
     */
    void toMainMenu(boolean sound, int... offsetValue) throws InterruptedException {
        waitFor("the sound prompt", () -> b("confirmBoxOpen"));
        // Values go in pairs, so an odd count throws; (byte) keeps only the low eight bits, e.g.
        // 200 becomes -56.
        for (int k = 0; k < offsetValue.length; k += 2) {
            options()[offsetValue[k]] = (byte) offsetValue[k + 1];
        }
        // The left soft key answers yes to sound and the right one no.
        press(sound ? LEFT_SOFT : RIGHT_SOFT, () -> b("introStarted") && !b("confirmBoxOpen"));
        // FIRE is pressed again and again, once for each logo or title screen, until the main menu
        // has its items.
        pressUntil(FIRE, "the main menu", this::inMainMenu);
    }

    /** Ends the MIDlet, unless it has ended already (the game thread starts with the MIDlet). */
    void stop() throws Exception {
        if (!threadRunning()) {
            return;
        }
        // Taken before destroyApp, so the join waits on this thread whatever destroyApp does to
        // the field.
        Thread t = (Thread) get("thread");
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        if (t != null) {
            // Waits up to 12 s so the next test's MIDlet does not start while this game thread is
            // still running.
            t.join(12_000);
        }
    }
}

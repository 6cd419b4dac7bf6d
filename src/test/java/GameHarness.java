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
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(fileStore ? new String[]{"--rms", "file", "GameMidlet"} : new String[]{"GameMidlet"});
        long end = System.currentTimeMillis() + 10_000;
        while ((h.midlet = MIDletBridge.getCurrentMIDlet()) == null || h.midlet == before) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        InvocationHandler recorder = (proxy, method, args) -> {
            if (method.getName().equals("platformRequest")) {
                h.platformRequests.add((String) args[0]);
                return Boolean.FALSE;
            }
            if (method.getName().equals("getAppProperty") && h.properties.containsKey(args[0])) {
                return h.properties.get(args[0]);
            }
            return method.invoke(host, args);
        };
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                GameHarness.class.getClassLoader(), new Class<?>[]{MicroEmulator.class}, recorder));
        h.game = h.midlet.getClass().getClassLoader().loadClass("GameScreen");
        return h;
    }

    static GameHarness start() throws Exception {
        return start(false, null);
    }

    Object get(String name) {
        try {
            Field f = game.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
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

    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean b(String name) {
        return (Boolean) get(name);
    }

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

    void press(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        Thread.sleep(60);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        Thread.sleep(140);
    }

    void hold(int key, int millis) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        Thread.sleep(100);
    }

    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, condition, 15_000);
    }

    void waitFor(String what, BooleanSupplier condition, int millis) throws InterruptedException {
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
        int depth = i("activeBtn");
        return depth < 0 ? -1 : ((int[]) get("levelCounts"))[depth];
    }

    /** Answers the sound prompt (yes or no) and waits until the main menu is up. */
    void toMainMenu(boolean sound) throws InterruptedException {
        waitFor("the sound prompt", () -> b("dragging"));
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("the title", () -> i("introStep") == 2, 20_000);
        press(FIRE);
        waitFor("the main menu", () -> !b("dialogOpen") && page() == 0 && i("itemCount") > 0);
    }

    void stop() throws Exception {
        Thread t = (Thread) get("thread");
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        if (t != null) {
            t.join(12_000);
        }
    }
}

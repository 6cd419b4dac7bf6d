import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 4: main menu and list pages, sound prompt and volume, exit, reset progress, more games. */
public class MenusTest {
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, OK = GameHarness.FIRE, BACK = GameHarness.RIGHT_SOFT, YES = GameHarness.LEFT_SOFT;

    @Test
    public void listPagesMoveWrapSkipOpenAndGoBack() throws Exception {
        GameHarness g = GameHarness.start(false, Collections.singletonMap("X-Mrg-GMG-URL", ""));
        try {
            toMenu(g, false);
            assertArrayEquals("empty URL: no More games", new int[]{1, 2, 4, 17, 18, 7, 5}, items(g));
            press(g, UP, () -> cur(g) == 6);
            press(g, DOWN, () -> cur(g) == 0);
            ((short[]) g.get("dataTable"))[2437 + 2 * 4 + 2] = 1; // item 2 disabled
            press(g, DOWN, () -> cur(g) == 2);
            press(g, UP, () -> cur(g) == 0);
            press(g, DOWN, () -> cur(g) == 2);
            press(g, OK, () -> g.page() == 3);
            press(g, BACK, () -> g.page() == 0);
            assertEquals("highlight kept", 4, item(g));
            press(g, BACK, () -> g.b("dragging"));
            assertEquals("asks to exit", 5, g.i("columns"));
            press(g, BACK, () -> !g.b("dragging"));
            assertTrue(g.threadRunning());
            assertEquals(4, item(g));
        } finally {
            end(g);
        }
    }

    @Test
    public void backOnThePauseMenuResumesTheGame() throws Exception {
        GameHarness g = GameHarness.start();
        try {
            toMenu(g, false);
            press(g, OK, () -> g.page() == 13);
            select(g, 10); // Continue
            press(g, OK, () -> g.b("gameActive") && g.i("crackSpread") >= 0);
            nextFrame(g);
            press(g, BACK, () -> !g.b("gameActive") && g.page() == 2);
            assertArrayEquals(new int[]{9, 2, 18, 7, 17, 5}, items(g));
            press(g, BACK, () -> g.b("gameActive"));
        } finally {
            end(g);
        }
    }

    @Test
    public void soundPromptYesUsesTheVolumeSavedBeforeARestart() throws Exception {
        File home = new File(System.getProperty("user.home"));
        assertTrue("user.home must be target/home", home.getPath().endsWith("target" + File.separator + "home"));
        File[] old = home.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            delete(old[i]);
        }
        GameHarness first = GameHarness.start(true, null);
        try {
            toMenu(first, false);
            assertEquals(0, first.options()[0]);
            assertEquals(0, first.options()[1]);
            select(first, 18);
            press(first, RIGHT, () -> first.options()[1] == 8);
            first.options()[2] = 7; // unused byte, changed in memory only: the exit must save it
            exitByMenu(first);
        } finally {
            end(first);
        }
        GameHarness g = GameHarness.start(true, null);
        try {
            g.waitFor("the sound prompt", () -> g.b("dragging"));
            assertEquals("sound off until the prompt", 0, g.options()[0]);
            byte[] saved = record(g);
            assertEquals(1, saved[0]);
            assertEquals(8, saved[1]);
            assertEquals("saved on exit", 7, saved[2]);
            toMenu(g, true);
            assertEquals(1, g.options()[0]);
            assertEquals(8, g.options()[1]);
        } finally {
            end(g);
        }
    }

    @Test
    public void volumeItemTogglesStepsWrapsSavesAndMutes() throws Exception {
        GameHarness g = GameHarness.start();
        try {
            toMenu(g, true);
            assertEquals("no saved volume: 40", 40, g.options()[1]);
            select(g, 18);
            assertTrue("the move sound plays", playing(g));
            press(g, OK, () -> g.options()[1] == 0);
            assertEquals(0, g.options()[0]);
            assertFalse("muting stops the sound", playing(g));
            assertEquals(0, record(g)[1]);
            press(g, OK, () -> g.options()[1] == 64);
            press(g, RIGHT, () -> g.options()[1] == 0);
            press(g, RIGHT, () -> g.options()[1] == 8);
            press(g, LEFT, () -> g.options()[1] == 0);
            press(g, LEFT, () -> g.options()[1] == 64);
            assertEquals(1, g.options()[0]);
            byte[] saved = record(g);
            assertEquals(1, saved[0]);
            assertEquals(64, saved[1]);
        } finally {
            end(g);
        }
    }

    @Test
    public void exitAsksNoKeepsAllYesEndsTheMidlet() throws Exception {
        GameHarness g = GameHarness.start();
        try {
            toMenu(g, false);
            assertFalse("no URL: no More games", Arrays.toString(items(g)).contains("14"));
            press(g, UP, () -> item(g) == 5);
            byte[] before = g.options().clone();
            press(g, OK, () -> g.b("dragging"));
            press(g, BACK, () -> !g.b("dragging"));
            assertEquals(5, item(g));
            assertArrayEquals(before, g.options());
            assertTrue(g.threadRunning());
            exitByMenu(g);
        } finally {
            end(g);
        }
    }

    @Test
    public void resetProgressClearsProgressKeepsSoundAndReplaysTheIntro() throws Exception {
        GameHarness g = GameHarness.start();
        try {
            toMenu(g, true);
            byte[] o = g.options();
            for (int i = 4; i < 176; i++) {
                o[i] = (byte) (1 + i % 5); // as after play: intro seen, progress made
            }
            byte[] before = o.clone();
            press(g, OK, () -> g.page() == 13);
            press(g, UP, () -> item(g) == 8);
            press(g, OK, () -> g.b("dragging"));
            assertEquals(((String[]) g.get("strings"))[117], g.get("message"));
            press(g, BACK, () -> !g.b("dragging"));
            assertArrayEquals("No changes nothing", before, g.options());
            press(g, OK, () -> g.b("dragging"));
            press(g, YES, () -> !g.b("dragging"));
            byte[] expected = new byte[176];
            expected[0] = 1;
            expected[1] = 40;
            expected[3] = 1;
            expected[4] = 1;
            expected[40] = 3;
            expected[2] = before[2]; // unused bytes, kept
            expected[10] = before[10];
            assertArrayEquals(expected, g.options());
            assertArrayEquals("saved", expected, record(g));
            press(g, DOWN, () -> item(g) == 0);
            press(g, OK, () -> g.page() == 6); // the intro story
        } finally {
            end(g);
        }
    }

    @Test
    public void moreGamesIsShownWithTheUrlAndRequestsIt() throws Exception {
        String url = "http://example.com/games";
        GameHarness g = GameHarness.start(false, Collections.singletonMap("X-Mrg-GMG-URL", url));
        try {
            toMenu(g, false);
            select(g, 14);
            press(g, OK, () -> !g.platformRequests.isEmpty());
            assertEquals(Collections.singletonList(url), g.platformRequests);
        } finally {
            end(g);
        }
    }

    // Answers the sound prompt, skips logos and title with OK, waits for the main menu.
    private static void toMenu(GameHarness g, boolean sound) throws Exception {
        g.waitFor("the sound prompt", () -> g.b("dragging"));
        nextFrame(g);
        press(g, sound ? YES : BACK, () -> g.b("confirmPending") && !g.b("dragging"), 15_000);
        press(g, OK, () -> !g.b("dialogOpen") && g.page() == 0 && g.i("itemCount") > 0, 15_000);
        nextFrame(g);
    }

    // Keys pressed before the game loop's next frame can be dropped (resetKeyState after
    // showMenu and after initLevel): waits for the frame counter to move on.
    private static void nextFrame(GameHarness g) throws Exception {
        int frame = g.i("scrollX");
        g.waitFor("the next frame", () -> g.i("scrollX") != frame);
    }

    // Presses a key (the MIDlet may end while it is down) and waits for its result.
    private static void press(GameHarness g, int key, BooleanSupplier done) throws Exception {
        press(g, key, done, 5_000);
    }

    private static void press(GameHarness g, int key, BooleanSupplier done, int millis) throws Exception {
        MIDletBridge.getMIDletAccess(g.midlet).getDisplayAccess().keyPressed(key);
        Thread.sleep(60);
        try {
            MIDletBridge.getMIDletAccess(g.midlet).getDisplayAccess().keyReleased(key);
        } catch (NullPointerException ended) {
            // the MIDlet ended on the key press
        }
        // the next key waits until the game has taken this one's release too
        g.waitFor("the result of key " + key, () -> done.getAsBoolean() && (g.i("elapsed") == 0 || !g.threadRunning()), millis);
    }

    private static void exitByMenu(GameHarness g) throws Exception {
        select(g, 5);
        press(g, OK, () -> g.b("dragging"));
        press(g, OK, () -> !g.threadRunning());
        g.waitFor("destroyApp and notifyDestroyed",
                () -> field(g.midlet.getClass(), "display", null) == null && MIDletBridge.getMIDletContext(g.midlet) == null);
    }

    private static void end(GameHarness g) throws Exception {
        if (g.threadRunning()) {
            g.stop();
        }
    }

    private static int[] items(GameHarness g) {
        return Arrays.copyOf((int[]) g.get("bonusSlots"), g.i("itemCount"));
    }

    private static int item(GameHarness g) {
        return ((int[]) g.get("bonusSlots"))[cur(g)];
    }

    // The highlight; paint sets currentItem to each row in turn while it measures the menu, so
    // it is read between two paints (inputLocked: no paint running).
    private static int cur(GameHarness g) {
        while (true) {
            int at = g.i("currentItem");
            if (g.b("inputLocked") && g.i("currentItem") == at && g.b("inputLocked")) {
                return at;
            }
            Thread.yield();
        }
    }

    private static void select(GameHarness g, int item) throws Exception {
        for (int n = g.i("itemCount"); n > 0 && item(g) != item; n--) {
            int at = cur(g);
            press(g, DOWN, () -> cur(g) != at);
        }
        assertEquals(item, item(g));
    }

    private static byte[] record(GameHarness g) {
        return (byte[]) g.call("readRecord", "ropt");
    }

    private static boolean playing(GameHarness g) {
        for (Object s : (Object[]) g.get("sounds")) {
            if (s != null && (Boolean) field(s.getClass(), "playing", s)) {
                return true;
            }
        }
        return false;
    }

    private static Object field(Class<?> c, String name, Object on) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(on);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }
}

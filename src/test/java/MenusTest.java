/*
 * Checks the menus of the emulated game: cursor movement and wrapping over a disabled item,
 * opening and leaving pages, the exit and reset-progress confirm boxes, the volume and toggle
 * items, the sound prompt across a restart, and the More games item. Several tests patch the
 * game's tables in memory (dataTable, the ropt bytes) before pressing keys, then compare the
 * in-memory ropt with the record-store copy to tell what was saved. Each test ends the MIDlet in a
 * finally block, as there is no @After hook.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Main menu and list pages, sound prompt and volume, exit, reset progress, more games. */
public class MenusTest {
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, OK = GameHarness.FIRE, BACK = GameHarness.RIGHT_SOFT, YES = GameHarness.LEFT_SOFT;

    @Test
    public void listPagesMoveWrapSkipOpenAndGoBack() throws Exception {
        GameHarness g = GameHarness.start(false, Collections.singletonMap("X-Mrg-GMG-URL", ""));
        try {
            g.toMainMenu(false);
            assertArrayEquals("empty URL: no More games", new int[]{1, 2, 4, 17, 18, 7, 5}, items(g));
            // UP from row 0 wraps to the last row, 6, and DOWN from there wraps back to row 0.
            g.press(UP, () -> g.currentItem() == 6);
            g.press(DOWN, () -> g.currentItem() == 0);
            ((short[]) g.get("dataTable"))[2437 + 2 * 4 + 2] = 1; // item 2 disabled
            // Item 2 is row 1, so DOWN from row 0 skips it to row 2 (item 4), and UP from row 2
            // skips it back.
            g.press(DOWN, () -> g.currentItem() == 2);
            g.press(UP, () -> g.currentItem() == 0);
            g.press(DOWN, () -> g.currentItem() == 2);
            g.press(OK, () -> g.page() == 3);
            g.press(BACK, () -> g.page() == 0);
            assertEquals("highlight kept", 4, g.highlightedItem());
            // BACK on the main menu asks to exit with item 5's confirm box; BACK again answers no
            // and the MIDlet keeps running.
            g.press(BACK, () -> g.b("confirmBoxOpen"));
            assertEquals("asks to exit", 5, g.i("confirmItem"));
            g.press(BACK, () -> !g.b("confirmBoxOpen"));
            assertTrue(g.threadRunning());
            assertEquals(4, g.highlightedItem());
        } finally {
            g.stop();
        }
    }

    @Test
    public void backOnThePauseMenuResumesTheGame() throws Exception {
        GameHarness g = GameHarness.start();
        try {
            g.toMainMenu(false);
            g.press(OK, () -> g.page() == 13);
            g.select(10); // Continue
            g.press(OK, () -> g.b("gameActive") && g.i("currentPlayScreen") >= 0);
            g.press(BACK, () -> !g.b("gameActive") && g.page() == 2);
            assertArrayEquals(new int[]{9, 2, 18, 7, 17, 5}, items(g));
            g.press(BACK, () -> g.b("gameActive"));
        } finally {
            g.stop();
        }
    }

    @Test
    public void soundPromptYesUsesTheVolumeSavedBeforeARestart() throws Exception {
        File home = new File(System.getProperty("user.home"));
        // Everything under user.home is deleted next, so user.home must be target/home; the
        // file-backed record store then starts empty.
        assertTrue("user.home must be target/home", home.getPath().endsWith("target" + File.separator + "home"));
        File[] old = home.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            delete(old[i]);
        }
        GameHarness first = GameHarness.start(true, null);
        try {
            first.toMainMenu(false);
            assertEquals(0, first.options()[0]);
            assertEquals(0, first.options()[1]);
            first.select(18);
            // With sound off after the no answer, RIGHT on the volume item steps 0 to 8; after the
            // restart byte 0 is stored as 1 as well.
            first.press(RIGHT, () -> first.options()[1] == 8);
            first.options()[2] = 7; // unused byte, changed in memory only: the exit must save it
            exitByMenu(first);
        } finally {
            first.stop();
        }
        GameHarness g = GameHarness.start(true, null);
        try {
            g.waitFor("the sound prompt", () -> g.b("confirmBoxOpen"));
            assertEquals("sound off until the prompt", 0, g.options()[0]);
            byte[] saved = g.savedOptions();
            assertEquals(1, saved[0]);
            assertEquals(8, saved[1]);
            assertEquals("saved on exit", 7, saved[2]);
            // Answering yes turns sound on with the stored volume 8 instead of the default 40.
            g.toMainMenu(true);
            assertEquals(1, g.options()[0]);
            assertEquals(8, g.options()[1]);
        } finally {
            g.stop();
        }
    }

    @Test
    public void volumeItemTogglesStepsWrapsSavesAndMutes() throws Exception {
        GameHarness g = GameHarness.start();
        try {
            g.toMainMenu(true);
            assertEquals("no saved volume: 40", 40, g.options()[1]);
            g.select(18);
            assertTrue("the move sound plays", playing(g));
            // OK on a non-zero volume mutes: volume 0 and byte 0 cleared in memory, sounds
            // stopped, and the 0 saved at once.
            g.press(OK, () -> g.options()[1] == 0);
            assertEquals(0, g.options()[0]);
            assertFalse("muting stops the sound", playing(g));
            assertEquals(0, g.savedOptions()[1]);
            // OK at volume 0 gives 64; RIGHT and LEFT step by 8 and wrap at both ends, so 64 + 8
            // becomes 0 and 0 - 8 becomes 64.
            g.press(OK, () -> g.options()[1] == 64);
            g.press(RIGHT, () -> g.options()[1] == 0);
            g.press(RIGHT, () -> g.options()[1] == 8);
            g.press(LEFT, () -> g.options()[1] == 0);
            g.press(LEFT, () -> g.options()[1] == 64);
            assertEquals(1, g.options()[0]);
            byte[] saved = g.savedOptions();
            assertEquals(1, saved[0]);
            assertEquals(64, saved[1]);
        } finally {
            g.stop();
        }
    }

    @Test
    public void toggleItemFlipsItsOptionAndSavesIt() throws Exception {
        GameHarness g = GameHarness.start();
        try {
            g.toMainMenu(false);
            short[] items = (short[]) g.get("dataTable");
            items[2437 + 7 * 4] = 4; // no shipped item is a toggle: item 7 becomes one for option 8
            items[2437 + 7 * 4 + 1] = 8;
            g.select(7);
            // Each OK flips ropt[8] between 0 and 1 and writes the record at once.
            g.press(OK, () -> g.options()[8] == 1);
            assertEquals(1, g.savedOptions()[8]);
            g.press(OK, () -> g.options()[8] == 0);
            assertEquals(0, g.savedOptions()[8]);
        } finally {
            g.stop();
        }
    }

    @Test
    public void exitAsksNoKeepsAllYesEndsTheMidlet() throws Exception {
        GameHarness g = GameHarness.start();
        try {
            g.toMainMenu(false);
            assertFalse("no URL: no More games", Arrays.toString(items(g)).contains("14"));
            g.press(UP, () -> g.highlightedItem() == 5);
            byte[] before = g.options().clone();
            g.press(OK, () -> g.b("confirmBoxOpen"));
            // BACK answers no: the highlight stays on Exit and no ropt byte changes.
            g.press(BACK, () -> !g.b("confirmBoxOpen"));
            assertEquals(5, g.highlightedItem());
            assertArrayEquals(before, g.options());
            assertTrue(g.threadRunning());
            exitByMenu(g);
        } finally {
            g.stop();
        }
    }

    @Test
    public void resetProgressClearsProgressKeepsSoundAndReplaysTheIntro() throws Exception {
        GameHarness g = GameHarness.start();
        try {
            g.toMainMenu(true);
            byte[] o = g.options();
            // Bytes 4 to 175 get 1 to 5 in turn (i % 5 + 1), so any byte the reset clears shows up
            // in the comparison.
            for (int i = 4; i < 176; i++) {
                o[i] = (byte) (1 + i % 5); // as after play: intro seen, progress made
            }
            byte[] before = o.clone();
            g.press(OK, () -> g.page() == 13);
            g.press(UP, () -> g.highlightedItem() == 8);
            g.press(OK, () -> g.b("confirmBoxOpen"));
            assertEquals(((String[]) g.get("strings"))[117], g.get("message"));
            g.press(BACK, () -> !g.b("confirmBoxOpen"));
            assertArrayEquals("No changes nothing", before, g.options());
            g.press(OK, () -> g.b("confirmBoxOpen"));
            g.press(YES, () -> !g.b("confirmBoxOpen"));
            // After yes, every ropt byte is 0 except byte 0 = 1 and byte 1 = 40, as the sound
            // prompt left them, byte 3 = 1, byte 4 = 1, byte 40 = 3, and bytes 2 and 10, which
            // keep their earlier values.
            byte[] expected = new byte[176];
            expected[0] = 1;
            expected[1] = 40;
            expected[3] = 1;
            expected[4] = 1;
            expected[40] = 3;
            expected[2] = before[2]; // unused bytes, kept
            expected[10] = before[10];
            assertArrayEquals(expected, g.options());
            assertArrayEquals("saved", expected, g.savedOptions());
            // DOWN from the last row wraps to item 0, which opens the intro story, page 6, since
            // byte 4 is 1 again.
            g.press(DOWN, () -> g.highlightedItem() == 0);
            g.press(OK, () -> g.page() == 6); // the intro story
        } finally {
            g.stop();
        }
    }

    @Test
    public void moreGamesIsShownWithTheUrlAndRequestsIt() throws Exception {
        String url = "http://example.com/games";
        GameHarness g = GameHarness.start(false, Collections.singletonMap("X-Mrg-GMG-URL", url));
        try {
            g.toMainMenu(false);
            g.select(14);
            // OK on item 14 passes the property's URL to platformRequest, which the harness
            // records.
            g.press(OK, () -> !g.platformRequests.isEmpty());
            assertEquals(Collections.singletonList(url), g.platformRequests);
        } finally {
            g.stop();
        }
    }

    /**
     * Exits through the menu: Exit, then OK on the confirm box, which answers yes. The game thread
     * must end, then the static display field and the MIDlet context must both be cleared.
     */
    private static void exitByMenu(GameHarness g) throws Exception {
        g.select(5);
        g.press(OK, () -> g.b("confirmBoxOpen"));
        g.press(OK, () -> !g.threadRunning());
        g.waitFor("destroyApp and notifyDestroyed",
                () -> GameHarness.field(g.midlet.getClass(), "display", null) == null && MIDletBridge.getMIDletContext(g.midlet) == null);
    }

    private static int[] items(GameHarness g) {
        return Arrays.copyOf((int[]) g.get("pageItems"), g.i("itemCount"));
    }

    private static boolean playing(GameHarness g) {
        for (Object s : (Object[]) g.get("sounds")) {
            if (s != null && (Boolean) GameHarness.field(s.getClass(), "playing", s)) {
                return true;
            }
        }
        return false;
    }

    private static void delete(File f) {
        // Children are deleted first, since a directory that still holds files is not removed.
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }
}

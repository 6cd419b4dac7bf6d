/*
 * Opens the help-type pages of the emulated game and checks what they show: the about and help
 * text with their scroll hints, the how-to-play and badges carousels, the bonus-item list, and OK
 * on the help page, which requests the more-games URL and ends the app. Text is compared with the
 * game's strings table, the carousel position is read from sprite 0's values array against the
 * game clock, and badge icons are checked by pixel colour on the emulated screen. ropt bytes
 * seeded at the sound prompt decide which entries, badges and bonus items appear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

/** Help pages, how to play, badges and the bonus-item list. */
public class PagesTest {
    private static final int PLAY = 1, HOW_TO_PLAY = 2, ABOUT = 4, CONTINUE = 10, BONUS = 15, BADGES = 16, HELP = 17;

    /** Moves the list cursor onto the item (as a user would, with down) and opens it. */
    private static void open(GameHarness game, int item) throws InterruptedException {
        assertTrue("item " + item + " is listed", listed(game, item));
        game.select(item);
        game.press(GameHarness.FIRE);
    }

    private static boolean listed(GameHarness game, int item) {
        int[] slots = (int[]) game.get("pageItems");
        for (int i = 0; i < game.i("itemCount"); i++) {
            if (slots[i] == item) {
                return true;
            }
        }
        return false;
    }

    /** Presses left/right and waits until the carousel (sprite 0) has come to rest on the entry. */
    private static void turn(GameHarness game, int key, int entry) throws Exception {
        game.press(key);
        Object list = ((Object[]) game.get("sprites"))[0];
        java.lang.reflect.Field f = list.getClass().getDeclaredField("values");
        f.setAccessible(true);
        game.waitFor("entry " + entry, () -> {
            try {
                int[] v = (int[]) f.get(list);
                // The entry is v[2] >> 10 wrapped by floorMod over v[0], so a position left of 0
                // maps to the end: v[0] = 4 and v[2] = -1024 give -1, then 3. The carousel counts
                // as at rest once smoothedTime is at least v[3] past v[4].
                return Math.floorMod(v[2] >> 10, v[0]) == entry && game.i("smoothedTime") - v[4] >= v[3];
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 3_000);
    }

    private static boolean upHint(GameHarness g) {
        return g.i("topLine") > 0 || g.i("textScrollPos") > 0;
    }

    private static boolean downHint(GameHarness g) {
        return g.i("topLine") < g.i("scrollLimit") - 1;
    }

    /** The colour drawn inside the badge frame (grey image 1) on screen, x 88. */
    private static int badgeIcon(GameHarness game) throws InterruptedException {
        int[] col = new int[208];
        for (int tries = 0; tries < 50; tries++) {
            DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(col, 0, 1, 88, 0, 1, 208);
            // y + 45 < 208 keeps the lowest sampled pixel inside the column.
            for (int y = 0; y + 45 < 208; y++) {
                // Image 1 is 43x50 with the 32x32 icon 9 pixels below its top.
                if (near(col[y], 0x909090) && !near(col[y + 20], 0x909090) && near(col[y + 45], 0x909090)) {
                    return col[y + 20];
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no badge frame on screen");
    }

    private static boolean near(int rgb, int want) {
        // Shifts 0, 8 and 16 pick blue, green and red; each must be within 16 of the wanted value,
        // and the alpha byte is not compared. 0x9A9090 against 0x909090 differs by 10 in red and
        // passes.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((rgb >> shift & 0xff) - (want >> shift & 0xff)) > 16) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void textPagesShowTheirTextScrollWhereLongAndBackReturns() throws Exception {
        GameHarness game = GameHarness.start();
        game.toMainMenu(false);
        try {
            open(game, ABOUT);
            game.waitFor("page 3", () -> game.page() == 3);
            String[] strings = (String[]) game.get("strings");
            // The about page's body is strings[162], a blank line, then strings[111], short enough
            // that neither hint shows.
            assertEquals(strings[162] + "\n\n" + strings[111], game.get("bodyText"));
            assertFalse(upHint(game) || downHint(game));
            game.press(GameHarness.RIGHT_SOFT);
            game.waitFor("the main menu", () -> game.page() == 0);

            open(game, HELP);
            game.waitFor("page 5", () -> game.page() == 5);
            // The heading's font tag is laid out as a tag entry (-(2+1)), not drawn as text.
            assertEquals(-3, ((short[]) game.get("wordData"))[0]);
            // Help is longer than the screen: at the top only the down hint shows.
            assertTrue(downHint(game) && !upHint(game));
            game.press(GameHarness.DOWN);
            game.waitFor("one step down", () -> game.i("topLine") == 1);
            // Holding DOWN for 3 seconds carries topLine on to scrollLimit - 1.
            game.hold(GameHarness.DOWN, 3_000);
            int last = game.i("scrollLimit") - 1;
            game.waitFor("the end", () -> game.i("topLine") == last);
            // A further DOWN at the end must not move topLine; the sleep gives it time to do so if
            // it would.
            game.press(GameHarness.DOWN);
            Thread.sleep(400);
            assertEquals(last, game.i("topLine"));
            assertTrue(upHint(game) && !downHint(game));
            game.hold(GameHarness.UP, 3_000);
            game.waitFor("the top", () -> !upHint(game));
            game.press(GameHarness.UP);
            assertEquals(0, game.i("textScrollPos"));
            game.press(GameHarness.RIGHT_SOFT);
            game.waitFor("the main menu", () -> game.page() == 0);
        } finally {
            game.stop();
        }
    }

    @Test
    public void okOnTheHelpPageOpensTheMoreGamesUrl() throws Exception {
        GameHarness game = GameHarness.start(false, Collections.singletonMap("X-Mrg-GMG-URL", "http://more.example/"));
        game.toMainMenu(false);
        // Taken before the press, so the test can join the game thread once the app has ended.
        Thread thread = (Thread) game.get("thread");
        try {
            open(game, HELP);
            game.waitFor("page 5", () -> game.page() == 5);
            game.press(GameHarness.FIRE); // the app ends during the press
            game.waitFor("the request", () -> game.platformRequests.contains("http://more.example/"));
            thread.join(5_000);
            assertFalse("the app exits", thread.isAlive());
        } finally {
            game.stop();
        }
    }

    @Test
    public void howToPlayHasFourEntriesFromTheMainMenuAndThreeWhenPaused() throws Exception {
        GameHarness game = GameHarness.start();
        // Bytes 173 and 174 are cleared at the prompt, so no bonus item is found and the play list
        // has no BONUS item.
        game.toMainMenu(false, 173, 0, 174, 0);
        try {
            String[] strings = (String[]) game.get("strings");
            open(game, HOW_TO_PLAY);
            game.waitFor("page 7", () -> game.page() == 7);
            assertEquals(4, game.i("entryCount"));
            assertEquals(strings[114], game.get("bannerText"));
            // From the main menu, RIGHT to entry 1 shows strings[80]; LEFT back to 0, then LEFT
            // again wraps to 3, showing strings[82].
            turn(game, GameHarness.RIGHT, 1);
            assertEquals(strings[80], game.get("bodyText"));
            turn(game, GameHarness.LEFT, 0);
            turn(game, GameHarness.LEFT, 3);
            assertEquals(strings[82], game.get("bodyText"));
            turn(game, GameHarness.RIGHT, 0);
            game.press(GameHarness.RIGHT_SOFT);
            game.waitFor("the main menu", () -> game.page() == 0);

            open(game, PLAY);
            game.waitFor("the play list", () -> game.page() == 13);
            assertFalse("no bonus found yet", listed(game, BONUS));
            open(game, CONTINUE);
            game.waitFor("play", () -> game.b("gameActive"));
            game.press(GameHarness.RIGHT_SOFT);
            game.waitFor("the pause menu", () -> game.page() == 2);
            open(game, HOW_TO_PLAY);
            game.waitFor("page 7", () -> game.page() == 7);
            // Paused, the list has three entries, opening on strings[80] and wrapping left to
            // entry 2 with strings[82]: the main menu's entries 1 to 3 without entry 0.
            assertEquals(3, game.i("entryCount"));
            assertEquals(strings[80], game.get("bodyText"));
            turn(game, GameHarness.LEFT, 2);
            assertEquals(strings[82], game.get("bodyText"));
            turn(game, GameHarness.RIGHT, 0);
            game.press(GameHarness.RIGHT_SOFT);
            game.waitFor("the pause menu", () -> game.page() == 2);
            // Leaving the page returns to the pause menu without resuming play.
            assertFalse(game.b("gameActive"));
        } finally {
            game.stop();
        }
    }

    @Test
    public void badgesAndBonusItemsShowWhatWasEarned() throws Exception {
        // ropt[3]=1: no first-run reset; int@33 bit 1: badge 30; bits 0 and 2 of [173]: bonus items 1 and 3.
        GameHarness game = GameHarness.start();
        game.toMainMenu(false, 3, 1, 36, 2, 173, 5, 174, 0);
        try {
            String[] strings = (String[]) game.get("strings");
            open(game, PLAY);
            game.waitFor("the play list", () -> game.page() == 13);
            open(game, BONUS);
            game.waitFor("page 8", () -> game.page() == 8);
            assertEquals(strings[105], game.get("bannerText"));
            // Items 1 and 3 give strings[89] and strings[91], each followed by a newline.
            assertEquals(strings[89] + "\n" + strings[91] + "\n", game.get("bodyText"));
            game.press(GameHarness.RIGHT_SOFT);
            game.waitFor("the play list", () -> game.page() == 13);

            open(game, BADGES);
            game.waitFor("page 9", () -> game.page() == 9);
            // The carousel has eleven entries, badge 29 at entry 0 and badge 30 at entry 1.
            assertEquals(11, game.i("entryCount"));
            assertTrue("badge 29 is locked", near(badgeIcon(game), 0x303040));
            turn(game, GameHarness.RIGHT, 1);
            assertTrue("badge 30 shows its icon", near(badgeIcon(game), 0xF09030));
            turn(game, GameHarness.LEFT, 0);
            // LEFT from entry 0 wraps to the last, 10, whose text is strings[39] and whose badge
            // is locked.
            turn(game, GameHarness.LEFT, 10);
            assertEquals(strings[39], game.get("bodyText"));
            assertTrue(near(badgeIcon(game), 0x303040));
            turn(game, GameHarness.RIGHT, 0);
            game.press(GameHarness.RIGHT_SOFT);
            game.waitFor("the play list", () -> game.page() == 13);
        } finally {
            game.stop();
        }
    }
}

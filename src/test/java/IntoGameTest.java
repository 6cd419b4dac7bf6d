/*
 * Drives the emulated game from the main menu into play, one JUnit test per route: the level map,
 * the story, a stage list, the free-play map, and Continue with resume from the pause menu. Each
 * test seeds progress by writing ropt bytes in memory at the main menu, then presses keys and
 * waits on game fields such as the page or selectedEntry. A press that must change nothing, as on
 * a locked tile, gives nothing to wait for, so a short sleep comes before a check that the page
 * stayed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/** Getting into a game: level map, story, stage list, free-play map, continue, resume. */
public class IntoGameTest {
    private static final int FIRE = GameHarness.FIRE, BACK = GameHarness.RIGHT_SOFT;
    private static final int LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT, DOWN = GameHarness.DOWN;
    private GameHarness g;

    @After
    public void stop() throws Exception {
        if (g != null) {
            g.stop();
        }
    }

    /** Starts the game up to the main menu, then sets ropt bytes (offset, value pairs) as saved progress. */
    private void start(int... offsetValue) throws Exception {
        g = GameHarness.start();
        g.toMainMenu(false);
        // Pairs are read two at a time: start(4, 0, 5, 1) sets ropt[4] = 0 and ropt[5] = 1. Only
        // memory changes, so the record store shows them only after the game saves.
        for (int k = 0; k < offsetValue.length; k += 2) {
            g.options()[offsetValue[k]] = (byte) offsetValue[k + 1];
        }
    }

    /** Main menu -> Play (page 13) -> the entry given of the play list. */
    private void playList(int downs, int page) throws InterruptedException {
        g.press(FIRE, () -> g.page() == 13);
        for (int k = 0; k < downs; k++) {
            g.press(DOWN);
        }
        g.press(FIRE, () -> g.page() == page);
    }

    private void waitTile(int tile) throws InterruptedException {
        g.waitFor("tile " + tile, () -> g.i("selectedEntry") == tile);
    }

    private void waitGame() throws InterruptedException {
        g.waitFor("the game screen", () -> g.b("gameActive") && g.b("gameSessionActive"));
    }

    @Test
    public void levelMapFirstVisitPlaysIntroThenNoticeAndOpensOnlyOpenLevels() throws Exception {
        start();
        playList(0, 6);
        assertEquals(0, g.i("scriptScene"));
        assertEquals(0, g.savedOptions()[4]);
        // Three FIRE presses step through the intro's lines; the notice then shows on page 11 with
        // ropt[5] already saved as 1.
        for (int line = 0; line < 3; line++) {
            g.press(FIRE);
        }
        g.waitFor("the notice", () -> g.page() == 11 && g.b("noticeShowing"));
        assertEquals(1, g.savedOptions()[5]);
        g.press(FIRE);
        g.waitFor("the map", () -> g.page() == 11 && !g.b("noticeShowing"));
        g.waitFor("the level box (menu sprites) drawn", () -> g.b("spritesDrawn"));
        g.press(RIGHT);
        waitTile(1);
        g.press(FIRE);
        // A locked tile gives no change to wait for, so the test sleeps 300 ms and checks that the
        // page is still 11.
        Thread.sleep(300);
        assertEquals("a locked level does not open", 11, g.page());
        g.press(LEFT);
        waitTile(0);
        g.press(FIRE, () -> g.page() == 12);
        g.press(BACK, () -> g.page() == 11);
        g.press(BACK, () -> g.page() == 13);
    }

    @Test
    public void storyCanBeSkippedShowsSpeakersScrollsALongLineAndEndsOnTheLevelMap() throws Exception {
        start();
        String[] strings = (String[]) g.get("strings");
        // 400 copies of "word" joined by spaces make a line of 1999 characters, which the story
        // must scroll.
        String longLine = String.join(" ", java.util.Collections.nCopies(400, "word"));
        strings[211] = longLine;
        playList(0, 6);
        // BACK on the first story line returns to the play list; the saved ropt[4] becomes 1, so
        // the next FIRE starts scene 0 again.
        g.press(BACK, () -> g.page() == 13);
        assertEquals("skipped: the intro is armed again", 1, g.savedOptions()[4]);
        g.press(FIRE, () -> g.page() == 6);
        assertEquals(0, g.i("scriptScene"));
        assertEquals("Guide", strings[g.i("scriptSpeakerId")]);
        assertEquals(longLine, strings[g.i("scriptTextId")]);
        g.press(FIRE);
        g.waitFor("the text scrolled", () -> g.i("topLine") > 0);
        assertEquals("the long line is still shown", 0, g.i("scriptLine"));
        // Each FIRE scrolls further until the line is used up and scriptLine moves on; 40 presses
        // bound the loop.
        for (int k = 0; k < 40 && g.i("scriptLine") == 0; k++) {
            g.press(FIRE);
        }
        assertEquals("Player", strings[g.i("scriptSpeakerId")]);
        g.press(FIRE);
        g.press(FIRE, () -> g.page() == 11);
    }

    @Test
    public void stageListStartsTheChosenStageAndSavesIt() throws Exception {
        // ropt[4] = 0 and ropt[5] = 1, as after the intro and notice, so Play opens the level map,
        // page 11, at once.
        start(4, 0, 5, 1);
        playList(0, 11);
        g.press(FIRE, () -> g.page() == 12);
        assertEquals(2, g.i("entryCount"));
        assertEquals(0, g.i("selectedEntry"));
        g.press(RIGHT);
        waitTile(1);
        g.press(FIRE);
        waitGame();
        assertArrayEquals(new byte[] {3, 0, 1}, Arrays.copyOfRange(g.savedOptions(), 7, 10));
        assertEquals(3, g.i("currentLocation"));
    }

    @Test
    public void freePlayMapOpensOnlyUnlockedLocations() throws Exception {
        // Seeds ropt[32] = 1 and ropt[105] = 75 and clears bytes 7 and 8; the second play-list
        // entry then opens the free-play map, page 10, with tile 0 open and tile 1 locked.
        start(32, 1, 105, 75, 7, 0, 8, 0);
        playList(1, 10);
        // Label 4 on the left soft key is the start label, shown only while the cursor is on an
        // open location.
        g.waitFor("the start label on an open location", () -> g.i("leftSoftKeyLabel") == 4);
        g.press(RIGHT);
        waitTile(1);
        g.waitFor("no start label on a locked location", () -> g.i("leftSoftKeyLabel") != 4);
        g.press(FIRE);
        Thread.sleep(300);
        assertEquals(10, g.page());
        assertEquals("nothing chosen in memory", 0, g.options()[7]);
        g.press(LEFT);
        waitTile(0);
        g.press(FIRE);
        waitGame();
        assertArrayEquals(new byte[] {0, 1}, Arrays.copyOfRange(g.savedOptions(), 7, 9));
    }

    @Test
    public void continueStartsTheSavedLocationAndResumeReturnsToIt() throws Exception {
        // With ropt[6] = 2, ropt[7] = 5 and ropt[8] = 1, the third play-list entry starts location
        // 5 directly, so playList's wait for page 13 passes at once and waitGame does the waiting.
        start(6, 2, 7, 5, 8, 1);
        playList(2, 13);
        waitGame();
        assertEquals(5, g.i("currentLocation"));
        assertEquals("back to the free-play map afterwards", 10, g.i("jumpTarget"));
        g.press(BACK, () -> g.page() == 2);
        assertFalse(g.b("gameActive"));
        g.press(FIRE);
        waitGame();
        assertEquals(5, g.i("currentLocation"));
    }

    @Test
    public void aLevelOpensOnceTheOneBeforeIsCompleteAndTheMapWraps() throws Exception {
        // ropt[13] = 3 is added to the finished intro and notice; LEFT from tile 0 wraps to the
        // last tile, 7, and two RIGHT presses then go 7, 0, 1.
        start(4, 0, 5, 1, 13, 3);
        playList(0, 11);
        g.press(LEFT);
        waitTile(7);
        g.press(FIRE);
        Thread.sleep(300);
        assertEquals("level 8 is locked", 11, g.page());
        g.press(RIGHT);
        g.press(RIGHT);
        waitTile(1);
        g.press(FIRE, () -> g.page() == 12);
        assertEquals("level 2's stage list", 1, g.options()[6]);
        g.press(BACK, () -> g.page() == 11);
        g.press(RIGHT);
        waitTile(2);
        g.press(FIRE);
        Thread.sleep(300);
        assertEquals("level 3 is locked", 11, g.page());
    }
}

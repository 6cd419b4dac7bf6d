/*
 * Tests what follows a round: results, time up, the next level, the credits, the pause menu and
 * MIDlet pause and resume. They drive a GameHarness with key presses and with fields set by name.
 * Each test builds a harness through menu() (or GameHarness.start), steers it with press,
 * pressUntil and waitFor, checks fields and option bytes, and stops the harness in finally.
 * endRound is the shared shortcut that sets the find count and the clock, then waits for the
 * RESULTS or the TIME_UP screen. replay, enterStage, dismissTips and pause chain the screens
 * between rounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Results, time up, next level and credits, the pause menu, interruptions. A round is
 * ended by setting the find count and the clock (finding is tested in PlayTest); the rest is driven by keys.
 */
public class AfterRoundTest {
    /**
     * BACK is the right soft key.
     */
    private static final int FIRE = GameHarness.FIRE, BACK = GameHarness.RIGHT_SOFT, DOWN = GameHarness.DOWN;
    /**
     * Values of currentPlayScreen during a stage.
     */
    private static final int PLAY = 0, RESULTS = 3, TIME_UP = 4, HINT = 5, CREDITS = 6;

    @Test
    public void resultsShowTheRatingAndKeepTheBestMedal() throws Exception {
        GameHarness g = menu();
        try {
            enterStage(g);
            // 13 finds gives Silver, which is 2 in the low two bits of byte 73. The later rounds
            // of 10 (Bronze) and 15 (Gold) show that the stored medal only rises.
            endRound(g, 13);
            assertTrue(text(g).contains("Silver"));
            byte[] ropt = g.savedOptions();
            assertEquals("medal", 2, ropt[73] & 3);
            assertEquals("stage cleared", 1, ropt[13]);
            assertEquals("badge 31 (no misses)", 4, ropt[36] & 4);
            replay(g, 10);
            assertTrue(text(g).contains("Bronze"));
            assertEquals("a worse round keeps the medal", 2, g.savedOptions()[73] & 3);
            replay(g, 15);
            assertTrue(text(g).contains("Gold"));
            assertEquals("a better one raises it", 3, g.savedOptions()[73] & 3);
            // pressUntil keeps pressing FIRE until the condition holds, stepping through any
            // result tips.
            g.pressUntil(FIRE, "the stage list", () -> !g.b("gameActive") && g.page() == 12);
        } finally {
            g.stop();
        }
    }

    @Test
    public void completingALevelOpensTheNextOneThroughItsStory() throws Exception {
        GameHarness g = menu();
        try {
            g.options()[13] = 1; // stage 0 of level 0 already cleared
            g.press(FIRE);
            g.pressUntil(FIRE, "the stage list", () -> g.page() == 12);
            // Moves the selection to stage 1, so that clearing it finishes level 0.
            g.pressUntil(GameHarness.RIGHT, "stage 1", () -> g.i("selectedEntry") == 1);
            replay(g, 15);
            g.pressUntil(FIRE, "the story of level 2", () -> g.page() == 6);
            byte[] ropt = g.savedOptions();
            assertEquals("level 1 and free-play location 0 open", 1, ropt[32]);
            assertEquals("badge 39 (no hints used)", 4, ropt[35] & 4);
            g.pressUntil(FIRE, "level 2's stage list", () -> g.page() == 12);
            assertEquals(1, g.options()[6]);
        } finally {
            g.stop();
        }
    }

    @Test
    public void freePlayShowsTheTimeAndKeepsTheBestOne() throws Exception {
        GameHarness g = menu();
        try {
            g.call("writeOptionInt", 29, 1); // level 0 complete: free-play location 0 open
            g.press(FIRE);
            g.press(DOWN);
            g.press(FIRE);
            g.waitFor("the free-play map", () -> g.page() == 10);
            // The second time is slower than the first, so it must not replace the best.
            int[] times = {80, 95, 65};
            int best = 0;
            for (int i = 0; i < times.length; i++) {
                g.press(FIRE);
                g.waitFor("free play", () -> g.b("gameActive") && g.i("currentPlayScreen") == 1);
                dismissTips(g);
                g.set("elapsedMs", times[i] * 1000);
                g.set("roundEndMs", 1000);
                g.set("roundWon", true); // all found
                g.waitFor("the result", () -> g.i("currentPlayScreen") == RESULTS);
                // substring(5) skips "Time " and leaves "mm:ss". For example, 80 s shows as 01:20,
                // which is 60+20 = 80.
                String[] shown = text(g).substring(5).split(":"); // "Time mm:ss"
                int seconds = Integer.parseInt(shown[0]) * 60 + Integer.parseInt(shown[1]);
                // The shown time may be up to one second over the value set.
                assertTrue(text(g), seconds - times[i] <= 1 && seconds >= times[i]);
                // Takes 80, keeps 80, then takes 65.
                best = i == 1 ? best : seconds; // the slower second round keeps the best
                byte[] ropt = g.savedOptions();
                // The best time is two bytes, low byte first at 105; 80 is stored as 80, 0.
                assertEquals("best time", best, ropt[105] & 0xff | ropt[106] << 8);
                g.pressUntil(FIRE, "the free-play map", () -> !g.b("gameActive") && g.page() == 10);
            }
        } finally {
            g.stop();
        }
    }

    @Test
    public void timeUpRetriesOrLeaves() throws Exception {
        GameHarness g = menu();
        try {
            enterStage(g);
            endRound(g, 9);
            assertEquals("Time is up", text(g));
            g.press(FIRE);
            g.waitFor("the round again", () -> g.i("currentPlayScreen") == PLAY);
            // After a retry, the clock is checked to be above 290000 ms and the finds back at 0.
            assertTrue(g.i("elapsedMs") > 290_000);
            assertEquals(0, g.i("foundCount"));
            endRound(g, 0);
            g.press(BACK);
            g.waitFor("the stage list", () -> !g.b("gameActive") && g.page() == 12);
            // A round that ran out leaves both the medal byte and the cleared byte at 0.
            assertEquals("no medal, not cleared", 0, g.savedOptions()[73] | g.savedOptions()[13]);
        } finally {
            g.stop();
        }
    }

    @Test
    public void theLastLevelEndsWithTheCreditsThenTheMainMenu() throws Exception {
        GameHarness g = menu();
        try {
            byte[] o = g.options();
            for (int level = 0; level < 7; level++) {
                // All bits of each level 0..6 are set, one per stage; a 4-stage level gives
                // 0b1111.
                o[13 + level] = (byte) ((1 << (Integer) g.call("levelSize", level)) - 1);
            }
            o[20] = 0b1110; // level 7: all but its first stage cleared
            g.call("writeOptionInt", 29, 0x7f);
            o[38] = 7;
            o[6] = 7;
            enterStage(g);
            endRound(g, 15);
            g.pressUntil(FIRE, "the credits", () -> g.i("currentPlayScreen") == CREDITS);
            assertEquals("The end: all levels done", text(g));
            assertEquals(1, g.savedOptions()[12]);
            // -1 is all eight level bits set.
            assertEquals("all 8 levels complete", -1, g.savedOptions()[32]);
            g.press(FIRE);
            g.waitFor("the main menu", () -> !g.b("gameActive") && g.i("menuDepth") == 0 && g.page() == 0);
        } finally {
            g.stop();
        }
    }

    @Test
    public void backOpensThePauseMenuAndResumeContinuesWherePlayWas() throws Exception {
        GameHarness g = menu();
        try {
            enterStage(g);
            g.waitFor("the first tip", () -> g.b("tipVisible"));
            String tip = text(g);
            pause(g);
            int clock = g.i("elapsedMs");
            g.press(DOWN);
            g.press(FIRE);
            g.waitFor("how to play", () -> g.page() == 7);
            assertEquals("3 entries in a game", 3, g.i("entryCount"));
            g.press(BACK);
            g.waitFor("the pause menu", () -> g.page() == 2);
            g.press(DOWN);
            int volume = g.options()[1];
            g.press(GameHarness.RIGHT);
            // Each RIGHT press on the volume entry adds 8 to option byte 1.
            g.waitFor("a louder volume", () -> g.options()[1] == volume + 8);
            g.pressUntil(DOWN, "exit", () -> g.currentItem() == 5);
            g.press(FIRE);
            g.waitFor("the exit question", () -> g.b("confirmBoxOpen"));
            g.press(BACK);
            g.waitFor("no exit", () -> !g.b("confirmBoxOpen"));
            // The clock must not move while the pause menu and its dialogs are open.
            assertEquals("the clock stopped", clock, g.i("elapsedMs"));
            g.press(DOWN); // wraps round to resume
            g.press(FIRE);
            g.waitFor("play", () -> g.b("gameActive"));
            assertTrue(g.b("tipVisible"));
            assertEquals(tip, text(g));
            dismissTips(g);
            g.set("foundCount", 7);
            g.press(GameHarness.LEFT_SOFT);
            // With 7 finds set, the left soft key followed by FIRE is expected to lead to the HINT
            // screen.
            g.pressUntil(FIRE, "the hint screen", () -> g.i("currentPlayScreen") == HINT);
            pause(g);
            g.press(FIRE);
            g.waitFor("the hint screen again", () -> g.b("gameActive") && g.i("currentPlayScreen") == HINT);
            assertEquals("finds kept", 7, g.i("foundCount"));
            g.press(FIRE);
            g.waitFor("play", () -> g.i("currentPlayScreen") == PLAY);
            endRound(g, 15);
            String result = text(g);
            pause(g);
            g.press(FIRE);
            g.waitFor("the result again", () -> g.b("gameActive") && g.i("currentPlayScreen") == RESULTS);
            assertEquals(result, text(g));
        } finally {
            g.stop();
        }
    }

    @Test
    public void pausingTheMidletPausesPlayAndEndsTheLogos() throws Exception {
        GameHarness g = GameHarness.start();
        // The thread is taken before stop so that the final check can show stop ended it.
        Thread thread = (Thread) g.get("thread");
        try {
            g.waitFor("the sound prompt", () -> g.b("confirmBoxOpen"));
            g.press(GameHarness.LEFT_SOFT);
            g.waitFor("the logos", () -> g.i("introStep") == 0);
            // Pausing and resuming during the logos must still end at the main menu.
            MIDletBridge.getMIDletAccess(g.midlet).pauseApp();
            MIDletBridge.getMIDletAccess(g.midlet).startApp();
            g.waitFor("the main menu", g::inMainMenu);
            fresh(g);
            enterStage(g);
            dismissTips(g);
            g.press(FIRE); // a miss: its sound plays
            g.waitFor("a sound", () -> g.i("soundIndex") != -1);
            MIDletBridge.getMIDletAccess(g.midlet).pauseApp();
            assertEquals("sound stopped", -1, g.i("soundIndex"));
            g.waitFor("the pause menu", () -> !g.b("gameActive") && g.page() == 2);
            int clock = g.i("elapsedMs");
            MIDletBridge.getMIDletAccess(g.midlet).startApp();
            g.waitFor("the game shown", () -> !g.b("hidden"));
            // Gives the game time to leave page 2 if it wrongly would; the asserts then check it
            // stayed paused.
            Thread.sleep(300);
            assertEquals(2, g.page());
            assertEquals(clock, g.i("elapsedMs"));
            g.press(FIRE);
            g.waitFor("play", () -> g.b("gameActive") && g.i("currentPlayScreen") == PLAY);
            assertTrue(thread.isAlive());
        } finally {
            g.stop();
        }
        assertFalse(thread.isAlive());
    }

    @Test
    public void medalsOfNeighbouringLevelsStayApartAndNeverFall() throws Exception {
        GameHarness g = menu();
        try {
            byte[] o = g.options();
            // setProgress takes a level, a stage and a medal. Two bits per stage put level 6's
            // stage 3 in bits 6..7 of byte 79 and level 7's stage 0 in bits 0..1 of byte 80.
            g.call("setProgress", 6, 3, 3); // level 6's 4th stage: the top bits of byte 79
            g.call("setProgress", 7, 0, 2); // level 7 starts in byte 80, level 6's second byte
            // The lower medals set next must not lower the stored ones.
            g.call("setProgress", 6, 3, 1);
            g.call("setProgress", 7, 0, 1);
            assertEquals(3, o[79] >> 6 & 3);
            assertEquals(2, o[80] & 3);
            // Masks out the two fields that were set; every other bit in bytes 79..81 must be
            // zero.
            assertEquals("nothing else", 0, o[79] & 0x3f | o[80] & 0xfc | o[81]);
        } finally {
            g.stop();
        }
    }

    /** Starts the game and skips the logos with fire to the main menu, with fresh progress. */
    private static GameHarness menu() throws Exception {
        GameHarness g = GameHarness.start();
        g.toMainMenu(false);
        fresh(g);
        return g;
    }

    private static void fresh(GameHarness g) {
        g.call("resetProgress");
        // Set after resetProgress, so the story and notice screens do not stop the key paths.
        g.options()[4] = 0; // the intro story was seen
        g.options()[5] = 1; // and the level-map notice
    }

    /** Play, Adventure, then fire through the level map and the stage list into the stage. */
    private static void enterStage(GameHarness g) throws Exception {
        // The first FIRE opens Play; pressUntil then fires through the level map and the stage
        // list until play starts.
        g.press(FIRE);
        g.pressUntil(FIRE, "a stage", () -> g.b("gameActive") && g.i("currentPlayScreen") == PLAY);
    }

    /** Fire through the result and its tips to the stage list, then into the stage again. */
    private static void replay(GameHarness g, int finds) throws Exception {
        g.pressUntil(FIRE, "the stage list", () -> !g.b("gameActive") && g.page() == 12);
        g.press(FIRE);
        g.waitFor("the stage", () -> g.b("gameActive") && g.i("currentPlayScreen") == PLAY);
        endRound(g, finds);
    }

    /** Dismisses the tips, then lets the clock run out with the given finds. */
    private static void endRound(GameHarness g, int finds) throws Exception {
        dismissTips(g);
        g.set("foundCount", finds);
        g.set("elapsedMs", 0);
        g.set("roundEndMs", 1000); // the second after the end has passed
        // 10 or more finds lead to RESULTS; fewer lead to TIME_UP.
        g.waitFor("the end of the round", () -> g.i("currentPlayScreen") == (finds >= 10 ? RESULTS : TIME_UP));
    }

    private static void dismissTips(GameHarness g) throws Exception {
        // Polls every 20 ms for up to 10 s, because tips may still be pending when none is shown.
        // FIRE is pressed only while a tip is visible. If time runs out, the assert fails.
        long end = System.currentTimeMillis() + 10_000;
        while ((g.i("pendingTips") != 0 || g.b("tipVisible")) && System.currentTimeMillis() < end) {
            if (g.b("tipVisible")) {
                g.press(FIRE);
            }
            Thread.sleep(20);
        }
        assertFalse("tips dismissed", g.b("tipVisible"));
    }

    private static void pause(GameHarness g) throws Exception {
        g.press(BACK);
        g.waitFor("the pause menu", () -> !g.b("gameActive") && g.page() == 2);
    }

    private static String text(GameHarness g) {
        // String.valueOf turns a null bodyText into "null" instead of throwing.
        return String.valueOf(g.get("bodyText"));
    }
}

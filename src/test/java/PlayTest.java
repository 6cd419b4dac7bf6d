import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Playing a stage. One game is started for the class (the logos take
 * most of the time) and reaches the stage list the user's way: Play, Adventure, the intro story,
 * the level map. Each test enters a stage with FIRE and leaves it by time-up and RSK. Entities are
 * 9 shorts in entityTable (image, x, y, order, kind, group, state, w, h); the cursor is gameCursorX/Y
 * (8.8), the view offset sceneOffsetX/Y; slotValues holds the names to find (7 ints each).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * HINT is the left soft key; the stage shows its label only while a hint charge is left (see
     * j23).
     */
    static final int FIRE = GameHarness.FIRE, HINT = GameHarness.LEFT_SOFT;
    static GameHarness g;

    @BeforeClass
    public static void toStageList() throws Exception {
        g = GameHarness.start();
        g.toMainMenu(true);
        g.press(FIRE);
        g.waitFor("the play list", () -> g.page() == 13);
        g.press(FIRE);
        g.waitFor("the intro story", () -> g.page() == 6);
        // Bounded to 20 presses. The sleep lets each press change the page before the loop checks
        // it again.
        for (int k = 0; k < 20 && g.page() != 12; k++) {
            g.press(FIRE); // story lines, then the level map's notice, then level 1
            Thread.sleep(250);
        }
        g.waitFor("the stage list", () -> g.page() == 12);
    }

    @AfterClass
    public static void stop() throws Exception {
        g.stop();
    }

    @Before
    public void backOnTheStageList() throws Exception {
        // A test that failed inside a stage leaves it open, so the next test first leaves it and
        // starts from the stage list.
        if (g.b("gameActive")) {
            leave();
        }
        assertEquals(12, g.page());
    }

    // Enters the selected stage and waits until it is playable (tips dismissed when asked). The
    // game draws the names to find at random; a fixed seed makes every stage start the same (with
    // seed 3: three single objects, the first nearly straight above the compass, where the game's
    // approximate angle is close to the true one).
    static void enter(boolean skipTips) throws Exception {
        // This must come before FIRE, because the names are drawn when the stage is entered.
        g.set("random", new java.util.Random(3));
        g.press(FIRE);
        // A non-null slotValues means the names have been drawn. Screen 0 is a stage; free play is
        // screen 1.
        g.waitFor("the stage", () -> g.b("gameActive") && g.i("currentPlayScreen") == 0 && g.get("slotValues") != null);
        Thread.sleep(300);
        for (int k = 0; skipTips && k < 5 && g.b("tipVisible"); k++) {
            g.press(FIRE);
        }
    }

    // Leaves by time-up and RSK (or, after the last find, through the results) to the stage list.
    static void leave() throws Exception {
        // Screen 3 is the results. Anywhere else, zeroing the count and the countdown forces
        // time-up, which leads to screen 4, where RSK leaves.
        if (g.i("currentPlayScreen") != 3) {
            g.set("foundCount", 0);
            g.set("elapsedMs", 0);
        }
        for (int k = 0; k < 20 && g.b("gameActive"); k++) {
            int screen = g.i("currentPlayScreen");
            if (g.b("tipVisible") || screen == 3) {
                g.press(FIRE);
            } else if (screen == 4) {
                g.press(GameHarness.RIGHT_SOFT);
            }
            Thread.sleep(200);
        }
        g.waitFor("the stage list again", () -> !g.b("gameActive") && g.page() == 12);
    }

    static short[] ents() {
        return (short[]) g.get("entityTable");
    }

    static int[] slots() {
        return (int[]) g.get("slotValues");
    }

    static int hitX() {
        // The cursor is 8.8 fixed point, so >> 8 gives whole pixels. The offset goes negative as
        // the view scrolls, so subtracting it gives a scene x. For example, 0x5800 (88 px) with an
        // offset of -40 gives 128.
        return (g.i("gameCursorX") >> 8) - g.i("sceneOffsetX");
    }

    static int hitY() {
        return (g.i("gameCursorY") >> 8) - g.i("sceneOffsetY");
    }

    static void keys(List<Integer> keys, boolean down) {
        for (int k : keys) {
            Object d = MIDletBridge.getMIDletAccess(g.midlet).getDisplayAccess();
            if (down) ((org.microemu.DisplayAccess) d).keyPressed(k); else ((org.microemu.DisplayAccess) d).keyReleased(k);
        }
    }

    // Steers the cursor with the arrows until the scene point (x, y) is under it (within 4 px).
    static void moveTo(int x, int y) throws Exception {
        for (int n = 0; n < 60; n++) {
            int dx = x - hitX(), dy = y - hitY();
            if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) {
                return;
            }
            List<Integer> keys = new ArrayList<>();
            if (Math.abs(dx) > 4) {
                keys.add(dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT);
            }
            if (Math.abs(dy) > 4) {
                keys.add(dy > 0 ? GameHarness.DOWN : GameHarness.UP);
            }
            // held n frames of about 21 ms, the cursor goes about (590n + 9.5n*n)/256 px
            int d = Math.max(Math.abs(dx), Math.abs(dy));
            // This solves 9.5n² + 590n = 256d for n. For d = 100: sqrt(348100 + 972800) ≈ 1149.3,
            // and (1149.3 - 590) / 19 ≈ 29.4 frames, about 618 ms.
            double frames = (Math.sqrt(590 * 590 + 38 * 256 * d) - 590) / 19;
            keys(keys, true);
            // The hold is clamped to 40..900 ms. Any overshoot is corrected on the next of the 60
            // rounds.
            Thread.sleep((long) Math.max(40, Math.min(900, 21 * frames)));
            keys(keys, false);
            Thread.sleep(150);
        }
        throw new AssertionError("cursor at " + hitX() + "," + hitY() + ", not " + x + "," + y);
    }

    // Moves onto the middle of the entity at offset e and taps it.
    static void tap(int e) throws Exception {
        short[] t = ents();
        // Offset +1/+2 is the entity's x/y and +7/+8 its w/h, so this is the entity's middle.
        moveTo(t[e + 1] + t[e + 7] / 2, t[e + 2] + t[e + 8] / 2);
        g.press(FIRE);
    }

    // Offset of the entity named in the list that is nearest to the cursor.
    static int listed() {
        int[] s = slots();
        short[] t = ents();
        int best = -1;
        for (int i = 0; i < s.length; i += 7) {
            // Slot field 6 is an entity index; times 9 gives its offset. A first field of -1 marks
            // an empty slot.
            int e = s[i + 6] * 9;
            // Nearness is the larger of the two axis distances (see far). The result stays -1 if
            // every slot is empty.
            if (s[i] != -1 && (best == -1 || far(e, t) < far(best, t))) {
                best = e;
            }
        }
        return best;
    }

    static int far(int e, short[] t) {
        return Math.max(Math.abs(t[e + 1] + t[e + 7] / 2 - hitX()), Math.abs(t[e + 2] + t[e + 8] / 2 - hitY()));
    }

    static int entityOfKind(int kind) {
        short[] t = ents();
        for (int e = 0; e < t.length; e += 9) {
            if (t[e + 4] == kind) {
                return e;
            }
        }
        throw new AssertionError("no entity of kind " + kind);
    }

    static List<String> names() {
        List<String> n = new ArrayList<>();
        int[] s = slots();
        for (int i = 0; i < s.length; i += 7) {
            if (s[i] != -1) {
                // The slot's first field indexes the game's strings.
                n.add(((String[]) g.get("strings"))[s[i]]);
            }
        }
        return n;
    }

    @Test
    public void j19StageStartsWithSceneNamesClockAndAHint() throws Exception {
        // Byte 40 of the options holds the hint charges. The stage must give at least one even
        // from 0.
        g.options()[40] = 0; // every hint charge spent before
        enter(true);
        byte[] o = g.options();
        // Entity 0 is the background, so its w/h (t[7], t[8]) are the scene's size.
        assertEquals(1177 + o[7], ents()[0]); // the location's background
        List<String> names = names();
        assertEquals(3, names.size());
        assertTrue(names.get(0), names.get(0).startsWith("Object"));
        assertTrue(o[40] >= 1);
        int clock = g.i("elapsedMs");
        Thread.sleep(600);
        // The countdown starts at 300 s at most and must drop by more than 300 ms in 600 ms.
        assertTrue(clock <= 299999 && g.i("elapsedMs") < clock - 300); // counts down
    }

    static void arrows(boolean down, Integer... arrows) {
        keys(java.util.Arrays.asList(arrows), down);
    }

    @Test
    public void j20ArrowsMoveTheCursorAndScrollTheSceneToItsEdges() throws Exception {
        enter(true);
        int w = ents()[7], h = ents()[8], ox = g.i("sceneOffsetX");
        g.press(GameHarness.RIGHT);
        Thread.sleep(300);
        assertTrue(g.i("sceneOffsetX") < ox); // the view scrolls, the cursor stays in the middle
        assertEquals(88, g.i("gameCursorX") >> 8, 1);
        arrows(true, GameHarness.RIGHT);
        Thread.sleep(100);
        assertTrue(g.i("scrollBoostX") > 0); // held: the step grows
        Thread.sleep(1500);
        // The right edge stops at x 177. For example, a scene 400 px wide ends with an offset of
        // -223.
        assertEquals(177, w + g.i("sceneOffsetX")); // the scene's right edge at the screen's
        assertEquals(176, g.i("gameCursorX") >> 8); // then the cursor went on to the screen's edge
        arrows(false, GameHarness.RIGHT);
        Thread.sleep(200);
        arrows(true, GameHarness.LEFT, GameHarness.DOWN); // diagonal
        Thread.sleep(1800);
        assertEquals(0, g.i("sceneOffsetX"));
        assertEquals(0, g.i("gameCursorX") >> 8);
        assertEquals(192, g.i("gameCursorY") >> 8); // the bottom of the play area
        assertTrue(hitY() > h - 20 && hitY() < h); // near the scene's bottom
        arrows(false, GameHarness.LEFT, GameHarness.DOWN);
        Thread.sleep(200);
        arrows(true, GameHarness.UP);
        Thread.sleep(1800);
        assertEquals(18, g.i("sceneOffsetY")); // the top edge under the 18 px bar
        assertEquals(0, hitY());
        arrows(false, GameHarness.UP);
    }

    static void skipTips() throws Exception {
        for (int k = 0; k < 5 && g.b("tipVisible"); k++) {
            g.press(FIRE);
        }
    }

    // A scene point near the cursor that no entity covers.
    static int[] emptySpot() {
        short[] t = ents();
        // This searches rings of growing radius r in 4 px steps, checking only the points with y =
        // hitY + r - |dx|, that is, at or below the cursor.
        for (int r = 0; ; r += 4) {
            for (int dx = -r; dx <= r; dx += 4) {
                int x = hitX() + dx, y = hitY() + r - Math.abs(dx);
                // The point must stay inside the scene and at least 10 px above its bottom.
                boolean free = x > 0 && y > 0 && x < t[7] - 1 && y < t[8] - 10;
                // The search starts at 9 to skip the background. Each entity is widened by 5 px on
                // every side.
                for (int e = 9; free && e < t.length; e += 9) {
                    free = x < t[e + 1] - 5 || x > t[e + 1] + t[e + 7] + 5 || y < t[e + 2] - 5 || y > t[e + 2] + t[e + 8] + 5;
                }
                if (free) {
                    return new int[]{x, y};
                }
            }
        }
    }

    @Test
    public void j21TapsFindListedObjectsMissElsewhereAndLockWhenTooFast() throws Exception {
        enter(true);
        int[] spot = emptySpot();
        moveTo(spot[0], spot[1]);
        int misses = g.i("missCount");
        g.press(FIRE);
        assertEquals(misses + 1, g.i("missCount")); // a tap on nothing is a miss
        for (int k = 0; k < 5; k++) { // 6 taps, each within 2 s of the one before
            g.press(FIRE);
        }
        assertTrue(g.b("tapLocked"));
        assertEquals(1111, g.i("cursorTile")); // the blocked cursor
        misses = g.i("missCount");
        g.press(FIRE);
        assertEquals(misses, g.i("missCount")); // a locked tap does nothing
        int e = listed();
        String name = null;
        // This finds the name of the slot that points at entity e, one of the three slots.
        for (int i = 0; i < 21; i += 7) {
            name = slots()[i + 6] * 9 == e ? ((String[]) g.get("strings"))[slots()[i]] : name;
        }
        short[] t = ents();
        moveTo(t[e + 1] + t[e + 7] / 2, t[e + 2] + t[e + 8] / 2);
        if (g.b("tapLocked")) { // still locked (the move took less than 3 s)
            g.press(FIRE);
            assertEquals(0, g.i("foundCount"));
        }
        g.waitFor("the lock's end", () -> !g.b("tapLocked"), 5000);
        assertEquals(1110, g.i("cursorTile"));
        g.press(FIRE);
        g.waitFor("the find", () -> g.i("foundCount") == 1);
        // State 1 means collected or found. Bit 2 of the state means shown (see the pair search
        // and the bonus item).
        assertEquals(1, ents()[e + 6]); // gone from the scene
        assertFalse(names().contains(name));
        assertEquals(3, names().size()); // a new name came in
    }

    @Test
    public void j21The15thFindTurnsTheMedalAndEndsTheStage() throws Exception {
        enter(true);
        g.set("foundCount", 14); // the finds before (the 10th is in the tips test)
        // Preset to 46 so that the turn to 47 on the 15th find can be seen.
        g.set("counterMedalTile", 46);
        tap(listed());
        g.waitFor("the 15th find", () -> g.i("foundCount") == 15);
        assertEquals(47, g.i("counterMedalTile"));
        g.waitFor("the results", () -> g.i("currentPlayScreen") == 3, 3000);
    }

    @Test
    public void j22ATakenSeventhCollectibleMarksNoHigherOne() throws Exception {
        byte[] o = g.options();
        for (int l = 0; l < 8; l++) {
            // Bytes 41 + 2l and 42 + 2l are level l's 16-bit mask, low byte first, so 0x80 is bit
            // 7. Item 8 would be bit 0 of the high byte.
            o[41 + 2 * l] |= (byte) 0x80; // collectible 7 of every level taken, 8 to 15 not
        }
        enter(true);
        assertTrue((Boolean) g.call("isItemCollected", 7));
        assertFalse((Boolean) g.call("isItemCollected", 8));
    }

    @Test
    public void j22PickUpsAndTheBonusItem() throws Exception {
        enter(true);
        byte[] o = g.options();
        int loc = o[7], charges = o[40];
        int hint = entityOfKind(5), compass = entityOfKind(3), radar = entityOfKind(12), bonus = entityOfKind(13);
        tap(compass);
        g.waitFor("the compass", () -> g.i("indicatorMode") == 2);
        skipTips();
        int[] s = slots();
        int u = 0;
        // This takes the first slot that has a compass angle in field 5.
        while (s[u + 5] == -1) {
            u += 7;
        }
        short[] t = ents();
        int e = s[u + 6] * 9;
        // For a pair (field 3 == 9), the nearest shown kind-9 entity of the slot's group is chosen
        // instead.
        for (int p = 9; s[u + 3] == 9 && p < t.length; p += 9) { // a pair: the nearer one
            e = t[p + 4] == 9 && t[p + 5] == s[u + 4] && (t[p + 6] & 2) != 0 && far(p, t) < far(e, t) ? p : e;
        }
        // The y is negated because screen y grows downwards.
        double a = Math.atan2(-(hitY() - t[e + 2] - t[e + 8] / 2), hitX() - t[e + 1] - t[e + 7] / 2);
        // Radians become 512 steps a circle (π gives 256), and & 511 wraps negatives. For example,
        // -π/2 gives -128, which becomes 384.
        int want = (int) Math.round(a * 256 / Math.PI) & 511; // from the object to the cursor
        // The delta of 4 allows for the game's approximate angle.
        assertEquals(want, s[u + 5], 4);
        tap(hint);
        g.waitFor("a charge more", () -> o[40] == charges + 1);
        // The level's taken mask, low byte first. The bit is the entity's order field (+3).
        int taken = (o[41 + 2 * loc] & 0xff) | (o[42 + 2 * loc] & 0xff) << 8;
        assertEquals(1 << ents()[hint + 3], taken & 1 << ents()[hint + 3]);
        assertEquals(2, g.i("indicatorMode"));
        // The compass lasts 40 s, so this leaves 100 ms.
        g.set("indicatorTimer", 39_900); // 40 s later
        g.waitFor("the compass' end", () -> g.i("indicatorMode") == 0, 3000);
        tap(radar);
        g.waitFor("the radar", () -> g.i("indicatorMode") == 1);
        skipTips();
        for (int k = 0; k < 21; k += 7) {
            int v = slots()[k + 5];
            assertTrue(v == -1 || v >= 1117 && v <= 1130); // a frame by distance
        }
        int misses = g.i("missCount");
        tap(bonus); // not there yet
        assertEquals(misses + 1, g.i("missCount"));
        g.set("bonusDelay", 1); // its time has come
        g.waitFor("the bonus item", () -> (ents()[bonus + 6] & 2) != 0);
        g.set("bonusShownMs", 14_900); // 15 s later it alarms
        g.waitFor("the alarm", () -> g.i("soundIndex") == 11);
        int finds = g.i("foundCount");
        tap(bonus);
        // Byte 175 becomes byte 6 + 1, and bytes 173/174 are a location mask, low byte first.
        g.waitFor("the bonus recorded", () -> o[175] == o[6] + 1);
        assertEquals(1 << loc, (o[173] & 0xff | o[174] << 8) & 1 << loc);
        assertEquals(finds, g.i("foundCount"));
        assertNotEquals(11, g.i("soundIndex"));
        skipTips();
        leave();
        enter(true);
        // The options persist, so items collected earlier stay gone on re-entry.
        for (int p : new int[]{hint, compass, radar, bonus}) {
            assertEquals(1, ents()[p + 6]); // collected: gone for good
        }
        assertEquals(-1, g.i("bonusEntity"));
    }

    @Test
    public void j23HintShowsTheNinthPicksAnotherNameAndIsPaidOnTheNextFind() throws Exception {
        enter(true);
        byte[] o = g.options();
        int charges = o[40];
        assertEquals(23, g.i("leftSoftKeyLabel")); // the hint label
        g.press(HINT);
        skipTips(); // the first hint ever explains itself first
        g.waitFor("the hint screen", () -> g.i("currentPlayScreen") == 5);
        Thread.sleep(300); // frames pass: the box and its text stay where they were laid out
        int boxTop = g.i("panelY");
        assertTrue("the hint box is on the screen", boxTop >= 0 && boxTop <= g.i("anchorY") && g.i("anchorY") < 208);
        assertEquals("the grid is laid out", 1, ((short[]) g.get("imageData"))[0]);
        for (int k = 0; k < 2; k++) {
            int d = g.i("hintSlot");
            short[] t = ents();
            int e = slots()[d + 6] * 9;
            int cx = t[e + 1] + t[e + 7] / 2, cy = t[e + 2] + t[e + 8] / 2;
            // The hint grid is 3 by 3, numbered 1..9 by rows. For example, a middle at (200, 50)
            // in a 400 by 300 scene gives 1 + 1 + 0 = 2.
            assertEquals(1 + cx * 3 / g.i("sceneWidth") + 3 * (cy * 3 / g.i("sceneHeight")), g.i("hintCell"));
            if (k == 0) {
                g.press(GameHarness.RIGHT);
                g.waitFor("another name", () -> g.i("hintSlot") != d, 2000);
            }
        }
        g.press(FIRE);
        assertEquals(0, g.i("currentPlayScreen"));
        // The charge is taken only on the next find, not when the hint is shown.
        assertEquals(charges, o[40]);
        tap(listed());
        g.waitFor("the charge paid", () -> o[40] == charges - 1);
        skipTips();
        // o is the game's live array (the waits above see its writes), so this spends the charge
        // directly.
        o[40] = 0; // the last charge spent
        Thread.sleep(100);
        assertEquals(-1, g.i("leftSoftKeyLabel"));
        g.press(HINT);
        assertEquals(0, g.i("currentPlayScreen"));
        assertFalse(g.b("tipVisible"));
    }

    @Test
    public void j24TipsShowOnceEachAndFireShowsTheNextQueued() throws Exception {
        g.call("resetProgress"); // progress reset (the menu's job)
        enter(false);
        g.waitFor("the first tip", () -> g.b("tipVisible"));
        String[] str = (String[]) g.get("strings");
        assertEquals(str[59], g.get("savedText")); // stage mode explained
        int clock = g.i("elapsedMs");
        Thread.sleep(300);
        assertEquals(clock, g.i("elapsedMs")); // the clock waits
        g.press(FIRE);
        assertFalse(g.b("tipVisible"));
        // With 300 s on the clock, 299 000 ms is 1 s in, inside the first 10 s.
        g.set("foundCount", 9); // the 10th find, and the 3rd in the first 10 s
        g.set("findsThisRound", 2);
        g.set("elapsedMs", 299_000);
        tap(listed());
        g.waitFor("two tips", () -> g.b("tipVisible"));
        assertEquals(45, g.i("counterMedalTile")); // the counter's medal at 10 finds
        assertEquals(str[65], g.get("savedText"));
        g.press(FIRE);
        assertTrue(g.b("tipVisible"));
        assertEquals(str[56 + 18], g.get("savedText")); // badge 36
        g.press(FIRE);
        assertFalse(g.b("tipVisible"));
        leave();
        enter(false);
        Thread.sleep(500);
        assertFalse(g.b("tipVisible")); // seen once
    }

    @Test
    public void zFreePlayClockCountsUp() throws Exception { // last (name order): it ends in the game
        g.options()[32] |= 1; // level 1 completed: free location 1 open (int@29 bit 0)
        // Bounded to 20 presses. A reset replays the story (page 6), where FIRE advances;
        // elsewhere RSK goes back.
        for (int k = 0; k < 20 && g.page() != 13; k++) { // back (after a reset the story first)
            g.press(g.page() == 6 ? FIRE : GameHarness.RIGHT_SOFT);
            Thread.sleep(200);
        }
        g.press(GameHarness.DOWN);
        g.press(FIRE);
        g.waitFor("the free-play map", () -> g.page() == 10);
        g.press(FIRE);
        g.waitFor("free play", () -> g.b("gameActive") && g.i("currentPlayScreen") == 1 && g.get("slotValues") != null);
        skipTips();
        int clock = g.i("elapsedMs");
        Thread.sleep(500);
        // The clock counts up from under 5 s, unlike a stage's countdown.
        assertTrue(clock < 5000 && g.i("elapsedMs") > clock + 200);
    }
}

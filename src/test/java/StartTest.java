/*
 * Starts the game through GameHarness in each test and stops it in a finally block. One test
 * checks that the game thread runs and has ended once the harness stops. The other walks from the
 * sound prompt, through the logos and title, to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsAndItsGameThreadRuns() throws Exception {
        GameHarness game = GameHarness.start();
        Thread thread;
        try {
            game.waitFor("the game thread", game::threadRunning);
            thread = (Thread) game.get("thread");
            game.waitFor("the sound prompt", () -> game.b("confirmBoxOpen"));
        } finally {
            game.stop();
        }
        // The thread is checked only after stop(), so a game thread that outlives the harness
        // fails here.
        assertFalse(thread.isAlive());
    }

    @Test
    public void soundPromptLogosAndTitleLeadToTheMainMenu() throws Exception {
        GameHarness game = GameHarness.start();
        try {
            // Without keys the logos and the title run their time.
            game.waitFor("the sound prompt", () -> game.b("confirmBoxOpen"));
            game.press(GameHarness.RIGHT_SOFT);
            // No key is pressed during the logos, so this 20 s wait must cover their whole run.
            game.waitFor("the title", () -> game.i("introStep") == 2, 20_000);
            game.press(GameHarness.FIRE);
            game.waitFor("the main menu", game::inMainMenu);
            assertEquals(0, game.options()[0]);
            assertTrue(game.i("itemCount") >= 2);
        } finally {
            game.stop();
        }
    }
}

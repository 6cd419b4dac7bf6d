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
            game.waitFor("the sound prompt", () -> game.b("dragging"));
        } finally {
            game.stop();
        }
        assertFalse(thread.isAlive());
    }

    @Test
    public void soundPromptLogosAndTitleLeadToTheMainMenu() throws Exception {
        GameHarness game = GameHarness.start();
        try {
            game.toMainMenu(false);
            assertEquals(0, game.options()[0]);
            assertTrue(game.i("itemCount") >= 2);
        } finally {
            game.stop();
        }
    }
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    private static GameScreen canvas = null;
    private static Display display = null;


    public GameMidlet() {
        display = Display.getDisplay(this);
        try {
            canvas = new GameScreen(this);
            // The game thread starts here rather than in startApp, so it runs once per instance
            // even though startApp can be called again after every pause.
            GameScreen.thread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void startApp() {
        // Only when another screen is current: MicroEmulator answers setCurrent of the current
        // canvas with showNotify then hideNotify, which would leave the game hidden after a resume.
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
        // Clearing hidden after setCurrent lets the game thread resume painting.
        GameScreen.hidden = false;
    }

    @Override
    public final void pauseApp() {
        canvas.hideNotify();
        this.notifyPaused();
        GameScreen.hidden = true;
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            GameScreen.shutdownGame();
        }
        // Canvas is cleared after shutdownGame so the static reference cannot keep the screen alive.
        canvas = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        this.notifyDestroyed();
    }
}

/*
 * Entry point: builds the game state and screen, then on the first startApp starts one thread that
 * shows the screen, runs the game loop until it returns, and destroys the app; started keeps later
 * startApp calls from adding threads.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IonHawk extends MIDlet implements Runnable {
    private static boolean started = false;
    public static GameScreen screen;
    public static GameState gameState;

    public IonHawk() {
        gameState = new GameState();
        screen = new GameScreen(this, gameState);
        screen.resetCounter();
    }

    protected void destroyApp(boolean force) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        if (!started) {
            new Thread(this).start();
            started = true;
        }
    }

    public void run() {
        screen.show();
        gameState.runLoop();
        destroyApp(true);
    }
}

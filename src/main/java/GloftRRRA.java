/*
 * MIDlet entry point that creates one GameView, keeps it and itself in static fields, and forwards
 * the platform's start, pause and destroy calls to the view and game.
 */
import javax.microedition.midlet.MIDlet;

public class GloftRRRA extends MIDlet {

    private static final long ID = -1L;
    public static GloftRRRA instance;
    public static GameView gameView;

    public GloftRRRA() {
        System.gc();
        instance = this;
        System.gc();
        gameView = new GameView();
    }

    public final void startApp() {
        gameView.refreshScreen();
        gameView.showNotify();
    }

    public final void pauseApp() {
        GameView.pauseGame();
        gameView.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
        // The game is shut down before notifyDestroyed tells the platform the MIDlet is finished.
        GameView.exitGame();
        notifyDestroyed();
    }


}

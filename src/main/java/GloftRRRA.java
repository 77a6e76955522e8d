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
        gameView.start();
        gameView.showNotify();
    }

    public final void pauseApp() {
        GameView.pause();
        gameView.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
        GameView.shutdown();
        notifyDestroyed();
    }


}

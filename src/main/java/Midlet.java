/*
 * Starts the game: the first startApp builds the BattleCanvas and hands it this MIDlet through
 * init, and a later startApp only makes that same canvas current again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: creates the game canvas on the first startApp and makes it current again on a
 * later one.
 */
public class Midlet extends MIDlet {
    private BattleCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new BattleCanvas();
            canvas.init(this);
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}

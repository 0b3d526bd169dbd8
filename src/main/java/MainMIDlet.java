/*
 * Ties the MIDlet lifecycle to one Game canvas: startApp creates it only on the first call, then
 * shows it and calls showNotify. pauseApp calls hideNotify, and destroyApp drops the reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet
        extends MIDlet {

    public Game game = null;

    public MainMIDlet() {
    }

    public void pauseApp() {
        game.hideNotify();
    }

    public void startApp() throws MIDletStateChangeException {
        if (game == null) {
            game = new Game(this);
        }
        Display.getDisplay(this).setCurrent(game);
        game.showNotify();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {

        game = null;
    }
}

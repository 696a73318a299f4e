/*
 * Entry point: startApp stores this MIDlet in the static instance, creates the GameCanvas only on
 * the first call, and makes that canvas the current display.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class CMIDlet extends MIDlet {
    public static CMIDlet instance;
    private GameCanvas canvas;

    public void startApp() {
        instance = this;
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}

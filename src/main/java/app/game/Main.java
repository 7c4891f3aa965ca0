/*
 * MIDlet entry point that shares one static GameCanvas. It shows the canvas on start and forwards
 * start and pause to the canvas's showNotify and hideNotify.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    public static Main instance;

    public static GameCanvas canvas = new GameCanvas();

    public Main() {
        instance = this;
    }

    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        // setting the shown canvas again would hide it after this start
        if (Display.getDisplay(this).getCurrent() != canvas) {
            Display.getDisplay(this).setCurrent(canvas);
        }
        canvas.showNotify();
    }

    public void pauseApp() {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Clears instance only after destroyApp and notifyDestroyed, since both calls go through it.
     */
    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}

package app.game;

import javax.microedition.midlet.MIDlet;

final class PlatformLinkTask implements Runnable {

    private final GameCanvas owner;

    PlatformLinkTask(GameCanvas panel) {
        owner = panel;
    }

    public final void run() {
        try {
            ((MIDlet) Main.instance).platformRequest(GameCanvas.getLine(GameCanvas.texts[4], 14));
            return;
        } catch (Exception e) {
            return;
        }
    }
}

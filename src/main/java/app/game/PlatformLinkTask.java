package app.game;

final class PlatformLinkTask implements Runnable {

    private final GameCanvas owner;

    PlatformLinkTask(GameCanvas panel) {
        owner = panel;
    }

    /**
     * Any failure is swallowed; run reports nothing back.
     */
    public final void run() {
        try {
            Main.instance.platformRequest(GameCanvas.getLine(GameCanvas.texts[4], 14));
        } catch (Exception e) {
        }
    }
}

package app.game;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import zjq.splash.SplashScreen;

import static org.junit.Assert.assertTrue;

// Starts the real MIDlet in a headless MicroEmulator (once per test JVM) and presses its keys.
public final class Phone {

    /**
     * Read and set under the class lock, so only one emulator starts per JVM and later tests reuse
     * it.
     */
    private static boolean started;

    public interface Condition {
        boolean holds();
    }

    // the MIDlet running, its splash passed with the sound choice, and the title menu up
    public static synchronized GameCanvas title() {
        if (!started) {
            started = true;
            // Headless.main runs on its own thread so title() can go on to poll.
            new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] { "--usesystemclassloader", "--quiet", "app.game.Main" });
                }
            }).start();
            // Main's statics make the canvas: touch them only once the emulator has made the MIDlet
            waitFor("the MIDlet starts", new Condition() {
                public boolean holds() {
                    return MIDletBridge.getCurrentMIDlet() != null;
                }
            }, 20000);
            waitFor("the sound prompt", new Condition() {
                public boolean holds() {
                    return SplashScreen.phase == 2;
                }
            }, 10000);
            // Key 19 answers the sound prompt; MapTest checks that it turned the sound on.
            tap(19);
            waitFor("the title menu", new Condition() {
                public boolean holds() {
                    // The title alone is not enough: loadingTarget must be -1 as well.
                    return Main.canvas.state == 100 && Main.canvas.loadingTarget == -1;
                }
            }, 20000);
        }
        return Main.canvas;
    }

    // a new game, played until the first map is up and the player can act (world mode 6)
    public static GameWorld newGame() {
        GameCanvas canvas = title();
        // Back to the title from any state, so each test starts a fresh game.
        if (canvas.state != 100)
            canvas.setState((byte) 100);
        canvas.keyPressed(GameCanvas.keyCodeFor(12));
        waitPlaying();
        return canvas.game;
    }

    // answers each dialog page with fire until the player can act
    public static void waitPlaying() {
        waitFor("play", new Condition() {
            public boolean holds() {
                if (Main.canvas.dialogLines != null)
                    tap(12);
                return Main.canvas.state == 1 && Main.canvas.game.stateValue(0, 0, false) == 6;
            }
        }, 30000);
    }

    public static void tap(int index) {
        GameCanvas canvas = Main.canvas;
        canvas.keyPressed(GameCanvas.keyCodeFor(index));
        // 150 ms down and 150 ms up give the game ticks time to see both edges.
        sleep(150);
        canvas.keyReleased(GameCanvas.keyCodeFor(index));
        sleep(150);
    }

    public static void hold(int index, long ms) {
        Main.canvas.keyPressed(GameCanvas.keyCodeFor(index));
        sleep(ms);
        Main.canvas.keyReleased(GameCanvas.keyCodeFor(index));
        sleep(150);
    }

    public static void waitFor(String what, Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            // The condition is checked at least once; the assertion fails only after the deadline,
            // checking every 20 ms.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            // Rethrown unchecked so Condition bodies and tests need no throws clause.
            throw new RuntimeException(ex);
        }
    }
}

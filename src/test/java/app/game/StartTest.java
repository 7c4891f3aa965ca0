/*
 * Starts the game MIDlet in a headless emulator and checks the splash phases, the loading bar,
 * hiding and showing the canvas, a phone-driven pause and resume, and exit. The methods run in
 * name order and share one running MIDlet, reached through Main.canvas and Main.instance, so each
 * test picks up the state the one before it left. The first test boots the emulator and answers
 * the sound prompt, the second starts a new game, and the third opens the in-game menu. The last
 * test ends the MIDlet, so it must stay last.
 */
package app.game;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.*;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import app.util.Timers;
import zjq.splash.SplashScreen;

// Start, pause and resume, and exit (last: it ends the MIDlet), on one run whose splash is answered 否.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /**
     * Reads a private static field by reflection; get(null) only works because the field is
     * static.
     */
    static Object hidden(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void a_logoPromptAnimationLoadingBarThenTitle() throws Exception {
        // Runs the emulator on its own thread so this thread can keep polling the MIDlet's state
        // while it runs.
        new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--quiet", "app.game.Main" })).start();
        Phone.waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null, 20000);
        long start = System.currentTimeMillis();
        Phone.waitFor("the logo to end", () -> SplashScreen.phase != 0, 10000);
        // Measured from the moment the MIDlet appears, so the 1500 to 6000 ms range leaves room
        // for startup and polling lag around the 2 s logo.
        long logo = System.currentTimeMillis() - start;
        assertTrue("the logo shows 2 s, not " + logo + " ms", logo >= 1500 && logo < 6000);
        assertEquals("then the 是否开启音效 prompt", 2, SplashScreen.phase);
        Phone.sleep(500);
        assertEquals("which waits for an answer", 2, SplashScreen.phase);
        long answered = System.currentTimeMillis();
        Phone.tap(20); // 否
        assertEquals("the logo animation", 1, SplashScreen.phase);
        GameCanvas canvas = Main.canvas;
        List<Integer> bar = new ArrayList<Integer>();
        bar.add(canvas.loadingTarget);
        long animated = 0;
        // Busy-polls the canvas, recording when the animation first stops and each new loading-bar
        // value, until the title (state 100) shows with the bar hidden (-1) and no animation.
        do { // every value the loading bar takes
            if (animated == 0 && !SplashScreen.animating)
                animated = System.currentTimeMillis() - answered;
            if (canvas.loadingTarget != bar.get(bar.size() - 1))
                bar.add(canvas.loadingTarget);
            assertTrue("timed out waiting for the title", System.currentTimeMillis() - answered < 30000);
            Thread.yield();
        } while (canvas.state != 100 || bar.get(bar.size() - 1) != -1 || SplashScreen.animating);
        assertTrue("the animation plays its frames (2.8 s), not " + animated + " ms", animated >= 2500);
        // A run such as [-1, 10, 40, 100, -1] passes: at least three values, hidden first, and the
        // loop checks 10, 40 and 100 each above the one before and at most 100, leaving out the
        // final hiding -1.
        assertTrue("after the animation the bar shows, rises, hides: " + bar, bar.size() >= 3 && bar.get(0) == -1);
        for (int i = 1; i < bar.size() - 1; i++)
            assertTrue("the bar rises: " + bar, bar.get(i) > bar.get(i - 1) && bar.get(i) <= 100);
        assertEquals("否 turns the sound off", false, hidden(GameCanvas.class, "soundOn"));
    }

    @Test
    public void b_hideStopsClocksAndTicksShowResumesTheSameGame() {
        GameCanvas canvas = Main.canvas;
        Phone.tap(12); // 新游戏
        Phone.waitPlaying();
        GameWorld game = canvas.game;
        canvas.hideNotify();
        // Lets a tick already under way finish, so the snapshots below are not moved by it.
        Phone.sleep(200); // the tick under way ends
        long grace = Timers.getElapsed(11), buff = Timers.getElapsed(12);
        int ticks = canvas.tickCount;
        Phone.sleep(1500);
        assertEquals("no ticks while hidden", ticks, canvas.tickCount);
        assertEquals("clock 11 stands", grace, Timers.getElapsed(11));
        assertEquals("clock 12 stands", buff, Timers.getElapsed(12));
        canvas.showNotify();
        Phone.waitFor("ticks again", () -> canvas.tickCount > ticks + 2, 3000);
        assertSame(game, canvas.game);
        assertEquals(6, game.stateValue(0, 0, false));
        // About 1.5 s passed while hidden, so an increase under 1000 ms shows that the hidden time
        // was not counted.
        assertTrue("clock 11 goes on from where it stood", Timers.getElapsed(11) - grace < 1000);
        assertTrue("clock 12 goes on from where it stood", Timers.getElapsed(12) - buff < 1000);
    }

    @Test
    public void c_showKeepsTheClockTheOpenMenuHolds() {
        Phone.tap(19); // the in-game menu holds the buff clock (Player.refreshAllStats)
        Phone.waitFor("the menu", () -> Main.canvas.game.stateValue(0, 0, false) == 7, 5000);
        long held = Timers.getElapsed(12);
        Phone.sleep(300);
        assertEquals("the menu holds clock 12", held, Timers.getElapsed(12));
        Main.canvas.hideNotify();
        Phone.sleep(200);
        Main.canvas.showNotify();
        Phone.sleep(500);
        assertEquals("shown again, the open menu still holds clock 12", held, Timers.getElapsed(12));
    }

    @Test
    public void d_theMIDletPausedByThePhoneResumes() throws Exception {
        // Drives the MIDlet's lifecycle methods as the phone itself would, rather than through the
        // canvas's show and hide callbacks.
        MIDletAccess phone = MIDletBridge.getMIDletAccess(Main.instance);
        try {
            phone.pauseApp();
            Phone.sleep(300);
            phone.startApp();
            Phone.sleep(1000);
            int resumed = Main.canvas.tickCount;
            Phone.sleep(500);
            assertTrue("the game ticks after startApp", Main.canvas.tickCount > resumed + 2);
        } finally {
            Main.canvas.showNotify(); // the exit test needs the game running even when this one fails
        }
    }

    @Test
    public void e_exitShowsMoreGamesWhoseKeysOpenTheLinkAndEndTheMIDlet() {
        // Sets the title state directly, so this test does not depend on where the earlier tests
        // left the game.
        Main.canvas.setState((byte) 100); // the title (the way back there is the menu's job)
        Phone.tap(14);
        Phone.tap(12); // 退出
        Phone.waitFor("the 更多精彩游戏 screen", () -> SplashScreen.phase == 3, 3000);
        List<String> shown = new Vector<String>();
        Message.addListener((level, title, text, error) -> shown.add(text));
        String link = GameCanvas.getLine(GameCanvas.texts[4], 14);
        assertTrue(link, link.startsWith("http://"));
        Phone.tap(19); // 确定: with no network the emulator only reports the request
        Phone.waitFor("the phone asked to open " + link, () -> shown.toString().contains(link), 5000);
        assertNotNull("确定 keeps the MIDlet", Main.instance);
        Phone.tap(20); // 退出
        // Main.instance is null once the MIDlet has ended.
        Phone.waitFor("the MIDlet to end", () -> Main.instance == null, 5000);
    }
}

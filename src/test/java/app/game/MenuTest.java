/*
 * Opens the menu with key 19 and steers it only with keys: fire (12) enters or confirms, down (14)
 * moves the cursor, and 20 goes back a page, then out of the menu. World mode 7 while the menu is
 * up and 6 after leaving are the signs that it opened and closed. Page contents come from
 * m.submenu, and the page number from GameMenu.savedPage. Each key waits until the canvas took the
 * press and one more tick passed, so every assert sees the menu after it reacted. The reward test
 * also paints the play screen by hand to detect the blinking notice.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import actors.BattleUnit;
import actors.Player;

// The in-game menu (left soft key); rewards that become available and are claimed from it
public class MenuTest {

    /**
     * The tests treat mode 6 as play, 7 as the menu, and 9 as the revive screen.
     */
    static int mode(GameWorld w) {
        return w.stateValue(0, 0, false);
    }

    static void waitMode(final GameWorld w, final int m) {
        Phone.waitFor("world mode " + m, () -> mode(w) == m, 10000);
    }

    // the banner text while it shows (ScrollingMessage.show), else null
    static String banner(GameWorld w) throws Exception {
        // currentText is private, so it is read by reflection; showTicks above 0 means the banner
        // is on screen.
        Field f = w.messageBox.getClass().getDeclaredField("currentText");
        f.setAccessible(true);
        return w.messageBox.showTicks > 0 ? (String) f.get(w.messageBox) : null;
    }

    // a tap, and the tick that took it over
    static void key(int i) {
        Phone.tap(i);
        // isKeyPressed turns false once the game has taken the press, and the following tick lets
        // its effect finish.
        Phone.waitFor("key " + i + " taken", () -> !Main.canvas.isKeyPressed(i), 5000);
        int t = Main.canvas.tickCount;
        Phone.waitFor("a tick", () -> Main.canvas.tickCount > t, 5000);
    }

    // the menu cursor moved with down until it is on entry n of the current page
    static void cursorTo(GameMenu m, int n) {
        // At most 12 presses, so a missing entry ends in the failing assert rather than an endless
        // loop.
        for (int i = 0; i < 12 && m.selection != n; i++)
            key(14);
        assertEquals(n, m.selection);
    }

    @Test
    public void menuPausesTheGameShowsStatusUsesAPotionAndLeaves() throws Exception {
        GameWorld w = Phone.newGame();
        Player p = w.player;
        GameMenu m = w.menu;
        p.addItem(1, 0); // 小还丹, +50 hp
        // Hp 100 - 70 = 30, so the potion's heal can be seen.
        p.addStat(-70, 0); // hp 30/100
        Player.startBuff(0);
        BattleUnit enemy = null, killed = null;
        // Of the kind-20 actors, enemy ends as the last and killed as the one before it; this
        // needs at least two of them.
        for (int i = 0; i < w.actors.size(); i++)
            if (((BattleUnit) w.actors.elementAt(i)).kind == 20) {
                killed = enemy;
                enemy = (BattleUnit) w.actors.elementAt(i);
            }
        // Read before the kill, so the status page must show one more.
        int kills = GameMenu.killCount;
        killed.attack(10000, p, 0);
        key(19);
        waitMode(w, 7);
        short ex = enemy.stateVars[0];
        int steps = w.ticksSinceHit;
        Phone.sleep(800);
        // The enemy's position and ticksSinceHit both unchanged after 800 ms show the world is not
        // updated while the menu is up.
        assertEquals("the world is paused under the menu", ex, enemy.stateVars[0]);
        assertEquals(steps, w.ticksSinceHit);
        assertEquals("状态", m.submenu[m.selection]);

        key(12);
        assertEquals(1, GameMenu.savedPage);
        assertEquals("等级  1", m.submenu[0]);
        assertEquals("生命  30/100", m.submenu[1]);
        assertEquals("击杀  " + (kills + 1), m.submenu[9]);
        key(20);
        assertEquals(0, GameMenu.savedPage);
        cursorTo(m, 1);
        key(12);
        assertEquals(2, GameMenu.savedPage);
        assertEquals("小还丹", m.submenu[0]);
        key(12);
        // 30 + 50 = 80.
        assertEquals("the potion heals", 80, p.attributes[0]);
        // -1 marks an empty bag slot, shown on the page as "--".
        assertEquals("and leaves the bag", -1, Player.bag[0]);
        assertEquals("--", m.submenu[0]);
        assertEquals("使用了小还丹", banner(w));

        key(20);
        assertEquals(0, GameMenu.savedPage);
        key(20);
        waitMode(w, 6);
        int paused = w.ticksSinceHit;
        Phone.waitFor("the game to go on", () -> w.ticksSinceHit > paused + 3, 5000);
        // The buff is sampled after play ran on, and only checked at the end.
        boolean buffKept = Player.buffTimers[0][0] != 0;

        key(19);
        waitMode(w, 7);
        // The cursor still stands on 1, where the item entry was chosen.
        assertEquals("the cursor is kept", 1, m.selection);
        cursorTo(m, 5);
        assertEquals("返回标题", m.submenu[5]);
        Phone.tap(12);
        Phone.waitFor("the title", () -> Main.canvas.state == 100, 5000);
        assertTrue("the menu paused the buffs, it did not end them", buffKept);
    }

    // the bottom rows of the play screen, painted with the canvas's tick count at t
    static int[] bottom(GameWorld w, int t) {
        int width = GameCanvas.screenWidth, h = Main.canvas.lineHeight + 2;
        Image img = Image.createImage(width, GameCanvas.screenHeight);
        Main.canvas.tickCount = t;
        // Setting tickCount before painting picks the blink phase for this frame.
        w.redrawFlags = 5;
        w.paint(img.getGraphics());
        int[] rgb = new int[width * h];
        // Only the bottom rows, one line height plus 2 pixels, are copied, which is where the
        // notice is drawn.
        img.getRGB(rgb, 0, width, 0, GameCanvas.screenHeight - h, width, h);
        return rgb;
    }

    // the blinking notice (texts[16] line 20): drawn in the lit phase of the blink, not in the dark one
    static boolean noticeBlinks(GameWorld w) {
        // hideNotify is the MIDP Canvas hidden callback; the finally block always resumes with
        // showNotify, even when an assert inside fails.
        Main.canvas.hideNotify();
        try {
            Phone.sleep(300);
            int[] lit = bottom(w, 3), dark = bottom(w, 0);
            // Tick 3 is the lit phase; ticks 0 and 12 are dark, and their equal frames show that
            // nothing but the blink changes between them.
            assertArrayEquals("nothing else changes with the blink", dark, bottom(w, 12));
            for (int i = 0; i < lit.length; i++)
                if (lit[i] != dark[i])
                    return true;
            return false;
        } finally {
            Main.canvas.showNotify();
        }
    }

    @Test
    public void levelAndCoinRewardsShowTheNoticeAndAreClaimedOnce() throws Exception {
        GameWorld w = Phone.newGame();
        Player p = w.player;
        GameMenu m = w.menu;
        assertFalse(noticeBlinks(w));
        p.addStat(4499, 4);
        // 4499 exp gives level 9, and one more point reaches level 10.
        assertEquals(9, p.attributes[11]);
        assertEquals("nothing below level 10", 0, SaveData.rewardStates[0][0]);
        p.addStat(1, 4);
        assertEquals(10, p.attributes[11]);
        // rewardStates runs 0 for not yet, 1 for available, 2 for claimed.
        assertEquals("the level-10 entry is available", 1, SaveData.rewardStates[0][0]);
        assertEquals(0, SaveData.rewardStates[0][1]);
        p.addStat(200, 15);
        assertEquals("the first coin entry is available", 1, SaveData.rewardStates[1][0]);
        assertTrue(noticeBlinks(w));
        // Achievement entries follow the two reward entries, so achievement 3 sits at index 2 + 3
        // and reads 成就4.
        GameMenu.achievements[3] = true;

        key(19);
        waitMode(w, 7);
        cursorTo(m, 2);
        key(12);
        assertEquals(3, GameMenu.savedPage);
        assertEquals("十级奖励  可领取", m.submenu[0]);
        assertEquals("初次奖励  可领取", m.submenu[1]);
        assertEquals("成就4  已获得", m.submenu[2 + 3]);
        key(12);
        assertEquals("the entry's exp", 200, p.attributes[4]);
        assertEquals(2, SaveData.rewardStates[0][0]);
        assertEquals(GameCanvas.getLine(GameCanvas.texts[16], 16), banner(w));
        assertEquals("十级奖励  已领取", m.submenu[0]);
        key(12);
        // A second fire on a claimed entry, state 2, adds nothing.
        assertEquals("granted once", 200, p.attributes[4]);
        cursorTo(m, 1);
        key(12);
        // 200 earlier coins plus the entry's 50.
        assertEquals("the entry's coins", 250, p.attributes[15]);
        assertEquals(2, SaveData.rewardStates[1][0]);
        key(12);
        assertEquals("granted once", 250, p.attributes[15]);
        key(20);
        key(20);
        waitMode(w, 6);
        assertFalse("nothing left to claim", noticeBlinks(w));
        p.addItem(3, 0);
        // The sum being 0 shows that none of row 2's three entries moved.
        assertEquals("no key entry waits for item 3", 0, SaveData.rewardStates[2][0] + SaveData.rewardStates[2][1] + SaveData.rewardStates[2][2]);
        p.addItem(4, 0);
        assertEquals("the ore (kind 2) makes its key entry available", 1, SaveData.rewardStates[2][2]);
    }
}

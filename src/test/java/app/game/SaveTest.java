/*
 * Plays through death and the revive screen, saving from the menu and continuing from the title,
 * and a direct Player save and load through byte streams. p.revives counts the revives left:
 * opening the revive screen (mode 9) takes one, fire accepts, and 20 declines and gives it back.
 * With none left, a death goes straight to the title. The save test changes state after saving and
 * checks that continuing restores the saved values. Achievements are the exception, since
 * loadCollectedFlags restores them apart from the save.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

import actors.BattleUnit;
import actors.Player;

// Death and revive; save from the menu, continue from the title, achievements kept apart
public class SaveTest {

    static Object call(Object target, String name) throws Exception {
        // getDeclaredMethod looks only at the target's own class, so the method must be declared
        // there, not inherited.
        Method m = target.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    @Test
    public void killedByAnEnemyTheDeathPlaysThenReviveThenTheTitle() {
        GameWorld w = Phone.newGame();
        Player p = w.player;
        BattleUnit enemy = null;
        for (int i = 0; i < w.actors.size(); i++)
            if (((BattleUnit) w.actors.elementAt(i)).kind == 20)
                enemy = (BattleUnit) w.actors.elementAt(i);
        // Adding 1 - hp leaves exactly 1 hp, so one blow kills.
        p.addStat(1 - p.attributes[0], 0);
        p.setPosition((short) (enemy.stateVars[0] - 20), (short) 180);
        Phone.waitFor("the enemy's blow", () -> p.dying, 15000);
        assertEquals(0, p.attributes[0]);
        Phone.waitFor("the death animation", () -> p.deathFrame > 2, 5000);
        MenuTest.waitMode(w, 9);
        assertFalse(p.dying);
        // The only revive was spent when the revive screen opened.
        assertEquals("the revive is used", 0, p.revives);
        MenuTest.key(12);
        MenuTest.waitMode(w, 6);
        // Reviving restores hp to attributes[19].
        assertEquals(p.attributes[19], p.attributes[0]);
        short x = p.stateVars[0];
        Phone.hold(15, 400);
        assertTrue("play goes on", p.stateVars[0] < x);

        // With no revives left, this death skips the revive screen.
        p.attack(1000, enemy, 0);
        Phone.waitFor("the title, no revives left", () -> Main.canvas.state == 100, 10000);
    }

    @Test
    public void key0RevivesWhileRevivesLastAndDecliningADeathEndsTheGame() {
        GameWorld w = Phone.newGame();
        Player p = w.player;
        // Key 0 opens the revive screen on demand, taking a revive as a death does.
        MenuTest.key(0);
        MenuTest.waitMode(w, 9);
        assertEquals(0, p.revives);
        MenuTest.key(20);
        MenuTest.waitMode(w, 6);
        assertEquals("declined, the revive is given back", 1, p.revives);
        p.addStat(-60, 0);
        MenuTest.key(0);
        MenuTest.waitMode(w, 9);
        MenuTest.key(12);
        MenuTest.waitMode(w, 6);
        // Hp 100 - 60 = 40 before the revive, back to 100 after it.
        assertEquals(100, p.attributes[0]);
        assertEquals(0, p.revives);
        MenuTest.key(0);
        Phone.sleep(300);
        assertEquals("no revives, no revive screen", 6, MenuTest.mode(w));

        p.revives = 1;
        // A null attacker still leads to the revive screen once a revive is restored.
        p.attack(1000, null, 0);
        MenuTest.waitMode(w, 9);
        Phone.tap(20);
        Phone.waitFor("the title, the revive declined", () -> Main.canvas.state == 100, 10000);
    }

    @Test
    public void savedFromTheMenuContinuedFromTheTitle() throws Exception {
        GameCanvas canvas = Phone.title();
        assertFalse(canvas.game.hasSave());
        // call reads the private entry list, which must lack 继续游戏 before any save.
        assertFalse("no continue without a save", Arrays.asList((String[]) call(canvas, "titleEntries")).contains("继续游戏"));

        GameWorld w = Phone.newGame();
        Player p = w.player;
        GameMenu m = w.menu;
        Phone.hold(16, 500);
        p.addStat(120, 15);
        p.addItem(2, 0);
        // eventFlag with true writes a value, and with false, as below, reads it.
        w.eventFlag(0, 2, 2, true);
        GameMenu.achievements[1] = true;
        MenuTest.key(19);
        MenuTest.waitMode(w, 7);
        MenuTest.cursorTo(m, 3);
        MenuTest.key(12);
        assertEquals("已保存", MenuTest.banner(w));
        assertTrue(w.hasSave());
        short x = p.stateVars[0], y = p.stateVars[1];
        // The clones snapshot the state at save time, before the changes below.
        int[] stats = p.attributes.clone(), bag = Player.bag.clone();

        MenuTest.key(20);
        MenuTest.waitMode(w, 6);
        Phone.hold(15, 400);
        assertTrue(p.stateVars[0] < x);
        // Every change from here until the title (position, coins, item, flag, achievement) must
        // be undone by continuing.
        p.addStat(-50, 15);
        p.addItem(3, 0);
        w.eventFlag(0, 2, 1, true);
        GameMenu.achievements[1] = false;
        MenuTest.key(19);
        MenuTest.waitMode(w, 7);
        MenuTest.cursorTo(m, 5);
        Phone.tap(12);
        Phone.waitFor("the title", () -> canvas.state == 100, 5000);

        assertEquals("继续游戏", ((String[]) call(canvas, "titleEntries"))[1]);
        // 继续游戏 is entry 1, so one down then fire selects it.
        Phone.tap(14);
        Phone.tap(12);
        Phone.waitPlaying();
        w = canvas.game;
        p = w.player;
        assertEquals(0, w.stateValue(2, 0, false));
        assertEquals(x, p.stateVars[0]);
        assertEquals(y, p.stateVars[1]);
        assertArrayEquals(stats, p.attributes);
        assertArrayEquals(bag, Player.bag);
        assertEquals(2, w.eventFlag(0, 2, 0, false));

        call(w, "loadCollectedFlags");
        // achievements[1] was cleared after the save, yet loading the collected flags brings it
        // back.
        assertTrue("xianyu1 keeps the achievements", GameMenu.achievements[1]);
    }

    @Test
    public void playerSaveLoadRoundTrip() throws Exception {
        GameWorld w = Phone.newGame();
        Player p = w.player;
        p.addStat(300, 4); // level 3
        p.addStat(75, 15);
        p.addItem(3, 2);
        p.equipQuickSlot(4, 1);
        p.revives = 3;
        Player.startBuff(2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        p.save(new DataOutputStream(bytes));
        int[] stats = p.attributes.clone();

        p.clearProgress();
        p.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertArrayEquals(stats, p.attributes);
        assertEquals(3, Player.bag[0]);
        assertEquals(2, Player.bagLevels[0]);
        assertEquals(4, Player.quickSlots[1][0]);
        assertEquals(3, p.revives);
        assertTrue("the buff goes on", Player.buffTimers[2][0] != 0);
        assertEquals(0, p.kind);
        p.addStat(1, 11);
        // stats[19] is the level-3 value, and one more level adds 20, so the loaded base keeps
        // counting.
        assertEquals("levels go on from the loaded base", stats[19] + 20, p.attributes[19]);
    }
}

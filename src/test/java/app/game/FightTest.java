package app.game;

import static org.junit.Assert.*;

import org.junit.Test;

import actors.BattleUnit;
import actors.Player;
import app.util.Timers;

// Fighting, on map 0 (enemies: unitTable row 1, hp 30, attack 12, defence 2, exp 20, money 5, coin size 1)
public class FightTest {
    /**
     * These are the key indices passed to GameCanvas.keyCodeFor.
     */
    static final int FIRE = 12, LEFT = 15, RIGHT = 16;
    /**
     * This holds the index of the one key kept down, or -1 when none is.
     */
    static int held = -1;

    // the live kind-20 enemy nearest to tile column col
    static BattleUnit enemy(GameWorld g, int col) {
        BattleUnit best = null;
        for (int i = 0; i < g.actors.size(); i++) {
            BattleUnit u = (BattleUnit) g.actors.elementAt(i);
            // A negative stateVars[5] marks a removed enemy, and mode 3 marks a dying one. The
            // nearest by tile column wins.
            if (u.kind == 20 && u.stateVars[5] >= 0 && u.stateBytes[9] != 3
                    && (best == null || Math.abs(u.stateBytes[0] - col) < Math.abs(best.stateBytes[0] - col)))
                best = u;
        }
        return best;
    }

    // keeps one key down (-1: none), as a thumb resting on it would
    static void hold(int index) {
        if (held == index)
            return;
        if (held >= 0)
            Main.canvas.keyReleased(GameCanvas.keyCodeFor(held));
        if (index >= 0)
            Main.canvas.keyPressed(GameCanvas.keyCodeFor(index));
        held = index;
    }

    // a dialog a walk ran into (a trigger, an NPC): fire pages through it
    static boolean answer() {
        if (Main.canvas.dialogLines == null)
            return false;
        hold(-1);
        Phone.tap(FIRE);
        return true;
    }

    // walks the player up to e with the arrow keys, facing it; then holds fire
    static void closeIn(Player p, BattleUnit e) {
        if (answer())
            return;
        int dx = e.stateVars[0] - p.stateVars[0];
        int toward = dx > 0 ? RIGHT : LEFT;
        // The player walks toward e while more than 30 px away or facing away (stateBytes[8] is 0
        // for right, 1 for left), and otherwise fires.
        hold(Math.abs(dx) > 30 || p.stateBytes[8] != (dx > 0 ? 0 : 1) ? toward : FIRE);
    }

    // stands the player 22 px left of e and fires until e is hit; the hp e lost
    static int hit(GameWorld g, BattleUnit e) {
        int hp = e.stats[0];
        e.setPosition((short) (22 * 24 + 12), e.stateVars[1]); // clear of the trigger at (16,7)
        Phone.waitFor("a hit", () -> {
            // The player is placed again on every poll, so knockback cannot carry either unit out
            // of reach.
            g.player.setPosition((short) (e.stateVars[0] - 22), e.stateVars[1]);
            closeIn(g.player, e);
            return e.stats[0] != hp;
        }, 15000);
        hold(-1);
        return hp - e.stats[0];
    }

    static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ex) {
                continue;
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    static boolean shown(GameWorld g, String line) {
        for (int i = 0; i < g.messageBox.lines.length; i++)
            if (line.equals(g.messageBox.lines[i]))
                return true;
        return false;
    }

    @Test
    public void fireKillsAnEnemyForExpMoneyAndLoot() {
        GameWorld g = Phone.newGame();
        Player p = g.player;
        BattleUnit e = enemy(g, 22);
        // The player starts 96 px (four tiles) to the left of the enemy.
        p.setPosition((short) (e.stateVars[0] - 96), e.stateVars[1]);
        boolean[] seen = new boolean[2];
        Phone.waitFor("the enemy killed", () -> {
            closeIn(p, e);
            // the hit: hurt mode, spark, health bar, hp down
            seen[0] |= e.stateBytes[9] == 2 && (Byte) field(e, "hitEffectFrame") >= 0 && e.stateBytes[12] > 0 && e.stats[0] < 30
                    && ((java.util.Vector) field(e, "damageNumbers")).size() > 0;
            seen[1] |= e.stateBytes[9] == 3 && e.stats[0] == 0;
            return e.stateVars[5] == -1;
        }, 30000);
        hold(-1);
        assertTrue("hit spark, hurt mode and health bar", seen[0]);
        assertTrue("death mode at 0 hp", seen[1]);
        // The 20 exp may already have caused a level-up, which resets the exp counter.
        assertTrue("exp", p.attributes[4] >= 20 || p.attributes[11] > 1);
        assertTrue("money", p.attributes[10] >= 5);
        assertTrue("money line", shown(g, GameCanvas.getLine(GameCanvas.texts[19], 0) + 5));
        boolean coin = false;
        for (int i = 0; i < g.items.size(); i++)
            coin |= ((BattleUnit) g.items.elementAt(i)).stateBytes[5] == Main.canvas.firstCoinItem + 1;
        assertTrue("the coin dropped", coin);
    }

    @Test
    public void enemiesWalkTurnAtLedgesAndHurtThePlayer() {
        GameWorld g = Phone.newGame();
        Player p = g.player;
        // on the one-way platform (11..13,5) it walks both ways and never falls off
        BattleUnit walker = enemy(g, 25);
        walker.setPosition((short) (12 * 24 + 12), (short) (4 * 24 + 12));
        walker.setMode(0, 1);
        boolean[] dirs = new boolean[2];
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !(dirs[0] && dirs[1])) {
            assertEquals("stays on the platform", 4, walker.stateBytes[1]);
            // Columns 11..13 span x from 240 to 336, so the walker turns before leaving them.
            assertTrue("turns at the edge", walker.stateVars[0] > 10 * 24 && walker.stateVars[0] < 14 * 24);
            if (walker.stateBytes[9] == 1)
                dirs[walker.stateBytes[8]] = true;
            Phone.sleep(20);
        }
        assertTrue("walked both ways", dirs[0] && dirs[1]);

        // an enemy next to the idle player attacks: (12 - 4) / 2, then 5 s of grace
        BattleUnit e = enemy(g, 22);
        int hp = p.attributes[0];
        Phone.waitFor("the first hit", () -> {
            p.setPosition((short) (e.stateVars[0] - 20), e.stateVars[1]);
            return p.attributes[0] < hp;
        }, 20000);
        long first = System.currentTimeMillis();
        // Enemy attack 12 against the player's defence of 4 gives (12 - 4) / 2 = 4.
        assertEquals(hp - 4, p.attributes[0]);
        // Timer 11 restarts at the hit.
        assertTrue(Timers.getElapsed(11) < 1000);
        Phone.waitFor("the second hit", () -> {
            p.setPosition((short) (e.stateVars[0] - 20), e.stateVars[1]);
            return p.attributes[0] < hp - 4;
        }, 20000);
        // The limit is 4900 rather than 5000 to allow for polling jitter.
        assertTrue("grace", System.currentTimeMillis() - first >= 4900);
    }

    @Test
    public void damageCriticalsLifeStealLevelAndDeath() {
        GameWorld g = Phone.newGame();
        Player p = g.player;
        BattleUnit e = enemy(g, 22);
        p.attributes[13] = 0; // crit per mille: never
        Timers.reset(11); // and no enemy hit (a critical one shakes too) for 5 s
        assertEquals("(attack 20 - defence 2) / 2", 9, hit(g, e));
        assertEquals(0, g.shakeTime);
        p.attributes[2] = 3;
        // (3 - 2) / 2 rounds to 0 and is raised to the minimum of 1.
        assertEquals("at least 1", 1, hit(g, e));
        p.attributes[2] = 20;
        p.attributes[13] = 1000; // always
        assertEquals("a critical doubles", 18, hit(g, e));
        assertTrue("the screen shakes", g.shakeTime > 0);
        assertEquals(1, e.stateVars[8]);
        e.stats[0] = 30;
        p.modifiers[4] = 50;
        // 9 plus 50% is 13.5, which is truncated to 13.
        assertEquals("or adds modifiers[4] %", 13, hit(g, e));
        p.modifiers[4] = 0;
        p.attributes[13] = 0;
        p.attributes[17] = 50; // life steal %
        p.attributes[0] = p.stats[0] = 50;
        Timers.reset(11);
        assertEquals(9, hit(g, e));
        // Half of 9 truncates to 4, so hp goes from 50 to 54.
        assertEquals("heals 50% of 9", 54, p.attributes[0]);

        // the kill's 20 exp pass the 100 of level 1
        p.attributes[4] = 95;
        e.stats[0] = 1;
        hit(g, e);
        Phone.waitFor("level 2", () -> p.attributes[11] == 2, 5000);
        // 95 + 20 = 115, minus the 100 needed for level 2, leaves 15.
        assertEquals(15, p.attributes[4]);
        assertTrue("max hp rises", p.attributes[19] > 100);
        assertEquals("hp refilled", p.attributes[19], p.attributes[0]);

        // at 0 hp the death animation starts
        BattleUnit killer = enemy(g, 25);
        p.attributes[0] = p.stats[0] = 1;
        // Moving the start of timer 11 back 5 s ends the grace period, so the next enemy hit lands
        // at once.
        Timers.shiftStart(11, -5000);
        Phone.waitFor("the death animation", () -> {
            if (!p.dying)
                p.setPosition((short) (killer.stateVars[0] - 20), killer.stateVars[1]);
            return p.dying;
        }, 20000);
        assertEquals(0, p.attributes[0]);
    }
}

package app.game;

import static org.junit.Assert.*;

import org.junit.Test;

import actors.BattleUnit;
import actors.Enemy;
import actors.Player;
import actors.Trap;

// Key 1 casts quick slot 0 (skill 0, a bolt that flies ahead for 2 s); picking up drops
public class LootTest {

    // the cast bolts (Enemy effects of type 0)
    static int bolts(GameWorld g, int[] x) {
        int n = 0;
        for (int i = 0; i < g.effects.size(); i++) {
            Enemy f = (Enemy) g.effects.elementAt(i);
            // Only type-0 effects count; x[0] keeps the x of the last one counted, so callers read
            // it only when the count is 1.
            if ((Integer) FightTest.field(f, "type") == 0) {
                n++;
                x[0] = f.stateVars[0];
            }
        }
        return n;
    }

    static String banner(GameWorld g) {
        return g.messageBox.showTicks > 0 ? (String) FightTest.field(g.messageBox, "currentText") : null;
    }

    @Test
    public void keyOneCastsABoltThatFliesHitsAndEnds() {
        GameWorld g = Phone.newGame();
        Player p = g.player;
        BattleUnit e = FightTest.enemy(g, 22);
        // 60 px left of the enemy on its row, and the tap of key 16 that follows turns the player
        // right, toward it.
        p.setPosition((short) (e.stateVars[0] - 60), e.stateVars[1]);
        Phone.tap(16);
        int[] x = new int[1];
        Phone.tap(1);
        Phone.waitFor("the bolt", () -> bolts(g, x) == 1, 3000);
        Phone.tap(1); // one bolt at a time: a second press while it flies is refused
        assertEquals(1, bolts(g, x));
        // The mp at attributes[20] minus one 10 mp charge shows that the refused second press cost
        // nothing.
        assertEquals("mp cost 10, once", p.attributes[20] - 10, p.attributes[1]);
        int x0 = x[0];
        // At least 12 px of forward travel from where the bolt was first seen tells flight apart
        // from standing still.
        Phone.waitFor("it flies ahead", () -> bolts(g, x) == 1 && x[0] > x0 + 12, 3000);
        Phone.waitFor("it hits the enemy", () -> e.stats[0] < 30, 3000);
        Phone.waitFor("it ends", () -> bolts(g, x) == 0, 5000);

        // too little mp: a banner, no bolt
        p.attributes[1] = 5;
        // 5 mp is under the 10 the bolt costs.
        Phone.tap(1);
        Phone.waitFor("the banner", () -> "法力不足".equals(banner(g)), 3000);
        assertEquals(0, bolts(g, x));
        assertEquals(5, p.attributes[1]);
    }

    // a drop of item id, as BattleUnit.dropLoot makes it, two tiles ahead of the player
    static Trap drop(GameWorld g, int id) {
        Trap t = new Trap(g, 0, 0, id, 0);
        t.moveTo(g.player.stateBytes[0] + 2, g.player.stateBytes[1], true);
        g.items.addElement(t);
        return t;
    }

    @Test
    public void walkingOverDropsFillsTheBagUntilItIsFull() {
        GameWorld g = Phone.newGame();
        Player p = g.player;
        // a kill drops its coin (size 1: item firstCoinItem + 1, worth 5)
        BattleUnit e = FightTest.enemy(g, 22);
        e.stats[0] = 1;
        FightTest.hit(g, e);
        Phone.waitFor("the coin", () -> g.items.size() > 0, 5000);
        BattleUnit coin = (BattleUnit) g.items.elementAt(0);
        assertEquals(Main.canvas.firstCoinItem + 1, coin.stateBytes[5]);
        // Tiles are 24 px with pixel row*24+12, so row*24+36 is one tile row below the coin's
        // stateBytes[1]; 48 px to its left, the walk right reaches it.
        p.setPosition((short) (coin.stateVars[0] - 48), (short) (coin.stateBytes[1] * 24 + 36));
        Phone.waitFor("on the ground", () -> p.landed, 3000);
        Trap potion = drop(g, 1);
        Phone.waitFor("both picked up", () -> {
            // Key 16 is held only on polls where FightTest.answer() returns false.
            if (!FightTest.answer())
                Phone.hold(16, 100);
            return !g.items.contains(coin) && !g.items.contains(potion);
        }, 10000);
        assertEquals("coins", 5, p.attributes[15]);
        // The potion, item 1, lands in the first bag slot.
        assertEquals("into the bag", 1, Player.bag[0]);

        // a full bag: the banner, and the drop stays
        for (int i = 0; i < Player.bag.length; i++)
            Player.bag[i] = 4;
        Trap last = drop(g, 2);
        Phone.waitFor("bag full", () -> {
            if (!FightTest.answer())
                Phone.hold(16, 100);
            return GameCanvas.getLine(GameCanvas.texts[16], 8).equals(banner(g));
        }, 10000);
        // The drop stays on the map and no slot was overwritten.
        assertTrue(g.items.contains(last));
        assertEquals(0, Player.countEmpty());
        for (int i = 0; i < Player.bag.length; i++)
            assertEquals(4, Player.bag[i]);
    }
}

package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import actors.BattleUnit;
import actors.Player;
import app.util.Timers;

// The shop (right soft key): buying takes coins and adds the item; too few coins or a full bag is refused
public class ShopTest {

    // a new game with this many coins, and the shop open (right soft key)
    static GameWorld shopWith(int coins) {
        GameWorld w = Phone.newGame();
        // addStat adds, so adding the difference sets attribute 15 to exactly coins whatever a new
        // game starts with.
        w.player.addStat(coins - w.player.attributes[15], 15);
        MenuTest.key(20);
        // Waiting for mode 8 makes sure the buying keys below reach the shop.
        MenuTest.waitMode(w, 8);
        return w;
    }

    @Test
    public void buyingTakesTheCoinsAndAddsTheItem() throws Exception {
        GameWorld w = shopWith(100);
        Player p = w.player;
        MenuTest.key(12); // 小还丹, 20
        assertEquals(80, p.attributes[15]);
        // Bag slots hold item numbers: the first purchase lands in slot 0 as 1, the second in slot
        // 1 as 2.
        assertEquals(1, Player.bag[0]);
        assertEquals("购买了小还丹", MenuTest.banner(w));
        MenuTest.key(14);
        MenuTest.key(12); // 回气丹, 30
        assertEquals(50, p.attributes[15]);
        assertEquals(2, Player.bag[1]);
        MenuTest.key(20);
        // Wait for mode 6 so the walk below starts only once the shop has closed.
        MenuTest.waitMode(w, 6);
        // the shopkeeper's script (op 4 kind 0) opens the same shop
        p.setPosition((short) 150, (short) 180);
        Phone.hold(16, 300);
        Phone.waitFor("the shop from the shopkeeper", () -> {
            // Tap through the shopkeeper's dialogue until the shop opens; the 10 s limit bounds
            // both the walk and the talk.
            if (Main.canvas.dialogLines != null)
                Phone.tap(12);
            return MenuTest.mode(w) == 8;
        }, 10000);
        MenuTest.key(12);
        // 50 minus 20, the first entry's price, so reopening puts the cursor back at the top.
        assertEquals(30, p.attributes[15]);
        MenuTest.key(20);
        MenuTest.waitMode(w, 6);
    }

    @Test
    public void tooFewCoinsOrAFullBagIsRefusedAndTakesNothing() throws Exception {
        GameWorld w = shopWith(19);
        Player p = w.player;
        // 19 coins is one short of the first entry's 20.
        MenuTest.key(12);
        assertEquals("金币不足", MenuTest.banner(w));
        assertEquals(19, p.attributes[15]);
        assertEquals(12, Player.countEmpty());

        // 19 plus 81 is 100, enough to buy, so the next refusal can only come from the full bag.
        p.addStat(81, 15);
        // Adds item 4 until addItem returns -1, so every slot is taken.
        while (p.addItem(4, 0) != -1) {}
        w.messageBox.showTicks = -1;
        MenuTest.key(12);
        assertEquals(GameCanvas.getLine(GameCanvas.texts[16], 8), MenuTest.banner(w));
        assertEquals(100, p.attributes[15]);
        // The last slot still holds item 4, not the purchase.
        assertEquals(4, Player.bag[11]);
        MenuTest.key(20);
        MenuTest.waitMode(w, 6);
    }

    // a kill of e, and its coin walked over: the exp and the coins it gave
    static int[] killAndPickUp(GameWorld w, BattleUnit e) {
        Player p = w.player;
        int exp = p.attributes[4], coins = p.attributes[15];
        // With stats[0] at 1, the single hit below ends the enemy and its coin drops.
        e.stats[0] = 1;
        FightTest.hit(w, e);
        Phone.waitFor("the coin", () -> w.items.size() > 0, 5000);
        BattleUnit coin = (BattleUnit) w.items.elementAt(0);
        // Stands 48 left of the coin. The row stateBytes[1] gives y = row * 24 + 36, e.g. 84 for
        // row 2.
        p.setPosition((short) (coin.stateVars[0] - 48), (short) (coin.stateBytes[1] * 24 + 36));
        Phone.waitFor("picked up", () -> {
            if (!FightTest.answer())
                Phone.hold(16, 100);
            return !w.items.contains(coin);
        }, 10000);
        // These are differences, so the exp and coins held before the kill don't matter.
        return new int[] { p.attributes[4] - exp, p.attributes[15] - coins };
    }

    // charms bought here and used from the bag: double exp (buff 0) and double coins (buff 2) until the buff clock runs past them
    @Test
    public void charmsDoubleTheKillExpAndTheCoinsForOneCycle() throws Exception {
        GameWorld w = shopWith(100);
        Player p = w.player;
        for (int i = 0; i < 3; i++)
            MenuTest.key(14);
        MenuTest.key(12); // 双倍经验符, 50
        MenuTest.key(14);
        MenuTest.key(12); // 招财符, 50
        // 100 - 50 - 50 leaves nothing.
        assertEquals(0, p.attributes[15]);
        MenuTest.key(20);
        MenuTest.waitMode(w, 6);
        MenuTest.key(19);
        MenuTest.waitMode(w, 7);
        MenuTest.cursorTo(w.menu, 1);
        MenuTest.key(12);
        MenuTest.key(12);
        assertEquals("使用了双倍经验符", MenuTest.banner(w));
        MenuTest.key(14);
        MenuTest.key(12);
        assertEquals("使用了招财符", MenuTest.banner(w));
        // Both charms have left the bag, so all 12 slots are empty again.
        assertEquals(12, Player.countEmpty());
        MenuTest.key(20);
        MenuTest.key(20);
        MenuTest.waitMode(w, 6);

        // 40 and 10 are twice the plain 20 and 5 checked at the end.
        assertArrayEquals("twice the exp and the coins", new int[] { 40, 10 }, killAndPickUp(w, FightTest.enemy(w, 22)));
        // script op 2 kind 4: the buff clock moved on by one cycle
        Timers.shiftStart(12, -Player.cycleDuration);
        // The buff timers are checked only after this call.
        p.applyAllStats();
        assertEquals(0L, Player.buffTimers[0][0]);
        assertEquals(0L, Player.buffTimers[2][0]);
        assertArrayEquals("the plain exp and coins", new int[] { 20, 5 }, killAndPickUp(w, FightTest.enemy(w, 22)));
    }
}

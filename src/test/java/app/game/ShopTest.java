package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import actors.Player2;

// job 9: the shop (right soft key): buying takes coins and adds the item; too few coins or a full bag is refused
public class ShopTest {

    @Test
    public void buyingTakesTheCoinsAndAddsTheItem() throws Exception {
        GameWorld w = Phone.newGame();
        Player2 p = w.player;
        p.addStat(100 - p.attributes[15], 15);
        MenuTest.key(20);
        MenuTest.waitMode(w, 8);
        MenuTest.key(12); // 小还丹, 20
        assertEquals(80, p.attributes[15]);
        assertEquals(1, Player2.bag[0]);
        assertEquals("购买了小还丹", MenuTest.banner(w));
        MenuTest.key(14);
        MenuTest.key(12); // 回气丹, 30
        assertEquals(50, p.attributes[15]);
        assertEquals(2, Player2.bag[1]);
        MenuTest.key(20);
        MenuTest.waitMode(w, 6);
        // the shopkeeper's script (op 4 kind 0) opens the same shop
        p.setPosition((short) 150, (short) 180);
        Phone.hold(16, 300);
        Phone.waitFor("the shop from the shopkeeper", () -> {
            if (Main.canvas.dialogLines != null)
                Phone.tap(12);
            return MenuTest.mode(w) == 8;
        }, 10000);
        MenuTest.key(12);
        assertEquals(30, p.attributes[15]);
        MenuTest.key(20);
        MenuTest.waitMode(w, 6);
    }

    @Test
    public void tooFewCoinsOrAFullBagIsRefusedAndTakesNothing() throws Exception {
        GameWorld w = Phone.newGame();
        Player2 p = w.player;
        p.addStat(19 - p.attributes[15], 15);
        MenuTest.key(20);
        MenuTest.waitMode(w, 8);
        MenuTest.key(12);
        assertEquals("金币不足", MenuTest.banner(w));
        assertEquals(19, p.attributes[15]);
        assertEquals(12, Player2.countEmpty());

        p.addStat(81, 15);
        while (p.addItem(4, 0) != -1) {}
        w.messageBox.showTicks = -1;
        MenuTest.key(12);
        assertEquals(GameCanvas.getLine(GameCanvas.texts[16], 8), MenuTest.banner(w));
        assertEquals(100, p.attributes[15]);
        assertEquals(4, Player2.bag[11]);
        MenuTest.key(20);
        MenuTest.waitMode(w, 6);
    }
}

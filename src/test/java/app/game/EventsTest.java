/*
 * Plays the running game through its key handling and checks what the map scripts leave behind.
 * Helpers read the world through public fields, or through reflection for private ones, press keys
 * on the canvas or through Phone, and wait with Phone.waitFor, which polls a Condition until a
 * timeout. Every test shares the one Main.canvas, so each test starts with onMap0 or
 * Phone.newGame. Some tests first rewrite event flags, tiles or actors so that an earlier test's
 * progress does not change which script branch runs.
 */
package app.game;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import actors.BattleUnit;
import actors.Player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// The map scripts run by GameWorld.runEvent (map0.txt / map1.txt): dialogs, choice, number input, gifts,
// flags, changed tiles, the scripted walk, the door, music, the fade bars, the credits and the tutorial key prompt.
public class EventsTest {

    static GameCanvas c() {
        return Main.canvas;
    }

    /**
     * Tests read 6 as play and 14 as the credits wait.
     */
    static int mode() {
        return c().game.stateValue(0, 0, false);
    }

    /**
     * Joins the dialog lines with no separator, so expected texts are whole pages. Returns null
     * when no dialog is shown.
     */
    static String page() {
        String[] lines = c().dialogLines;
        if (lines == null)
            return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
            sb.append(lines[i]);
        return sb.toString();
    }

    static void waitPage(final String text) {
        Phone.waitFor("the page " + text, new Phone.Condition() {
            public boolean holds() {
                return text.equals(page());
            }
        }, 15000);
    }

    // fire on the page shown, then wait for the next one (or play when next is null)
    static void next(final String nextPage) {
        // The array is captured before the tap, so the final assert checks that the canvas built a
        // new page object, even if the text repeats.
        final String[] shown = c().dialogLines;
        Phone.tap(12);
        if (nextPage != null)
            waitPage(nextPage);
        else
            Phone.waitFor("play", new Phone.Condition() {
                public boolean holds() {
                    return c().dialogLines == null && mode() == 6;
                }
            }, 15000);
        assertTrue(shown != c().dialogLines);
    }

    static void waitMode(final int m, long ms) {
        Phone.waitFor("world mode " + m, new Phone.Condition() {
            public boolean holds() {
                return mode() == m;
            }
        }, ms);
    }

    // the world on map 0 in play, a game started if none runs there
    static GameWorld onMap0() {
        GameCanvas c = Phone.title();
        // A running game is reused only when the canvas is in state 1 and world state 2 is 0,
        // which the door test shows is map 0.
        if (c.state != 1 || c.game.stateValue(2, 0, false) != 0)
            return Phone.newGame();
        Phone.waitPlaying();
        return c.game;
    }

    static void put(GameWorld g, int col, int row) {
        // Puts the player at the centre of a 24 px tile. For example, column 3, row 7 gives (84,
        // 180).
        g.player.setPosition((short) (col * 24 + 12), (short) (row * 24 + 12));
    }

    // holds a direction key until a dialog opens
    static void walkUntilDialog(int key) {
        c().keyPressed(GameCanvas.keyCodeFor(key));
        Phone.waitFor("a dialog", new Phone.Condition() {
            public boolean holds() {
                return c().dialogLines != null;
            }
        }, 10000);
        // Released once the dialog opens, so the player stops walking.
        c().keyReleased(GameCanvas.keyCodeFor(key));
    }

    /**
     * Snapshot of the quiz's effects: the count of bag slots holding item 1, attributes 4, 11 and
     * 15, and the low byte of the tile at mapTiles[5][14].
     */
    static int[] stats(GameWorld g) {
        int items = 0;
        for (int i = 0; i < Player.bag.length; i++)
            if (Player.bag[i] == 1)
                items++;
        int[] a = g.player.attributes;
        return new int[] { items, a[4], a[11], a[15], g.mapTiles[5][14] & 0xFF };
    }

    /**
     * Reads private GameWorld fields such as pendingText and fadeTop.
     */
    static Object field(String name) throws Exception {
        Field f = GameWorld.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(c().game);
    }

    /**
     * A negative script or kind matches any value. Only units that have frames and are not
     * inactive count; null when none matches.
     */
    static BattleUnit unit(GameWorld g, int script, int kind) {
        for (int k = 0; k < g.actors.size(); k++) {
            BattleUnit u = (BattleUnit) g.actors.elementAt(k);
            if ((script < 0 || u.stateBytes[7] == script) && (kind < 0 || u.kind == kind) && u.frames != null && !u.inactive)
                return u;
        }
        return null;
    }

    // the elder's first talk up to the number input, by keys
    static void elderUpToQuestion(GameWorld g, boolean yes) {
        // Stands left of the elder and walks right (key 16) until the first page opens.
        put(g, 3, 7);
        walkUntilDialog(16);
        assertEquals("你好啊，年轻人。", page());
        assertEquals("村长", GameWorld.speakerName);
        assertTrue(c().portraitLeft);
        next("村子东边出现了野狼，大家都很害怕。");
        next("有什么我能帮忙的吗？");
        assertEquals("勇者", GameWorld.speakerName);
        assertFalse(c().portraitLeft);
        next("你愿意帮助村子吗？");
        assertArrayEquals(new String[] { "是", "否" }, c().dialogOptions);
        if (!yes) {
            // Key 14 moves the choice to the second option before fire confirms it.
            Phone.tap(14);
            next("唉，那就算了，改天再来吧。");
            return;
        }
        next("太好了！不过先考考你。");
        next("一加一等于几？");
        // After the question, the dialog takes a number that starts at 0 and shows no options.
        assertNull(c().dialogOptions);
        assertEquals(0, c().inputValue);
    }

    @Test
    public void tutorialPromptThenElderQuizGivesGiftsTileFlagAndCreditsByKeys() throws Exception {
        final GameWorld g = Phone.newGame();
        assertEquals("新手村", g.mapName);
        assertEquals(0, GameCanvas.trackIndex);
        // the tutorial key prompt of the first entry: a banner until fire (or 5) is pressed
        assertEquals(1 << 21, GameWorld.pendingKeyMask);
        assertEquals("按5键(确认键)攻击", field("pendingText"));
        // Fire clears the prompt's key mask, and the banner text goes afterwards; both are
        // awaited.
        Phone.tap(12);
        Phone.waitFor("the prompt answered", new Phone.Condition() {
            public boolean holds() {
                return GameWorld.pendingKeyMask == 0;
            }
        }, 5000);
        Phone.waitFor("the banner gone", new Phone.Condition() {
            public boolean holds() {
                try {
                    return field("pendingText") == null;
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }, 5000);
        int[] before = stats(g);
        elderUpToQuestion(g, true);
        // Each tap of key 13 raises the number by one: 0 to 2, the right answer.
        Phone.tap(13);
        Phone.tap(13);
        assertEquals(2, c().inputValue);
        next("答对了！这些东西送给你。");
        next("我还在平台东边加了一块木板。");
        next(null);
        // The right answer gives two more of item 1, 50 more of attribute 4 and 100 more of
        // attribute 15, leaves attribute 11 as it was, and sets the tile byte to 2.
        assertArrayEquals(new int[] { before[0] + 2, before[1] + 50, before[2], before[3] + 100, 2 }, stats(g));
        assertEquals(2, g.eventFlag(-1, 2, 0, false));
        // the second talk says the other text, then the credits play to their end, once
        secondTalkUntilCredits(g);
        // After 700 ms the credits are still running, which shows they wait rather than ending at
        // once.
        Phone.sleep(700);
        assertEquals("the credits wait", 14, mode());
        waitMode(6, 15000);
        assertNull(unit(g, 12, 62));
        // Event flag 2 goes from 2 after the quiz to 3 after the credits.
        assertEquals(3, g.eventFlag(-1, 2, 0, false));
    }

    static void secondTalkUntilCredits(final GameWorld g) {
        put(g, 3, 7);
        walkUntilDialog(16);
        assertEquals("谢谢你！去东边打败野狼吧。", page());
        next("想买东西的话，旁边就是商人。");
        // Fire on the last page starts the credits: a unit of script 12 and kind 62 enters the
        // render list.
        Phone.tap(12);
        Phone.waitFor("the credits", new Phone.Condition() {
            public boolean holds() {
                return unit(g, 12, 62) != null && g.renderList.contains(unit(g, 12, 62));
            }
        }, 5000);
        assertEquals(14, mode());
    }

    @Test
    public void rightSoftKeySkipsTheCreditsWithoutOpeningTheShop() {
        final GameWorld g = onMap0();
        // Flag 2 at value 2 makes the elder take the second talk, with the quiz skipped.
        g.eventFlag(-1, 2, 2, true);
        // a credits unit of an earlier talk stays in actors (killed): op 9 would pick it, so it goes
        for (int k = g.actors.size() - 1; k >= 0; k--)
            if (((BattleUnit) g.actors.elementAt(k)).kind == 62)
                g.actors.removeElementAt(k);
        secondTalkUntilCredits(g);
        long start = System.currentTimeMillis();
        // Key 20 must end the credits within 3 s instead of letting them play out, and 300 ms
        // later the world must still be in play.
        Phone.tap(20);
        waitMode(6, 15000);
        assertTrue("skipped, not played to the end", System.currentTimeMillis() - start < 3000);
        Phone.sleep(300);
        assertEquals("the skip key does not open the shop", 6, mode());
        assertNull(unit(g, 12, 62));
        assertEquals(3, g.eventFlag(-1, 2, 0, false));
    }

    @Test
    public void elderNoCancelAndWrongAnswersGiveNothing() {
        final GameWorld g = onMap0();
        // Flag 2 at value 1 and a cleared tile byte put the world back to before the quiz, so the
        // elder asks again.
        g.eventFlag(-1, 2, 1, true);
        g.mapTiles[5][14] &= ~0xFF;
        int[] before = stats(g);
        elderUpToQuestion(g, false);
        next(null);
        elderUpToQuestion(g, true);
        // Tapping key 3 sets the number to 3 directly, a wrong answer.
        Phone.tap(3);
        assertEquals(3, c().inputValue);
        next("答错了，想好了再来找我吧。");
        next(null);
        // the right soft key cancels the number input: no branch runs
        elderUpToQuestion(g, true);
        // The number is changed and then key 20 cancels it; the world returns to play with no
        // page, and neither stats nor the flag change.
        Phone.tap(2);
        Phone.tap(20);
        waitMode(6, 5000);
        Phone.sleep(500);
        assertEquals(6, mode());
        assertNull(c().dialogLines);
        assertArrayEquals(before, stats(g));
        assertEquals(1, g.eventFlag(-1, 2, 0, false));
    }

    @Test
    public void triggerRunsTheGuidesWalkBehindFadeBarsOnce() throws Exception {
        final GameWorld g = onMap0();
        // Flag 5 at value 1 arms the trigger. The guide is placed at column 19 and the player at
        // column 14, then walks right onto the marker.
        g.eventFlag(-1, 5, 1, true);
        final BattleUnit guide = unit(g, 6, 49);
        guide.setPosition((short) (19 * 24 + 12), (short) (7 * 24 + 12));
        put(g, 14, 7);
        // Holds the largest fadeTop seen while polling, since the bars shrink again once the
        // dialog ends.
        final int[] maxBar = { 0 };
        c().keyPressed(GameCanvas.keyCodeFor(16));
        Phone.waitFor("the guide's page", new Phone.Condition() {
            public boolean holds() {
                try {
                    maxBar[0] = Math.max(maxBar[0], ((Integer) field("fadeTop")).intValue());
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
                return c().dialogLines != null;
            }
        }, 15000);
        c().keyReleased(GameCanvas.keyCodeFor(16));
        // The bars grow to a fifth of the screen height, and the guide's walk ends at tile (17,
        // 7).
        assertEquals("the bars grow", GameCanvas.screenHeight / 5, maxBar[0]);
        assertEquals("the guide walked (PathFinder)", 17, guide.stateBytes[0]);
        assertEquals(7, guide.stateBytes[1]);
        assertEquals("等等！我来给你带路。", page());
        assertEquals("向导", GameWorld.speakerName);
        assertFalse(c().portraitLeft);
        next("前面有野狼出没，按5键攻击。");
        next("好的，多谢。");
        assertTrue(c().portraitLeft);
        next(null);
        // The bars are gone and the flag is at 2 once the dialog closes.
        assertEquals("the bars shrink", 0, ((Integer) field("fadeTop")).intValue());
        assertEquals(2, g.eventFlag(-1, 5, 0, false));
        // once: walking over the marker again runs nothing
        put(g, 14, 7);
        c().keyPressed(GameCanvas.keyCodeFor(16));
        // About a second of walking across the marker at 50 ms steps must stay in play; reaching
        // column 16 or beyond shows the player did cross it.
        for (int t = 0; t < 20; t++) {
            Phone.sleep(50);
            assertEquals(6, mode());
        }
        c().keyReleased(GameCanvas.keyCodeFor(16));
        assertTrue(g.player.stateBytes[0] >= 16);
        assertEquals(2, g.eventFlag(-1, 5, 0, false));
    }

    @Test
    public void theWalksPathGoesAroundAUnitInTheTargetsRow() {
        GameWorld g = onMap0();
        Vector blocked = new Vector();
        // A unit standing at tile (4, 7) in the row of both the start (2, 7) and the target (6,
        // 7).
        blocked.addElement(new byte[] { 4, 7 });
        Vector path = new PathFinder(g.player, blocked, (byte) 2, (byte) 7, (byte) 6, (byte) 7, GameWorld.pathDirections, g.mapTiles).path;
        for (int k = 0; k < path.size(); k++)
            assertFalse("not through the unit at (4,7)", Arrays.equals(new byte[] { 4, 7 }, (byte[]) path.elementAt(k)));
        // The path ends on the target tile.
        assertArrayEquals(new byte[] { 6, 7 }, (byte[]) path.lastElement());
    }

    @Test
    public void statsForASpawnedUnitThatIsNotThereDoNothing() {
        GameWorld g = Phone.newGame();
        // op 13 kind 1: loadStats(1) on the last spawned kind-62 unit, before the credits spawned one
        int[] kept = g.mapScripts[12];
        // Script 12 is replaced by a single instruction and restored in finally, so other tests
        // still run the real script.
        g.mapScripts[12] = new int[] { 0x10DF9040 };
        Actor event = new Actor(12, 1, 0, null);
        try {
            g.runEvent(event);
        } finally {
            g.mapScripts[12] = kept;
        }
        // The event's line advances past the instruction, which shows it ran to the end without
        // failing.
        assertEquals(1, event.line);
    }

    @Test
    public void doorsChangeMapAndMusic() {
        final GameWorld g = onMap0();
        // Walking right from tile (34, 6) enters map 1. Music track 1 starts, the map's intro page
        // opens, and the player appears at (2, 6).
        put(g, 34, 6);
        walkUntilDialog(16);
        assertEquals("森林深处", g.mapName);
        assertEquals(1, g.stateValue(2, 0, false));
        assertEquals(1, GameCanvas.trackIndex);
        assertEquals("（森林深处，阴风阵阵……）", page());
        next(null);
        assertEquals(2, g.player.stateBytes[0]);
        assertEquals(6, g.player.stateBytes[1]);
        // Walking left (key 15) from map 1 returns to map 0 at (34, 6) with track 0 and no intro
        // page.
        c().keyPressed(GameCanvas.keyCodeFor(15));
        Phone.waitFor("map 0", new Phone.Condition() {
            public boolean holds() {
                return g.stateValue(2, 0, false) == 0 && mode() == 6;
            }
        }, 10000);
        c().keyReleased(GameCanvas.keyCodeFor(15));
        assertEquals("新手村", g.mapName);
        assertEquals(0, GameCanvas.trackIndex);
        assertEquals(34, g.player.stateBytes[0]);
        assertEquals(6, g.player.stateBytes[1]);
        assertNull("no intro the second time", c().dialogLines);
    }
}

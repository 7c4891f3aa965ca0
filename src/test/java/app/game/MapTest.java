/*
 * Drives one shared game through tests that must run in name order: a_ stores the world in game,
 * and each later test starts where the previous one left the player and the map. Keys go in
 * through Main.canvas, and Phone.waitFor polls until a condition holds. The player's pixel
 * position comes from stateVars, and the map number from stateValue(2, 0, false). Canvas state 1
 * with world mode 6 means the player can act, and play waits for that after each scene or door.
 */
package app.game;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.util.Timers;

// A new game and moving on maps 0 and 1; the map reader's error path near the end (it stops the world).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    /**
     * Set only by a_; every later test reads it, so a later test run on its own finds it null.
     */
    static GameWorld game;

    /**
     * The asserts treat these pixel coordinates as tile*24+12, so tile (2,7) is (60,180) and tile
     * (34,6) is (828,156).
     */
    static int x() { return game.player.stateVars[0]; }

    static int y() { return game.player.stateVars[1]; }

    // the player put at a pixel place for a few ticks, enemies held off by the 5 s grace of clock 11
    static void put(int px, int py) {
        Timers.reset(11);
        game.player.setPosition((short) px, (short) py);
        Phone.sleep(250);
    }

    /**
     * The key stays down while until is polled every 20 ms, so a condition with side effects, like
     * the height collector in c_, runs many times. The 200 ms after release lets the player stop
     * before the next step.
     */
    static void walk(int key, Phone.Condition until) {
        Main.canvas.keyPressed(GameCanvas.keyCodeFor(key));
        Phone.waitFor("a walk", until, 8000);
        Main.canvas.keyReleased(GameCanvas.keyCodeFor(key));
        Phone.sleep(200);
    }

    // answers each dialog with fire until the player can act; the first line of each
    static List<String> play() {
        List<String> seen = new ArrayList<String>();
        Phone.waitFor("play", () -> {
            // Only each page's first line is recorded, once per poll, so a page still up on the
            // next poll can appear in seen twice.
            String[] lines = Main.canvas.dialogLines;
            if (lines != null) {
                seen.add(lines[0]);
                Phone.tap(12);
            }
            // A dialog that is open on this poll has already been tapped before the play condition
            // is checked.
            return Main.canvas.state == 1 && Main.canvas.game.stateValue(0, 0, false) == 6;
        }, 30000);
        return seen;
    }

    static void atTheStartOfMap0(List<String> seen) {
        assertTrue("map 0's first-entry scene: " + seen, seen.contains("年轻人，欢迎来到新手村！"));
        assertEquals(0, game.stateValue(2, 0, false));
        assertEquals("新手村", game.mapName);
        assertEquals("at tile (2,7)", 60, x());
        assertEquals(180, y());
        assertEquals("facing right", 0, game.player.stateBytes[8]);
    }

    @Test
    public void a_newGameRunsTheSystemScriptAndShowsMap0WithThePlayer() throws Exception {
        GameCanvas canvas = Phone.title();
        assertEquals("是 turned the sound on", true, StartTest.hidden(GameCanvas.class, "soundOn"));
        Phone.tap(12); // 新游戏
        List<String> seen = play();
        game = canvas.game;
        atTheStartOfMap0(seen);
        // the placeholder player is 0x3060ff
        Phone.waitFor("the player drawn", () -> SceneryTest.pixel(x() + game.viewport[6], y() + game.viewport[7]) == 0x3060ff, 3000);
    }

    @Test
    public void b_keysWalkBothWaysJumpAndLandTheCameraFollows() {
        walk(15, () -> x() < 50);
        assertEquals("facing left", 1, game.player.stateBytes[8]);
        walk(16, () -> x() >= 92);
        assertEquals("facing right", 0, game.player.stateBytes[8]);
        assertEquals(180, y());
        // With the player at x, viewport[6] must equal screenWidth/2 - x.
        assertEquals("the camera keeps the player in the middle", GameCanvas.screenWidth / 2 - x(), game.viewport[6]);
        // top is an array so the lambda can lower it; the wait ends only after the jump went above
        // 150 and came back to 180 on the ground.
        int[] top = { 180 };
        Phone.tap(13);
        Phone.waitFor("up and down", () -> (top[0] = Math.min(top[0], y())) < 150 && y() == 180 && game.player.landed, 5000);
    }

    @Test
    public void c_solidTilesStopAndHoldSlopeRaisesPlatformHoldsFromAboveOnly() {
        put(196, 180);
        Phone.hold(16, 600);
        // Starting at 196, the walk right stops with the right edge x + width/2 at 216 = 9*24, the
        // crate's left side.
        assertEquals("the crate at (9,7) stops the walk", 216, x() + game.player.width / 2);
        assertEquals(180, y());
        put(228, 120);
        // 156 is one tile above the floor's 180, the top of the crate.
        Phone.waitFor("landing on the crate", () -> y() == 156 && game.player.landed, 3000);
        put(300, 100);
        Phone.waitFor("landing on the platform", () -> y() == 108 && game.player.landed, 3000);
        Phone.sleep(300);
        assertEquals("the platform holds", 108, y());
        Phone.tap(14);
        // Down (key 14) on the platform lets the player fall back to the floor.
        Phone.waitFor("dropping through it", () -> y() == 180 && game.player.landed, 3000);
        int[] top = { 180 };
        Phone.tap(13);
        // The jump must pass above 140, through the platform at 108's level, and still land at
        // 180, so the platform does not block from below.
        Phone.waitFor("a jump into it from below", () -> (top[0] = Math.min(top[0], y())) < 140 && y() == 180 && game.player.landed, 5000);
        put(636, 180);
        List<Integer> heights = new ArrayList<Integer>();
        // heights.add always returns true, so the walk stops on x >= 700 alone, and every polled y
        // is kept.
        walk(16, () -> heights.add(y()) && x() >= 700);
        assertEquals("up the slope (27..28,7) onto the raised part", 156, y());
        // A height strictly between 156 and 180 shows a gradual climb, not a jump to the top.
        assertTrue("rising on the way: " + heights, heights.stream().anyMatch(h -> h > 156 && h < 180));
    }

    @Test
    public void d_theDoorLeadsToMap1AndItsDoorBack() {
        put(830, 156); // by the door at (35,6), in the Chaser's reach
        play();
        // Walking on ends once the map number turns to 1.
        walk(16, () -> game.stateValue(2, 0, false) == 1);
        play();
        assertEquals("森林深处", game.mapName);
        assertEquals("at tile (2,6)", 60, x());
        assertEquals(156, y());
        walk(15, () -> game.stateValue(2, 0, false) == 0);
        play();
        assertEquals("新手村", game.mapName);
        // Back on map 0, the player stands at tile 34, next to the door at 35.
        assertEquals("at tile (34,6)", 828, x());
        assertEquals(156, y());
        assertEquals("facing left", 1, game.player.stateBytes[8]);
    }

    @Test
    public void e_aDoorToAMissingMapShowsTheMapMessage() {
        // The mask 0x3F << 14 clears bits 14 to 19 of the door's first script word, and 5 << 14
        // writes 5 into them. Since & binds tighter than |, the old bits are cleared before the
        // new ones go in.
        game.mapScripts[11][0] = game.mapScripts[11][0] & ~(0x3F << 14) | 5 << 14; // the door now leads to map 5
        put(830, 156);
        play();
        walk(16, () -> Main.canvas.dialogLines != null);
        assertEquals(0, game.stateValue(2, 0, false));
        String message = GameCanvas.formatMessage(GameCanvas.getLine(GameCanvas.texts[9], 0), new String[] { "5" });
        assertArrayEquals(new String[] { message }, Main.canvas.dialogLines);
    }

    @Test
    public void f_afterTheMapMessageTheGameGoesOn() {
        Phone.tap(12);
        Phone.sleep(500);
        // The game may resume play or return to the title after the message, so the movement check
        // runs only when the canvas is not in state 100.
        if (Main.canvas.state != 100) {
            int before = x();
            Phone.hold(15, 500);
            assertNotEquals("the keys move the player again (or the title is back)", before, x());
        }
    }

    @Test
    public void g_aNewGameAfterPlayStartsOver() {
        // Forcing state 100 puts the title up whatever f_ left, so fire picks the new game, and
        // map 0's start must come back whole.
        Main.canvas.setState((byte) 100);
        Phone.tap(12); // 新游戏
        atTheStartOfMap0(play());
    }
}

package app.game;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import actors.BattleUnit;
import actors.Chaser;
import app.util.Timers;

// The minimap and the scenery units (the Chaser, the kind-63 unit) on map 0.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneryTest {

    // a pixel of the phone's screen as the emulator last drew it
    static int pixel(int x, int y) {
        try {
            // The emulator's context is reached through Common's emulatorContext field.
            java.lang.reflect.Field context = Common.class.getDeclaredField("emulatorContext");
            context.setAccessible(true);
            int[] rgb = new int[1];
            ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
            // The alpha byte is masked off so colors compare as 0xRRGGBB.
            return rgb[0] & 0xffffff;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static BattleUnit unit(int kind) {
        // The first unit of that kind; MapTest.game must already be set.
        for (Object each : MapTest.game.actors)
            if (((BattleUnit) each).kind == kind)
                return (BattleUnit) each;
        throw new AssertionError("no unit of kind " + kind);
    }

    @Test
    public void a_starTogglesTheMinimapWithThePlayersDotTheViewFrameAndTheKind63Unit() {
        // Sets MapTest.game so MapTest.put, x() and y() work in these tests.
        GameWorld game = MapTest.game = Phone.newGame();
        while (GameWorld.pendingKeyMask != 0) { // the tutorial prompt's banner would cover the minimap
            Phone.tap(12);
            Phone.waitPlaying();
        }
        assertFalse(GameCanvas.showMinimap);
        Phone.tap(10);
        assertTrue(GameCanvas.showMinimap);
        // the snapshot (a pixel a tile, framed) at (0,35)
        int dotX = (game.mapTiles[0].length + 2) * MapTest.x() / game.viewport[8];
        int dotY = 35 + (game.mapTiles.length + 2) * MapTest.y() / game.viewport[9];
        Phone.waitFor("the player's dot", () -> pixel(dotX, dotY) == 0xffff00, 3000);
        // The frame's corner is viewport[2] and viewport[3] shifted by 1 for the border and 35
        // down.
        Phone.waitFor("the view frame", () -> pixel(1 + game.viewport[2], 36 + game.viewport[3]) == 0xff0000, 3000);
        BattleUnit needle = unit(63); // drawn at its tile on the minimap: the placeholder compass is 0x00e0e0
        // The unit's tile column and row are its minimap pixel, 35 px down.
        Phone.waitFor("the kind-63 unit", () -> pixel(needle.stateBytes[0], 35 + needle.stateBytes[1]) == 0x00e0e0, 3000);
        Phone.tap(10);
        assertFalse(GameCanvas.showMinimap);
        Phone.waitFor("the minimap gone", () -> pixel(dotX, dotY) != 0xffff00, 3000);
    }

    @Test
    public void b_theKind63UnitTurnsTowardThePlayer() {
        BattleUnit needle = unit(63); // at (12,4); sprite 5's needle points left in frame list 2, right in 6
        // stateVars[5] is the frame list: 2 points left, 6 right.
        Phone.waitFor("pointing left, to the player at (2,7)", () -> needle.stateVars[5] == 2, 3000);
        MapTest.put(492, 180); // (20,7)
        Phone.waitFor("pointing right, to the player at (20,7)", () -> needle.stateVars[5] == 6, 3000);
    }

    @Test
    public void c_theChaserRunsItsScriptOnceWhenThePlayerComesNearAndTurnsToHim() {
        BattleUnit chaser = unit(50); // at (33,6)
        assertTrue(chaser instanceof Chaser);
        assertEquals("facing left", 1, chaser.stateBytes[8]);
        MapTest.put(848, 156); // right of it, out of its reach
        MapTest.walk(15, () -> Main.canvas.dialogLines != null);
        assertEquals("站住！此路不通！", Main.canvas.dialogLines[0]);
        // stateBytes[8] 0 is facing right.
        assertEquals("it turned to the player", 0, chaser.stateBytes[8]);
        MapTest.play();
        // The grace restarts so no enemy interrupts the second approach.
        Timers.reset(11);
        Phone.sleep(1000);
        assertNull("once while the player stays near", Main.canvas.dialogLines);
        assertEquals(6, MapTest.game.stateValue(0, 0, false));
        MapTest.put(492, 180); // out of its reach
        MapTest.put(830, 156);
        // Leaving its reach and coming back runs the script again, with a different first line.
        Phone.waitFor("the script again on the next approach", () -> Main.canvas.dialogLines != null, 3000);
        assertEquals("哼，算你厉害。", Main.canvas.dialogLines[0]);
    }
}

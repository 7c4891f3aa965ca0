/*
 * Places an item pickup or trap on the map that is either armed or counting down to rearm, and
 * tests whether a rectangle touches it. The constructor reads the item's display code and kind
 * through the player's item fields and packs the sprite size into the upper bytes of frameMeta.
 * overlaps rebuilds a rectangle from that size around the trap's position, and step only handles
 * the rearm countdown. draw shows an animated coin drop for kind 9 and an icon frame otherwise.
 */
package actors;

import javax.microedition.lcdui.Graphics;

import app.game.GameCanvas;
import app.game.GameWorld;

public final class Trap extends BattleUnit {

    /**
     * Public so the trap can be disarmed from outside; while false, step counts stateBytes[13]
     * down and then rearms.
     */
    public boolean armed = true;
    private int slot = 0;
    private int kind = 1;

    public Trap(GameWorld world, int tx, int ty, int itemCode, int slot) {
        super(world, 0, 0);
        this.slot = slot;
        this.world = world;
        // A nonnegative action keeps draw from returning early, and the single-entry frames array
        // is non-null, so overlaps uses the packed sprite size instead of the tile fallback.
        this.stateVars[5] = 255;
        this.frames = new short[1][1];

        // rearm countdown
        this.stateBytes[13] = 25;

        this.stateBytes[5] = (byte) itemCode;
        if (itemCode == 0) {
            // Item code 0 stores -1 as the display value, which hides the trap in draw.
            this.stateBytes[9] = -1;
        } else {
            this.stateBytes[9] = (byte) this.world.player.getItemField(itemCode, 2, null);
            this.kind = this.world.player.getItemField(itemCode, 1, null);

            short partWidth, partHeight;

            if (this.kind == 9) {
                partWidth = this.world.canvas.getPartWidth(this.world.canvas.coinDrops[slot], 0, 0);
                partHeight = this.world.canvas.getPartHeight(this.world.canvas.coinDrops[slot], 0, 0);
            } else {
                partWidth = this.world.canvas.getPartWidth(this.world.canvas.icons, 9, 0);
                partHeight = this.world.canvas.getPartHeight(this.world.canvas.icons, 9, 0);
            }
            // pack both frame dimensions into the upper two bytes
            this.frameMeta = this.frameMeta << 8;
            this.frameMeta += partHeight;
            this.frameMeta = this.frameMeta << 8;
            this.frameMeta += partWidth;
            this.frameMeta = this.frameMeta << 16;
        }
    }

    public final boolean overlaps(short[] rect) {
        int hw = (this.frameMeta >> 16) & 0xff;
        int hh = this.frameMeta >>> 24;

        // without frames, size the rect from the tile dimensions
        if (this.frames == null) {
            // Fallback half sizes come from tileShifts entries 10 and 11, halved and widened by 2.
            hw = (this.world.tileShifts[10] >> 1) + 2;
            hh = (this.world.tileShifts[11] >> 1) + 2;
        }
        // the trap's centre
        short[] center = this.world.screenToTile(this.stateVars[0], this.stateVars[1], null, false);

        // the trap rect around the centre
        short[] trapRect = {(short) (center[0] - (hw / 2)),
            (short) (center[1] - (hh / 2)),
            (short) (center[0] + (hw / 2)),
            (short) (center[1] + (hh / 2))
        };

        // only an armed trap overlaps
        return armed && GameCanvas.intersects(rect, trapRect);
    }

    public final boolean step(int t) {
        if (!this.armed) {
            // From 25 the counter needs 25 steps to reach 0, and the 26th step rearms the trap and
            // restores the count.
            if (this.stateBytes[13] > 0) {
                stateBytes[13]--;
            } else {
                this.stateBytes[13] = 25;
                this.armed = true;
            }
        }
        return false;
    }

    public final void draw(Graphics g, short[] deviceClip) {
        if (this.stateVars[5] < 0) {
            return;
        }

        // A negative display value, as set for item code 0, hides the trap.
        if (this.stateBytes[9] >= 0) {

            int x = (this.stateVars[0] + this.world.viewport[6] - this.world.jitterX);
            int y = (this.stateVars[1] + this.world.viewport[7] - this.world.jitterY);

            if (this.kind == 9) {
                // Coin drops cycle four animation frames from the canvas tick count; other items
                // draw frame stateBytes[9] - 1 of icon part 9.
                this.world.canvas.drawAnimation(
                        g,
                        this.world.canvas.coinDrops[this.slot],
                        x,
                        y,
                        (this.world.canvas.tickCount % 4),
                        -1);
            } else {
                this.world.canvas.drawAnimation(
                        g,
                        this.world.canvas.icons,
                        x,
                        y,
                        9,
                        this.stateBytes[9] - 1
                );
            }
        }
    }
}

package actors;

import javax.microedition.lcdui.Graphics;

import app.game.GameCanvas;
import app.game.GameWorld;

public final class Trap extends BattleUnit {

    public boolean armed = true;
    private int slot = 0;
    private int kind = 1;

    public Trap(GameWorld world, int tx, int ty, int itemCode, int slot) {
        super(world, 0, 0);
        this.slot = slot;
        this.world = world;
        this.stateVars[5] = 255;
        this.sequences = new short[1][1];

        // rearm countdown
        this.stateBytes[13] = 25;

        this.stateBytes[5] = (byte) itemCode;
        if (itemCode == 0) {
            this.stateBytes[9] = (byte) -1;
        } else {
            this.stateBytes[9] = (byte) this.world.player.getItemField(itemCode, 2, null);
            this.kind = this.world.player.getItemField(itemCode, 1, null);

            short f, t;

            if (this.kind == 9) {
                f = this.world.canvas.getPartWidth(this.world.canvas.coinDrops[slot], 0, 0);
                t = this.world.canvas.getPartHeight(this.world.canvas.coinDrops[slot], 0, 0);
            } else {
                f = this.world.canvas.getPartWidth(this.world.canvas.icons, 9, 0);
                t = this.world.canvas.getPartHeight(this.world.canvas.icons, 9, 0);
            }
            // pack both frame dimensions into the upper two bytes
            this.frameMeta = this.frameMeta << 8;
            this.frameMeta += t;
            this.frameMeta = this.frameMeta << 8;
            this.frameMeta += f;
            this.frameMeta = this.frameMeta << 16;
        }
    }

    public final boolean overlaps(short[] rect) {
        int hw = (this.frameMeta >> 16) & 0xff;
        int hh = this.frameMeta >>> 24;

        // without frames, size the rect from the tile dimensions
        if (this.sequences == null) {
            hw = (this.world.tileShifts[10] >> 1) + 2;
            hh = (this.world.tileShifts[11] >> 1) + 2;
        }
        // calc the tiletopixel of our trap location
        short[] topixelish = this.world.screenToTile(this.stateVars[0], this.stateVars[1], null, false);

        // calculate the trap rect with the center
        short[] trapRect = {(short) (topixelish[0] - (hw / 2)),
            (short) (topixelish[1] - (hh / 2)),
            (short) (topixelish[0] + (hw / 2)),
            (short) (topixelish[1] + (hh / 2))
        };

        // if active, return we overlap it
        if (armed && GameCanvas.intersects(rect, trapRect)) {
            return true;
        }

        // else we don't
        return false;
    }

    public final boolean step(int t) {
        if (!this.armed) {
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

        if (this.stateBytes[9] >= 0) {

            int x = (this.stateVars[0] + this.world.viewport[6] - this.world.jitterX);
            int y = (this.stateVars[1] + this.world.viewport[7] - this.world.jitterY);

            if (this.kind == 9) {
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
                        (0 + this.stateBytes[9]) - 1
                );
            }
        }
    }
}

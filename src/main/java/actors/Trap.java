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
        this.screen = world;
        this.stateVars[5] = 255;
        this.frame = new short[1][1];

        // rearm countdown
        this.info2[13] = 25;

        this.info2[5] = (byte) itemCode;
        if (itemCode == 0) {
            this.info2[9] = (byte) -1;
        } else {
            this.info2[9] = (byte) this.screen.player.getItemField(itemCode, 2, null);
            this.kind = this.screen.player.getItemField(itemCode, 1, null);

            short f, t;

            if (this.kind == 9) {
                f = this.screen.screen.getCellX(this.screen.screen.arrays[slot], 0, 0);
                t = this.screen.screen.getCellY(this.screen.screen.arrays[slot], 0, 0);
            } else {
                f = this.screen.screen.getCellX(this.screen.screen.cacheList, 9, 0);
                t = this.screen.screen.getCellY(this.screen.screen.cacheList, 9, 0);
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
        if (this.frame == null) {
            hw = (this.screen.tileShifts[10] >> 1) + 2;
            hh = (this.screen.tileShifts[11] >> 1) + 2;
        }
        // calc the tiletopixel of our trap location
        short[] topixelish = this.screen.screenToTile(this.stateVars[0], this.stateVars[1], null, false);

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
            if (this.info2[13] > 0) {
                info2[13]--;
            } else {
                this.info2[13] = 25;
                this.armed = true;
            }
        }
        return false;
    }

    public final void draw(Graphics g, short[] deviceClip) {
        if (this.stateVars[5] < 0) {
            return;
        }

        if (this.info2[9] >= 0) {

            int x = (this.stateVars[0] + this.screen.viewport[6] - this.screen.jitterX);
            int y = (this.stateVars[1] + this.screen.viewport[7] - this.screen.jitterY);

            if (this.kind == 9) {
                this.screen.screen.drawAnimation(
                        g,
                        this.screen.screen.arrays[this.slot],
                        x,
                        y,
                        (this.screen.screen.tickCount % 4),
                        -1);
            } else {
                this.screen.screen.drawAnimation(
                        g,
                        this.screen.screen.cacheList,
                        x,
                        y,
                        9,
                        (0 + this.info2[9]) - 1
                );
            }
        }
    }
}

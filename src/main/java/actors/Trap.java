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
        this.frames = new short[1][1];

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
                f = this.world.screen.getCellX(this.world.screen.arrays[slot], 0, 0);
                t = this.world.screen.getCellY(this.world.screen.arrays[slot], 0, 0);
            } else {
                f = this.world.screen.getCellX(this.world.screen.cacheList, 9, 0);
                t = this.world.screen.getCellY(this.world.screen.cacheList, 9, 0);
            }
            // pack both frame dimensions into the upper two bytes
            this.spriteInfo = this.spriteInfo << 8;
            this.spriteInfo += t;
            this.spriteInfo = this.spriteInfo << 8;
            this.spriteInfo += f;
            this.spriteInfo = this.spriteInfo << 16;
        }
    }

    public final boolean overlapsRect(short[] rect) {
        int hw = (this.spriteInfo >> 16) & 0xff;
        int hh = this.spriteInfo >>> 24;

        // without frames, size the rect from the tile dimensions
        if (this.frames == null) {
            hw = (this.world.tileShifts[10] >> 1) + 2;
            hh = (this.world.tileShifts[11] >> 1) + 2;
        }
        // calc the tiletopixel of our trap location
        short[] topixelish = this.world.tileToPixel(this.stateVars[0], this.stateVars[1], null, false);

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

    public final boolean tryAct(int t) {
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

            int x = (this.stateVars[0] + this.world.viewport[6] - this.world.shakeX);
            int y = (this.stateVars[1] + this.world.viewport[7] - this.world.shakeY);

            if (this.kind == 9) {
                this.world.screen.drawVectorSprite(
                        g,
                        this.world.screen.arrays[this.slot],
                        x,
                        y,
                        (this.world.screen.frameCounter % 4),
                        -1);
            } else {
                this.world.screen.drawVectorSprite(
                        g,
                        this.world.screen.cacheList,
                        x,
                        y,
                        9,
                        (0 + this.stateBytes[9]) - 1
                );
            }
        }
    }
}

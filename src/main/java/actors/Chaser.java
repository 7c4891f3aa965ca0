package actors;

import javax.microedition.lcdui.Graphics;

import app.game.Actor;
import app.game.GameWorld;
import app.util.Angles;

public final class Chaser extends BattleUnit {

    private boolean fired = false;

    public Chaser(GameWorld world, int mapId, int ambienceId) {
        super(world, 0, 0);
    }

    public final void draw(Graphics g, short[] deviceClip) {
        super.draw(g, deviceClip);
    }

    public final void setMode(int dir, int duration) {
        if (dir > 1) {
            dir = GameWorld.randomInt(2);
        }
        this.info2[8] = (byte) dir;
        this.info2[9] = (byte) duration;

        if (this.frame == null) {
            this.stateVars[5] = (short) -1;
            return;
        }
        this.stateVars[9] = 0;
        this.stateVars[5] = (short) (
                this.info2[8]
                + (this.info2[9] * 2)
            );
        this.loadHitBox(this.stateVars[5], this.stateVars[9]);
    }

    public final boolean step(int seed) {
        int target, tx;

        // dynamic targeting: face the player in one of eight directions
        if (this.kind == 63) {
            target = Angles.toDegrees(
                    Angles.angleBetween(
                        0, -5000,
                        (this.screen.player.info2[0] - this.info2[0]) * 100,
                        (this.screen.player.info2[1] - this.info2[1]) * 100
                    )
                );
            tx = this.stateVars[5]; // cache old frame
            this.stateVars[5] = (short) ((((target + 22) / 45) + 4) % 8);
            if (tx != this.stateVars[5]) {
                this.stateVars[9] = 0;
            }
        }

        // standard actor animation
        if (this.stateVars[5] >= 0 && this.frame != null) {
            int bt = this.getAnimDelay();
            // update unit frame
            if (bt < 2 || (this.stateVars[3] != 0 && this.stateVars[3] % bt == 0)) {
                this.stateVars[3] = 0;

                if (this.stateVars[9] + 1 < this.frame[this.stateVars[5]].length) {
                    this.stateVars[9]++;
                } else {
                    this.stateVars[9] = 0;
                }

                this.loadHitBox(this.stateVars[5], this.stateVars[9]);
                this.screen.redrawFlags |= 1 | 4;
            }

            // update overlay frame
            bt = this.rangeX * (this.frameLen & 15);
            if (this.skinFrames != null && (bt < 2 || (this.stateVars[4] % bt == 0))) {
                this.stateVars[4] = 0;

                if (this.info2[17] + 1 < this.skinFrames.length) {
                    this.info2[17]++;
                } else {
                    this.info2[17] = 0;
                }

                this.screen.redrawFlags |= 1 | 4;
            }

            // if player is close to attack
            if (Math.abs(this.stateVars[1] - this.screen.player.stateVars[1]) <= (3 * GameWorld.tileSize[1])
                    && Math.abs(this.stateVars[0] - this.screen.player.stateVars[0]) <= GameWorld.tileSize[0] + (GameWorld.tileSize[0] / 2)) {

                // if unit was behind
                if (this.stateVars[0] > this.screen.player.stateVars[0] && this.frame.length > 1) {
                    if (this.info2[8] != 1) {
                        this.setMode(1, this.info2[9]);
                    }

                    // if unit was before
                } else {
                    if (this.info2[8] != 0) {
                        this.setMode(0, this.info2[9]);
                    }
                }

                // run the map script once while the player is in reach
                if (!this.fired && Math.abs(this.stateVars[1] - this.screen.player.stateVars[1]) <= GameWorld.tileSize[1]) {
                    Actor code = new Actor((int) this.info2[7], 5, this.screen.eventFlag(-1, (int) this.info2[7], 0, false), this, false);
                    this.screen.runEvent(code);

                    if (this.screen.mapScripts[(int) this.info2[7]] != null && code.timer != this.screen.mapScripts[(int) this.info2[7]].length) {
                        this.screen.pendingEvents.addElement(code);
                        this.screen.stateValue(0, 14, true);
                    }
                    this.fired = true;
                }
                // player is out of range
            } else {
                this.fired = false;
            }

        }
        // for next frame update [wait]
        this.stateVars[3]++;
        this.stateVars[4]++;
        return false;
    }

    public final void drawOverlay(Graphics g, short[] deviceClip) {
        if (this.skinFrames == null || this.frame == null) {
            return;
        }
        short[] bounds = {0, 0, 0, 0};

        this.screen.screen.unionFrameBounds(
            (int) 0,
            (int) 0,
            (short) this.frame[0][0],
            bounds,
            (int) -1);

        // draw the overlay at the unit's top offset
        this.screen.screen.drawSprite(g,
                this.skinFrames,
                this.stateVars[0] + this.screen.viewport[6],
                this.stateVars[1] + this.screen.viewport[7] + bounds[1],
                Math.min(this.info2[17], this.skinFrames.length - 1),
                -1,
                deviceClip,
                false);
    }
}

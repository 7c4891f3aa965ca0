/*
 * Runs a timed, typed enemy or projectile that moves, animates and damages through strike, with
 * its behaviour chosen by the type index into Player.enemyStats. configure sets the type, the
 * return target and a lifetime in milliseconds, and starts the timer that elapsed reads. Each step
 * first counts down any stun, then calls strike with the current hit bounds. On every animation
 * tick it moves the unit by type, may walk it along the ground, advances or loops the frame, and
 * applies the end-of-strip rules. It then checks the lifetime and reloads the hit box. kill frees
 * a shared slot entry and removes the unit from the world's effects list.
 */
package actors;

import javax.microedition.lcdui.Graphics;

import app.constants.Constants;
import app.game.GameWorld;

public final class Enemy extends BattleUnit {

    /**
     * Steps still to skip; while positive, step returns at once and draw shows nothing.
     */
    private int stunFrames = 0;
    /**
     * Lifetime in milliseconds; 0 means no running timer, and several end-of-strip branches kill
     * the unit only in that case.
     */
    public int duration = 0;
    private int type = 0;
    private boolean blocked = false;
    /**
     * Point the unit returns to once chasing ends; it defaults to the unit itself until configure
     * sets it.
     */
    private BattleUnit target;
    private long startTime = 0L;
    private long pauseTime = 0L;
    private boolean ignoreWalls;

    /**
     * While pauseTime is nonzero the elapsed time is frozen at pauseTime - startTime instead of
     * following the clock.
     */
    private long elapsed() {
        // if paused use existing time as dt
        if (this.pauseTime != 0L) {
            return this.pauseTime - this.startTime;
        } else {
            return System.currentTimeMillis() - this.startTime;
        }
    }

    private void resetTimer() {
        this.startTime = System.currentTimeMillis();
        this.pauseTime = 0L;
    }

    /**
     * The ignoreWalls value is passed to every strike call made by step.
     */
    public Enemy(GameWorld world, int mapId, int ambienceId, boolean ignoreWalls) {
        super(world, 0, 0);
        this.ignoreWalls = ignoreWalls;
        // default target is self
        this.target = this;
        this.blocked = false;
    }

    /**
     * The lifetime is stat column 5 in seconds, so a value of 3 gives 3000 ms; the timer restarts
     * here, so the lifetime counts from configure.
     */
    public final void configure(int type, BattleUnit target) {
        this.type = type;
        this.target = target;
        // enemy action duration set
        this.duration = Player.enemyStats[this.type][5] * 1000;
        // 24px sprite bounds
        this.height = 24;
        this.width = 24;
        this.resetTimer();
    }

    public final void draw(Graphics g, short[] deviceClip) {
        if (this.stateVars[5] < 0 || this.stunFrames > 0) {
            return;
        }

        // The world's jitter offsets are subtracted so the sprite shakes with the view.
        int x = (this.stateVars[0] + this.world.viewport[6]
                - this.world.jitterX);
        int y = (this.stateVars[1] + this.world.viewport[7]
                - this.world.jitterY);

        // The frame index is clamped because type 3 deliberately moves it one past the last frame
        // before it expires.
        this.world.canvas.drawSpriteFramesEx(g,
                this.frames[this.stateVars[5]],
                x, y,
                Math.min(this.stateVars[9], this.frames[this.stateVars[5]].length - 1),
                -1, deviceClip, true, false, false);

    }

    /**
     * For types below 8 the action is dir + 1 + duration*2, so dir 1 with duration 1 gives action
     * 4; types 8 and up use the direction alone with duration forced to 0. The frame counter,
     * frame index and overlay are all cleared before the hit box reloads.
     */
    public final void setMode(int dir, int duration) {
        this.stateVars[3] = 0;
        this.overlay = null;
        this.stateVars[9] = 0;
        this.stateBytes[8] = (byte) dir;
        if (this.type < 8) {
            this.stateBytes[9] = (byte) duration;
            this.stateVars[5] = (short) (stateBytes[8] + 1 + (stateBytes[9] << 1));
        } else {
            this.stateBytes[9] = 0;
            this.stateVars[5] = (short) stateBytes[8];
        }
        this.loadHitBox(this.stateVars[5], this.stateVars[9]);
    }

    /**
     * Speed is bits 10 to 15 of frameMeta, a value from 0 to 63; for example 0x0C00 gives 3.
     */
    public final int getSpeed() {
        return (this.frameMeta >> 10) & 63;
    }

    /**
     * Each axis moves by speed toward the target, or snaps onto it once the gap is at most speed.
     * With speed 4, x 100 toward 90 becomes 96, and x 92 snaps to 90; the snap lets the exact
     * equality test in the return phase succeed.
     */
    private void moveToward(int tx, int ty, int speed) {
        // if out of alignment change x accordingly
        if (Math.abs(this.stateVars[0] - tx) > speed) {
            if (this.stateVars[0] - tx > 0) {
                this.stateVars[0] -= speed;
            } else {
                this.stateVars[0] += speed;
            }
        } else {
            this.stateVars[0] = (short) tx;
        }
        // if out of alignment change y accordingly
        if (Math.abs(this.stateVars[1] - ty) > speed) {
            if (this.stateVars[1] - ty > 0) {
                this.stateVars[1] -= speed;
            } else {
                this.stateVars[1] += speed;
            }
        } else {
            this.stateVars[1] = (short) ty;
        }
    }

    public final boolean step(int seed) {

        short[] tile;

        // stun frames counters
        if (this.stunFrames-- > 0) {
            return false;
        }

        // Without an action or frames only the frame counter advances.
        if (this.stateVars[5] < 0 || this.frames == null) {
            this.stateVars[3]++;
            return false;
        }

        int b = this.getAnimDelay();
        int bt;

        // update hitbox frame
        this.loadBoundsFor(this.stateVars[5], 0);
        // Strike is attempted only when the bounds for frame 0 of the current action have nonzero
        // width and height; its result records whether the unit hit something.
        if ((this.x2 - this.x1) != 0 && (this.y2 - this.y1) != 0) {
            this.blocked = this.strike(this.ignoreWalls, this.stateVars[7], this.type);
        }

        // if we're about to get a new frame...
        if (b < 2 || (this.stateVars[3] != 0 && this.stateVars[3] % b == 0)) {

            if (this.type == 0) {
                // Direction 0 moves right by the speed, any other direction moves left; the tile
                // position in stateBytes[0] and [1] is recomputed after every move.
                this.stateVars[0] += (this.stateBytes[8] == 0 ? this.getSpeed() : -this.getSpeed());
                tile = this.world.screenToTile(this.stateVars[0], this.stateVars[1], null, true);
                this.stateBytes[0] = (byte) tile[0];
                this.stateBytes[1] = (byte) tile[1];
            } else if (this.type == 11) {
                // chasing step
                if (this.duration != 0) {
                    // A blocked hit ends chasing at once by clearing the lifetime, which switches
                    // the unit to the return phase on the next tick.
                    if (this.blocked) {
                        this.duration = 0;
                    } else {
                        this.moveToward(this.world.player.stateVars[0], this.world.player.stateVars[1], this.getSpeed());
                    }
                } else {
                    // pulling out of chasing
                    this.moveToward(this.target.stateVars[0], this.target.stateVars[1], this.getSpeed());
                    if (this.target.stateVars[0] == this.stateVars[0] && this.target.stateVars[1] == this.stateVars[1]) {
                        // back at the target: remove this enemy
                        this.kill();
                        // Clearing summoned on the target lets it produce another chaser.
                        this.target.summoned = false;
                        return false;
                    }
                }
            } // diagonal movement
            else if (this.type == 8) {
                b = 0;
                bt = 0;
                // b is x tick
                // bt is y tick
                switch (this.stateBytes[8]) {
                    case 0:
                        b = this.getSpeed();
                        bt = this.getSpeed();
                        break;
                    case 1:
                        b = -this.getSpeed();
                        bt = -this.getSpeed();
                        break;
                    case 2:
                        b = this.getSpeed();
                        bt = -this.getSpeed();
                        break;
                    case 3:
                        b = -this.getSpeed();
                        bt = this.getSpeed();
                        break;
                    default:
                        break;
                }
                this.stateVars[0] += b;
                this.stateVars[1] += bt;

                tile = this.world.screenToTile(this.stateVars[0], this.stateVars[1], null, true);

                this.stateBytes[0] = (byte) tile[0];
                this.stateBytes[1] = (byte) tile[1];
            }

            // step along the ground and check for a ledge below
            if (Player.enemyStats[this.type][6] > 0 && this.stateBytes[9] == 0) {
                b = 0;
                bt = 0;
                // b is x tick
                // bt is y tick
                switch (this.stateBytes[8]) {
                    case 0:
                        b = this.getSpeed();
                        bt = this.getSpeed();
                        break;
                    case 1:
                        b = -this.getSpeed();
                        bt = this.getSpeed();
                        break;
                    default:
                        break;
                }
                this.stateVars[0] += b;
                this.stateVars[1] += bt;

                tile = this.world.screenToTile(this.stateVars[0], this.stateVars[1], null, true);

                this.stateBytes[0] = (byte) tile[0];
                this.stateBytes[1] = (byte) tile[1];

                // 0 once a tile below the body is missing or blocked
                int clear = 1;
                // Scans every tile column covered by the body, from x+bodyX1 to x+bodyX2-1, in the
                // tile row at the body's vertical centre.
                for (int tx = (this.stateVars[0] + this.bodyX1) / GameWorld.tileSize[0];
                        tx <= (this.stateVars[0] + this.bodyX2 - 1) / GameWorld.tileSize[0];
                        tx++) {
                    // Either an impassable tile or a slope at that row ends the walk.
                    if (!this.world.isPassable(tx, (this.stateVars[1] + (this.bodyY1 + this.bodyY2) / 2 - 1 + 1) / GameWorld.tileSize[1], false) || this.world.isSlope(tx * GameWorld.tileSize[0], ((this.stateVars[1] + (this.bodyY1 + this.bodyY2) / 2 - 1 + 1) / GameWorld.tileSize[1]) * GameWorld.tileSize[1])) {
                        clear = 0;
                        break;
                    }
                }
                if (clear == 0) {
                    // shift by half the body size
                    this.stateVars[0] += (this.bodyX1 + this.bodyX2) / 2;
                    this.stateVars[1] += (this.bodyY1 + this.bodyY2) / 2;
                    tile = this.world.screenToTile(this.stateVars[0], this.stateVars[1], null, true);
                    this.stateBytes[0] = (byte) tile[0];
                    this.stateBytes[1] = (byte) tile[1];

                    if (this.type == 9) {
                        // this mob died
                        this.kill();
                        this.summon(11, 10, 0, true);
                        return false;
                    } else {
                        // setMode with duration 1 sets stateBytes[9] to 1 for types below 8, which
                        // stops further ground walking and switches to the duration-1 strip.
                        this.setMode(this.stateBytes[8], 1);
                    }
                }
            }

            // reset the frame timer
            this.stateVars[3] = 0;

            // to the next frame
            b = this.frames[this.stateVars[5]].length;

            if (this.stateVars[9] + 1 < b) {
                this.stateVars[9]++;
                // type 3 loops frames 2..7 while its time lasts, then jumps to frame 8
                if (this.type == 3 && this.stateVars[9] < 9) {
                    if (this.elapsed() < this.duration) {
                        if (this.stateVars[9] == 8) {
                            this.stateVars[9] = 2;
                        }
                    } else {
                        this.stateVars[9] = 8;
                    }
                }
            } else {
                // Types 8 and up other than 9, or any unit in a nonzero-duration mode, take the
                // per-type end-of-strip rules; the others restart by mode or by type 2's
                // transformation.
                if ((this.type >= 8 && this.type != 9) || this.stateBytes[9] != 0) {

                    switch (this.type) {
                        case 0:
                            this.stateVars[9] = 0;
                            // Each loop summons a type 9 unit with the counter in stateVars[8]
                            // taken modulo 4, so summons cycle through directions 0 to 3.
                            this.summon(9, 8, this.stateVars[8]++ % 4, true);
                            break;
                        case 3:
                            // Pushes the frame index to the strip length, one past the last frame;
                            // the lifetime check then kills the unit only in this state.
                            this.stateVars[9]++;
                            break;
                        case 4:
                            this.stateVars[9] = 0;
                            // stateVars[8] counts completed loops; until it reaches stat column 2
                            // the unit shifts 30 pixels in its facing direction each loop.
                            this.stateVars[8]++;
                            if (Player.enemyStats[this.type][2] > this.stateVars[8]) {
                                this.stateVars[0] += this.stateBytes[8] == 0 ? 30 : -30;

                                tile = this.world.screenToTile(this.stateVars[0], this.stateVars[1], null, true);

                                this.stateBytes[0] = (byte) tile[0];
                                this.stateBytes[1] = (byte) tile[1];
                                break;
                            }
                            this.stateVars[9] = 0;
                            if (this.duration == 0) {
                                this.kill();
                            }
                            break;
                        case 8:
                            // Type 8 keeps looping its final frame until it leaves viewBounds.
                            if (!this.isInRange(this.world.viewBounds)) {
                                this.kill();
                            }
                            break;
                        case 11:
                            this.stateVars[9] = 0;
                            break;
                        default:
                            this.stateVars[9] = 0;
                            // without a running timer the enemy is done
                            if (this.duration == 0) {
                                this.kill();
                            }
                            break;
                    }
                } else if (Player.enemyStats[this.type][6] <= 0) {
                    if (this.type == 2) {
                        this.kill();
                        // A type 2 unit becomes a type 10 summon carrying its direction.
                        this.summon(10, 9, this.stateBytes[8], true);
                    } else {
                        this.setMode(this.stateBytes[8], 1);
                    }
                }
            }

            // time to flick off the finite life
            if (this.duration != 0 && this.elapsed() > this.duration) {
                if (this.type == 3) {
                    // only once past the final frame
                    if (this.stateVars[9] >= b) {
                        this.duration = 0;
                        this.resetTimer();
                        this.kill();
                    }
                    // stop chasing and head back to the target
                } else if (this.type == 11) {
                    // The unit is not killed here; with the lifetime at 0 the chase branch above
                    // steers it back to its target.
                    this.duration = 0;
                    this.resetTimer();
                } else {
                    this.duration = 0;
                    this.resetTimer();
                    this.kill();
                }
            }

            // ready the hitBox
            this.loadHitBox(this.stateVars[5], this.stateVars[9]);
            // Redraw bits 1 and 4 are set on every animation tick, whether or not the unit moved.
            this.world.redrawFlags |= 1 | 4;

        }
        // for next frame update [wait]
        this.stateVars[3]++;
        return false;
    }

    public final void kill() {
        super.kill();
        // free the slot if this enemy held it
        if (this.type <= 8 && this.type == Constants.slotTable[0][0]) {
            Constants.slotTable[0][1] = 0;
        }
        // effectsChanged is set before the unit is removed from the world's effects list.
        this.world.effectsChanged = true;

        this.world.effects.removeElement(this);
    }
}

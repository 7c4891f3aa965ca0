/*
 * Drives a unit that animates through a table of frame strips and faces the player, and runs a map
 * script once each time the player comes within reach. The step method advances two frame
 * counters: stateVars[3] for the unit strip and stateVars[4] for the optional overlay strip. It
 * picks the facing mode through setMode, which derives the action index in stateVars[5] from
 * direction and duration and reloads the hit box. The fired flag makes the script run at most once
 * per approach, and drawOverlay places the overlay strip using the top offset of the unit's first
 * frame.
 */
package actors;

import javax.microedition.lcdui.Graphics;

import app.game.Actor;
import app.game.GameWorld;
import app.util.Angles;

public final class Chaser extends BattleUnit {

    /**
     * Set once the map script has run for the current approach; cleared only when the player
     * leaves the outer proximity box, so staying in range never runs the script twice.
     */
    private boolean fired = false;

    public Chaser(GameWorld world, int mapId, int ambienceId) {
        super(world, 0, 0);
    }

    public final void draw(Graphics g, short[] deviceClip) {
        super.draw(g, deviceClip);
    }

    /**
     * Direction values above 1 are replaced by GameWorld.randomInt(2), and the result is stored in
     * stateBytes[8] with the duration in stateBytes[9], so step can compare against the current
     * mode later.
     */
    public final void setMode(int dir, int duration) {
        if (dir > 1) {
            dir = GameWorld.randomInt(2);
        }
        this.stateBytes[8] = (byte) dir;
        this.stateBytes[9] = (byte) duration;

        // Without frames the action is set to -1, which makes step skip all animation, proximity
        // and script handling for this unit.
        if (this.frames == null) {
            this.stateVars[5] = -1;
            return;
        }
        this.stateVars[9] = 0;
        // Actions come in direction pairs per duration, so dir 1 with duration 1 gives action 1 +
        // 1*2 = 3; the frame index is reset first so it is valid for the new strip before
        // loadHitBox reads it.
        this.stateVars[5] = (short) (
                this.stateBytes[8]
                + (this.stateBytes[9] * 2)
            );
        this.loadHitBox(this.stateVars[5], this.stateVars[9]);
    }

    public final boolean step(int seed) {
        int angle, oldAction;

        // dynamic targeting: face the player in one of eight directions
        if (this.kind == 63) {
            // The player offset is in tiles, scaled by 100 and measured against the reference
            // vector (0, -5000), so the angle comes out relative to that axis.
            angle = Angles.toDegrees(
                    Angles.angleBetween(
                        0, -5000,
                        (this.world.player.stateBytes[0] - this.stateBytes[0]) * 100,
                        (this.world.player.stateBytes[1] - this.stateBytes[1]) * 100
                    )
                );
            oldAction = this.stateVars[5];
            // Rounds the angle to the nearest 45-degree sector and rotates it by four: 90 degrees
            // gives (112/45 = 2) + 4 = 6, and 0 degrees gives action 4.
            this.stateVars[5] = (short) ((((angle + 22) / 45) + 4) % 8);
            if (oldAction != this.stateVars[5]) {
                // A new facing starts at frame 0, since the old frame index may be past the end of
                // the new action's strip.
                this.stateVars[9] = 0;
            }
        }

        // standard actor animation
        if (this.stateVars[5] >= 0 && this.frames != null) {
            // A delay below 2 advances every step; otherwise the frame advances only when the
            // counter is a nonzero multiple of the delay, after which the counter restarts at 0.
            int delay = this.getAnimDelay();
            // update unit frame
            if (delay < 2 || (this.stateVars[3] != 0 && this.stateVars[3] % delay == 0)) {
                this.stateVars[3] = 0;

                // Wraps to frame 0 after the last frame of the current action's strip, then
                // reloads the hit box for the new frame and sets redraw bits 1 and 4.
                if (this.stateVars[9] + 1 < this.frames[this.stateVars[5]].length) {
                    this.stateVars[9]++;
                } else {
                    this.stateVars[9] = 0;
                }

                this.loadHitBox(this.stateVars[5], this.stateVars[9]);
                this.world.redrawFlags |= 1 | 4;
            }

            // update overlay frame
            delay = this.overlaySpeed * (this.overlayMeta & 15);
            // The overlay delay is the overlay speed times the low four bits of overlayMeta; the
            // delay < 2 test comes first, so a zero delay never reaches the modulo.
            if (this.overlay != null && (delay < 2 || (this.stateVars[4] % delay == 0))) {
                this.stateVars[4] = 0;

                if (this.stateBytes[17] + 1 < this.overlay.length) {
                    this.stateBytes[17]++;
                } else {
                    this.stateBytes[17] = 0;
                }

                this.world.redrawFlags |= 1 | 4;
            }

            // if player is close to attack
            if (Math.abs(this.stateVars[1] - this.world.player.stateVars[1]) <= (3 * GameWorld.tileSize[1])
                    && Math.abs(this.stateVars[0] - this.world.player.stateVars[0]) <= GameWorld.tileSize[0] + (GameWorld.tileSize[0] / 2)) {

                // if unit was behind
                if (this.stateVars[0] > this.world.player.stateVars[0] && this.frames.length > 1) {
                    // setMode is called only when the facing actually changes, because it resets
                    // the frame index; the current duration in stateBytes[9] is kept. A unit with
                    // a single action strip always takes the mode 0 branch.
                    if (this.stateBytes[8] != 1) {
                        this.setMode(1, this.stateBytes[9]);
                    }

                    // if unit was before
                } else {
                    if (this.stateBytes[8] != 0) {
                        this.setMode(0, this.stateBytes[9]);
                    }
                }

                // run the map script once while the player is in reach
                if (!this.fired && Math.abs(this.stateVars[1] - this.world.player.stateVars[1]) <= GameWorld.tileSize[1]) {
                    // The outer box allows 3 tiles vertically and 1.5 tiles horizontally (48 and
                    // 24 pixels with 16-pixel tiles), but the script only fires once the player is
                    // within one tile vertically.
                    Actor event = new Actor(this.stateBytes[7], 5, this.world.eventFlag(-1, this.stateBytes[7], 0, false), this, false);
                    this.world.runEvent(event);

                    // If the script stopped before its last line, the event is queued in
                    // pendingEvents and world state value 14 is set so it can resume later.
                    if (this.world.mapScripts[this.stateBytes[7]] != null && event.line != this.world.mapScripts[this.stateBytes[7]].length) {
                        this.world.pendingEvents.addElement(event);
                        this.world.stateValue(0, 14, true);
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
        // Both counters grow on every call, including when animation is disabled, so the modulo
        // tests above measure steps since the last frame change.
        this.stateVars[4]++;
        return false;
    }

    /**
     * Needs both the overlay and the unit frames, because the overlay's vertical offset comes from
     * the first frame of the first action.
     */
    public final void drawOverlay(Graphics g, short[] deviceClip) {
        if (this.overlay == null || this.frames == null) {
            return;
        }
        short[] bounds = {0, 0, 0, 0};

        // Fills bounds with the extent of frame [0][0] relative to the origin; only bounds[1], the
        // top offset, is used to lift the overlay onto the unit.
        this.world.canvas.unionFrameBounds(
            0,
            0,
            this.frames[0][0],
            bounds,
            -1);

        // draw the overlay at the unit's top offset
        this.world.canvas.drawSprite(g,
                this.overlay,
                this.stateVars[0] + this.world.viewport[6],
                this.stateVars[1] + this.world.viewport[7] + bounds[1],
                Math.min(this.stateBytes[17], this.overlay.length - 1),
                -1,
                deviceClip,
                false);
    }
}

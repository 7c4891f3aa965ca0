/*
 * Holds one actor's script, trigger and flag numbers, the battle unit it drives and its working
 * state. An active actor that has a unit replaces its flag once, on initialize, with a game
 * event-flag lookup.
 */
package app.game;

import actors.BattleUnit;
import java.util.Vector;

public final class Actor {

    public int script = 0;

    public int trigger = 0;

    public int flag = 0;

    public boolean textShown = false;

    public BattleUnit unit = null;

    public int waitMode = 0;

    public int line = 0;

    public Vector units = new Vector();

    private boolean active = false;

    private boolean initialized = false;

    public int[] args = new int[6];

    public Actor() {
    }

    public Actor(int script, int trigger, int flag, BattleUnit unit) {
        this(script, trigger, flag, unit, false);
    }

    public Actor(int script, int trigger, int flag, BattleUnit unit, boolean active) {
        this.unit = unit;
        this.script = script;
        this.trigger = trigger;
        this.flag = flag;
        this.active = active;
    }

    /**
     * Runs the lookup at most once per actor. Initialized is set even when the lookup is skipped,
     * so an actor built inactive or without a unit keeps the flag it was given.
     */
    public final void initialize() {
        if (this.active && !this.initialized && this.unit != null) {
            this.flag = Main.canvas.game.eventFlag(-1, this.unit.stateBytes[7], 0, false);
        }

        this.initialized = true;
    }
}

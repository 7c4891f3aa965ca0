package app.game;

import actors.BattleUnit;
import java.util.Vector;

public final class Actor {

    public int x = 0;

    public int y = 0;

    public int hp = 0;

    public boolean textShown = false;

    public BattleUnit data = null;

    public int frame = 0;

    public int timer = 0;

    public Vector items = new Vector();

    private boolean active = false;

    private boolean initialized = false;

    public int[] stats = new int[6];

    public Actor() {
    }

    public Actor(int x, int y, int hp, BattleUnit data) {
        this(x, y, hp, data, false);
    }

    public Actor(int x, int y, int hp, BattleUnit data, boolean active) {
        this.data = data;
        this.x = x;
        this.y = y;
        this.hp = hp;
        this.active = active;
    }

    public final void initialize() {
        Actor actor = this;
        if (actor.active && !actor.initialized && actor.data != null) {
            actor.hp = Main.canvas.game.eventFlag(-1, actor.data.stateBytes[7], 0, false);
        }

        actor.initialized = true;
    }
}

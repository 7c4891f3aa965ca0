package actors;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.constants.Constants;
import app.game.GameCanvas;
import app.game.GameWorld;
import app.game.SaveData;
import app.util.Timers;

/** The hero: stats, bag, skills, buffs, key handling and the HUD. */
public final class Player extends BattleUnit {
    /** Length of a buff in ms (GameWorld.loadGameData reads it from the config table). */
    public static int cycleDuration;
    /**
     * Buffs: [k][0] the buff clock (timer 12) value at which buff k ends, 0 = off; [k][1] its length in ms.
     * [0] double exp, [2] double coins.
     */
    public static long[][] buffTimers = new long[8][2];
    /** Quick slots: [k][0] skill id (-1 empty), [k][1] its level. Keys 1 and 3 cast slots 0 and 1. */
    public static int[][] quickSlots = new int[4][2];
    /**
     * The skill table, row = skill = Enemy type: 0 hit type, 1 mp cost, 2 level (>=1), 3 unit kind of the
     * effect sprite (the maps list the effect kinds 9..12), 4 unused, 5 seconds of life (0 = one animation), 6 >0 walks the ground.
     * Rows 8..11 are the effects other effects spawn (Enemy.step) and kind-37 units summon.
     */
    public static int[][] enemyStats = {
        { 0, 10, 1, 11, 0, 2, 0 },   // 0 bolt: flies ahead, throws sparks (8)
        { 0, 8, 1, 12, 0, 0, 0 },    // 1 blast in place
        { 0, 12, 1, 10, 0, 0, 0 },   // 2 bursts into a ground runner (9)
        { 0, 15, 1, 12, 0, 3, 0 },   // 3 lasting field
        { 0, 10, 1, 11, 0, 0, 0 },   // 4 hops forward, level = hops
        { 0, 20, 1, 12, 0, 5, 0 },   // 5 lasting aura
        { 0, 8, 1, 12, 0, 0, 0 },    // 6 blast
        { 0, 8, 1, 12, 0, 0, 0 },    // 7 blast
        { 0, 0, 1, 9, 0, 1, 0 },    // 8 spark of 0
        { 0, 0, 1, 10, 0, 0, 1 },   // 9 ground runner of 2, ends in 10
        { 0, 0, 1, 11, 0, 0, 0 },   // 10 explosion of 9
        { 0, 0, 1, 12, 0, 3, 0 },   // 11 chaser of kind-37 units
    };
    /** Base damage of each skill at level 1. */
    private static final int[] SKILL_BASE = { 24, 30, 20, 12, 18, 10, 26, 26, 10, 14, 22, 15 };
    /**
     * Highest skill level: the size of skillDamage's level dimension, and castSkill caps the level
     * it writes to enemyStats column 2 at this.
     */
    private static final int MAX_SKILL_LEVEL = 5;
    private static final int BAG_SIZE = 12;
    private static final int MAX_LEVEL = 99;
    private static final int START_REVIVES = 1;
    /** Presets: level, max hp, max mp, attack, defence, crit per mille, life steal %, armour piercing. */
    private static final int[][] PRESETS = {
        { 1, 100, 40, 20, 4, 50, 0, 0 },
        { 10, 300, 90, 50, 15, 80, 2, 5 },
        { 20, 550, 150, 90, 30, 100, 5, 10 },
    };
    private static final int JUMP_SPEED = 14;
    private static final int WALK_SPEED = 4;
    private static final int ATTACK_WAIT = 2;
    /** A mode BattleUnit.update does nothing in: set while this class handles the mode itself. */
    private static final byte OWN_MODE = 7;

    /** The bag: item id per slot, -1 empty, and the item's level. */
    public static int[] bag = new int[BAG_SIZE];
    public static byte[] bagLevels = new byte[BAG_SIZE];

    /**
     * [skill][level - 1] = {min, max} damage, with 12 rows to match enemyStats and SKILL_BASE.
     */
    public int[][][] skillDamage = new int[12][MAX_SKILL_LEVEL][2];
    public int[] modifiers = new int[8];
    /**
     * Indices used here: 0 hp, 1 mp, 2 attack, 3 defence, 4 exp, 5..9 points, 11 level, 13 crit,
     * 15 coins, 17 life steal, 19 max hp, 20 max mp, 23 armour piercing.
     */
    public int[] attributes = new int[24];
    public int respawnDelay;
    /**
     * afterDeath spends one per death; at 0 the next death ends the game.
     */
    public int revives;
    public boolean dying;
    public int deathFrame;
    public boolean moving;
    public boolean landed;

    /** attributes before the points 5..9 are added: [2] attack, [3] defence, [13] crit, [19] max hp, [20] max mp. */
    private int[] base = new int[24];
    /**
     * Upward speed in px per tick while above 0; update lowers it by 2 each tick.
     */
    private int jumpSpeed;
    /**
     * Set once the title has been asked for, so afterDeath does that only once.
     */
    private boolean gameOver;

    public Player(GameWorld world) {
        super(world, 0, 0);
        this.kind = 0;
        // Made before clearProgress, whose syncStats writes into it.
        this.stats = new int[17];
        for (int s = 0; s < this.skillDamage.length; s++) {
            for (int l = 0; l < MAX_SKILL_LEVEL; l++) {
                // Each level adds half the base; e.g. skill 0 (base 24) deals 24..36 at level 1,
                // 36..48 at level 2 and 72..84 at level 5.
                int min = SKILL_BASE[s] + l * SKILL_BASE[s] / 2;
                this.skillDamage[s][l][0] = min;
                this.skillDamage[s][l][1] = min + SKILL_BASE[s] / 2;
            }
        }
        // This also resets the static bag, buffs, quick slots and skill levels, which every Player
        // shares.
        clearProgress();
    }

    // ---------- stats ----------

    /** Starting stats of a preset (no table reads: runs before the tables load). */
    public void applyPreset(int preset) {
        // An unknown preset falls back to 0.
        if (preset < 0 || preset >= PRESETS.length) preset = 0;
        int[] p = PRESETS[preset];
        // The level is set directly, so there are no levelUp gains, message or reward.
        this.attributes[11] = p[0];
        this.base[19] = p[1];
        this.base[20] = p[2];
        this.base[2] = p[3];
        this.base[3] = p[4];
        this.base[13] = p[5];
        this.base[17] = p[6];
        this.base[23] = p[7];
        // Points 5..9 already in attributes are added on top of the new base values.
        recompute();
        // Full hp and mp come only after recompute, so the new maxima are used.
        this.attributes[0] = this.attributes[19];
        this.attributes[1] = this.attributes[20];
        syncStats();
    }

    /** New game, after the tables are loaded. */
    public void initStats() {
        this.kind = 0;
        recompute();
        this.attributes[0] = this.attributes[19];
        this.attributes[1] = this.attributes[20];
        syncStats();
        // Restarts the hit gate (timer 11) and the buff clock (timer 12). Buff ends are readings
        // of timer 12, so buffs should already be cleared when this runs.
        Timers.reset(11);
        Timers.reset(12);
    }

    /** Everything a new game starts from: stats, bag, buffs, quick slots. */
    public void clearProgress() {
        for (int i = 0; i < this.attributes.length; i++) {
            this.attributes[i] = 0;
            this.base[i] = 0;
        }
        for (int i = 0; i < this.modifiers.length; i++) this.modifiers[i] = 0;
        for (int i = 0; i < BAG_SIZE; i++) {
            bag[i] = -1;
            bagLevels[i] = 0;
        }
        resetBuffs();
        for (int k = 0; k < quickSlots.length; k++) {
            quickSlots[k][0] = -1;
            quickSlots[k][1] = 0;
        }
        // the hero starts knowing two skills, on keys 1 and 3
        quickSlots[0][0] = 0;
        quickSlots[0][1] = 1;
        quickSlots[1][0] = 1;
        quickSlots[1][1] = 1;
        // Every skill goes back to level 1; castSkill and load change these later.
        for (int s = 0; s < enemyStats.length; s++) enemyStats[s][2] = 1;
        // Frees the one lasting-effect slot that castSkill claims.
        Constants.slotTable[0][1] = 0;
        this.revives = START_REVIVES;
        this.respawnDelay = 0;
        this.dying = false;
        this.deathFrame = 0;
        this.gameOver = false;
        this.moving = false;
        this.landed = false;
        this.jumpSpeed = 0;
        // Runs last, so hp and mp fill to the preset maxima after the resets above.
        applyPreset(0);
    }

    /** Derived stats from the base values and the attribute points 5..9. */
    private void recompute() {
        int[] a = this.attributes;
        // Each point adds: 5 attack +2, 6 max hp +10, 7 max mp +5, 8 crit +2, 9 defence +1. E.g.
        // base attack 20 with 3 points in 5 gives 26.
        a[2] = this.base[2] + 2 * a[5];
        a[19] = this.base[19] + 10 * a[6];
        a[20] = this.base[20] + 5 * a[7];
        a[13] = this.base[13] + 2 * a[8];
        a[3] = this.base[3] + a[9];
        a[17] = this.base[17];
        a[23] = this.base[23];
        // hp and mp are cut down to the new maxima, and max hp never drops below 1.
        if (a[19] < 1) a[19] = 1;
        if (a[0] > a[19]) a[0] = a[19];
        if (a[1] > a[20]) a[1] = a[20];
        if (a[1] < 0) a[1] = 0;
    }

    /** Mirror what BattleUnit reads from its own stats array. */
    private void syncStats() {
        if (this.stats == null || this.stats.length < 17) this.stats = new int[17];
        this.stats[0] = this.attributes[0];
        this.stats[16] = this.attributes[19];
        this.stats[1] = -1; // strike(true, -1, -1) takes getStat(2)
        this.stats[3] = this.attributes[3];
        this.stats[5] = ATTACK_WAIT;
        // Speed follows the current frame meta, so it is written again on every sync.
        this.stats[6] = speed();
    }

    private int speed() {
        // Bits 10..15 of frameMeta; 0 there means WALK_SPEED (4).
        int s = this.frameMeta >> 10 & 63;
        return s > 0 ? s : WALK_SPEED;
    }

    /** Recompute; menus and scripts stop the buff clock (the next play tick starts it again). */
    public void refreshAllStats() {
        this.kind = 0;
        recompute();
        syncStats();
        // The clock is paused, not reset, so buff end times stay valid while it is stopped.
        Timers.pause(12);
    }

    /** After the buff clock moved (script op 2 kind 4): run it and drop what ran out. */
    public void applyAllStats() {
        Timers.resume(12);
        expireBuffs();
        recompute();
        syncStats();
    }

    /** Stop the buff clock (leaving the game, scripted scenes). */
    public void releaseAllStats() {
        Timers.pause(12);
        recompute();
        syncStats();
    }

    /** After a script or a map change. */
    public void update() {
        this.kind = 0;
        recompute();
        syncStats();
        // Mode 3 is the death mode that attack sets; a living player in it goes back to standing
        // (mode 0).
        if (this.stateBytes[9] == 3 && this.attributes[0] > 0) setMode(this.stateBytes[8], 0);
    }

    /** Each play tick. */
    public void updateEffects() {
        Timers.resume(12);
        expireBuffs();
    }

    private static void expireBuffs() {
        // A buff ends once the clock reaches its end value; an end of 0 marks it off and is never
        // compared.
        long now = Timers.getElapsed(12);
        for (int k = 0; k < buffTimers.length; k++) {
            if (buffTimers[k][0] != 0L && now >= buffTimers[k][0]) {
                buffTimers[k][0] = 0L;
                buffTimers[k][1] = 0L;
            }
        }
    }

    /** Turn buff k on for one cycle (cycleDuration) of the buff clock. */
    public static void startBuff(int k) {
        // k must be 0..7. Restarting a running buff sets a new end instead of adding time; e.g.
        // clock 30000 with cycleDuration 60000 ends at 90000.
        buffTimers[k][0] = Timers.getElapsed(12) + cycleDuration;
        buffTimers[k][1] = cycleDuration;
    }

    /** The menu opens: drop only the buffs that ran out (the menu stops the buff clock). */
    public static void clearBuffs() {
        expireBuffs();
    }

    private static void resetBuffs() {
        for (int k = 0; k < buffTimers.length; k++) {
            buffTimers[k][0] = 0L;
            buffTimers[k][1] = 0L;
        }
    }

    public void addStat(int value, int index) {
        if (index < 0 || index >= this.attributes.length) return;
        int[] a = this.attributes;
        switch (index) {
            case 0:
                a[0] += value;
                if (a[0] > a[19]) a[0] = a[19];
                if (a[0] < 0) a[0] = 0;
                break;
            case 1:
                a[1] += value;
                if (a[1] > a[20]) a[1] = a[20];
                if (a[1] < 0) a[1] = 0;
                break;
            case 4:
                a[4] += value;
                if (a[4] < 0) a[4] = 0;
                // Exp carries over across several levels. E.g. level 3 with 250 exp gaining 400
                // has 650: it spends 300 for level 4 and keeps 350, and level 4 needs 400. At
                // MAX_LEVEL exp keeps adding up.
                while (a[11] < MAX_LEVEL && a[4] >= expToNext()) {
                    a[4] -= expToNext();
                    levelUp();
                }
                break;
            case 11:
                if (value > 0) {
                    // Raising the level goes through levelUp for its stat gains; lowering it
                    // changes only the level, down to a minimum of 1.
                    for (int n = 0; n < value; n++) levelUp();
                } else {
                    a[11] += value;
                    if (a[11] < 1) a[11] = 1;
                }
                break;
            case 10:
            case 15:
                // Plain counters with no recompute; only a rise in coins (15) checks the coin
                // rewards.
                a[index] += value;
                if (a[index] < 0) a[index] = 0;
                if (index == 15 && value > 0) markCoinRewards();
                break;
            default:
                // For the derived indices (2, 3, 13, 17, 19, 20, 23), recompute writes the value
                // again from base, so what is added there does not stay.
                a[index] += value;
                if (a[index] < 0) a[index] = 0;
                recompute();
                break;
        }
        syncStats();
    }

    /** Exp a level needs: level * 100. */
    private int expToNext() {
        // E.g. level 7 needs 700; a level of 0 counts as 1.
        return Math.max(1, this.attributes[11]) * 100;
    }

    private void levelUp() {
        if (this.attributes[11] >= MAX_LEVEL) return;
        this.attributes[11]++;
        // Each level gives +20 max hp, +5 max mp, +3 attack and +1 defence, then hp and mp go to
        // full.
        this.base[19] += 20;
        this.base[20] += 5;
        this.base[2] += 3;
        this.base[3] += 1;
        recompute();
        this.attributes[0] = this.attributes[19];
        this.attributes[1] = this.attributes[20];
        this.world.messageBox.pushLine(new StringBuffer().append("等级提升 Lv").append(this.attributes[11]).toString());
        // level rewards that became reachable
        if (SaveData.rewardStates != null && SaveData.rewardStates[0] != null) this.world.saveData.applyReward(0, 0, false);
    }

    /** Coin rewards: SaveData marks entry index for coins of index*100 (2..10). */
    private void markCoinRewards() {
        if (SaveData.rewardStates == null || SaveData.rewardStates[1] == null) return;
        // E.g. 350 coins reach 3, so entries 2 and 3 are marked. The loop stops at 10 and while
        // index - 2 is still inside rewardStates[1].
        int reached = this.attributes[15] / 100;
        for (int index = 2; index <= reached && index <= 10 && index - 2 < SaveData.rewardStates[1].length; index++) {
            this.world.saveData.applyReward(1, index, false);
        }
    }

    public int getStat(int index) {
        if (index < 0 || index >= this.attributes.length) return 0;
        return this.attributes[index];
    }

    /** Heal hp (0) or mp (1), clamped to the maximum; a dead player healed comes back to life. */
    public void restoreStat(int amount, int which, boolean show) {
        int[] a = this.attributes;
        if (which == 0) {
            a[0] += amount;
            if (a[0] > a[19]) a[0] = a[19];
            if (a[0] < 0) a[0] = 0;
        } else if (which == 1) {
            a[1] += amount;
            if (a[1] > a[20]) a[1] = a[20];
            if (a[1] < 0) a[1] = 0;
        } else {
            // Any other value of which changes nothing and shows nothing.
            return;
        }
        // Healing from 0 hp in death mode revives: the flags are cleared, the player stands again,
        // and timer 11 restarts as after a hit.
        if (which == 0 && a[0] > 0 && this.stateBytes[9] == 3) {
            this.dying = false;
            this.deathFrame = 0;
            this.gameOver = false;
            if (this.frames != null) setMode(this.stateBytes[8], 0);
            Timers.reset(11);
        }
        syncStats();
        // Only gains are announced, not losses.
        if (show && amount > 0) {
            this.world.messageBox.pushLine(new StringBuffer().append(which == 0 ? "生命+" : "法力+").append(amount).toString());
        }
    }

    public int getCooldownRemaining() {
        return 0;
    }

    // ---------- items ----------

    /** Puts an item in the first free bag slot; the slot, or -1 when the bag is full. */
    public int addItem(int id, int level) {
        if (id < 0) return -1;
        for (int i = 0; i < BAG_SIZE; i++) {
            // Takes the first free slot from 0, so items fill the bag in order.
            if (bag[i] < 0) {
                bag[i] = id;
                // Stored as a byte, so levels outside -128..127 wrap.
                bagLevels[i] = (byte) level;
                // a key reward of SaveData's table waits for this item, its kind the key
                if (SaveData.rewardStates != null) this.world.saveData.markAvailable(itemKind(id), id);
                return i;
            }
        }
        return -1;
    }

    /** addItem, and when announce is set a line (obtained / bag full). */
    public void giveItem(int id, int level, boolean announce) {
        if (id < 0) return;
        int slot = addItem(id, level);
        if (!announce) return;
        if (slot != -1) {
            // getItemField fills name[0] only for a text column.
            String[] name = { "" };
            getItemField(id, 0, name);
            this.world.messageBox.pushLine(new StringBuffer().append(GameCanvas.getLine(GameCanvas.texts[19], 8)).append(name[0]).toString());
        } else {
            this.world.messageBox.show(GameCanvas.getLine(GameCanvas.texts[16], 8));
        }
    }

    /** Uses the item in a bag slot: a potion (kind 1) restores col 5 of the stat in col 4, a charm (kind 3) starts the buff in col 4. */
    public boolean consumeItem(int slot) {
        if (slot < 0 || slot >= BAG_SIZE || bag[slot] < 0) return false;
        int id = bag[slot];
        // Kind 3 uses column 4 as a buff index and kind 1 uses it as the stat (0 hp, 1 mp).
        // Anything else is refused and the item stays in the bag.
        int kind = itemKind(id);
        int stat = getItemField(id, 4, null);
        if (kind == 3) {
            // There is no range check here, so column 4 must be 0..7 for a kind 3 item.
            startBuff(stat);
        } else {
            if (kind != 1 || stat != 0 && stat != 1) return false;
            restoreStat(getItemField(id, 5, null), stat, true);
        }
        // The slot empties only after a use that went through.
        bag[slot] = -1;
        bagLevels[slot] = 0;
        return true;
    }

    public static int countEmpty() {
        int free = 0;
        for (int i = 0; i < BAG_SIZE; i++) {
            if (bag[i] < 0) free++;
        }
        return free;
    }

    /** Puts a skill in a quick slot at its current level (an id outside the table empties the slot). */
    public void equipQuickSlot(int id, int slot) {
        if (slot < 0 || slot >= quickSlots.length) return;
        // A negative or too large id clears the slot rather than being ignored.
        if (id < 0 || id >= enemyStats.length) {
            quickSlots[slot][0] = -1;
            quickSlots[slot][1] = 0;
            return;
        }
        quickSlots[slot][0] = id;
        // The slot keeps the level the skill has now; castSkill later writes this level back into
        // enemyStats.
        quickSlots[slot][1] = Math.max(1, enemyStats[id][2]);
    }

    public int itemKind(int id) {
        return getItemField(id, 1, null);
    }

    /** The one reader of the item table. */
    public int getItemField(int id, int col, String[] out) {
        // Returns 0 for a negative id, a missing table, a row or column out of range, and a text
        // column (whose text goes to out[0]).
        if (id < 0 || this.world.canvas == null || this.world.canvas.itemTable == null) return 0;
        return GameCanvas.readPackedValue(this.world.canvas.itemTable, id, col, 0, out, false);
    }

    // ---------- sprite and movement ----------

    /** Load path: GameWorld.enterMap set frame/frameMeta without spawnAt. */
    public void applySprite() {
        this.kind = 0;
        if (this.frames == null) return;
        loadBounds();
        syncStats();
        setMode(this.stateBytes[8], 0);
    }

    /** After a map change (effects are gone, so is the skill slot). */
    public void stopMoving() {
        this.kind = 0;
        this.moving = false;
        this.jumpSpeed = 0;
        this.dropThrough = false;
        this.fallSpeed = 2 << 16;
        // Effects are gone after a map change, so the lasting-effect slot is freed here; otherwise
        // castSkill would keep refusing lasting skills.
        Constants.slotTable[0][1] = 0;
        syncStats();
    }

    /** GameWorld's state 6 steps every unit with step(-1); for the player that is a tick with input. */
    public boolean step(int tick) {
        return update(tick, false);
    }

    /** One tick; skip = no key handling this tick. True stops the frame. */
    public boolean update(int tick, boolean skip) {
        this.kind = 0;
        if (this.frames == null) return false;
        // While dying, the tick ends here (true). afterDeath runs only when dying is false and hp
        // is 0.
        if (this.dying) return true;
        if (this.attributes[0] <= 0) return afterDeath();
        if (this.stateBytes[9] == 3) setMode(this.stateBytes[8], 0);
        syncStats();

        boolean rising = this.jumpSpeed > 0;
        if (rising) {
            // Rising moves up by jumpSpeed and loses 2 each tick: 14+12+..+2 = 56 px over 7 ticks,
            // less if moveUnit reports a block.
            if (this.world.moveUnit(this, this.jumpSpeed, 2) != null) this.jumpSpeed = 0;
            else this.jumpSpeed -= 2;
            if (this.jumpSpeed < 0) this.jumpSpeed = 0;
        }

        // animation, damage numbers, attack/hurt/fall modes and gravity are BattleUnit's;
        // standing, walking and rising are handled here
        byte mode = this.stateBytes[9];
        // Standing, walking and rising are hidden behind OWN_MODE so BattleUnit.update leaves them
        // alone, then get their mode back.
        boolean own = rising || mode == 0 || mode == 1;
        if (own) this.stateBytes[9] = OWN_MODE;
        boolean stop = super.update(tick, true);
        if (own) {
            if (rising) {
                // While still rising, the air mode 9 is kept whatever BattleUnit did.
                this.stateBytes[9] = 9;
            } else if (this.stateBytes[9] == 9) {
                setMode(this.stateBytes[8], 9); // walked off a ledge
            } else if (this.stateBytes[9] == OWN_MODE) {
                // Any other mode that BattleUnit set (hurt, death) stays.
                this.stateBytes[9] = mode;
            }
        }
        // BattleUnit may cap hp at a script's threshold
        if (this.stats[0] != this.attributes[0]) this.attributes[0] = this.stats[0];

        // On the ground means neither in mode 9 nor moving up.
        this.landed = this.stateBytes[9] != 9 && this.jumpSpeed == 0;
        if (this.stateBytes[9] != 1) this.moving = false;
        // A stopped frame skips key handling.
        if (stop) return true;
        if (skip || this.world.stateValue(0, 0, false) == 14) return false;
        return handleKeys();
    }

    private boolean handleKeys() {
        GameCanvas c = this.world.canvas;
        int mode = this.stateBytes[9];
        int dir = -1;
        // dir 0 is right (right key or 6) and 1 is left (left key or 4); right wins when both are
        // held.
        if (c.isKeyPressed(16) || c.isKeyPressed(6)) dir = 0;
        else if (c.isKeyPressed(15) || c.isKeyPressed(4)) dir = 1;

        // In mode 9 the player can only steer by turning and moving; there is no attack, cast or
        // jump.
        if (mode == 9) {
            // steering in the air
            if (dir >= 0) {
                if (dir != this.stateBytes[8]) setMode(dir, 9);
                this.world.moveUnit(this, speed(), dir);
            }
            return false;
        }
        // Hurt, attack and death modes take no ground input.
        if (mode != 0 && mode != 1) return false;

        // Priority on the ground: attack, quick slot 0, quick slot 1, jump, then walk. A cast that
        // fails falls through to the next.
        if (c.isKeyPressed(12) || c.isKeyPressed(5)) {
            this.moving = false;
            setMode(this.stateBytes[8], 4);
            return false;
        }
        if (c.isKeyPressed(1) && castSkill(0)) return false;
        if (c.isKeyPressed(3) && castSkill(1)) return false;
        if (c.isKeyPressed(13) || c.isKeyPressed(2)) {
            this.moving = false;
            this.landed = false;
            this.jumpSpeed = JUMP_SPEED;
            // Jumps toward the held direction, or else the way the player faces.
            setMode(dir >= 0 ? dir : this.stateBytes[8], 9);
            return false;
        }
        if (c.isKeyPressed(14) || c.isKeyPressed(8)) {
            // GameWorld.moveUnit lets it fall through a one-way platform and clears the flag elsewhere
            this.dropThrough = true;
        }
        // Drop-through does not end the tick, so walking still runs below.
        if (dir >= 0) {
            if (mode != 1 || dir != this.stateBytes[8]) setMode(dir, 1);
            this.moving = true;
            this.world.moveUnit(this, speed(), dir);
            // walking into a marker runs its touch script; drops there are picked up
            short[] ahead = this.world.offsetPosition(this.stateVars[0], this.stateVars[1], speed(), dir);
            // The probe is one more step past the new position; a hit stops the frame (true).
            return this.world.checkCollision(ahead[0], ahead[1], getBounds(ahead[0], ahead[1]), this, false, dir) != null;
        }
        this.moving = false;
        // Standing still goes back to mode 0 and picks up drops under the player.
        if (mode == 1) setMode(this.stateBytes[8], 0);
        this.world.pickUpItems(this, getBounds(this.stateVars[0], this.stateVars[1]));
        return false;
    }

    /** Casts the skill of quick slot k as BattleUnit.selectSkill does for enemies, aimed at enemies. */
    private boolean castSkill(int k) {
        int skill = quickSlots[k][0];
        if (skill < 0 || skill >= enemyStats.length) return false;
        int cost = enemyStats[skill][1];
        // Equal mp is enough, and nothing is spent when the cast fails.
        if (this.attributes[1] < cost) {
            this.world.messageBox.show("法力不足");
            return false;
        }
        // one lasting effect at a time; Enemy.kill frees the slot
        if (skill <= 8 && enemyStats[skill][5] > 0) {
            if (Constants.slotTable[0][1] != 0) return false;
            Constants.slotTable[0][0] = skill;
            Constants.slotTable[0][1] = 1;
        }
        int level = quickSlots[k][1];
        // The slot's level, capped at 5, becomes the skill's table level for the summon; a slot
        // level under 1 keeps the table value.
        if (level >= 1) enemyStats[skill][2] = Math.min(level, MAX_SKILL_LEVEL);
        this.attributes[1] -= cost;
        this.moving = false;
        setMode(this.stateBytes[8], 5);
        // Column 3 picks the effect's unit kind, and the effect faces where the player faces.
        summon(enemyStats[skill][3], skill, this.stateBytes[8], true);
        return true;
    }

    // ---------- damage and death ----------

    /** Hurt by an enemy (defence already applied): no kill reward, 0 hp starts the death. */
    public int attack(int damage, BattleUnit attacker, int hitType) {
        // No damage is taken while dying, at 0 hp or in death mode; 0 is returned then.
        if (this.dying || this.attributes[0] <= 0 || this.stateBytes[9] == 3) return 0;
        // At least 1 damage is dealt, even when defence took it all.
        if (damage < 1) damage = 1;
        this.attributes[0] -= damage;
        if (this.attributes[0] < 0) this.attributes[0] = 0;
        syncStats();
        // Kept in stateVars[7] for the damage number.
        this.stateVars[7] = (short) damage;
        this.jumpSpeed = 0;
        this.moving = false;
        Timers.reset(11); // 5 s before enemies may hit again
        // The player turns to face the attacker, opposite to its facing; e.g. an attacker facing 0
        // turns the player to 1.
        if (attacker != null && attacker != this) this.stateBytes[8] = (byte) ((attacker.stateBytes[8] + 1) % 2);
        if (this.attributes[0] <= 0) {
            this.dying = true;
            this.deathFrame = 0;
            setMode(this.stateBytes[8], 3);
        } else {
            setMode(this.stateBytes[8], 2);
        }
        return damage;
    }

    /** The death animation has played: revive if possible, else back to the title. */
    private boolean afterDeath() {
        this.moving = false;
        this.landed = false;
        this.jumpSpeed = 0;
        if (this.gameOver) return true;
        // hp stays 0 after a revive; only restoreStat with a positive amount leaves death mode 3.
        if (this.revives > 0) {
            this.revives--;
            refreshAllStats();
            this.world.menu.selection = 0;
            this.world.stateValue(0, 9, true);
        } else {
            this.gameOver = true;
            // 100 is GameCanvas's title state.
            this.world.canvas.setState((byte) 100);
        }
        return true;
    }

    // ---------- HUD ----------

    /** Hp/mp/exp bars, level, hp and coins in the top-left corner (y 0..34; the minimap starts at 35). */
    public void drawHud(Graphics g) {
        int[] a = this.attributes;
        drawBar(g, 2, 2, 60, 5, a[0], a[19], 0xe02020);
        drawBar(g, 2, 9, 60, 5, a[1], a[20], 0x2060e0);
        // The exp bar fills toward expToNext for the current level.
        drawBar(g, 2, 16, 60, 2, a[4], expToNext(), 0xe0c000);
        GameCanvas c = this.world.canvas;
        c.drawMarkupText(g, new StringBuffer().append("Lv").append(a[11]).append(' ').append(a[0]).append('/').append(a[19]).toString(), 66, 0, 0, -1);
        c.drawMarkupText(g, new StringBuffer().append("金币 ").append(a[15]).toString(), 2, 19, 0, -1);
    }

    private static void drawBar(Graphics g, int x, int y, int w, int h, int value, int max, int color) {
        g.setColor(0x202020);
        g.fillRect(x - 1, y - 1, w + 2, h + 2);
        // The dark frame is drawn even for an empty bar.
        if (max <= 0 || value <= 0) return;
        // E.g. 30 of 100 on a 60 px bar fills 18 px; integer division rounds down.
        int fill = value >= max ? w : value * w / max;
        g.setColor(color);
        g.fillRect(x, y, fill, h);
    }

    // ---------- save ----------

    public void save(DataOutputStream out) throws IOException {
        // The field order here must match load exactly.
        syncStats();
        super.save(out);
        GameCanvas.writeArray(out, this.attributes, 1);
        GameCanvas.writeArray(out, this.base, 1);
        GameCanvas.writeArray(out, this.modifiers, 1);
        GameCanvas.writeArray(out, bag, 1);
        GameCanvas.writeArray(out, bagLevels, 3);
        for (int k = 0; k < quickSlots.length; k++) GameCanvas.writeArray(out, quickSlots[k], 1);
        out.writeInt(this.revives);
        out.writeInt(this.respawnDelay);
        // buffs as time left, the clock does not survive a restart
        long now = Timers.getElapsed(12);
        for (int k = 0; k < buffTimers.length; k++) {
            // Writes the time left, at least 1, so a buff whose end passed but has not expired yet
            // still reads back as on; 0 means off. E.g. end 90000 at clock 85000 writes 5000.
            out.writeLong(buffTimers[k][0] == 0L ? 0L : Math.max(1L, buffTimers[k][0] - now));
            out.writeLong(buffTimers[k][1]);
        }
        // Skill levels are written as single bytes.
        for (int s = 0; s < enemyStats.length; s++) out.writeByte(enemyStats[s][2]);
    }

    public void load(DataInputStream in) throws IOException {
        super.load(in);
        this.kind = 0;
        // readArray gives null for an empty array; every array saved here has a length above 0.
        this.attributes = (int[]) GameCanvas.readArray(in, 0, 1);
        this.base = (int[]) GameCanvas.readArray(in, 0, 1);
        this.modifiers = (int[]) GameCanvas.readArray(in, 0, 1);
        // bag and bagLevels become new arrays, so references taken earlier keep the old ones.
        bag = (int[]) GameCanvas.readArray(in, 0, 1);
        bagLevels = (byte[]) GameCanvas.readArray(in, 0, 3);
        for (int k = 0; k < quickSlots.length; k++) quickSlots[k] = (int[]) GameCanvas.readArray(in, 0, 1);
        this.revives = in.readInt();
        this.respawnDelay = in.readInt();
        long now = Timers.getElapsed(12);
        for (int k = 0; k < buffTimers.length; k++) {
            long left = in.readLong();
            // Ends are rebuilt from the clock as it reads now; e.g. 5000 left at clock 200 ends at
            // 5200.
            buffTimers[k][0] = left == 0L ? 0L : now + left;
            buffTimers[k][1] = in.readLong();
        }
        // Read back as signed bytes.
        for (int s = 0; s < enemyStats.length; s++) enemyStats[s][2] = in.readByte();
        // Transient state is not saved and starts clear.
        this.dying = false;
        this.deathFrame = 0;
        this.gameOver = false;
        this.moving = false;
        this.jumpSpeed = 0;
        recompute();
        syncStats();
    }
}

package actors;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.game.GameWorld;

// STUB: to be written (the hero)
public final class Player2 extends BattleUnit {
    public static int cycleDuration;
    public static long[][] buffTimers = new long[8][2];
    public static int[][] quickSlots = new int[4][2];
    public static int[][] stats2 = new int[16][8];
    public int[][][] skillDamage = new int[16][10][2];
    public int[] modifiers = new int[8];
    public int[] attributes = new int[24];
    public int respawnDelay;
    public int revives;
    public boolean dying;
    public int deathFrame;
    public boolean moving;
    public boolean landed;

    public Player2(GameWorld world) { super(world, 0, 0); this.kind = 0; }
    public void applyPreset(int preset) { }
    public void refreshAllStats() { }
    public void applyAllStats() { }
    public void releaseAllStats() { }
    public void update() { }
    public boolean update(int tick, boolean skip) { return super.update(tick, skip); }
    public void addStat(int value, int index) { }
    public int addItem(int id, int level) { return -1; }
    public void giveItem(int id, int level, boolean equip) { }
    public void equipQuickSlot(int id, int slot) { }
    public void restoreStat(int amount, int which, boolean show) { }
    public int addStatValue(int index) { return getStat(index); }
    public int getStat(int index) { return attributes[index]; }
    public int getCooldownRemaining() { return 0; }
    public void applySprite() { }
    public void stopMoving() { }
    public int itemKind(int id) { return getItemField(id, 1, null); }
    public int getItemField(int id, int col, String[] out) { return 0; }
    public void initStats() { }
    public void clearProgress() { }
    public void updateEffects() { }
    public void drawHud(Graphics g) { }
    public int attack(int damage, BattleUnit attacker, int hitType) { return damage; }
    public static void clearBuffs() { }
    public static int countEmpty() { return 0; }
    public void save(DataOutputStream out) throws IOException { super.save(out); }
    public void load(DataInputStream in) throws IOException { super.load(in); }
}

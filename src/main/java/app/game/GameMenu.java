package app.game;

import javax.microedition.lcdui.Graphics;

// STUB: to be written (in-game menu, shop, revive)
public final class GameMenu {
    public static boolean[] unlockedFlags = new boolean[8];
    public static boolean[] achievements = new boolean[7 + 8];
    public static boolean confirmed;
    public static int savedPage;
    public static int savedCursor;
    public static int savedScroll;
    public static int pendingValue;
    public int selection;
    public String[] submenu;
    public int gameTime;
    public int[] records = new int[4];

    public GameMenu(GameCanvas canvas, GameWorld world) { }
    public void loadLayouts() { }
    public void reload() { }
    public void open(int page, int sub) { }
    public void runMenu(int key) { }
    public void runShop(int key) { }
    public void runRevive(int key) { }
    public void paint(Graphics g) { }
}

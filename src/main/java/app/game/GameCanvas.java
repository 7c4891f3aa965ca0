package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// STUB skeleton: signatures only, being written
public final class GameCanvas extends Canvas implements Runnable {
    public static short screenWidth = 176;
    public static short screenHeight = 208;
    public static boolean needRepaint;
    public static String[] texts = new String[32];
    public static String[] labelTexts = new String[0];
    public static int[][] mapGroups = new int[0][];
    public static int[][] spriteGroups = new int[9][0];
    public static String[] dialogText;
    public static byte trackIndex = -1;
    public static int backgroundIndex = -1;
    public static boolean showMinimap;

    public GameWorld game;
    public boolean freshStart = true;
    public int tickCount;
    public int loadingTarget = -1;
    public int pressedKeys;
    public int dialogChoice;
    public int inputValue;
    public String[] dialogLines;
    public String[] dialogOptions;
    public boolean portraitLeft;
    public int lineHeight = 14;
    public int iconList;
    public int countQ;
    public int[] systemScript = new int[0];
    public int[] tintColors = new int[0];
    public Vector configList = new Vector();
    public Vector listU = new Vector();
    public Vector listP = new Vector();
    public Vector flagTable = new Vector();
    public Vector[] itemTables = new Vector[3];
    public Vector baseResources = new Vector();
    public Vector startResources = new Vector();
    public Vector[] resourcePages = new Vector[0];
    public Vector background = new Vector();
    public Vector deathEffect = new Vector();
    public Vector cacheList = new Vector();
    public Vector labels = new Vector();
    public Vector buttons = new Vector();
    public Vector dialogs = new Vector();
    public Vector overlays = new Vector();
    public Vector[] arrays = new Vector[5];
    public short[][][] spriteSequences = new short[0][][];
    public int[] spriteData = new int[0];

    public GameCanvas() { }
    public void run() { }
    protected void paint(Graphics g) { }
    public void showNotify() { }
    public void hideNotify() { }
    public void setState(byte state) { }
    public void setLoadProgress(int value) { }
    public void attachWorld(GameWorld world) { game = world; }
    public void keyPressed(int code) { }
    public void keyReleased(int code) { }
    public static int keyCodeFor(int index) { return 0; }
    public boolean isKeyPressed(int index) { return false; }
    public void clearInput(int index, boolean all) { }
    public void clearFrames() { }
    public static int readPackedValue(Vector table, int row, int col, int def, String[] out, boolean flag) { return 0; }
    public static boolean isWalkable(Vector table, int col) { return false; }
    public void loadTable(int id, Vector out) { }
    public void loadResource(int id, Vector out, boolean now) { }
    public boolean loadMap(int mapId, GameWorld world) { return false; }
    public int countMapEvents(int mapId, GameWorld world) { return 0; }
    public void prepareBackground(Vector anim) { }
    public int isSpecialFrame(int frame) { return -1; }
    public int getFrameInfo(int box) { return 0; }
    public void unionFrameBounds(int x, int y, int frame, short[] bounds, int part) { }
    public void computeSpriteBounds(int x, int y, Vector anim, int frame, short[] bounds, int part) { }
    public void drawSprite(Graphics g, short[] seq, int x, int y, int index, int part, short[] clip, boolean hero) { }
    public void drawSpriteFramesEx(Graphics g, short[] seq, int x, int y, int index, int part, short[] clip, boolean hero, boolean flipX, boolean flipY) { }
    public void drawTile(Graphics g, int frame, int x, int y, short[] clip, boolean flag) { }
    public void drawAnimation(Graphics g, Vector anim, int x, int y, int frame, int part) { }
    public short getCellX(Vector anim, int frame, int part) { return 0; }
    public short getCellY(Vector anim, int frame, int part) { return 0; }
    public int partCount(short[] seq, int index) { return 0; }
    public int partValue(short[] seq, int index, int part) { return 0; }
    public static int countFrames(Vector anim) { return anim == null ? 0 : anim.size(); }
    public static Image transformImage(Image image, int alpha, int keyColor) { return image; }
    public static Image tintImage(Image image, int argb, int keyColor) { return image; }
    public static String getLine(String block, int n) { return ""; }
    public static String formatMessage(String format, String[] args) { return format; }
    public String[] formatText(String s, char separator, int width) { return new String[] { s }; }
    public String[] wrapText(String s) { return new String[] { s }; }
    public String stripMarkup(String s) { return s; }
    public static String[] splitString(String s, char separator) { return new String[] { s }; }
    public int measureWidth(String s, boolean markup) { return 0; }
    public void drawMarkupText(Graphics g, String s, int x, int y, int anchor, int color) { }
    public void drawOutlined(Graphics g, int x, int y, String s, int anchor, int style, int color, int outline) { }
    public void drawBanner(Graphics g, int x, int y, int w, int h, int color, int mode) { }
    public void showDialog(String text, Image portrait, int kind) { }
    public void showChoice(String question, int style) { }
    public void showNumberInput(String question, int style) { }
    public void showMessage(String text, Image icon, int style, int flags) { }
    public void drawStatus(Graphics g, int x, int y, int hits, int age) { }
    public void drawDamageNumber(Graphics g, int x, int y, short[] track) { }
    public void playTrack() { }
    public static void stopTrack() { }
    public static Object readArray(DataInputStream in, int length, int type) throws IOException { return null; }
    public static void writeArray(DataOutputStream out, Object array, int type) throws IOException { }
    public static boolean intersects(short[] a, short[] b) { return false; }
}

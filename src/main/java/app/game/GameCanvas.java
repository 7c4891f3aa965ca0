/*
 * Runs the game's screen on one thread that ticks about every 70 ms: tick advances the splash, the
 * title menu or the world, and paint then draws whichever is current, with any open dialog on top.
 * Platform key callbacks set bits in pressedKeys, which tick and the world read through
 * isKeyPressed; releases wait in releasedKeys until the end of the tick. After the splash,
 * startLoading reads system.txt and hands over to a new GameWorld; loadResource, loadTable,
 * readSprites and loadMap fill the shared tables and sprite arrays that other classes read.
 * readArray and writeArray share one length-prefixed format for saved arrays.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import app.util.Timers;
import zjq.splash.SplashScreen;

// ==============================================================
//  The screen: runs the splash, the loading bar, the title menu
//  and the game's tick and paint; reads the game data; draws
//  sprites, text and the modal dialogs; keeps the keys.
// ==============================================================
public final class GameCanvas extends Canvas implements Runnable
{
	// ---------- screen ----------
	public static short screenWidth = 176;
	/**
	 * Both sizes start at 176 by 208 and are replaced in the constructor when the canvas reports a
	 * real size; paint clips to them and every layout is derived from them.
	 */
	public static short screenHeight = 208;
	public static boolean needRepaint;
	/**
	 * run sleeps whatever is left of 70 ms after a tick and paint, but at least 5 ms: a 50 ms tick
	 * sleeps 20 ms, and a 90 ms tick sleeps 5.
	 */
	private static final int TICK_MS = 70;
	private static final byte STATE_SPLASH = 0;
	private static final byte STATE_PLAY = 1;
	/**
	 * The hero's death path passes this value to setState when no revive is left.
	 */
	private static final byte STATE_TITLE = 100;
	/**
	 * tick does not look at state while the splash is animating or in its phase 3 prompt.
	 */
	byte state = STATE_SPLASH;
	private Thread thread;
	private boolean paused;
	/**
	 * Records which of the 18 Timers clocks were running at the moment of hiding, so that
	 * showNotify resumes only those, and a clock the game had paused itself (such as the buff
	 * clock 12 in a menu) stays paused.
	 */
	private final boolean[] clocksRunning = new boolean[18];
	private SplashScreen splash;
	private int titleCursor;
	/**
	 * Counts the ticks dialogText has been shown; after 40 ticks (about 2.8 s at 70 ms) the text
	 * is dropped.
	 */
	private int dialogTextTicks;
	/**
	 * -1 hides the loading bar; any other value is a percentage that paint clamps to 0..100.
	 */
	public int loadingTarget = -1;
	public GameWorld game;
	public boolean freshStart = true;
	/**
	 * Advances only on play ticks with no dialog open.
	 */
	public int tickCount;
	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Title rows, dialog lines and the overlay text all step by this height.
	 */
	public int lineHeight = font.getHeight();
	public int panelColor = 0x203860;

	// ---------- data ----------
	public static String[] texts = new String[0];
	public static String[] creditLines = new String[0];
	public static int[][] mapGroups = new int[0][];
	/**
	 * Nine groups; only group 8 is filled here, from the "marks" line of system.txt.
	 */
	public static int[][] spriteGroups = new int[9][0];
	/**
	 * The hex "word" lines of system.txt, in order.
	 */
	public int[] systemScript = new int[0];
	public int[] tintColors = new int[0];
	private int mapCount = 1;
	public Vector configList = new Vector();
	public Vector unitTable = new Vector();
	public Vector itemTable = new Vector();
	public Vector flagTable = new Vector();
	/**
	 * Tables 34, 35 and 36 land at index id - 34 through loadResource's default branch.
	 */
	public Vector[] itemTables = { new Vector(), new Vector(), new Vector() };
	/**
	 * The lowest item row whose column 1 is 9; loadResource finds it by scanning from the last row
	 * down.
	 */
	public int firstCoinItem;
	public Vector baseResources = new Vector();
	public Vector startResources = new Vector();
	public Vector[] resourcePages = new Vector[6];

	// ---------- sprites ----------
	private Image[] images = new Image[0];
	/**
	 * Per frame, a run of (image index, dx, dy) triples, one per part.
	 */
	private short[][] frameParts = new short[0][];
	/**
	 * Per frame, the first three numbers of its "frame" line packed as v0 << 26 | v1 << 13 | v2;
	 * getFrameMeta reports a 0 as -1.
	 */
	private int[] frameMetas = new int[0];
	/**
	 * Element 0 is a placeholder, so box ids start at 1, and getFrameInfo returns 0 for id 0.
	 */
	private int[] boxes = new int[1];
	public short[][][] spriteSequences = new short[0][][];
	/**
	 * Per sprite id, head[3] << 10 | head[1] << 4 | head[2] from its "sprite" line, or 0 for an id
	 * without one.
	 */
	public int[] spriteData = new int[0];
	/**
	 * Set by a map's "bg" line or by prepareBackground; -1 means no background.
	 */
	public static int backgroundIndex = -1;
	public Vector background = new Vector();
	public Vector deathEffect = new Vector();
	public Vector icons = new Vector();
	public Vector hitNumber = new Vector();
	public Vector critNumber = new Vector();
	public Vector hitSpark = new Vector();
	public Vector critFlash = new Vector();
	/**
	 * The five animations named coin0 to coin4.
	 */
	public Vector[] coinDrops = { new Vector(), new Vector(), new Vector(), new Vector(), new Vector() };
	/**
	 * The * key toggles this during play.
	 */
	public static boolean showMinimap;

	// ---------- dialogs ----------
	private static final int DIALOG_NONE = 0, DIALOG_TEXT = 1, DIALOG_CHOICE = 2, DIALOG_NUMBER = 3, DIALOG_MESSAGE = 4;
	private int dialogMode = DIALOG_NONE;
	private int dialogCursor;
	/**
	 * 1 when confirmed, 2 when declined or cancelled, written by runDialog as the dialog closes.
	 */
	public int dialogChoice;
	public int inputValue;
	public String[] dialogLines;
	public String[] dialogOptions;
	/**
	 * Lines drawn outlined from one third down the screen during play; tick drops them after 40
	 * ticks.
	 */
	public static String[] dialogText;
	/**
	 * Chooses the side of the speaker marker and name in paintDialog.
	 */
	public boolean portraitLeft = true;
	private String dialogSpeaker;

	// ---------- input ----------
	public int pressedKeys;
	/**
	 * Keys released since the last tick ended; tick removes them from pressedKeys at its end.
	 */
	private int releasedKeys;

	// ---------- sound ----------
	public static byte trackIndex = -1;
	/**
	 * Chosen on the splash: the left soft key turns sound on, the right one off.
	 */
	private static boolean soundOn;
	private static Player track;

	/**
	 * Full-screen mode comes first so that getWidth and getHeight report the full-screen size; a
	 * size of 0 keeps the defaults.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		if (getWidth() > 0 && getHeight() > 0) {
			screenWidth = (short) getWidth();
			screenHeight = (short) getHeight();
		}
	}

	// ==============================================================
	//  lifecycle
	// ==============================================================
	public synchronized void showNotify() {
		// The splash and the thread are created only on the first show; later shows only resume.
		if (thread == null) {
			// made once the MIDlet is running, so that its resources can be found
			splash = new SplashScreen(screenWidth, screenHeight, this);
			thread = new Thread(this);
			thread.start();
		}
		// After a hide, only the clocks recorded as running are resumed and the track is
		// restarted.
		if (paused) {
			paused = false;
			for (int i = 0; i < 18; i++)
				if (clocksRunning[i])
					Timers.resume(i);
			playTrack();
		}
	}

	/**
	 * Synchronized with showNotify so a pause and a resume cannot interleave. Each clock's running
	 * flag is saved before all 18 are paused; the track is stopped but not closed, and playTrack
	 * later closes and recreates it.
	 */
	public synchronized void hideNotify() {
		if (!paused && thread != null) {
			paused = true;
			for (int i = 0; i < 18; i++) {
				clocksRunning[i] = Timers.isRunning(i);
				Timers.pause(i);
			}
			if (track != null) {
				try {
					track.stop();
				} catch (Exception ex) {}
			}
		}
	}

	/**
	 * The loop ends once Main.instance is null, checked again after the sleep so exiting does not
	 * wait for another tick. While paused it skips tick and paint but keeps sleeping.
	 */
	public void run() {
		while (Main.instance != null) {
			long start = System.currentTimeMillis();
			if (!paused) {
				try {
					// An exception in a tick is printed and the loop goes on, so one failing tick
					// does not end the thread.
					tick();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				repaint();
				// serviceRepaints waits until paint has run, so the next tick never runs while a
				// frame is being painted.
				serviceRepaints();
			}
			long rest = TICK_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException ex) {}
			if (Main.instance == null)
				return;
		}
	}

	/**
	 * The branches are checked in order: the animating splash, the splash's phase 3 prompt, the
	 * title, then play.
	 */
	private void tick() {
		needRepaint = false;
		if (SplashScreen.animating) {
			// In splash phase 2 a soft key picks sound (left on, right off) and moves the splash
			// to phase 1.
			if (SplashScreen.phase == 2 && (isKeyPressed(19) || isKeyPressed(20))) {
				soundOn = isKeyPressed(19);
				SplashScreen.phase = 1;
				clearKeys();
			}
			splash.update();
			// When the splash stops animating, its images are freed and loading runs on this
			// thread; the bar still updates because setLoadProgress repaints synchronously.
			if (!SplashScreen.animating) {
				splash.releaseImages();
				startLoading();
			}
		} else if (SplashScreen.phase == 3) {
			// Phase 3 waits for a soft key: left starts PlatformLinkTask on its own thread, right
			// exits.
			if (isKeyPressed(19)) {
				clearKeys();
				new Thread(new PlatformLinkTask(this)).start();
			} else if (isKeyPressed(20)) {
				clearKeys();
				Main.exit();
			}
		} else if (state == STATE_TITLE) {
			runTitle();
		} else if (state == STATE_PLAY && game != null) {
			// An open dialog takes the whole tick: the world does not update and tickCount does
			// not advance.
			if (dialogMode != DIALOG_NONE) {
				runDialog();
			} else {
				// The bit is cleared at once so the same press is not read again on the next tick.
				if (isKeyPressed(10)) {
					showMinimap = !showMinimap;
					clearInput(10, false);
				}
				// a world that can't go on (a map that failed to load) ends to the title
				if (game.update(-1))
					setState(STATE_TITLE);
				tickCount++;
			}
			// The overlay text ages even while a dialog is open.
			if (dialogText != null && ++dialogTextTicks > 40) {
				dialogText = null;
				dialogTextTicks = 0;
			}
		}
		// Releases are applied inside the lock so key callbacks cannot change the bits halfway.
		// Because a release only takes effect here, a key pressed and released within one tick is
		// still seen by that tick.
		synchronized (this) {
			pressedKeys &= ~releasedKeys;
			releasedKeys = 0;
		}
	}

	// the world and its resources, behind the loading bar
	private void startLoading() {
		// The bar shows 1% before the slow reads. readSystem has to run before the GameWorld is
		// built because it sets mapCount.
		setLoadProgress(1);
		readSystem();
		game = new GameWorld(this, mapCount);
		game.loadResources();
	}

	/**
	 * Three entries when game.hasSave(), otherwise two; either way the leaving entry is last,
	 * which runTitle relies on.
	 */
	private String[] titleEntries() {
		if (game.hasSave())
			return new String[] { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u9000\u51fa" };
		return new String[] { "\u65b0\u6e38\u620f", "\u9000\u51fa" };
	}

	/**
	 * Up or 2 moves the cursor back with wrap-around: cursor 0 with three entries gives (0 + 3 -
	 * 1) % 3 = 2. Down or 8 wraps forward.
	 */
	private void runTitle() {
		String[] entries = titleEntries();
		if (isKeyPressed(13) || isKeyPressed(2)) {
			titleCursor = (titleCursor + entries.length - 1) % entries.length;
		} else if (isKeyPressed(14) || isKeyPressed(8)) {
			titleCursor = (titleCursor + 1) % entries.length;
		} else if (isKeyPressed(12) || isKeyPressed(5) || isKeyPressed(19)) {
			// The modulo guards a cursor left at 2 when the list has since shrunk to two entries.
			String chosen = entries[titleCursor % entries.length];
			// Comparing references works because chosen is taken from the same array.
			if (chosen == entries[entries.length - 1]) {
				SplashScreen.loadLogo(0);
			} else if (entries.length == 3 && titleCursor == 1) {
				game.pendingEvents.removeAllElements();
				game.saveData.reset();
				if (game.loadGame())
					setState(STATE_PLAY);
			} else {
				// The first entry starts a new game: save data and progress are reset and the
				// world starts at phase 0.
				game.saveData.reset();
				game.resetProgress();
				game.pendingEvents.removeAllElements();
				game.phase = 0;
				freshStart = true;
				setState(STATE_PLAY);
			}
		} else {
			// Without a handled key, keys are left alone; only a handled press clears them, so one
			// press moves the cursor once.
			return;
		}
		clearKeys();
	}

	/**
	 * Resets the cursor, closes any dialog and clears keys so the press that caused the change is
	 * not seen by the new state. The title also forgets the track and stops it.
	 */
	public void setState(byte state) {
		this.state = state;
		titleCursor = 0;
		dialogMode = DIALOG_NONE;
		if (state == STATE_TITLE) {
			trackIndex = -1;
			stopTrack();
		}
		clearKeys();
	}

	/**
	 * Repaints synchronously so the bar moves while this thread is busy loading.
	 */
	public void setLoadProgress(int value) {
		loadingTarget = value;
		repaint();
		serviceRepaints();
	}

	public void attachWorld(GameWorld world) {
		game = world;
	}

	/**
	 * Layers in order: the splash, or else the loading bar (which hides everything while it is not
	 * -1), then the title or the world, then any dialog over all of them.
	 */
	protected void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		// The splash paints while animating and during its phase 3 prompt.
		if (splash != null && (SplashScreen.animating || SplashScreen.phase == 3)) {
			splash.paint(g);
			return;
		}
		if (loadingTarget != -1) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0x606060);
			g.drawRect(20, screenHeight / 2 - 4, screenWidth - 41, 8);
			g.setColor(0x40c040);
			// The fill is (width - 42) * percent / 100; on a 176-pixel screen 50% fills 67 pixels.
			g.fillRect(21, screenHeight / 2 - 3, (screenWidth - 42) * Math.max(0, Math.min(100, loadingTarget)) / 100, 7);
			return;
		}
		if (state == STATE_TITLE) {
			g.setColor(0x101830);
			g.fillRect(0, 0, screenWidth, screenHeight);
			String[] entries = titleEntries();
			for (int i = 0; i < entries.length; i++) {
				// Rows start at mid-screen, lineHeight + 4 apart; the selected row gets a framed
				// banner.
				int y = screenHeight / 2 + i * (lineHeight + 4);
				if (i == titleCursor)
					drawBanner(g, 30, y - 2, screenWidth - 60, lineHeight + 4, panelColor, 2);
				drawMarkupText(g, entries[i], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER, i == titleCursor ? 0xffff00 : -1);
			}
			drawMarkupText(g, "\u786e\u5b9a", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT, -1);
		} else if (state == STATE_PLAY && game != null) {
			game.paint(g);
			int mode = game.stateValue(0, 0, false);
			// World modes 7, 8 and 9 draw the menu over the world.
			if (mode == 7 || mode == 8 || mode == 9)
				game.menu.paint(g);
			// The clip is reset because the world and menu painting may narrow it.
			g.setClip(0, 0, screenWidth, screenHeight);
			game.messageBox.render(g);
			if (dialogText != null) {
				for (int i = 0; i < dialogText.length; i++)
					drawOutlined(g, screenWidth / 2, screenHeight / 3 + i * lineHeight, dialogText[i], Graphics.TOP | Graphics.HCENTER, 3, -1, 0);
			}
		}
		if (dialogMode != DIALOG_NONE)
			paintDialog(g);
	}

	// ==============================================================
	//  input: bit i of pressedKeys for key index i
	//  0-9 number keys, 10 *, 11 #, 12 fire, 13 up, 14 down, 15 left, 16 right, 19/20 left/right soft key
	// ==============================================================
	private static int keyIndex(int code) {
		// Number keys keep their digit as index. The negative codes are the handset codes this
		// game takes for the directions, fire and soft keys; any other code gives -1 and is
		// ignored.
		if (code >= KEY_NUM0 && code <= KEY_NUM9)
			return code - KEY_NUM0;
		switch (code) {
		case KEY_STAR:
			return 10;
		case KEY_POUND:
			return 11;
		case -5:
			return 12;
		case -1:
			return 13;
		case -2:
			return 14;
		case -3:
			return 15;
		case -4:
			return 16;
		case -6:
			return 19;
		case -7:
			return 20;
		default:
			return -1;
		}
	}

	/**
	 * The reverse of keyIndex; indices without a key, such as 17 and 18, give 0.
	 */
	public static int keyCodeFor(int index) {
		if (index >= 0 && index <= 9)
			return KEY_NUM0 + index;
		switch (index) {
		case 10:
			return KEY_STAR;
		case 11:
			return KEY_POUND;
		case 12:
			return -5;
		case 13:
			return -1;
		case 14:
			return -2;
		case 15:
			return -3;
		case 16:
			return -4;
		case 19:
			return -6;
		case 20:
			return -7;
		default:
			return 0;
		}
	}

	/**
	 * A press cancels a pending release of the same key, so press, release and press again within
	 * one tick leave the key held.
	 */
	public synchronized void keyPressed(int code) {
		int index = keyIndex(code);
		if (index >= 0) {
			pressedKeys |= 1 << index;
			releasedKeys &= ~(1 << index);
		}
	}

	/**
	 * A repeat sets the bit again after a handler has cleared it, so a held key acts again.
	 */
	protected void keyRepeated(int code) {
		keyPressed(code);
	}

	// a release takes effect after the next tick, so that a short tap is seen once
	public synchronized void keyReleased(int code) {
		int index = keyIndex(code);
		if (index >= 0)
			releasedKeys |= 1 << index;
	}

	/**
	 * Index 12 (fire), for example, tests bit 4096.
	 */
	public boolean isKeyPressed(int index) {
		return (pressedKeys >> index & 1) != 0;
	}

	// index -1: every key but the soft keys, which go too when all is set
	public void clearInput(int index, boolean all) {
		// With index -1 and all false, the mask keeps only bits 19 and 20; with all true every bit
		// goes.
		if (index >= 0)
			pressedKeys &= ~(1 << index);
		else
			pressedKeys &= all ? 0 : 1 << 19 | 1 << 20;
	}

	/**
	 * Pending releases are dropped too, so no stale release clears a key pressed after this.
	 */
	public void clearKeys() {
		pressedKeys = 0;
		releasedKeys = 0;
	}

	// ==============================================================
	//  data files
	// ==============================================================
	private static Vector readLines(String path) {
		// Reads the whole resource before decoding it as UTF-8, then splits at each newline,
		// dropping every carriage return and U+FEFF. A last line without a newline is kept unless
		// it is empty. Returns null when the resource is missing or a read fails.
		InputStream in = GameCanvas.class.getResourceAsStream(path);
		if (in == null)
			return null;
		Vector lines = new Vector();
		try {
			StringBuffer line = new StringBuffer();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0)
				data.write(buffer, 0, n);
			in.close();
			String text = new String(data.toByteArray(), "UTF-8");
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r' && c != '\ufeff') {
					line.append(c);
				}
			}
			if (line.length() > 0)
				lines.addElement(line.toString());
		} catch (IOException ex) {
			return null;
		}
		return lines;
	}

	// the words of a line, or null for a blank or comment line
	private static String[] words(String line) {
		// Splits at single spaces and drops empty pieces, so runs of spaces count as one; tabs are
		// not separators.
		String trimmed = line.trim();
		if (trimmed.length() == 0 || trimmed.charAt(0) == '#')
			return null;
		String[] split = splitString(trimmed, ' ');
		Vector parts = new Vector();
		for (int i = 0; i < split.length; i++)
			if (split[i].length() > 0)
				parts.addElement(split[i]);
		String[] out = new String[parts.size()];
		parts.copyInto(out);
		return out;
	}

	/**
	 * A word that is not a number throws NumberFormatException, which these loaders do not catch.
	 */
	private static int[] numbers(String[] words, int from) {
		int[] out = new int[words.length - from];
		for (int i = 0; i < out.length; i++)
			out[i] = Integer.parseInt(words[from + i]);
		return out;
	}

	// the text after the first word of a line
	private static String rest(String line) {
		// "name Old Mill" gives "Old Mill"; a line of one word gives "".
		String trimmed = line.trim();
		int space = trimmed.indexOf(' ');
		return space < 0 ? "" : trimmed.substring(space + 1);
	}

	/**
	 * table<id>.txt is comma-separated. Its first data line is the header, where a field of "s"
	 * marks a text column. The Vector then holds the header fields, the kinds, and per row an
	 * int[] and a String[], both as wide as the header; extra fields are ignored and missing ones
	 * stay 0 or null.
	 */
	public void loadTable(int id, Vector out) {
		out.removeAllElements();
		Vector lines = readLines("/data/table" + id + ".txt");
		if (lines == null)
			return;
		int[] kinds = null;
		for (int i = 0; i < lines.size(); i++) {
			String line = ((String) lines.elementAt(i)).trim();
			if (line.length() == 0 || line.charAt(0) == '#')
				continue;
			String[] fields = splitString(line, ',');
			if (kinds == null) {
				kinds = new int[fields.length];
				for (int k = 0; k < fields.length; k++)
					kinds[k] = fields[k].trim().equals("s") ? 1 : 0;
				out.addElement(fields);
				out.addElement(kinds);
				continue;
			}
			int[] values = new int[kinds.length];
			String[] strings = new String[kinds.length];
			for (int k = 0; k < kinds.length && k < fields.length; k++) {
				if (kinds[k] == 1)
					strings[k] = fields[k].trim();
				else
					values[k] = Integer.parseInt(fields[k].trim());
			}
			out.addElement(values);
			out.addElement(strings);
		}
	}

	public static int readPackedValue(Vector table, int row, int col, int def, String[] out, boolean flag) {
		// Row r sits at elements 2 + 2r (numbers) and 3 + 2r (strings), so row 0 needs at least
		// four elements. A text column copies its string into out[0] and returns def.
		if (table == null || row < 0 || 2 + 2 * row + 1 >= table.size())
			return def;
		int[] values = (int[]) table.elementAt(2 + 2 * row);
		if (col < 0 || col >= values.length)
			return def;
		if (isTextColumn(table, col)) {
			if (out != null)
				out[0] = ((String[]) table.elementAt(3 + 2 * row))[col];
			return def;
		}
		return values[col];
	}

	// true for a string column
	public static boolean isTextColumn(Vector table, int col) {
		// Element 1 of a table is the kinds array loadTable built from the header.
		int[] kinds = (int[]) table.elementAt(1);
		return col >= 0 && col < kinds.length && kinds[col] == 1;
	}

	// 7: the sprite bank; 32..37: the tables; 0: the texts
	public void loadResource(int id, Vector out, boolean now) {
		// 7 loads the sprite bank, 32 to 37 the tables, 0 the texts; other ids do nothing.
		if (id == 7) {
			readSprites(out);
		} else if (id >= 32) {
			loadTable(id, out);
			switch (id) {
			case 32:
				unitTable = out;
				break;
			case 33:
				itemTable = out;
				// The start row is the last one: five rows make 12 elements and (12 - 3) / 2 = 4.
				// Scanning downwards leaves the lowest matching row in firstCoinItem.
				for (int row = (out.size() - 3) / 2; row >= 0; row--)
					if (readPackedValue(out, row, 1, 0, null, false) == 9)
						firstCoinItem = row;
				break;
			case 37:
				flagTable = out;
				break;
			default:
				itemTables[id - 34] = out;
				break;
			}
		} else if (id == 0) {
			readTexts(out);
		}
	}

	private void readTexts(Vector out) {
		out.removeAllElements();
		Vector lines = readLines("/data/texts.txt");
		Vector blocks = new Vector();
		Vector credits = new Vector();
		int block = -2;
		StringBuffer text = null;
		// The loop runs one step past the last line so the synthetic "@@ end" stores the final
		// block.
		for (int i = 0; lines != null && i <= lines.size(); i++) {
			String line = i < lines.size() ? (String) lines.elementAt(i) : "@@ end";
			if (line.startsWith("@@")) {
				if (block >= 0) {
					// Padding with empty strings keeps texts[n] at index n even when block numbers
					// skip.
					while (blocks.size() <= block)
						blocks.addElement("");
					blocks.setElementAt(text.toString(), block);
				}
				String name = line.substring(2).trim();
				block = name.equals("credits") ? -1 : name.equals("end") ? -2 : Integer.parseInt(name);
				text = new StringBuffer();
			} else if (block == -1) {
				if (line.length() > 0)
					credits.addElement(line);
			} else if (block >= 0) {
				if (text.length() > 0)
					text.append('\n');
				text.append(line);
			}
		}
		texts = new String[blocks.size()];
		blocks.copyInto(texts);
		creditLines = new String[credits.size()];
		credits.copyInto(creditLines);
		for (int i = 0; i < texts.length; i++)
			out.addElement(texts[i]);
	}

	/**
	 * Reads the keywords maps, tint (hex colours), marks, mapgroup and word; other lines are
	 * ignored.
	 */
	private void readSystem() {
		Vector lines = readLines("/data/system.txt");
		Vector script = new Vector();
		Vector groups = new Vector();
		for (int i = 0; lines != null && i < lines.size(); i++) {
			String[] w = words((String) lines.elementAt(i));
			if (w == null)
				continue;
			if (w[0].equals("maps")) {
				mapCount = Integer.parseInt(w[1]);
			} else if (w[0].equals("tint")) {
				tintColors = new int[w.length - 1];
				for (int k = 1; k < w.length; k++)
					tintColors[k - 1] = Integer.parseInt(w[k], 16);
			} else if (w[0].equals("marks")) {
				spriteGroups[8] = numbers(w, 1);
			} else if (w[0].equals("mapgroup")) {
				groups.addElement(numbers(w, 1));
			} else if (w[0].equals("word")) {
				// Parsing as long lets eight-digit hex values above 7fffffff through; the cast
				// then wraps them, so ffffffff becomes -1.
				script.addElement(new Integer((int) Long.parseLong(w[1], 16)));
			}
		}
		systemScript = new int[script.size()];
		for (int i = 0; i < systemScript.length; i++)
			systemScript[i] = ((Integer) script.elementAt(i)).intValue();
		mapGroups = new int[groups.size()][];
		groups.copyInto(mapGroups);
	}

	/**
	 * Reads image, box, frame, sprite and anim lines into the sprite arrays. Images are numbered
	 * by the order of their lines.
	 */
	private void readSprites(Vector out) {
		out.removeAllElements();
		Vector lines = readLines("/data/sprites.txt");
		Vector parts = new Vector();
		Vector metas = new Vector();
		Vector boxList = new Vector();
		Hashtable anims = new Hashtable();
		Hashtable sprites = new Hashtable();
		int maxSprite = -1;
		boxList.addElement(new Integer(0));
		for (int i = 0; lines != null && i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			String[] w = words(line);
			if (w == null)
				continue;
			if (w[0].equals("image")) {
				try {
					out.addElement(Image.createImage("/img/" + w[1] + ".png"));
				} catch (IOException ex) {
					// A missing PNG becomes a 1x1 image so later image indices stay aligned.
					out.addElement(Image.createImage(1, 1));
				}
			} else if (w[0].equals("box")) {
				int[] v = numbers(w, 1);
				// Each of the four values, -128 to 127, is biased by 128 into one byte: box -8 -16
				// 8 0 packs to 0x78708880.
				boxList.addElement(new Integer((v[0] + 128) << 24 | (v[1] + 128 & 0xff) << 16 | (v[2] + 128 & 0xff) << 8 | (v[3] + 128 & 0xff)));
			} else if (w[0].equals("frame")) {
				int[] v = numbers(w, 1);
				// The numbers after the first three are the part triples.
				metas.addElement(new Integer(v[0] << 26 | v[1] << 13 | v[2]));
				short[] p = new short[v.length - 3];
				for (int k = 0; k < p.length; k++)
					p[k] = (short) v[k + 3];
				parts.addElement(p);
			} else if (w[0].equals("sprite")) {
				// "sprite id a b c | seq | seq": the words before the first '|' are the head, and
				// every later piece is one frame sequence, an empty piece giving an empty
				// sequence.
				String[] seqs = splitString(rest(line), '|');
				int[] head = numbers(words(seqs[0]), 0);
				short[][] sequences = new short[seqs.length - 1][];
				for (int k = 1; k < seqs.length; k++) {
					String[] f = words(seqs[k]);
					sequences[k - 1] = new short[f == null ? 0 : f.length];
					for (int m = 0; m < sequences[k - 1].length; m++)
						sequences[k - 1][m] = Short.parseShort(f[m]);
				}
				sprites.put(new Integer(head[0]), new Object[] { sequences, new Integer(head[3] << 10 | head[1] << 4 | head[2]) });
				maxSprite = Math.max(maxSprite, head[0]);
			} else if (w[0].equals("anim")) {
				Vector anim = new Vector();
				for (int k = 2; k < w.length; k++)
					anim.addElement(new Short(Short.parseShort(w[k])));
				anims.put(w[1], anim);
			}
		}
		images = new Image[out.size()];
		out.copyInto(images);
		frameParts = new short[parts.size()][];
		parts.copyInto(frameParts);
		frameMetas = new int[metas.size()];
		for (int i = 0; i < frameMetas.length; i++)
			frameMetas[i] = ((Integer) metas.elementAt(i)).intValue();
		boxes = new int[boxList.size()];
		for (int i = 0; i < boxes.length; i++)
			boxes[i] = ((Integer) boxList.elementAt(i)).intValue();
		// Arrays are sized to the highest id; ids without a sprite line get an empty sequence list
		// and 0 data.
		spriteSequences = new short[maxSprite + 1][][];
		spriteData = new int[maxSprite + 1];
		for (int id = 0; id <= maxSprite; id++) {
			Object[] sprite = (Object[]) sprites.get(new Integer(id));
			spriteSequences[id] = sprite == null ? new short[0][] : (short[][]) sprite[0];
			spriteData[id] = sprite == null ? 0 : ((Integer) sprite[1]).intValue();
		}
		// A missing named animation becomes an empty Vector, so callers need no null checks.
		background = anim(anims, "background");
		deathEffect = anim(anims, "death");
		hitNumber = anim(anims, "hitnumber");
		critNumber = anim(anims, "critnumber");
		hitSpark = anim(anims, "hitspark");
		critFlash = anim(anims, "critflash");
		icons = anim(anims, "icons");
		for (int i = 0; i < coinDrops.length; i++)
			coinDrops[i] = anim(anims, "coin" + i);
	}

	private static Vector anim(Hashtable anims, String name) {
		Vector anim = (Vector) anims.get(name);
		return anim == null ? new Vector() : anim;
	}

	public void prepareBackground(Vector anim) {
		backgroundIndex = anim != null && anim.size() > 0 ? 0 : -1;
	}

	/**
	 * Returns false when the map file is missing, leaving the world's map fields as they were; the
	 * tile size defaults to 24 by 24.
	 */
	public boolean loadMap(int mapId, GameWorld world) {
		Vector lines = readLines("/data/map" + mapId + ".txt");
		if (lines == null)
			return false;
		Vector rows = new Vector();
		Vector scriptTexts = new Vector();
		Vector scriptWords = new Vector();
		int script = -1;
		int cols = 0;
		byte tileW = 24, tileH = 24;
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			String[] w = words(line);
			if (w == null)
				continue;
			if (w[0].equals("name")) {
				world.mapName = rest(line);
			} else if (w[0].equals("size")) {
				cols = Integer.parseInt(w[1]);
			} else if (w[0].equals("tile")) {
				tileW = Byte.parseByte(w[1]);
				tileH = Byte.parseByte(w[2]);
			} else if (w[0].equals("bg")) {
				backgroundIndex = Integer.parseInt(w[1]);
			} else if (w[0].equals("tiles")) {
				int[] v = numbers(w, 1);
				GameWorld.tileFlagTable = new short[v.length];
				for (int k = 0; k < v.length; k++)
					GameWorld.tileFlagTable[k] = (short) v[k];
			} else if (w[0].equals("objects") || w[0].equals("units")) {
				short[] ids = new short[w.length - 1];
				for (int k = 0; k < ids.length; k++)
					ids[k] = Short.parseShort(w[k + 1]);
				world.tileIds[w[0].equals("objects") ? 0 : 1] = ids;
			} else if (w[0].equals("row")) {
				// Each cell "a.b.c.d" packs up to four layers a byte each, layer n shifted by 8n,
				// and layer 3 keeps 7 bits so the int stays non-negative: "3.0.5" gives 3 | 5 <<
				// 16 = 327683. The width comes from the last "size" line before the row; missing
				// cells stay 0.
				int[] row = new int[cols];
				for (int k = 0; k < cols && k + 1 < w.length; k++) {
					String[] cell = splitString(w[k + 1], '.');
					for (int layer = 0; layer < cell.length && layer < 4; layer++)
						row[k] |= (Integer.parseInt(cell[layer]) & (layer == 3 ? 127 : 255)) << (layer << 3);
				}
				rows.addElement(row);
			} else if (w[0].equals("script")) {
				// "script n" grows both lists to n + 1 entries; later text and word lines go to
				// script n, and such lines before any script line are ignored.
				script = Integer.parseInt(w[1]);
				while (scriptWords.size() <= script) {
					scriptWords.addElement(new Vector());
					scriptTexts.addElement(new Vector());
				}
			} else if (w[0].equals("text") && script >= 0) {
				((Vector) scriptTexts.elementAt(script)).addElement(rest(line));
			} else if (w[0].equals("word") && script >= 0) {
				((Vector) scriptWords.elementAt(script)).addElement(new Integer((int) Long.parseLong(w[1], 16)));
			}
		}
		// The layer shifts 0, 8, 16 and 24 match the packing of the row cells, and tileMasks gives
		// each layer's mask in the same order.
		world.tileShifts = new byte[] { 0, 0, 8, 16, 24, 0, tileW, 0, tileH, 0, tileW, tileH };
		world.tileMasks = new int[] { 255, 255, 255, 127 };
		world.mapTiles = new int[rows.size()][];
		rows.copyInto(world.mapTiles);
		world.mapScripts = new int[scriptWords.size()][];
		world.mapTexts = new String[scriptWords.size()][];
		for (int k = 0; k < scriptWords.size(); k++) {
			Vector words = (Vector) scriptWords.elementAt(k);
			// A script without words leaves its mapScripts entry null, while mapTexts always gets
			// an array.
			if (words.size() > 0) {
				world.mapScripts[k] = new int[words.size()];
				for (int m = 0; m < words.size(); m++)
					world.mapScripts[k][m] = ((Integer) words.elementAt(m)).intValue();
			}
			Vector strings = (Vector) scriptTexts.elementAt(k);
			world.mapTexts[k] = new String[strings.size()];
			strings.copyInto(world.mapTexts[k]);
		}
		// Map size in pixels, then in tiles: 40 columns of 24 pixels make a width of 960.
		world.viewport[8] = (short) (cols * tileW);
		world.viewport[9] = (short) (rows.size() * tileH);
		world.viewport[10] = (short) cols;
		world.viewport[11] = (short) rows.size();
		return true;
	}

	// the number of scripts of a map, without loading it
	public int countMapEvents(int mapId, GameWorld world) {
		// Reads only the script headers: scripts 0 and 4 give 5.
		Vector lines = readLines("/data/map" + mapId + ".txt");
		int count = 0;
		for (int i = 0; lines != null && i < lines.size(); i++) {
			String[] w = words((String) lines.elementAt(i));
			if (w != null && w[0].equals("script"))
				count = Math.max(count, Integer.parseInt(w[1]) + 1);
		}
		return count;
	}

	// ==============================================================
	//  sprites: a frame is a list of parts (image, dx, dy) around an anchor
	// ==============================================================
	public int getFrameMeta(int frame) {
		// Out-of-range frames and a packed meta of 0 both give -1.
		if (frame < 0 || frame >= frameMetas.length || frameMetas[frame] == 0)
			return -1;
		return frameMetas[frame];
	}

	public int getFrameInfo(int box) {
		return box > 0 && box < boxes.length ? boxes[box] : 0;
	}

	private Image partImage(int frame, int part) {
		int image = frameParts[frame][part * 3];
		return image >= 0 && image < images.length ? images[image] : null;
	}

	/**
	 * A part of -1 draws every part; any other value draws only that part, each at its offset from
	 * the anchor.
	 */
	private void drawFrame(Graphics g, int frame, int x, int y, int part) {
		if (frame < 0 || frame >= frameParts.length)
			return;
		short[] p = frameParts[frame];
		for (int k = 0; k < p.length / 3; k++) {
			Image image;
			if ((part < 0 || part == k) && (image = partImage(frame, k)) != null)
				g.drawImage(image, x + p[k * 3 + 1], y + p[k * 3 + 2], Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Bounds are left, top, right, bottom. They start inverted so the first part sets them; when
	 * no part has an image they collapse to the anchor point.
	 */
	public void unionFrameBounds(int x, int y, int frame, short[] bounds, int part) {
		bounds[0] = bounds[1] = Short.MAX_VALUE;
		bounds[2] = bounds[3] = Short.MIN_VALUE;
		if (frame >= 0 && frame < frameParts.length) {
			short[] p = frameParts[frame];
			for (int k = 0; k < p.length / 3; k++) {
				Image image;
				if ((part < 0 || part == k) && (image = partImage(frame, k)) != null) {
					bounds[0] = (short) Math.min(bounds[0], x + p[k * 3 + 1]);
					bounds[1] = (short) Math.min(bounds[1], y + p[k * 3 + 2]);
					bounds[2] = (short) Math.max(bounds[2], x + p[k * 3 + 1] + image.getWidth());
					bounds[3] = (short) Math.max(bounds[3], y + p[k * 3 + 2] + image.getHeight());
				}
			}
		}
		if (bounds[0] > bounds[2]) {
			bounds[0] = bounds[2] = (short) x;
			bounds[1] = bounds[3] = (short) y;
		}
	}

	public void computeSpriteBounds(int x, int y, Vector anim, int frame, short[] bounds, int part) {
		unionFrameBounds(x, y, animFrame(anim, frame), bounds, part);
	}

	private static int animFrame(Vector anim, int frame) {
		if (anim == null || frame < 0 || frame >= anim.size())
			return -1;
		return ((Short) anim.elementAt(frame)).shortValue();
	}

	/**
	 * The index wraps in both directions: index -5 on a three-frame sequence draws seq[2].
	 */
	public void drawSprite(Graphics g, short[] seq, int x, int y, int index, int part, short[] clip, boolean hero) {
		if (seq != null && seq.length > 0)
			drawFrame(g, seq[Math.abs(index) % seq.length], x, y, part);
	}

	public void drawSpriteFramesEx(Graphics g, short[] seq, int x, int y, int index, int part, short[] clip, boolean hero, boolean flipX, boolean flipY) {
		drawSprite(g, seq, x, y, index, part, clip, hero);
	}

	public void drawTile(Graphics g, int frame, int x, int y, short[] clip, boolean flag) {
		drawFrame(g, frame, x, y, -1);
	}

	public void drawAnimation(Graphics g, Vector anim, int x, int y, int frame, int part) {
		drawFrame(g, animFrame(anim, frame), x, y, part);
	}

	public short getPartWidth(Vector anim, int frame, int part) {
		int f = animFrame(anim, frame);
		// Returns 0 when the frame or the part does not exist.
		Image image = f < 0 || part * 3 >= frameParts[f].length ? null : partImage(f, part);
		return (short) (image == null ? 0 : image.getWidth());
	}

	public short getPartHeight(Vector anim, int frame, int part) {
		int f = animFrame(anim, frame);
		Image image = f < 0 || part * 3 >= frameParts[f].length ? null : partImage(f, part);
		return (short) (image == null ? 0 : image.getHeight());
	}

	/**
	 * Counts the parts of the frame at seq[index], or 0 when the index or the frame id is out of
	 * range.
	 */
	public int partCount(short[] seq, int index) {
		if (seq == null || index >= seq.length || seq[index] < 0 || seq[index] >= frameParts.length)
			return 0;
		return frameParts[seq[index]].length / 3;
	}

	public int partValue(short[] seq, int index, int part) {
		if (part < 0 || part >= partCount(seq, index))
			return -1;
		return frameParts[seq[index]][part * 3];
	}

	public static int countFrames(Vector anim) {
		return anim == null ? 0 : anim.size();
	}

	// keyColor pixels turn transparent, the others get the alpha
	public static Image transformImage(Image image, int alpha, int keyColor) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = rgb[i] == keyColor ? 0 : (rgb[i] & 0xffffff) | (alpha & 0xff) << 24;
		return Image.createRGBImage(rgb, w, h, true);
	}

	// every pixel but keyColor and the transparent ones takes the colour argb
	public static Image tintImage(Image image, int argb, int keyColor) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = rgb[i] == keyColor || (rgb[i] >>> 24) == 0 ? 0 : argb;
		return Image.createRGBImage(rgb, w, h, true);
	}

	// ==============================================================
	//  text
	// ==============================================================
	public static String getLine(String block, int n) {
		if (block == null)
			return "";
		String[] lines = splitString(block, '\n');
		return n >= 0 && n < lines.length ? lines[n] : "";
	}

	// %0, %1 .. replaced by the arguments
	public static String formatMessage(String format, String[] args) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			// Only single-digit placeholders with a matching argument are replaced: with {"A",
			// "5"}, "%0 got %1" gives "A got 5", while "%9" stays as written.
			if (c == '%' && i + 1 < format.length() && Character.isDigit(format.charAt(i + 1)) && format.charAt(i + 1) - '0' < args.length) {
				out.append(args[format.charAt(++i) - '0']);
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Empty pieces are kept: "a,,b" gives "a", "", "b", and "" gives one empty string.
	 */
	public static String[] splitString(String s, char separator) {
		Vector parts = new Vector();
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == separator) {
				parts.addElement(s.substring(start, i));
				start = i + 1;
			}
		}
		String[] out = new String[parts.size()];
		parts.copyInto(out);
		return out;
	}

	// lines no wider than width, breaking at separator too
	public String[] formatText(String s, char separator, int width) {
		Vector lines = new Vector();
		String[] pieces = splitString(s == null ? "" : s, separator);
		for (int i = 0; i < pieces.length; i++) {
			String piece = pieces[i];
			int start = 0;
			int lineWidth = 0;
			for (int k = 0; k < piece.length(); k++) {
				int w = font.charWidth(piece.charAt(k));
				if (lineWidth + w > width && k > start) {
					lines.addElement(piece.substring(start, k));
					start = k;
					lineWidth = 0;
				}
				lineWidth += w;
			}
			lines.addElement(piece.substring(start));
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	// a script text's pages
	public String[] wrapText(String s) {
		return splitString(s == null ? "" : s, '|');
	}

	// without the @n@ portrait and ^n^ focus marks
	public String stripMarkup(String s) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int end;
			if ((c == '@' || c == '^') && (end = s.indexOf(c, i + 1)) > i) {
				i = end;
				continue;
			}
			out.append(c);
		}
		return out.toString();
	}

	public int measureWidth(String s, boolean markup) {
		return s == null ? 0 : font.stringWidth(markup ? stripMarkup(s) : s);
	}

	/**
	 * A colour of -1 means white, and an anchor of 0 means top-left.
	 */
	public void drawMarkupText(Graphics g, String s, int x, int y, int anchor, int color) {
		if (s == null)
			return;
		g.setFont(font);
		g.setColor(color == -1 ? 0xffffff : color);
		g.drawString(stripMarkup(s), x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/**
	 * Four copies shifted by one pixel in the outline colour, then the text on top.
	 */
	public void drawOutlined(Graphics g, int x, int y, String s, int anchor, int style, int color, int outline) {
		if (s == null)
			return;
		drawMarkupText(g, s, x - 1, y, anchor, outline);
		drawMarkupText(g, s, x + 1, y, anchor, outline);
		drawMarkupText(g, s, x, y - 1, anchor, outline);
		drawMarkupText(g, s, x, y + 1, anchor, outline);
		drawMarkupText(g, s, x, y, anchor, color);
	}

	// a filled panel; mode 2 adds a frame
	public void drawBanner(Graphics g, int x, int y, int w, int h, int color, int mode) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
		if (mode == 2) {
			g.setColor(0xc0c0c0);
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	// ==============================================================
	//  modal dialogs: the world waits while one is open
	// ==============================================================
	public void showDialog(String text, Image portrait, int kind) {
		// Only kind 4 shows the speaker line. Lines are wrapped to the screen width minus a
		// 6-pixel margin on each side.
		dialogSpeaker = kind == 4 ? GameWorld.speakerName : null;
		dialogLines = formatText(text, '\n', screenWidth - 12);
		dialogOptions = null;
		dialogMode = DIALOG_TEXT;
		clearKeys();
	}

	/**
	 * The question breaks into lines at '|'; the cursor starts on the first of the two options.
	 */
	public void showChoice(String question, int style) {
		dialogSpeaker = null;
		dialogLines = formatText(question, '|', screenWidth - 12);
		dialogOptions = new String[] { "\u662f", "\u5426" };
		dialogCursor = 0;
		dialogMode = DIALOG_CHOICE;
		clearKeys();
	}

	public void showNumberInput(String question, int style) {
		dialogSpeaker = null;
		dialogLines = formatText(question, '|', screenWidth - 12);
		dialogOptions = null;
		dialogMode = DIALOG_NUMBER;
		clearKeys();
	}

	public void showMessage(String text, Image icon, int style, int flags) {
		dialogSpeaker = null;
		dialogLines = formatText(text, '|', screenWidth - 12);
		dialogOptions = null;
		dialogMode = DIALOG_MESSAGE;
		clearKeys();
	}

	/**
	 * Ok is fire, 5 or the left soft key; back is the right soft key. Any ok or back closes the
	 * dialog.
	 */
	private void runDialog() {
		boolean ok = isKeyPressed(12) || isKeyPressed(5) || isKeyPressed(19);
		boolean back = isKeyPressed(20);
		switch (dialogMode) {
		case DIALOG_CHOICE:
			// Up, left, 2 or 4 select the first option; down, right, 8 or 6 the second.
			if (isKeyPressed(13) || isKeyPressed(15) || isKeyPressed(2) || isKeyPressed(4))
				dialogCursor = 0;
			else if (isKeyPressed(14) || isKeyPressed(16) || isKeyPressed(8) || isKeyPressed(6))
				dialogCursor = 1;
			if (ok || back)
				dialogChoice = ok && dialogCursor == 0 ? 1 : 2;
			break;
		case DIALOG_NUMBER:
			if (isKeyPressed(13) || isKeyPressed(16))
				inputValue++;
			else if ((isKeyPressed(14) || isKeyPressed(15)) && inputValue > 0)
				inputValue--;
			// Digit keys set the value directly, except 5, which is the ok key; up or right adds
			// one, down or left subtracts one but not below 0.
			for (int k = 0; k <= 9; k++)
				if (isKeyPressed(k) && k != 5)
					inputValue = k;
			if (ok || back)
				dialogChoice = ok ? 1 : 2;
			break;
		default:
			break;
		}
		if (ok || back) {
			dialogMode = DIALOG_NONE;
			dialogLines = null;
			dialogOptions = null;
		}
		// Any key is cleared after one tick, so a held key is not read twice.
		if (pressedKeys != 0)
			clearKeys();
	}

	private void paintDialog(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// One row per wrapped line, one for a speaker, and one for the options or number row. A
		// message is centred vertically; other dialogs sit at the bottom, one line clear of the
		// soft-key labels.
		int lines = (dialogLines == null ? 0 : dialogLines.length) + (dialogSpeaker != null ? 1 : 0) + (dialogMode == DIALOG_TEXT || dialogMode == DIALOG_MESSAGE ? 0 : 1);
		int h = lines * lineHeight + 8;
		int y = dialogMode == DIALOG_MESSAGE ? (screenHeight - h) / 2 : screenHeight - h - lineHeight;
		drawBanner(g, 2, y, screenWidth - 4, h, panelColor, 2);
		int line = y + 4;
		if (dialogSpeaker != null) {
			g.setColor(0x80ff80);
			g.fillRect(portraitLeft ? 6 : screenWidth - 18, line + 2, 12, lineHeight - 4);
			drawMarkupText(g, dialogSpeaker, portraitLeft ? 22 : screenWidth - 22, line, portraitLeft ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT, 0xffff80);
			line += lineHeight;
		}
		for (int i = 0; dialogLines != null && i < dialogLines.length; i++, line += lineHeight)
			drawMarkupText(g, dialogLines[i], 6, line, 0, -1);
		if (dialogMode == DIALOG_CHOICE) {
			for (int i = 0; i < dialogOptions.length; i++)
				drawMarkupText(g, (i == dialogCursor ? "> " : "  ") + dialogOptions[i], 10 + i * 60, line, 0, i == dialogCursor ? 0xffff00 : -1);
		} else if (dialogMode == DIALOG_NUMBER) {
			drawMarkupText(g, "< " + inputValue + " >", screenWidth / 2, line, Graphics.TOP | Graphics.HCENTER, 0xffff00);
		}
		drawMarkupText(g, "\u786e\u5b9a", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT, -1);
		if (dialogMode == DIALOG_CHOICE || dialogMode == DIALOG_NUMBER)
			drawMarkupText(g, "\u53d6\u6d88", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT, -1);
	}

	// the hit counter while it is fresh
	public void drawStatus(Graphics g, int x, int y, int hits, int age) {
		// Hidden when there are no hits or after 20 ticks.
		if (hits > 0 && age < 20)
			drawOutlined(g, x - 2, y + 2, hits + " HIT", Graphics.TOP | Graphics.RIGHT, 3, 0xffc000, 0);
	}

	// track = {lifetime, age, 9 normal / 10 critical, value}: rises as it ages
	public void drawDamageNumber(Graphics g, int x, int y, short[] track) {
		// The number rises 2 pixels per tick of age, so at age 5 it is drawn 10 pixels above y;
		// kind 10 draws yellow, others white, both with a red outline.
		drawOutlined(g, x, y - 2 * track[1], String.valueOf(track[3]), Graphics.BOTTOM | Graphics.HCENTER, 3, track[2] == 10 ? 0xffff00 : 0xffffff, 0xff0000);
	}

	// ==============================================================
	//  sound: the tracks are silent placeholders; the splash's choice holds
	// ==============================================================
	public void playTrack() {
		// Needs sound on and a track chosen. The previous player is closed first, the new one
		// loops without end (-1), and any failure closes it without a message.
		if (!soundOn || trackIndex < 0)
			return;
		try {
			stopTrack();
			InputStream in = getClass().getResourceAsStream("/snd/" + trackIndex + ".wav");
			if (in == null)
				return;
			track = Manager.createPlayer(in, "audio/x-wav");
			track.setLoopCount(-1);
			track.start();
		} catch (Exception ex) {
			stopTrack();
		}
	}

	/**
	 * Closing and dropping the player lets playTrack always start from a fresh one.
	 */
	public static void stopTrack() {
		if (track != null) {
			try {
				track.close();
			} catch (Exception ex) {}
			track = null;
		}
	}

	// ==============================================================
	//  misc
	// ==============================================================
	// 1 int[], 2 short[], 3 byte[], 4 boolean[]; null and empty arrays both read back as null
	public static Object readArray(DataInputStream in, int length, int type) throws IOException {
		// A count comes first; a count of 0 or less reads back as null. Type 1 reads ints, 2
		// shorts, 3 raw bytes, and any other type booleans.
		int n = in.readInt();
		if (n <= 0)
			return null;
		switch (type) {
		case 1: {
			int[] a = new int[n];
			for (int i = 0; i < n; i++)
				a[i] = in.readInt();
			return a;
		}
		case 2: {
			short[] a = new short[n];
			for (int i = 0; i < n; i++)
				a[i] = in.readShort();
			return a;
		}
		case 3: {
			byte[] a = new byte[n];
			in.readFully(a);
			return a;
		}
		default: {
			boolean[] a = new boolean[n];
			for (int i = 0; i < n; i++)
				a[i] = in.readBoolean();
			return a;
		}
		}
	}

	/**
	 * A null array writes a count of 0, which readArray returns as null, the same as an empty
	 * array.
	 */
	public static void writeArray(DataOutputStream out, Object array, int type) throws IOException {
		if (array == null) {
			out.writeInt(0);
			return;
		}
		switch (type) {
		case 1: {
			int[] a = (int[]) array;
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++)
				out.writeInt(a[i]);
			break;
		}
		case 2: {
			short[] a = (short[]) array;
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++)
				out.writeShort(a[i]);
			break;
		}
		case 3: {
			byte[] a = (byte[]) array;
			out.writeInt(a.length);
			out.write(a);
			break;
		}
		default: {
			boolean[] a = (boolean[]) array;
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++)
				out.writeBoolean(a[i]);
			break;
		}
		}
	}

	// rectangles as {left, top, right, bottom}
	public static boolean intersects(short[] a, short[] b) {
		// The comparisons are strict, so rectangles that only touch do not intersect: {0, 0, 10,
		// 10} and {10, 0, 20, 10} give false.
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}
}

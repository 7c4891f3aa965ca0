/*
 * Holds one running game world and advances it frame by frame. update steps a state machine of
 * modes and phases that builds a map, runs gameplay and drains a stack of script events; paint
 * draws tiles, depth-ordered units, the HUD and overlays from the same state. Map scripts are
 * arrays of packed ints whose top bits give trigger, condition flag and opcode. runEvent executes
 * them until one parks the event in a wait mode, and update's mode 14 resumes that mode on later
 * frames. Collision and slope queries decode the ground layer of mapTiles through tileShifts,
 * tileMasks and tileFlagTable. Progress goes to a record store in a field order that saveGame and
 * loadGame must keep identical.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import actors.BattleUnit;
import actors.Chaser;
import actors.Player;
import actors.Trap;
import app.constants.Constants;
import app.util.ScrollingMessage;
import app.util.Timers;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// ==============================================================
//  游戏世界管理器
//  管理地图、事件、存档、场景渲染
// ==============================================================
public final class GameWorld implements Constants
{
	// ---------- 子系统 ----------
	public GameMenu menu;
	/**
	 * Per-save bit tables written by opcode 10 and serialised through its progress array; paint
	 * reads the same progress against SaveData.rewardStates to blink the reward notice.
	 */
	public SaveData saveData;
	public GameCanvas canvas;

	// ---------- 配置 ----------
	private boolean saveEnabled = true;
	/**
	 * Name of the main save store; achievements live in a second store named with a trailing "1",
	 * so deleting a save keeps them.
	 */
	private String recordStoreName = "xianyu";

	// ---------- 渲染列表与地图 ----------
	public Vector renderList;
	/**
	 * Cleared on every rebuild and drawn between unit overlays and the front units in paint.
	 */
	public Vector lateActors;
	public short[] tileTypes;
	public String mapName;                    // 地图名称
	/**
	 * Per-map header filled by canvas.loadMap: [0] selects the projection, [1]..[4] are bit shifts
	 * of the ground, object, unit and marker layers in mapTiles, [6]..[9] are screen steps per
	 * column and per row, and [10]/[11] are drawn tile width and height.
	 */
	public byte[] tileShifts;                // 移位量
	/**
	 * Collision tile size in pixels, shared by all instances and recomputed by enterMap from the
	 * drawn tile size; moveUnit, isSlope and the minimap all divide by it.
	 */
	public static byte[] tileSize = { 24, 24 };
	/**
	 * Masks paired with tileShifts: layer L is read as mapTiles[r][c] >> tileShifts[L + 1] &
	 * tileMasks[L].
	 */
	public int[] tileMasks;       // 层掩码
	/**
	 * Pairs of entries per ground tile: with tile = raw value << 1, paint draws tileFlagTable[tile
	 * - 2] and collision reads the flags at tile - 1, so raw 3 uses entries 4 and 5. In the flag
	 * word, low 4 bits non-zero mean solid, bits 4-7 give the slope segment, bits 8-11 the step
	 * width, bit 12 clear means rising, bit 13 marks a slope and bits 14-15 equal to 1 mark a
	 * platform.
	 */
	public static short[] tileFlagTable;
	/**
	 * [0] maps object-layer values (1-based) to sprite ids and [1] maps unit-layer values;
	 * tileIds[1][0] is also used as the player sprite.
	 */
	public short[][] tileIds;
	/**
	 * Indexed [script][text]; opcodes 0, 11 and 12 select the text by an index packed into the
	 * instruction.
	 */
	public String[][] mapTexts;
	/**
	 * One script per event slot: map units carry their slot in stateBytes[7], and that slot
	 * indexes both this array and the per-map flag tables.
	 */
	public int[][] mapScripts;
	/**
	 * Packed per-tile ints indexed [row][col]; every layer shares one int and is separated by the
	 * tileShifts/tileMasks pairs.
	 */
	public int[][] mapTiles;
	/**
	 * Indices 0-1 are also the shared output of tileToScreen, screenToTile and offsetPosition, so
	 * a caller must copy them before the next such call.
	 */
	public short[] viewport; // 0-1:临时坐标, 2-5:可见图块范围, 6-7:相机偏移, 8-9:地图像素尺寸, 10-11:地图图块数, 12-13:相机中心
	/**
	 * Bit 2 makes rebuildRenderList refill the render list and bit 4 lets paint draw the HUD;
	 * paint resets it to 0 after each frame.
	 */
	public byte redrawFlags = 0x7F;
	/**
	 * Left, top, right and bottom of the drawn area in screen pixels; camera clamping and render
	 * culling both use it.
	 */
	public short[] viewBounds;
	/**
	 * While true, update returns at once; it is cleared by resetProgress or a successful loadGame
	 * and set again when a map fails to load or opcode 10 kind 6 runs.
	 */
	private boolean resetPending = true;
	/**
	 * Per-map event flags indexed by slot; new tables are filled with 1, and eventFlag reports 16
	 * when no table or slot exists, which runEvent treats as "do not run".
	 */
	private static byte[][] mapFlags;
	/**
	 * Per-map short values written by opcode 2 kind 0 for the event unit's slot.
	 */
	public static short[][] mapStates;
	private byte[][] mapBytes;
	/**
	 * Bit 0 is set on the first visit to a map, bit 1 by opcode 4 kind 3, and opcode 11 kind 2
	 * branches on bit 1.
	 */
	private byte[] mapVisited; // 地图访问标记
	/**
	 * [0] counts frames and paces tile animation, [1] packs four byte states and [2] two 16-bit
	 * countdowns (both via stateValue), [3] scrolls banner text and [4] is set by opcode 2 kind 3.
	 */
	public static int[] counters = new int[5];

	// ---------- 角色系统 ----------
	public Player player;
	/**
	 * Map units and markers spawned from the unit and marker layers or by scripts; saved except
	 * for Trap instances.
	 */
	public Vector actors;
	public Vector effects;
	/**
	 * Pick-ups checked by pickUpItems against the player's box.
	 */
	public Vector items;
	/**
	 * Shared by randomInt and reseeded with the clock in the constructor.
	 */
	private static Random random = new Random();
	/**
	 * paint draws nothing while a map switch or load is in progress.
	 */
	private boolean loading = false;
	/**
	 * Unit offsets for directions 0 right, 1 left, 2 up (negative y) and 3 down, used by
	 * offsetPosition.
	 */
	private static byte[][] directions4 = {
	                                       {
	                                        1,
	                                        0 },
	                                       {
	                                        -1,
	                                        0 },
	                                       {
	                                        0,
	                                        -1 },
	                                       {
	                                        0,
	                                        1 }
	                                   };
	/**
	 * Step order handed to PathFinder by opcode 9 kind 1.
	 */
	public static byte[][] pathDirections = {
	                                       {
	                                        0,
	                                        1 },
	                                       {
	                                        1,
	                                        0 },
	                                       {
	                                        0,
	                                        -1 },
	                                       {
	                                        -1,
	                                        0 }
	};
	/**
	 * Selects whether fade bars grow (true) or shrink (false) during wait mode 9.
	 */
	private boolean scrollReverse = false;
	/**
	 * When set, script spawns and slot lookups use altActors, and paint fills the screen with
	 * tintColor and draws only the render list.
	 */
	private boolean useAltList = false;
	private int tintColor = 0;
	private Vector altActors = new Vector();
	/**
	 * Cleared at each runEvent start and on every non-zero opcode; when true, the dialog wait
	 * jumps straight to the last line of the text.
	 */
	boolean result = false;
	/**
	 * When true, enterMap keeps the current phase and writes mode 0 instead of the first-visit or
	 * revisit mode; opcode 1 clears it once the mode is non-zero.
	 */
	public boolean retainState;
	/**
	 * Used as a stack: mode 14 always resumes the last element, so a newly queued branch runs
	 * before the event that queued it.
	 */
	public Vector pendingEvents = new Vector();
	static boolean mapDirty = false;
	/**
	 * Filled from config column 0 by loadGameData.
	 */
	public short[] levelCaps = new short[10];
	/**
	 * Defaults replaced by loadGameData from config column 1, rows 0-3.
	 */
	public int[] levelThresholds = {
	                                 0,
	                                 20,
	                                 50,
	                                 120 };
	/**
	 * The final modifier fixes only the array reference; loadGameData overwrites the elements from
	 * config rows 4-7.
	 */
	public static final int[] levelWeights = {
	                                           80,
	                                           16,
	                                           3,
	                                           1 };

	// ---------- 对话系统 ----------
	public ScrollingMessage messageBox;
	/**
	 * Colour of a fresh blank image's pixel, sampled in the constructor and passed to the image
	 * transforms.
	 */
	private int backgroundColor = 0;

	/**
	 * Banner text drawn at the top by paint; saved as an empty string when null and restored to
	 * null on load.
	 */
	private String pendingText = null;
	/**
	 * Bits of keys a script is waiting for: bits 0-20 are canvas key indices and bits 21-25 each
	 * accept either of two keys (see findPressedKey).
	 */
	public static int pendingKeyMask = 0;


	// ---------- 输入控制 ----------
	private static boolean skipInput = false;
	/**
	 * While set and no keys are awaited, update queues a trigger-6 event on script 0 every frame.
	 */
	boolean spellMode = false;
	/**
	 * Set when an awaited key is pressed; update then routes input through handleInputMode until
	 * the allow flags are all true.
	 */
	public static boolean menuOpen = false;
	/**
	 * Which allow flag setFlagsForAction cleared (0-3), or -1 when no action gate is active.
	 */
	public byte lastAction = -1;
	/**
	 * allowA..allowC and allowAll must all be true before a key prompt closes; handleInputMode
	 * re-derives the cleared one from player state.
	 */
	boolean allowA = true;
	boolean allowB = true;
	boolean allowC = true;
	private boolean allowAll = true;
	/**
	 * Lets paint draw the HUD even in mode 14.
	 */
	private static boolean forceSkill = false;

	// ---------- 运行状态 ----------
	private boolean eventRunning;
	/**
	 * loadGame clears it so enterMap skips respawning units from the layers; enterMap sets it back
	 * to true.
	 */
	private boolean firstLoad;
	/**
	 * Set to null by loadResources; releaseBuffer swaps it for an empty image.
	 */
	private Image bufferImage;
	private short prevX;
	private short prevY;
	/**
	 * Screen width and height in collision tiles, rounded up; paint uses them for the minimap view
	 * rectangle.
	 */
	private int visibleCols;
	private int visibleRows;
	/**
	 * Resume point of the per-actor checkEvent scan in the map-build phase 1, so the scan can span
	 * several frames.
	 */
	private int actorCursor;
	/**
	 * Sub-step within the current mode; startSystemEvent increments it for types 0 and 1, and
	 * modes reset it to 0 when they finish.
	 */
	int phase;
	/**
	 * Resume point for the per-script scans in modes 2 and 1.
	 */
	private int scanIndex;
	/**
	 * Mode recorded by stateValue before each mode write, except when leaving mode 14; mode 14
	 * returns to it once the event stack is empty.
	 */
	int lastMode;
	/**
	 * Map id captured in mode 4 phase 0; if the trigger-12 events have not changed map by phase 1,
	 * play (mode 6) starts.
	 */
	private int lastMapId;
	/**
	 * Cleared while dialog text is shown and set again once the last line, a camera pan or the
	 * empty event stack is reached.
	 */
	static boolean inputReady = true;
	/**
	 * Heights in pixels of the black bars paint draws at the top and bottom edges.
	 */
	private static int fadeTop = 0;
	private static int fadeBottom = 0;
	/**
	 * Counts 5 down to -1 during wait mode 9; opcode 4 kind 2 resets it to 5.
	 */
	private int fadeStep;
	/**
	 * Bar heights reached at full fade; opcode 4 kind 2 sets them to twice the packed value, or
	 * back to a fifth of the screen height when that value is 0.
	 */
	private static int fadeMaxTop = GameCanvas.screenHeight / 5;
	private static int fadeMaxBottom = GameCanvas.screenHeight / 5;
	/**
	 * Becomes allowAll when lastAction is 3, after the effects were stepped once.
	 */
	public boolean effectsChanged;
	/**
	 * Speaker prefix parsed from a dialog line of kind 4, or null.
	 */
	static String speakerName = null;
	/**
	 * Screen-shake offsets subtracted from the tile origin in paint; zero when no shake is active.
	 */
	public int jitterX;
	public int jitterY;
	/**
	 * Frames of shake left; paint counts it down.
	 */
	public int shakeTime;
	private int shakeAmplitude;
	/**
	 * Starts high so the status display in mode 6 shows a large value until hits are recorded.
	 */
	public int ticksSinceHit;
	public boolean fastMode;
	public int hitCount;
	/**
	 * Sequence played at screen centre by wait mode 8; each frame stays for two ticks of
	 * overlayTick.
	 */
	private short[] overlayFrame;
	private int overlayTick;
	/**
	 * Minimap built at the end of each map build and drawn when GameCanvas.showMinimap is set.
	 */
	private Image mapSnapshot;

	/**
	 * Sets up empty subsystems and per-map tables sized by mapCount; map ids used later by scripts
	 * and saves must stay below mapCount.
	 */
	public GameWorld(GameCanvas c, int mapCount) {
		eventRunning = false;
		firstLoad = true;
		prevX = 0;
		prevY = 0;
		actorCursor = 0;
		phase = 0;
		scanIndex = 0;
		lastMode = 0;
		lastMapId = 0;
		fadeStep = 5;
		effectsChanged = true;
		jitterX = 0;
		jitterY = 0;
		shakeTime = 0;
		shakeAmplitude = 8;
		ticksSinceHit = 999;
		hitCount = 0;
		overlayFrame = null;
		overlayTick = 0;
		mapSnapshot = null;

		// setColor takes only the low 24 bits, and a new image's pixel shows the platform's
		// default fill, which the minimap code compares against.
		Image px = Image.createImage(1, 1);
		int[] pix = new int[1];
		px.getRGB(pix, 0, 1, 0, 0, 1, 1);
		backgroundColor = pix[0];

		// GameMenu and SaveData receive this world before its vectors exist, so their constructors
		// must not touch them.
		menu = new GameMenu(c, this);
		saveData = new SaveData(c, this);
		canvas = c;
		viewport = new short[16];
		tileIds = new short[2][];
		viewBounds = new short[4];
		viewBounds[0] = 0;
		viewBounds[1] = 0;
		viewBounds[2] = GameCanvas.screenWidth;
		viewBounds[3] = GameCanvas.screenHeight;
		// Each per-map table starts empty; eventFlag and enterMap allocate a map's tables on first
		// need.
		mapFlags = new byte[mapCount][];
		mapStates = new short[mapCount][];
		mapBytes = new byte[mapCount][];
		mapVisited = new byte[mapCount];
		actors = new Vector();
		effects = new Vector();
		renderList = new Vector();
		lateActors = new Vector();
		items = new Vector();
		player = new Player(this);
		random.setSeed(System.currentTimeMillis());
		Timers.init(18);
		messageBox = new ScrollingMessage();
		// Achievements load from their own store before any save is read, so they survive a new
		// game.
		loadCollectedFlags();
		// Preset 0 gives the player default stats until loadGameData and initStats run in mode 0.
		player.applyPreset(0);
	}

	/**
	 * Reads config table 6 into canvas.configList; each readPackedValue picks (row, column). Level
	 * caps take column 0 of rows 0-9, thresholds column 1 of rows 0-3, weights column 1 of rows
	 * 4-7, and row 8 gives the cycle length in minutes, scaled by 60000 to milliseconds (3 becomes
	 * 180000).
	 */
	private void loadGameData() {
		menu.loadLayouts();
		canvas.loadTable(6, canvas.configList);
		for (int i = 0; i < levelCaps.length; i++)
			levelCaps[i] = (short) GameCanvas.readPackedValue(canvas.configList, i, 0, 0, null, false);
		for (int i = 0; i < levelThresholds.length; i++)
			levelThresholds[i] = (short) GameCanvas.readPackedValue(canvas.configList, i, 1, 0, null, false);
		for (int i = 0; i < levelWeights.length; i++)
			levelWeights[i] = (short) GameCanvas.readPackedValue(canvas.configList, i + levelThresholds.length, 1, 0, null, false);
		Player.cycleDuration = 60000 * GameCanvas.readPackedValue(canvas.configList, levelThresholds.length + levelWeights.length, 1, 0, null, false);
		// The shared list is emptied so the next table load starts clean.
		canvas.configList.removeAllElements();
	}

	// ==============================================================
	//  事件脚本解释器
	// ==============================================================
	public final boolean runEvent(Actor actor) {
		// Runs the actor's script from actor.line, executing each line whose trigger (bits 28-31)
		// equals actor.trigger and whose condition (bits 24-27) is 0 or equals actor.flag. A flag
		// of 16 or more, the code eventFlag uses for a missing table or slot, discards the event.
		// It returns true only for a trigger-4 touch event, after resetting the player; map
		// changes return true directly.
		if (mapScripts[actor.script] == null || actor.flag >= 16) {
			pendingEvents.removeElement(actor);
			return false;
		}
		boolean stop = false;
		eventRunning = true;
		result = false;
		int line = actor.line;
		// A labelled break leaves the loop without the line++ at its end, so an opcode that stops
		// scanning but must not run again advances actor.line itself.
		scan: while (line < mapScripts[actor.script].length) {
			int cond;
			// Example: 0x21000000 has trigger 2, condition 1 and opcode 0, so it runs only for
			// trigger-2 events whose flag is 1.
			if ((mapScripts[actor.script][line] >> 28 & 0xF) == actor.trigger && ((cond = mapScripts[actor.script][line] >> 24 & 0xF) == 0 || cond == actor.flag)) {
				player.refreshAllStats();
				// A touch event halts the player, puts it back in its saved facing and drops
				// pending keys before the script runs.
				if (actor.trigger == 4) {
					player.setMode(player.stateBytes[8], 0);
					player.relocate();
					canvas.clearKeys();
					player.respawnDelay = 0;
					stop = true;
				}
				int op;
				// Opcode sits in bits 20-23; every non-zero opcode clears result, so only opcode-0
				// dialogs can see a true result.
				if ((op = mapScripts[actor.script][line] >> 20 & 0xF) != 0)
					result = false;
				// For trigger 14 while the mode is below 4 (the map is still being built), only
				// opcode 10 lines run; any other line stops the scan without advancing.
				if (actor.trigger == 14 && stateValue(0, 0, false) < 4 && op != 10)
					break scan;
				switch (op) {
				// Opcode 0 shows text with index in bits 14-19 and kind in bits 10-13. Kind 6
				// joins the wrapped lines into the top banner and keeps scanning. Other kinds park
				// the event in wait mode 1 without advancing the line; the dialog wait advances it
				// after the last wrapped line.
				case 0: {
					int tid = mapScripts[actor.script][line] >> 14 & 0x3F;
					int kind = mapScripts[actor.script][line] >> 10 & 0xF;
					if (6 == kind) {
						String[] lines = canvas.wrapText(mapTexts[actor.script][tid]);
						StringBuffer sb = new StringBuffer();
						for (int k = 0; k < lines.length; k++)
							sb.append(lines[k]);
						pendingText = sb.toString();
						counters[3] = 0;
						break;
					}
					actor.args[3] = tid;
					actor.args[4] = kind;
					actor.args[5] = 0;
					actor.waitMode = 1;
					canvas.clearKeys();
					if (op != 9)
						actor.units.removeAllElements();
					return false;
				}
				case 1: {
					if (stateValue(0, 0, false) > 0)
						retainState = false;
					// Example: map 3, tile (10, 5), facing 2 packs as 3<<14 | 10<<8 | 5<<2 | 2 =
					// 51734 below the opcode bits.
					int mapId = mapScripts[actor.script][line] >> 14 & 0x3F;
					int tileX = mapScripts[actor.script][line] >> 8 & 0x3F;
					int tileY = mapScripts[actor.script][line] >> 2 & 0x3F;
					int dir = mapScripts[actor.script][line] & 0x3;
					// paint skips frames until the next map build finishes and clears loading.
					loading = true;
					eventRunning = false;
					GameCanvas.dialogText = null;
					// The render list is rebuilt with only the player, and the event stack is
					// cleared, so no event of the old map continues after the switch.
					enterMap(mapId, tileX, tileY, dir);
					centerViewOn(tileX, tileY, true, true);
					renderList.removeAllElements();
					lateActors.removeAllElements();
					addToRenderList(player);
					redrawFlags = 3;
					player.update();
					GameCanvas.dialogText = canvas.formatText(GameCanvas.texts[23], '|', GameCanvas.screenWidth);
					pendingEvents.removeAllElements();
					return true;
				}
				// Opcode 2 stores a 16-bit value (bits 0-15) chosen by kind (bits 16-19): the
				// unit's own var for trigger 2, otherwise the current map's state for its slot;
				// kinds 1 and 2 load the countdowns that update fires as system event 8 when they
				// reach zero.
				case 2: {
					int kind = mapScripts[actor.script][line] >> 16 & 0xF;
					int value = mapScripts[actor.script][line] & 0xFFFF;
					switch (kind) {
					case 0:
						if (actor.unit != null && actor.unit.stateBytes[7] != 0) {
							if (actor.trigger == 2)
								actor.unit.stateVars[2] = (short) value;
							else
								mapStates[stateValue(2, 0, false)][actor.unit.stateBytes[7]] = (short) value;
						}
						break;
					case 1:
						stateValue(4, value, true);
						break;
					case 2:
						stateValue(5, value, true);
						break;
					// Kind 3 stops the scan after this line, so the value stays in counters[4]
					// until the event is resumed.
					case 3:
						counters[4] = value;
						actor.line++;
						break scan;
					case 4:
						// The packed value is in seconds and shifted into milliseconds on timer
						// 12.
						Timers.shiftStart(12, -value * 1000);
						player.applyAllStats();
						break;
					default:
						break;
					}
					break;
				}
				// Opcode 3 writes a 4-bit flag to (map, slot); both fields are stored plus one, so
				// 0 means the current map or, for the slot, the event unit's slot, else slot 1 for
				// trigger 12 and slot 0 for trigger 6.
				case 3: {
					stateValue(2, 0, false);
					int mapId = (mapScripts[actor.script][line] >> 12 & 0xFF) - 1;
					int slot = (mapScripts[actor.script][line] >> 4 & 0xFF) - 1;
					int value = mapScripts[actor.script][line] & 0xF;
					if (slot == -1) {
						if (actor.unit != null)
							slot = actor.unit.stateBytes[7];
						else if (actor.trigger == 12)
							slot = 1;
						else if (actor.trigger == 6)
							slot = 0;
					}
					eventFlag(mapId, slot, value, true);
					break;
				}
				// Opcode 4 groups scene actions by kind (bits 17-19) with a 5-bit sub value and
				// two 6-bit operands.
				case 4: {
					int kind = mapScripts[actor.script][line] >> 17 & 0x7;
					int sub = mapScripts[actor.script][line] >> 12 & 0x1F;
					int valueA = mapScripts[actor.script][line] >> 6 & 0x3F;
					int valueB = mapScripts[actor.script][line] & 0x3F;
					switch (kind) {
					case 0:
						menu.openShop(valueA, sub);
						break;
					// Kind 1 pans the camera at speed sub toward tile (A, B), or toward the player
					// when both are 0; wait mode 4 finishes the line on arrival.
					case 1:
						if (valueA != -1 && valueB != -1) {
							actor.waitMode = 4;
							short[] pos = new short[2];
							if (valueA == 0 && valueB == 0) {
								pos[0] = player.stateVars[0];
								pos[1] = player.stateVars[1];
							} else {
								tileToScreen(valueA, valueB, pos);
							}
							actor.args[0] = sub;
							actor.args[1] = pos[0];
							actor.args[2] = pos[1];
							break scan;
						}
						break;
					case 2: {
						switch (sub) {
						case 0:
							scrollReverse = false;
							break;
						case 1:
							scrollReverse = true;
							break;
						default:
							break;
						}
						fadeStep = 5;
						// Operands are doubled: A = 10 gives 20-pixel top bars, and 0 keeps the
						// default fifth of the screen.
						int top = valueA << 1;
						int bottom;
						if ((bottom = valueB << 1) == 0)
							fadeMaxBottom = GameCanvas.screenHeight / 5;
						else
							fadeMaxBottom = bottom;
						if (top == 0)
							fadeMaxTop = GameCanvas.screenHeight / 5;
						else
							fadeMaxTop = top;
						actor.waitMode = 9;
						break scan;
					}
					case 3:
						mapVisited[stateValue(2, 0, false)] |= 2;
						break;
					// Kind 4 queues a trigger-1 event on script sub, attached to the first actor
					// with frames in that slot, advances this line and returns so the queued
					// event, now on top of the stack, runs first.
					case 4: {
						BattleUnit found = null;
						for (int k = 0; k < actors.size(); k++) {
							found = (BattleUnit) actors.elementAt(k);
							if (found.stateBytes[7] == sub && found.frames != null)
								break;
							found = null;
						}
						Actor added = new Actor(sub, 1, eventFlag(-1, sub, 0, false), found);
						pendingEvents.addElement(added);
						actor.line++;
						return false;
					}
					// Sub 0 stops music; otherwise track B plays unless it is already the current
					// track.
					case 5:
						if (sub == 0) {
							GameCanvas.trackIndex = -1;
							GameCanvas.stopTrack();
							break;
						}
						if (GameCanvas.trackIndex != valueB) {
							GameCanvas.trackIndex = (byte) valueB;
							canvas.playTrack();
						}
						break;
					// Sub 0 empties altActors and returns to the normal lists; sub 1 switches to
					// altActors with tint colour A.
					case 6:
						switch (sub) {
						case 0:
							altActors.removeAllElements();
							useAltList = false;
							break;
						case 1:
							useAltList = true;
							try {
								tintColor = canvas.tintColors[valueA];
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							break;
						default:
							break;
						}
						break;
					case 7:
						forceSkill = sub == 1;
						break;
					default:
						break;
					}
					break;
				}
				// Opcode 5 turns the event unit to direction bits 0-1 and, for kinds up to 50,
				// reloads its stats from row base + offset before reinserting it by depth.
				case 5: {
					int base = mapScripts[actor.script][line] >> 8 & 0x3F;
					int offset = mapScripts[actor.script][line] >> 2 & 0x3F;
					int dir = mapScripts[actor.script][line] & 0x3;
					if (actor.unit != null && actor.unit.frames != null) {
						actor.unit.setMode(dir, 0);
						if (actor.unit.kind <= 50)
							actor.unit.loadStats(offset + base);
						addToRenderList(actor.unit);
					}
					break;
				}
				// Opcode 6 changes player state; amount is stored biased by 63, so packed 70 gives
				// 7 and packed 0 gives -63.
				case 6: {
					int kind = mapScripts[actor.script][line] >> 16 & 0xF;
					int amount = (mapScripts[actor.script][line] >> 9 & 0x7F) - 63;
					int value = mapScripts[actor.script][line] & 0x1FF;
					switch (kind) {
					case 0:
						player.addStat(amount * value, 10);
						break;
					case 1:
					// Kinds 1-3 add item value once per unit of amount, so a negative amount adds
					// nothing.
					case 2:
					case 3:
						for (int k = 0; k < amount; k++)
							player.addItem(value, 0);
						break;
					case 4:
						player.addStat(amount * value, 4);
						break;
					case 6:
						player.addStat(amount, value + 5);
						break;
					case 7:
						player.addStat(amount, 11);
						break;
					// Kind 9 hands out the quick-slot entry selected by amount, then item value.
					case 9:
						player.giveItem(Player.quickSlots[amount][0], Player.quickSlots[amount][1], true);
						player.giveItem(value, 0, true);
						break;
					case 11:
						player.applyPreset(amount);
						break;
					case 12:
						player.equipQuickSlot(value, amount);
						break;
					case 13:
						player.addStat(amount * value, 15);
						break;
					default:
						break;
					}
					break;
				}
				// Opcode 7 adjusts a unit picked by type (bits 10-16, stored plus one): 1 means
				// the player, other types search the event unit first, then actors; action is bits
				// 7-9 and amount bits 0-6.
				case 7: {
					int unitType = (mapScripts[actor.script][line] >> 10 & 0x7F) - 1;
					int action = mapScripts[actor.script][line] >> 7 & 0x7;
					int amount = mapScripts[actor.script][line] & 0x7F;
					if (unitType != -1) {
						BattleUnit target = null;
						if (unitType == 0)
							target = player;
						else if (actor.unit != null) {
							if (actor.unit.kind == unitType)
								target = actor.unit;
							else
								for (int k = 0; k < actors.size(); k++) {
									target = (BattleUnit) actors.elementAt(k);
									if (target.kind == unitType)
										break;
									target = null;
								}
						}
						if (target != null)
							if (action == 0)
								target.stateBytes[BattleUnit.HP_THRESHOLD] = 0;
							else if (action == 1)
								target.stateBytes[BattleUnit.HP_THRESHOLD] = (byte) amount;
							else if (action == 2) {
								if (target == player)
									player.restoreStat(amount * player.getStat(19), 0, true);
								else
									target.stats[0] = amount * target.stats[16] / 100;
							} else if (action == 3) {
								if (target == player)
									player.restoreStat(amount * player.getStat(20) / 100, 1, true);
							} else if (action == 4) {
								if (target != player)
									target.stats[1] = target.stats[1] + amount * target.stats[1] / 100;
							} else if (action == 5 && target != player)
								target.stats[3] = target.stats[3] + amount * target.stats[3] / 100;
					}
					break;
				}
				// Opcode 8 sets the flag of (map, slot), stored plus one like opcode 3, with a
				// 5-bit value; 0 leaves the flag as is. On the current map, units in that slot are
				// killed and made inactive in whichever list is active.
				case 8: {
					int self = stateValue(2, 0, false);
					int mapId = (mapScripts[actor.script][line] >> 12 & 0xFF) - 1;
					int slot = (mapScripts[actor.script][line] >> 5 & 0x7F) - 1;
					int value = mapScripts[actor.script][line] & 0x1F;
					if (mapId == -1)
						mapId = self;
					if (slot == -1)
						slot = actor.unit.stateBytes[7];
					if (mapFlags[mapId] != null) {
						if (value > 0)
							mapFlags[mapId][slot] = (byte) value;
						if (mapId == self)
							if (useAltList)
								for (int k = 0; k < altActors.size(); k++) {
									BattleUnit unit;
									if ((unit = (BattleUnit) altActors.elementAt(k)).stateBytes[7] == slot) {
										unit.kill();
										unit.inactive = true;
									}
								}
							else
								for (int k = 0; k < actors.size(); k++) {
									BattleUnit unit;
									if ((unit = (BattleUnit) actors.elementAt(k)).stateBytes[7] == slot) {
										unit.kill();
										unit.inactive = true;
									}
								}
					}
					break;
				}
				// Opcode 9 drives units by slot (bits 15-19, 0 for the player); every kind except
				// 6 needs that unit to exist.
				case 9: {
					int slot = mapScripts[actor.script][line] >> 15 & 0x1F;
					int kind = mapScripts[actor.script][line] >> 12 & 0x7;
					int valueA = mapScripts[actor.script][line] >> 6 & 0x3F;
					int valueB = mapScripts[actor.script][line] & 0x3F;
					BattleUnit target = null;
					if (slot == 0)
						target = player;
					else if (useAltList) {
						for (int k = 0; k < altActors.size(); k++) {
							target = (BattleUnit) altActors.elementAt(k);
							if (target.stateBytes[7] == slot)
								break;
							target = null;
						}
					} else {
						for (int k = 0; k < actors.size(); k++) {
							target = (BattleUnit) actors.elementAt(k);
							if (target.stateBytes[7] == slot)
								break;
							target = null;
						}
					}
					if (kind != 6 && target == null)
						break;
					switch (kind) {
					// Kind 0 stores destination tile (A, B) and collects the unit in actor.units;
					// the list survives only across consecutive opcode 9 lines.
					case 0:
						target.stateBytes[14] = (byte) valueA;
						target.stateBytes[15] = (byte) valueB;
						actor.units.addElement(target);
						break;
					// Kind 1 plans a path for every collected unit from its tile in
					// stateBytes[0..1] to the stored destination, blocking tiles of other drawn
					// units, then waits in mode 6 until all have arrived.
					case 1: {
						Vector paths = new Vector();
						for (int k = 0; k < actor.units.size(); k++) {
							BattleUnit walker = (BattleUnit) actor.units.elementAt(k);
							paths.removeAllElements();
							for (int m = 0; m < renderList.size(); m++) {
								BattleUnit other;
								if ((other = (BattleUnit) renderList.elementAt(m)) != walker && other.frames != null) {
									byte[] pos;
									(pos = new byte[2])[0] = other.stateBytes[0];
									pos[1] = other.stateBytes[1];
									paths.addElement(pos);
								}
							}
							if (walker.kind <= 50 && walker.kind != 40)
								walker.relocate();
							walker.moveTo(walker.stateBytes[0], walker.stateBytes[1], true);
							walker.path = new PathFinder(walker, paths, walker.stateBytes[0], walker.stateBytes[1], walker.stateBytes[14], walker.stateBytes[15], pathDirections, mapTiles).path;
							walker.pathIndex = 0;
							walker.pathStep = 0;
							walker.facing = -1;
						}
						actor.waitMode = 6;
						break scan;
					}
					// Kind 4 sets the unit's resting facing to A and its animation to A + 2B
					// (facing 1 with B = 2 gives 5) and collects it for a kind-5 wait.
					case 4:
						target.stateBytes[8] = (byte) valueA;
						target.stateVars[5] = (short) (valueA + 2 * valueB);
						actor.units.addElement(target);
						break;
					case 5:
						actor.waitMode = 7;
						break scan;
					// Kind 6 plays the overlay of unit sprite slot, sequence A, B times; wait mode
					// 8 counts repeats in args[3].
					case 6:
						actor.args[0] = slot;
						actor.args[1] = valueA;
						actor.args[2] = valueB;
						actor.args[3] = 0;
						actor.waitMode = 8;
						break scan;
					case 7:
						player.releaseAllStats();
						break;
					default:
						break;
					}
					break;
				}
				// Opcode 10 has kind in bits 16-19, sub in bits 11-15, A in bits 5-10 and B in
				// bits 0-4.
				case 10: {
					int kind = mapScripts[actor.script][line] >> 16 & 0xF;
					int sub = mapScripts[actor.script][line] >> 11 & 0x1F;
					int valueA = mapScripts[actor.script][line] >> 5 & 0x3F;
					int valueB = mapScripts[actor.script][line] & 0x1F;
					switch (kind) {
					case 0: {
						// Kind 0 finds the unit sprite whose type field (spriteData bits 4-9)
						// equals A and gives the event unit its sequence sub as an overlay; an
						// out-of-range sub removes the overlay.
						short spriteId = 0;
						for (int k = 0; k < tileIds[1].length; k++)
							if ((canvas.spriteData[tileIds[1][k]] >> 4 & 0x3f) == valueA) {
								spriteId = tileIds[1][k];
								break;
							}
						int info = canvas.spriteData[spriteId];
						if (actor.unit != null)
							if (sub < canvas.spriteSequences[spriteId].length) {
								actor.unit.overlay = canvas.spriteSequences[spriteId][sub];
								actor.unit.overlayMeta = info;
							} else {
								actor.unit.overlay = null;
								actor.unit.overlayMeta = 0;
							}
						break;
					}
					case 1:
						// Kinds 1-3 set bit sub + B*32 in table kind - 1, so sub 4 with B 2
						// addresses bit 68.
						saveData.setBit(sub + (valueB << 5), kind - 1, valueA, 0);
						break;
					case 2:
						saveData.setBit(sub + (valueB << 5), kind - 1, valueA, 0);
						break;
					case 3:
						saveData.setBit(sub + (valueB << 5), kind - 1, valueA, 0);
						break;
					// Kind 6 stops play by setting resetPending, then records achievements: slot k
					// + 7 when exactly one unlocked flag is set, slot 6 when not confirmed; they
					// are saved only if one was recorded.
					case 6: {
						resetPending = true;
						int count = 0;
						int flag = 0;
						for (int k = 0; k < GameMenu.unlockedFlags.length; k++)
							if (GameMenu.unlockedFlags[k])
								count++;
						if (count == 1) {
							for (int k = 0; k < GameMenu.unlockedFlags.length; k++)
								if (GameMenu.unlockedFlags[k]) {
									GameMenu.achievements[k + 7] = true;
									break;
								}
							flag = 1;
						}
						if (!GameMenu.confirmed) {
							flag = 1;
							GameMenu.achievements[6] = true;
						}
						if (flag != 0)
							saveCollectedFlags();
						break;
					}
					// Kinds 10-12 wait for key sub (1-based) under gate A: 10 only registers it,
					// 11 parks in wait mode 10 until it is pressed, and 12 presses and releases
					// the key itself.
					case 10:
						if (sub > 0)
							setFlagsForAction(sub, valueA, valueB);
						break;
					case 11:
						if (sub > 0)
							setFlagsForAction(sub, valueA, valueB);
						actor.waitMode = 10;
						break scan;
					case 12:
						if (sub > 0)
							setFlagsForAction(sub, valueA, valueB);
						pendingKeyMask = 0;
						skipInput = true;
						canvas.keyPressed(GameCanvas.keyCodeFor(sub - 1));
						canvas.keyReleased(GameCanvas.keyCodeFor(sub - 1));
						// Writing the current mode back stores it in lastMode, which wait mode 11
						// hands to handleInputMode.
						stateValue(0, stateValue(0, 0, false), true);
						actor.waitMode = 11;
						break scan;
					case 13:
						spellMode = sub == 1;
						break;
					default:
						break;
					}
					break;
				}
				// Opcode 11 kind 0 asks a yes/no question with text index in bits 5-11; kind 2
				// advances this line, then queues trigger 9 when bit 1 of mapVisited for that map
				// is set, else trigger 10.
				case 11: {
					int kind = mapScripts[actor.script][line] >> 12 & 0x7;
					int mapId = mapScripts[actor.script][line] >> 5 & 0x7F;
					if (kind == 0) {
						canvas.dialogChoice = 0;
						actor.args[0] = mapId;
						actor.waitMode = 2;
						return false;
					}
					if (kind == 2) {
						actor.line++;
						if ((mapVisited[mapId] >> 1 & 0x1) == 1) {
							Actor added = new Actor(actor.script, 9, actor.flag, actor.unit);
							pendingEvents.addElement(added);
							return false;
						}
						Actor added = new Actor(actor.script, 10, actor.flag, actor.unit);
						pendingEvents.addElement(added);
						return false;
					}
					break;
				}
				// Opcode 12 asks for a number with text index in bits 14-19; wait mode 3 queues a
				// trigger-11 branch whose flag includes the answer.
				case 12:
					canvas.dialogChoice = 0;
					actor.args[0] = mapScripts[actor.script][line] >> 14 & 0x3F;
					actor.waitMode = 3;
					return false;
				// Opcode 13 acts on units of type id (bits 14-19): kind 0 spawns at tile (A, B),
				// kinds 1 and 2 act on the newest unit spawned this way (spawn kind 2) with that
				// sprite, and kind 3 resets the event unit.
				case 13: {
					int typeId = mapScripts[actor.script][line] >> 14 & 0x3F;
					int kind = mapScripts[actor.script][line] >> 12 & 0x3;
					int valueA = mapScripts[actor.script][line] >> 6 & 0x3F;
					int valueB = mapScripts[actor.script][line] & 0x3F;
					switch (kind) {
					case 0: {
						short spriteId = 0;
						for (int k = 0; k < tileIds[1].length; k++)
							if ((canvas.spriteData[tileIds[1][k]] >> 4 & 0x3f) == typeId) {
								spriteId = tileIds[1][k];
								break;
							}
						BattleUnit unit;
						// Sprite types below 50 become plain units; others become Chaser.
						if ((canvas.spriteData[spriteId] >> 4 & 0x3F) < 50)
							unit = new BattleUnit(this, 0, 0);
						else
							unit = new Chaser(this, 0, 0);
						stateValue(2, 0, false);
						unit.spawnAt(valueA, valueB, spriteId, 0, 2);
						if (useAltList)
							altActors.addElement(unit);
						else
							actors.addElement(unit);
						addToRenderList(unit);
						break;
					}
					case 1: {
						BattleUnit unit = null;
						short spriteId = 0;
						for (int k = 0; k < tileIds[1].length; k++)
							if ((canvas.spriteData[tileIds[1][k]] >> 4 & 0x3f) == typeId) {
								spriteId = tileIds[1][k];
								break;
							}
						if (useAltList) {
							for (int k = altActors.size() - 1; k >= 0; k--) {
								unit = (BattleUnit) altActors.elementAt(k);
								if (unit.stateBytes[11] == 2 && unit.frameMeta == canvas.spriteData[spriteId])
									break;
								unit = null;
							}
						} else {
							for (int k = actors.size() - 1; k >= 0; k--) {
								unit = (BattleUnit) actors.elementAt(k);
								if (unit.stateBytes[11] == 2 && unit.frameMeta == canvas.spriteData[spriteId])
									break;
								unit = null;
							}
						}
						if (unit != null)
							unit.loadStats(valueB + valueA);
						break;
					}
					case 2: {
						BattleUnit unit = null;
						short spriteId = 0;
						for (int k = 0; k < tileIds[1].length; k++)
							if ((canvas.spriteData[tileIds[1][k]] >> 4 & 0x3f) == typeId) {
								spriteId = tileIds[1][k];
								break;
							}
						if (useAltList) {
							for (int k = altActors.size() - 1; k >= 0; k--) {
								unit = (BattleUnit) altActors.elementAt(k);
								if (unit.stateBytes[11] == 2 && unit.frameMeta == canvas.spriteData[spriteId])
									break;
								unit = null;
							}
						} else {
							for (int k = actors.size() - 1; k >= 0; k--) {
								unit = (BattleUnit) actors.elementAt(k);
								if (unit.stateBytes[11] == 2 && unit.frameMeta == canvas.spriteData[spriteId])
									break;
								unit = null;
							}
						}
						if (unit != null) {
							// Kind 2 gives the unit slot B, so later opcodes can find it, and
							// animation mode A.
							unit.stateBytes[7] = (byte) valueB;
							unit.setMode(valueA, 0);
							addToRenderList(unit);
						}
						break;
					}
					case 3:
						actor.unit.reset();
						break;
					default:
						break;
					}
					break;
				}
				// Opcode 14 rewrites one layer of tile (X, Y): X in bits 14-19, Y in bits 8-13,
				// layer in bits 6-7; layer 3 is ignored. The low six bits, cut by the layer's
				// mask, replace that field.
				case 14: {
					int tileX = mapScripts[actor.script][line] >> 14 & 0x3F;
					int tileY = mapScripts[actor.script][line] >> 8 & 0x3F;
					int layer = mapScripts[actor.script][line] >> 6 & 0x3;
					int value = (mapScripts[actor.script][line] & 0x3F) - 1;
					if (layer != 3) {
						int bits = value + 1;
						int mask;
						if (layer >= 0 && layer <= 4 && (mask = this.tileMasks[layer]) != 0) {
							byte shift = this.tileShifts[layer + 1];
							if (tileX >= 0 && tileY >= 0 && tileY < this.mapTiles.length && tileX < this.mapTiles[tileY].length) {
								int masked = bits & mask;
								// The old field is cleared before the new bits are ORed in; with
								// mask 0xF and shift 8, value 5 turns bits 8-11 into 0101 and
								// leaves other layers alone.
								this.mapTiles[tileY][tileX] &= ~(mask << shift);
								this.mapTiles[tileY][tileX] |= masked << shift;
							}
						}
					}
					break;
				}
				default:
					break;
				}
				// Only opcode 9 lines keep the collected units, so a gather-then-act sequence must
				// be consecutive.
				if (op != 9)
					actor.units.removeAllElements();
			}
			line++;
			actor.line = line;
		}
		// When the script ran to its end, the event is dropped; eventRunning clears once no events
		// remain.
		if (actor.line == mapScripts[actor.script].length) {
			pendingEvents.removeElement(actor);
			player.update();
			actor.units.removeAllElements();
			if (pendingEvents.size() == 0)
				eventRunning = false;
		}
		return stop;
	}

	/**
	 * Opens an input gate for 1-based key: bit key - 1 joins pendingKeyMask, so key 3 sets bit 2.
	 * In mode 0, action 0-3 clears allowA, allowB, allowC or allowAll until handleInputMode finds
	 * the matching player state; any other mode clears lastAction.
	 */
	private void setFlagsForAction(int key, int mode, int action) {
		pendingKeyMask |= 1 << key - 1;
		if (mode == 0) {
			lastAction = (byte) action;
			if (action == 0) {
				allowA = false;
				allowB = true;
				allowC = true;
				allowAll = true;
				return;
			}
			if (action == 1) {
				allowA = true;
				allowB = false;
				allowC = true;
				allowAll = true;
				return;
			}
			if (action == 2) {
				allowA = true;
				allowB = true;
				allowAll = true;
				allowC = false;
				return;
			}
			if (action == 3) {
				allowA = true;
				allowB = true;
				allowC = true;
				allowAll = false;
				return;
			}
		} else {
			lastAction = -1;
		}
	}

	/**
	 * Reports whether any line of the script matches type and condition; only trigger types 1 and
	 * 4 qualify, and a flag of 16 or more (no event) always gives false.
	 */
	public static boolean hasTrigger(int[] script, int type, int cond) {
		if (script != null && cond < 16) {
			boolean found = false;
			for (int k = 0; k < script.length; k++) {
				int required;
				if ((script[k] >> 28 & 0xF) == type && ((required = script[k] >> 24 & 0xF) == 0 || required == cond) && (type == 4 || type == 1)) {
					found = true;
					break;
				}
			}
			return found;
		}
		return false;
	}

	/**
	 * Loads a map, sets tile sizes and mode for a first visit, revisit or restore, and spawns
	 * layer units; returns false, showing an error with the map id and setting resetPending, when
	 * loading fails.
	 */
	private boolean enterMap(int mapId, int tileX, int tileY, int dir) {
		if (!canvas.loadMap(mapId, this)) {
			String[] args = { new StringBuffer().append("").append(mapId).toString() };
			canvas.showMessage(GameCanvas.formatMessage(GameCanvas.texts[9], args), null, 1, 8);
			resetPending = true;
			return false;
		}
		// Collision tiles keep a 24-pixel scale: projection 2 with 44-pixel drawn tiles gives
		// 44*24/44 = 24; projection 5 uses the drawn width, and other values take width and height
		// separately.
		switch (tileShifts[0]) {
		case 2:
			tileSize[0] = tileSize[1] = (byte) (tileShifts[10] * 24 / 44);
			break;
		case 3:
			tileSize[0] = tileSize[1] = (byte) (tileShifts[10] * 24 / 42);
			break;
		case 4:
			tileSize[0] = tileSize[1] = (byte) (tileShifts[10] * 24 / 33);
			break;
		case 5:
			tileSize[0] = tileSize[1] = tileShifts[10];
			break;
		default:
			tileSize[0] = tileShifts[10];
			tileSize[1] = tileShifts[11];
			break;
		}
		// Writing the map id clears nothing else, but counters[2] is zeroed to stop both
		// countdowns on every map change.
		stateValue(2, mapId, true);
		counters[2] = 0;
		// Ceiling division: 240 pixels over 24-pixel tiles gives 10 columns, 250 gives 11.
		visibleCols = GameCanvas.screenWidth / tileSize[0] + (GameCanvas.screenWidth % tileSize[0] == 0 ? 0 : 1);
		visibleRows = GameCanvas.screenHeight / tileSize[1] + (GameCanvas.screenHeight % tileSize[1] == 0 ? 0 : 1);
		if (tileIds[1].length > 0) {
			short spriteId = tileIds[1][0];
			// A negative tileX (the load path) keeps the player's saved position and only
			// reapplies the map's player sprite.
			if (tileX >= 0) {
				player.spawnAt(tileX, tileY, spriteId, 0, 2);
			} else {
				player.frames = canvas.spriteSequences[spriteId];
				player.frameMeta = canvas.spriteData[spriteId];
				player.applySprite();
			}
			player.setMode(dir, 0);
		}
		player.stopMoving();
		actors.removeAllElements();
		effects.removeAllElements();
		items.removeAllElements();
		messageBox.clear();
		// A fresh entry chooses mode 2 (first visit, running trigger-0 scripts) or mode 1
		// (revisit); a restore from a save goes to mode 3 and skips spawning, since loadGame
		// recreates units.
		if (firstLoad) {
			if (mapVisited[mapId] == 0) {
				mapVisited[mapId] |= 1;
				if (mapFlags[mapId] == null) {
					// Tables hold one slot per script and start at 1, the default flag value.
					mapFlags[mapId] = new byte[mapScripts.length];
					mapBytes[mapId] = new byte[mapScripts.length];
					if (mapStates[mapId] == null)
						mapStates[mapId] = new short[mapScripts.length];
					for (int k = 0; k < mapFlags[mapId].length; k++)
						mapFlags[mapId][k] = 1;
				}
				if (retainState) {
					stateValue(0, 0, true);
				} else {
					stateValue(0, 2, true);
					phase = 0;
				}
			} else if (retainState) {
				stateValue(0, 0, true);
			} else {
				stateValue(0, 1, true);
				phase = 0;
			}
			for (int row = 0; row < mapTiles.length; row++) {
				for (int col = 0; col < mapTiles[row].length; col++) {
					// Each tile may carry a unit sprite (1-based into tileIds[1]) and a marker
					// slot; a unit takes the marker value as its slot.
					int unitIndex = mapTiles[row][col] >> tileShifts[3] & tileMasks[2];
					int markerIndex = mapTiles[row][col] >> tileShifts[4] & tileMasks[3];
					if (unitIndex > 0 || markerIndex > 0) {
						if (unitIndex > 0) {
							short spriteId = tileIds[1][unitIndex - 1];
							BattleUnit unit;
							if ((canvas.spriteData[spriteId] >> 4 & 0x3F) < 50)
								unit = new BattleUnit(this, 0, 0);
							else
								unit = new Chaser(this, 0, 0);
							unit.spawnAt(col, row, spriteId, markerIndex, 2);
							actors.addElement(unit);
							addToRenderList(unit);
						}
						if (markerIndex > 0) {
							BattleUnit marker;
							(marker = new BattleUnit(this, 0, 0)).spawnAt(col, row, -1, markerIndex, 3);
							actors.addElement(marker);
						}
					}
				}
			}
		} else {
			stateValue(0, 3, true);
		}
		// Restored so the next enterMap after a load spawns normally.
		firstLoad = true;
		for (int k = 0; k < GameCanvas.mapGroups.length; k++) {
			for (int m = 0; m < GameCanvas.mapGroups[k].length && GameCanvas.mapGroups[k][m] != stateValue(2, 0, false); m++) {}
		}
		pendingText = null;
		return true;
	}

	/**
	 * Walks items from the end so removeElementAt does not skip the next entry. Overlapping items
	 * with stateVars[5] of 255 are collected; kind 9 items add to stat 15, doubled while buff
	 * timer 2 runs, others go to inventory.
	 */
	public final void pickUpItems(BattleUnit unit, short[] box) {
		for (int k = items.size() - 1; k >= 0; k--) {
			BattleUnit item;
			if ((item = (BattleUnit) items.elementAt(k)) != unit && item.frames != null && item.stateVars[5] == 255 && item.overlaps(box)) {
				int itemId = item.stateBytes[5];
				// Item ids are stored in a signed byte; -56 becomes 200.
				if (item.stateBytes[5] < 0)
					itemId = item.stateBytes[5] + 256;
				if (player.itemKind(itemId) == 9) {
					int amount = player.getItemField(itemId, 7, null) * (Player.buffTimers[2][0] != 0L ? 2 : 1);
					player.addStat(amount, 15);
					String[] name = { "" };
					player.getItemField(itemId, 0, name);
					messageBox.pushLine(new StringBuffer().append(GameCanvas.getLine(GameCanvas.texts[19], 8)).append(amount).append(name[0]).toString());
					item.kill();
					items.removeElementAt(k);
				} else if (player.addItem(itemId, 0) != -1) {
					String[] name = { "" };
					player.getItemField(itemId, 0, name);
					messageBox.pushLine(new StringBuffer().append(GameCanvas.getLine(GameCanvas.texts[19], 8)).append(name[0]).toString());
					item.kill();
					items.removeElementAt(k);
				} else {
					((Trap) item).armed = false;
					messageBox.show(GameCanvas.getLine(GameCanvas.texts[16], 8));
				}
			}
		}
	}

	/**
	 * Same as moveUnit; returns the unit when it was blocked.
	 */
	public final BattleUnit tryMove(BattleUnit unit, int distance, int dir) {
		return moveUnit(unit, distance, dir);
	}

	// 让单位贴合脚下的斜坡
	public final BattleUnit snapToSlope(BattleUnit unit) {
		// Probes the foot pixel (y + half tile - 1) at x, x - 1 and x + 1 and moves the unit onto
		// the first slope surface found; returns the unit only when it already stands on it.
		// Rising example with 24-pixel tiles, step width 1, segment 1, offsets (5, 10): step
		// height is 24 % 24 = 0 and delta is 24 - 5 - 10 - 1 = 8, so the unit moves 8 pixels down.
		BattleUnit landed = null;
		if (isSlope(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2 - 1)) {
			int offsetX = unit.stateVars[0] % tileSize[0];
			int offsetY = (unit.stateVars[1] + tileSize[1] / 2 - 1) % tileSize[1];
			int slope;
			int stepWidth = (slope = slopeInfo(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2 - 1)) >> 8 & 0xF;
			int segment = slope >> 4 & 0xF;
			int stepHeight = tileSize[0] / stepWidth % tileSize[0];
			int delta;
			if (slopeRises(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2 - 1))
				delta = tileSize[1] - offsetX / stepWidth - (offsetY + stepHeight * (segment - 1)) - 1;
			else
				delta = offsetX / stepWidth - (offsetY - stepHeight * (segment - 1));
			if (delta != 0)
				unit.setPosition(unit.stateVars[0], (short) (unit.stateVars[1] + delta));
			else
				landed = unit;
		} else if (isSlope(unit.stateVars[0] - 1, unit.stateVars[1] + tileSize[1] / 2 - 1)) {
			int offsetX = (unit.stateVars[0] - 1) % tileSize[0];
			int offsetY = (unit.stateVars[1] + tileSize[1] / 2 - 1) % tileSize[1];
			int slope;
			int stepWidth = (slope = slopeInfo(unit.stateVars[0] - 1, unit.stateVars[1] + tileSize[1] / 2 - 1)) >> 8 & 0xF;
			int segment = slope >> 4 & 0xF;
			int stepHeight = tileSize[0] / stepWidth % tileSize[0];
			int delta;
			if (slopeRises(unit.stateVars[0] - 1, unit.stateVars[1] + tileSize[1] / 2 - 1))
				delta = tileSize[1] - offsetX / stepWidth - (offsetY + stepHeight * (segment - 1)) - 1;
			else
				delta = offsetX / stepWidth - (offsetY - stepHeight * (segment - 1));
			if (delta != 0)
				unit.setPosition((short) (unit.stateVars[0] - 1), (short) (unit.stateVars[1] + delta));
			else
				landed = unit;
		} else if (isSlope(unit.stateVars[0] + 1, unit.stateVars[1] + tileSize[1] / 2 - 1)) {
			int offsetX = (unit.stateVars[0] + 1) % tileSize[0];
			int offsetY = (unit.stateVars[1] + tileSize[1] / 2 - 1) % tileSize[1];
			int slope;
			int stepWidth = (slope = slopeInfo(unit.stateVars[0] + 1, unit.stateVars[1] + tileSize[1] / 2 - 1)) >> 8 & 0xF;
			int segment = slope >> 4 & 0xF;
			int stepHeight = tileSize[0] / stepWidth % tileSize[0];
			int delta;
			if (slopeRises(unit.stateVars[0] + 1, unit.stateVars[1] + tileSize[1] / 2 - 1))
				delta = tileSize[1] - offsetX / stepWidth - (offsetY + stepHeight * (segment - 1)) - 1;
			else
				delta = offsetX / stepWidth - (offsetY - stepHeight * (segment - 1));
			if (delta != 0)
				unit.setPosition((short) (unit.stateVars[0] + 1), (short) (unit.stateVars[1] + delta));
			else
				landed = unit;
		}
		return landed;
	}

	// 按方向(0右 1左 2上 3下)逐像素移动单位，被阻挡时返回该单位
	public final BattleUnit moveUnit(BattleUnit unit, int distance, int dir) {
		// Moves one pixel per step for distance steps; returns the unit when any step was blocked,
		// otherwise null. free is never reset, so once blocked the remaining steps follow only the
		// blocked-branch rules.
		BattleUnit stopped = null;
		int free = 1;
		switch (dir) {
		case 0: {
			// Rows covered by the body: with 24-pixel tiles, y = 100 and height 30 give rows (100
			// - 30 + 12) / 24 = 3 to (100 + 11) / 24 = 4.
			int top = (unit.stateVars[1] - unit.height + tileSize[1] / 2) / tileSize[1];
			int bottom = (unit.stateVars[1] + tileSize[1] / 2 - 1) / tileSize[1];
			for (int step = 1; step <= distance; step++) {
				// Column just past the leading edge after one more pixel.
				int col = (unit.stateVars[0] + unit.width / 2 - 1 + 1) / tileSize[0];
				for (int row = top; row <= bottom; row++) {
					if (!isPassable(col, row, false)) {
						free = 0;
						break;
					}
				}
				if (free != 0) {
					// Walking onto a slope changes y by one pixel whenever x crosses a step
					// boundary: up on rising slopes, down on falling ones; the first pixel of a
					// segment-1 rising tile stays level.
					if (isSlope(unit.stateVars[0] + 1, unit.stateVars[1] + tileSize[1] / 2 - 1)) {
						int offsetX = (unit.stateVars[0] + 1) % tileSize[0];
						int slope;
						int stepWidth = (slope = slopeInfo(unit.stateVars[0] + 1, unit.stateVars[1] + tileSize[1] / 2 - 1)) >> 8 & 0xF;
						int segment = slope >> 4 & 0xF;
						int dy;
						if (slopeRises(unit.stateVars[0] + 1, unit.stateVars[1] + tileSize[1] / 2 - 1)) {
							if (offsetX != 0 || segment != 1)
								dy = offsetX % stepWidth == 0 ? -1 : 0;
							else
								dy = 0;
						} else {
							dy = offsetX % stepWidth == 0 ? 1 : 0;
						}
						unit.setPosition((short) (unit.stateVars[0] + 1), (short) (unit.stateVars[1] + dy));
					} else if (isSlope(unit.stateVars[0] + 1, unit.stateVars[1] + tileSize[1] / 2)) {
						int offsetX = (unit.stateVars[0] + 1) % tileSize[0];
						int slope;
						int stepWidth = (slope = slopeInfo(unit.stateVars[0] + 1, unit.stateVars[1] + tileSize[1] / 2)) >> 8 & 0xF;
						int segment = slope >> 4 & 0xF;
						int dy;
						if (slopeRises(unit.stateVars[0] + 1, unit.stateVars[1] + tileSize[1] / 2)) {
							if (offsetX != 0 || segment != 1)
								dy = offsetX % stepWidth == 0 ? -1 : 0;
							else
								dy = 0;
						} else {
							dy = offsetX % stepWidth == 0 ? 1 : 0;
						}
						unit.setPosition((short) (unit.stateVars[0] + 1), (short) (unit.stateVars[1] + dy));
					} else {
						unit.setPosition((short) (unit.stateVars[0] + 1), unit.stateVars[1]);
					}
				} else {
					// A solid column with no slope at the foot ahead stops the unit; if it is
					// standing on a slope, it is nudged to the tile edge first.
					if (!isSlope(unit.stateVars[0] + 1, unit.stateVars[1] + tileSize[1] / 2 - 1)) {
						int dx;
						int dy;
						if (isSlope(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2 - 1)) {
							int nextX = (unit.stateVars[0] + 1) % tileSize[0];
							dx = distance - (unit.stateVars[0] + distance) % tileSize[0];
							int slope;
							int stepWidth = (slope = slopeInfo(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2 - 1)) >> 8 & 0xF;
							if (slopeRises(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2 - 1))
								dy = nextX % stepWidth == 0 ? -1 : 0;
							else
								dy = nextX % stepWidth == 0 ? 1 : 0;
						} else {
							dx = 0;
							dy = 0;
						}
						unit.setPosition((short) (unit.stateVars[0] + dx), (short) (unit.stateVars[1] + dy));
						stopped = unit;
						break;
					}
					// The solid tile ahead is a slope, so the unit climbs it like a free step.
					int offsetX = (unit.stateVars[0] + 1) % tileSize[0];
					int slope;
					int stepWidth = (slope = slopeInfo(unit.stateVars[0] + 1, unit.stateVars[1] + tileSize[1] / 2 - 1)) >> 8 & 0xF;
					int segment = slope >> 4 & 0xF;
					int dy;
					if (slopeRises(unit.stateVars[0] + 1, unit.stateVars[1] + tileSize[1] / 2 - 1)) {
						if (offsetX != 0 || segment != 1)
							dy = offsetX % stepWidth == 0 ? -1 : 0;
						else
							dy = 0;
					} else {
						if ((offsetX != 0 || segment != 1) && offsetX % stepWidth == 0)
							dy = 1;
						else
							dy = 0;
					}
					unit.setPosition((short) (unit.stateVars[0] + 1), (short) (unit.stateVars[1] + dy));
				}
			}
			if (free == 0)
				stopped = unit;
			break;
		}
		case 1: {
			int top = (unit.stateVars[1] - unit.height + tileSize[1] / 2) / tileSize[1];
			int bottom = (unit.stateVars[1] + tileSize[1] / 2 - 1) / tileSize[1];
			for (int step = 1; step <= distance; step++) {
				// Column just left of the trailing edge, found by rounding up and subtracting one
				// so exact tile edges are handled.
				int col = (unit.stateVars[0] - unit.width / 2 + tileSize[0] - 1) / tileSize[0] - 1;
				for (int row = top; row <= bottom; row++) {
					if (!isPassable(col, row, false)) {
						free = 0;
						break;
					}
				}
				if (free != 0) {
					if (isSlope(unit.stateVars[0] - 1, unit.stateVars[1] + tileSize[1] / 2 - 1)) {
						int offsetX = (unit.stateVars[0] - 1) % tileSize[0];
						int slope;
						int stepWidth = (slope = slopeInfo(unit.stateVars[0] - 1, unit.stateVars[1] + tileSize[1] / 2 - 1)) >> 8 & 0xF;
						int segment = slope >> 4 & 0xF;
						int dy;
						// Leftward on a rising slope drops one pixel at each step boundary,
						// mirroring the rightward climb.
						if (slopeRises(unit.stateVars[0] - 1, unit.stateVars[1] + tileSize[1] / 2 - 1))
							dy = (offsetX + 1) % stepWidth == 0 ? 1 : 0;
						else
							dy = offsetX == tileSize[0] - 1 && segment == stepWidth || (offsetX + 1) % stepWidth != 0 ? 0 : -1;
						unit.setPosition((short) (unit.stateVars[0] - 1), (short) (unit.stateVars[1] + dy));
					} else if (isSlope(unit.stateVars[0] - 1, unit.stateVars[1] + tileSize[1] / 2)) {
						int offsetX = (unit.stateVars[0] - 1) % tileSize[0];
						int slope;
						int stepWidth = (slope = slopeInfo(unit.stateVars[0] - 1, unit.stateVars[1] + tileSize[1] / 2)) >> 8 & 0xF;
						int dy;
						if (slopeRises(unit.stateVars[0] - 1, unit.stateVars[1] + tileSize[1] / 2))
							dy = (offsetX + 1) % stepWidth == 0 ? 1 : 0;
						else
							dy = -1;
						unit.setPosition((short) (unit.stateVars[0] - 1), (short) (unit.stateVars[1] + dy));
					} else if (isSlope(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2 - 1)) {
						int offsetX = unit.stateVars[0] % tileSize[0];
						int slope;
						int stepWidth = (slope = slopeInfo(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2 - 1)) >> 8 & 0xF;
						int segment = slope >> 4 & 0xF;
						int dy;
						if (slopeRises(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2 - 1))
							dy = offsetX == 0 && segment != 1 && offsetX % stepWidth == 0 ? -1 : 0;
						else
							dy = -1;
						unit.setPosition((short) (unit.stateVars[0] - 1), (short) (unit.stateVars[1] + dy));
					} else {
						unit.setPosition((short) (unit.stateVars[0] - 1), unit.stateVars[1]);
					}
				} else {
					if (!isSlope(unit.stateVars[0] - 1, unit.stateVars[1] + tileSize[1] / 2 - 1)) {
						int dx;
						int dy;
						if (isSlope(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2 - 1)) {
							int nextX = (unit.stateVars[0] - 1) % tileSize[0];
							dx = distance - (unit.stateVars[0] + distance) % tileSize[0];
							int slope;
							int stepWidth = (slope = slopeInfo(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2 - 1)) >> 8 & 0xF;
							if (slopeRises(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2 - 1))
								dy = nextX % stepWidth == 0 ? -1 : 0;
							else
								dy = (nextX + 1) % stepWidth == 0 ? -1 : 0;
						} else {
							dx = 0;
							dy = 0;
						}
						unit.setPosition((short) (unit.stateVars[0] + dx), (short) (unit.stateVars[1] + dy));
						stopped = unit;
						break;
					}
					int offsetX = (unit.stateVars[0] - 1) % tileSize[0];
					int slope;
					int stepWidth = (slope = slopeInfo(unit.stateVars[0] - 1, unit.stateVars[1] + tileSize[1] / 2 - 1)) >> 8 & 0xF;
					int segment = slope >> 4 & 0xF;
					int dy;
					if (slopeRises(unit.stateVars[0] - 1, unit.stateVars[1] + tileSize[1] / 2 - 1))
						dy = (offsetX + 1) % stepWidth == 0 ? 1 : 0;
					else
						dy = offsetX == tileSize[1] - 1 && segment == 2 || (offsetX + 1) % stepWidth != 0 ? 0 : -1;
					unit.setPosition((short) (unit.stateVars[0] - 1), (short) (unit.stateVars[1] + dy));
				}
			}
			if (free == 0)
				stopped = unit;
			break;
		}
		case 2: {
			// Upward movement checks the row just above the head across the body width; platforms
			// never block from below.
			int left = (unit.stateVars[0] - unit.width / 2) / tileSize[0];
			int right = (unit.stateVars[0] + unit.width / 2 - 1) / tileSize[0];
			for (int step = 1; step <= distance; step++) {
				int row = (unit.stateVars[1] - tileSize[1] / 2 - 1) / tileSize[1];
				for (int col = left; col <= right; col++) {
					if (!isPassable(col, row, false) && !isPlatform(col, row)) {
						free = 0;
						break;
					}
				}
				if (free == 0)
					break;
				unit.setPosition(unit.stateVars[0], (short) (unit.stateVars[1] - 1));
			}
			if (free == 0)
				stopped = unit;
			break;
		}
		case 3: {
			int left = (unit.stateVars[0] - unit.width / 2) / tileSize[0];
			int right = (unit.stateVars[0] + unit.width / 2 - 1) / tileSize[0];
			int step = 1;
			while (step <= distance) {
				// Row directly below the foot after one more pixel.
				int row = (unit.stateVars[1] + tileSize[1] / 2 - 1 + 1) / tileSize[1];
				int onPlatform = 0;
				for (int col = left; col <= right; col++) {
					// A unit set to drop through notes a platform directly under its feet.
					if (unit.dropThrough && onPlatform == 0 && isPlatform(col, (unit.stateVars[1] + tileSize[1] / 2) / tileSize[1]))
						onPlatform = 1;
					// Blocked only when the unit is not inside a platform row and the row below is
					// not passable; platforms count as passable while dropping through.
					if (!isPlatform(col, (unit.stateVars[1] + tileSize[1] / 2 - 1) / tileSize[1]) && !isPassable(col, row, unit.dropThrough)) {
						free = 0;
						break;
					}
				}
				if (free != 0) {
					// Landing on a slope snaps the unit to its surface in one move and ends the
					// step loop; a snap of less than one pixel counts as blocked.
					if (isSlope(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2 - 1)) {
						int offsetX = unit.stateVars[0] % tileSize[0];
						int offsetY = (unit.stateVars[1] + tileSize[1] / 2 - 1) % tileSize[1];
						int slope;
						int stepWidth = (slope = slopeInfo(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2 - 1)) >> 8 & 0xF;
						int segment = slope >> 4 & 0xF;
						int stepHeight = tileSize[0] / stepWidth % tileSize[0];
						int delta;
						if (slopeRises(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2 - 1))
							delta = tileSize[1] - offsetX / stepWidth - (offsetY + stepHeight * (segment - 1)) - 1;
						else
							delta = offsetX / stepWidth - (offsetY - stepHeight * (segment - 1));
						if (delta < 1) {
							stopped = unit;
							break;
						}
						unit.setPosition(unit.stateVars[0], (short) (unit.stateVars[1] + delta));
						break;
					}
					if (onPlatform != 0) {
						if (unit.dropThrough)
							unit.setPosition(unit.stateVars[0], (short) (unit.stateVars[1] + distance));
						else
							unit.setPosition(unit.stateVars[0], (short) (unit.stateVars[1] + 1));
					} else {
						unit.setPosition(unit.stateVars[0], (short) (unit.stateVars[1] + 1));
					}
					step++;
					continue;
				}
				if (isSlope(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2 - 1)) {
					int offsetX = unit.stateVars[0] % tileSize[0];
					int offsetY = (unit.stateVars[1] + tileSize[1] / 2 - 1) % tileSize[1];
					int slope;
					int stepWidth = (slope = slopeInfo(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2 - 1)) >> 8 & 0xF;
					int segment = slope >> 4 & 0xF;
					int stepHeight = tileSize[0] / stepWidth % tileSize[0];
					int delta;
					if (slopeRises(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2 - 1))
						delta = tileSize[1] - offsetX / stepWidth - (offsetY + stepHeight * (segment - 1)) - 1;
					else
						delta = offsetX / stepWidth - (offsetY - stepHeight * (segment - 1));
					if (delta < 1) {
						stopped = unit;
						break;
					}
					unit.setPosition(unit.stateVars[0], (short) (unit.stateVars[1] + delta));
					break;
				}
				if (isSlope(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2)) {
					int offsetX = unit.stateVars[0] % tileSize[0];
					int offsetY = (unit.stateVars[1] + tileSize[1] / 2) % tileSize[1];
					int slope;
					int stepWidth = (slope = slopeInfo(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2)) >> 8 & 0xF;
					int segment = slope >> 4 & 0xF;
					int stepHeight = tileSize[0] / stepWidth % tileSize[0];
					int delta;
					if (slopeRises(unit.stateVars[0], unit.stateVars[1] + tileSize[1] / 2))
						delta = tileSize[1] - offsetX / stepWidth - (offsetY + stepHeight * (segment - 1)) - 1;
					else
						delta = offsetX / stepWidth - (offsetY - stepHeight * (segment - 1));
					if (delta < 1) {
						stopped = unit;
						break;
					}
					unit.setPosition(unit.stateVars[0], (short) (unit.stateVars[1] + delta));
				}
				break;
			}
			if (free == 0)
				stopped = unit;
			// Drop-through lasts until neither bottom corner stands on a platform.
			if (!isPlatform((unit.stateVars[0] - unit.width / 2) / tileSize[0], (unit.stateVars[1] + tileSize[1] / 2) / tileSize[1])
					&& !isPlatform((unit.stateVars[0] + unit.width / 2 - 1) / tileSize[0], (unit.stateVars[1] + tileSize[1] / 2) / tileSize[1]))
				unit.dropThrough = false;
			break;
		}
		default:
			break;
		}
		return stopped;
	}

	/**
	 * For the player, items are collected first, then the box is cut to its right edge (mode 0) or
	 * left edge (mode 1); the first frameless marker in it that accepts trigger 4 queues a touch
	 * event, switches to mode 14 and is returned. For any other unit, the player is returned when
	 * it overlaps the box.
	 */
	public final BattleUnit checkCollision(int x, int y, short[] box, BattleUnit unit, boolean force, int mode) {
		screenToTile(x, y, null, false);
		int checkTriggers = 1;
		if (unit == player) {
			pickUpItems(unit, box);
			switch (mode) {
			case 0:
				box[0] = box[2];
				break;
			case 1:
				box[2] = box[0];
				break;
			default:
				break;
			}
			for (int k = 0; k < actors.size(); k++) {
				BattleUnit other;
				if ((other = (BattleUnit) actors.elementAt(k)) != unit && other.overlaps(box) && checkTriggers != 0 && other.frames == null && other.canTrigger(4)) {
					Actor event = new Actor(other.stateBytes[7], 4, eventFlag(-1, other.stateBytes[7], 0, false), other);
					pendingEvents.addElement(event);
					stateValue(0, 14, true);
					return other;
				}
			}
		} else if (player.overlaps(box)) {
			return player;
		}
		return null;
	}

	public final boolean isWalkable(int col, int row) {
		return isPassable(col, row, false);
	}

	public final boolean isPassable(int col, int row, boolean allowPlatform) {
		// Cells outside the map count as walls, so units cannot leave the grid.
		if (col >= 0 && row >= 0 && col < viewport[10] && row < viewport[11]) {
			if (isPlatform(col, row)) {
				if (allowPlatform)
					return true;
				return false;
			}
			int tile;
			// A raw ground value of 0 gives tile 0, an empty cell that is always passable.
			if ((tile = (mapTiles[row][col] >> tileShifts[1] & tileMasks[0]) << 1) < 2)
				return true;
			// Otherwise the cell blocks only when the low 4 flag bits are non-zero.
			if ((tileFlagTable[tile - 1] & 0xF) == 0)
				return true;
			return false;
		}
		return false;
	}

	/**
	 * Works in collision pixels, not tiles; true when the flags at that pixel have bit 13 set.
	 */
	public final boolean isSlope(int x, int y) {
		if (x >= 0 && y >= 0 && x < viewport[10] * tileSize[0] && y < viewport[11] * tileSize[1]) {
			int tile;
			if ((tile = (mapTiles[y / tileSize[1]][x / tileSize[0]] >> tileShifts[1] & tileMasks[0]) << 1) < 2)
				return false;
			if ((tileFlagTable[tile - 1] >> 13 & 1) != 0)
				return true;
			return false;
		}
		return false;
	}

	private boolean isPlatform(int col, int row) {
		if (col >= 0 && row >= 0 && col < viewport[10] && row < viewport[11]) {
			int tile;
			if ((tile = (mapTiles[row][col] >> tileShifts[1] & tileMasks[0]) << 1) < 2)
				return false;
			if ((tileFlagTable[tile - 1] >> 14 & 3) == 1)
				return true;
			return false;
		}
		return false;
	}

	/**
	 * Unlike isPassable, out-of-range cells count as empty.
	 */
	public final boolean isEmpty(int col, int row) {
		if (col >= 0 && row >= 0 && col < viewport[10] && row < viewport[11]) {
			int tile;
			if ((tile = (mapTiles[row][col] >> tileShifts[1] & tileMasks[0]) << 1) < 2)
				return true;
			return false;
		}
		return true;
	}

	/**
	 * Returns the whole flag word of the tile at a pixel, or 0 for empty or out-of-range cells;
	 * callers extract step width (bits 8-11) and segment (bits 4-7).
	 */
	private int slopeInfo(int x, int y) {
		if (x >= 0 && y >= 0 && x < viewport[10] * tileSize[0] && y < viewport[11] * tileSize[1]) {
			int tile;
			if ((tile = (mapTiles[y / tileSize[1]][x / tileSize[0]] >> tileShifts[1] & tileMasks[0]) << 1) < 2)
				return 0;
			return tileFlagTable[tile - 1];
		}
		return 0;
	}

	/**
	 * True when bit 12 is clear: moving right on such a tile raises the unit.
	 */
	private boolean slopeRises(int x, int y) {
		if (x >= 0 && y >= 0 && x < viewport[10] * tileSize[0] && y < viewport[11] * tileSize[1]) {
			int tile;
			if ((tile = (mapTiles[y / tileSize[1]][x / tileSize[0]] >> tileShifts[1] & tileMasks[0]) << 1) < 2)
				return false;
			if ((tileFlagTable[tile - 1] >> 12 & 1) == 0)
				return true;
			return false;
		}
		return false;
	}

	/**
	 * A null buffer is left as is; otherwise it is replaced by a zero-sized image.
	 */
	public final void releaseBuffer() {
		if (bufferImage != null) {
			bufferImage = Image.createRGBImage(new int[0], 0, 0, true);
			bufferImage.getGraphics();
		}
	}

	/**
	 * Converts a move of distance along dir into screen pixels through the per-axis steps, scaled
	 * by the drawn tile height. With a square 24-pixel grid (steps 24, 0, 24, 0), distance 10
	 * right gives (+10, 0) and distance 10 up gives (0, -10). The result is left in
	 * viewport[0..1].
	 */
	public final short[] offsetPosition(int x, int y, int distance, int dir) {
		int dx = distance * directions4[dir][0];
		int dy = distance * directions4[dir][1];
		int screenDx = dx * tileShifts[6] / tileShifts[11] + dy * tileShifts[9] / tileShifts[11];
		int screenDy = dy * tileShifts[8] / tileShifts[11] + -dx * tileShifts[7] / tileShifts[11];
		viewport[0] = (short) (x + screenDx);
		viewport[1] = (short) (y + screenDy);
		return viewport;
	}

	/**
	 * Centre of tile (col, row) in map pixels; columns are counted from the right edge in the y
	 * term. With steps 24, 0, 24, 0 and 24-pixel tiles, (3, 2) gives (72 + 12, 48 + 12) = (84,
	 * 60). Projection 5 shifts x by another half tile.
	 */
	public final short[] tileToScreen(int col, int row, short[] out) {
		if (out == null)
			out = viewport;
		out[0] = (short) (tileShifts[6] * col + tileShifts[9] * row);
		out[1] = (short) (tileShifts[8] * row + tileShifts[7] * (viewport[10] - col - 1));
		if (tileShifts[0] == 5)
			out[0] += tileShifts[10] >> 1;
		out[0] += tileShifts[10] >> 1;
		out[1] += tileShifts[11] >> 1;
		return out;
	}

	/**
	 * Inverts tileToScreen by dividing by the step determinant; the answer always lands in
	 * viewport[0..1]. With tileUnits true it is a tile index and a negative numerator gives -1
	 * rather than rounding toward 0. With false the numerator is scaled by tileSize, so on a
	 * square 24-pixel grid y = 60 gives 24*60*24 / 576 = 60.
	 */
	public final short[] screenToTile(int x, int y, short[] out, boolean tileUnits) {
		short[] pos = this.viewport;
		int row = tileShifts[7] * x + tileShifts[6] * y - this.viewport[10] * tileShifts[7] * tileShifts[6];
		if (!tileUnits)
			row *= tileSize[1];
		if (row < 0 && tileUnits)
			pos[1] = -1;
		else
			pos[1] = (short) (row / (tileShifts[7] * tileShifts[9] + tileShifts[6] * tileShifts[8]));
		if (tileShifts[0] == 5)
			x -= tileShifts[10] >> 1;
		int col = tileShifts[8] * x - tileShifts[9] * y + tileShifts[9] * tileShifts[7] * this.viewport[10];
		if (!tileUnits)
			col *= tileSize[0];
		if (col < 0 && tileUnits)
			pos[0] = -1;
		else
			pos[0] = (short) (col / (tileShifts[6] * tileShifts[8] + tileShifts[9] * tileShifts[7]));
		return pos;
	}

	/**
	 * Sets the camera offset viewport[6..7] so (x, y) is centred but no area beyond the map shows,
	 * then recomputes the visible tile range. Returns false when the offset did not change and
	 * force is false.
	 */
	public final boolean centerViewOn(int x, int y, boolean fromTile, boolean force) {
		if (fromTile) {
			tileToScreen(x, y, viewport);
			x = viewport[0];
			y = viewport[1];
		}
		short oldX = viewport[6];
		short oldY = viewport[7];
		if (viewBounds[2] < GameCanvas.screenWidth) {
			viewport[6] = 0;
		} else {
			// With bounds 0..240 and a 1200-pixel map: x = 50 gives 70, clamped to 0; x = 1150
			// gives -1030, and since 240 + 1030 exceeds 1200 it becomes 240 - 1200 = -960.
			viewport[6] = (short) ((viewBounds[2] + viewBounds[0] >> 1) - x);
			if (viewport[6] > viewBounds[0])
				viewport[6] = viewBounds[0];
			if (viewBounds[2] - viewport[6] > viewport[8])
				viewport[6] = (short) (viewBounds[2] - viewport[8]);
		}
		if (viewBounds[3] < GameCanvas.screenHeight) {
			viewport[7] = 0;
		} else {
			viewport[7] = (short) ((viewBounds[3] + viewBounds[1] >> 1) - y);
			if (viewport[7] > viewBounds[1])
				viewport[7] = viewBounds[1];
			if (viewBounds[3] - viewport[7] > viewport[9])
				viewport[7] = (short) (viewBounds[3] - viewport[9]);
		}
		if (!force && oldX == viewport[6] && oldY == viewport[7]) {
			viewport[12] = (short) x;
			viewport[13] = (short) y;
			return false;
		}
		// Projections 0 and 1 cull to the visible tiles; other projections treat the whole map as
		// visible.
		if (tileShifts[0] < 2) {
			viewport[2] = (short) ((viewBounds[0] - viewport[6]) / tileShifts[10]);
			viewport[4] = (short) ((viewBounds[2] - viewport[6] + tileShifts[10] - 1) / tileShifts[10]);
			viewport[3] = (short) ((viewBounds[1] - viewport[7]) / tileShifts[11]);
			viewport[5] = (short) ((viewBounds[3] - viewport[7] + tileShifts[11] - 1) / tileShifts[11]);
			if (viewport[2] < 0)
				viewport[2] = 0;
			if (viewport[3] < 0)
				viewport[3] = 0;
			if (viewport[5] > viewport[11])
				viewport[5] = viewport[11];
			if (viewport[4] > viewport[10])
				viewport[4] = viewport[10];
		} else {
			viewport[3] = 0;
			viewport[2] = 0;
			viewport[4] = viewport[10];
			viewport[5] = viewport[11];
		}
		viewport[12] = (short) x;
		viewport[13] = (short) y;
		// Marks the scene for a redraw and a render-list rebuild.
		redrawFlags |= 5;
		return true;
	}

	// 按深度把单位插入渲染列表
	public final boolean addToRenderList(BattleUnit unit) {
		// Units outside the view are skipped except kinds 62 and 63 and traps. Units of kind below
		// 50 are inserted before the first deeper entry, so the list stays ascending by depth;
		// other kinds go to the front, while traps and kind 63 are appended. paint draws the run
		// before the first trap or kind 63 unit, then the rest, with kind 63 drawn last.
		if (unit.kind != 62 && unit.kind != 63 && !unit.isInRange(viewBounds) && !(unit instanceof Trap))
			return false;
		if (renderList.size() == 0) {
			renderList.addElement(unit);
		} else if (!(unit instanceof Trap) && unit.kind != 63) {
			if (unit.kind < 50) {
				int depth = unit.depth();
				int last = renderList.size();
				int pos;
				for (pos = 0; pos < last; pos++) {
					if (depth < ((BattleUnit) renderList.elementAt(pos)).depth()) {
						renderList.insertElementAt(unit, pos);
						break;
					}
				}
				if (pos == last)
					renderList.insertElementAt(unit, pos);
				return true;
			}
			renderList.insertElementAt(unit, 0);
		} else {
			renderList.addElement(unit);
		}
		return true;
	}

	/**
	 * Queued runs push trigger type on script 0 of the current map and switch to mode 14;
	 * otherwise the map scripts are replaced by the single system script, which runs at once with
	 * the flag from state byte 1. Types 0 and 1 advance phase.
	 */
	private void startSystemEvent(int type, boolean queued) {
		int current = stateValue(1, 0, false);
		if (queued) {
			if (mapScripts != null) {
				Actor event = new Actor(0, type, eventFlag(-1, 0, 0, false), null);
				pendingEvents.addElement(event);
				stateValue(0, 14, true);
			}
		} else {
			mapTexts = new String[1][];
			mapScripts = new int[1][];
			mapTexts[0] = GameCanvas.texts;
			mapScripts[0] = canvas.systemScript;
			runEvent(new Actor(0, type, current, null));
		}
		if (type == 0 || type == 1)
			phase++;
	}

	/**
	 * Rebuilds shared resources with progress reported at 2, 20, 60 and 80 percent, then enters
	 * canvas state 100 with no save slot selected.
	 */
	public final void loadResources() {
		player.releaseAllStats();
		canvas.setLoadProgress(2);
		bufferImage = null;
		canvas.attachWorld(this);
		canvas.setLoadProgress(20);
		canvas.loadResource(7, canvas.baseResources, false);
		canvas.setLoadProgress(60);
		menu.reload();
		canvas.prepareBackground(canvas.background);
		canvas.setLoadProgress(80);
		for (int i = 0; i < canvas.resourcePages.length; i++) {
			canvas.resourcePages[i] = new Vector();
			canvas.loadResource(i + 32, canvas.resourcePages[i], false);
		}
		canvas.loadResource(0, canvas.startResources, true);
		canvas.dialogChoice = 0;
		canvas.setState((byte) 100);
		SaveData.selectedSlot = -1;
		canvas.setLoadProgress(-1);
	}

	/**
	 * Runs the player while a key prompt or the last wait mode is active and refreshes the allow
	 * flags for lastAction. Returns false only after a revive is spent; the caller also needs
	 * every allow flag true before the prompt closes.
	 */
	private boolean handleInputMode(int key, int mode) {
		switch (mode) {
		case 4:
		case 6:
			if (!canvas.isKeyPressed(20)) {
				if (canvas.isKeyPressed(19)) {
					redrawFlags = 0;
					canvas.pressedKeys = 0;
					player.refreshAllStats();
					Player.clearBuffs();
					stateValue(0, 7, true);
					menu.selection = -1;
					menu.submenu = null;
					canvas.clearKeys();
				} else if (canvas.isKeyPressed(0) && player.revives > 0) {
					player.revives--;
					menu.selection = 0;
					player.refreshAllStats();
					stateValue(0, 9, true);
					return false;
				}
			}
			// A false result from update means the player's frame continued, so the gate
			// conditions are checked.
			if (!player.update(-1, skipInput)) {
				redrawFlags |= 5;
				if (lastAction == 0)
					allowA = player.moving || player.landed;
				else
					allowA = true;
				if (lastAction == 1)
					allowB = player.stateBytes[9] == 0;
				else
					allowB = true;
				if (lastAction == 2)
					allowC = player.landed;
				else
					allowC = true;
				if (lastAction == 3) {
					for (int k = 0; k < effects.size() && !((BattleUnit) effects.elementAt(k)).step(-1); k++) {}
					allowAll = effectsChanged;
					break;
				}
				allowAll = true;
				break;
			}
			return true;
		case 7:
			counters[3]++;
			menu.runMenu(-1);
			break;
		case 8:
			menu.runShop(-1);
			return true;
		case 9:
			menu.runRevive(-1);
			return true;
		default:
			break;
		}
		return true;
	}

	/**
	 * Per-frame driver: reads the mode from state byte 0 and runs its current phase. Early returns
	 * skip the countdowns and the render-list rebuild at the end.
	 */
	final boolean update(int key) {
		if (resetPending) {
			inputReady = true;
			return true;
		}
		if (player.dying)
			return false;
		counters[0]++;
		int mode = stateValue(0, 0, false);
		if (player.dying && eventRunning) {
			redrawFlags = 3;
			return false;
		}
		// Key prompts and spell events are handled only outside event processing and open menus.
		if (mode != 14 && !menuOpen) {
			if (pendingKeyMask != 0) {
				int pressed;
				// In menu, shop and revive modes, a prompt opens only while some allow flag is
				// false.
				if ((mode != 7 && mode != 8 && mode != 9 || !allowB || !allowA || !allowC || !allowAll) && (pressed = findPressedKey()) != -1) {
					pendingKeyMask &= ~(1 << pressed);
					if (lastAction != -1)
						player.step(-1);
					menuOpen = true;
				}
			} else if (spellMode) {
				// Queuing this event every frame keeps trigger 6 running while spell mode lasts;
				// the recursive update processes it in the same frame.
				Actor event = new Actor(0, 6, eventFlag(-1, 0, 0, false), null, false);
				pendingEvents.addElement(event);
				stateValue(0, 14, true);
				update(-1);
				return false;
			}
		}
		frame: {
			if (menuOpen) {
				// The prompt closes only when handleInputMode succeeds and all four gates are
				// open; the banner and action clear when no keys remain.
				if (handleInputMode(-1, mode) && allowB && allowA && allowC && allowAll) {
					if (pendingKeyMask == 0) {
						pendingText = null;
						lastAction = -1;
					}
					menuOpen = false;
				}
				skipInput = false;
			} else {
				buildMap: {
					switch (mode) {
					// Mode 0 starts the game: phase 0 runs system trigger 0 at once, phase 1 loads
					// config, initialises stats and switches to mode 1.
					case 0:
						switch (phase) {
						case 0:
							startSystemEvent(0, false);
							return false;
						case 1:
							loadGameData();
							player.initStats();
							stateValue(0, 1, true);
							phase = 0;
							break;
						default:
							break;
						}
						break frame;
					// Mode 1 skips ahead to the phase steps shared with mode 2's last phase.
					case 1:
						break;
					// Mode 2 is a first visit: phase 0 queues system trigger 0, phase 1 runs
					// trigger 0 for scripts 2 and up, phase 2 switches to mode 1.
					case 2:
						switch (phase) {
						case 0:
							startSystemEvent(0, true);
							this.scanIndex = 2;
							return false;
						case 1:
							for (int script = this.scanIndex; script < mapScripts.length; script++) {
								this.scanIndex++;
								Actor event = new Actor(script, 0, eventFlag(-1, script, 0, false), null);
								pendingEvents.addElement(event);
								runEvent(event);
								// A script that parked in a wait mode is pushed again and event
								// processing (mode 14) takes over.
								if (mapScripts[event.script] != null && event.line != mapScripts[event.script].length) {
									pendingEvents.addElement(event);
									stateValue(0, 14, true);
								}
							}
							if (mapScripts.length == this.scanIndex) {
								phase++;
								this.scanIndex = 0;
							}
							return false;
						case 2:
							stateValue(0, 1, true);
							phase = 0;
							break;
						default:
							break;
						}
						break;
					// Mode 3 is a restore from a save and goes straight to the minimap build.
					case 3:
						break buildMap;
					// Mode 4 runs after each build: phase 0 queues trigger 12 on scripts 1 and 0
					// (0 on top, so it runs first), phase 1 enters play (mode 6) if those events
					// stayed on the same map.
					case 4:
						loading = false;
						switch (phase) {
						case 0:
							lastMapId = stateValue(2, 0, false);
							pendingEvents.removeAllElements();
							if (mapScripts.length > 1) {
								Actor exitEvent = new Actor(1, 12, eventFlag(-1, 1, 0, false), null);
								pendingEvents.addElement(exitEvent);
								Actor mainEvent = new Actor(0, 12, eventFlag(-1, 0, 0, false), null);
								pendingEvents.addElement(mainEvent);
								stateValue(0, 14, true);
							}
							phase++;
							return false;
						case 1:
							if (lastMapId == stateValue(2, 0, false))
								stateValue(0, 6, true);
							canvas.dialogChoice = 0;
							phase = 0;
							break;
						default:
							break;
						}
						Timers.shiftStart(11, -50000L);
						canvas.clearInput(-1, false);
						break frame;
					case 5:
						return false;
					// Mode 6 is normal play: key 20 opens the shop, key 19 the menu (mode 7) and
					// key 0 spends a revive.
					case 6:
						ticksSinceHit++;
						if (canvas.isKeyPressed(20)) {
							player.refreshAllStats();
							menu.openShop(0, 0);
						} else {
							if (canvas.isKeyPressed(19)) {
								redrawFlags = 0;
								canvas.pressedKeys = 0;
								player.refreshAllStats();
								Player.clearBuffs();
								stateValue(0, 7, true);
								menu.selection = -1;
								menu.submenu = null;
								canvas.clearKeys();
								return false;
							}
							if (canvas.isKeyPressed(0) && player.revives > 0) {
								player.revives--;
								menu.selection = 0;
								player.refreshAllStats();
								stateValue(0, 9, true);
							}
						}
						// When the player step returns false, units, effects and items each step
						// once; a unit returning true ends the frame early.
						if (!player.step(-1)) {
							redrawFlags |= 5;
							player.updateEffects();
							messageBox.scroll();
							for (int k = 0; k < actors.size(); k++) {
								if (((BattleUnit) actors.elementAt(k)).step(-1))
									break frame;
							}
							for (int k = 0; k < effects.size(); k++) {
								if (((BattleUnit) effects.elementAt(k)).step(-1))
									break frame;
							}
							for (int k = 0; k < items.size() && !((BattleUnit) items.elementAt(k)).step(-1); k++) {}
							break frame;
						}
						return false;
					case 7:
						counters[3]++;
						menu.runMenu(-1);
						break frame;
					case 8:
						menu.runShop(-1);
						return false;
					case 9:
						menu.runRevive(-1);
						return false;
					// Mode 14 drains the event stack, always working on the last element; an empty
					// stack restores lastMode.
					case 14: {
						Actor event = null;
						if (pendingEvents.size() > 0)
							(event = (Actor) pendingEvents.elementAt(pendingEvents.size() - 1)).initialize();
						if (event == null) {
							eventRunning = false;
							inputReady = true;
							stateValue(0, lastMode, true);
							GameCanvas.needRepaint = true;
							break frame;
						}
						if (event.waitMode != 0)
							canvas.clearInput(-1, false);
						switch (event.waitMode) {
						case 0:
							runEvent(event);
							break frame;
						// Wait mode 1 shows one wrapped line per visit. For kind 4, "@n@" picks
						// the portrait side, "^n^" the unit to look at and "name:" the speaker:
						// "@1@^3^Guard:Halt" sets the right portrait, focus slot 3, speaker
						// "Guard" and text "Halt".
						case 1: {
							if (event.args[4] == 1)
								result = false;
							inputReady = false;
							String[] lines;
							int length = (lines = canvas.wrapText(mapTexts[event.script][event.args[3]])).length;
							char first = lines[event.args[5]].charAt(0);
							int hasSide = 0;
							int focus = -1;
							if (event.args[4] == 4) {
								// 行首 "@n@" 指定头像方向，"^n^" 指定镜头对准的单位
								if (first == '@') {
									hasSide = 1;
									lines[event.args[5]] = lines[event.args[5]].substring(1);
									int end = lines[event.args[5]].indexOf("@");
									int side = Integer.parseInt(lines[event.args[5]].substring(0, end));
									canvas.portraitLeft = side == 0;
									lines[event.args[5]] = lines[event.args[5]].substring(end + 1);
								}
								if (hasSide == 0 && first == '^') {
									lines[event.args[5]] = lines[event.args[5]].substring(1);
									int end = lines[event.args[5]].indexOf("^");
									focus = Integer.parseInt(lines[event.args[5]].substring(0, end));
									lines[event.args[5]] = lines[event.args[5]].substring(end + 1);
								} else {
									if (hasSide != 0 && lines[event.args[5]].charAt(0) == '^') {
										lines[event.args[5]] = lines[event.args[5]].substring(1);
										int end = lines[event.args[5]].indexOf("^");
										focus = Integer.parseInt(lines[event.args[5]].substring(0, end));
										lines[event.args[5]] = lines[event.args[5]].substring(end + 1);
									}
								}
								int colon = lines[event.args[5]].indexOf(":");
								speakerName = lines[event.args[5]].substring(0, colon);
								lines[event.args[5]] = lines[event.args[5]].substring(colon + 1);
							} else {
								speakerName = null;
							}
							// With a focus and args[0] set, the camera first pans at speed 16 to
							// the focus unit (slot 0 is the player) via wait mode 5, which returns
							// here with args[0] = 0.
							if (event.args[0] != 0 && focus != -1) {
								short focusX = -1;
								short focusY = -1;
								if (focus != 0) {
									for (int k = 0; k < actors.size(); k++) {
										BattleUnit unit;
										if ((unit = (BattleUnit) actors.elementAt(k)).stateBytes[7] == focus) {
											focusX = unit.stateVars[0];
											focusY = unit.stateVars[1];
											break;
										}
									}
								} else {
									focusX = player.stateVars[0];
									focusY = player.stateVars[1];
								}
								event.args[0] = 16;
								event.args[1] = focusX;
								event.args[2] = focusY;
								canvas.dialogLines = null;
								event.waitMode = 5;
								inputReady = true;
								break frame;
							}
							// When result is set, the camera pans to the player and the wait jumps
							// to the last wrapped line.
							if (result) {
								if (event.args[5] != length - 1) {
									short focusX = player.stateVars[0];
									short focusY = player.stateVars[1];
									event.args[0] = 16;
									event.args[1] = focusX;
									event.args[2] = focusY;
									event.waitMode = 5;
									canvas.dialogLines = null;
									inputReady = true;
									event.args[5] = length - 1;
									break frame;
								}
							} else if (!event.textShown) {
								event.textShown = true;
								if (event.args[5] + 1 >= length)
									inputReady = true;
								canvas.dialogOptions = null;
								canvas.showDialog(lines[event.args[5]], null, event.args[4]);
								break frame;
							}
							event.args[5]++;
							event.args[0] = 16;
							event.textShown = false;
							if (event.args[5] >= length) {
								event.waitMode = 0;
								event.line++;
							}
							break frame;
						}
						// Wait mode 2: choice 0 shows the yes/no box, 1 queues trigger 9 and any
						// other answer trigger 10; the branch runs before this event resumes.
						case 2:
							if (canvas.dialogChoice == 0) {
								canvas.showChoice(mapTexts[event.script][event.args[0]], 5);
								break frame;
							}
							if (canvas.dialogChoice == 1) {
								Actor branch = new Actor(event.script, 9, eventFlag(-1, event.script, 0, false), event.unit);
								pendingEvents.addElement(branch);
							} else {
								Actor branch = new Actor(event.script, 10, eventFlag(-1, event.script, 0, false), event.unit);
								pendingEvents.addElement(branch);
							}
							event.waitMode = 0;
							event.line++;
							break frame;
						case 3:
							if (canvas.dialogChoice == 0) {
								canvas.inputValue = 0;
								canvas.showNumberInput(mapTexts[event.script][event.args[0]], 1);
								break frame;
							}
							if (canvas.dialogChoice == 1) {
								// The branch flag is the current flag plus one plus the answer:
								// flag 1 with answer 2 gives 4, so trigger-11 lines pick their
								// case by condition.
								Actor branch = new Actor(event.script, 11, eventFlag(-1, event.script, 0, false) + 1 + canvas.inputValue, event.unit);
								pendingEvents.addElement(branch);
							}
							event.waitMode = 0;
							event.line++;
							break frame;
						case 4:
							scrollCamera(event, true);
							break frame;
						case 5:
							scrollCamera(event, false);
							break frame;
						// Wait mode 6: each unit walks its path and leaves event.units as it
						// arrives; the line ends once the list is empty.
						case 6:
							for (int k = event.units.size() - 1; k >= 0; k--)
								((BattleUnit) event.units.elementAt(k)).moveAlongPath(event, true);
							if (event.units.size() == 0) {
								event.units.removeAllElements();
								event.waitMode = 0;
								event.line++;
							}
							break frame;
						// Wait mode 7 plays the collected animations: a frame advances once per
						// getAnimDelay ticks (every tick below 2); finished units return to their
						// resting facing, except kind 62, which holds its last frame.
						case 7:
							for (int k = 0; k < event.units.size(); k++) {
								BattleUnit unit;
								int delay;
								if ((delay = (unit = (BattleUnit) event.units.elementAt(k)).getAnimDelay()) < 2 || unit.stateVars[3] % delay == 0) {
									if (unit.kind == 37 && unit.stateBytes[9] == 6 && unit.stateVars[9] == 0)
										BattleUnit.markImpact++;
									unit.stateVars[9]++;
								}
								unit.stateVars[3]++;
							}
							for (int k = event.units.size() - 1; k >= 0; k--) {
								BattleUnit unit;
								if ((unit = (BattleUnit) event.units.elementAt(k)).stateVars[9] >= unit.frames[unit.stateVars[5]].length) {
									if (unit.kind == 62)
										unit.stateVars[9] = (short) unit.frames[unit.stateVars[5]].length;
									else
										unit.setMode(unit.stateBytes[8], 0);
									event.units.removeElement(unit);
								}
							}
							if (event.units.size() == 0) {
								event.units.removeAllElements();
								event.waitMode = 0;
								event.line++;
							}
							break frame;
						// Each sequence frame shows for two ticks, so a 3-frame sequence takes 6
						// ticks; repeats are counted in args[3] until they reach args[2].
						case 8: {
							short spriteId = tileIds[1][event.args[0]];
							short[][] sequences = canvas.spriteSequences[spriteId];
							if (overlayTick / 2 < sequences[event.args[1]].length) {
								overlayFrame = sequences[event.args[1]];
								overlayTick++;
							}
							if (overlayTick / 2 >= sequences[event.args[1]].length) {
								event.args[3]++;
								overlayTick = 0;
								overlayFrame = null;
							}
							if (event.args[3] == event.args[2]) {
								event.waitMode = 0;
								event.line++;
							}
							break frame;
						}
						// The bars scale in sixths over frames 5..0: without reverse they shrink
						// from full height to 0, with reverse they grow; the post-decrement ends
						// the wait after step 0 is drawn.
						case 9:
							if (scrollReverse) {
								fadeTop = (5 - fadeStep) * fadeMaxTop / 5;
								fadeBottom = (5 - fadeStep) * fadeMaxBottom / 5;
							} else {
								fadeTop = fadeStep * fadeMaxTop / 5;
								fadeBottom = fadeStep * fadeMaxBottom / 5;
							}
							if (fadeStep-- == 0) {
								event.waitMode = 0;
								event.line++;
							}
							break frame;
						// Wait mode 10 holds until an awaited key is pressed, then falls through
						// as wait mode 11.
						case 10: {
							int found = 0;
							int pressed;
							if (pendingKeyMask != 0 && (pressed = findPressedKey()) != -1) {
								found = 1;
								pendingKeyMask &= ~(1 << pressed);
								skipInput = true;
								event.waitMode = 11;
							}
							if (found != 0)
								break;
							break frame;
						}
						case 11:
							break;
						default:
							break frame;
						}
						// Wait mode 11 runs lastMode's input handling; once every gate opens, the
						// event continues, or returns to wait mode 10 while keys remain.
						if (handleInputMode(-1, lastMode) && allowB && allowA && allowC && allowAll) {
							if (pendingKeyMask == 0) {
								pendingText = null;
								stateValue(0, 14, true);
								lastAction = -1;
								event.waitMode = 0;
								event.line++;
								canvas.clearKeys();
							} else {
								event.waitMode = 10;
							}
						}
						skipInput = false;
						break frame;
					}
					default:
						break frame;
					}
					// Build phases of modes 1 and 2: phase 0 queues system trigger 1, phase 1 asks
					// each actor to check trigger 1, and phase 2 runs trigger 1 for scripts with
					// no actor in that slot.
					switch (phase) {
					case 0:
						startSystemEvent(1, true);
						this.actorCursor = 0;
						return false;
					case 1: {
						int cursor = this.actorCursor;
						while (cursor < actors.size()) {
							// An actor that started an event jumps the cursor to the end; a queued
							// event pauses the scan here for one frame.
							if (((BattleUnit) actors.elementAt(cursor)).checkEvent(1)) {
								actorCursor = actors.size();
								break;
							}
							if (pendingEvents.size() > 0) {
								actorCursor++;
								break;
							}
							cursor++;
							actorCursor++;
						}
						if (this.actorCursor == actors.size()) {
							phase++;
							this.scanIndex = 1;
						}
						return false;
					}
					case 2: {
						int script = this.scanIndex;
						while (script < mapScripts.length) {
							int misses = 0;
							// misses equals the actor count only when no actor carries this
							// script's slot.
							for (int k = 0; k < actors.size() && script != ((BattleUnit) actors.elementAt(k)).stateBytes[7]; k++)
								misses++;
							if (misses == actors.size()) {
								Actor event = new Actor(script, 1, eventFlag(-1, script, 0, false), null);
								pendingEvents.addElement(event);
								runEvent(event);
								if (mapScripts[event.script] != null && event.line != mapScripts[event.script].length) {
									pendingEvents.addElement(event);
									stateValue(0, 14, true);
								}
							}
							script++;
							this.scanIndex++;
						}
						if (this.scanIndex == mapScripts.length) {
							stateValue(0, 3, true);
							phase = 0;
							this.scanIndex = 0;
							break;
						}
						return false;
					}
					default:
						break;
					}
					redrawFlags |= 7;
				}
				loading = false;
				// 生成小地图
				try {
					int width = mapTiles[0].length;
					int height = mapTiles.length;
					mapSnapshot = Image.createImage(width + 2, height + 2);
					Graphics graphics = mapSnapshot.getGraphics();
					// setColor keeps only the low 24 bits, so -1 is white and -2 one shade off;
					// the border differs from the sampled background when that is opaque white.
					if (backgroundColor == -1)
						graphics.setColor(-2);
					else
						graphics.setColor(-1);
					graphics.drawRect(0, 0, width + 1, height + 1);
					graphics.setColor(0, 0, 255);
					for (int row = 0; row < height; row++) {
						for (int col = width - 1; col >= 0; col--) {
							int tile;
							// Scales tile pixels to the minimap: with 24-pixel tiles the map is
							// width*24 wide, so column c lands at c + 1 inside the border.
							if ((tile = (mapTiles[row][col] >> tileShifts[1] & tileMasks[0]) << 1) > 0 && tile <= tileFlagTable.length)
								graphics.fillRect(width * (col * tileSize[0]) / viewport[8] + 1, height * (row * tileSize[1]) / viewport[9] + 1, 1, 1);
						}
					}
					graphics.setColor(255, 0, 255);
					for (int row = 0; row < height; row++) {
						for (int col = width - 1; col >= 0; col--) {
							int object;
							if ((object = mapTiles[row][col] >> tileShifts[2] & tileMasks[1]) > 0) {
								int px = width * (col * tileSize[0]) / viewport[8] + 1;
								int py = height * (row * tileSize[1]) / viewport[9] + 1;
								int dx = 0;
								int dy = 0;
								// Marks in the lower or right half shift 3 pixels back so they
								// stay inside the image.
								if (row >= height / 2)
									dy -= 3;
								if (col >= width / 2)
									dx -= 3;
								// An object is marked when the last part of its first sequence
								// belongs to sprite group 8.
								int lastPart = canvas.partValue(canvas.spriteSequences[tileIds[0][object - 1]][0], 0,
										canvas.partCount(canvas.spriteSequences[tileIds[0][object - 1]][0], 0) - 1);
								for (int k = 0; k < GameCanvas.spriteGroups[8].length; k++) {
									if (lastPart == GameCanvas.spriteGroups[8][k]) {
										graphics.fillRect(px + dx, py + dy, 4, 4);
										break;
									}
								}
							}
						}
					}
					mapSnapshot = GameCanvas.transformImage(mapSnapshot, 120, backgroundColor);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				canvas.tickCount = 0;
				stateValue(0, 4, true);
				if (canvas.loadingTarget != -1)
					canvas.setLoadProgress(100);
			}
		}
		// Countdowns 4 and 5 drop by one per frame; on reaching 0, slot 4 runs system event 8 at
		// once against the system script and slot 5 queues it on the map's script 0.
		for (int slot = 4; slot <= 5; slot++) {
			int remaining;
			if ((remaining = stateValue(slot, 0, false)) > 0) {
				remaining--;
				stateValue(slot, remaining, true);
				if (remaining <= 0)
					startSystemEvent(8, slot == 5);
			}
		}
		rebuildRenderList();
		return false;
	}

	/**
	 * Scans awaited bits in rising order: bits 0-20 return at once when their key is pressed,
	 * while bits 21-25 each accept either of two keys and the highest pressed one wins. With bits
	 * 3 and 22 awaited and key 2 pressed, the result is 22; nothing pressed gives -1.
	 */
	private int findPressedKey() {
		int found = -1;
		for (int bit = 0; bit < 26; bit++) {
			if ((pendingKeyMask >> bit & 1) == 1) {
				if (bit < 21) {
					if (canvas.isKeyPressed(bit))
						return bit;
				} else {
					switch (bit) {
					case 21:
						if (!canvas.isKeyPressed(12) && !canvas.isKeyPressed(5))
							break;
						found = bit;
						break;
					case 22:
						if (!canvas.isKeyPressed(13) && !canvas.isKeyPressed(2))
							break;
						found = bit;
						break;
					case 23:
						if (!canvas.isKeyPressed(14) && !canvas.isKeyPressed(8))
							break;
						found = bit;
						break;
					case 24:
						if (!canvas.isKeyPressed(15) && !canvas.isKeyPressed(4))
							break;
						found = bit;
						break;
					case 25:
						if (!canvas.isKeyPressed(16) && !canvas.isKeyPressed(6))
							break;
						found = bit;
						break;
					default:
						break;
					}
				}
			}
		}
		return found;
	}

	/**
	 * Drops all per-map progress and zeroes counters, which sets mode 0, map 0 and both countdowns
	 * to 0, then lets update run again.
	 */
	final boolean resetProgress() {
		for (int i = 0; i < mapFlags.length; i++)
			mapFlags[i] = null;
		for (int i = 0; i < mapBytes.length; i++)
			mapBytes[i] = null;
		for (int i = 0; i < mapStates.length; i++)
			mapStates[i] = null;
		for (int i = 0; i < counters.length; i++)
			counters[i] = 0;
		for (int i = 0; i < mapVisited.length; i++)
			mapVisited[i] = 0;
		player.clearProgress();
		resetPending = false;
		return true;
	}

	/**
	 * Writes one record in a fixed order that loadGame reads back: counters, visits, the three
	 * per-map tables, player, non-trap actors, input state, save bits, banner text, menu state and
	 * records. Returns false when no map is loaded.
	 */
	final boolean saveGame() {
		if (mapTiles == null)
			return false;
		boolean saved = false;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			try {
				out.writeBoolean(saveEnabled);
				GameCanvas.writeArray(out, counters, 1);
				GameCanvas.writeArray(out, mapVisited, 3);
				// Lengths go in one byte and are read back signed, so each per-map table must have
				// fewer than 128 entries.
				for (int i = 0; i < mapFlags.length; i++) {
					if (mapFlags[i] == null) {
						out.writeByte(0);
					} else {
						out.writeByte(mapFlags[i].length);
						out.write(mapFlags[i]);
					}
				}
				for (int i = 0; i < mapStates.length; i++) {
					if (mapStates[i] == null) {
						out.writeByte(0);
					} else {
						out.writeByte(mapStates[i].length);
						GameCanvas.writeArray(out, mapStates[i], 2);
					}
				}
				for (int i = 0; i < mapBytes.length; i++) {
					if (mapBytes[i] == null) {
						out.writeByte(0);
					} else {
						out.writeByte(mapBytes[i].length);
						out.write(mapBytes[i]);
					}
				}
				player.save(out);
				int count = 0;
				// Traps are counted and skipped so the count matches the units written.
				for (int k = 0; k < actors.size(); k++) {
					if (!(actors.elementAt(k) instanceof Trap))
						count++;
				}
				out.writeInt(count);
				for (int k = 0; k < actors.size(); k++) {
					BattleUnit unit;
					if (!((unit = (BattleUnit) actors.elementAt(k)) instanceof Trap)) {
						// The kind byte comes first so loadGame can create a BattleUnit or a
						// Chaser before reading the unit.
						out.writeByte(unit.kind);
						unit.save(out);
					}
				}
				out.writeInt(pendingKeyMask);
				out.writeBoolean(menuOpen);
				out.writeByte(lastAction);
				out.writeBoolean(spellMode);
				GameCanvas.writeArray(out, saveData.progress, 3);
				for (int k = 0; k < SaveData.rewardStates.length; k++) {
					if (SaveData.rewardStates[k] == null) {
						out.writeByte(0);
					} else {
						out.writeByte(SaveData.rewardStates[k].length);
						out.write(SaveData.rewardStates[k]);
					}
				}
				if (pendingText != null)
					out.writeUTF(pendingText);
				else
					out.writeUTF("");
				out.writeInt(GameMenu.savedPage);
				out.writeInt(GameMenu.savedCursor);
				out.writeInt(GameMenu.savedScroll);
				out.writeBoolean(GameMenu.confirmed);
				GameCanvas.writeArray(out, GameMenu.unlockedFlags, 4);
				out.writeInt(menu.gameTime);
				GameCanvas.writeArray(out, menu.records, 1);
				// The old store is removed so the new record is the only one; an exception here
				// stops serialisation, but the bytes written so far are still stored below.
				RecordStore.deleteRecordStore(recordStoreName);
			} catch (Exception ex) {}
			out.close();
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
			try {
				store.addRecord(data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
			saved = true;
		} catch (Exception ex) {}
		// Achievements are written to their own store whether or not the save succeeded.
		saveCollectedFlags();
		return saved;
	}

	/**
	 * Reads the first non-empty record in saveGame's order. After the player loads, enterMap
	 * reopens the saved map without spawning, saved units are recreated, and the view centres on
	 * the player. Returns true only when every field was read and the map loaded.
	 */
	final boolean loadGame() {
		canvas.attachWorld(this);
		boolean loaded = false;
		loadGameData();
		canvas.freshStart = false;
		try {
			loading = true;
			RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
			int id = 1;
			while (id < store.getNextRecordID()) {
				byte[] record;
				if (store.getRecordSize(id) <= 0 || (record = store.getRecord(id)) == null) {
					id++;
					continue;
				}
				ByteArrayInputStream bytes = new ByteArrayInputStream(record, 0, record.length);
				DataInputStream in = new DataInputStream(bytes);
				try {
					saveEnabled = in.readBoolean();
					counters = (int[]) GameCanvas.readArray(in, 0, 1);
					mapVisited = (byte[]) GameCanvas.readArray(in, 0, 3);
					for (int k = 0; k < mapFlags.length; k++) {
						byte length;
						if ((length = in.readByte()) == 0) {
							mapFlags[k] = null;
						} else {
							mapFlags[k] = new byte[length];
							in.read(mapFlags[k]);
						}
					}
					for (int k = 0; k < mapStates.length; k++) {
						byte length;
						if ((length = in.readByte()) == 0)
							mapStates[k] = null;
						else
							mapStates[k] = (short[]) GameCanvas.readArray(in, 0, 2);
					}
					for (int k = 0; k < mapBytes.length; k++) {
						byte length;
						if ((length = in.readByte()) == 0) {
							mapBytes[k] = null;
						} else {
							mapBytes[k] = new byte[length];
							in.read(mapBytes[k]);
						}
					}
					player.load(in);
					// Tells enterMap to keep the player's position and choose restore mode 3.
					firstLoad = false;
					if (enterMap(stateValue(2, 0, false), -1, -1, player.stateBytes[8])) {
						int count = in.readInt();
						for (int k = 0; k < count; k++) {
							byte type;
							BattleUnit unit;
							if ((type = in.readByte()) < 50)
								unit = new BattleUnit(this, 0, 0);
							else
								unit = new Chaser(this, 0, 0);
							unit.load(in);
							// spawnAt resets stateVars[2], so the saved value is kept and put back
							// afterwards.
							short savedState = 0;
							if (unit.stateVars != null)
								savedState = unit.stateVars[2];
							// Units not in mode 3 with a valid animation also get their saved
							// facing and mode back.
							if (unit.stateBytes[9] != 3 && unit.stateVars[5] >= 0) {
								unit.spawnAt(unit.stateBytes[0], unit.stateBytes[1], unit.stateVars[6], unit.stateBytes[7], unit.stateBytes[11]);
								unit.setMode(unit.stateBytes[8], unit.stateBytes[9]);
							} else {
								unit.spawnAt(unit.stateBytes[0], unit.stateBytes[1], unit.stateVars[6], unit.stateBytes[7], unit.stateBytes[11]);
							}
							if (unit.stateVars != null)
								unit.stateVars[2] = savedState;
							actors.addElement(unit);
							addToRenderList(unit);
						}
						centerViewOn(player.stateVars[0], player.stateVars[1], false, true);
						stateValue(0, 3, true);
						loaded = true;
						resetPending = false;
					}
					// These fields are read even when enterMap failed, keeping the stream position
					// right.
					pendingKeyMask = in.readInt();
					menuOpen = in.readBoolean();
					lastAction = in.readByte();
					spellMode = in.readBoolean();
					saveData.progress = (byte[]) GameCanvas.readArray(in, 0, 3);
					for (int k = 0; k < SaveData.rewardStates.length; k++) {
						byte length;
						if ((length = in.readByte()) == 0) {
							SaveData.rewardStates[k] = null;
						} else {
							SaveData.rewardStates[k] = new byte[length];
							in.read(SaveData.rewardStates[k]);
						}
					}
					pendingText = in.readUTF();
					if (pendingText.equals(""))
						pendingText = null;
					GameMenu.savedPage = in.readInt();
					GameMenu.savedCursor = in.readInt();
					GameMenu.savedScroll = in.readInt();
					GameMenu.confirmed = in.readBoolean();
					GameMenu.unlockedFlags = (boolean[]) GameCanvas.readArray(in, 0, 4);
					menu.gameTime = in.readInt();
					menu.records = (int[]) GameCanvas.readArray(in, 0, 1);
				} catch (Exception ex) {
					loaded = false;
				}
				in.close();
				// Only one record is read.
				break;
			}
			store.closeRecordStore();
			return loaded;
		} catch (Exception ex) {}
		return loaded;
	}

	/**
	 * Opening with create false fails when no store exists, which means no save.
	 */
	public final boolean hasSave() {
		RecordStore store;
		try {
			store = RecordStore.openRecordStore(recordStoreName, false);
		} catch (Exception ex) {
			return false;
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {}
		}
		return true;
	}

	/**
	 * Removes the single save record and then the store; errors leave things as they are.
	 */
	public final void deleteSave() {
		if (!hasSave())
			return;
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(recordStoreName, false)).getNumRecords() == 1)
				store.deleteRecord(1);
			store.closeRecordStore();
			RecordStore.deleteRecordStore(recordStoreName);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Overwrites record 1 of the achievement store, or adds it when the store is empty.
	 */
	private void saveCollectedFlags() {
		try {
			RecordStore store = RecordStore.openRecordStore(new StringBuffer().append(recordStoreName).append("1").toString(), true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < GameMenu.achievements.length; i++)
				out.writeBoolean(GameMenu.achievements[i]);
			byte[] data = bytes.toByteArray();
			if (store.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			bytes.close();
			store.closeRecordStore();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Fills the achievement array from record 1 when present; an empty store keeps the defaults.
	 */
	private void loadCollectedFlags() {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(new StringBuffer().append(recordStoreName).append("1").toString(), true))
					.getNumRecords() > 0) {
				ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
				DataInputStream in = new DataInputStream(bytes);
				for (int i = 0; i < GameMenu.achievements.length; i++)
					GameMenu.achievements[i] = in.readBoolean();
				in.close();
				bytes.close();
			}
			store.closeRecordStore();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Math.abs(Integer.MIN_VALUE) stays negative, but masking with 0x7fffffff turns it into 0, so
	 * the result always lies in [0, bound); a bound of 0 or less gives 0.
	 */
	public static int randomInt(int bound) {
		int abs = Math.abs(random.nextInt());
		int value;
		if (bound > 0)
			value = (abs & 0x7fffffff) % bound;
		else
			value = 0;
		return value;
	}

	/**
	 * Inclusive on both ends: (3, 5) draws randomInt(3) + 3, giving 3, 4 or 5.
	 */
	public static int randomRange(int min, int max) {
		return randomInt(max - min + 1) + min;
	}

	/**
	 * Draws the frame back to front: background, ground tiles, low objects, items, depth-ordered
	 * units, overlays, late units, high objects, top units, then the HUD, minimap, banner and fade
	 * bars. Nothing is drawn during loading, and a death animation or the alternate list replaces
	 * the normal scene.
	 */
	final void paint(Graphics graphics) {
		if (loading)
			return;
		// The death scene plays two ticks per frame of the death effect over the tinted player
		// frame; afterwards the last frame is drawn once and dying is cleared.
		if (player.dying) {
			try {
				graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				graphics.setColor(-1);
				graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				short[] bounds = new short[4];
				canvas.unionFrameBounds(0, 0, player.frames[player.stateVars[5]][Math.min(0, player.frames[player.stateVars[5]].length - 1)], bounds, -1);
				if (player.deathFrame / 2 < GameCanvas.countFrames(canvas.deathEffect)) {
					Image image;
					Graphics frameGraphics = (image = Image.createImage(bounds[2] - bounds[0], bounds[3] - bounds[1])).getGraphics();
					canvas.drawSprite(frameGraphics, player.frames[player.stateVars[5]], -bounds[0], -bounds[1], 0, -1, viewBounds, true);
					graphics.drawImage(GameCanvas.tintImage(image, 0xff000000 | (player.deathFrame < GameCanvas.countFrames(canvas.deathEffect) ? 0 : player.deathFrame * 16711680), backgroundColor), GameCanvas.screenWidth / 2,
							GameCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
					player.deathFrame++;
					canvas.drawAnimation(graphics, canvas.deathEffect, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, player.deathFrame / 2, -1);
					return;
				}
				canvas.drawSprite(graphics, player.frames[player.stateVars[5]], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Math.min(0, player.frames[player.stateVars[5]].length - 1), -1, viewBounds, true);
				canvas.drawAnimation(graphics, canvas.deathEffect, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, GameCanvas.countFrames(canvas.deathEffect) - 1, -1);
				player.deathFrame = 0;
				player.dying = false;
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		}
		if (useAltList) {
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			graphics.setColor(tintColor);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			for (int i = 0; i < renderList.size(); i++)
				((BattleUnit) renderList.elementAt(i)).draw(graphics, viewBounds);
			return;
		}
		if (messageBox.showTicks == 0)
			redrawFlags |= 3;
		// 震屏偏移，保持在地图范围内
		if (shakeTime > 0) {
			shakeTime--;
			if (canvas.tickCount % 2 == 0) {
				jitterX = randomInt(shakeAmplitude) - shakeAmplitude / 2;
				jitterY = randomInt(shakeAmplitude) - shakeAmplitude / 2;
				if (-viewport[7] + GameCanvas.screenHeight + jitterY >= viewport[9]) {
					jitterY = -jitterY;
					if (-viewport[7] + jitterY < 0)
						jitterY = 0;
				}
				if (-viewport[6] + GameCanvas.screenWidth + jitterX >= viewport[8]) {
					jitterX = -jitterX;
					if (-viewport[6] + jitterX < 0)
						jitterX = 0;
				}
				if (-viewport[6] + jitterX < 0) {
					jitterX = -jitterX;
					if (-viewport[6] + GameCanvas.screenWidth + jitterX >= viewport[8])
						jitterX = 0;
				}
				if (-viewport[7] + jitterY < 0) {
					jitterY = -jitterY;
					if (-viewport[7] + GameCanvas.screenHeight + jitterY >= viewport[9])
						jitterY = 0;
				}
			} else {
				jitterX = 0;
				jitterY = 0;
			}
		} else {
			jitterX = 0;
			jitterY = 0;
		}
		graphics.translate(viewBounds[0], viewBounds[1]);
		graphics.setColor(0);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (GameCanvas.backgroundIndex < 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		} else {
			canvas.drawAnimation(graphics, canvas.background, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, -1);
		}
		// 地面图块层
		if (mapTiles != null) {
			short[] range;
			(range = new short[4])[0] = (short) ((viewBounds[0] - viewport[6] + jitterX) / tileShifts[10]);
			range[2] = (short) ((viewBounds[2] - viewport[6] + tileShifts[10] - 1 + jitterX) / tileShifts[10]);
			range[1] = (short) ((viewBounds[1] - viewport[7] + jitterY) / tileShifts[11]);
			range[3] = (short) ((viewBounds[3] - viewport[7] + tileShifts[11] - 1 + jitterY) / tileShifts[11]);
			if (range[0] < 0)
				range[0] = 0;
			if (range[1] < 0)
				range[1] = 0;
			if (range[3] > viewport[11])
				range[3] = viewport[11];
			if (range[2] > viewport[10])
				range[2] = viewport[10];
			// Drawing starts at the rightmost visible column of the top row and steps left by the
			// column step, then down by the row step.
			tileToScreen(range[2] - 1, range[1], viewport);
			int rowX = viewport[0] + viewport[6] - jitterX;
			int rowY = viewport[1] + viewport[7] - jitterY;
			int halfW = tileShifts[10] >> 1;
			int halfH = tileShifts[11] >> 1;
			for (int row = range[1]; row < range[3]; row++) {
				int x = rowX;
				int y = rowY;
				// Projection 5 staggers even rows by half a tile.
				if (tileShifts[0] == 5 && row % 2 == 0)
					x += tileShifts[10] >> 1;
				for (int col = range[2] - 1; col >= range[0]; col--) {
					int tile;
					// Projections 0 and 1 are already culled by the range; others test each tile
					// centre against the view.
					if ((tileShifts[0] < 2 || x + halfW > viewBounds[0] && y + halfH > viewBounds[1] && x - halfW < viewBounds[2] && y - halfH < viewBounds[3])
							&& (tile = (mapTiles[row][col] >> tileShifts[1] & tileMasks[0]) << 1) > 0 && tile <= tileFlagTable.length)
						canvas.drawTile(graphics, tileFlagTable[tile - 2], x, y, viewBounds, false);
					x -= tileShifts[6];
					y += tileShifts[7];
				}
				rowX += tileShifts[9];
				rowY += tileShifts[8];
			}
		}
		// 物件与角色层
		if (mapTiles != null) {
			int width = mapTiles[0].length;
			int height = mapTiles.length;
			tileToScreen(width - 1, 0, viewport);
			int rowX = viewport[0] + viewport[6] - jitterX;
			int rowY = viewport[1] + viewport[7] - jitterY;
			for (int row = 0; row < height; row++) {
				int x = rowX;
				int y = rowY;
				for (int col = width - 1; col >= 0; col--) {
					int object;
					if ((object = mapTiles[row][col] >> tileShifts[2] & tileMasks[1]) > 0) {
						short spriteId = tileIds[0][object - 1];
						// Objects of type 1 are drawn under units, animated one frame per 4 frames
						// of counters[0].
						if ((canvas.spriteData[spriteId] >> 4 & 0x3F) == 1)
							canvas.drawSprite(graphics, canvas.spriteSequences[tileIds[0][object - 1]][0], x, y, counters[0] >> 2, -1, viewBounds, false);
					}
					x -= tileShifts[6];
					y += tileShifts[7];
				}
				rowX += tileShifts[9];
				rowY += tileShifts[8];
			}
			for (int k = 0; k < items.size(); k++)
				((BattleUnit) items.elementAt(k)).draw(graphics, viewBounds);
			int front;
			BattleUnit unit;
			// Units are drawn until the first trap or kind 63 entry, which addToRenderList keeps
			// at the end of the list.
			for (front = 0; front < renderList.size() && !((unit = (BattleUnit) renderList.elementAt(front)) instanceof Trap)
					&& unit.kind != 63; front++)
				unit.draw(graphics, viewBounds);
			for (int k = 0; k < renderList.size(); k++)
				((BattleUnit) renderList.elementAt(k)).drawOverlay(graphics, viewBounds);
			for (int k = 0; k < lateActors.size(); k++)
				((BattleUnit) lateActors.elementAt(k)).draw(graphics, viewBounds);
			for (int k = front; k < renderList.size(); k++) {
				BattleUnit other;
				if ((other = (BattleUnit) renderList.elementAt(k)).kind != 63)
					other.draw(graphics, viewBounds);
			}
			int topX = viewport[0] + viewport[6] - jitterX;
			int topY = viewport[1] + viewport[7] - jitterY;
			for (int row = 0; row < height; row++) {
				int x = topX;
				int y = topY;
				for (int col = width - 1; col >= 0; col--) {
					int object;
					if ((object = mapTiles[row][col] >> tileShifts[2] & tileMasks[1]) > 0) {
						short spriteId = tileIds[0][object - 1];
						// Type 2 objects are drawn over units.
						if ((canvas.spriteData[spriteId] >> 4 & 0x3F) == 2)
							canvas.drawSprite(graphics, canvas.spriteSequences[tileIds[0][object - 1]][0], x, y, counters[0] >> 2, -1, viewBounds, false);
					}
					x -= tileShifts[6];
					y += tileShifts[7];
				}
				topX += tileShifts[9];
				topY += tileShifts[8];
			}
			for (int k = front; k < renderList.size(); k++) {
				BattleUnit other;
				if ((other = (BattleUnit) renderList.elementAt(k)).kind == 63)
					other.draw(graphics, viewBounds);
			}
		}
		graphics.translate(-viewBounds[0], -viewBounds[1]);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The HUD shows when bit 4 is set in play modes (6 and up), when the player has no
		// animation, or when forceSkill is set; never in menu or shop, and in mode 14 only with
		// forceSkill.
		if (((redrawFlags & 4) != 0 && stateValue(0, 0, false) >= 6 || player.stateVars[5] == -1 || forceSkill) && stateValue(0, 0, false) != 7 && stateValue(0, 0, false) != 8
				&& (stateValue(0, 0, false) != 14 || forceSkill)) {
			player.drawHud(graphics);
			if (GameCanvas.showMinimap) {
				try {
					graphics.drawImage(mapSnapshot, 0, 35, 0);
					// Player marker scaled from map pixels to minimap pixels; the red box marks
					// the visible tile range.
					int markerX = mapSnapshot.getWidth() * player.stateVars[0] / viewport[8];
					int markerY = mapSnapshot.getHeight() * player.stateVars[1] / viewport[9];
					graphics.setColor(255, 255, 0);
					graphics.fillRect(markerX, markerY + 35, 1, 1);
					graphics.setColor(255, 0, 0);
					graphics.drawRect(1 + viewport[2], 1 + viewport[3] + 35, visibleCols - 1, visibleRows - 1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// The reward notice blinks: visible for three of every four 3-tick groups. Four copies
			// offset one pixel each way form an outline under the centred text.
			if (canvas.tickCount / 3 % 4 != 0) {
				for (int i = 0; i < saveData.progress.length; i++) {
					if (saveData.progress[i] < SaveData.rewardStates[i].length && SaveData.rewardStates[i][saveData.progress[i]] == 1) {
						String text = GameCanvas.getLine(GameCanvas.texts[16], 20);
						int textWidth = Main.canvas.measureWidth(text, true);
						Main.canvas.drawMarkupText(graphics, text, (GameCanvas.screenWidth - textWidth >> 1) - 1, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT, -1);
						Main.canvas.drawMarkupText(graphics, text, (GameCanvas.screenWidth - textWidth >> 1) + 1, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT, -1);
						Main.canvas.drawMarkupText(graphics, text, GameCanvas.screenWidth - textWidth >> 1, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT, -1);
						Main.canvas.drawMarkupText(graphics, text, GameCanvas.screenWidth - textWidth >> 1, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT, -1);
						Main.canvas.drawMarkupText(graphics, text, GameCanvas.screenWidth - textWidth >> 1, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT, 0);
						break;
					}
				}
			}
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			for (int i = 0; i < 5; i++) {
				int color = 5685475;
				// Message lines scrolled above a third of the screen stop drawing and their cell
				// [4] is reset.
				if (messageBox.cells[i][1] < GameCanvas.screenHeight / 3)
					Main.canvas.drawOutlined(graphics, messageBox.cells[i][0], GameCanvas.screenHeight - messageBox.cells[i][1], messageBox.lines[i], 0, 3, color, 0);
				else
					messageBox.cells[i][4] = 0;
			}
		}
		if (overlayFrame != null)
			canvas.drawSprite(graphics, overlayFrame, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, overlayTick / 2, -1, viewBounds, false);
		if (pendingText != null) {
			Main.canvas.drawBanner(graphics, 0, 30, GameCanvas.screenWidth, Main.canvas.lineHeight + 4, Main.canvas.panelColor, 2);
			// Text that fits is centred; longer text scrolls left one pixel per frame (paused in
			// the menu) and restarts after passing its width plus half the screen.
			if (GameCanvas.screenWidth - Main.canvas.measureWidth(pendingText, true) >= 0) {
				Main.canvas.drawMarkupText(graphics, pendingText, GameCanvas.screenWidth - Main.canvas.measureWidth(pendingText, true) >> 1, 32, 0, -1);
			} else {
				if (stateValue(0, 0, false) != 7)
					counters[3]++;
				if (counters[3] > Main.canvas.measureWidth(pendingText, true) + GameCanvas.screenWidth / 2)
					counters[3] = 0;
				Main.canvas.drawMarkupText(graphics, pendingText, GameCanvas.screenWidth / 2 - counters[3], 32, 0, -1);
			}
		}
		graphics.setColor(0);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (fadeTop > 0) {
			graphics.fillRect(0, 0, GameCanvas.screenWidth, fadeTop);
		}
		if (fadeBottom > 0)
			graphics.fillRect(0, GameCanvas.screenHeight - fadeBottom, GameCanvas.screenWidth, fadeBottom);
		// The status display shows hit count and a time derived from ticksSinceHit / 3 during
		// play.
		if (stateValue(0, 0, false) == 6)
			canvas.drawStatus(graphics, GameCanvas.screenWidth, 0, hitCount, ticksSinceHit / 3);
		redrawFlags = 0;
	}

	// 读写指定地图的事件标记，按需创建标记表
	public final byte eventFlag(int mapId, int slot, int value, boolean write) {
		// Reads or writes the flag of a slot on a map; a negative map id means the current map. A
		// missing table is created with countMapEvents + 1 slots set to 1 (and a state table if
		// absent). Returns 16 when the map has no events or the slot is out of range, 0 after a
		// write, otherwise the stored flag.
		if (mapId < 0)
			mapId = stateValue(2, 0, false);
		byte[] flags;
		if ((flags = mapFlags[mapId]) == null) {
			int count;
			byte[] created;
			if ((count = canvas.countMapEvents(mapId, this)) > 0) {
				mapFlags[mapId] = new byte[count + 1];
				if (mapStates[mapId] == null)
					mapStates[mapId] = new short[count + 1];
				for (int k = 0; k < mapFlags[mapId].length; k++)
					mapFlags[mapId][k] = 1;
				created = mapFlags[mapId];
			} else {
				created = null;
			}
			flags = created;
		}
		if (flags != null && slot >= 0 && slot < flags.length) {
			if (write) {
				flags[slot] = (byte) value;
				return 0;
			}
			return flags[slot];
		}
		return 16;
	}

	// 读写打包在 counters[1] / counters[2] 中的状态值
	public final int stateValue(int index, int value, boolean write) {
		// Indices 0-3 are bytes of counters[1] (0 mode, 1 flag for system events, 2 map id);
		// indices 4 and 5 are 16-bit halves of counters[2]. Java uses only the low 5 bits of an
		// int shift count, so 4<<4 = 64 becomes 0 (low half) and 5<<4 = 80 becomes 16 (high half).
		// Values are not masked, so they must fit their field or they spill into the next.
		int current = 0;
		if (write) {
			// Any mode write records the previous mode in lastMode, unless that mode was 14, so
			// leaving event processing goes back to the mode active before it.
			if (index == 0 && stateValue(index, 0, false) != 14)
				lastMode = stateValue(index, 0, false);
			if (index < 4) {
				int shift = index << 3;
				// Writing map 7: bits 16-23 are cleared with ~(255 << 16), then 7 << 16 is ORed
				// in.
				counters[1] &= ~(255 << shift);
				counters[1] |= value << shift;
			} else {
				int shift = index << 4;
				counters[2] &= ~(65535 << shift);
				counters[2] |= value << shift;
			}
		} else if (index < 4) {
			current = counters[1] >> (index << 3) & 0xFF;
		} else {
			current = counters[2] >> (index << 4) & 0xFFFF;
		}
		return current;
	}

	/**
	 * Moves the camera centre toward (args[1], args[2]) by args[0] pixels per axis per frame
	 * without overshoot: 100 to 140 at speed 16 goes 116, 132, 140. On arrival it either finishes
	 * the opcode or returns to the dialog with args[0] = 0, so that line's focus pan is not
	 * repeated.
	 */
	private void scrollCamera(Actor event, boolean finishEvent) {
		if (viewport[12] > event.args[1]) {
			viewport[12] -= event.args[0];
			if (viewport[12] < event.args[1])
				viewport[12] = (short) event.args[1];
		}
		if (viewport[12] < event.args[1]) {
			viewport[12] += event.args[0];
			if (viewport[12] > event.args[1])
				viewport[12] = (short) event.args[1];
		}
		if (viewport[13] > event.args[2]) {
			viewport[13] -= event.args[0];
			if (viewport[13] < event.args[2])
				viewport[13] = (short) event.args[2];
		}
		if (viewport[13] < event.args[2]) {
			viewport[13] += event.args[0];
			if (viewport[13] > event.args[2])
				viewport[13] = (short) event.args[2];
		}
		centerViewOn(viewport[12], viewport[13], false, true);
		redrawFlags = 3;
		rebuildRenderList();
		if (event.args[1] == viewport[12] && event.args[2] == viewport[13]) {
			if (finishEvent) {
				event.waitMode = 0;
				event.line++;
				return;
			}
			event.args[0] = 0;
			event.waitMode = 1;
		}
	}

	/**
	 * With the alternate list, the render list is rebuilt from altActors every frame. Otherwise it
	 * is rebuilt only when bit 2 of redrawFlags is set: player, actors except kind 63, effects,
	 * then the last kind-63 actor found, so only one of them is drawn.
	 */
	public final void rebuildRenderList() {
		if (useAltList) {
			renderList.removeAllElements();
			lateActors.removeAllElements();
			for (int i = 0; i < altActors.size(); i++)
				addToRenderList((BattleUnit) altActors.elementAt(i));
			return;
		}
		if (redrawFlags != 0 && (redrawFlags & 2) != 0) {
			renderList.removeAllElements();
			lateActors.removeAllElements();
			addToRenderList(player);
			int topIndex = -1;
			for (int i = 0; i < actors.size(); i++) {
				BattleUnit unit;
				if ((unit = (BattleUnit) actors.elementAt(i)).kind != 63)
					addToRenderList(unit);
				else
					topIndex = i;
			}
			for (int i = 0; i < effects.size(); i++)
				addToRenderList((BattleUnit) effects.elementAt(i));
			if (topIndex >= 0 && topIndex < actors.size())
				addToRenderList((BattleUnit) actors.elementAt(topIndex));
		}
	}
}

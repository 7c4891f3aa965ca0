/*
 * Runs the in-game menu, the shop and the revive prompt, which the world enters as states 7, 8 and
 * 9. Each has a run method that takes at most one key per call through readKey, and paint has a
 * branch that draws it. The menu's page, cursor and scroll live in static fields. The rows of the
 * current page are rebuilt into submenu whenever it is null. The shop sells the itemTable rows
 * that have a positive price, which buildGoods gathers into two parallel arrays. Leaving any of
 * the three goes through resumeGame, which sets world state 0 back to 6.
 */
package app.game;

import actors.Player;
import javax.microedition.lcdui.Graphics;

// 游戏内菜单（状态 7）、商店（状态 8）与复活确认（状态 9）
public final class GameMenu {
	public static boolean[] unlockedFlags = new boolean[8];
	/**
	 * One row per element is appended after the reward rows on the reward page, numbered from 1.
	 */
	public static boolean[] achievements = new boolean[7 + 8];
	public static boolean confirmed;
	// 菜单的页 / 主菜单光标 / 滚动位置（随存档保存）
	public static int savedPage;
	public static int savedCursor;
	public static int savedScroll;
	// 击杀计数（BattleUnit 累加，满 1000 解锁 unlockedFlags[4]）
	public static int killCount;

	// 当前列表的光标（GameWorld 打开菜单时置 -1，复活时置 0）
	public int selection;
	// 当前页的各行文字（GameWorld 打开菜单时置 null，需要时重建）
	public String[] submenu;
	public int gameTime;
	public int[] records = new int[4];

	/**
	 * These index pageTitles, so their values must stay in the same order as the array built in
	 * reload.
	 */
	private static final int PAGE_MAIN = 0;
	private static final int PAGE_STATUS = 1;
	private static final int PAGE_BAG = 2;
	private static final int PAGE_REWARD = 3;

	/**
	 * Values returned by readKey; 0 means no key was pressed this call.
	 */
	private static final int KEY_UP = 1;
	private static final int KEY_DOWN = 2;
	private static final int KEY_CHOOSE = 3;
	private static final int KEY_BACK = 4;

	private GameCanvas canvas;
	private GameWorld world;

	/**
	 * The order must match the case numbers of the main-page switch in runMenu; reordering one
	 * without the other runs the wrong action.
	 */
	private String[] mainEntries;
	private String[] pageTitles;
	// 商店货品：itemTable 中价格大于 0 的行号与价格
	private int[] goods = new int[0];
	private int[] goodsPrices = new int[0];
	/**
	 * These are kept apart from selection and savedScroll, so using the shop leaves the saved menu
	 * position as it was.
	 */
	private int shopCursor;
	private int shopScroll;
	// 奖励页每行对应的 (类别, 序号)；类别 -1 为成就行
	private int[] rowCategory = new int[0];
	private int[] rowIndex = new int[0];

	public GameMenu(GameCanvas canvas, GameWorld world) {
		this.canvas = canvas;
		this.world = world;
	}

	// 每次新游戏 / 读档：整理商店货品，重置菜单位置
	public void loadLayouts() {
		savedPage = PAGE_MAIN;
		savedCursor = 0;
		savedScroll = 0;
		// A negative selection makes the next runMenu or paint treat the menu as freshly opened
		// and take the cursor from savedCursor.
		selection = -1;
		submenu = null;
		shopCursor = 0;
		shopScroll = 0;
		buildGoods();
	}

	// 启动时：准备菜单文字
	public void reload() {
		mainEntries = new String[] { "状态", "背包", "奖励", "保存", "返回游戏", "返回标题" };
		pageTitles = new String[] { "菜单", "状态", "背包", "奖励" };
		buildGoods();
	}

	/**
	 * Makes two passes over the item rows. The first counts rows whose column-3 value is positive,
	 * to size the arrays. The second stores the row number in goods and the price in goodsPrices,
	 * so both arrays have the same length and keep row order.
	 */
	private void buildGoods() {
		// A table with fewer than 2 entries gives an empty shop, and runShop then ignores choose.
		if (canvas.itemTable == null || canvas.itemTable.size() < 2) {
			goods = new int[0];
			goodsPrices = new int[0];
			return;
		}
		// For example, a table of 10 entries gives (10 - 2) / 2 = 4 item rows.
		int rows = (canvas.itemTable.size() - 2) / 2;
		int count = 0;
		for (int i = 0; i < rows; i++)
			if (GameCanvas.readPackedValue(canvas.itemTable, i, 3, 0, null, false) > 0)
				count++;
		goods = new int[count];
		goodsPrices = new int[count];
		count = 0;
		for (int i = 0; i < rows; i++) {
			int price = GameCanvas.readPackedValue(canvas.itemTable, i, 3, 0, null, false);
			if (price > 0) {
				goods[count] = i;
				goodsPrices[count] = price;
				count++;
			}
		}
	}

	// 打开商店（状态 8）
	public void openShop(int page, int sub) {
		// The page and sub arguments are not read. The list is rebuilt here only when it is empty.
		if (goods.length == 0)
			buildGoods();
		shopCursor = 0;
		shopScroll = 0;
		// Writes 8 into world state 0; paint reads the same slot with stateValue(0, 0, false).
		world.stateValue(0, 8, true);
		canvas.clearInput(-1, true);
		GameCanvas.needRepaint = true;
	}

	// ==============================================================
	//  按键
	// ==============================================================
	private int readKey() {
		// The checks run in priority order: back, then choose, then up, then down. A back key
		// pressed together with a choose key counts as back.
		int key = 0;
		if (canvas.isKeyPressed(20))
			key = KEY_BACK;
		else if (canvas.isKeyPressed(12) || canvas.isKeyPressed(5) || canvas.isKeyPressed(19))
			key = KEY_CHOOSE;
		else if (canvas.isKeyPressed(13) || canvas.isKeyPressed(2))
			key = KEY_UP;
		else if (canvas.isKeyPressed(14) || canvas.isKeyPressed(8))
			key = KEY_DOWN;
		// Input is cleared once a key is recognised, so a single press moves or chooses only once.
		if (key != 0) {
			canvas.clearInput(-1, true);
			GameCanvas.needRepaint = true;
		}
		return key;
	}

	/**
	 * Wraps at both ends. With count 5, up from 0 gives 4 and down from 4 gives 0. An empty list
	 * returns 0, and any other key leaves the cursor unchanged.
	 */
	private static int moveCursor(int cursor, int count, int key) {
		if (count <= 0)
			return 0;
		if (key == KEY_UP)
			return cursor <= 0 ? count - 1 : cursor - 1;
		if (key == KEY_DOWN)
			return cursor >= count - 1 ? 0 : cursor + 1;
		return cursor;
	}

	/**
	 * Moves the window only as far as needed to keep cursor in [scroll, scroll + visible). For
	 * example, cursor 7, scroll 0 and visible 5 gives 3, which shows rows 3 to 7.
	 */
	private static int fitScroll(int cursor, int scroll, int visible) {
		if (cursor < scroll)
			return cursor;
		if (cursor >= scroll + visible)
			return cursor - visible + 1;
		return scroll;
	}

	private void resumeGame() {
		// Clearing submenu makes the next time the menu opens rebuild its rows.
		submenu = null;
		world.stateValue(0, 6, true);
		canvas.clearInput(-1, true);
		// Both the input and the key state are cleared, so a key held in the menu does not carry
		// over into play.
		canvas.clearKeys();
		GameCanvas.needRepaint = true;
	}

	// ==============================================================
	//  游戏内菜单（状态 7）
	// ==============================================================
	public void runMenu(int key) {
		if (mainEntries == null)
			reload();
		if (selection < 0) {
			savedPage = PAGE_MAIN;
			savedScroll = 0;
			// A saved cursor outside the main entries falls back to entry 0.
			selection = savedCursor >= 0 && savedCursor < mainEntries.length ? savedCursor : 0;
			submenu = null;
			canvas.clearInput(-1, true);
		}
		if (submenu == null)
			buildList();
		// The key argument is replaced by readKey's result.
		key = readKey();
		if (key == 0)
			return;
		if (key == KEY_UP || key == KEY_DOWN) {
			selection = moveCursor(selection, submenu.length, key);
			savedScroll = fitScroll(selection, savedScroll, visibleRows(0));
			return;
		}
		if (key == KEY_BACK) {
			// On the main page, back leaves the menu and keeps the cursor. On a sub-page, it
			// returns to the main page at the entry that opened that sub-page.
			if (savedPage == PAGE_MAIN) {
				savedCursor = selection;
				resumeGame();
			} else {
				showPage(PAGE_MAIN, savedCursor);
			}
			return;
		}
		// 选择
		switch (savedPage) {
		case PAGE_MAIN:
			// Saved before the action, so coming back from a sub-page lands on the same entry.
			savedCursor = selection;
			switch (selection) {
			case 0:
				showPage(PAGE_STATUS, 0);
				break;
			case 1:
				showPage(PAGE_BAG, 0);
				break;
			case 2:
				showPage(PAGE_REWARD, 0);
				break;
			case 3:
				world.messageBox.show(world.saveGame() ? "已保存" : "保存失败");
				break;
			case 4:
				resumeGame();
				break;
			case 5:
				submenu = null;
				canvas.clearInput(-1, true);
				canvas.setState((byte) 100);
				break;
			default:
				break;
			}
			break;
		case PAGE_BAG:
			useBagItem(selection);
			break;
		case PAGE_REWARD:
			// Only reward rows (category 0 or above) whose state is 1, which is shown as
			// claimable, are claimed. Achievement rows and rows already claimed do nothing. The
			// list is rebuilt so the row shows its new state.
			if (selection >= 0 && selection < rowCategory.length && rowCategory[selection] >= 0
					&& SaveData.rewardStates[rowCategory[selection]][rowIndex[selection]] == 1) {
				world.saveData.applyReward(rowCategory[selection], rowIndex[selection], true);
				buildList();
			}
			break;
		default:
			break;
		}
	}

	private void showPage(int page, int cursor) {
		savedPage = page;
		selection = cursor;
		savedScroll = 0;
		buildList();
		// Scroll is zeroed before buildList so the window starts at the top of the new page, then
		// it is fitted around the cursor.
		savedScroll = fitScroll(selection, 0, visibleRows(0));
	}

	private void useBagItem(int slot) {
		if (Player.bag == null || slot < 0 || slot >= Player.bag.length || Player.bag[slot] < 0)
			return;
		// The name is read before consumeItem, so the message still names the item if using it
		// changes the slot.
		String name = itemName(Player.bag[slot]);
		if (world.player.consumeItem(slot))
			world.messageBox.show(new StringBuffer().append("使用了").append(name).toString());
		else
			world.messageBox.show(new StringBuffer().append(name).append("无法使用").toString());
		buildList();
	}

	// 重建当前页的各行
	private void buildList() {
		// The status page formats player attributes, with hp and mp shown against attributes 19
		// and 20. The bag page has one row per slot. The reward page has one row per non-zero
		// reward state, followed by every achievement. Any other page falls back to the main
		// entries.
		Player player = world.player;
		switch (savedPage) {
		case PAGE_STATUS: {
			int[] a = player.attributes;
			submenu = new String[] { line("等级", a[11]), new StringBuffer("生命  ").append(a[0]).append('/').append(a[19]).toString(),
					new StringBuffer("法力  ").append(a[1]).append('/').append(a[20]).toString(), line("攻击", a[2]), line("防御", a[3]), line("经验", a[4]),
					line("金币", a[15]), line("金钱", a[10]), line("复活", player.revives), line("击杀", killCount), line("连击", world.hitCount) };
			break;
		}
		case PAGE_BAG: {
			int size = Player.bag == null ? 0 : Player.bag.length;
			submenu = new String[size];
			for (int i = 0; i < size; i++) {
				// A negative item id marks an empty slot.
				if (Player.bag[i] < 0) {
					submenu[i] = "--";
				} else {
					StringBuffer sb = new StringBuffer(itemName(Player.bag[i]));
					if (Player.bagLevels != null && i < Player.bagLevels.length && Player.bagLevels[i] > 0)
						sb.append(" +").append(Player.bagLevels[i]);
					submenu[i] = sb.toString();
				}
			}
			break;
		}
		case PAGE_REWARD: {
			// The first pass counts rows to size submenu, rowCategory and rowIndex, which stay
			// parallel. The second pass fills them.
			int count = 0;
			if (SaveData.rewardStates != null)
				for (int c = 0; c < SaveData.rewardStates.length; c++)
					for (int i = 0; i < SaveData.rewardStates[c].length; i++)
						if (SaveData.rewardStates[c][i] != 0)
							count++;
			count += achievements.length;
			submenu = new String[count];
			rowCategory = new int[count];
			rowIndex = new int[count];
			count = 0;
			String[] out = new String[1];
			if (SaveData.rewardStates != null)
				for (int c = 0; c < SaveData.rewardStates.length; c++)
					for (int i = 0; i < SaveData.rewardStates[c].length; i++) {
						if (SaveData.rewardStates[c][i] == 0)
							continue;
						// Reset before each read, so a row without a name shows the fallback text
						// instead of the previous row's name.
						out[0] = null;
						GameCanvas.readPackedValue(canvas.itemTables[c], i, 0, 0, out, false);
						submenu[count] = new StringBuffer(out[0] == null ? "奖励" : out[0]).append(SaveData.rewardStates[c][i] == 1 ? "  可领取" : "  已领取").toString();
						rowCategory[count] = c;
						rowIndex[count] = i;
						count++;
					}
			for (int k = 0; k < achievements.length; k++) {
				submenu[count] = new StringBuffer("成就").append(k + 1).append(achievements[k] ? "  已获得" : "  未获得").toString();
				rowCategory[count] = -1;
				rowIndex[count] = k;
				count++;
			}
			break;
		}
		default:
			// Any unknown page number is forced back to the main page here.
			savedPage = PAGE_MAIN;
			submenu = mainEntries;
			break;
		}
		// Clamps the cursor to the new row count. An empty list gives -1 first, then 0.
		if (selection >= submenu.length)
			selection = submenu.length - 1;
		if (selection < 0)
			selection = 0;
		savedScroll = fitScroll(selection, savedScroll, visibleRows(0));
	}

	private static String line(String label, int value) {
		return new StringBuffer(label).append("  ").append(value).toString();
	}

	/**
	 * Returns "?" when the table yields no name for the id.
	 */
	private String itemName(int id) {
		String[] out = new String[1];
		GameCanvas.readPackedValue(canvas.itemTable, id, 0, 0, out, false);
		return out[0] == null ? "?" : out[0];
	}

	// ==============================================================
	//  商店（状态 8）
	// ==============================================================
	public void runShop(int key) {
		key = readKey();
		if (key == 0)
			return;
		// Back leaves the shop directly. Up and down wrap over the goods and scroll with one extra
		// reserved line for the coin line.
		if (key == KEY_BACK) {
			resumeGame();
			return;
		}
		if (key == KEY_UP || key == KEY_DOWN) {
			shopCursor = moveCursor(shopCursor, goods.length, key);
			shopScroll = fitScroll(shopCursor, shopScroll, visibleRows(1));
			return;
		}
		if (shopCursor < 0 || shopCursor >= goods.length)
			return;
		Player player = world.player;
		int price = goodsPrices[shopCursor];
		// Attribute 15 is the value the status page labels as coins.
		if (player.attributes[15] < price) {
			world.messageBox.show("金币不足");
			return;
		}
		// The price is taken only after both the space check and addItem succeed, so a failed
		// purchase costs nothing.
		if (Player.countEmpty() <= 0 || player.addItem(goods[shopCursor], 0) == -1) {
			world.messageBox.show("背包已满");
			return;
		}
		player.addStat(-price, 15);
		world.messageBox.show(new StringBuffer("购买了").append(itemName(goods[shopCursor])).toString());
	}

	// ==============================================================
	//  复活确认（状态 9，进入时 revives 已减一）
	// ==============================================================
	public void runRevive(int key) {
		key = readKey();
		if (key == 0)
			return;
		if (key == KEY_UP || key == KEY_DOWN) {
			// Toggles between option 0 (confirm) and option 1 (cancel).
			selection = moveCursor(selection, 2, key);
			return;
		}
		Player player = world.player;
		// Only choose on option 0 revives, refilling hp and mp to attributes 19 and 20. Back, or
		// choose on option 1, goes to the cancel branches.
		if (key == KEY_CHOOSE && selection == 0) {
			player.restoreStat(player.attributes[19], 0, true);
			player.restoreStat(player.attributes[20], 1, true);
			player.refreshAllStats();
		} else if (player.attributes[0] > 0) {
			// 取消：退还次数
			player.revives++;
		} else {
			// 死亡时放弃复活：游戏结束，回到标题
			player.revives = 0;
		}
		// Set back to -1 so the menu next opens as fresh.
		selection = -1;
		resumeGame();
	}

	// ==============================================================
	//  绘制（画布在世界之后、状态 7/8/9 时调用）
	// ==============================================================
	private int visibleRows(int extraLines) {
		// A line height of 0 or less falls back to 14. One line is reserved for the title, plus
		// extraLines more. With screenHeight 320 and lh 14, panelHeight is 294 and (294 - 12 - 14)
		// / 14 gives 19 rows, or 18 rows for the shop. The result is never below 1.
		int lh = canvas.lineHeight > 0 ? canvas.lineHeight : 14;
		int rows = (panelHeight() - 12 - lh * (1 + extraLines)) / lh;
		return rows < 1 ? 1 : rows;
	}

	private int panelHeight() {
		return GameCanvas.screenHeight - 12 - canvas.lineHeight;
	}

	/**
	 * Draws a panel at (6, 4) that is 12 px narrower than the screen, with the title centred in
	 * yellow and the visible rows starting below it. With icons set, row i is read as goods[i] and
	 * goodsPrices[i], so rows must be parallel to goods.
	 */
	private void drawList(Graphics g, String title, String[] rows, int cursor, int scroll, int extraLines, boolean icons) {
		int w = GameCanvas.screenWidth;
		int lh = canvas.lineHeight;
		int px = 6;
		int py = 4;
		int pw = w - 12;
		int ph = panelHeight();
		canvas.drawBanner(g, px, py, pw, ph, canvas.panelColor, 2);
		canvas.drawMarkupText(g, title, w >> 1, py + 4, Graphics.TOP | Graphics.HCENTER, 0xFFFF00);
		int top = py + 8 + lh;
		int visible = visibleRows(extraLines);
		for (int i = scroll; rows != null && i < rows.length && i < scroll + visible; i++) {
			int y = top + (i - scroll) * lh;
			if (i == cursor) {
				g.setColor(0x3060A0);
				g.fillRect(px + 4, y, pw - 8, lh);
			}
			int x = px + 8;
			if (icons) {
				int icon = GameCanvas.readPackedValue(canvas.itemTable, goods[i], 2, 0, null, false);
				// A positive icon column value is drawn as animation frame value - 1; the text is
				// shifted right whether or not an icon is drawn.
				if (icon > 0)
					canvas.drawAnimation(g, canvas.icons, x, y, 9, icon - 1);
				x += lh + 2;
				canvas.drawMarkupText(g, String.valueOf(goodsPrices[i]), px + pw - 8, y + lh, Graphics.BOTTOM | Graphics.RIGHT, i == cursor ? 0xFFFF00 : -1);
			}
			canvas.drawMarkupText(g, rows[i], x, y, 0, i == cursor ? 0xFFFF00 : -1);
		}
		// 上下还有内容时的提示
		if (scroll > 0)
			canvas.drawMarkupText(g, "▲", px + pw - 8, top - lh, 0, -1);
		if (rows != null && scroll + visible < rows.length)
			canvas.drawMarkupText(g, "▼", px + pw - 8, top + visible * lh, 0, -1);
	}

	private void drawSoftKeys(Graphics g, String left, String right) {
		// A null label draws nothing; the status page passes null for the left key because choose
		// does nothing there.
		if (left != null)
			canvas.drawMarkupText(g, left, 2, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT, -1);
		if (right != null)
			canvas.drawMarkupText(g, right, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT, -1);
	}

	public void paint(Graphics g) {
		if (world == null || world.player == null)
			return;
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The same state slot that openShop and resumeGame write.
		int state = world.stateValue(0, 0, false);
		if (state == 7) {
			if (mainEntries == null)
				reload();
			// Repeats runMenu's first-open setup, so the menu can be drawn before the first key is
			// handled.
			if (submenu == null) {
				if (selection < 0) {
					savedPage = PAGE_MAIN;
					selection = savedCursor >= 0 && savedCursor < mainEntries.length ? savedCursor : 0;
					savedScroll = 0;
				}
				buildList();
			}
			drawList(g, pageTitles[savedPage], submenu, selection, savedScroll, 0, false);
			drawSoftKeys(g, savedPage == PAGE_STATUS ? null : "选择", "返回");
		} else if (state == 8) {
			// Item names are looked up again on every frame.
			String[] rows = new String[goods.length];
			for (int i = 0; i < goods.length; i++)
				rows[i] = itemName(goods[i]);
			drawList(g, "商店", rows, shopCursor, shopScroll, 1, true);
			// Drawn with its bottom at the panel's lower edge, in the line that visibleRows(1)
			// reserves.
			canvas.drawMarkupText(g, line("金币", world.player.attributes[15]), 14, 4 + panelHeight() - 4, Graphics.BOTTOM | Graphics.LEFT, -1);
			drawSoftKeys(g, "购买", "返回");
		} else if (state == 9) {
			int lh = canvas.lineHeight;
			int w = GameCanvas.screenWidth;
			int ph = lh * 4 + 16;
			// The minus binds before the shift. For example, screenHeight 320 and lh 14 give ph 72
			// and py 124.
			int py = GameCanvas.screenHeight - ph >> 1;
			canvas.drawBanner(g, 20, py, w - 40, ph, canvas.panelColor, 2);
			canvas.drawMarkupText(g, "复活", w >> 1, py + 4, Graphics.TOP | Graphics.HCENTER, 0xFFFF00);
			canvas.drawMarkupText(g, line("剩余次数", world.player.revives), w >> 1, py + 4 + lh, Graphics.TOP | Graphics.HCENTER, -1);
			String[] options = { "确定", "取消" };
			for (int i = 0; i < 2; i++) {
				int y = py + 8 + lh * (2 + i);
				if (i == selection) {
					g.setColor(0x3060A0);
					g.fillRect(24, y, w - 48, lh);
				}
				canvas.drawMarkupText(g, options[i], w >> 1, y, Graphics.TOP | Graphics.HCENTER, i == selection ? 0xFFFF00 : -1);
			}
			drawSoftKeys(g, "确定", "取消");
		}
	}
}

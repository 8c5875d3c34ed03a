import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All layouts assume a fixed 240x320 screen.
 */
public final class GameCanvas extends Canvas  implements Runnable{

	public static int lineGap;//文字纵向偏移

	protected static final byte CODE_0 = 0;
	protected static final byte CODE_4 = 4;
	protected static final byte CODE_53 = 53;
	protected static final byte CODE_31 = 31;
	protected static final byte CODE_60 = 60;

	static byte currentScene;//当前场景
	static int animFrame;
	public static int blinkCounter;

	BattleScene player;

	byte listOffset;

	short[][] iconData;//道具小图标
	byte[][] equipIcons;//装备小图标

	static boolean canBuy;

	byte itemCursor;
	byte itemCount;
	byte dialogCursor;
	byte optionCursor;
	byte pageCursor;
	int frameTimer;
	byte[][] collisionTiles;//商店出售的道具
	byte buyCount;
	byte cursorState;//最多可购买的数量
	byte actionIndex;
	byte actionTarget;
	byte tabIndex;
	short bonusCode;//滚动文字的偏移
	int[] borderColors;
	byte itemIndex;
	int animStep;
	static byte sceneFlag;
	byte scrollOffset;
	short infoOffset;
	private static final String[] messages;
	boolean active;


	void drawShopList(int startX, int startY, int layer) {

		clearScreen();
		int offsetX = 32;
		int offsetY = 72;
		Painter.drawImage(42, startX + offsetX, startY + offsetY, 20, (byte) 0, 0);
		// Recounted on every draw so the list follows buys and sells.
		itemCount = DataTable.countItems(DataTable.inventory);
		// Skipped when the inventory is empty, because the lines below index
		// inventory[itemCursor].
		if (itemCount != 0) {
			//每一页4个道具
			for (int row = itemCursor / 4 * 4; row < Math.min(itemCursor / 4 * 4 + 4, itemCount); row++) {
				// 绘制道具图标
				Painter.drawImageFrame(43, startX + offsetX + 15, startY + offsetY + 32 + 12 + 11 - 8 + row % 4 * 22, iconData[DataTable.itemStats[DataTable.inventory[row][1]][2]], 20, (byte) 0, layer + 2);
				// 绘制道具名称
				Painter.drawString((byte) 4, DataTable.itemNames[DataTable.inventory[row][1]], startX + offsetX + 84, startY + offsetY + 32 + 12 + 11 + row % 4 * 22, 33, 0, 16777215, layer + 2);
				// 绘制道具数量
				Painter.drawNumber(DataTable.inventory[row][2], startX + offsetX + 144, startY + offsetY + 32 + 12 + 11 + 4 + row % 4 * 22, ImageBank.digits, 132, 1, layer + 2);

			}

			// Sell price is a quarter of the buy price, using integer division. A price of 30
			// sells for 7.
			Painter.drawString((byte) 4,
					new StringBuffer().append("卖出价格：").append(DataTable.itemStats[DataTable.inventory[itemCursor][1]][5] / 4).toString(),
					startX + offsetX + 88, startY + offsetY + 16, 33, 0, 16775337, layer);
			drawButton(startX + offsetX + 6, startY + offsetY + 32 + 12 + 11 + itemCursor % 4 * 22, 155, 22, layer);//道具框
			drawScrollBar(startX + offsetX + 176 - 10, startY + offsetY + 32 + 12 - 1, 90, itemCursor, itemCount - 1, layer + 2);//边栏
			drawTextBlock(startX + offsetX + 10, startY + offsetY + 160, 8, 3, DataTable.getItemDescription(DataTable.inventory[itemCursor]));
		} else {
			Painter.drawString((byte) 4, "道具栏空", startX + offsetX + 88, startY + offsetY + 16, 33, 0, 12301493, layer);
		}
		Painter.drawString((byte) 4, new StringBuffer().append("金钱：").append(player.gold).toString(), startX + offsetX + 15, startY + offsetY + 176 + 10 + lineGap / 2, 36, 0, 16775337, layer);
		redrawArea(0, 1);

	}

	void drawShopPanel(int startX, int startY, int layer) {

		clearScreen();
		int offsetX = 32;
		int offsetY = 72;

		Painter.drawImage(42, startX + offsetX, startY + offsetY, 20, (byte) 0, layer);

		// Shows the 4-row page that contains itemCursor. Cursor 6 draws rows 4..7, cut off at the
		// list length, and row y uses i % 4 * 22.
		for (int i = itemCursor / 4 * 4; i < Math.min(itemCursor / 4 * 4 + 4, collisionTiles.length); i++) {
			Painter.drawImageFrame(43, startX + offsetX + 15, startY + offsetY + 32 + 12 + 11 - 8 + i % 4 * 22, iconData[DataTable.itemStats[collisionTiles[i][1]][2]], 20, (byte) 0, layer + 2);
			Painter.drawString((byte) 4, DataTable.itemNames[collisionTiles[i][1]], startX + offsetX + 84, startY + offsetY + 32 + 12 + 11 + i % 4 * 22, 33, 0, 16777215, layer + 2);
			Painter.drawNumber(collisionTiles[i][2], startX + offsetX + 144, startY + offsetY + 32 + 12 + 11 + 4 + i % 4 * 22, ImageBank.digits, 132, 1, layer + 2);
		}

		// collisionTiles must be non-empty and itemCursor must index it. Unlike drawShopList,
		// there is no empty branch here.
		Painter.drawString((byte) 4, new StringBuffer().append("价格：").append(DataTable.itemStats[collisionTiles[itemCursor][1]][5]).toString(), startX + offsetX + 88, startY + offsetY + 16, 33, 0, 16775337, layer);

		drawButton(startX + offsetX + 6, startY + offsetY + 32 + 12 + 11 + itemCursor % 4 * 22, 155, 22, layer);//道具框
		drawScrollBar(startX + offsetX + 176 - 10, startY + offsetY + 32 + 12 - 1, 90, itemCursor, collisionTiles.length - 1, layer + 2);//边栏
		drawTextBlock(startX + offsetX + 10, startY + offsetY + 160, 8, 3, DataTable.getItemDescription(collisionTiles[itemCursor]));

		Painter.drawString((byte) 4, new StringBuffer().append("金钱：").append(player.gold).toString(), startX + offsetX + 15, startY + offsetY + 176 + 10 + lineGap / 2, 36, 0, 16775337, layer);
		redrawArea(0, 1);
	}

	void drawQuantityDialog(int startX, int startY) {
		int offsetX = 32;
		int offsetY = 128;
		drawFrameBox((short) 59, player.slotRects, startX + offsetX, startY + offsetY, 176, 64, 6238470, 12);
		// Maximum affordable count is gold divided by unit price, capped at 99 so the byte cast
		// cannot overflow. For example, 1000 gold at price 30 gives 33. A zero price would throw
		// ArithmeticException.
		cursorState = (byte) Math.min(player.gold / DataTable.itemStats[collisionTiles[itemCursor][1]][5], 99);//最大99
		Painter.drawString((byte) 4, "请选择购买的数量", startX + offsetX + 88, startY + offsetY + 12, 33, 0, 16775337, 12);
		Painter.drawString((byte) 4, new StringBuffer().append("价格").append(DataTable.itemStats[collisionTiles[itemCursor][1]][5] * buyCount).toString(), startX + offsetX + 88, startY + offsetY + 32, 33, 0, 16775337, 12);
		Painter.drawString((byte) 4, new StringBuffer().append("<").append(buyCount).append(">").toString(), startX + offsetX + 88, startY + offsetY + 52, 33, 0, 16775337, 12);

	}

	void confirmBuy() {
		if (buyCount > 0) {
			// Gold is not checked here. buyCount must already be limited to cursorState so that
			// gold stays non-negative. A count of 0 buys nothing but still returns to state 40.
			player.gold -= DataTable.itemStats[collisionTiles[itemCursor][1]][5] * buyCount;
			// Inventory record layout is {1, item id, count}.
			DataTable.addItem(new byte[]{1, collisionTiles[itemCursor][1], buyCount}, DataTable.inventory);
			showMessage(new StringBuffer().append("买入").append(buyCount).append("个").append(DataTable.itemNames[collisionTiles[itemCursor][1]]).toString(), 1);
		}
		setSceneState((byte) 40);
	}

	void drawStatBars(Hero h, int startX, int y, int flag) {
		final int BAR_W = 44;
		final int BAR_H = 2;

		// Bars are 44 px wide and right-aligned. For example, hp 50 of 200 gives 50*44/200 = 11 px
		// starting at startX+33. maxHp and maxMp must be non-zero.
		int hp = h.hp, hpMax = h.maxHp, mp = h.mp, mpMax = h.maxMp;

		// 血条底
		Painter.drawRect((byte) 1, startX, y, BAR_W, BAR_H, true, 20, 0, flag);
		// 血条内容
		Painter.drawRect((byte) 1, startX + (BAR_W - hp * BAR_W / hpMax), y, hp * BAR_W / hpMax, BAR_H, true, 20, 16725269, flag + 1);
		// 血条标识
		Painter.drawImageRegion(40, startX + 20, y - 1, 40, 0, 4, 6, 36, (byte) 0, flag);

		// 魔法条底
		Painter.drawRect((byte) 1, startX, y + 10, BAR_W, BAR_H, true, 20, 0, flag);
		// 魔法条内容
		Painter.drawRect((byte) 1, startX + (BAR_W - mp * BAR_W / mpMax), y + 10, mp * BAR_W / mpMax, BAR_H, true, 20, 35524, flag + 1);
		// 魔法条标识
		Painter.drawImageRegion(40, startX + 20, y + 9, 40, 6, 4, 6, 36, (byte) 0, flag);

		// 血量与最大血量
		Painter.drawNumber(hp, startX + 15, y - 1, ImageBank.barDigits[0], 40, 1, flag);
		Painter.drawNumber(hpMax, startX + 40, y - 1, ImageBank.barDigits[0], 40, 1, flag);

		// 魔法值与最大魔法值
		Painter.drawNumber(mp, startX + 15, y + 9, ImageBank.barDigits[1], 40, 1, flag);
		Painter.drawNumber(mpMax, startX + 40, y + 9, ImageBank.barDigits[1], 40, 1, flag);
	}

	void drawHeroStats(Hero h, int startX, int startY) {
		drawHeroCard(h, startX + 9, startY + 32, 1);
		Painter.drawImageFrame(101, startX + 59, startY + 16, ImageBank.labelFrames[0], 36, (byte) 0, 1);
		Painter.drawNumber(h.level, startX + 100, startY + 14, ImageBank.digits, 132, 1, 1);
		Painter.drawImageFrame(101, startX + 114, startY + 16, ImageBank.labelFrames[1], 36, (byte) 0, 1);
		// Level 60 has no next level, so "--" replaces the experience still needed.
		if (h.level != 60) {
			Painter.drawNumber(h.levelUpExp - h.exp, startX + 155, startY + 14, ImageBank.digits, 132, 1, 1);
		} else {
			// 60级时不显示升级所需经验
			Painter.drawString((byte) 4, "--", startX + 145, startY + 9, 33, 0, 16777215, 1);
		}

		Painter.drawImageFrame(101, startX + 59, startY + 31, ImageBank.labelFrames[2], 36, (byte) 0, 1);
		Painter.drawNumber(h.attack, startX + 100, startY + 28, ImageBank.digits, 132, 1, 1);
		Painter.drawImageFrame(101, startX + 114, startY + 31, ImageBank.labelFrames[3], 36, (byte) 0, 1);
		Painter.drawNumber(h.defense, startX + 155, startY + 28, ImageBank.digits, 132, 1, 1);

		Painter.drawImageFrame(101, startX + 59, startY + 46, ImageBank.labelFrames[4], 36, (byte) 0, 1);
		Painter.drawNumber(h.agility, startX + 88, startY + 44, ImageBank.digits, 132, 1, 1);
		Painter.drawImageFrame(101, startX + 95, startY + 46, ImageBank.labelFrames[5], 36, (byte) 0, 1);
		Painter.drawNumber(h.wisdom, startX + 123, startY + 44, ImageBank.digits, 132, 1, 1);
		Painter.drawImageFrame(101, startX + 132, startY + 46, ImageBank.labelFrames[6], 36, (byte) 0, 1);
		Painter.drawNumber(h.luck, startX + 161, startY + 44, ImageBank.digits, 132, 1, 1);

	}

	void drawTabs(int startX, int startY) {
		for (int i = 0; i < 3; i++) {
			Painter.drawImageRegion(51, startX + 4, startY + 20 + i * 25, i * 25, 0, 25, 13, 20, (byte) 0, 2);
		}
		drawButton(startX + 3, startY + 26 + tabIndex * 25, 26, 18, 1);
	}

	void drawEquipSlots(Hero h, int startX, int startY) {
		for (int i = 0; i < 6; i++) {
			Painter.drawImageFrame(101, startX + 6, startY + 20 + i * 20, ImageBank.labelFrames[i + 7], 36, (byte) 0, 3);
		}
		for (int i = 0; i < 6; i++) {
			// An equipment entry with 0 in column 0 is an empty slot.
			if (h.equipment[i][0] != 0) {
				Painter.drawImageFrame(34, startX + 22, startY + 14 - 8 + i * 20, equipIcons[DataTable.getIconIndex(h.equipment[i], 0)], 20, (byte) 0, 3);
				// Ids up to 59 take their color from id % 4. Higher ids all use color index 4.
				Painter.drawString((byte) 4, DataTable.getItemName(h.equipment[i]), startX + 82, startY + 14 + i * 20, 33, 0, DataTable.qualityColors[h.equipment[i][1] <= 59 ? h.equipment[i][1] % 4 : 4], 3);
			} else {
				Painter.drawString((byte) 4, "没有装备", startX + 82, startY + 14 + i * 20, 33, 0, 12301493, 3);
			}
		}
	}

	void drawEquipMenu(int startX, int startY) {
		drawMenuList(startX, startY, new String[]{"装备", "查看", "卸下"}, true, actionIndex, 12);
	}

	private void drawSelectionBar(int startX, int startY) {
		drawButton(startX + 32 + 32 + 3, startY + 72 + 48 + 4 + 10 + actionTarget * 20, 138, 20, 2);
	}

	private void drawHeroPanel(Hero h, int startX, int startY) {
		clearScreen();
		int baseX = startX + 32, baseY = startY + 72;
		Painter.drawImage(50, baseX, baseY, 20, (byte) 0, 0);
		drawHeroStats(h, baseX, baseY);
		drawTabs(baseX, baseY + 48);
		drawEquipSlots(h, baseX + 32, baseY + 48);
		Painter.drawString((byte) 4, new StringBuffer().append("金钱：").append(player.gold).toString(), baseX + 15, baseY + 176 + 10 + lineGap / 2, 36, 0, 16775337, 2);

		redrawArea(0, 1);
	}

	// 从右向左滚动的文字
	public void drawScrollText(Graphics g, String s, int time, int len, int x, int w, int y, int textX) {
		// offX is the loop length in frames. For example, a 5-char string with w 100 and time 2
		// gives (100+100+10)/2 = 105 frames before the text restarts at x 240.
		short offX = (short) ((s.length() * 20 + w + 10) / time);
		g.drawString(s, 240 - bonusCode * time, y / 2 + lineGap / 2, 36);
		bonusCode++;
		if (bonusCode >= offX) {
			bonusCode = 0;
		}
		bonusCode = (short) Math.min(bonusCode, offX);
		bonusCode = (short) Math.max(bonusCode, 0);
	}

	public void drawButton(int startX, int startY, int w, int h, int degree) {
		// Anchor 36 is BOTTOM|LEFT, so the bottom edge sits at startY+h/2 and the box is centred
		// vertically on startY. The fill is drawn first and the black outline goes on top of it.
		Painter.drawRect((byte) 1, startX, startY + h / 2, w, h, true, 36, 0x4C1400, degree);
		Painter.drawRect((byte) 1, startX, startY + h / 2, w, h, false, 36, 0, degree);
	}

	public void drawFrame(int x, int y, int width, int height, int degree) {
		// The color cycles with blinkCounter, so borderColors needs at least 5 entries.
		Painter.drawRect((byte) 1, x, y, width, height, false, 20, borderColors[blinkCounter % 5], degree);
		Painter.drawRect((byte) 1, x, y, 2, 2, true, 20, borderColors[blinkCounter % 5], degree);//四角
		Painter.drawRect((byte) 1, x + width - 2, y, 2, 2, true, 20, borderColors[blinkCounter % 5], degree);
		Painter.drawRect((byte) 1, x, y + height - 2, 2, 2, true, 20, borderColors[blinkCounter % 5], degree);
		Painter.drawRect((byte) 1, x + width - 2, y + height - 2, 2, 2, true, 20, borderColors[blinkCounter % 5], degree);
	}

	public void drawHeroCard(Hero h, int startX, int startY, int degree) {
		drawStatBars(h, startX, startY, degree);
		// 头像
		Painter.drawImageRegion(100, startX + 2, startY - 9, 0, 19 * h.portraitIndex, 40, 19, 36, (byte) 0, degree);
	}

	void drawDiscardMenu(int startX, int startY) {
		drawMenuList(startX, startY, new String[]{"装备", "查看", "丢弃"}, canBuy, itemIndex, 12);
	}


	void drawInfoPanel(int startX, int startY) {

		byte length = (byte) DataTable.infoLines.length;
		int baseX = startX + 32;
		// Box height is the text height rounded down to a multiple of 16, plus 16, then centred on
		// the 320 px screen. Three lines give 60/16*16+16 = 64 and top 128.
		short top = (short) ((320 - (length * 20 / 16 * 16 + 16)) / 2);
		drawFrameBox((short) 59, player.slotRects, baseX, startY + top, 176, length * 20 / 16 * 16 + 16, 6238470, 2);

		for (int i = 0; i < length; i++) {
			// Text is centred inside the box. With 3 lines, (64-60)/2 = 2 px sits above the first
			// row.
			Painter.drawString((byte) 4, DataTable.infoLines[i], baseX + 4, startY + top + (length * 20 / 16 * 16 + 16 - length * 20) / 2 + 10 + lineGap / 2 + i * 20, 36, 0, DataTable.infoColors[i], 2);
		}
	}


	public void fillBackground(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

	public void drawSaving(int TX, int TY) {
		drawFrameBox((short) 59, player.slotRects, TX + 32, TY + 144, 176, 32, 6238470, 9000);
		Painter.drawString((byte) 4, "正在保存游戏", TileMap.cameraX + 120, TileMap.cameraY + 160, 33, 0, 16777215, 9000);
		// Saving waits until frame 2 so the "saving" box has been shown before saveGame runs. If
		// the save fails, the scene still moves to state 3 at frame 10.
		if (animFrame == 2) {
			try {
				saveGame();
			} catch (Exception e) {
			}
		}

		if ((++animFrame) >= 10) {
			setSceneState((byte) 3);
		}
	}

	private void showEnding() {
		TileMap.setCameraOrigin(0, 0);
		clearScreen();
		String lines[] = {"全剧终", "辛苦了", "感谢使用！"};
		for (int i = 0; i < lines.length; i++) {
			Painter.drawString((byte) 4, lines[i], 120, 130 + i * 20, 33, 0, 16777215, 20);
		}
		// The ending text stays for 20 frames, then the scene moves to state 21.
		if ((++animFrame) >= 20) {
			setSceneState((byte) (21));
		}
	}


	private void drawIntro(Graphics g, int degree) {
		fillBackground(g, 0);
		// The background slides left 4 px per step and stops at 102 px, which it reaches from step
		// 26.
		Painter.drawImage(47, TileMap.cameraX - Math.min(animStep * 4, 102), TileMap.cameraY, 20, (byte) 0, 0);

		if (animStep >= 30) {
			// Steps 30, 31 and 32 show images 44, 45 and 46 in turn. After that, 46 stays on
			// screen.
			int keydex = Math.min(animStep - 30, 2);
			short[] lineList = {44, 45, 46};
			byte[][] offset = {{36, 13}, {41, 18}, {41, 17}};
			Painter.drawImage(lineList[keydex], TileMap.cameraX + offset[keydex][0], TileMap.cameraY + offset[keydex][1], 20, (byte) 0, 0);
		}
		// The prompt appears from step 40 and is hidden whenever blinkCounter is a multiple of 3,
		// which makes it blink.
		if (animStep >= 40 && blinkCounter % 3 != 0 && currentScene != 2) {
			Painter.drawString((byte) 4, "按任意键继续", 120, 160, 33, 16777215, 2);
		}
		// The next step comes from degree. At 100 it drops back to 50, which keeps it at or above
		// 40 so the prompt stays visible.
		animStep = animStep == 100 ? 50 : degree + 1;
	}

	public void drawFadeTiles(int trans3, int colorPalette) {
		//整屏铺满黑色方块，trans3越大方块越小
		final int TILE_SIZE = 16; // 每个方块的边长
		// The one extra column and row cover the edges: 16 x 21 tiles. trans3 0 gives full 16 px
		// tiles, and trans3 8 or more gives size 0.
		final int width = 240 / TILE_SIZE + 1;
		final int height = 320 / TILE_SIZE + 1;

		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				// 以左下角为锚点，方块居中于格子中心
				Painter.drawRect((byte) 1, TILE_SIZE / 2 + col * TILE_SIZE - Math.max(TILE_SIZE / 2 - trans3, 0), TILE_SIZE / 2 + row * TILE_SIZE + Math.max(TILE_SIZE / 2 - trans3, 0), Math.max(TILE_SIZE - trans3 * 2, 0), Math.max(TILE_SIZE - trans3 * 2, 0), true, 36, 0, colorPalette);
			}
		}
	}

	private void drawState(Graphics g, int noisyIndex) {

		switch (noisyIndex) {
			case -3:
				fillBackground(g, 0xFFFFFF);
				// After 20 frames, a simulated press of KEY_NUM0 (48) leaves the splash.
				if (++animFrame < 20) {
					g.drawImage(Painter.getImage(49), 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
					break;
				}
				keyPressed(48);
				break;
			case -2:
				fillBackground(g, 0xFFFFFF);
				if (++animFrame < 20) {
					g.drawImage(Painter.getImage(105), 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
					break;
				}
				keyPressed(48);
				break;
			case -1://游戏logo
				if (++animFrame < 20) {
					fillBackground(g, 0xFFFFFF);
					g.drawImage(Painter.getImage(105), 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
					break;
				}
				keyPressed(48);
				break;
			case 20:
				// Loading is spread over frames. Frame 1 sets the stage, and frame 2 preloads the
				// intro images used by drawIntro and then loads the save.
				if (animFrame == 1) {
					player.stage = 1;
				}
				if (animFrame == 2) {
					Painter.getImage(47);
					Painter.getImage(44);
					Painter.getImage(45);
					Painter.getImage(46);
					loadGame();
				}

				if (++animFrame < 15) {
					fillBackground(g, 0);
					// Anchor is BOTTOM|HCENTER, so the text sits just above the screen centre.
					Painter.drawString((byte) 4, "加载中", 240 / 2, 320 / 2, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 10);
					break;
				}
				keyPressed(48);
				break;
			default:
				break;
		}
	}
}

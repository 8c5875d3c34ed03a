import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class GameCanvas extends Canvas implements Runnable
{

	protected static final Font	FONT;

	// height of a text line, used to center text vertically in list rows
	public static int			fontHeight;

	public static final  byte	KEY_2				= 50;
	protected static final byte	CODE_0				= 0;
	protected static final byte	CODE_2				= 2;
	protected static final byte	CODE_5				= 5;
	protected static final byte	CODE_53				= 53;
	protected static final byte	CODE_31				= 31;
	protected static final byte	CODE_48				= 48;

	static int		 animFrame;

	Scene		 player;
	GameManager		 screen;

	int		 				selectedSlot;
	byte[][]					equipIcons;
	byte						equipSelect;
	byte						equipCount;

	byte						itemCursor;

	byte				 actionState;

	byte						menuIndex;
	byte 						cropSubIndex;
	byte 						cropSubMax;

	int cost;
	byte level;

	public static final byte		DEFAULT_ITEM		= 8;

	static byte	shopMenuIndex;

	byte cursorState;
	byte buyCursor;
	byte[][] shopEquipment;
	byte[][] buyItems;
	byte sellCount;
	byte sellMax;
	byte actionIndex;
	byte gameMode;

	static byte						 saveSlot;
	static String[]	dialogLines;

	short lastItemType;

	private static final String[]	TEXTS;

	boolean active;

	public static String message;

	public static byte	 actionFlag;

	/**
	 * Learning a skill needs the hero's level, enough gold and menuIndex below 10. Level is
	 * checked before gold, so at most one message is shown. Index 10 fails the check without any
	 * message. Every path returns to state CODE_31 with actionState cleared.
	 */
	void useItem(final Hero player2)
	{
		if ((player2.level >= level) && (player.gold >= cost) && (this.menuIndex < 10))
		{

			switch (player2.kind)
			{
			case 0:
				// Kind 0 skill ids follow the menu index: index 3 learns skill 38.
				player.learnSkill(0, 35 + this.menuIndex, true);

				break;

			case 1:

				switch (this.menuIndex)
				{
				case 1:
					player.learnSkill(1, 20, true);

					break;

				case 2:
					player.learnSkill(1, 1, true);

					break;

				case 3:
					player.learnSkill(1, 21, true);

					break;

				case 4:
					player.learnSkill(1, 2, true);
					break;

				case 5:
					player.learnSkill(1, 22, true);
					break;

				case 6:
					player.learnSkill(1, 3, true);

					break;

				case 7:
					player.learnSkill(1, 23, true);
					break;

				case 8:
					player.learnSkill(1, 24, true);
					break;

				case 9:
					player.learnSkill(1, 4, true);
					break;
				}

				break;

			case 2:

				player.learnSkill(2, 25 + this.menuIndex, true);
			}

			// Gold is charged after learnSkill for any menuIndex below 10, including indexes no
			// case matches.
			this.player.gold -= cost;
			// Reloads the skill list of the currently selected party member so the new skill
			// shows.
			this.player.loadSkillsFor(this.player.party[this.player.partyIndices[this.player.selectedRole]]);
			setSceneState((byte)CODE_31);
			actionState = (byte)0;
		}
		else
		{
			if (this.menuIndex != (byte)0xA)
			{

				if (player2.level < level)
				{
					showMessage("\u89d2\u8272\u7b49\u7ea7\u4e0d\u591f", 1);

				}
				else if (player.gold < cost)
				{
					showMessage("\u60a8\u7684\u91d1\u4e0d\u591f", 1);
				}
			}

			setSceneState((byte)CODE_31);
			actionState = (byte)0x00;
		}
	}

	/**
	 * Splits text into lines of eight characters, the last one shorter; 20 characters give lines
	 * of 8, 8 and 4, and an empty string gives an empty array. The line count is held in a byte,
	 * so this holds only up to 1016 characters (127 lines).
	 */
	public static String[] splitText(final String text)
		{
			final byte dialogCount = (byte)((text.length() / 8) + ((text.length() % 8 == 0) ? 0 : 1));
			final String[] dialogLines = new String[dialogCount];

			for (int i = 0; i < dialogCount; i++)
				dialogLines[i] = text.substring(i * 8, Math.min((i * 8) + 8, text.length()));

			return dialogLines;
		}

	/**
	 * The box height is the options' total height (22 per row) rounded down to a multiple of 16,
	 * plus 16. With 4 options, 88 rounds to 80, giving 96, and the box is centered on a 320-high
	 * screen at y 112. Rows start (96 - 88) / 2 = 4 pixels in. A 64-wide box at baseX + 88 is
	 * centered on 120.
	 */
	void drawOptionMenu(final int baseX, final int baseY, final String[] options, final boolean singleColor, int selectedIndex, int z)
	{
		final byte count = (byte)options.length;
		int worldX		= baseX + 88;
		final  short startY		= (short)((320 - ((((count * 22 / 16) * 16) + 16) ) ) / 2);
		drawFrameBox((short)59, this.player.slotRects, worldX, baseY + startY, 64, (((count * 22 / 16) * 16) + 16), 6238470, z);
		drawButton(worldX + 3, baseY + startY +
		((((count * 22 / 16) * 16) + 16) - (count * 22)) / 2+10+selectedIndex*22, 58, 20, z);

		for (int i = 0; i < options.length; i++)
		{

			Painter.drawText((byte)4, options[i], worldX + 32, baseY + startY +
							(((((count * 22 / 16) * 16) + 16) - (count * 22)) / 2)+11+i*22, 33, 0, (!singleColor && (i == 0)) ? 16711680 : (selectedIndex == i)
							? 16775337 : 12233108, z+1);
		}
	}

	void drawInnPrompt(int baseX, int baseY)
	{
		final int left = 48;
		final int top = 128;
		drawFrameBox((short)59, this.player.slotRects, baseX + left, baseY + top, 144, 64, 6238470, 1);
		Painter.drawText((byte)4, "\u4f4f\u5bbf\u4e00\u665a30\u91d1", baseX + left + 72, baseY + top + 12, 33, 0, 16777215, 2);
		Painter.drawText((byte)4, "\u60a8\u786e\u5b9a\u8981\u4f4f\u5417\uff1f", baseX + left + 72, baseY + top + 32, 33, 0, 16777215, 2);
		Painter.drawImageRegion(54, baseX + left + 2, baseY + top + 60, 0, 0, 13, 10, 36, (byte)0, 9999);
		Painter.drawImageRegion(54, baseX + left + 140 - 12, baseY + top + 60, 13, 0, 10, 10, 36, (byte)0, 9999);
	}

	// fade-out after resting at the inn; the party is restored halfway through
	void drawRestAnimation()
	{
		if (animFrame >= 1 && animFrame <= 11)
		{
			for (int i = 0; i < 4; i++)
			{
				Painter.drawArcShape((byte)2, TileMap.cameraX - 200 + 120, TileMap.cameraY - 200 + 160, 400, 400, 90 * i,
						(animFrame - 1) * 9, true, 20, 0, 9997);
			}
		}

		if (animFrame >= 12)
		{
			// From frame 12 the screen is covered and the text shown. The party is restored only
			// at frame 15, once, since the frame count rises on every call.
			Painter.drawRectShape((byte)1, TileMap.cameraX, TileMap.cameraY, 240, 320, true, 20, 0, 9998);
			Painter.drawText((byte)4, "\u4f11\u606f\u4e86\u4e00\u591c", TileMap.cameraX + 120, TileMap.cameraY + 160, 33, 0, 16777215, 9999);

			if (animFrame == 15)
				restoreParty();
		}

		// The scene moves to state 7 after frame 24.
		if (++animFrame >= 25)
			setSceneState((byte)7);
	}

	void restoreParty()
	{
		for (int i = 0; i < this.player.party.length; i++)
		{
			this.player.party[i].hp = this.player.party[i].maxHp;
			this.player.party[i].mp = this.player.party[i].maxMp;
		}
	}

	void drawDiscardPrompt(int baseX, int baseY)
	{
		final int left = 66;
		final int top = 136;
		drawFrameBox((short)59, this.player.slotRects, baseX + left, baseY + top, 112, 48, 6238470, 1);
		Painter.drawText((byte)4, "\u662f\u5426\u8981\u4e22\u5f03", baseX + left + 56, baseY + top + 14, 33, 0, 16775337, 2);
		Painter.drawText((byte)4, DataTable.itemName(DataTable.equipBag[equipSelect]), baseX + left + 56, baseY + top + 34, 33, 0,
				DataTable.qualityColors[DataTable.equipBag[equipSelect][1] <= 59 ? DataTable.equipBag[equipSelect][1] % 4 : 4], 2);
	}

	void drawBlacksmithMenu(int baseX, int baseY, int z)
	{
		drawFrameBox((short)59, this.player.slotRects, baseX + 32, baseY, 176, 32, 6238470, z);
		Painter.drawText((byte)4, "\u9700\u8981\u5e2e\u52a9\u5417\uff1f", baseX + 120, baseY + 16, 33, 0, 16777215, z);
		drawOptionMenu(baseX, baseY, new String[] {"\u4e70\u8fdb", "\u5356\u51fa", "\u5f3a\u5316", "\u79bb\u5f00"}, true, shopMenuIndex, z);
	}

	void drawShopMenu(int baseX, int baseY, int z)
	{
		drawFrameBox((short)59, this.player.slotRects, baseX + 32, baseY, 176, 32, 6238470, z);
		Painter.drawText((byte)4, "\u9700\u8981\u5e2e\u52a9\u5417\uff1f", baseX + 120, baseY + 16, 33, 0, 16777215, z);
		drawOptionMenu(baseX, baseY, new String[] {"\u4e70\u8fdb", "\u5356\u51fa", "\u79bb\u5f00"}, true, shopMenuIndex, z);
	}

	void drawBuyMenu(int baseX, int baseY, int z)
	{
		final String[] options = {"\u4e70\u8fdb", "\u67e5\u770b"};
		// the first option is highlighted in red when the item cannot be afforded
		drawOptionMenu(baseX, baseY, options, this.player.gold >= DataTable.getPrice(shopEquipment[buyCursor], 10), cursorState, z);
	}

	/**
	 * A full bag is checked before gold, so nothing is charged when the item cannot be added.
	 */
	void buyEquipment()
	{
		if (DataTable.countItems(DataTable.equipBag) == DataTable.equipBag.length)
		{
			showMessage("\u88c5\u5907\u680f\u5df2\u6ee1", 1);
			setSceneState((byte)35);
		}
		else if (this.player.gold < DataTable.getPrice(shopEquipment[buyCursor], 10))
		{
			showMessage("\u60a8\u7684\u91d1\u94b1\u4e0d\u591f\uff01", 1);
			setSceneState((byte)35);
		}
		else
		{
			DataTable.addItem(shopEquipment[buyCursor], DataTable.equipBag);
			showMessage("\u4e70\u5165\u4e00\u4e2a" + DataTable.itemName(shopEquipment[buyCursor]), 1);
			this.player.gold -= DataTable.getPrice(shopEquipment[buyCursor], 10);
			setSceneState((byte)35);
		}
	}

	void drawSellMenu(int baseX, int baseY, int z)
	{
		drawOptionMenu(baseX, baseY, new String[] {"\u5356\u51fa", "\u67e5\u770b"}, true, cursorState, z);
	}

	void sellEquipment()
	{
		// equipment sells for a quarter of its price
		this.player.gold += DataTable.getPrice(DataTable.equipBag[equipSelect], 10) / 4;
		showMessage("\u5356\u51fa\u4e86" + DataTable.itemName(DataTable.equipBag[equipSelect]), 1);
		// The price and name are read from equipSelect before the entry is removed.
		DataTable.removeItem(equipSelect, DataTable.equipBag);
		setSceneState((byte)37);
		// Steps the cursor back so it stays on an entry after a removal, never below 0.
		equipSelect = (byte)(equipSelect == 0 ? 0 : equipSelect - 1);
	}

	void drawSellList(int baseX, int baseY, int z)
	{
		drawBackground();
		final int left = 32;
		final int top = 72;
		Painter.drawImage(33, baseX + left, baseY + top, 20, (byte)0, z);
		equipCount = DataTable.countItems(DataTable.equipBag);

		if (equipCount != 0)
		{
			// five rows per page
			for (int i = equipSelect / 5 * 5; i < Math.min(equipSelect / 5 * 5 + 5, equipCount); i++)
			{
				Painter.drawFrame(34, baseX + left + 15, baseY + top + 32 + 17 + 11 - 8 + i % 5 * 22,
						equipIcons[DataTable.equipData[DataTable.equipBag[i][1]][1]], 20, (byte)0, z + 2);
				Painter.drawText((byte)4, DataTable.itemName(DataTable.equipBag[i]), baseX + left + 45,
						baseY + top + 32 + 17 + 11 + fontHeight / 2 + i % 5 * 22, 36, 0,
						DataTable.qualityColors[DataTable.equipBag[i][1] <= 59 ? DataTable.equipBag[i][1] % 4 : 4], z + 2);
			}

			drawButton(baseX + left + 6, baseY + top + 32 + 17 + 11 + equipSelect % 5 * 22, 155, 22, z);
			drawScrollBar(baseX + left + 176 - 10, baseY + top + 32 + 17, 110, equipSelect, equipCount - 1, z + 2);
			// The price is drawn only when the bag is not empty, since equipSelect must point at
			// an item.
			Painter.drawText((byte)4, "\u5356\u51fa\u4ef7\u683c\uff1a" + DataTable.getPrice(DataTable.equipBag[equipSelect], 10) / 4,
					baseX + left + 88, baseY + top + 16, 33, 0, 16775337, z);
		}
		else
		{
			Painter.drawText((byte)4, "\u88c5\u5907\u680f\u7a7a", baseX + left + 88, baseY + top + 16, 33, 0, 12301493, z);
		}

		Painter.drawText((byte)4, "\u91d1\u94b1\uff1a" + this.player.gold, baseX + left + 15,
				baseY + top + 176 + 10 + fontHeight / 2, 36, 0, 16775337, z);
		drawSoftKeys(0, 1);
	}

	/**
	 * Stocks 12 pieces at the party's average level. Type 3 is left out. Slots 0 to 10 take type *
	 * 4 and the last slot a random type * 4 + 1, so randomUpTo(11) must stay within 0..11.
	 */
	void stockEquipmentShop()
	{
		shopEquipment = new byte[12][7];
		final byte[] types = {0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12};

		for (int i = 0; i < shopEquipment.length; i++)
		{
			shopEquipment[i][0] = 1;

			// the last slot holds a random piece of the better grade
			if (i == shopEquipment.length - 1)
				shopEquipment[i][1] = (byte)(types[this.player.randomUpTo(11)] * 4 + 1);
			else
				shopEquipment[i][1] = (byte)(types[i] * 4);

			shopEquipment[i][2] = (byte)this.player.averagePartyLevel();
			shopEquipment[i][3] = 0;
			shopEquipment[i][4] = -1;
			shopEquipment[i][5] = -1;
			shopEquipment[i][6] = 0;
		}
	}

	void drawBuyList(int baseX, int baseY, int z)
	{
		drawBackground();
		final int left = 32;
		final int top = 72;
		Painter.drawImage(33, baseX + left, baseY + top, 20, (byte)0, z);

		for (int i = buyCursor / 5 * 5; i < Math.min(buyCursor / 5 * 5 + 5, shopEquipment.length); i++)
		{
			Painter.drawFrame(34, baseX + left + 15, baseY + top + 32 + 17 + 11 - 8 + i % 5 * 22,
					equipIcons[DataTable.equipData[shopEquipment[i][1]][1]], 20, (byte)0, z + 2);
			Painter.drawText((byte)4, DataTable.itemName(shopEquipment[i]), baseX + left + 45,
					baseY + top + 32 + 17 + 11 + fontHeight / 2 + i % 5 * 22, 36, 0,
					DataTable.qualityColors[shopEquipment[i][1] <= 59 ? shopEquipment[i][1] % 4 : 4], z + 2);
		}

		drawButton(baseX + left + 6, baseY + top + 32 + 17 + 11 + buyCursor % 5 * 22, 155, 22, z);
		drawScrollBar(baseX + left + 176 - 10, baseY + top + 32 + 17, 110, buyCursor, shopEquipment.length - 1, z + 2);
		Painter.drawText((byte)4, "\u4ef7\u683c\uff1a" + DataTable.getPrice(shopEquipment[buyCursor], 10),
				baseX + left + 88, baseY + top + 16, 33, 0, 16775337, z);
		Painter.drawText((byte)4, "\u91d1\u94b1\uff1a" + this.player.gold, baseX + left + 15,
				baseY + top + 176 + 10 + fontHeight / 2, 36, 0, 16775337, z);
		drawSoftKeys(0, 1);
	}

	/**
	 * Sets buyItems by average party level: 4 entries up to 15, 6 up to 30, 8 up to 40. Above 40
	 * buyItems keeps its previous contents. The last entry is a random id from 33 upward, with a
	 * wider range at higher levels.
	 */
	void initEncounters()
		{

			if (this.player.averagePartyLevel() <= 15)
			{
				this.buyItems = new byte[4][3];
				final byte[] ids = {0, 4, 58, (byte)(this.player.randomUpTo(4) + 33)};

				for (byte i = 0; i < this.buyItems.length; i++)
				{
					this.buyItems[i][0] = 1;
					this.buyItems[i][1] = ids[i];
					this.buyItems[i][2] = 1;
				}

			}
			else if (this.player.averagePartyLevel() <= 30)
			{

				this.buyItems = new byte[6][3];
				final byte[] ids = {0, 1, 4, 5, 58, (byte)(this.player.randomUpTo(9) + 33)};

				for (byte i = 0; i < this.buyItems.length; i++)
				{
					this.buyItems[i][0] = 1;
					this.buyItems[i][1] = ids[i];
					this.buyItems[i][2] = 1;
				}

			}
			else if (this.player.averagePartyLevel() <= 40)
			{

				this.buyItems = new byte[8][3];
				final byte[] ids = {0, 1, 2, 4, 5, 6, 58, (byte)(this.player.randomUpTo(14) + 33)};

				for (byte i = 0; i < this.buyItems.length; i++)
				{
					this.buyItems[i][0] = 1;
					this.buyItems[i][1] = ids[i];
					this.buyItems[i][2] = 1;
				}

			}

		}

	void sellItems()
	{
		// The unit price is divided by 4 before multiplying: a price of 10 gives 2 each, so 3
		// units give 6. A count of 0 adds nothing.
		this.player.gold += DataTable.itemData[DataTable.itemBag[itemCursor][1]][5] / 4 * sellCount;

		if (sellCount != 0)
		{
			showMessage("\u5356\u51fa" + sellCount + "\u4e2a" + DataTable.itemNames[DataTable.itemBag[itemCursor][1]], 1);
			DataTable.itemBag[itemCursor][2] -= sellCount;

			if (DataTable.itemBag[itemCursor][2] == 0)
			{
				// An emptied stack is removed and the cursor stepped back, as when selling
				// equipment.
				DataTable.removeItem(itemCursor, DataTable.itemBag);
				itemCursor = (byte)(itemCursor == 0 ? 0 : itemCursor - 1);
			}
		}

		setSceneState((byte)42);
	}

	void drawSellCountPrompt(int baseX, int baseY)
	{
		final int left = 32;
		final int top = 128;
		drawFrameBox((short)59, this.player.slotRects, baseX + left, baseY + top, 176, 64, 6238470, 12);
		// sellMax is set while drawing, capped at 99, so it is only valid after this prompt has
		// been drawn.
		sellMax = (byte)Math.min(DataTable.itemBag[itemCursor][2], 99);
		Painter.drawText((byte)4, "\u8bf7\u9009\u62e9\u5356\u51fa\u7684\u6570\u91cf", baseX + left + 88, baseY + top + 12, 33, 0, 16775337, 12);
		Painter.drawText((byte)4, "\u5356\u51fa\u4ef7\u683c:" + DataTable.itemData[DataTable.itemBag[itemCursor][1]][5] / 4 * sellCount,
				baseX + left + 88, baseY + top + 32, 33, 0, 16775337, 12);
		Painter.drawText((byte)4, "<" + sellCount + ">", baseX + left + 88, baseY + top + 52, 33, 0, 16775337, 12);
	}

}

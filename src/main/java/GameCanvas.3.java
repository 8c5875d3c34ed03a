import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{

    protected static final Font font;
    public static  int lineGap;

    public static final int ACTION_DOWN = -2;

    public static final byte KEY_0 = 48;

    public static final byte KEY_2 = 50;

	protected final static byte CODE_0 = 0;
	protected final static byte CODE_2 = 2;
	protected final static byte CODE_7 = 7;
	protected final static byte CODE_16 = 16;
	protected final static byte CODE_21 = 21;
	protected final static byte CODE_53 = 53;
	protected final static byte CODE_25 = 25;
	protected final static byte CODE_26 = 26;
	protected final static byte CODE_30 = 30;
	protected final static byte CODE_31 = 31;
	protected final static byte CODE_38 = 38;
	protected final static byte CODE_55 = 55;
	static int animFrame;

    public static int blinkCounter;//气泡框箭头显示频率的计时标志	
    
	BattleScene player;
    GameManager screen;
    int selectedSlot;
    public static String creditsLines;
    String nameText;
    short[][] iconData;
    byte[][] equipIcons;
    byte equipSelect;
    byte equipCount;
    static boolean canBuy;
    byte itemCursor;
    byte itemCount;
    String messageText;
    byte actionState;
    byte menuIndex;
    byte cropSubIndex;
    byte cropSubMax;
    int cost;
    byte level;
    String[] costText;
    static byte actionFlag;
    byte cursorState;
    byte actionTarget;
    byte gameMode;
    String descText;
    static String dialogLines[];
    byte exitCode;

private static final String[] menuLabels;
    private int counter;
    boolean active;
    public static String infoText;
    byte subIndex;
    public static byte globalState;

    
    // Returns the equipment slot the item fits for this hero's job, or -1 if it cannot be worn
    byte slotIndexOf(Hero hero, byte item[])
    {
        byte kind = (byte)DataTable.itemTable[item[1]][1];
        // Kinds 13 and 14 go to slots 4 and 5 (13 - 9 = 4) for every job, before the job check.
        if(kind == 13 || kind == 14)
            return (byte)(kind - 9);
        // Each job wears its own kinds in slots 0 to 3: job 0 takes 0, 5, 8, 11; job 1 takes 1, 4,
        // 7, 10; job 2 takes 2, 6, 9, 12. Any other job or kind gives -1.
        switch(hero.job)
        {
        case 0: // '\0'
            if(kind == 0)
                return 0;
            if(kind == 5)
                return 1;
            if(kind == 8)
                return 2;
            if(kind == 11)
                return 3;
            break;

        case 1: // '\001'
            if(kind == 1)
                return 0;
            if(kind == 4)
                return 1;
            if(kind == 7)
                return 2;
            if(kind == 10)
                return 3;
            break;

        case 2: // '\002'
            if(kind == 2)
                return 0;
            if(kind == 6)
                return 1;
            if(kind == 9)
                return 2;
            if(kind == 12)
                return 3;
            break;

        default:
            return -1;
        }
        return -1;
    }

    void tryEquipItem()
    {
        // An item with no slot for the selected hero is ignored silently.
        byte slot = slotIndexOf(player.party[player.partyIndices[player.selectedRole]], DataTable.equipList[equipSelect]);
        if(slot != -1)
        {
            DataTable.equip(player.party[player.partyIndices[player.selectedRole]].equipStats, DataTable.equipList, slot, equipSelect);
            // A row whose first byte has dropped to 0 after equipping is removed. The cursor then
            // steps back so it points at a row that still exists, and drawEquipPanel handles the
            // empty case.
            if(DataTable.equipList[equipSelect][0] == 0)
            {
                DataTable.removeAt(equipSelect, DataTable.equipList);
                equipSelect = (byte)(equipSelect != 0 ? equipSelect - 1 : 0);
            }
            player.party[player.partyIndices[player.selectedRole]].recalc();
            setSceneState(CODE_26);
            // This is read after equipping, so the message names what now sits in the slot.
            byte equipped[] = player.party[player.partyIndices[player.selectedRole]].equipStats[slot];
            showMessage((new StringBuffer()).append(player.party[player.partyIndices[player.selectedRole]].name).append("\u88C5\u5907\u4E0A\u4E86").append(DataTable.itemName(equipped)).toString(), 1);
        }
    }

    void drawEquipPanel(Graphics gr, int x, int y, Hero hero)
    {
        drawStatusBar();
        int pad_x = 32;
        int pad_y = 72;
        Painter.draw(33, x + pad_x, y + pad_y, 20, (byte)0, 0);
        // The count is re-read on every draw, so removals made by tryEquipItem show at once.
        equipCount = DataTable.countRows(DataTable.equipList);
        if(equipCount != 0)
        {
            // show the page of five entries that holds the cursor
            for(int i = equipSelect / 5 * 5; i < Math.min(equipSelect / 5 * 5 + 5, equipCount); i++)
            {
                Painter.draw(34, x + pad_x + 15, y + pad_y + 32 + 17 + 11 - 8 + i % 5 * 22, equipIcons[DataTable.readValue(DataTable.equipList[i], 0)], 20, (byte)0, 2);
                
                // Item ids up to 59 cycle through colours 0 to 3 by id % 4, and higher ids use
                // colour 4. Id 58 gives 2, and id 60 gives 4.
                Painter.draw((byte)4, DataTable.itemName(DataTable.equipList[i]), x + pad_x + 45, y + pad_y + 32 + 17 + 11 + lineGap / 2 + i % 5 * 22, 36, 0, DataTable.rarityColors[DataTable.equipList[i][1] <= 59 ? DataTable.equipList[i][1] % 4 : 4], 2);
            }

            drawButton(x + pad_x + 6, y + pad_y + 32 + 17 + 11 + equipSelect % 5 * 22, 155, 22, 1);
            drawProgressBar(x + pad_x + 176 - 10, y + pad_y + 32 + 17, 110, equipSelect, equipCount - 1, 2);

            if(slotIndexOf(hero, DataTable.equipList[equipSelect]) != -1)
            {
                byte slot = slotIndexOf(hero, DataTable.equipList[equipSelect]);
                // canBuy is a static flag that this panel and updateUseTip both overwrite while
                // drawing, so it reflects whichever panel drew last, and useItem acts on that
                // value.
                canBuy = true;
                scrollText(x + pad_x + 10, y + pad_y + 16, 8, 3, describeStatDiff(DataTable.equipList[equipSelect], hero.equipStats[slot]));
            } else
            {
                Painter.draw((byte)4, "\u4E0D\u80FD\u88C5\u5907", x + pad_x + 88, y + pad_y + 16, 33, 0, 0xff0000, 2);
                canBuy = false;
            }
        } else
        {
            Painter.draw((byte)4, "\u88C5\u5907\u680F\u7A7A", x + pad_x + 88, y + pad_y + 16, 33, 0, 0xbbb4b5, 2);
        }
        drawTitle(0, 1);
    
    }

    // Builds a text listing how each stat changes when the old item is swapped for the new one
    String describeStatDiff(byte newItem[], byte oldItem[])
    {
        String s = "";
        if(DataTable.readValue(newItem, 3) - DataTable.readValue(oldItem, 3) != 0)
        {
            // The sign picks the increase or decrease word and the magnitude is printed without
            // sign. If new 12 and old 9, the stat word is followed by 3. Stats that do not change
            // are left out, and identical items give an empty string.
            short diff = (short)(DataTable.readValue(newItem, 3) - DataTable.readValue(oldItem, 3));
            s = (new StringBuffer()).append(s).append("\u653B\u51FB").append(diff > 0 ? "\u589E\u52A0" : "\u51CF\u5C11").append(Math.abs(diff)).append(",").toString();
        }
        if(DataTable.readValue(newItem, 2) - DataTable.readValue(oldItem, 2) != 0)
        {
            short diff = (short)(DataTable.readValue(newItem, 2) - DataTable.readValue(oldItem, 2));
            s = (new StringBuffer()).append(s).append("\u901F\u5EA6").append(diff > 0 ? "\u589E\u52A0" : "\u51CF\u5C11").append(Math.abs(diff)).append(",").toString();
        }
        if(DataTable.readValue(newItem, 6) - DataTable.readValue(oldItem, 6) != 0)
        {
            short diff = (short)(DataTable.readValue(newItem, 6) - DataTable.readValue(oldItem, 6));
            s = (new StringBuffer()).append(s).append("\u4F1A\u5FC3").append(diff > 0 ? "\u589E\u52A0" : "\u51CF\u5C11").append(Math.abs(diff)).append(",").toString();
        }
        if(DataTable.readValue(newItem, 4) - DataTable.readValue(oldItem, 4) != 0)
        {
            short diff = (short)(DataTable.readValue(newItem, 4) - DataTable.readValue(oldItem, 4));
            s = (new StringBuffer()).append(s).append("\u9632\u5FA1").append(diff > 0 ? "\u589E\u52A0" : "\u51CF\u5C11").append(Math.abs(diff)).append(",").toString();
        }
        if(DataTable.readValue(newItem, 5) - DataTable.readValue(oldItem, 5) != 0)
        {
            short diff = (short)(DataTable.readValue(newItem, 5) - DataTable.readValue(oldItem, 5));
            s = (new StringBuffer()).append(s).append("\u8EB2\u95EA").append(diff > 0 ? "\u589E\u52A0" : "\u51CF\u5C11").append(Math.abs(diff)).append(",").toString();
        }
        if(DataTable.readValue(newItem, 7) - DataTable.readValue(oldItem, 7) != 0)
        {
            short diff = (short)(DataTable.readValue(newItem, 7) - DataTable.readValue(oldItem, 7));
            s = (new StringBuffer()).append(s).append("\u751F\u547D\u503C").append(diff > 0 ? "\u589E\u52A0" : "\u51CF\u5C11").append(Math.abs(diff)).append(",").toString();
        }
        if(DataTable.readValue(newItem, 8) - DataTable.readValue(oldItem, 8) != 0)
        {
            short diff = (short)(DataTable.readValue(newItem, 8) - DataTable.readValue(oldItem, 8));
            s = (new StringBuffer()).append(s).append("\u6280\u80FD\u503C").append(diff > 0 ? "\u589E\u52A0" : "\u51CF\u5C11").append(Math.abs(diff)).append(",").toString();
        }
        return s;
    }

    void drawItemPanel(int x, int y, Hero hero)
    {
        drawStatusBar();
        int pad_x = 32;
        int pad_y = 72;
        Painter.draw(42, x + pad_x, y + pad_y, 20, (byte)0, 0);
        itemCount = DataTable.countRows(DataTable.itemList);
        if(itemCount != 0)
        {
            
            // The item list pages by four rows, not five like the equipment list.
            for(int i = itemCursor / 4 * 4; i < Math.min(itemCursor / 4 * 4 + 4, itemCount); i++)
            {
                Painter.draw(43, x + pad_x + 15, y + pad_y + 32 + 12 + 11 - 8 + i % 4 * 22, iconData[DataTable.iconIndex(DataTable.itemList[i], 2)], 20, (byte)0, 2);
                Painter.draw((byte)4, DataTable.itemNames[DataTable.itemList[i][1]], x + pad_x + 84, y + pad_y + 32 + 12 + 11 + i % 4 * 22, 33, 0, 0xffffff, 2);
                Painter.draw(DataTable.itemList[i][2], x + pad_x + 144, y + pad_y + 32 + 12 + 11 + 4 + i % 4 * 22, ImageBank.images, 132, 1, 2);
            }

            // This runs during drawing and sets messageText and canBuy, which the next line and
            // useItem rely on.
            updateUseTip(hero, DataTable.itemList[itemCursor][1]);
            Painter.draw((byte)4, messageText, x + pad_x + 88, y + pad_y + 16, 33, 0, 0xff0000, 2);
            drawButton(x + pad_x + 6, y + pad_y + 32 + 12 + 11 + itemCursor % 4 * 22, 155, 22, 1);
            drawProgressBar(x + pad_x + 176 - 10, y + pad_y + 32 + 12 - 1, 90, itemCursor, itemCount - 1, 2);
            scrollText(x + pad_x + 10, y + pad_y + 160, 8, 3, DataTable.itemEffect(DataTable.itemList[itemCursor]));
        } else
        {
            Painter.draw((byte)4, "\u9053\u5177\u680F\u7A7A", x + pad_x + 88, y + pad_y + 16, 33, 0, 0xbbb4b5, 2);
        }
        drawTitle(0, 1);
    }

    void useItem()
    {
        Hero hero = player.party[player.partyIndices[player.selectedRole]];
        short[] info = DataTable.itemInfo[DataTable.itemList[itemCursor][1]];
        // Nothing happens unless the last updateUseTip call for the cursor item allowed it, so the
        // item panel has to be drawn before this runs.
        if(canBuy)
        {
            if(info[1] == 0)
            {
                // Healing is capped at the maximum: hp 80 plus 50 with maxHp 100 gives 100.
                hero.hp = (short)Math.min((int)((short)info[3] + hero.hp), hero.maxHp);
                hero.mp = (short)Math.min((int)((short)info[4] + hero.mp), hero.maxMp);
                showMessage((new StringBuffer()).append("\u4F7F\u7528\u4E86").append(DataTable.itemNames[info[0]]).toString(), 1);
            } else
            if(info[1] == 1)
            {
                // info[3] chooses the stat and info[4] is the amount. A value outside 0 to 7
                // changes nothing, but the message still shows and the item is still used up.
                switch(info[3])
                {
                case 0: // '\0'
                    hero.stat0 += info[4];
                    break;

                case 1: // '\001'
                    hero.stat1 += info[4];
                    break;

                case 2: // '\002'
                    hero.stat2 += info[4];
                    break;

                case 3: // '\003'
                    hero.stat3 += info[4];
                    break;

                case 4: // '\004'
                    hero.stat4 += info[4];
                    break;

                case 5: // '\005'
                    hero.stat5 += info[4];
                    break;

                case 6: // '\006'
                    hero.stat6 += info[4];
                    break;

                case 7: // '\007'
                    hero.stat7 += info[4];
                    break;
                }
                // Attribute names are offset by one from the stat index.
                showMessage((new StringBuffer()).append(hero.name).append("\u7684").append(DataTable.attrNames[1][info[3] + 1]).append("\u4E0A\u5347").append(info[4]).append("\u70B9").toString(), 1);
            } else
            if(info[1] == 4 && info[0] == 99);
            // Every usable item type costs one from the count in column 2. At zero the row is
            // removed and the cursor steps back one so it stays inside the shorter list; at 0 it
            // stays 0 even if the list is now empty.
            DataTable.itemList[itemCursor][2]--;
            if(DataTable.itemList[itemCursor][2] == 0)
            {
                DataTable.removeAt(itemCursor, DataTable.itemList);
                itemCursor = (byte)(itemCursor != 0 ? itemCursor - 1 : 0);
            }
            hero.recalc();
        }
    }

    // Decides whether the item can be used now and sets the tip text explaining why not
    void updateUseTip(Hero hero, byte itemId)
    {
        messageText = "";
        canBuy = false;
        switch(DataTable.itemInfo[itemId][1])
        {
        case 0: // '\0'
            // Ids 0 to 3 are refused only when hp is full, ids 4 to 7 only when mp is full, and
            // other ids only when both are full.
            if(DataTable.itemInfo[itemId][0] <= 3)
            {
                if(hero.hp < hero.maxHp)
                    canBuy = true;
                else
                    messageText = "\u751F\u547D\u503C\u5DF2\u6EE1";
            } else
            if(DataTable.itemInfo[itemId][0] >= 4 && DataTable.itemInfo[itemId][0] <= 7)
            {
                if(hero.mp < hero.maxMp)
                    canBuy = true;
                else
                    messageText = "\u6280\u80FD\u503C\u5DF2\u6EE1";
            } else
            if(hero.mp < hero.maxMp || hero.hp < hero.maxHp)
                canBuy = true;
            else
                messageText = "\u72B6\u6001\u503C\u5DF2\u6EE1";
            break;

        case 1: // '\001'
            canBuy = true;
            break;

        // Types 2 and 4 are never usable here, and neither is type 3. An unlisted type leaves
        // canBuy false with an empty tip.
        case 2: // '\002'
        case 4: // '\004'
            messageText = "\u53EA\u80FD\u5728\u6218\u6597\u4E2D\u4F7F\u7528";
            canBuy = false;
            break;

        case 3: // '\003'
            messageText = "\u5408\u6210\u54C1";
            canBuy = false;
            break;
        }
    }

	private void drawMainMenu(int x, int y){
		 drawStatusBar();
		int pad_x = 56;
		int pad_y = 96;
		drawFrameBox((short)59, player.slotRects, x + pad_x, y + pad_y, 128, 128, 0x5f3106, 0);

			   String drawName[] = {"提升等级", "野外遇敌", "金钱", "全恢复", "游戏速度",
		"开启全部技能"};

		for (int i = 0; i < drawName.length; i++)
			Painter.draw((byte) 4, drawName[i], x + 120, y + pad_y + 4
					+ 10 + i * 20, 33, 0, 0xffffff, 20);
	
			// The cursor row comes from animFrame at the same 20-pixel spacing as the labels.
			drawButton(x + pad_x + 3, y + pad_y + 4 + 10 + animFrame*20, 122, 20, 1);
	}

    void drawSkillPanel(Hero hero, int x, int y, int mode)
    {
        drawStatusBar();
        int pad_x = 32;
        int pad_y = 72;
        Painter.draw(104, x + pad_x, y + pad_y, 20, (byte)0, 0);
        if(menuIndex != 0)
        {
            // Skills are paged by five using actionState, while the progress bar uses menuIndex -
            // 1 as its maximum.
            for(int i = actionState / 5 * 5; i < Math.min(actionState / 5 * 5 + 5, player.skills.length); i++)
                Painter.draw((byte)4, player.skills[i].name, x + pad_x + 80, y + pad_y + 6 + 10 + i % 5 * 20, 33, 0, actionState != i ? 0xbaa994 : 0xfff8a9, 2);

            // the description is shown three lines per page
            byte lineCount = (byte)splitText(player.skills[actionState].desc).length;
            // This is the index of the last three-line page. For 7 lines, 7/3 = 2 with a
            // remainder, so pages 0 to 2. For 6 lines, 6/3 - 1 = 1. For 0 lines the result is -1.
            cropSubMax = (byte)(lineCount / 3 - (lineCount % 3 != 0 ? 0 : 1));
            for(int j = cropSubIndex * 3; j < Math.min(cropSubIndex * 3 + 3, lineCount); j++)
            {
                Painter.draw((byte)4, splitText(player.skills[actionState].desc)[j], x + pad_x + 12, y + pad_y + 112 + 4 + 10 + j % 3 * 19 + lineGap / 2, 36, 0, 0xfff8a9, 2);
            }

            // The up arrow shows only past the first page and the down arrow only before the last.
            // blinkCounter parity moves each arrow by one pixel.
            if(cropSubIndex != 0)
                Painter.draw(56, x + pad_x + 3 + (blinkCounter % 2 != 0 ? 1 : 0), y + pad_y + 112 + 4, 0, 6, 6, 8, 20, (byte)0, 2);
            if(cropSubIndex != cropSubMax)
                Painter.draw(56, x + pad_x + (blinkCounter % 2 != 0 ? 166 : 167), y + pad_y + 112 + 60, 0, 6, 6, 8, 36, (byte)1, 2);
            drawProgressBar(x + pad_x + 176 - 10, y + pad_y + 6, 100, actionState, menuIndex - 1, 2);
            drawButton(x + pad_x + 6, y + pad_y + 6 + 10 + actionState % 5 * 20, 155, 20, 1);
        } else
        {
            Painter.draw((byte)4, "\u7A7A\u6280\u80FD\u680F", x + pad_x + 88, y + pad_y + 16, 33, 0, 0xbbb4b5, 2);
        }
        drawTitle(-1, 1);
        Painter.draw((byte)4, "\u63D0\u5347", x + 2, y + 320 - 2, 36, 0xffffff, 2);
    }




    // Sets the level and money needed to learn the next skill
    void updateCostInfo()
    {
        // A new array is made on each call, so drawCostDialog shows only what this call filled.
        costText = new String[2];
        // Values 1 to 9 set the required level and cost; 3 gives level 10 and 1000. Any other
        // value leaves the previous cost and level in place.
        switch(menuIndex)
        {
        case 1: // '\001'
            cost = 300;
            level = 4;
            break;

        case 2: // '\002'
            cost = 600;
            level = 7;
            break;

        case 3: // '\003'
            cost = 1000;
            level = 10;
            break;

        case 4: // '\004'
            cost = 1800;
            level = 14;
            break;

        case 5: // '\005'
            cost = 3000;
            level = 18;
            break;

        case 6: // '\006'
            cost = 5000;
            level = 22;
            break;

        case 7: // '\007'
            cost = 10000;
            level = 25;
            break;

        case 8: // '\b'
            cost = 18000;
            level = 28;
            break;

        case 9: // '\t'
            cost = 30000;
            level = 32;
            break;
        }
        // Above 9, two fixed lines replace the level and cost text.
        if(menuIndex <= 9)
        {
            costText[0] = (new StringBuffer()).append("\u9700\u8981\u7B49\u7EA7").append(level).append("\u7EA7").toString();
            costText[1] = (new StringBuffer()).append("\u9700\u8981\u91D1\u94B1").append(cost).toString();
        } else
        {
            costText[0] = "\u8BE5\u89D2\u8272\u7684\u6280\u80FD";
            costText[1] = "\u5DF2\u7ECF\u5168\u90E8\u5B66\u4F1A";
        }
    }

    void drawCostDialog(int x, int y, int anchor)
    {
        int pad_x = 0;
		drawFrameBox((short)59, player.slotRects, x + pad_x, y + 112+24, 240, 48, 0x5f3106, anchor);
        // This needs updateCostInfo to have run first, since costText is read without a null
        // check.
        for(int j = 0; j < 2; j++)
        	Painter.draw((byte)4, costText[j], x + pad_x + 120, y + 160 - 10 + j * 20, 33, 0xfff8a9, anchor);
    }

   





}

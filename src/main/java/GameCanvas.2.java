import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
    implements Runnable
{

    protected static final Font font;

    protected static final byte CODE_0 = 0;

    protected static final byte CODE_14 = 14;

    protected static final byte CODE_53 = 53;

    // Shows the current quest hint, 13 lines per page.
    void drawTaskPanel(int i, int j)
    {
        drawStatusBar();
        String strings[] = splitText(nameText);
        // Page count is the line count divided by 13, rounded up. For example, 27 lines give
        // 26/13+1 = 3 pages, and an empty array still gives 1 page because -1/13 truncates to 0.
        charIndex = (strings.length - 1) / 13 + 1;
        // Wraps the page index after a one-step move past either end. With 3 pages, -1 becomes 2
        // and 3 becomes 0. A jump of more than one page past the start would stay negative.
        if(animFrame >= charIndex || animFrame < 0)
            animFrame = (animFrame + charIndex) % charIndex;
        int k = animFrame * 13;
        Painter.drawBorderedText((byte)4, "\u4EFB\u52A1\u63D0\u793A", i + 120, j + 15, 33, 0, 0xff0000, 2);
        for(int l = 0; l < 13 && k + l < strings.length; l++)
            Painter.drawText((byte)4, strings[k + l], i + 120, j + 30 + l * 19, 17, 0xfff8a9, 10);

        // The arrows show only when a previous or next page exists. They blink white on every
        // third tick.
        if(animFrame != 0)
            Painter.drawText((byte)4, "<<", (i + 120) - 1, (j + 320) - 2, 40, blinkCounter % 3 == 0 ? 0xffffff : 0xff0000, 10);
        if(animFrame != charIndex - 1)
            Painter.drawText((byte)4, ">>", i + 120 + 1, (j + 320) - 2, 36, blinkCounter % 3 == 0 ? 0xffffff : 0xff0000, 10);
        repaintArea(-1, 1);
    }

    // Picks the hint for the furthest quest stage that is set.
    void updateTip()
    {
        // The checks run from the latest quest stage to the earliest, and the first set flag wins.
        // Precedence comes from this order, not from the flag index, so a new stage must go in its
        // place in the chain. If no flag is set, nameText keeps its old value.
        if(QuestLog.flags[23] == 1)
            nameText = "\u653b\u6253\u5b59\u6743\uff08\u5efa\u8bae\u51c6\u5907\u5145\u8db3\u540e\u518d\u7ee7\u7eed\uff0c\u5efa\u8bae39\u7ea7\uff09";
        else
        if(QuestLog.flags[25] == 1)
            nameText = "\u8fdb\u653b\u67f4\u6851\uff08\u51fa\u4e86\u51fa\u6c5f\u53e3\u5411\u53f3\uff0c\u5efa\u8bae38\u7ea7\uff09";
        else
        if(QuestLog.flags[67] == 1)
            nameText = "\u8d70\u51fa\u519b\u8239\uff0c\u8fdb\u653b\u67f4\u6851\uff08\u5efa\u8bae36\u7ea7\uff09";
        else
        if(QuestLog.flags[66] == 1)
            nameText = "\u539f\u8def\u8fd4\u56de\uff0c\u53bb\u66f9\u519b\u4e3b\u8230\uff08\u53ef\u76f4\u63a5\u901a\u8fc7\u6c5f\u9675\u6e21\u53e3\u4f20\u9001\uff09\u89c1\u66f9\u64cd\uff08\u5efa\u8bae28\u7ea7\uff09";
        else
        if(QuestLog.flags[64] == 1)
            nameText = "\u53bb\u4e4c\u6797\uff08\u53ef\u76f4\u63a5\u901a\u8fc7\u6c5f\u9675\u6e21\u53e3\u4f20\u9001\uff09\u5b66\u4e60\u6c42\u96e8\u4e4b\u672f";
        else
        if(QuestLog.flags[62] == 1)
            nameText = "\u53bb\u66f9\u64cd\u5927\u8425\uff08\u4f4d\u4e8e\u6c5f\u9675\u7684\u4e0b\u65b9\uff0c\u53ef\u901a\u8fc7\u590f\u53e3\u5317\u6e21\u53e3\u4f20\u9001\u81f3\u6c5f\u9675\u6e21\u53e3\uff09\u529d\u8bf4\u66f9\u64cd";
        else
        if(QuestLog.flags[61] == 1)
            nameText = "\u5728\u6c5f\u590f\u57ce\u5185\u664b\u89c1\u66f9\u64cd";
        else
        if(QuestLog.flags[57] == 1)
            nameText = "\u5173\u95ed\u5317\u8425\uff0c\u897f\u8425\uff0c\u5357\u8425\u7684\u6c34\u95f8\u540e\u653b\u6253\u6c5f\u590f\uff08\u5efa\u8bae24\u7ea7\uff09";
        else
        if(QuestLog.flags[56] == 1)
            nameText = "\u653b\u6253\u5173\u7fbd\u9547\u5b88\u7684\u6c5f\u590f\uff08\u4f4d\u4e8e\u590f\u53e3\u53f3\u4e0b\u65b9\uff09";
        else
        if(QuestLog.flags[54] == 1)
            nameText = "\u7531\u6c5f\u9675\u6e21\u53e3\uff08\u6c5f\u9675\u57ce\u4ee5\u5357\uff0c\u901a\u8fc7\u534e\u5bb9\u9053\u5411\u5357\u5373\u5230\uff09\u4f20\u9001\u5230\u5317\u8fb9\u6e21\u53e3\uff0c\u653b\u6253\u590f\u53e3\uff08\u5efa\u8bae23\u7ea7\uff09";
        else
        if(QuestLog.flags[53] == 1)
            nameText = "\u5230\u6751\u957f\u90a3\u7b49\u5f85\u90ed\u5609\u5f52\u6765";
        else
        if(QuestLog.flags[52] == 1)
            nameText = "\u5230\u6751\u91cc\u65c5\u9986\u4f11\u606f\u4e00\u591c";
        else
        if(QuestLog.flags[51] == 1)
            nameText = "\u5230\u6c5f\u9675\u6e21\u53e3\u53f3\u5317\u9762\u7684\u660c\u9ece\u6751\u627e\u4eba\uff08\u8001\u5934\uff09\u6e21\u6cb3";
        else
        if(QuestLog.flags[22] == 1)
            nameText = "\u7531\u6c5f\u9675\u6e21\u53e3\uff08\u6c5f\u9675\u57ce\u4ee5\u5357\uff0c\u901a\u8fc7\u534e\u5bb9\u9053\u5411\u5357\u5373\u5230\uff09\u4f20\u9001\u5230\u5317\u8fb9\u6e21\u53e3\uff0c\u653b\u6253\u590f\u53e3";
        else
        if(QuestLog.flags[20] == 1)
            nameText = "\u6c5f\u9675\u57ce\u5185\u4e0e\u4e3b\u516c\u89c1\u9762";
        else
        if(QuestLog.flags[18] == 1)
            nameText = "\u8fdb\u519b\u6c5f\u9675\uff08\u51fa\u4e86\u666f\u6797\u540e\u53ef\u4ee5\u770b\u5230\u7684\u57ce\uff0c\u5efa\u8bae21\u7ea7\uff09";
        else
        if(QuestLog.flags[17] == 1)
            nameText = "\u53bb\u666f\u6797\uff08\u6c49\u6d25\u5de6\u4e0a\u65b9\uff09\u70b8\u6389\u5927\u77f3\u5934";
        else
        if(QuestLog.flags[15] == 1)
            nameText = "\u56de\u6c49\u6d25\u89c1\u9093\u827e";
        else
        if(QuestLog.flags[14] == 1)
            nameText = "\u53bb\u6c49\u6d25\u4e1c\u9762\u7684\u666f\u5c71\u6d1e\u53d6\u5f97\u8d64\u72fc\u76ae\uff08\u5efa\u8bae15\u7ea7\uff09";
        else
        if(QuestLog.flags[13] == 1)
            nameText = "\u5728\u6c49\u6d25\u4e0e\u5356\u70b8\u836f\u7684\u9093\u827e\u5bf9\u8bdd";
        else
        if(QuestLog.flags[12] == 1)
            nameText = "\u56de\u6c49\u6d25\u5bfb\u627e\u6e05\u695a\u77f3\u5934\u7684\u65b9\u6cd5";
        else
        if(QuestLog.flags[11] == 1)
            nameText = "\u4ece\u666f\u6797\uff08\u6c49\u6d25\u5de6\u4e0a\u65b9\uff09\u8fdb\u519b\u653b\u6253\u6c5f\u9675";
        else
        if(QuestLog.flags[10] == 1)
            nameText = "\u5728\u6c49\u6d25\u4e0e\u4e3b\u516c\u5546\u8ba8\u4e0b\u6b65\u8ba1\u5212";
        else
        if(QuestLog.flags[9] == 1)
            nameText = "\u5728\u6c49\u6d25\u627e\u90a3\u4f4d\u8001\u8005";
        else
        if(QuestLog.flags[7] == 1)
            nameText = "\u56de\u6c49\u6d25\u89c1\u4e3b\u516c";
        else
        if(QuestLog.flags[5] == 1)
            nameText = "\u56de\u53bb\u89c1\u767e\u8349\u6797\u7684\u90a3\u4f4d\u8001\u4eba";
        else
        if(QuestLog.flags[4] == 1)
            nameText = "\u5e2e\u52a9\u8001\u4eba\u6d88\u706d\u767e\u8349\u6797\u5de6\u4e0a\u65b9\u91cc\u7684\u571f\u532a\uff08\u5efa\u8bae7\u7ea7\uff09";
        else
        if(QuestLog.flags[3] == 1)
            nameText = "\u53bb\u5357\u65b9\uff08\u6c49\u6d25\u4ee5\u5357\uff09\u7684\u767e\u8349\u6797\u5bfb\u627e\u533b\u751f\u4e0b\u843d";
        else
        if(QuestLog.flags[2] == 1)
            nameText = "\u5728\u6c49\u6d25\u57ce\u5185\u4e0e\u57ce\u5357\u7684\u767e\u4e8b\u901a\u5bf9\u8bdd\u83b7\u53d6\u60c5\u62a5";
        else
        if(QuestLog.flags[1] == 1)
            nameText = "\u5728\u6c49\u6d25\u57ce\u5185\u4e0e\u5973\u5b50\u5bf9\u8bdd\u83b7\u53d6\u60c5\u62a5";
        else
        if(QuestLog.flags[0] == 1)
            nameText = "\u5728\u6c49\u6d25\u57ce\u5185\u6253\u542c\u60c5\u62a5";
    }

    private void drawMainMenu(Graphics graphics, int i, int j)
    {
        String as[] = {
            "\u7EE7\u7EED\u6E38\u620F", "\u4FDD\u5B58\u6E38\u620F ", "\u6E38\u620F\u5E2E\u52A9", "\u6E38\u620F\u8BBE\u7F6E", "\u56DE\u4E3B\u83DC\u5355"
        };
        byte byte0 = (byte)as.length;
        int k = 72;
        // The box height is the rows times 20, rounded down to a multiple of 16, plus 16. With 5
        // entries that is 100 -> 96 + 16 = 112, and the top is (320 - 112) / 2 = 104.
        short word0 = (short)((320 - ((byte0 * 20) / 16 * 16 + 16)) / 2);
        drawFrameBox((short)59, player.slotRects, i + k, j + word0, 96, (byte0 * 20) / 16 * 16 + 16, 0x5f3106, 9000);
        // animFrame is the menu cursor here. The highlight uses the same row offset as the labels:
        // half the spare height (6 for 5 entries) plus 10.
        drawButton(i + k + 3, j + word0 + ((byte0 * 20) / 16 * 16 + 16 - byte0 * 20) / 2 + 10 + animFrame * 20, 90, 20, 9500);
        for(int l = 0; l < as.length; l++)
            Painter.drawBorderedText((byte)4, as[l], i + k + 48, j + word0 + ((byte0 * 20) / 16 * 16 + 16 - byte0 * 20) / 2 + 10 + l * 20, 33, 0, animFrame != l ? 0xbaa994 : 0xfff8a9, 9600);

    }

    static int animFrame;

    public static int blinkCounter;

    BattleScene player;

    GameManager screen;

    byte gameMode;

    private int charIndex;

    protected static final byte CODE_31 = 31;

    String nameText;

    byte exitCode;

    byte listOffset;

    short iconData[][];

    static byte actionFlag;

    byte equipIcons[][];

    // True if one of the equipment's three socket slots is still free.
    boolean hasEmptySlot(byte abyte0[])
    {
        // Indices 3 to 5 are the socket slots, and 0 marks a free one. The array must have at
        // least 6 entries.
        for(int i = 3; i < 6; i++)
            if(abyte0[i] == 0)
                return true;

        return false;
    }

    byte equipSelect;

    byte equipCount;

    public static int lineGap;

    static boolean canBuy;

    void drawEquipList(int i, int j)
    {
        drawStatusBar();
        int k = 32;
        int l = 72;
        Painter.drawImage(33, i + k, j + l, 20, (byte)0, 0);
        equipCount = Inventory.count(Inventory.equipment);
        if(equipCount != 0)
        {
            // Shows the page of 5 that holds the selection. For example, equipSelect 7 shows rows
            // 5 to 9, clipped to equipCount.
            for(int i1 = (equipSelect / 5) * 5; i1 < Math.min((equipSelect / 5) * 5 + 5, equipCount); i1++)
            {
                Painter.drawByteClip(34, i + k + 15, (j + l + 32 + 17 + 11) - 8 + (i1 % 5) * 22, equipIcons[Inventory.getEquipValue(Inventory.equipment[i1], 0)], 20, (byte)0, 2);
                // The name is red once all sockets are filled. Otherwise it takes the rarity
                // colour: the value mod 4 for values up to 59, else entry 4.
                Painter.drawBorderedText((byte)4, Inventory.getEquipName(Inventory.equipment[i1]), i + k + 45, j + l + 32 + 17 + 11 + lineGap / 2 + (i1 % 5) * 22, 36, 0, hasEmptySlot(Inventory.equipment[i1]) ? Inventory.rarityColors[Inventory.equipment[i1][1] <= 59 ? Inventory.equipment[i1][1] % 4 : 4] : 0xff0000, 2);
                // This tests the selected entry, not the row being drawn, so canBuy ends up
                // telling whether the current selection can take a socket.
                if(hasEmptySlot(Inventory.equipment[equipSelect]))
                    canBuy = true;
                else
                    canBuy = false;
            }

            drawButton(i + k + 6, j + l + 32 + 17 + 11 + (equipSelect % 5) * 22, 155, 22, 1);
            drawProgressBar((i + k + 176) - 10, j + l + 32 + 17, 110, equipSelect, equipCount - 1, 2);
            Painter.drawBorderedText((byte)4, "\u9009\u62E9\u8981\u5F3A\u5316\u7684\u88C5\u5907", i + k + 88, j + l + 16, 33, 0, 0xffffff, 2);
        } else
        {
            Painter.drawBorderedText((byte)4, "\u88C5\u5907\u680F\u7A7A", i + k + 88, j + l + 16, 33, 0, 0xbbb4b5, 2);
            // With nothing listed, no choice can go ahead.
            canBuy = false;
        }
        repaintArea(0, 1);
    }

    byte itemCursor;

    byte itemCount;

    void drawItemList(int i, int j)
    {
        drawStatusBar();
        int k = 32;
        int l = 72;
        Painter.drawImage(42, i + k, j + l, 20, (byte)0, 0);
        itemCount = Inventory.count(Inventory.items);
        if(itemCount != 0)
        {
            // Same paging as the equipment list, with 4 rows per page.
            for(int i1 = (itemCursor / 4) * 4; i1 < Math.min((itemCursor / 4) * 4 + 4, itemCount); i1++)
            {
                Painter.drawShortClip(43, i + k + 15, (j + l + 32 + 12 + 11) - 8 + (i1 % 4) * 22, iconData[Inventory.getItemValue(Inventory.items[i1], 2)], 20, (byte)0, 2);
                Painter.drawBorderedText((byte)4, Inventory.itemNames[Inventory.items[i1][1]], i + k + 84, j + l + 32 + 12 + 11 + (i1 % 4) * 22, 33, 0, Inventory.itemInfo[Inventory.items[i1][1]][1] == 3 ? 0xffffff : 0xff0000, 2);
                Painter.drawNumber(Inventory.items[i1][2], i + k + 144, (j + l + 32 + 12 + 11 + 4) - 0 + (i1 % 4) * 22, Assets.digitFont, 132, 1, 2);
                // canBuy follows the selected item's info value 3, the same test that colours its
                // name white.
                if(Inventory.itemInfo[Inventory.items[itemCursor][1]][1] == 3)
                    canBuy = true;
                else
                    canBuy = false;
            }

            Painter.drawBorderedText((byte)4, "\u8BF7\u9009\u62E9\u5F3A\u5316\u9053\u5177", i + k + 88, j + l + 16, 33, 0, 0xffffff, 2);
            drawButton(i + k + 6, j + l + 32 + 12 + 11 + (itemCursor % 4) * 22, 155, 22, 1);
            drawProgressBar((i + k + 176) - 10, j + l + 32 + 12 - 1, 90, itemCursor, itemCount - 1, 2);
            drawButton(i + k + 10, (j + l + 160) - 0, 8, 3, Inventory.getItemTipId(Inventory.items[itemCursor]));
        } else
        {
            Painter.drawBorderedText((byte)4, "\u9053\u5177\u680F\u7A7A", i + k + 88, j + l + 16, 33, 0, 0xbbb4b5, 2);
            canBuy = false;
        }
        repaintArea(0, 1);
    }

    byte feeOption;

    void drawFeeSelect(int i, int j)
    {
        drawStatusBar();
        int k = 32;
        int l = 72;
        Painter.drawImage(42, i + k, j + l, 20, (byte)0, 0);
        Painter.drawBorderedText((byte)4, "\u8bf7\u9009\u62e9\u5408\u6210\u8d39\u7528", i + k + 88, j + l + 16, 33, 0, 0xff0000, 2);
        Painter.drawByteClip(34, i + k + 15, (j + l + 32 + 17 + 11) - 8 + 0, equipIcons[Inventory.getEquipValue(Inventory.equipment[equipSelect], 0)], 20, (byte)0, 2);
        Painter.drawBorderedText((byte)4, Inventory.getEquipName(Inventory.equipment[equipSelect]), i + k + 45, j + l + 32 + 17 + 11 + lineGap / 2 + 0, 36, 0, Inventory.rarityColors[Inventory.equipment[equipSelect][1] <= 59 ? Inventory.equipment[equipSelect][1] % 4 : 4], 2);
        Painter.drawShortClip(43, i + k + 15, (j + l + 32 + 17 + 11) - 8 + 22, iconData[Inventory.getItemValue(Inventory.items[itemCursor], 2)], 20, (byte)0, 2);
        Painter.drawBorderedText((byte)4, Inventory.itemNames[Inventory.items[itemCursor][1]], i + k + 45, j + l + 32 + 17 + 11 + lineGap / 2 + 22, 36, 0, 0xffffff, 2);
        Painter.drawBorderedText((byte)4, "\u4e94\u5c42\u6210\u529f\u7387", i + k + 88, j + l + 32 + 17 + 11 + 44, 33, 0, feeOption == 0 ? 0xff6666 : 0xff3333, 2);
        Painter.drawBorderedText((byte)4, "\u516b\u5c42\u6210\u529f\u7387", i + k + 88, j + l + 32 + 17 + 11 + 66, 33, 0, feeOption == 0 ? 0x66ff66 : 0xcc00, 2);
        drawButton(i + k + 3, j + l + 32 + 12 + 11 + 44 + feeOption * 22, 170, 22, 1);
        // This formula must match synthesize(), so the shown price is the one charged. For
        // example, (300 + 101) / 2 = 200 for option 0, truncated by integer division.
        int i1 = (Inventory.getEquipValue(Inventory.equipment[equipSelect], 10) + Inventory.getItemValue(Inventory.items[itemCursor], 5)) / (feeOption == 0 ? 2 : 1);
        Painter.drawBorderedText((byte)4, "\u4ef7\u683c\uff1a" + i1, i + k + 88, j + l + 160, 33, 0, 0xffffff, 2);
        repaintArea(0, 1);
    }

    // Option 0 costs half the price with lower odds, option 1 the full price with higher odds.
    void synthesize()
    {
        // Same price formula as drawFeeSelect().
        int i = (Inventory.getEquipValue(Inventory.equipment[equipSelect], 10) + Inventory.getItemValue(Inventory.items[itemCursor], 5)) / (feeOption == 0 ? 2 : 1);
        // Without enough gold, nothing is rolled, consumed or charged.
        if(BattleScene.gold >= i)
        {
            if(feeOption == 0)
            {
                // Success when the roll is at most 50. Option 1 below uses 80.
                if(BattleScene.randomInt(100) <= 50)
                    onSynthesisSuccess();
                else
                    onSynthesisFail();
            } else
            {
                if(BattleScene.randomInt(100) <= 80)
                    onSynthesisSuccess();
                else
                    onSynthesisFail();
            }
            // One item is consumed and the gold is charged whether the roll succeeds or fails.
            Inventory.items[itemCursor][2]--;
            if(Inventory.items[itemCursor][2] == 0)
            {
                Inventory.remove(itemCursor, Inventory.items);
                // Stepping back keeps the cursor inside the shortened list. At index 0 it stays at
                // 0.
                itemCursor = (byte)(itemCursor == 0 ? 0 : itemCursor - 1);
            }
            BattleScene.gold -= i;
            setSceneState((byte)34);
            actionFlag = 0;
        } else
        {
            showMessage("\u60a8\u7684\u94b1\u4e0d\u591f", 1);
        }
    }

    // Puts the item into the first free socket slot of the equipment.
    void onSynthesisSuccess()
    {
        showMessage("\u5408\u6210\u6210\u529f\uff01", 1);
        for(int i = 3; i < 6; i++)
            if(Inventory.equipment[equipSelect][i] == 0)
            {
                Inventory.equipment[equipSelect][i] = Inventory.items[itemCursor][1];
                return;
            }

    }

    /**
     * Lowers the equipment value by one unless it is already a multiple of 4. This drops one
     * rarity step within its group of four but never below the group's base. For example, 6
     * becomes 5, and 4 stays 4.
     */
    void onSynthesisFail()
    {
        showMessage("\u5408\u6210\u5931\u8d25\uff01", 1);
        if(Inventory.equipment[equipSelect][1] % 4 != 0)
            Inventory.equipment[equipSelect][1]--;
    }

    protected static final byte CODE_7 = 7;

    private static final String menuLabels[];

    byte cropSubMax;

    byte subMenuIndex;

    int tickCount;

    short timer;

    /**
     * Vertical scrollbar. l is the position and i1 the last index. The thumb offset is
     * l*(k-10)/i1, capped at k-10.
     */
    void drawProgressBar(int i, int j, int k, int l, int i1, int j1)
    {
        Painter.drawRect((byte)1, i, j, 4, k, true, 20, 0x2f0f01, j1);
        Painter.drawRect((byte)1, i, j, 4, k, false, 20, 0, j1);
        // max(1, i1) avoids division by zero when the list holds one entry and the last index is
        // 0. For example, k=110, l=3, i1=9 gives 3*100/9 = 33.
        Painter.drawImage(41, i, j + Math.min(k - 10, (l * (k - 10)) / Math.max(1, i1)), 20, (byte)0, j1);
    }

    private void drawBevel(int i, int j, int k)
    {
        Painter.drawRect((byte)1, i + 1, j - 2, 43, 50, true, 36, 0, k);
        Painter.drawRect((byte)1, i + 1, j - 3, 43, 49, false, 36, 0x571f0f, k);
        Painter.drawRect((byte)1, i + 2, j - 4, 41, 47, false, 36, 0xe0dab8, k);
        Painter.drawRect((byte)1, i + 3, j - 5, 39, 45, false, 36, 0x571f0f, k);
    }

    /**
     * An optional fill, then a light outline, then a dark outline inset by 1 pixel on every side,
     * so it is 2 pixels narrower and shorter.
     */
    void drawFrame(int i, int j, int k, int l, boolean flag, int i1, int j1)
    {
        if(flag)
            Painter.drawRect((byte)1, i, j, k, l, true, 20, i1, j1);
        Painter.drawRect((byte)1, i, j, k, l, false, 20, 0xe0dab8, j1);
        Painter.drawRect((byte)1, i + 1, j + 1, k - 1 - 1, l - 1 - 1, false, 20, 0, j1);
    }

}

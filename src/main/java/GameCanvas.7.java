import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Key input is a state machine on currentScene; each scene reads and updates its own cursor fields
 * below.
 */
public final class GameCanvas extends Canvas
implements Runnable {
    protected static final Font font;

    public static int lineGap;

    /**
     * Equals the MIDP key code for the 2 key.
     */
    public static final byte KEY_2 = 50;

    protected static final byte CODE_2 = 2;

    protected static final byte CODE_21 = 21;

    protected static final byte CODE_53 = 53;

    protected static final byte CODE_38 = 38;

    /**
     * Scenes 4, 5, 6 and 28 return to previousScene when they close.
     */
    static byte currentScene;

    static byte previousScene;

    /**
     * Shared by many scenes as a menu cursor, a page index or a wait counter (scene 20 waits for
     * 5).
     */
    static int animFrame;

    public static int blinkCounter;

    public static boolean soundEnabled;

    BattleScene player;

    GameManager screen;

    int selectedSlot;

    byte listOffset;

    byte equipSelect;

    byte equipCount;

    static boolean canBuy;

    byte itemCursor;

    byte rowCount;

    boolean harvestReady;

    byte actionState;

    byte menuIndex;

    byte cropSubIndex;

    byte cropSubMax;

    int cost;

    public static final byte DEFAULT_ITEM = 8;

    static byte actionFlag;

    /**
     * Also used as a two-option cursor in scenes 36 and 38.
     */
    byte saveSlot;

    byte buyCursor;

    byte[][] buyItems;

    byte[][] collisionTiles;

    /**
     * The quantity in scenes 41 and 43, kept between 0 and cursorState.
     */
    byte amount;

    byte cursorState;

    byte actionIndex;

    byte actionTarget;

    byte tabIndex;

    byte itemIndex;

    int animStep;

    static byte helpPage;

    /**
     * Caps helpPage at max(pageCount - 2, 0).
     */
    static byte pageCount;

    static boolean dialogPending;

    static int coinCount;

    static String[] dialogLines;

    static boolean saveValid;

    short counter;

    private static final String[] texts;

    private int charIndex;

    static boolean keyHit;

    public static boolean fireKeyPressed;

    public static boolean gameOver;

    public static String bannerText;

    byte savedState;

    /**
     * Reset to 0 whenever a list cursor moves.
     */
    int frameCounter;

    boolean dataLoaded;

    boolean redrawFlag;

    // Key codes: -5/53 fire, -6/-7 soft keys, -1/50 up, -2/56 down, -3/52 left, -4/54 right.
    public void keyPressed(int r) {
        // Fire is recorded even after the game is over; every other effect of a key, including
        // keyHit, is skipped once gameOver is set. Keys are then handled by the current scene, and
        // scenes not listed ignore all keys.
        if (r == -5 || r == 53) {
            fireKeyPressed = true;
        }
        if (gameOver) {
            return;
        }
        keyHit = true;
        switch (currentScene) {
            // Scenes -3, -2 and -1 advance on any key. Scene -1 also calls Painter.prepare(105)
            // before moving to scene 12.
            case -3:
                setSceneState((byte) -2);
                break;
            case -2:
                setSceneState((byte) 12);
                break;
            case -1:
                Painter.prepare(105);
                setSceneState((byte) 12);
                break;
            case 0:
                // Keys are ignored until animStep reaches 4.
                if (animStep >= 4) {
                    setSceneState((byte) 2);
                }
                break;
            case 2:
                switch (r) {
                    case -6:
                    case -5:
                    case 53:
                        switch (animFrame) {
                            case 0:
                                // Option 0 either loads saved data or resets the battle; both
                                // paths then set redrawFlag and pendingLoad before entering scene
                                // 1.
                                if (dataLoaded) {
                                    loadGame();
                                } else {
                                    player.resetBattle();
                                }
                                redrawFlag = true;
                                BattleScene.pendingLoad = true;
                                setSceneState((byte) 1);
                                break;
                            case 1:
                                setSceneState((byte) 13);
                                break;
                            case 2:
                                setSceneState((byte) 4);
                                break;
                            case 3:
                                setSceneState((byte) 5);
                                break;
                            case 4:
                                setSceneState((byte) 6);
                                break;
                            case 5:
                                setSceneState((byte) 19);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                    case 54:
                        // Left and right wrap over six entries, 0 to 5.
                        animFrame = animFrame == 5 ? 0 : animFrame + 1;
                        break;
                    case -3:
                    case 52:
                        animFrame = animFrame == 0 ? 5 : animFrame - 1;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (r) {
                    case -6:
                    case -5:
                    case 53:
                        switch (animFrame) {
                            case 0:
                                setSceneState((byte) 7);
                                break;
                            case 1:
                                setSceneState((byte) 11);
                                break;
                            case 2:
                                setSceneState((byte) 5);
                                break;
                            case 3:
                                setSceneState((byte) 4);
                                break;
                            case 4:
                                setSceneState((byte) 21);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        // Up and down wrap over five entries, 0 to 4.
                        animFrame = animFrame == 4 ? 0 : animFrame + 1;
                        break;
                    case -1:
                    case 50:
                        animFrame = animFrame == 0 ? 4 : animFrame - 1;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (r) {
                    // -11 and -7 return to the scene that opened this one. Any direction key or -6
                    // toggles sound, while fire does nothing here.
                    case -11:
                    case -7:
                        setSceneState(previousScene);
                        break;
                    case -6:
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    case 50:
                    case 52:
                    case 54:
                    case 56:
                        soundEnabled = !soundEnabled;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
            case 6:
                switch (r) {
                    case -7:
                        setSceneState(previousScene);
                        break;
                    case -4:
                    case 54:
                        // Pages through 0 to charIndex - 1 without wrapping; with charIndex 0 or
                        // 1, right never advances.
                        if (animFrame < charIndex - 1) {
                            animFrame++;
                        }
                        break;
                    case -3:
                    case 52:
                        if (animFrame > 0) {
                            animFrame--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                // Every key goes to the NPC handler first. The soft key -6, '*' (42) and '0' (48)
                // change scene only while Cheats.enabled is set.
                player.sendNpcCommand(r);
                if (Cheats.enabled) {
                    switch (r) {
                        case -6:
                            setSceneState((byte) 3);
                            break;
                        case 42:
                            updateTip();
                            setSceneState((byte) 65);
                            break;
                        case 48:
                            setSceneState((byte) 25);
                            // tabIndex is reset so the menu opens on its first tab.
                            tabIndex = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 8:
                setSceneState((byte) 21);
                break;
            case 9:
                switch (r) {
                    case -7:
                        // Restores the scene by writing currentScene directly rather than calling
                        // setSceneState, so whatever setSceneState does on entry does not run here
                        // and previousScene is left unchanged.
                        currentScene = savedState;
                        if (soundEnabled) {
                            // Music restarts only when sound is on.
                            GameManager.playMusic(0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 10:
            case 24:
                switch (r) {
                    case -5:
                    case 53:
                        // Fire sets dialogPending and returns animFrame and helpPage to the first
                        // page.
                        dialogPending = true;
                        animFrame = 0;
                        helpPage = 0;
                        break;
                    case -2:
                    case 56:
                        // The page index stops at max(pageCount - 2, 0). For example, pageCount 5
                        // allows pages 0 to 3, and pageCount 0 or 1 keeps it at 0.
                        helpPage = (byte) (helpPage == Math.max(pageCount - 2, 0) ? Math.max(pageCount - 2, 0) : helpPage + 1);
                        break;
                    case -1:
                    case 50:
                        helpPage = (byte) (helpPage == 0 ? 0 : helpPage - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch (r) {
                    case -7:
                        // Both choices continue to scene 20, but only the fire path starts music.
                        soundEnabled = false;
                        setSceneState((byte) 20);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        soundEnabled = true;
                        GameManager.playMusic(0);
                        setSceneState((byte) 20);
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                switch (r) {
                    case -7:
                        setSceneState((byte) 2);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        player.resetBattle();
                        setSceneState((byte) 1);
                        BattleScene.pendingLoad = true;
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                // Keys are ignored until animFrame reaches 5.
                if (animFrame >= 5) {
                    setSceneState((byte) 0);
                }
                break;
            case 22:
                // This scene passes every key on unchanged.
                player.handleKey(r);
                break;
            case 25:
                switch (r) {
                    case -11:
                    case -7:
                        setSceneState((byte) 7);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (tabIndex) {
                            case 0:
                                setSceneState((byte) 51);
                                actionTarget = 0;
                                break;
                            case 1:
                                setSceneState((byte) 30);
                                itemCursor = 0;
                                frameCounter = 0;
                                break;
                            case 2:
                                // selectedRole indexes partyIndices, and that value indexes party.
                                player.loadSkillsFor(BattleScene.party[BattleScene.partyIndices[BattleScene.selectedRole]]);
                                setSceneState((byte) 31);
                                actionState = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                    case 54:
                        // Left and right cycle the selected party member, wrapping at both ends of
                        // partyIndices.
                        BattleScene.selectedRole = (byte) (BattleScene.selectedRole == BattleScene.partyIndices.length - 1 ? 0 : BattleScene.selectedRole + 1);
                        break;
                    case -3:
                    case 52:
                        BattleScene.selectedRole = (byte) (BattleScene.selectedRole == 0 ? BattleScene.partyIndices.length - 1 : BattleScene.selectedRole - 1);
                        break;
                    case -2:
                    case 56:
                        tabIndex = (byte) (tabIndex == 2 ? 0 : tabIndex + 1);
                        break;
                    case -1:
                    case 50:
                        tabIndex = (byte) (tabIndex == 0 ? 2 : tabIndex - 1);
                        break;
                    // '*' opens scene 55 only while harvestReady is set.
                    case 42:
                        if (harvestReady) {
                            setSceneState((byte) 55);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 26:
                switch (r) {
                    case -11:
                    case -7:
                        setSceneState((byte) 25);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Entering the item menu needs at least one entry, so fire does nothing on
                        // an empty list.
                        if (equipCount != 0) {
                            setSceneState((byte) 27);
                            itemIndex = 0;
                        }
                        break;
                    case -4:
                    case 54:
                        // Right lowers frameCounter by 3, stopping at 0 (7 goes to 4, then 1, then
                        // 0); moving the cursor resets it to 0. The same pattern repeats in the
                        // other list scenes.
                        frameCounter = frameCounter - 3 < 0 ? 0 : frameCounter - 3;
                        break;
                    case -2:
                    case 56:
                        // The cursor stops at the last entry instead of wrapping, unlike the
                        // fixed-size menus, which wrap.
                        equipSelect = (byte) (equipSelect == equipCount - 1 ? equipCount - 1 : equipSelect + 1);
                        frameCounter = 0;
                        break;
                    case -1:
                    case 50:
                        equipSelect = (byte) (equipSelect == 0 ? 0 : equipSelect - 1);
                        frameCounter = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 27:
                switch (r) {
                    case -11:
                    case -7:
                        setSceneState((byte) 26);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Three options wrap from 0 to 2: equip, show info (scene 28), and scene
                        // 29.
                        switch (itemIndex) {
                            case 0:
                                tryEquipItem();
                                break;
                            case 1:
                                DataTable.showInfo(DataTable.items[equipSelect]);
                                setSceneState((byte) 28);
                                break;
                            case 2:
                                setSceneState((byte) 29);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        itemIndex = (byte) (itemIndex == 2 ? 0 : itemIndex + 1);
                        break;
                    case -1:
                    case 50:
                        itemIndex = (byte) (itemIndex == 0 ? 2 : itemIndex - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 28:
                // Any key returns to the scene that opened this one.
                setSceneState(previousScene);
                break;
            case 29:
                switch (r) {
                    case -11:
                    case -7:
                        setSceneState((byte) 26);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // After removing the selected item, the cursor steps back one (stopping at
                        // 0), so it stays within the shorter list even when the last entry was
                        // removed.
                        DataTable.remove(equipSelect, DataTable.items);
                        setSceneState((byte) 26);
                        equipSelect = (byte) (equipSelect == 0 ? 0 : equipSelect - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 30:
                switch (r) {
                    case -11:
                    case -7:
                        setSceneState((byte) 25);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        useItem();
                        break;
                    case -4:
                    case 54:
                        frameCounter = frameCounter - 3 < 0 ? 0 : frameCounter - 3;
                        break;
                    case -2:
                    case 56:
                        itemCursor = (byte) (itemCursor == rowCount - 1 ? rowCount - 1 : itemCursor + 1);
                        frameCounter = 0;
                        break;
                    case -1:
                    case 50:
                        itemCursor = (byte) (itemCursor == 0 ? 0 : itemCursor - 1);
                        frameCounter = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                switch (r) {
                    case -11:
                    case -7:
                        setSceneState((byte) 25);
                        // Leaving resets the sub-index, so the next visit starts at 0.
                        cropSubIndex = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        updateCostInfo();
                        setSceneState((byte) 64);
                        break;
                    case -4:
                    case 54:
                        // The sub-index may reach cropSubMax itself, an inclusive bound, while
                        // actionState stops at menuIndex - 1. Changing actionState resets the
                        // sub-index to 0.
                        cropSubIndex = (byte) (cropSubIndex == cropSubMax ? cropSubMax : cropSubIndex + 1);
                        break;
                    case -3:
                    case 52:
                        cropSubIndex = (byte) (cropSubIndex == 0 ? 0 : cropSubIndex - 1);
                        break;
                    case -2:
                    case 56:
                        actionState = (byte) (actionState == menuIndex - 1 ? menuIndex - 1 : actionState + 1);
                        cropSubIndex = 0;
                        break;
                    case -1:
                    case 50:
                        actionState = (byte) (actionState == 0 ? 0 : actionState - 1);
                        cropSubIndex = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 34:
                switch (r) {
                    case -6:
                    case -5:
                    case 53:
                        // Four options wrap from 0 to 3; option 3 returns to scene 7.
                        switch (actionFlag) {
                            case 0:
                                setSceneState((byte) 35);
                                initItems();
                                buyCursor = 0;
                                break;
                            case 1:
                                setSceneState((byte) 37);
                                equipSelect = 0;
                                break;
                            case 2:
                                setSceneState((byte) 60);
                                equipSelect = 0;
                                break;
                            case 3:
                                setSceneState((byte) 7);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        actionFlag = (byte) (actionFlag == 3 ? 0 : actionFlag + 1);
                        break;
                    case -1:
                    case 50:
                        actionFlag = (byte) (actionFlag == 0 ? 3 : actionFlag - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 35:
                switch (r) {
                    case -11:
                    case -7:
                        setSceneState((byte) 34);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        setSceneState((byte) 36);
                        saveSlot = 0;
                        break;
                    case -2:
                    case 56:
                        // The bound reads buyItems.length, so buyItems must be non-null before
                        // this scene takes a down key; entering from scene 34 calls initItems
                        // first.
                        buyCursor = (byte) (buyCursor == buyItems.length - 1 ? buyItems.length - 1 : buyCursor + 1);
                        frameCounter = 0;
                        break;
                    case -1:
                    case 50:
                        buyCursor = (byte) (buyCursor == 0 ? 0 : buyCursor - 1);
                        frameCounter = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 36:
                switch (r) {
                    case -11:
                    case -7:
                        setSceneState((byte) 35);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (saveSlot) {
                            case 0:
                                confirmBuy();
                                break;
                            case 1:
                                DataTable.showInfo(buyItems[buyCursor]);
                                setSceneState((byte) 28);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        // saveSlot serves here as a two-option cursor, 0 or 1, toggled by any
                        // vertical key.
                        saveSlot = (byte) (saveSlot == 0 ? 1 : 0);
                        break;
                    default:
                        break;
                }
                break;
            case 37:
                switch (r) {
                    case -11:
                    case -7:
                        setSceneState((byte) 34);
                        // Leaving resets actionFlag, so the parent menu reopens on its first
                        // entry.
                        actionFlag = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (equipCount != 0) {
                            setSceneState((byte) 38);
                            saveSlot = 0;
                        }
                        break;
                    case -2:
                    case 56:
                        equipSelect = (byte) (equipSelect == equipCount - 1 ? equipCount - 1 : equipSelect + 1);
                        frameCounter = 0;
                        break;
                    case -1:
                    case 50:
                        equipSelect = (byte) (equipSelect == 0 ? 0 : equipSelect - 1);
                        frameCounter = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 38:
                switch (r) {
                    case -11:
                    case -7:
                        setSceneState((byte) 37);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (saveSlot) {
                            case 0:
                                sellItem();
                                break;
                            case 1:
                                DataTable.showInfo(DataTable.items[equipSelect]);
                                setSceneState((byte) 28);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        saveSlot = (byte) (saveSlot == 0 ? 1 : 0);
                        break;
                    default:
                        break;
                }
                break;
            case 39:
                switch (r) {
                    case -6:
                    case -5:
                    case 53:
                        // Three options wrap from 0 to 2; option 2 returns to scene 7.
                        switch (actionFlag) {
                            case 0:
                                setSceneState((byte) 40);
                                initEncounters();
                                buyCursor = 0;
                                itemCursor = 0;
                                break;
                            case 1:
                                setSceneState((byte) 42);
                                itemCursor = 0;
                                break;
                            case 2:
                                setSceneState((byte) 7);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        actionFlag = (byte) (actionFlag == 2 ? 0 : actionFlag + 1);
                        break;
                    case -1:
                    case 50:
                        actionFlag = (byte) (actionFlag == 0 ? 2 : actionFlag - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 40:
                switch (r) {
                    case -11:
                    case -7:
                        setSceneState((byte) 39);
                        actionFlag = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        setSceneState((byte) 41);
                        amount = 0;
                        break;
                    case -4:
                    case 54:
                        frameCounter = frameCounter - 3 < 0 ? 0 : frameCounter - 3;
                        break;
                    case -2:
                    case 56:
                        // The bound reads collisionTiles.length, so that array must be non-null
                        // while this scene is active.
                        itemCursor = (byte) (itemCursor == collisionTiles.length - 1 ? collisionTiles.length - 1 : itemCursor + 1);
                        frameCounter = 0;
                        break;
                    case -1:
                    case 50:
                        itemCursor = (byte) (itemCursor == 0 ? 0 : itemCursor - 1);
                        frameCounter = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 41:
                switch (r) {
                    case -11:
                    case -7:
                        setSceneState((byte) 40);
                        frameCounter = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        buyStack();
                        break;
                    case -4:
                    case 54:
                        // The quantity stays between 0 and cursorState.
                        amount = (byte) (amount == cursorState ? cursorState : amount + 1);
                        break;
                    case -3:
                    case 52:
                        amount = (byte) (amount == 0 ? 0 : amount - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 42:
                switch (r) {
                    case -11:
                    case -7:
                        setSceneState((byte) 39);
                        actionFlag = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (rowCount != 0) {
                            setSceneState((byte) 43);
                            amount = 0;
                        }
                        break;
                    case -4:
                    case 54:
                        frameCounter = frameCounter - 3 < 0 ? 0 : frameCounter - 3;
                        break;
                    case -2:
                    case 56:
                        itemCursor = (byte) (itemCursor == rowCount - 1 ? rowCount - 1 : itemCursor + 1);
                        frameCounter = 0;
                        break;
                    case -1:
                    case 50:
                        itemCursor = (byte) (itemCursor == 0 ? 0 : itemCursor - 1);
                        frameCounter = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 43:
                switch (r) {
                    case -11:
                    case -7:
                        setSceneState((byte) 42);
                        frameCounter = 0;
                        // Backing out clears both the quantity and frameCounter.
                        amount = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        sellStack();
                        break;
                    case -4:
                    case 54:
                        amount = (byte) (amount == cursorState ? cursorState : amount + 1);
                        break;
                    case -3:
                    case 52:
                        amount = (byte) (amount == 0 ? 0 : amount - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 48:
                switch (r) {
                    case -11:
                    case -7:
                        setSceneState((byte) 7);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // The price is 30 gold, checked before it is taken, so gold never goes
                        // below zero here; for example, 45 gold leaves 15. With less than 30, the
                        // scene returns to 7 and shows a message instead.
                        if (BattleScene.gold >= 30) {
                            setSceneState((byte) 49);
                            BattleScene.gold -= 30;
                            break;
                        }
                        setSceneState((byte) 7);
                        showMessage("\u60a8\u7684\u94b1\u4e0d\u591f", 1);
                        break;
                    default:
                        break;
                }
                break;
            case 51:
                switch (r) {
                    case -7:
                        setSceneState((byte) 25);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        setSceneState((byte) 52);
                        actionIndex = 0;
                        break;
                    case -2:
                    case 56:
                        // Six slots wrap from 0 to 5; the value is later used as the equipment
                        // slot index.
                        actionTarget = (byte) (actionTarget == 5 ? 0 : actionTarget + 1);
                        break;
                    case -1:
                    case 50:
                        actionTarget = (byte) (actionTarget == 0 ? 5 : actionTarget - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 52:
                switch (r) {
                    case -11:
                    case -7:
                        setSceneState((byte) 51);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (actionIndex) {
                            case 0:
                                setSceneState((byte) 26);
                                equipSelect = 0;
                                break;
                            case 1:
                                // A slot counts as empty when the first element of its equipment
                                // entry is 0, so info and unequip do nothing on an empty slot.
                                if (BattleScene.party[BattleScene.partyIndices[BattleScene.selectedRole]].equipment[actionTarget][0] != 0) {
                                    DataTable.showInfo(BattleScene.party[BattleScene.partyIndices[BattleScene.selectedRole]].equipment[actionTarget]);
                                    setSceneState((byte) 28);
                                }
                                break;
                            case 2:
                                if (BattleScene.party[BattleScene.partyIndices[BattleScene.selectedRole]].equipment[actionTarget][0] != 0) {
                                    // Unequipping adds the slot's entry to the inventory, marks
                                    // the slot empty by zeroing its first element, then recomputes
                                    // stats so the removed item no longer counts.
                                    DataTable.add(BattleScene.party[BattleScene.partyIndices[BattleScene.selectedRole]].equipment[actionTarget], DataTable.items);
                                    BattleScene.party[BattleScene.partyIndices[BattleScene.selectedRole]].equipment[actionTarget][0] = 0;
                                    BattleScene.party[BattleScene.partyIndices[BattleScene.selectedRole]].updateStats();
                                    setSceneState((byte) 51);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        actionIndex = (byte) (actionIndex == 2 ? 0 : actionIndex + 1);
                        break;
                    case -1:
                    case 50:
                        actionIndex = (byte) (actionIndex == 0 ? 2 : actionIndex - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 53:
                switch (r) {
                    case -7:
                        if (saveValid) {
                            setSceneState((byte) 7);
                            coinCount = -1;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        setSceneState((byte) 7);
                        break;
                    case -2:
                    case 56:
                        // The line index stays within 0 to dialogLines.length - 1. Fire always
                        // returns to scene 7, while -7 leaves only when saveValid is set and
                        // resets coinCount to -1.
                        coinCount = Math.min(coinCount + 1, dialogLines.length - 1);
                        break;
                    case -1:
                    case 50:
                        coinCount = Math.max(coinCount - 1, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 55:
                switch (r) {
                    case -7:
                        setSceneState((byte) 25);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // The cursor wraps over six entries, 0 to 5, but only 0 to 4 act on fire.
                        switch (animFrame) {
                            case 0:
                                // raise every party member below level 40 by one
                                for (int i = 0; i < BattleScene.partyIndices.length; i++) {
                                    // updateStats runs for each member whose level changed, right
                                    // after the change.
                                    if (BattleScene.party[BattleScene.partyIndices[i]].level < 40) {
                                        BattleScene.party[BattleScene.partyIndices[i]].level++;
                                        BattleScene.party[BattleScene.partyIndices[i]].updateStats();
                                    }
                                }
                                break;
                            case 1:
                                // Flips the flag and shows one of two messages depending on its
                                // new value.
                                player.encountersDisabled = !player.encountersDisabled;
                                if (player.encountersDisabled) {
                                    showMessage("\u5173\u95ed\u91ce\u5916\u9047\u654c\u4eba", 1);
                                    break;
                                }
                                showMessage("\u5f00\u542f\u91ce\u5916\u9047\u654c\u4eba", 1);
                                break;
                            case 2:
                                BattleScene.gold += 10000;
                                showMessage("\u83b7\u5f9710000\u91d1", 1);
                                break;
                            case 3:
                                restoreAll();
                                showMessage("\u72b6\u6001\u503c\u5168\u6ee1", 1);
                                break;
                            case 4:
                                // Toggles the frame delay between 70 and 30. Any other value
                                // becomes 70 on first use.
                                if (GameMIDlet.frameDelay == 70) {
                                    GameMIDlet.frameDelay = 30;
                                    showMessage("3\u500d\u6e38\u620f\u901f\u5ea6", 1);
                                    break;
                                }
                                GameMIDlet.frameDelay = 70;
                                showMessage("\u6b63\u5e38\u6e38\u620f\u901f\u5ea6", 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        animFrame = animFrame == 5 ? 0 : animFrame + 1;
                        break;
                    case -1:
                    case 50:
                        animFrame = animFrame == 0 ? 5 : animFrame - 1;
                        break;
                    default:
                        break;
                }
                break;
            case 60:
                switch (r) {
                    case -11:
                    case -7:
                        setSceneState((byte) 34);
                        actionFlag = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // canBuy gates both this step and the next one into scene 62.
                        if (canBuy) {
                            setSceneState((byte) 61);
                            itemCursor = 0;
                        }
                        break;
                    case -4:
                    case 54:
                        frameCounter = frameCounter - 3 < 0 ? 0 : frameCounter - 3;
                        break;
                    case -2:
                    case 56:
                        equipSelect = (byte) (equipSelect == equipCount - 1 ? equipCount - 1 : equipSelect + 1);
                        frameCounter = 0;
                        break;
                    case -1:
                    case 50:
                        equipSelect = (byte) (equipSelect == 0 ? 0 : equipSelect - 1);
                        frameCounter = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 61:
                switch (r) {
                    case -11:
                    case -7:
                        setSceneState((byte) 60);
                        equipSelect = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (canBuy) {
                            setSceneState((byte) 62);
                            listOffset = 0;
                        }
                        break;
                    case -4:
                    case 54:
                        frameCounter = frameCounter - 3 < 0 ? 0 : frameCounter - 3;
                        break;
                    case -2:
                    case 56:
                        itemCursor = (byte) (itemCursor == rowCount - 1 ? rowCount - 1 : itemCursor + 1);
                        frameCounter = 0;
                        break;
                    case -1:
                    case 50:
                        itemCursor = (byte) (itemCursor == 0 ? 0 : itemCursor - 1);
                        frameCounter = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 62:
                switch (r) {
                    case -6:
                    case -5:
                    case 53:
                        synthesize();
                        break;
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        // Any vertical key toggles between options 0 and 1. This scene has no back
                        // key; only fire acts.
                        listOffset = (byte) (listOffset == 0 ? 1 : 0);
                        break;
                    default:
                        break;
                }
                break;
            case 63:
                switch (r) {
                    case -6:
                        setSceneState((byte) 7);
                        break;
                    case -2:
                    case 56:
                        // Down lowers animFrame and up raises it, with no bounds; only -6 leaves
                        // this scene.
                        animFrame--;
                        break;
                    case -1:
                    case 50:
                        animFrame++;
                        break;
                    default:
                        break;
                }
                break;
            case 64:
                switch (r) {
                    case -11:
                    case -7:
                        setSceneState((byte) 31);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Applies the chosen skill to the party member selected in scene 25.
                        castSkill(BattleScene.party[BattleScene.partyIndices[BattleScene.selectedRole]]);
                        break;
                    default:
                        break;
                }
                break;
            case 65:
                switch (r) {
                    case -7:
                        setSceneState((byte) 7);
                        break;
                    case -4:
                    case 54:
                        if (animFrame < charIndex - 1) {
                            animFrame++;
                        }
                        break;
                    case -3:
                    case 52:
                        if (animFrame > 0) {
                            animFrame--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}

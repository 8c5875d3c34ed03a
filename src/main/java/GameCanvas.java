/*
 * Runs the whole game screen of a MIDP app. paint advances blinkCounter, draws the message banner
 * if one is up, and switches on the static currentScene to draw the splash, title, field, battle,
 * dialog, menu, shop, inn, synthesis or transition scene; it ends by flushing the Painter queue
 * sorted by depth. keyPressed switches on the same scene number. setScene is the usual way to move
 * between scenes because it stores previousScene and zeroes animFrame, which serves as frame
 * counter, menu cursor and page index. The item, equipment, skill and shop screens change
 * DataTable arrays and the BattleScene party and gold, often through values such as
 * selectionUsable and equipCount that are computed while drawing and then read by the key handler.
 * saveGame and loadGame write and read game state in one record store record, in one fixed field
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas
{
	public static byte				sceneId;

	// Kích thước màn hình
	public static final int SCREEN_WIDTH = 240;
	/**
	 * Many draw calls below use 120 and 160 directly as the screen centre, and 240 or 320 in a few
	 * places, so changing these sizes also means changing those literals.
	 */
	public static final int SCREEN_HEIGHT = 320;

	/**
	 * The three fonts are built once in the static block. paint selects the small one on every
	 * frame, and fontHeight is taken from it for vertical text centring.
	 */
	protected static final Font	font;
	protected static final Font	fontMedium;
	protected static final Font	fontLarge;

	// Chiều cao dòng chữ (font nhỏ)
	public static  int fontHeight;

	// Input actions
	public static final int	ACTION_UP				= -1;
	/**
	 * Negative values are the soft-key and direction codes that the key handlers compare against;
	 * the numeric keys below are positive.
	 */
	public static final int	ACTION_DOWN				= -2;
	public static final int	ACTION_LEFT				= -3;
	public static final int	ACTION_RIGHT			= -4;
	public static final int	ACTION_MENU				= -6;
	public static final int	ACTION_BACK				= -7;
	/**
	 * Most scenes treat ACTION_FIRE, KEY_5 and usually ACTION_MENU alike as the confirm key, and
	 * keyPressed records fire for either ACTION_FIRE or KEY_5 before anything else.
	 */
	public static final int	ACTION_FIRE				= -5;
	/**
	 * Most list scenes accept ACTION_CANCEL together with ACTION_BACK to leave.
	 */
	public static final int	ACTION_CANCEL			= -11;

	/**
	 * These equal the character codes of '0' to '9', which is also what Canvas reports for the
	 * number keys (Canvas.KEY_NUM0 is 48).
	 */
	public static final byte	KEY_0					= 48;
	public static final byte	KEY_1					= 49;
	public static final byte	KEY_2					= 50;
	public static final byte	KEY_3					= 51;
	public static final byte	KEY_4					= 52;
	public static final byte	KEY_5					= 53;
	public static final byte	KEY_6					= 54;
	public static final byte	KEY_7					= 55;
	public static final byte	KEY_8					= 56;
	public static final byte	KEY_9					= 57;
	public static final byte	KEY_STAR				= 42;	// '*'
	public static final byte	KEY_POUND				= 35;	// '#'

	/**
	 * Each CODE_n constant holds the value n; CODE_26 and CODE_31 are passed to setScene as scene
	 * numbers in this class.
	 */
	protected static final byte		CODE_M3				= (byte) (0 - 3);
	protected static final byte		CODE_M2				= (byte) (0 - 2);
	protected static final byte		CODE_M1				= -1;
	protected static final byte		CODE_0				= 0;
	protected static final byte		CODE_1				= 1;
	protected static final byte		CODE_2				= 2;
	protected static final byte		CODE_3				= 3;
	protected static final byte		CODE_4				= 4;
	protected static final byte		CODE_5				= 5;
	protected static final byte		CODE_6				= 6;
	protected static final byte		CODE_7				= 7;
	protected static final byte		CODE_8				= 8;
	protected static final byte		CODE_9				= 9;
	protected static final byte		CODE_10				= 10;
	protected static final byte		CODE_11				= 11;
	protected static final byte		CODE_12				= 12;
	protected static final byte		CODE_13				= 13;
	protected static final byte		CODE_14				= 14;
	protected static final byte		CODE_15				= 15;
	protected static final byte		CODE_16				= 16;
	protected static final byte		CODE_18				= 18;
	protected static final byte		CODE_19				= 19;
	protected static final byte		CODE_20				= 20;
	protected static final byte		CODE_21				= 21;
	protected static final byte		CODE_53				= 53;
	protected static final byte		CODE_22				= 22;
	protected static final byte		CODE_23				= 23;
	protected static final byte		CODE_24				= 24;
	protected static final byte		CODE_25				= 25;
	protected static final byte		CODE_51				= 51;
	protected static final byte		CODE_52				= 52;
	protected static final byte		CODE_26				= 26;
	protected static final byte		CODE_27				= 27;
	protected static final byte		CODE_28				= 28;
	protected static final byte		CODE_29				= 29;
	protected static final byte		CODE_30				= 30;
	protected static final byte		CODE_31				= 31;
	protected static final byte		CODE_34				= 34;
	protected static final byte		CODE_35				= 35;
	protected static final byte		CODE_36				= 36;
	protected static final byte		CODE_37				= 37;
	protected static final byte		CODE_38				= 38;
	protected static final byte		CODE_39				= 39;
	protected static final byte		CODE_40				= 40;
	protected static final byte		CODE_41				= 41;
	protected static final byte		CODE_42				= 42;
	protected static final byte		CODE_43				= 43;
	protected static final byte		CODE_44				= 44;
	protected static final byte		CODE_46				= 46;
	protected static final byte		CODE_47				= 47;
	protected static final byte		CODE_48				= 48;
	protected static final byte		CODE_49				= 49;
	protected static final byte		CODE_54				= 54;
	protected static final byte	    CODE_55	= 55;
	protected static final byte	    CODE_60	= 60;
	protected static final byte	    CODE_61	= 61;
	protected static final byte	    CODE_62	= 62;
	protected static final byte	    CODE_63	= 63;
	protected static final byte	    CODE_64	= 64;
	protected static final byte			CODE_65	= 65;

	/**
	 * Scene đang chơi.
	 */
	static byte					currentScene;

	/**
	 * Scene trước đó.
	 */
	static byte					previousScene;

	/**
	 * Besides counting frames, animFrame is the menu cursor in scenes 2, 3 and 55 and the page
	 * index in scenes 5, 6 and 65. Any setScene call zeroes it, so returning to a menu puts the
	 * cursor back on the first entry.
	 */
	static int					animFrame;		// Đếm số frame trong scene hiện tại
	static int 		 sceneCounter;
	/**
	 * Incremented once per paint and never reset. Its remainders mod 2, 3 and 5 drive blinking
	 * arrows, text and frame colours, and scrollTextStep uses it to pace scrolling.
	 */
	public static int 	 blinkCounter;
	public static boolean  soundEnabled;	// Có bật âm thanh hay không?

	/**
	 * Built in the constructor after instance is set. Fields such as gold, party, partyIndices and
	 * selectedRole are also read through the class name BattleScene, so they are static and
	 * player.gold and BattleScene.gold refer to one value.
	 */
	BattleScene		player;
	/**
	 * The most recently built canvas, set in the constructor.
	 */
	static GameCanvas	instance;
	GameManager		soundManager;
	int				selectedSlot;
	int				offsetY;
	/**
	 * Cut into 8-character lines by splitText and scrolled upward in scene 63.
	 */
	public static String	storyText;
	/**
	 * Set by updateTip and shown by drawTaskPanel in scene 65; it keeps its previous value when no
	 * quest flag is set.
	 */
	String			taskHint;
	/**
	 * 0 or 1, toggled by any vertical key in scene 62. Option 0 halves the synthesis price and
	 * uses the lower success threshold.
	 */
	byte			feeOption;
	/**
	 * Source rectangles {x, y, width, height} of the 16 px item icons in image 43, indexed by an
	 * item's value 2.
	 */
	short[][]		iconData;
	/**
	 * Source rectangles {x, y, width, height} of the 16 px equipment icons in image 34, five per
	 * row.
	 */
	byte[][]		equipIcons;
	/**
	 * Cursor into DataTable.equipment, shared by the equip, discard, sell and synthesis scenes. It
	 * is cleared when those lists are entered from their parent menus.
	 */
	byte			equipSelect;
	/**
	 * Recounted by each equipment list while drawing. The key handlers bound the cursor and check
	 * for an empty list with the value from the last paint.
	 */
	byte			equipCount;
	/**
	 * Written by the list panels while drawing and read by the key handlers of scenes 30, 60 and
	 * 61 and by drawDiscardMenu. setScene clears it, so a new scene cannot act on it before its
	 * panel has drawn once.
	 */
	static boolean	selectionUsable;
	/**
	 * Cursor into DataTable.props or, in scenes 40 and 41, into buyItems.
	 */
	byte			itemCursor;
	/**
	 * Recounted by the prop lists while drawing; used as the cursor bound by scenes 30, 42 and 61.
	 */
	byte			itemCount;
	/**
	 * Tip text set by updateUseTip: empty when the item can be used, otherwise the reason it
	 * cannot.
	 */
	String			messageText;
	/**
	 * Lets the '*' key open the cheat menu, scene 55, from scene 25; it starts false.
	 */
	boolean			cheatMenuEnabled;
	/**
	 * Row cursor into player.skills in scene 31, kept within 0 and skillCount - 1.
	 */
	byte			skillCursor;
	/**
	 * Read as the length of the skill list for paging, and as the tier of the next skill in
	 * updateCostInfo and learnNextSkill.
	 */
	byte			skillCount;
	/**
	 * Which three-line page of the selected skill's description is shown; reset to 0 when the
	 * skill cursor moves.
	 */
	byte			descPage;
	/**
	 * Last description page, recomputed by drawSkillPanel on every paint.
	 */
	byte			descLastPage;
	/**
	 * Gold price of the next skill, set by updateCostInfo for tiers 1 to 9.
	 */
	int				cost;
	byte			requiredLevel;
	/**
	 * Two lines for the skill cost dialog in scene 64, rebuilt by updateCostInfo.
	 */
	String[]		costText;
	public static final byte	DEFAULT_ITEM	= 8;
	/**
	 * Cursor of the blacksmith menu (0 to 3) and the general shop menu (0 to 2). It is static and
	 * is reset to 0 when the lists under those menus are left.
	 */
	static byte		shopMenuCursor;
	/**
	 * Two-way cursor, 0 or 1, for the buy/inspect and sell/inspect pop-ups in scenes 36 and 38.
	 */
	byte			tradeCursor;
	/**
	 * Cursor into shopEquipment in scenes 35 and 36.
	 */
	byte			buyCursor;
	/**
	 * Twelve 7-byte equipment rows, rebuilt by stockEquipmentShop each time the buy list is opened
	 * from scene 34.
	 */
	byte[][]		shopEquipment;
	/**
	 * Rows of {1, item id, 1}, rebuilt by stockItemShop each time the shop's buy list is opened
	 * from scene 39.
	 */
	byte[][]		buyItems;
	/**
	 * The quantity in scenes 41 and 43, kept between 0 and maxAmount.
	 */
	byte			amount;
	/**
	 * Upper bound for amount. It is set while the quantity dialogs draw, so it is valid only after
	 * the dialog has been painted once.
	 */
	byte			maxAmount;
	/**
	 * Cursor 0 to 2 of the equip, inspect and unequip menu in scene 52.
	 */
	byte			actionIndex;
	/**
	 * The hero's equipment slot, 0 to 5, chosen in scene 51.
	 */
	byte			actionTarget;
	/**
	 * Tab 0 to 2 of the hero panel; scene 25 opens scene 51, 30 or 31 from it.
	 */
	byte			tabIndex;
	/**
	 * Frame counter of drawScrollText, wrapped to 0 at the end of each pass.
	 */
	short			scrollFrame;
	/**
	 * Border colours cycled by drawFrame through blinkCounter % 5.
	 */
	int[]			borderColors;
	/**
	 * Cursor 0 to 2 of the equip, inspect and discard menu in scene 27.
	 */
	byte			itemIndex;
	/**
	 * Step counter of the intro animation, advanced by drawIntro.
	 */
	int				animStep;
	byte			tipIndex;
	/**
	 * Tips for the loading screen; one is picked at random when loading reaches step 1.
	 */
	String[]		loadingTips;
	/**
	 * The tip chosen for the current load.
	 */
	String			loadingTip;
	/**
	 * First of the two dialog lines that are visible.
	 */
	static byte		dialogTopLine;
	/**
	 * Caps dialogTopLine at max(dialogLineCount - 2, 0).
	 */
	static byte		dialogLineCount;
	/**
	 * The literal text "null" hides the title line in drawDialog; a null reference would fail the
	 * equals call there.
	 */
	static String	dialogTitle;
	/**
	 * Set by the fire key in scenes 10 and 24; drawDialog then leaves the dialog on its next frame
	 * and clears it.
	 */
	static boolean	dialogPending;
	/**
	 * Characters per dialog line, used both to count lines and to cut them out of dialogBody.
	 */
	static int		charsPerLine;
	static int		dialogTextColor;
	/**
	 * Full dialog text, shown two lines of charsPerLine characters at a time.
	 */
	public static String	dialogBody;
	/**
	 * Highlighted row of the choice box in scene 53, kept within 0 and dialogLines.length - 1; it
	 * is set to -1 when the box is cancelled.
	 */
	static int		choiceIndex;
	static String	choiceQuestion;
	/**
	 * Rows of the choice box; also bounds choiceIndex.
	 */
	static String[]	dialogLines;
	/**
	 * When set, the back key may leave the choice box in scene 53.
	 */
	static boolean	choiceCancelable;
	/**
	 * With 16 the wipes fill a 16 by 21 cell grid, and the squares reach size 0 or the full 16 px
	 * at frame 8.
	 */
	byte			wipeCellSize;
	/**
	 * Lines for drawScrollingCredits, spaced 17 px apart.
	 */
	private static final String[]	creditsLines;
	short			creditsOffset;
	/**
	 * Text of the about page, 13 lines per page; its five lines fit on one page.
	 */
	private static final String[]	aboutLines;
	/**
	 * Text of the help page, 13 lines per page; its 25 entries give (25 - 1) / 13 + 1 = 2 pages.
	 */
	private static final String[]	helpLabels;
	/**
	 * Page count of the page being shown, computed while drawing; scenes 5, 6 and 65 read it to
	 * stop paging at the last page.
	 */
	private int		textPageCount;
	int				visibleRows;
	/**
	 * True between a key press that reaches the scene handlers and the next release.
	 */
	static boolean	keyHit;
	boolean			downHeld;
	boolean			dirty;
	/**
	 * Set by the fire key even while a banner is up, and cleared by setScene and keyReleased.
	 */
	public static boolean	fireKeyPressed;
	/**
	 * While set, paint draws the banner and keyPressed ignores keys other than recording fire.
	 */
	public static boolean	bannerShown;
	/**
	 * Frames the current banner has been shown; drawMessage hides it when this reaches
	 * bannerDuration.
	 */
	public static byte		bannerFrame;
	public static String	bannerText;
	/**
	 * Banner length in frames; drawMessage sets it back to 12 each time a banner ends.
	 */
	byte			bannerDuration;
	/**
	 * 0 puts the banner at the top of the screen; other values put it in the middle band.
	 */
	public static byte		bannerPosition;
	/**
	 * Checked after each field frame in scene 7; when set, paint switches straight to the pause
	 * screen.
	 */
	boolean			pauseRequested;
	/**
	 * Scene to return to from the pause screen, saved by showNotify and hideNotify.
	 */
	byte			savedState;
	/**
	 * Scroll position of the one-line description scroller, carried between frames by scrollText
	 * and reset when a list cursor moves.
	 */
	int				textScrollOffset;
	// RMS
	RecordStore		recordStore;
	private Object	attachment;
	/**
	 * Taken from the first field of the saved record by loadGame, and set before writing by
	 * saveGame; the title menu loads when it is true and starts a fresh game otherwise.
	 */
	boolean			saveExists;
	/**
	 * Set when the first title option is chosen.
	 */
	boolean			continueChosen;
	private int		tick;
	private long	lastTime;
	private static long	startTime;
	private static MIDlet	midlet;
	private Image	image;
	private byte	phase = 2;
	private final byte[]	buffer = new byte[256];
	private int		readPos;
	private int		readLength;
	private int		boxX;
	private int		boxY;
	private int		boxWidth;
	private int		boxHeight;
	private int		boxColor;
	private long	elapsed;
	private int		pixelCount;
	private byte[]	bytes;
	private int[]	pixels;
	private static int	magic0 = -729271100;
	private static long	magic1 = 154875313;
	private static int	magic2 = -667551207;
	private static long	magic3 = -925476108;
	private static int	magic4 = -314904471;
	private static long	magic5 = 2084609879;
	private static int	magic6 = 19526;
	private static long	magic7 = -779149751;
	private static int	magic8 = 19548;
	private static long	magic9 = -779149751;
	private static int	magic10 = -1065091951;
	private static long	magic11 = -270746416;
	private static int	magic12 = 145522070;
	private static long	magic13 = 466683098;
	private static int	magic14 = 154875313;
	private static long	magic15 = -624049017;
	private static int	magic16 = 432195703;
	private static long	magic17 = 15484806;
	private static int	magic18 = 423502028;
	private static long	magic19 = -1531294774;

	/**
	 * Static defaults: the game starts in scene -3, sound is off and no banner is shown.
	 */
	static
	{
		sceneId = 0;
		font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		fontMedium = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
		fontLarge = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE );
		// fontHeight comes from the small font, the one paint selects on every frame.
		fontHeight = font.getHeight();
		// Start-up runs -3 and -2 as timed splash screens, then scene 12 asks about sound, scene
		// 20 loads, scene 0 plays the intro and scene 2 is the title menu; scene -1 also leads to
		// 12.
		currentScene = -3;
		previousScene = -3;
		animFrame = 0;
		sceneCounter = 0;
		blinkCounter = 0;
		soundEnabled = false;
		dialogPending = false;
		// Dialog lines hold 11 characters, so a 25-character body needs 3 lines.
		charsPerLine = 11;
		creditsLines = new String[]{"\u52a9\u4e0b\uff0c\u8d70\u51fa\u4e86\u5149\u4e4b\u6751\u7684\u7ed3",
				"\u754c\uff0c\u5f00\u59cb\u4e86\u6f2b\u957f\u7684\u5386\u9669\u5f81\u7a0b\u3002"};
		aboutLines = new String[]{"\u5ba2\u670d\u7535\u8bdd\uff1a", "010-55501234", "\u5ba2\u670d\u90ae\u7bb1\uff1a",
				"help@mail.", "service.example"};
		helpLabels = new String[]{"=\u6545\u4e8b\u80cc\u666f=", "\u516c\u5143207\u5e74,\u5efa\u5b89\u5341",
				"\u4e8c\u5e74\uff0c\u66f9\u64cd\u9886\u5927\u519b", "\u5e73\u5b9a\u5357\u65b9\uff0c\u5728\u6210\u529f",
				"\u593a\u5f97\u8944\u9633\uff0c\u5f00\u59cb\u5411", "\u5357\u8fdb\u653b\u3002\u4f46\u66f9\u519b\u591a",
				"\u4e3a\u5317\u65b9\u4eba\u9a6c\uff0c\u5728\u5927", "\u6218\u524d\u5915\uff0c\u7a81\u7136\u5728\u58eb",
				"\u5175\u4e2d\u6d41\u4f20\u65e0\u540d\u75be\u75c5", "\u4f17\u591a\u58eb\u5175\u75c5\u5012\u5728\u64cd",
				"\u7ec3\u573a\u4e0a\u2026\u2026", "=\u6e38\u620f\u64cd\u4f5c=",
				"\u5bfc\u822a\u952e\u4e0a\u4e0b\u5de6\u53f3", "\u63a7\u5236\u89d2\u8272\u79fb\u52a8",
				"\u9009\u62e9\u9009\u9879", "\u5bfc\u822a\u952e\u786e\u8ba4\u952e", "\u5de6\u8f6f\u952e",
				"\u786e\u5b9a\u9009\u62e9", "\u53f3\u8f6f\u952e\u540e\u9000\u952e", "\u53d6\u6d88\u9009\u62e9",
				"\u6682\u505c\u8fd4\u56de", "\u6e38\u620f\u4e2d0\u53f7\u952e", "\u4eba\u7269\u5c5e\u6027\u83dc\u5355",
				"\u6e38\u620f\u4e2d*\u53f7\u952e", "\u67e5\u770b\u4efb\u52a1"};
		fireKeyPressed = false;
		bannerShown = false;
		bannerText = "";
	}

	/**
	 * Builds the per-instance tables and defaults, switches the canvas to full-screen mode and
	 * then creates the BattleScene, the last step of construction.
	 */
	public GameCanvas()
	{
		soundManager = new GameManager();
		selectedSlot = 0;
		offsetY = 0;
		// Eighteen 16 by 16 cells: two rows of eight from x 0 to 112, then a ninth column at x
		// 128.
		iconData = new short[][]{{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16},
				{80, 0, 16, 16}, {96, 0, 16, 16}, {112, 0, 16, 16}, {0, 16, 16, 16}, {16, 16, 16, 16}, {32, 16, 16, 16},
				{48, 16, 16, 16}, {64, 16, 16, 16}, {80, 16, 16, 16}, {96, 16, 16, 16}, {112, 16, 16, 16},
				{128, 0, 16, 16}, {128, 16, 16, 16}};
		// Fifteen 16 by 16 cells in three rows of five.
		equipIcons = new byte[][]{{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16},
				{0, 16, 16, 16}, {16, 16, 16, 16}, {32, 16, 16, 16}, {48, 16, 16, 16}, {64, 16, 16, 16},
				{0, 32, 16, 16}, {16, 32, 16, 16}, {32, 32, 16, 16}, {48, 32, 16, 16}, {64, 32, 16, 16}};
		// Six border colours; drawFrame indexes them by blinkCounter % 5.
		borderColors = new int[]{2484435, 1684387, 1349513, 1013098, 1349513, 1684387};
		tipIndex = 0;
		loadingTips = new String[]{"\u5b9a\u65f6\u7684\u4fdd\u5b58\u6e38\u620f\uff0c\u662f\u4e2a\u5f88\u4e0d\u9519\u7684\u9009\u62e9",
				"\u4e0d\u8981\u8d38\u7136\u8fdb\u5165\u9ad8\u7ea7\u533a\u57df\uff0c\u6700\u597d\u4e0d\u8981\u6253\u540d\u5b57\u662f\u7ea2\u8272\u7684\u602a\uff0c\u6253\u4e0d\u8fc7\u9003\u8dd1\u662f\u4e0a\u7b56",
				"\u5927\u90e8\u5206\u57ce\u9547\u90fd\u6709\u6b66\u5668\u5e97\uff0c\u90a3\u91cc\u53ef\u4ee5\u5f3a\u5316\u88c5\u5907",
				"\u5f53\u89d2\u8272\u7684\u7b49\u7ea7\u5230\u8fbe\u4e00\u5b9a\u7684\u65f6\u5019\uff0c\u5728\u89d2\u8272\u7684\u6280\u80fd\u9762\u7248\u4e2d\u53ef\u4ee5\u82b1\u94b1\u63d0\u5347\u6280\u80fd",
				"\u88c5\u5907\u7684\u54c1\u7ea7\u53ef\u4ee5\u901a\u8fc7\u989c\u8272\u5206\u8fa8\u51fa\u6765\uff0c\u4ece\u4f4e\u5230\u9ad8\u4f9d\u6b21\u4e3a\uff1a\u767d\u8272\uff0c\u84dd\u8272\uff0c\u7eff\u8272\uff0c\u7d2b\u8272",
				"\u88c5\u5907\u7c7b\u9053\u5177\u5fc5\u987b\u88c5\u5728\u8eab\u4e0a\u624d\u80fd\u53d1\u6325\u4f5c\u7528",
				"\u952e\u76d80\u53f7\u952e\u6253\u5f00\u4eba\u7269\u5c5e\u6027\u754c\u9762\uff0c\u952e\u76d8*\u53f7\u952e\u67e5\u770b\u4efb\u52a1\u63d0\u793a",
				"\u5b9d\u7bb1\u91cc\u9762\u7684\u9053\u5177\u6709\u52a9\u4e8e\u4f60\u7684\u5192\u9669\uff0c\u5c3d\u91cf\u4e0d\u8981\u653e\u8fc7\u4efb\u4f55\u4e00\u4e2a\u5b9d\u7bb1"};
		// With 16 px cells drawTransitionOut shrinks squares from 16 to 0 over frames 0 to 8, and
		// drawTransitionIn grows them from 0 to 16.
		wipeCellSize = 16;
		creditsOffset = 0;
		visibleRows = 13;
		downHeld = false;
		dirty = false;
		bannerDuration = 12;
		pauseRequested = false;
		textScrollOffset = 0;
		saveExists = false;
		continueChosen = false;
		// Full-screen mode gives the canvas the whole display, so soft-key presses arrive in
		// keyPressed as negative key codes.
		setFullScreenMode(true);
		// Set before BattleScene is built, so the static reference already points here while that
		// constructor runs.
		instance = this;
		player = new BattleScene();
	}

	// Chuyển sang scene mới, lưu lại scene trước đó
	public static void setScene(byte scene)
	{
		// animFrame restarts so frame-driven scenes play from their first frame and menus start on
		// their first entry.
		animFrame = 0;
		// Scenes 4, 5, 6 and 28 go back through setScene(previousScene). Because that call
		// overwrites previousScene again, going back works one level deep only.
		previousScene = currentScene;
		currentScene = scene;
		// Cleared so the key handler of the new scene cannot act on a flag computed by the
		// previous scene's panel before its own panel has drawn.
		selectionUsable = false;
		fireKeyPressed = false;
	}

	public void drawBackgroundImage()
	{
		// Image 5 is drawn at the camera origin, so it covers the screen whatever the camera
		// position.
		Painter.drawImage(5, TileMap.cameraX, TileMap.cameraY, 20, 0, 0);
	}

	// Cuộn đoạn giới thiệu cốt truyện từ dưới lên, hết thì sang scene 7
	private void drawStoryScroll(int x, int y)
	{
		// A full-screen fill, then 30 px bars at the top and bottom edges drawn over it.
		Painter.drawRect(1, x, y, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 0);
		Painter.drawRect(1, x, y, SCREEN_WIDTH, 30, true, 20, 0, 10);
		Painter.drawRect(1, x, y + SCREEN_HEIGHT - 30, SCREEN_WIDTH, 30, true, 20, 0, 10);
		// The scroll ends once the whole text has passed. The text moves 2 px per frame, so the
		// pixel distance is halved: 40 characters make 5 lines, and (5 * 19 + 320 + 20) / 2 = 217
		// frames.
		int scrollEnd = (splitText(storyText).length * 19 + SCREEN_HEIGHT + 20) / 2;
		for (int line = 0; line < splitText(storyText).length; line++)
		{
			// Line n starts 20 px below the bottom of the screen plus n * 19 px and moves up by 2
			// px each frame. In scene 63 the up key adds a frame and the down key removes one, so
			// the player can speed up or wind back the scroll.
			Painter.drawText(4, splitText(storyText)[line], TileMap.cameraX + 120,
					TileMap.cameraY + SCREEN_HEIGHT + 20 + line * 19 - animFrame * 2, 33, 0, 16775337, 2);
		}
		// Reaching the end moves to scene 7; the soft key -6 also jumps there from the scene 63
		// key handler.
		if (++animFrame >= scrollEnd)
		{
			setScene((byte) 7);
		}
		// This label sits at the bottom-left corner, next to the soft key that skips the scroll.
		Painter.drawText(4, "\u8df3\u8fc7", x + 12, y + SCREEN_HEIGHT - 10 + fontHeight / 2, 36, 16777215, 20);
	}

	private void drawSoundPrompt(Graphics graphics)
	{
		// Fills directly on the Graphics, while the Painter text and arrows are drawn later by
		// renderSprites.
		fillBackground(graphics, 0);
		Painter.drawText(4, (new String[]{"\u8981\u6253\u5f00\u58f0\u97f3\u5417\uff1f"})[0], TileMap.cameraX + 120,
				TileMap.cameraY + 160, 0x20 | 1, 16777215, 50);
		// Region 0 is the left soft-key arrow and region 1 the right one. Scene 12 maps back to
		// sound off and fire or -6 to sound on, and both go to scene 20.
		drawPageArrows(0, 1);
	}

	private void drawNewGameConfirm(Graphics graphics)
	{
		// Shown for scene 13. Confirming there resets the game and starts loading, while back
		// returns to the title.
		fillBackground(graphics, 0);
		String[] messageLines = {"\u5f00\u59cb\u65b0\u6e38\u620f\u4f1a\u5220\u9664", "\u4ee5\u524d\u4fdd\u7559\u7684\u5b58\u6863",
				"\u4f60\u786e\u5b9a\u8981\u91cd\u65b0\u5f00\u59cb\u5417"};
		for (int index = 0; index < messageLines.length; index++)
		{
			// The three lines start 30 px above the screen centre, 20 px apart.
			Painter.drawText(4, messageLines[index], TileMap.cameraX + 120,
					TileMap.cameraY + 160 - 30 + index * 20, 33, 16777215, 50);
		}
		drawPageArrows(0, 1);
	}

	private void drawTitleMenu(Graphics graphics)
	{
		// The camera is put at the origin, so the title's camera-relative drawing lands on the
		// screen.
		TileMap.setCameraOrigin(0, 0);
		// Passing 40 sets animStep to 41, so the background is fully slid in, the last logo frame
		// shows, and the key prompt stays hidden because it is skipped in scene 2.
		drawIntro(graphics, 40);
		// animFrame picks the icon strip cell animFrame * 12 px from the left; the 6-entry table
		// means the title cursor must stay within 0 to 5, which the scene 2 left and right keys
		// keep.
		Painter.drawRegion(55, 96, 166, 0, (new byte[]{0, 1, 2, 3, 4, 5})[animFrame] * 12, 48, 12, 36, 0, 10);
		// Drawn at y 160, the middle of the screen.
		drawButton(0, 160, SCREEN_WIDTH, 20, 9);
	}

	private void drawExiting(Graphics graphics)
	{
		String[] messageLines = {"\u6b63\u5728\u9000\u51fa\u6e38\u620f"};
		for (int index = 0; index < messageLines.length; index++)
		{
			// Drawn at fixed screen coordinates rather than camera-relative ones.
			Painter.drawText(4, messageLines[index], 120, 60 + index * 20, 0x10 | 1, 16777215, 1);
		}
		// The app exits on the 11th frame of this scene, after the message has been shown for ten
		// frames.
		if (++animFrame > 10)
		{
			GameMIDlet.exitGame();
		}
	}

	private void doNothing() {}

    // Shows the current quest hint, 13 lines per page.
    void drawTaskPanel(int x, int y)
    {
        drawBackgroundImage();
        // Each line holds 8 characters; 13 lines of 19 px make one page.
        String lines[] = splitText(taskHint);
        // Ceiling of lines / 13: 30 lines give (30 - 1) / 13 + 1 = 3 pages, and an empty hint
        // still counts one page.
        textPageCount = (lines.length - 1) / 13 + 1;
        // Brings an out-of-range page back into 0 to textPageCount - 1 by wrapping one page around
        // either end.
        if(animFrame >= textPageCount || animFrame < 0)
            animFrame = (animFrame + textPageCount) % textPageCount;
        int start = animFrame * 13;
        Painter.drawText(4, "\u4EFB\u52A1\u63D0\u793A", x + 120, y + 15, 33, 0, 0xff0000, 2);
        for(int line = 0; line < 13 && start + line < lines.length; line++)
            Painter.drawText(4, lines[start + line], x + 120, y + 30 + line * 19, 17, 0xfff8a9, 10);

        // The left and right markers show only when there is a page in that direction, and blink
        // through blinkCounter % 3.
        if(animFrame != 0)
            Painter.drawText(4, "<<", (x + 120) - 1, (y + SCREEN_HEIGHT) - 2, 40, blinkCounter % 3 == 0 ? 0xffffff : 0xff0000, 10);
        if(animFrame != textPageCount - 1)
            Painter.drawText(4, ">>", x + 120 + 1, (y + SCREEN_HEIGHT) - 2, 36, blinkCounter % 3 == 0 ? 0xffffff : 0xff0000, 10);
        // Only the right soft-key arrow is drawn; back leaves this scene for scene 7.
        drawPageArrows(-1, 1);
    }

    // Picks the hint for the furthest quest stage that is set.
    void updateTip()
    {
        // The checks run from the latest quest stage to the earliest, and the first set flag wins.
        // Precedence comes from this order, not from the flag index, so a new stage must go in its
        // place in the chain. If no flag is set, taskHint keeps its old value.
        if(Cheats.eventStates[23] == 1)
            taskHint = "\u653b\u6253\u5b59\u6743\uff08\u5efa\u8bae\u51c6\u5907\u5145\u8db3\u540e\u518d\u7ee7\u7eed\uff0c\u5efa\u8bae39\u7ea7\uff09";
        else
        if(Cheats.eventStates[25] == 1)
            taskHint = "\u8fdb\u653b\u67f4\u6851\uff08\u51fa\u4e86\u51fa\u6c5f\u53e3\u5411\u53f3\uff0c\u5efa\u8bae38\u7ea7\uff09";
        else
        if(Cheats.eventStates[67] == 1)
            taskHint = "\u8d70\u51fa\u519b\u8239\uff0c\u8fdb\u653b\u67f4\u6851\uff08\u5efa\u8bae36\u7ea7\uff09";
        else
        if(Cheats.eventStates[66] == 1)
            taskHint = "\u539f\u8def\u8fd4\u56de\uff0c\u53bb\u66f9\u519b\u4e3b\u8230\uff08\u53ef\u76f4\u63a5\u901a\u8fc7\u6c5f\u9675\u6e21\u53e3\u4f20\u9001\uff09\u89c1\u66f9\u64cd\uff08\u5efa\u8bae28\u7ea7\uff09";
        else
        if(Cheats.eventStates[64] == 1)
            taskHint = "\u53bb\u4e4c\u6797\uff08\u53ef\u76f4\u63a5\u901a\u8fc7\u6c5f\u9675\u6e21\u53e3\u4f20\u9001\uff09\u5b66\u4e60\u6c42\u96e8\u4e4b\u672f";
        else
        if(Cheats.eventStates[62] == 1)
            taskHint = "\u53bb\u66f9\u64cd\u5927\u8425\uff08\u4f4d\u4e8e\u6c5f\u9675\u7684\u4e0b\u65b9\uff0c\u53ef\u901a\u8fc7\u590f\u53e3\u5317\u6e21\u53e3\u4f20\u9001\u81f3\u6c5f\u9675\u6e21\u53e3\uff09\u529d\u8bf4\u66f9\u64cd";
        else
        if(Cheats.eventStates[61] == 1)
            taskHint = "\u5728\u6c5f\u590f\u57ce\u5185\u664b\u89c1\u66f9\u64cd";
        else
        if(Cheats.eventStates[57] == 1)
            taskHint = "\u5173\u95ed\u5317\u8425\uff0c\u897f\u8425\uff0c\u5357\u8425\u7684\u6c34\u95f8\u540e\u653b\u6253\u6c5f\u590f\uff08\u5efa\u8bae24\u7ea7\uff09";
        else
        if(Cheats.eventStates[56] == 1)
            taskHint = "\u653b\u6253\u5173\u7fbd\u9547\u5b88\u7684\u6c5f\u590f\uff08\u4f4d\u4e8e\u590f\u53e3\u53f3\u4e0b\u65b9\uff09";
        else
        if(Cheats.eventStates[54] == 1)
            taskHint = "\u7531\u6c5f\u9675\u6e21\u53e3\uff08\u6c5f\u9675\u57ce\u4ee5\u5357\uff0c\u901a\u8fc7\u534e\u5bb9\u9053\u5411\u5357\u5373\u5230\uff09\u4f20\u9001\u5230\u5317\u8fb9\u6e21\u53e3\uff0c\u653b\u6253\u590f\u53e3\uff08\u5efa\u8bae23\u7ea7\uff09";
        else
        if(Cheats.eventStates[53] == 1)
            taskHint = "\u5230\u6751\u957f\u90a3\u7b49\u5f85\u90ed\u5609\u5f52\u6765";
        else
        if(Cheats.eventStates[52] == 1)
            taskHint = "\u5230\u6751\u91cc\u65c5\u9986\u4f11\u606f\u4e00\u591c";
        else
        if(Cheats.eventStates[51] == 1)
            taskHint = "\u5230\u6c5f\u9675\u6e21\u53e3\u53f3\u5317\u9762\u7684\u660c\u9ece\u6751\u627e\u4eba\uff08\u8001\u5934\uff09\u6e21\u6cb3";
        else
        if(Cheats.eventStates[22] == 1)
            taskHint = "\u7531\u6c5f\u9675\u6e21\u53e3\uff08\u6c5f\u9675\u57ce\u4ee5\u5357\uff0c\u901a\u8fc7\u534e\u5bb9\u9053\u5411\u5357\u5373\u5230\uff09\u4f20\u9001\u5230\u5317\u8fb9\u6e21\u53e3\uff0c\u653b\u6253\u590f\u53e3";
        else
        if(Cheats.eventStates[20] == 1)
            taskHint = "\u6c5f\u9675\u57ce\u5185\u4e0e\u4e3b\u516c\u89c1\u9762";
        else
        if(Cheats.eventStates[18] == 1)
            taskHint = "\u8fdb\u519b\u6c5f\u9675\uff08\u51fa\u4e86\u666f\u6797\u540e\u53ef\u4ee5\u770b\u5230\u7684\u57ce\uff0c\u5efa\u8bae21\u7ea7\uff09";
        else
        if(Cheats.eventStates[17] == 1)
            taskHint = "\u53bb\u666f\u6797\uff08\u6c49\u6d25\u5de6\u4e0a\u65b9\uff09\u70b8\u6389\u5927\u77f3\u5934";
        else
        if(Cheats.eventStates[15] == 1)
            taskHint = "\u56de\u6c49\u6d25\u89c1\u9093\u827e";
        else
        if(Cheats.eventStates[14] == 1)
            taskHint = "\u53bb\u6c49\u6d25\u4e1c\u9762\u7684\u666f\u5c71\u6d1e\u53d6\u5f97\u8d64\u72fc\u76ae\uff08\u5efa\u8bae15\u7ea7\uff09";
        else
        if(Cheats.eventStates[13] == 1)
            taskHint = "\u5728\u6c49\u6d25\u4e0e\u5356\u70b8\u836f\u7684\u9093\u827e\u5bf9\u8bdd";
        else
        if(Cheats.eventStates[12] == 1)
            taskHint = "\u56de\u6c49\u6d25\u5bfb\u627e\u6e05\u695a\u77f3\u5934\u7684\u65b9\u6cd5";
        else
        if(Cheats.eventStates[11] == 1)
            taskHint = "\u4ece\u666f\u6797\uff08\u6c49\u6d25\u5de6\u4e0a\u65b9\uff09\u8fdb\u519b\u653b\u6253\u6c5f\u9675";
        else
        if(Cheats.eventStates[10] == 1)
            taskHint = "\u5728\u6c49\u6d25\u4e0e\u4e3b\u516c\u5546\u8ba8\u4e0b\u6b65\u8ba1\u5212";
        else
        if(Cheats.eventStates[9] == 1)
            taskHint = "\u5728\u6c49\u6d25\u627e\u90a3\u4f4d\u8001\u8005";
        else
        if(Cheats.eventStates[7] == 1)
            taskHint = "\u56de\u6c49\u6d25\u89c1\u4e3b\u516c";
        else
        if(Cheats.eventStates[5] == 1)
            taskHint = "\u56de\u53bb\u89c1\u767e\u8349\u6797\u7684\u90a3\u4f4d\u8001\u4eba";
        else
        if(Cheats.eventStates[4] == 1)
            taskHint = "\u5e2e\u52a9\u8001\u4eba\u6d88\u706d\u767e\u8349\u6797\u5de6\u4e0a\u65b9\u91cc\u7684\u571f\u532a\uff08\u5efa\u8bae7\u7ea7\uff09";
        else
        if(Cheats.eventStates[3] == 1)
            taskHint = "\u53bb\u5357\u65b9\uff08\u6c49\u6d25\u4ee5\u5357\uff09\u7684\u767e\u8349\u6797\u5bfb\u627e\u533b\u751f\u4e0b\u843d";
        else
        if(Cheats.eventStates[2] == 1)
            taskHint = "\u5728\u6c49\u6d25\u57ce\u5185\u4e0e\u57ce\u5357\u7684\u767e\u4e8b\u901a\u5bf9\u8bdd\u83b7\u53d6\u60c5\u62a5";
        else
        if(Cheats.eventStates[1] == 1)
            taskHint = "\u5728\u6c49\u6d25\u57ce\u5185\u4e0e\u5973\u5b50\u5bf9\u8bdd\u83b7\u53d6\u60c5\u62a5";
        else
        if(Cheats.eventStates[0] == 1)
            taskHint = "\u5728\u6c49\u6d25\u57ce\u5185\u6253\u542c\u60c5\u62a5";
    }

    private void drawGameMenu(Graphics graphics, int x, int y)
    {
        String labels[] = {
            "\u7EE7\u7EED\u6E38\u620F", "\u4FDD\u5B58\u6E38\u620F ", "\u6E38\u620F\u5E2E\u52A9", "\u6E38\u620F\u8BBE\u7F6E", "\u56DE\u4E3B\u83DC\u5355"
        };
        byte count = (byte)labels.length;
        int left = 72;
        // The box height rounds the 20 px rows down to a multiple of 16 and adds 16. With five
        // labels: 100 / 16 * 16 + 16 = 112, so top = (320 - 112) / 2 = 104.
        short top = (short)((SCREEN_HEIGHT - ((count * 20) / 16 * 16 + 16)) / 2);
        // Depth 9000 and above keeps the menu over the field scene drawn under it in scene 3.
        drawFrameBox((short)59, player.slotRects, x + left, y + top, 96, (count * 20) / 16 * 16 + 16, 0x5f3106, 9000);
        // Rows start (112 - 100) / 2 + 10 = 16 px below the box top, and the highlight moves 20 px
        // per step of animFrame, which scene 3 wraps between 0 and 4.
        drawButton(x + left + 3, y + top + ((count * 20) / 16 * 16 + 16 - count * 20) / 2 + 10 + animFrame * 20, 90, 20, 9500);
        for(int row = 0; row < labels.length; row++)
            Painter.drawText(4, labels[row], x + left + 48, y + top + ((count * 20) / 16 * 16 + 16 - count * 20) / 2 + 10 + row * 20, 33, 0, animFrame != row ? 0xbaa994 : 0xfff8a9, 9600);

    }

    byte gameMode;

    // True if one of the equipment's three socket slots is still free.
    boolean hasEmptySlot(byte item[])
    {
        // Bytes 3 to 5 of an equipment row are its three socket bytes; a 0 there is free.
        // onSynthesisSuccess writes into the first free one, and rows stocked by
        // stockEquipmentShop start with byte 3 free and bytes 4 and 5 set to -1.
        for(int i = 3; i < 6; i++)
            if(item[i] == 0)
                return true;

        return false;
    }

    /**
     * Scene 60, the first step of synthesis: the player picks a piece of equipment to enhance.
     */
    void drawEquipList(int x, int y)
    {
        drawBackgroundImage();
        int left = 32;
        int top = 72;
        Painter.drawImage(33, x + left, y + top, 20, 0, 0);
        // equipCount is refreshed here, and the scene 60 key handler bounds equipSelect with it.
        equipCount = DataTable.countItems(DataTable.equipment);
        if(equipCount != 0)
        {
            // Shows the page of five entries holding the cursor: equipSelect 7 shows rows 5 to 9,
            // cut off at equipCount.
            for(int row = (equipSelect / 5) * 5; row < Math.min((equipSelect / 5) * 5 + 5, equipCount); row++)
            {
                Painter.drawRegion(34, x + left + 15, (y + top + 32 + 17 + 11) - 8 + (row % 5) * 22, equipIcons[DataTable.readValue(DataTable.equipment[row], 0)], 20, 0, 2);
                // Names of pieces with no free socket are red. Other names use qualityColors[id %
                // 4] for ids up to 59 and qualityColors[4] above that.
                Painter.drawText(4, DataTable.itemName(DataTable.equipment[row]), x + left + 45, y + top + 32 + 17 + 11 + fontHeight / 2 + (row % 5) * 22, 36, 0, hasEmptySlot(DataTable.equipment[row]) ? DataTable.qualityColors[DataTable.equipment[row][1] <= 59 ? DataTable.equipment[row][1] % 4 : 4] : 0xff0000, 2);
                // This tests the selected entry, not the row being drawn, so selectionUsable ends up
                // telling whether the current selection can take a socket.
                if(hasEmptySlot(DataTable.equipment[equipSelect]))
                    selectionUsable = true;
                else
                    selectionUsable = false;
            }

            // The highlight row moves 22 px per list step, matching the row spacing above.
            drawButton(x + left + 6, y + top + 32 + 17 + 11 + (equipSelect % 5) * 22, 155, 22, 1);
            // The scrollbar runs over 110 px, with equipCount - 1 as its last index.
            drawProgressBar((x + left + 176) - 10, y + top + 32 + 17, 110, equipSelect, equipCount - 1, 2);
            Painter.drawText(4, "\u9009\u62E9\u8981\u5F3A\u5316\u7684\u88C5\u5907", x + left + 88, y + top + 16, 33, 0, 0xffffff, 2);
        } else
        {
            Painter.drawText(4, "\u88C5\u5907\u680F\u7A7A", x + left + 88, y + top + 16, 33, 0, 0xbbb4b5, 2);
            selectionUsable = false;
        }
        // Right soft-key arrow only; back returns to scene 34.
        drawPageArrows(0, 1);
    }

    /**
     * Scene 61, the second step of synthesis: the player picks the prop to socket into the
     * equipment chosen in scene 60.
     */
    void drawItemList(int x, int y)
    {
        drawBackgroundImage();
        int left = 32;
        int top = 72;
        Painter.drawImage(42, x + left, y + top, 20, 0, 0);
        itemCount = DataTable.countItems(DataTable.props);
        if(itemCount != 0)
        {
            // Four rows per page, so itemCursor 5 shows rows 4 to 7.
            for(int row = (itemCursor / 4) * 4; row < Math.min((itemCursor / 4) * 4 + 4, itemCount); row++)
            {
                Painter.drawRegion(43, x + left + 15, (y + top + 32 + 12 + 11) - 8 + (row % 4) * 22, iconData[DataTable.getItemValue(DataTable.props[row], 2)], 20, 0, 2);
                // A prop is drawn white when its value 1 is 3, the only kind that scene 61
                // accepts, and red otherwise.
                Painter.drawText(4, DataTable.itemNames[DataTable.props[row][1]], x + left + 84, y + top + 32 + 12 + 11 + (row % 4) * 22, 33, 0, DataTable.propData[DataTable.props[row][1]][1] == 3 ? 0xffffff : 0xff0000, 2);
                // Quantity of the stack, drawn with the digit strip.
                Painter.drawNumber(DataTable.props[row][2], x + left + 144, (y + top + 32 + 12 + 11 + 4) - 0 + (row % 4) * 22, ImageBank.digits, 132, 1, 2);
                // selectionUsable follows the selected item's info value 3, the same test that colours its
                // name white.
                if(DataTable.propData[DataTable.props[itemCursor][1]][1] == 3)
                    selectionUsable = true;
                else
                    selectionUsable = false;
            }

            Painter.drawText(4, "\u8BF7\u9009\u62E9\u5F3A\u5316\u9053\u5177", x + left + 88, y + top + 16, 33, 0, 0xffffff, 2);
            drawButton(x + left + 6, y + top + 32 + 12 + 11 + (itemCursor % 4) * 22, 155, 22, 1);
            drawProgressBar((x + left + 176) - 10, y + top + 32 + 12 - 1, 90, itemCursor, itemCount - 1, 2);
            // One-line scroller for the selected prop's description; the right key in scene 61
            // moves it back by 3 characters.
            scrollText(x + left + 10, (y + top + 160) - 0, 8, 3, DataTable.getItemDescription(DataTable.props[itemCursor]));
        } else
        {
            Painter.drawText(4, "\u9053\u5177\u680F\u7A7A", x + left + 88, y + top + 16, 33, 0, 0xbbb4b5, 2);
            selectionUsable = false;
        }
        drawPageArrows(0, 1);
    }

    /**
     * Scene 62, the last step of synthesis: shows the chosen equipment and prop, two fee choices
     * and the price of the highlighted one.
     */
    void drawFeeSelect(int x, int y)
    {
        drawBackgroundImage();
        int left = 32;
        int top = 72;
        Painter.drawImage(42, x + left, y + top, 20, 0, 0);
        Painter.drawText(4, "\u8bf7\u9009\u62e9\u5408\u6210\u8d39\u7528", x + left + 88, y + top + 16, 33, 0, 0xff0000, 2);
        // Row 0 shows the equipment at equipSelect, in its quality colour.
        Painter.drawRegion(34, x + left + 15, (y + top + 32 + 17 + 11) - 8 + 0, equipIcons[DataTable.readValue(DataTable.equipment[equipSelect], 0)], 20, 0, 2);
        Painter.drawText(4, DataTable.itemName(DataTable.equipment[equipSelect]), x + left + 45, y + top + 32 + 17 + 11 + fontHeight / 2 + 0, 36, 0, DataTable.qualityColors[DataTable.equipment[equipSelect][1] <= 59 ? DataTable.equipment[equipSelect][1] % 4 : 4], 2);
        // Row 1 shows the prop at itemCursor.
        Painter.drawRegion(43, x + left + 15, (y + top + 32 + 17 + 11) - 8 + 22, iconData[DataTable.getItemValue(DataTable.props[itemCursor], 2)], 20, 0, 2);
        Painter.drawText(4, DataTable.itemNames[DataTable.props[itemCursor][1]], x + left + 45, y + top + 32 + 17 + 11 + fontHeight / 2 + 22, 36, 0, 0xffffff, 2);
        // The two option lines are dimmer or brighter shades depending on feeOption.
        Painter.drawText(4, "\u4e94\u5c42\u6210\u529f\u7387", x + left + 88, y + top + 32 + 17 + 11 + 44, 33, 0, feeOption == 0 ? 0xff6666 : 0xff3333, 2);
        Painter.drawText(4, "\u516b\u5c42\u6210\u529f\u7387", x + left + 88, y + top + 32 + 17 + 11 + 66, 33, 0, feeOption == 0 ? 0x66ff66 : 0xcc00, 2);
        // The highlight sits on option row feeOption, 44 px below the equipment row.
        drawButton(x + left + 3, y + top + 32 + 12 + 11 + 44 + feeOption * 22, 170, 22, 1);
        // Price is the equipment's value 10 plus the prop's value 5, halved with integer division
        // for option 0: 400 + 200 gives 300 for option 0 and 600 for option 1. synthesize uses the
        // same formula, so both must change together.
        int price = (DataTable.readValue(DataTable.equipment[equipSelect], 10) + DataTable.getItemValue(DataTable.props[itemCursor], 5)) / (feeOption == 0 ? 2 : 1);
        Painter.drawText(4, "\u4ef7\u683c\uff1a" + price, x + left + 88, y + top + 160, 33, 0, 0xffffff, 2);
        drawPageArrows(0, 1);
    }

    // Option 0 costs half the price with lower odds, option 1 the full price with higher odds.
    void synthesize()
    {
        int price = (DataTable.readValue(DataTable.equipment[equipSelect], 10) + DataTable.getItemValue(DataTable.props[itemCursor], 5)) / (feeOption == 0 ? 2 : 1);
        if(BattleScene.gold >= price)
        {
            if(feeOption == 0)
            {
                // Success needs the roll to be at most 50 for option 0, and at most 80 for the
                // full-price option 1.
                if(BattleScene.randomUpTo(100) <= 50)
                    onSynthesisSuccess();
                else
                    onSynthesisFail();
            } else
            {
                if(BattleScene.randomUpTo(100) <= 80)
                    onSynthesisSuccess();
                else
                    onSynthesisFail();
            }
            // One prop is used up whether the roll succeeds or fails.
            DataTable.props[itemCursor][2]--;
            if(DataTable.props[itemCursor][2] == 0)
            {
                // An emptied stack is removed, and the cursor steps back one so it stays on an
                // entry.
                DataTable.removeItem(itemCursor, DataTable.props);
                itemCursor = (byte)(itemCursor == 0 ? 0 : itemCursor - 1);
            }
            // Gold is taken only after the outcome, and only on this branch, so a failed gold
            // check costs nothing.
            BattleScene.gold -= price;
            // Returns to the blacksmith menu with its cursor on the first entry.
            setScene((byte)34);
            shopMenuCursor = 0;
        } else
        {
            showMessage("\u60a8\u7684\u94b1\u4e0d\u591f", 1);
        }
    }

    // Puts the item into the first free socket slot of the equipment.
    void onSynthesisSuccess()
    {
        // The prop's id goes into the first free socket. Scene 60 only allowed equipment whose
        // selectionUsable test found a free socket, so a free byte is expected here.
        showMessage("\u5408\u6210\u6210\u529f\uff01", 1);
        for(int i = 3; i < 6; i++)
            if(DataTable.equipment[equipSelect][i] == 0)
            {
                DataTable.equipment[equipSelect][i] = DataTable.props[itemCursor][1];
                return;
            }

    }

    void onSynthesisFail()
    {
        showMessage("\u5408\u6210\u5931\u8d25\uff01", 1);
        // An id's remainder mod 4 is its quality colour index; a failure lowers it by one, so id 9
        // becomes 8, and an id with remainder 0 is left alone.
        if(DataTable.equipment[equipSelect][1] % 4 != 0)
            DataTable.equipment[equipSelect][1]--;
    }

    byte subMenuIndex;

    int tickCount;

    short timer;

    /**
     * Vertical scrollbar for position out of lastIndex. The thumb offset is
     * position*(height-10)/lastIndex, capped at height-10.
     */
    void drawProgressBar(int x, int y, int height, int position, int lastIndex, int depth)
    {
        // A filled 4 px wide track with a black outline; image 41 is the thumb.
        Painter.drawRect(1, x, y, 4, height, true, 20, 0x2f0f01, depth);
        Painter.drawRect(1, x, y, 4, height, false, 20, 0, depth);
        // max(1, lastIndex) avoids division by zero when the list holds one entry and the last index is
        // 0. For example, height=110, position=3, lastIndex=9 gives 3*100/9 = 33.
        Painter.drawImage(41, x, y + Math.min(height - 10, (position * (height - 10)) / Math.max(1, lastIndex)), 20, 0, depth);
    }

    private void drawBevel(int x, int y, int depth)
    {
        Painter.drawRect(1, x + 1, y - 2, 43, 50, true, 36, 0, depth);
        Painter.drawRect(1, x + 1, y - 3, 43, 49, false, 36, 0x571f0f, depth);
        Painter.drawRect(1, x + 2, y - 4, 41, 47, false, 36, 0xe0dab8, depth);
        Painter.drawRect(1, x + 3, y - 5, 39, 45, false, 36, 0x571f0f, depth);
    }

    /**
     * An optional fill, then a light outer border and a black border 1 px inside it.
     */
    void drawFrame(int x, int y, int width, int height, boolean filled, int fillColor, int depth)
    {
        if(filled)
            Painter.drawRect(1, x, y, width, height, true, 20, fillColor, depth);
        Painter.drawRect(1, x, y, width, height, false, 20, 0xe0dab8, depth);
        // The inner border is inset 1 px on every side, so it is 2 px narrower and shorter.
        Painter.drawRect(1, x + 1, y + 1, width - 1 - 1, height - 1 - 1, false, 20, 0, depth);
    }

    private int counter;
    boolean active;
    public static String infoText;
    byte subIndex;
    public static byte globalState;

    // Returns the equipment slot the item fits for this hero's job, or -1 if it cannot be worn
    byte slotIndexOf(Hero hero, byte item[])
    {
        // The equipment kind is byte 1 of the item's equipData entry, looked up by the item id in
        // byte 1 of the row.
        byte kind = (byte)DataTable.equipData[item[1]][1];
        // Kinds 13 and 14 fit any hero, in slots 4 and 5.
        if(kind == 13 || kind == 14)
            return (byte)(kind - 9);
        // Each hero kind 0, 1 or 2 takes four item kinds in slots 0 to 3: kind 0 takes 0, 5, 8,
        // 11; kind 1 takes 1, 4, 7, 10; kind 2 takes 2, 6, 9, 12. Any other hero kind gets -1 from
        // the default branch.
        switch(hero.kind)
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
        // Reached when the hero kind matched but none of its four item kinds did.
        return -1;
    }

    /**
     * Runs on option 0 of scene 27. If the selected bag item fits the current hero, it is equipped
     * in that slot and the stats recalculated; if it does not fit, nothing changes and the menu
     * stays open.
     */
    void tryEquipItem()
    {
        // The hero is party[partyIndices[selectedRole]], the member shown in the hero panel.
        byte slot = slotIndexOf(player.party[player.partyIndices[player.selectedRole]], DataTable.equipment[equipSelect]);
        if(slot != -1)
        {
            DataTable.equip(player.party[player.partyIndices[player.selectedRole]].equipment, DataTable.equipment, slot, equipSelect);
            // The bag entry is removed only when its first byte is 0 after equip; a non-zero first
            // byte keeps the entry in the list.
            if(DataTable.equipment[equipSelect][0] == 0)
            {
                DataTable.removeItem(equipSelect, DataTable.equipment);
                // After removal the cursor steps back one so it still points at an entry.
                equipSelect = (byte)(equipSelect != 0 ? equipSelect - 1 : 0);
            }
            // Stats are recalculated before leaving, so the hero panel shows the new values.
            player.party[player.partyIndices[player.selectedRole]].recalcStats();
            setScene(CODE_26);
            // The equipped piece is read from the hero's slot after the swap for the message.
            byte equipped[] = player.party[player.partyIndices[player.selectedRole]].equipment[slot];
            showMessage((new StringBuffer()).append(player.party[player.partyIndices[player.selectedRole]].name).append("\u88C5\u5907\u4E0A\u4E86").append(DataTable.itemName(equipped)).toString(), 1);
        }
    }

    /**
     * Scenes 26 and 27: the bag equipment list with the stat changes that equipping the selected
     * piece would make for this hero.
     */
    void drawEquipPanel(Graphics gr, int x, int y, Hero hero)
    {
        drawBackgroundImage();
        int pad_x = 32;
        int pad_y = 72;
        Painter.drawImage(33, x + pad_x, y + pad_y, 20, 0, 0);
        equipCount = DataTable.countItems(DataTable.equipment);
        if(equipCount != 0)
        {
            // show the page of five entries that holds the cursor
            for(int i = equipSelect / 5 * 5; i < Math.min(equipSelect / 5 * 5 + 5, equipCount); i++)
            {
                Painter.drawRegion(34, x + pad_x + 15, y + pad_y + 32 + 17 + 11 - 8 + i % 5 * 22, equipIcons[DataTable.readValue(DataTable.equipment[i], 0)], 20, 0, 2);
                
                Painter.drawText(4, DataTable.itemName(DataTable.equipment[i]), x + pad_x + 45, y + pad_y + 32 + 17 + 11 + fontHeight / 2 + i % 5 * 22, 36, 0, DataTable.qualityColors[DataTable.equipment[i][1] <= 59 ? DataTable.equipment[i][1] % 4 : 4], 2);
            }

            drawButton(x + pad_x + 6, y + pad_y + 32 + 17 + 11 + equipSelect % 5 * 22, 155, 22, 1);
            drawProgressBar(x + pad_x + 176 - 10, y + pad_y + 32 + 17, 110, equipSelect, equipCount - 1, 2);

            // If the hero can wear the piece, the scroller compares it with what the hero wears in
            // that slot; otherwise a red line is shown and selectionUsable is cleared.
            if(slotIndexOf(hero, DataTable.equipment[equipSelect]) != -1)
            {
                byte slot = slotIndexOf(hero, DataTable.equipment[equipSelect]);
                // selectionUsable is a static flag that this panel and updateUseTip both overwrite while
                // drawing, so it reflects whichever panel drew last, and useItem acts on that
                // value.
                selectionUsable = true;
                // describeStatDiff compares the bag piece with the worn piece; the scroller shows
                // 8 characters at a time and advances every third frame.
                scrollText(x + pad_x + 10, y + pad_y + 16, 8, 3, describeStatDiff(DataTable.equipment[equipSelect], hero.equipment[slot]));
            } else
            {
                Painter.drawText(4, "\u4E0D\u80FD\u88C5\u5907", x + pad_x + 88, y + pad_y + 16, 33, 0, 0xff0000, 2);
                selectionUsable = false;
            }
        } else
        {
            // With an empty bag selectionUsable is left as setScene or an earlier paint set it.
            Painter.drawText(4, "\u88C5\u5907\u680F\u7A7A", x + pad_x + 88, y + pad_y + 16, 33, 0, 0xbbb4b5, 2);
        }
        drawPageArrows(0, 1);
    
    }

    // Builds a text listing how each stat changes when the old item is swapped for the new one
    String describeStatDiff(byte newItem[], byte oldItem[])
    {
        String text = "";
        // Stats are compared in the order of values 3, 2, 6, 4, 5, 7 and 8. Each change adds a
        // label, an increase or decrease word, the size of the change and a comma, so a non-empty
        // result ends with a comma and equal items give the empty string.
        if(DataTable.readValue(newItem, 3) - DataTable.readValue(oldItem, 3) != 0)
        {
            // Cast to short before the sign test; with new attack 12 and old 9 the diff is 3 and
            // the increase word is used.
            short diff = (short)(DataTable.readValue(newItem, 3) - DataTable.readValue(oldItem, 3));
            text = (new StringBuffer()).append(text).append("\u653B\u51FB").append(diff > 0 ? "\u589E\u52A0" : "\u51CF\u5C11").append(Math.abs(diff)).append(",").toString();
        }
        if(DataTable.readValue(newItem, 2) - DataTable.readValue(oldItem, 2) != 0)
        {
            short diff = (short)(DataTable.readValue(newItem, 2) - DataTable.readValue(oldItem, 2));
            text = (new StringBuffer()).append(text).append("\u901F\u5EA6").append(diff > 0 ? "\u589E\u52A0" : "\u51CF\u5C11").append(Math.abs(diff)).append(",").toString();
        }
        if(DataTable.readValue(newItem, 6) - DataTable.readValue(oldItem, 6) != 0)
        {
            short diff = (short)(DataTable.readValue(newItem, 6) - DataTable.readValue(oldItem, 6));
            text = (new StringBuffer()).append(text).append("\u4F1A\u5FC3").append(diff > 0 ? "\u589E\u52A0" : "\u51CF\u5C11").append(Math.abs(diff)).append(",").toString();
        }
        if(DataTable.readValue(newItem, 4) - DataTable.readValue(oldItem, 4) != 0)
        {
            short diff = (short)(DataTable.readValue(newItem, 4) - DataTable.readValue(oldItem, 4));
            text = (new StringBuffer()).append(text).append("\u9632\u5FA1").append(diff > 0 ? "\u589E\u52A0" : "\u51CF\u5C11").append(Math.abs(diff)).append(",").toString();
        }
        if(DataTable.readValue(newItem, 5) - DataTable.readValue(oldItem, 5) != 0)
        {
            short diff = (short)(DataTable.readValue(newItem, 5) - DataTable.readValue(oldItem, 5));
            text = (new StringBuffer()).append(text).append("\u8EB2\u95EA").append(diff > 0 ? "\u589E\u52A0" : "\u51CF\u5C11").append(Math.abs(diff)).append(",").toString();
        }
        if(DataTable.readValue(newItem, 7) - DataTable.readValue(oldItem, 7) != 0)
        {
            short diff = (short)(DataTable.readValue(newItem, 7) - DataTable.readValue(oldItem, 7));
            text = (new StringBuffer()).append(text).append("\u751F\u547D\u503C").append(diff > 0 ? "\u589E\u52A0" : "\u51CF\u5C11").append(Math.abs(diff)).append(",").toString();
        }
        if(DataTable.readValue(newItem, 8) - DataTable.readValue(oldItem, 8) != 0)
        {
            short diff = (short)(DataTable.readValue(newItem, 8) - DataTable.readValue(oldItem, 8));
            text = (new StringBuffer()).append(text).append("\u6280\u80FD\u503C").append(diff > 0 ? "\u589E\u52A0" : "\u51CF\u5C11").append(Math.abs(diff)).append(",").toString();
        }
        return text;
    }

    /**
     * Scene 30: the prop list for the current hero, with a tip line explaining why the selected
     * prop cannot be used now.
     */
    void drawItemPanel(int x, int y, Hero hero)
    {
        drawBackgroundImage();
        int pad_x = 32;
        int pad_y = 72;
        Painter.drawImage(42, x + pad_x, y + pad_y, 20, 0, 0);
        itemCount = DataTable.countItems(DataTable.props);
        if(itemCount != 0)
        {
            
            // Four rows per page, the same paging as the other prop lists.
            for(int i = itemCursor / 4 * 4; i < Math.min(itemCursor / 4 * 4 + 4, itemCount); i++)
            {
                Painter.drawRegion(43, x + pad_x + 15, y + pad_y + 32 + 12 + 11 - 8 + i % 4 * 22, iconData[DataTable.getItemValue(DataTable.props[i], 2)], 20, 0, 2);
                // Names are white here; drawItemList colours them by kind instead.
                Painter.drawText(4, DataTable.itemNames[DataTable.props[i][1]], x + pad_x + 84, y + pad_y + 32 + 12 + 11 + i % 4 * 22, 33, 0, 0xffffff, 2);
                Painter.drawNumber(DataTable.props[i][2], x + pad_x + 144, y + pad_y + 32 + 12 + 11 + 4 + i % 4 * 22, ImageBank.digits, 132, 1, 2);
            }

            // This runs during drawing and sets messageText and selectionUsable, which the next line and
            // useItem rely on.
            updateUseTip(hero, DataTable.props[itemCursor][1]);
            Painter.drawText(4, messageText, x + pad_x + 88, y + pad_y + 16, 33, 0, 0xff0000, 2);
            drawButton(x + pad_x + 6, y + pad_y + 32 + 12 + 11 + itemCursor % 4 * 22, 155, 22, 1);
            drawProgressBar(x + pad_x + 176 - 10, y + pad_y + 32 + 12 - 1, 90, itemCursor, itemCount - 1, 2);
            // Description scroller for the selected prop; moving the cursor in scene 30 resets its
            // offset.
            scrollText(x + pad_x + 10, y + pad_y + 160, 8, 3, DataTable.getItemDescription(DataTable.props[itemCursor]));
        } else
        {
            // With an empty list the flag is cleared, so the confirm key in scene 30 does nothing.
            Painter.drawText(4, "\u9053\u5177\u680F\u7A7A", x + pad_x + 88, y + pad_y + 16, 33, 0, 0xbbb4b5, 2);
            selectionUsable = false;
        }
        drawPageArrows(0, 1);
    }

    /**
     * Runs on the confirm key in scene 30. It acts only when the last drawItemPanel found the prop
     * usable, applies its effect to the hero, uses up one, and recalculates stats.
     */
    void useItem()
    {
        // The hero is the one shown in the panel, party[partyIndices[selectedRole]].
        Hero hero = player.party[player.partyIndices[player.selectedRole]];
        short[] info = DataTable.propData[DataTable.props[itemCursor][1]];
        // This flag comes from updateUseTip, run while the panel was drawn, so a key pressed
        // before the first paint of scene 30 finds it cleared by setScene.
        if(selectionUsable)
        {
            // Kind 0 restores HP by value 3 and MP by value 4, each capped at its maximum: 80 of
            // 100 HP plus 50 gives 100.
            if(info[1] == 0)
            {
                hero.hp = (short)Math.min(info[3] + hero.hp, hero.maxHp);
                hero.mp = (short)Math.min(info[4] + hero.mp, hero.maxMp);
                showMessage((new StringBuffer()).append("\u4F7F\u7528\u4E86").append(DataTable.itemNames[info[0]]).toString(), 1);
            } else
            if(info[1] == 1)
            {
                // Kind 1 raises one base stat permanently: value 3 picks the stat and value 4 is
                // the amount.
                switch(info[3])
                {
                case 0: // '\0'
                    hero.baseSpeed += info[4];
                    break;

                case 1: // '\001'
                    hero.baseAttack += info[4];
                    break;

                case 2: // '\002'
                    hero.baseDefense += info[4];
                    break;

                case 3: // '\003'
                    hero.baseDodge += info[4];
                    break;

                case 4: // '\004'
                    hero.baseCritRate += info[4];
                    break;

                case 5: // '\005'
                    hero.baseHp += info[4];
                    break;

                case 6: // '\006'
                    hero.baseMp += info[4];
                    break;

                case 7: // '\007'
                    hero.bodyBottom += info[4];
                    break;
                }
                // The stat name comes from attrNames[1] at value 3 + 1, so the stat order here
                // follows that table with an offset of one.
                showMessage((new StringBuffer()).append(hero.name).append("\u7684").append(DataTable.attrNames[1][info[3] + 1]).append("\u4E0A\u5347").append(info[4]).append("\u70B9").toString(), 1);
            } else
            if(info[1] == 4 && info[0] == 99);
            // One prop is used up for any usable kind.
            DataTable.props[itemCursor][2]--;
            if(DataTable.props[itemCursor][2] == 0)
            {
                DataTable.removeItem(itemCursor, DataTable.props);
                // If the stack is gone the cursor steps back one, so it stays on an entry.
                itemCursor = (byte)(itemCursor != 0 ? itemCursor - 1 : 0);
            }
            // Stats are rebuilt so the base-stat changes show in the panel at once.
            hero.recalcStats();
        }
    }

    // Decides whether the item can be used now and sets the tip text explaining why not
    void updateUseTip(Hero hero, byte itemId)
    {
        // Both outputs are reset first, so a kind with no case leaves the prop unusable with an
        // empty tip.
        messageText = "";
        selectionUsable = false;
        switch(DataTable.propData[itemId][1])
        {
        case 0: // '\0'
            // Among kind-0 props, ids 0 to 3 need missing HP, ids 4 to 7 need missing MP, and
            // other ids need either; a full hero gets a tip instead.
            if(DataTable.propData[itemId][0] <= 3)
            {
                if(hero.hp < hero.maxHp)
                    selectionUsable = true;
                else
                    messageText = "\u751F\u547D\u503C\u5DF2\u6EE1";
            } else
            if(DataTable.propData[itemId][0] >= 4 && DataTable.propData[itemId][0] <= 7)
            {
                if(hero.mp < hero.maxMp)
                    selectionUsable = true;
                else
                    messageText = "\u6280\u80FD\u503C\u5DF2\u6EE1";
            } else
            if(hero.mp < hero.maxMp || hero.hp < hero.maxHp)
                selectionUsable = true;
            else
                messageText = "\u72B6\u6001\u503C\u5DF2\u6EE1";
            break;

        case 1: // '\001'
            // Kind 1, the permanent stat boosts, can be used at any time.
            selectionUsable = true;
            break;

        // Types 2 and 4 are never usable here, and neither is type 3. An unlisted type leaves
        // selectionUsable false with an empty tip.
        case 2: // '\002'
        case 4: // '\004'
            messageText = "\u53EA\u80FD\u5728\u6218\u6597\u4E2D\u4F7F\u7528";
            selectionUsable = false;
            break;

        case 3: // '\003'
            messageText = "\u5408\u6210\u54C1";
            selectionUsable = false;
            break;
        }
    }

	/**
	 * Scene 55: six labels in a 128 px box, with the highlight on row animFrame, which the scene
	 * 55 keys wrap between 0 and 5.
	 */
	private void drawCheatMenu(int x, int y){
		 drawBackgroundImage();
		int pad_x = 56;
		int pad_y = 96;
		drawFrameBox((short)59, player.slotRects, x + pad_x, y + pad_y, 128, 128, 0x5f3106, 0);

			   String labels[] = {"提升等级", "野外遇敌", "金钱", "全恢复", "游戏速度",
		"开启全部技能"};

		for (int i = 0; i < labels.length; i++)
			Painter.drawText(4, labels[i], x + 120, y + pad_y + 4
					+ 10 + i * 20, 33, 0, 0xffffff, 20);
	
			// The highlight moves 20 px per row, matching the label spacing.
			drawButton(x + pad_x + 3, y + pad_y + 4 + 10 + animFrame*20, 122, 20, 1);
	}

    /**
     * Scene 31: the skill names of the current hero, five per page, with the selected skill's
     * description three lines per page and a label for learning the next skill.
     */
    void drawSkillPanel(Hero hero, int x, int y, int mode)
    {
        drawBackgroundImage();
        int pad_x = 32;
        int pad_y = 72;
        Painter.drawImage(104, x + pad_x, y + pad_y, 20, 0, 0);
        if(skillCount != 0)
        {
            // Skills are paged by five using skillCursor, while the progress bar uses skillCount -
            // 1 as its maximum.
            for(int i = skillCursor / 5 * 5; i < Math.min(skillCursor / 5 * 5 + 5, player.skills.length); i++)
                Painter.drawText(4, player.skills[i].name, x + pad_x + 80, y + pad_y + 6 + 10 + i % 5 * 20, 33, 0, skillCursor != i ? 0xbaa994 : 0xfff8a9, 2);

            // the description is shown three lines per page
            byte lineCount = (byte)splitText(player.skills[skillCursor].description).length;
            // Page count minus one, rounded up: 7 lines give 7 / 3 - 0 = 2 (pages 0 to 2), 6 lines
            // give 6 / 3 - 1 = 1.
            descLastPage = (byte)(lineCount / 3 - (lineCount % 3 != 0 ? 0 : 1));
            // Lines are placed by j % 3, so each page starts at the top of the description area.
            for(int j = descPage * 3; j < Math.min(descPage * 3 + 3, lineCount); j++)
            {
                Painter.drawText(4, splitText(player.skills[skillCursor].description)[j], x + pad_x + 12, y + pad_y + 112 + 4 + 10 + j % 3 * 19 + fontHeight / 2, 36, 0, 0xfff8a9, 2);
            }

            // The left marker shows after the first page and the right one before the last; both
            // shift 1 px on alternate frames.
            if(descPage != 0)
                Painter.drawRegion(56, x + pad_x + 3 + (blinkCounter % 2 != 0 ? 1 : 0), y + pad_y + 112 + 4, 0, 6, 6, 8, 20, 0, 2);
            if(descPage != descLastPage)
                Painter.drawRegion(56, x + pad_x + (blinkCounter % 2 != 0 ? 166 : 167), y + pad_y + 112 + 60, 0, 6, 6, 8, 36, 1, 2);
            // Scrollbar over 100 px for the skill cursor.
            drawProgressBar(x + pad_x + 176 - 10, y + pad_y + 6, 100, skillCursor, skillCount - 1, 2);
            drawButton(x + pad_x + 6, y + pad_y + 6 + 10 + skillCursor % 5 * 20, 155, 20, 1);
        } else
        {
            // With no skills the list area shows a grey line and nothing else.
            Painter.drawText(4, "\u7A7A\u6280\u80FD\u680F", x + pad_x + 88, y + pad_y + 16, 33, 0, 0xbbb4b5, 2);
        }
        // Only the right soft-key arrow is drawn; back returns to scene 25.
        drawPageArrows(-1, 1);
        // A label at the bottom-left soft key; confirm in scene 31 opens the cost dialog of scene
        // 64.
        Painter.drawText(4, "\u63D0\u5347", x + 2, y + SCREEN_HEIGHT - 2, 36, 0xffffff, 2);
    }

    // Sets the level and money needed to learn the next skill
    void updateCostInfo()
    {
        // A new two-line array is built on every call, so the dialog reads only the latest text.
        costText = new String[2];
        // Tiers 1 to 9 each set a cost and level pair: skillCount 4 means 1800 gold at level 14.
        // Any other value leaves the previous cost and level in place.
        switch(skillCount)
        {
        case 1: // '\001'
            cost = 300;
            requiredLevel = 4;
            break;

        case 2: // '\002'
            cost = 600;
            requiredLevel = 7;
            break;

        case 3: // '\003'
            cost = 1000;
            requiredLevel = 10;
            break;

        case 4: // '\004'
            cost = 1800;
            requiredLevel = 14;
            break;

        case 5: // '\005'
            cost = 3000;
            requiredLevel = 18;
            break;

        case 6: // '\006'
            cost = 5000;
            requiredLevel = 22;
            break;

        case 7: // '\007'
            cost = 10000;
            requiredLevel = 25;
            break;

        case 8: // '\b'
            cost = 18000;
            requiredLevel = 28;
            break;

        case 9: // '\t'
            cost = 30000;
            requiredLevel = 32;
            break;
        }
        // Up to 9 the two lines show the required level and gold; above that they show the text
        // for a hero who has learned everything.
        if(skillCount <= 9)
        {
            costText[0] = (new StringBuffer()).append("\u9700\u8981\u7B49\u7EA7").append(requiredLevel).append("\u7EA7").toString();
            costText[1] = (new StringBuffer()).append("\u9700\u8981\u91D1\u94B1").append(cost).toString();
        } else
        {
            costText[0] = "\u8BE5\u89D2\u8272\u7684\u6280\u80FD";
            costText[1] = "\u5DF2\u7ECF\u5168\u90E8\u5B66\u4F1A";
        }
    }

    /**
     * Scene 64: the cost lines drawn over a full-width box.
     */
    void drawCostDialog(int x, int y, int depth)
    {
        int pad_x = 0;
		// The box spans y + 136 to y + 184, and the two lines are placed 20 px apart starting at y
		// + 150.
		drawFrameBox((short)59, player.slotRects, x + pad_x, y + 112+24, SCREEN_WIDTH, 48, 0x5f3106, depth);
        for(int j = 0; j < 2; j++)
        	Painter.drawText(4, costText[j], x + pad_x + 120, y + 160 - 10 + j * 20, 33, 0xfff8a9, depth);
    }

	short lastItemType;

	public static String message;

	/**
	 * Learning a skill needs the hero's level, enough gold and skillCount below 10. Level is
	 * checked before gold, so at most one message is shown. Index 10 fails the check without any
	 * message. Every path returns to state CODE_31 with skillCursor cleared.
	 */
	void learnNextSkill(final Hero hero)
	{
		// All three tests must pass; the last one keeps skillCount from going past the nine tiers.
		if ((hero.level >= requiredLevel) && (player.gold >= cost) && (this.skillCount < 10))
		{

			switch (hero.kind)
			{
			case 0:
				// Hero kind 0 learns skill 35 + skillCount, so skillCount 3 learns 38. Kind 2 uses
				// 25 + skillCount and kind 1 uses the table below.
				player.learnSkill(0, 35 + this.skillCount, true);

				break;

			case 1:

				switch (this.skillCount)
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

				player.learnSkill(2, 25 + this.skillCount, true);
			}

			// Gold is charged after learnSkill for any skillCount below 10, including indexes no
			// case matches.
			this.player.gold -= cost;
			// The skill list is rebuilt for the current hero, so the panel shows the new skill
			// when scene 31 returns.
			this.player.loadSkillsFor(this.player.party[this.player.partyIndices[this.player.selectedRole]]);
			// Back on the skill panel with the cursor on the first skill.
			setScene(CODE_31);
			skillCursor = 0;
		}
		else
		{
			// 0xA is 10; at that count neither message appears.
			if (this.skillCount != 0xA)
			{

				if (hero.level < requiredLevel)
				{
					// The level check comes first, so a hero short of both level and gold sees
					// only this message.
					showMessage("\u89d2\u8272\u7b49\u7ea7\u4e0d\u591f", 1);

				}
				else if (player.gold < cost)
				{
					showMessage("\u60a8\u7684\u91d1\u4e0d\u591f", 1);
				}
			}

			setScene(CODE_31);
			skillCursor = 0x00;
		}
	}

	/**
	 * Cuts text into lines of 8 characters with the last line holding the rest: 20 characters give
	 * 3 lines of 8, 8 and 4, and an empty string gives an empty array. The count is a byte, so the
	 * text must stay within 127 lines, 1016 characters.
	 */
	public static String[] splitText(final String text)
		{
			final byte lineCount = (byte)((text.length() / 8) + ((text.length() % 8 == 0) ? 0 : 1));
			final String[] lines = new String[lineCount];

			for (int i = 0; i < lineCount; i++)
				lines[i] = text.substring(i * 8, Math.min((i * 8) + 8, text.length()));

			return lines;
		}

	/**
	 * Pop-up list of options centred vertically, 64 px wide and 88 px right of baseX. When
	 * singleColor is false option 0 is red, which marks an action that cannot be taken.
	 */
	void drawOptionMenu(final int baseX, final int baseY, final String[] options, final boolean singleColor, int selectedIndex, int z)
	{
		final byte count = (byte)options.length;
		int worldX		= baseX + 88;
		// The box height rounds 22 px rows down to a multiple of 16 and adds 16: four options give
		// 88 / 16 * 16 + 16 = 96, and startY = (320 - 96) / 2 = 112.
		final  short startY		= (short)((SCREEN_HEIGHT - ((((count * 22 / 16) * 16) + 16) ) ) / 2);
		drawFrameBox((short)59, this.player.slotRects, worldX, baseY + startY, 64, (((count * 22 / 16) * 16) + 16), 6238470, z);
		// Rows begin (96 - 88) / 2 + 10 = 14 px below the box top for four options, and the
		// highlight moves 22 px per option.
		drawButton(worldX + 3, baseY + startY +
		((((count * 22 / 16) * 16) + 16) - (count * 22)) / 2+10+selectedIndex*22, 58, 20, z);

		for (int i = 0; i < options.length; i++)
		{

			// Text is one depth above the box so the sort puts it over the box and the highlight.
			Painter.drawText(4, options[i], worldX + 32, baseY + startY +
							(((((count * 22 / 16) * 16) + 16) - (count * 22)) / 2)+11+i*22, 33, 0, (!singleColor && (i == 0)) ? 16711680 : (selectedIndex == i)
							? 16775337 : 12233108, z+1);
		}
	}

	/**
	 * Scene 48: the inn price and question with both soft-key arrows; confirming costs 30 gold in
	 * the key handler.
	 */
	void drawInnPrompt(int baseX, int baseY)
	{
		final int left = 48;
		final int top = 128;
		drawFrameBox((short)59, this.player.slotRects, baseX + left, baseY + top, 144, 64, 6238470, 1);
		Painter.drawText(4, "\u4f4f\u5bbf\u4e00\u665a30\u91d1", baseX + left + 72, baseY + top + 12, 33, 0, 16777215, 2);
		Painter.drawText(4, "\u60a8\u786e\u5b9a\u8981\u4f4f\u5417\uff1f", baseX + left + 72, baseY + top + 32, 33, 0, 16777215, 2);
		// The two arrow regions are the same cells drawPageArrows uses, in image 54.
		Painter.drawRegion(54, baseX + left + 2, baseY + top + 60, 0, 0, 13, 10, 36, 0, 9999);
		Painter.drawRegion(54, baseX + left + 140 - 12, baseY + top + 60, 13, 0, 10, 10, 36, 0, 9999);
	}

	// fade-out after resting at the inn; the party is restored halfway through
	void drawRestAnimation()
	{
		// Frames 1 to 11 draw four quarter arcs starting at 0, 90, 180 and 270 degrees, each
		// sweeping (animFrame - 1) * 9 degrees, so at frame 11 they close into a full black disc.
		if (animFrame >= 1 && animFrame <= 11)
		{
			for (int i = 0; i < 4; i++)
			{
				Painter.drawArc(2, TileMap.cameraX - 200 + 120, TileMap.cameraY - 200 + 160, 400, 400, 90 * i,
						(animFrame - 1) * 9, true, 20, 0, 9997);
			}
		}

		// From frame 12 the screen stays black with a text line.
		if (animFrame >= 12)
		{
			Painter.drawRect(1, TileMap.cameraX, TileMap.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 9998);
			Painter.drawText(4, "\u4f11\u606f\u4e86\u4e00\u591c", TileMap.cameraX + 120, TileMap.cameraY + 160, 33, 0, 16777215, 9999);

			// HP and MP are restored once, at frame 15, while the screen is black.
			if (animFrame == 15)
				restoreParty();
		}

		// After 25 frames the field scene resumes.
		if (++animFrame >= 25)
			setScene((byte)7);
	}

	/**
	 * Sets HP and MP to their maxima for every entry of party, not only the members listed in
	 * partyIndices.
	 */
	void restoreParty()
	{
		for (int i = 0; i < this.player.party.length; i++)
		{
			this.player.party[i].hp = this.player.party[i].maxHp;
			this.player.party[i].mp = this.player.party[i].maxMp;
		}
	}

	/**
	 * Scene 29: asks to discard the selected bag equipment, showing its name in its quality
	 * colour; confirming removes it.
	 */
	void drawDiscardPrompt(int baseX, int baseY)
	{
		final int left = 66;
		final int top = 136;
		drawFrameBox((short)59, this.player.slotRects, baseX + left, baseY + top, 112, 48, 6238470, 1);
		Painter.drawText(4, "\u662f\u5426\u8981\u4e22\u5f03", baseX + left + 56, baseY + top + 14, 33, 0, 16775337, 2);
		Painter.drawText(4, DataTable.itemName(DataTable.equipment[equipSelect]), baseX + left + 56, baseY + top + 34, 33, 0,
				DataTable.qualityColors[DataTable.equipment[equipSelect][1] <= 59 ? DataTable.equipment[equipSelect][1] % 4 : 4], 2);
	}

	/**
	 * Scene 34: the question box over the field and four options, with shopMenuCursor wrapped
	 * between 0 and 3 by the key handler.
	 */
	void drawBlacksmithMenu(int baseX, int baseY, int z)
	{
		drawFrameBox((short)59, this.player.slotRects, baseX + 32, baseY, 176, 32, 6238470, z);
		Painter.drawText(4, "\u9700\u8981\u5e2e\u52a9\u5417\uff1f", baseX + 120, baseY + 16, 33, 0, 16777215, z);
		drawOptionMenu(baseX, baseY, new String[] {"\u4e70\u8fdb", "\u5356\u51fa", "\u5f3a\u5316", "\u79bb\u5f00"}, true, shopMenuCursor, z);
	}

	/**
	 * Scene 39: the same layout as the blacksmith menu with three options; the cursor wraps
	 * between 0 and 2.
	 */
	void drawShopMenu(int baseX, int baseY, int z)
	{
		drawFrameBox((short)59, this.player.slotRects, baseX + 32, baseY, 176, 32, 6238470, z);
		Painter.drawText(4, "\u9700\u8981\u5e2e\u52a9\u5417\uff1f", baseX + 120, baseY + 16, 33, 0, 16777215, z);
		drawOptionMenu(baseX, baseY, new String[] {"\u4e70\u8fdb", "\u5356\u51fa", "\u79bb\u5f00"}, true, shopMenuCursor, z);
	}

	void drawBuyMenu(int baseX, int baseY, int z)
	{
		final String[] options = {"\u4e70\u8fdb", "\u67e5\u770b"};
		// the first option is highlighted in red when the item cannot be afforded
		drawOptionMenu(baseX, baseY, options, this.player.gold >= DataTable.readValue(shopEquipment[buyCursor], 10), tradeCursor, z);
	}

	/**
	 * Runs on option 0 of scene 36. A full bag or too little gold shows a banner; otherwise the
	 * shop row is added to the bag and its price charged. Every path returns to the buy list,
	 * scene 35.
	 */
	void buyEquipment()
	{
		// The bag is full when the number of used rows equals the array length.
		if (DataTable.countItems(DataTable.equipment) == DataTable.equipment.length)
		{
			showMessage("\u88c5\u5907\u680f\u5df2\u6ee1", 1);
			setScene((byte)35);
		}
		else if (this.player.gold < DataTable.readValue(shopEquipment[buyCursor], 10))
		{
			showMessage("\u60a8\u7684\u91d1\u94b1\u4e0d\u591f\uff01", 1);
			setScene((byte)35);
		}
		else
		{
			DataTable.addItem(shopEquipment[buyCursor], DataTable.equipment);
			showMessage("\u4e70\u5165\u4e00\u4e2a" + DataTable.itemName(shopEquipment[buyCursor]), 1);
			// Gold is charged after the row is added, at value 10 of the shop row.
			this.player.gold -= DataTable.readValue(shopEquipment[buyCursor], 10);
			setScene((byte)35);
		}
	}

	void drawSellMenu(int baseX, int baseY, int z)
	{
		drawOptionMenu(baseX, baseY, new String[] {"\u5356\u51fa", "\u67e5\u770b"}, true, tradeCursor, z);
	}

	void sellEquipment()
	{
		// equipment sells for a quarter of its price
		this.player.gold += DataTable.readValue(DataTable.equipment[equipSelect], 10) / 4;
		showMessage("\u5356\u51fa\u4e86" + DataTable.itemName(DataTable.equipment[equipSelect]), 1);
		// The row is removed after the name is read for the message.
		DataTable.removeItem(equipSelect, DataTable.equipment);
		setScene((byte)37);
		// The cursor steps back one so it still points at an entry.
		equipSelect = (byte)(equipSelect == 0 ? 0 : equipSelect - 1);
	}

	/**
	 * Scenes 37 and 38: the bag equipment list with the sell price of the selected piece and the
	 * current gold.
	 */
	void drawSellList(int baseX, int baseY, int z)
	{
		drawBackgroundImage();
		final int left = 32;
		final int top = 72;
		Painter.drawImage(33, baseX + left, baseY + top, 20, 0, z);
		equipCount = DataTable.countItems(DataTable.equipment);

		if (equipCount != 0)
		{
			// five rows per page
			for (int i = equipSelect / 5 * 5; i < Math.min(equipSelect / 5 * 5 + 5, equipCount); i++)
			{
				// The icon is picked by the kind in equipData for the row's id.
				Painter.drawRegion(34, baseX + left + 15, baseY + top + 32 + 17 + 11 - 8 + i % 5 * 22,
						equipIcons[DataTable.equipData[DataTable.equipment[i][1]][1]], 20, (byte)0, z + 2);
				Painter.drawText(4, DataTable.itemName(DataTable.equipment[i]), baseX + left + 45,
						baseY + top + 32 + 17 + 11 + fontHeight / 2 + i % 5 * 22, 36, 0,
						DataTable.qualityColors[DataTable.equipment[i][1] <= 59 ? DataTable.equipment[i][1] % 4 : 4], z + 2);
			}

			drawButton(baseX + left + 6, baseY + top + 32 + 17 + 11 + equipSelect % 5 * 22, 155, 22, z);
			drawProgressBar(baseX + left + 176 - 10, baseY + top + 32 + 17, 110, equipSelect, equipCount - 1, z + 2);
			// The price shown uses the same quarter-value formula as sellEquipment.
			Painter.drawText(4, "\u5356\u51fa\u4ef7\u683c\uff1a" + DataTable.readValue(DataTable.equipment[equipSelect], 10) / 4,
					baseX + left + 88, baseY + top + 16, 33, 0, 16775337, z);
		}
		else
		{
			Painter.drawText(4, "\u88c5\u5907\u680f\u7a7a", baseX + left + 88, baseY + top + 16, 33, 0, 12301493, z);
		}

		Painter.drawText(4, "\u91d1\u94b1\uff1a" + this.player.gold, baseX + left + 15,
				baseY + top + 176 + 10 + fontHeight / 2, 36, 0, 16775337, z);
		drawPageArrows(0, 1);
	}

	void stockEquipmentShop()
	{
		// Twelve 7-byte rows are rebuilt on each visit, so the random last row is rolled again
		// each time.
		shopEquipment = new byte[12][7];
		// The twelve kinds on offer; row i gets id types[i] * 4, whose remainder mod 4 of 0 gives
		// the lowest quality colour.
		final byte[] types = {0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12};

		for (int i = 0; i < shopEquipment.length; i++)
		{
			shopEquipment[i][0] = 1;

			// the last slot holds a random piece of the better grade
			if (i == shopEquipment.length - 1)
				shopEquipment[i][1] = (byte)(types[this.player.randomUpTo(11)] * 4 + 1);
			else
				shopEquipment[i][1] = (byte)(types[i] * 4);

			// Byte 2 is the average party level when stocked.
			shopEquipment[i][2] = (byte)this.player.averagePartyLevel();
			// Byte 3 is 0, a free socket for hasEmptySlot, while bytes 4 and 5 are -1, so a bought
			// piece has one socket to fill by synthesis.
			shopEquipment[i][3] = 0;
			shopEquipment[i][4] = -1;
			shopEquipment[i][5] = -1;
			shopEquipment[i][6] = 0;
		}
	}

	void drawBuyList(int baseX, int baseY, int z)
	{
		drawBackgroundImage();
		final int left = 32;
		final int top = 72;
		Painter.drawImage(33, baseX + left, baseY + top, 20, 0, z);

		for (int i = buyCursor / 5 * 5; i < Math.min(buyCursor / 5 * 5 + 5, shopEquipment.length); i++)
		{
			Painter.drawRegion(34, baseX + left + 15, baseY + top + 32 + 17 + 11 - 8 + i % 5 * 22,
					equipIcons[DataTable.equipData[shopEquipment[i][1]][1]], 20, (byte)0, z + 2);
			Painter.drawText(4, DataTable.itemName(shopEquipment[i]), baseX + left + 45,
					baseY + top + 32 + 17 + 11 + fontHeight / 2 + i % 5 * 22, 36, 0,
					DataTable.qualityColors[shopEquipment[i][1] <= 59 ? shopEquipment[i][1] % 4 : 4], z + 2);
		}

		drawButton(baseX + left + 6, baseY + top + 32 + 17 + 11 + buyCursor % 5 * 22, 155, 22, z);
		drawProgressBar(baseX + left + 176 - 10, baseY + top + 32 + 17, 110, buyCursor, shopEquipment.length - 1, z + 2);
		Painter.drawText(4, "\u4ef7\u683c\uff1a" + DataTable.readValue(shopEquipment[buyCursor], 10),
				baseX + left + 88, baseY + top + 16, 33, 0, 16775337, z);
		Painter.drawText(4, "\u91d1\u94b1\uff1a" + this.player.gold, baseX + left + 15,
				baseY + top + 176 + 10 + fontHeight / 2, 36, 0, 16775337, z);
		drawPageArrows(0, 1);
	}

	/**
	 * Sets buyItems by average party level: 4 entries up to 15, 6 up to 30, 8 above 30. The last
	 * entry is a random id from 33 upward, with a wider range at higher levels.
	 */
	void stockItemShop()
		{

			// averagePartyLevel is computed again for the second test, so both tests use the party
			// as it is now.
			if (this.player.averagePartyLevel() <= 15)
			{
				this.buyItems = new byte[4][3];
				// The last id is 33 plus a random offset; the wider offset ranges in the later
				// branches give more choice at higher levels.
				final byte[] ids = {0, 4, 58, (byte)(this.player.randomUpTo(4) + 33)};

				for (byte i = 0; i < this.buyItems.length; i++)
				{
					this.buyItems[i][0] = 1;
					this.buyItems[i][1] = ids[i];
					// Row layout {1, id, 1}: byte 1 is the item id used for name, icon and price,
					// and byte 2 is the count drawn in the list.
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
			else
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

	/**
	 * Runs on the confirm key in scene 43. It pays a quarter of the prop's value 5 for each unit,
	 * takes the units off the stack, and returns to the sell list in scene 42.
	 */
	void sellItems()
	{
		// The quarter is taken before multiplying: value 50 pays 12 per unit, 36 for three. An
		// amount of 0 adds nothing.
		this.player.gold += DataTable.propData[DataTable.props[itemCursor][1]][5] / 4 * amount;

		// With amount 0 there is no message and the stack is left alone.
		if (amount != 0)
		{
			showMessage("\u5356\u51fa" + amount + "\u4e2a" + DataTable.itemNames[DataTable.props[itemCursor][1]], 1);
			// amount is capped by maxAmount, which drawSellCountPrompt sets from the stack size,
			// so the count stays at or above 0.
			DataTable.props[itemCursor][2] -= amount;

			if (DataTable.props[itemCursor][2] == 0)
			{
				DataTable.removeItem(itemCursor, DataTable.props);
				// The cursor steps back after removal so it stays on an entry.
				itemCursor = (byte)(itemCursor == 0 ? 0 : itemCursor - 1);
			}
		}

		setScene((byte)42);
	}

	void drawSellCountPrompt(int baseX, int baseY)
	{
		final int left = 32;
		final int top = 128;
		drawFrameBox((short)59, this.player.slotRects, baseX + left, baseY + top, 176, 64, 6238470, 12);
		// maxAmount is set while drawing, capped at 99, so it is only valid after this prompt has
		// been drawn.
		maxAmount = (byte)Math.min(DataTable.props[itemCursor][2], 99);
		Painter.drawText(4, "\u8bf7\u9009\u62e9\u5356\u51fa\u7684\u6570\u91cf", baseX + left + 88, baseY + top + 12, 33, 0, 16775337, 12);
		// The total shown uses the same quarter-per-unit formula as sellItems.
		Painter.drawText(4, "\u5356\u51fa\u4ef7\u683c:" + DataTable.propData[DataTable.props[itemCursor][1]][5] / 4 * amount,
				baseX + left + 88, baseY + top + 32, 33, 0, 16775337, 12);
		Painter.drawText(4, "<" + amount + ">", baseX + left + 88, baseY + top + 52, 33, 0, 16775337, 12);
	}

	byte dialogCursor;
	byte optionCursor;
	byte pageCursor;
	int frameTimer;
	static byte sceneFlag;
	byte scrollOffset;
	short infoOffset;

	/**
	 * Scenes 42 and 43: the bag props with the unit sell price of the selected one, its
	 * description scroller and the current gold.
	 */
	void drawShopList(int startX, int startY, int layer) {

		drawBackgroundImage();
		int offsetX = 32;
		int offsetY = 72;
		Painter.drawImage(42, startX + offsetX, startY + offsetY, 20, 0, 0);
		itemCount = DataTable.countItems(DataTable.props);
		if (itemCount != 0) {
			//每一页4个道具
			for (int row = itemCursor / 4 * 4; row < Math.min(itemCursor / 4 * 4 + 4, itemCount); row++) {
				// 绘制道具图标
				Painter.drawRegion(43, startX + offsetX + 15, startY + offsetY + 32 + 12 + 11 - 8 + row % 4 * 22, iconData[DataTable.propData[DataTable.props[row][1]][2]], 20, 0, layer + 2);
				// 绘制道具名称
				Painter.drawText(4, DataTable.itemNames[DataTable.props[row][1]], startX + offsetX + 84, startY + offsetY + 32 + 12 + 11 + row % 4 * 22, 33, 0, 16777215, layer + 2);
				// 绘制道具数量
				Painter.drawNumber(DataTable.props[row][2], startX + offsetX + 144, startY + offsetY + 32 + 12 + 11 + 4 + row % 4 * 22, ImageBank.digits, 132, 1, layer + 2);

			}

			// The unit price is a quarter of value 5, as in sellItems.
			Painter.drawText(4,
					new StringBuffer().append("卖出价格：").append(DataTable.propData[DataTable.props[itemCursor][1]][5] / 4).toString(),
					startX + offsetX + 88, startY + offsetY + 16, 33, 0, 16775337, layer);
			drawButton(startX + offsetX + 6, startY + offsetY + 32 + 12 + 11 + itemCursor % 4 * 22, 155, 22, layer);//道具框
			drawProgressBar(startX + offsetX + 176 - 10, startY + offsetY + 32 + 12 - 1, 90, itemCursor, itemCount - 1, layer + 2);//边栏
			scrollText(startX + offsetX + 10, startY + offsetY + 160, 8, 3, DataTable.getItemDescription(DataTable.props[itemCursor]));
		} else {
			Painter.drawText(4, "道具栏空", startX + offsetX + 88, startY + offsetY + 16, 33, 0, 12301493, layer);
		}
		Painter.drawText(4, new StringBuffer().append("金钱：").append(player.gold).toString(), startX + offsetX + 15, startY + offsetY + 176 + 10 + fontHeight / 2, 36, 0, 16775337, layer);
		drawPageArrows(0, 1);

	}

	/**
	 * Scenes 40 and 41: the shop's buyItems with the full price of the selected one, its
	 * description scroller and the current gold.
	 */
	void drawShopPanel(int startX, int startY, int layer) {

		drawBackgroundImage();
		int offsetX = 32;
		int offsetY = 72;

		Painter.drawImage(42, startX + offsetX, startY + offsetY, 20, 0, layer);

		for (int i = itemCursor / 4 * 4; i < Math.min(itemCursor / 4 * 4 + 4, buyItems.length); i++) {
			// The icon cell comes from value 2 of the item's propData row.
			Painter.drawRegion(43, startX + offsetX + 15, startY + offsetY + 32 + 12 + 11 - 8 + i % 4 * 22, iconData[DataTable.propData[buyItems[i][1]][2]], 20, 0, layer + 2);
			Painter.drawText(4, DataTable.itemNames[buyItems[i][1]], startX + offsetX + 84, startY + offsetY + 32 + 12 + 11 + i % 4 * 22, 33, 0, 16777215, layer + 2);
			Painter.drawNumber(buyItems[i][2], startX + offsetX + 144, startY + offsetY + 32 + 12 + 11 + 4 + i % 4 * 22, ImageBank.digits, 132, 1, layer + 2);
		}

		// buyItems must be non-empty and itemCursor must index it. Unlike drawShopList,
		// there is no empty branch here.
		Painter.drawText(4, new StringBuffer().append("价格：").append(DataTable.propData[buyItems[itemCursor][1]][5]).toString(), startX + offsetX + 88, startY + offsetY + 16, 33, 0, 16775337, layer);

		drawButton(startX + offsetX + 6, startY + offsetY + 32 + 12 + 11 + itemCursor % 4 * 22, 155, 22, layer);//道具框
		drawProgressBar(startX + offsetX + 176 - 10, startY + offsetY + 32 + 12 - 1, 90, itemCursor, buyItems.length - 1, layer + 2);//边栏
		scrollText(startX + offsetX + 10, startY + offsetY + 160, 8, 3, DataTable.getItemDescription(buyItems[itemCursor]));

		Painter.drawText(4, new StringBuffer().append("金钱：").append(player.gold).toString(), startX + offsetX + 15, startY + offsetY + 176 + 10 + fontHeight / 2, 36, 0, 16775337, layer);
		drawPageArrows(0, 1);
	}

	/**
	 * Scene 41: the buy quantity dialog, drawn over the shop list.
	 */
	void drawQuantityDialog(int startX, int startY) {
		int offsetX = 32;
		int offsetY = 128;
		drawFrameBox((short) 59, player.slotRects, startX + offsetX, startY + offsetY, 176, 64, 6238470, 12);
		// The most that gold can pay for, capped at 99: 1000 gold at price 30 allows 33. The price
		// must be non-zero for this division.
		maxAmount = (byte) Math.min(player.gold / DataTable.propData[buyItems[itemCursor][1]][5], 99);//最大99
		Painter.drawText(4, "请选择购买的数量", startX + offsetX + 88, startY + offsetY + 12, 33, 0, 16775337, 12);
		// The total is the full price times amount.
		Painter.drawText(4, new StringBuffer().append("价格").append(DataTable.propData[buyItems[itemCursor][1]][5] * amount).toString(), startX + offsetX + 88, startY + offsetY + 32, 33, 0, 16775337, 12);
		Painter.drawText(4, new StringBuffer().append("<").append(amount).append(">").toString(), startX + offsetX + 88, startY + offsetY + 52, 33, 0, 16775337, 12);

	}

	void confirmBuy() {
		if (amount > 0) {
			// Gold is not checked here. amount must already be limited to maxAmount so that
			// gold stays non-negative. A count of 0 buys nothing but still returns to state 40.
			player.gold -= DataTable.propData[buyItems[itemCursor][1]][5] * amount;
			DataTable.addStack(new byte[]{1, buyItems[itemCursor][1], amount}, DataTable.props);
			showMessage(new StringBuffer().append("买入").append(amount).append("个").append(DataTable.itemNames[buyItems[itemCursor][1]]).toString(), 1);
		}
		setScene((byte) 40);
	}

	/**
	 * HP and MP bars 44 px wide over black, with numbers and labels, for one hero.
	 */
	void drawStatBars(Hero h, int startX, int y, int depth) {
		final int BAR_W = 44;
		final int BAR_H = 2;

		// Each bar fills hp * 44 / maxHp px from the right end: 30 of 120 HP fills 11 px starting
		// 33 px in. The maxima must be non-zero.
		int hp = h.hp, hpMax = h.maxHp, mp = h.mp, mpMax = h.maxMp;

		// 血条底
		Painter.drawRect(1, startX, y, BAR_W, BAR_H, true, 20, 0, depth);
		// 血条内容
		Painter.drawRect(1, startX + (BAR_W - hp * BAR_W / hpMax), y, hp * BAR_W / hpMax, BAR_H, true, 20, 16725269, depth + 1);
		// 血条标识
		Painter.drawRegion(40, startX + 20, y - 1, 40, 0, 4, 6, 36, 0, depth);

		// 魔法条底
		Painter.drawRect(1, startX, y + 10, BAR_W, BAR_H, true, 20, 0, depth);
		// 魔法条内容
		Painter.drawRect(1, startX + (BAR_W - mp * BAR_W / mpMax), y + 10, mp * BAR_W / mpMax, BAR_H, true, 20, 35524, depth + 1);
		// 魔法条标识
		Painter.drawRegion(40, startX + 20, y + 9, 40, 6, 4, 6, 36, 0, depth);

		// 血量与最大血量
		Painter.drawNumber(hp, startX + 15, y - 1, ImageBank.barDigits[0], 40, 1, depth);
		// HP and its maximum are drawn with the first bar digit strip, MP with the second.
		Painter.drawNumber(hpMax, startX + 40, y - 1, ImageBank.barDigits[0], 40, 1, depth);

		// 魔法值与最大魔法值
		Painter.drawNumber(mp, startX + 15, y + 9, ImageBank.barDigits[1], 40, 1, depth);
		Painter.drawNumber(mpMax, startX + 40, y + 9, ImageBank.barDigits[1], 40, 1, depth);
	}

	/**
	 * Level, experience still needed, attack, defense, speed, dodge and crit rate next to the hero
	 * card.
	 */
	void drawHeroStats(Hero h, int startX, int startY) {
		drawHeroCard(h, startX + 9, startY + 32, 1);
		Painter.drawRegion(101, startX + 59, startY + 16, ImageBank.labelFrames[0], 36, 0, 1);
		Painter.drawNumber(h.level, startX + 100, startY + 14, ImageBank.digits, 132, 1, 1);
		Painter.drawRegion(101, startX + 114, startY + 16, ImageBank.labelFrames[1], 36, 0, 1);
		// Below level 60 the gap to the next level is shown; at 60 a dash is drawn instead.
		if (h.level != 60) {
			Painter.drawNumber(h.nextLevelExp - h.exp, startX + 155, startY + 14, ImageBank.digits, 132, 1, 1);
		} else {
			// 60级时不显示升级所需经验
			Painter.drawText(4, "--", startX + 145, startY + 9, 33, 0, 16777215, 1);
		}

		Painter.drawRegion(101, startX + 59, startY + 31, ImageBank.labelFrames[2], 36, 0, 1);
		Painter.drawNumber(h.attack, startX + 100, startY + 28, ImageBank.digits, 132, 1, 1);
		Painter.drawRegion(101, startX + 114, startY + 31, ImageBank.labelFrames[3], 36, 0, 1);
		Painter.drawNumber(h.defense, startX + 155, startY + 28, ImageBank.digits, 132, 1, 1);

		Painter.drawRegion(101, startX + 59, startY + 46, ImageBank.labelFrames[4], 36, 0, 1);
		Painter.drawNumber(h.speed, startX + 88, startY + 44, ImageBank.digits, 132, 1, 1);
		Painter.drawRegion(101, startX + 95, startY + 46, ImageBank.labelFrames[5], 36, 0, 1);
		Painter.drawNumber(h.dodge, startX + 123, startY + 44, ImageBank.digits, 132, 1, 1);
		Painter.drawRegion(101, startX + 132, startY + 46, ImageBank.labelFrames[6], 36, 0, 1);
		Painter.drawNumber(h.critRate, startX + 161, startY + 44, ImageBank.digits, 132, 1, 1);

	}

	/**
	 * Three tab images 25 px apart, with the highlight on tabIndex.
	 */
	void drawTabs(int startX, int startY) {
		for (int i = 0; i < 3; i++) {
			Painter.drawRegion(51, startX + 4, startY + 20 + i * 25, i * 25, 0, 25, 13, 20, 0, 2);
		}
		// The highlight is centred 26 px down, on the middle of the tab at tabIndex.
		drawButton(startX + 3, startY + 26 + tabIndex * 25, 26, 18, 1);
	}

	/**
	 * The six equipment slots of a hero, each row 20 px apart with its label, icon and name.
	 */
	void drawEquipSlots(Hero h, int startX, int startY) {
		for (int i = 0; i < 6; i++) {
			Painter.drawRegion(101, startX + 6, startY + 20 + i * 20, ImageBank.labelFrames[i + 7], 36, 0, 3);
		}
		for (int i = 0; i < 6; i++) {
			// A slot is empty when its first byte is 0; unequipping in scene 52 clears that byte.
			if (h.equipment[i][0] != 0) {
				Painter.drawRegion(34, startX + 22, startY + 14 - 8 + i * 20, equipIcons[DataTable.readValue(h.equipment[i], 0)], 20, 0, 3);
				Painter.drawText(4, DataTable.itemName(h.equipment[i]), startX + 82, startY + 14 + i * 20, 33, 0, DataTable.qualityColors[h.equipment[i][1] <= 59 ? h.equipment[i][1] % 4 : 4], 3);
			} else {
				Painter.drawText(4, "没有装备", startX + 82, startY + 14 + i * 20, 33, 0, 12301493, 3);
			}
		}
	}

	/**
	 * Scene 52: equip, inspect and unequip options with actionIndex as cursor.
	 */
	void drawEquipMenu(int startX, int startY) {
		drawOptionMenu(startX, startY, new String[]{"装备", "查看", "卸下"}, true, actionIndex, 12);
	}

	/**
	 * Scene 51: the highlight rows line up with drawEquipSlots, whose rows sit 14 px below y + 120
	 * plus 20 px per slot.
	 */
	private void drawSelectionBar(int startX, int startY) {
		drawButton(startX + 32 + 32 + 3, startY + 72 + 48 + 4 + 10 + actionTarget * 20, 138, 20, 2);
	}

	/**
	 * Scenes 25, 51 and 52: the hero panel with stats, tabs, equipment slots and gold for the
	 * given hero.
	 */
	private void drawHeroPanel(Hero h, int startX, int startY) {
		drawBackgroundImage();
		int baseX = startX + 32, baseY = startY + 72;
		Painter.drawImage(50, baseX, baseY, 20, 0, 0);
		drawHeroStats(h, baseX, baseY);
		drawTabs(baseX, baseY + 48);
		drawEquipSlots(h, baseX + 32, baseY + 48);
		Painter.drawText(4, new StringBuffer().append("金钱：").append(player.gold).toString(), baseX + 15, baseY + 176 + 10 + fontHeight / 2, 36, 0, 16775337, 2);

		drawPageArrows(0, 1);
	}

	// 从右向左滚动的文字
	public void drawScrollText(Graphics g, String text, int time, int len, int x, int w, int y, int textX) {
		// loopFrames is the loop length in frames. For example, a 5-char string with w 100 and time 2
		// gives (100+100+10)/2 = 105 frames before the text restarts at x 240.
		short loopFrames = (short) ((text.length() * 20 + w + 10) / time);
		// The text starts at the right edge and moves left by time px per frame.
		g.drawString(text, SCREEN_WIDTH - scrollFrame * time, y / 2 + fontHeight / 2, 36);
		scrollFrame++;
		if (scrollFrame >= loopFrames) {
			scrollFrame = 0;
		}
		scrollFrame = (short) Math.min(scrollFrame, loopFrames);
		scrollFrame = (short) Math.max(scrollFrame, 0);
	}

	/**
	 * Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the y given is the bottom edge; passing
	 * startY + h / 2 centres the highlight vertically on startY.
	 */
	public void drawButton(int startX, int startY, int w, int h, int depth) {
		Painter.drawRect(1, startX, startY + h / 2, w, h, true, 36, 0x4C1400, depth);
		Painter.drawRect(1, startX, startY + h / 2, w, h, false, 36, 0, depth);
	}

	/**
	 * Border and 2 px corner squares in a colour that steps through borderColors with
	 * blinkCounter.
	 */
	public void drawFrame(int x, int y, int width, int height, int depth) {
		Painter.drawRect(1, x, y, width, height, false, 20, borderColors[blinkCounter % 5], depth);
		Painter.drawRect(1, x, y, 2, 2, true, 20, borderColors[blinkCounter % 5], depth);//四角
		Painter.drawRect(1, x + width - 2, y, 2, 2, true, 20, borderColors[blinkCounter % 5], depth);
		Painter.drawRect(1, x, y + height - 2, 2, 2, true, 20, borderColors[blinkCounter % 5], depth);
		Painter.drawRect(1, x + width - 2, y + height - 2, 2, 2, true, 20, borderColors[blinkCounter % 5], depth);
	}

	/**
	 * Stat bars with the hero portrait over them; the portrait row in image 100 is 19 * kind px
	 * down.
	 */
	public void drawHeroCard(Hero h, int startX, int startY, int depth) {
		drawStatBars(h, startX, startY, depth);
		// 头像
		Painter.drawRegion(100, startX + 2, startY - 9, 0, 19 * h.kind, 40, 19, 36, 0, depth);
	}

	/**
	 * Scene 27: option 0 is red when selectionUsable is false. In that scene drawEquipPanel runs
	 * first in the same paint, so the flag says whether the hero can wear the selected piece.
	 */
	void drawDiscardMenu(int startX, int startY) {
		drawOptionMenu(startX, startY, new String[]{"装备", "查看", "丢弃"}, selectionUsable, itemIndex, 12);
	}

	/**
	 * Scene 28: the lines DataTable.showInfo filled in, each in its own colour, in a box centred
	 * on the screen.
	 */
	void drawInfoPanel(int startX, int startY) {

		byte length = (byte) DataTable.infoLines.length;
		int baseX = startX + 32;
		// Six lines give a height of 120 / 16 * 16 + 16 = 128, so top = (320 - 128) / 2 = 96.
		short top = (short) ((SCREEN_HEIGHT - (length * 20 / 16 * 16 + 16)) / 2);
		drawFrameBox((short) 59, player.slotRects, baseX, startY + top, 176, length * 20 / 16 * 16 + 16, 6238470, 2);

		for (int i = 0; i < length; i++) {
			Painter.drawText(4, DataTable.infoLines[i], baseX + 4, startY + top + (length * 20 / 16 * 16 + 16 - length * 20) / 2 + 10 + fontHeight / 2 + i * 20, 36, 0, DataTable.infoColors[i], 2);
		}
	}

	/**
	 * Fills at once on g. Entries queued through Painter are drawn afterwards by renderSprites at
	 * the end of paint.
	 */
	public void fillBackground(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * Scene 11: a saving message for ten frames, with the save written during them.
	 */
	public void drawSaving(int x, int y) {
		drawFrameBox((short) 59, player.slotRects, x + 32, y + 144, 176, 32, 6238470, 9000);
		Painter.drawText(4, "正在保存游戏", TileMap.cameraX + 120, TileMap.cameraY + 160, 33, 0, 16777215, 9000);
		// The save is written on frame 2, after the message has been shown. Any failure is
		// swallowed, so the scene still returns to the game menu.
		if (animFrame == 2) {
			try {
				saveGame();
			} catch (Exception e) {
			}
		}

		// After ten frames it returns to the game menu, scene 3, with its cursor back on the first
		// entry.
		if ((++animFrame) >= 10) {
			setScene((byte) 3);
		}
	}

	/**
	 * Scene 18: closing lines for 20 frames, then scene 21 returns to the title. Clearing
	 * player.loaded stops later dialogs and wipes from routing back here.
	 */
	private void showEnding() {
		TileMap.setCameraOrigin(0, 0);
		drawBackgroundImage();
		String lines[] = {"全剧终", "辛苦了", "感谢使用！"};
		for (int i = 0; i < lines.length; i++) {
			Painter.drawText(4, lines[i], 120, 130 + i * 20, 33, 0, 16777215, 20);
		}
		if ((++animFrame) >= 20) {
			setScene((byte) (21));
			player.loaded = false;
		}
	}

	/**
	 * Intro animation: image 47 slides left, a three-frame logo plays, and a blinking prompt
	 * follows.
	 */
	private void drawIntro(Graphics g, int step) {
		fillBackground(g, 0);
		// The background moves 4 px per step until it has moved 102 px: step 10 gives 40 px.
		Painter.drawImage(47, TileMap.cameraX - Math.min(animStep * 4, 102), TileMap.cameraY, 20, 0, 0);

		// From step 30 the logo steps through images 44, 45 and 46, staying on 46 from step 32.
		if (animStep >= 30) {
			int frame = Math.min(animStep - 30, 2);
			short[] imageIds = {44, 45, 46};
			byte[][] offset = {{36, 13}, {41, 18}, {41, 17}};
			Painter.drawImage(imageIds[frame], TileMap.cameraX + offset[frame][0], TileMap.cameraY + offset[frame][1], 20, 0, 0);
		}
		// The prompt shows from step 40 on two of every three frames, and is hidden on the title
		// screen, which reuses this method.
		if (animStep >= 40 && blinkCounter % 3 != 0 && currentScene != 2) {
			Painter.drawText(4, "按任意键继续", 120, 160, 33, 16777215, 2);
		}
		// The next step comes from the step argument. At 100 it drops back to 50, which keeps it at or above
		// 40 so the prompt stays visible.
		animStep = animStep == 100 ? 50 : step + 1;
	}

	/**
	 * Fills the screen with black squares centred on 16 px cells; larger shrink values give
	 * smaller squares.
	 */
	public void drawFadeTiles(int shrink, int depth) {
		//整屏铺满黑色方块，trans3越大方块越小
		final int TILE_SIZE = 16; // 每个方块的边长
		// The one extra column and row cover the edges: 16 x 21 tiles. shrink 0 gives full 16 px
		// tiles, and shrink 8 or more gives size 0.
		final int width = SCREEN_WIDTH / TILE_SIZE + 1;
		final int height = SCREEN_HEIGHT / TILE_SIZE + 1;

		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				// 以左下角为锚点，方块居中于格子中心
				Painter.drawRect(1, TILE_SIZE / 2 + col * TILE_SIZE - Math.max(TILE_SIZE / 2 - shrink, 0), TILE_SIZE / 2 + row * TILE_SIZE + Math.max(TILE_SIZE / 2 - shrink, 0), Math.max(TILE_SIZE - shrink * 2, 0), Math.max(TILE_SIZE - shrink * 2, 0), true, 36, 0, depth);
			}
		}
	}

	/**
	 * Timed scenes: the two splash screens and the loading scene, which move on by calling
	 * keyPressed themselves.
	 */
	private void drawState(Graphics g, int scene) {

		switch (scene) {
			case -3:
				fillBackground(g, 0xFFFFFF);
				// The first 19 frames show the splash image; after that a synthetic KEY_0 press
				// makes keyPressed move to the next scene, unless a banner is up.
				if (++animFrame < 20) {
					g.drawImage(Painter.getImage(49), SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
					break;
				}
				keyPressed(KEY_0);
				break;
			case -2:
				fillBackground(g, 0xFFFFFF);
				if (++animFrame < 20) {
					g.drawImage(Painter.getImage(105), SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
					break;
				}
				keyPressed(KEY_0);
				break;
			case -1://游戏logo
				if (++animFrame < 20) {
					fillBackground(g, 0xFFFFFF);
					g.drawImage(Painter.getImage(105), SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
					break;
				}
				keyPressed(KEY_0);
				break;
			case 20:
				// stage is set to 1 at frame 1 so it has a value if no saved record is found at
				// frame 2.
				if (animFrame == 1) {
					player.stage = 1;
				}
				if (animFrame == 2) {
					// These calls get the intro images ready before scene 0 draws them.
					Painter.getImage(47);
					Painter.getImage(44);
					Painter.getImage(45);
					Painter.getImage(46);
					// The result is not used; with no readable record saveExists keeps its value,
					// false at start-up, and the title's first option starts a fresh game.
					loadGame();
				}

				// Loading text for 14 frames, then a synthetic key press; scene 20 accepts keys
				// from frame 5, so it moves to the intro.
				if (++animFrame < 15) {
					fillBackground(g, 0);
					Painter.drawText(4, "加载中", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 10);
					break;
				}
				keyPressed(KEY_0);
				break;
			default:
				break;
		}
	}

   @Override
   protected void paint(Graphics g) {
      g.setFont(font);
      // Advanced before anything is drawn, so all blinking in this frame uses the same value.
      blinkCounter++;
      // The banner is queued before the scene; its Painter entries use depth 9999, so the depth
      // sort still puts it over the scene.
      if (bannerShown)
         drawMessage(g);
      switch (currentScene) {
         case -3:
            drawState(g, -3);
            break;
         case -2:
            drawState(g, -2);
            break;
         case -1:
            drawState(g, -1);
            break;
         case 0:
            fillBackground(g, 0);
            // animStep is passed back in, so the intro moves forward one step per frame.
            drawIntro(g, animStep);
            break;
         case 1:
            fillBackground(g, 0);
            drawLoadingScreen(g);
            break;
         case 2:
            fillBackground(g, 0);
            drawTitleMenu(g);
            break;
         case 3:
            player.drawScene(g);
            drawGameMenu(g, TileMap.cameraX, TileMap.cameraY);
            break;
         case 4:
            fillBackground(g, 0);
            drawSoundSettings(g);
            break;
         case 5:
            fillBackground(g, 0);
            drawHelpPage(g);
            break;
         case 6:
            fillBackground(g, 0);
            drawAboutPage(g);
            break;
         case 7:
            // The field state is updated before it is drawn.
            player.updateFrame();
            player.drawScene(g);
            // Switches to the pause screen by writing currentScene directly, so animFrame and
            // previousScene keep their values.
            if (pauseRequested)
               currentScene = 9;
            break;
         case 8:
            fillBackground(g, 0);
            drawGameOver(TileMap.cameraX, TileMap.cameraY);
            break;
         case 9:
            // paused screen
            Painter.drawText(4, "暂 停", TileMap.cameraX + 120, TileMap.cameraY + 160, 33,
                  blinkCounter % 3 == 0 ? 16711680 : 16777215, 9999);
            Painter.drawText(4, "返回", TileMap.cameraX + SCREEN_WIDTH - 40, TileMap.cameraY + SCREEN_HEIGHT - 2, 36,
                  blinkCounter % 3 == 0 ? 16711680 : 16777215, 9999);
            // Cleared each frame the pause screen shows.
            pauseRequested = false;
            break;
         case 10:
            player.drawScene(g);
            // The dialog box's bottom edge sits at the bottom of the screen.
            drawDialog(g, TileMap.cameraX, TileMap.cameraY + SCREEN_HEIGHT);
            break;
         case 11:
            drawSaving(TileMap.cameraX, TileMap.cameraY);
            break;
         case 12:
            drawSoundPrompt(g);
            break;
         case 13:
            drawNewGameConfirm(g);
            break;
         case 14:
            player.drawScene(g);
            // Scene 14 resets the NPCs on every frame of the outgoing wipe.
            player.resetNpcs();
            drawTransitionOut(g);
            break;
         case 15:
            drawTransitionIn(g);
            break;
         case 16:
            // Scene 16 lasts one frame: it switches to scene 7 and starts the speech bubble.
            enterPlayState(g);
            player.drawScene(g);
            break;
         case 18:
            fillBackground(g, 0);
            showEnding();
            break;
         case 19:
            fillBackground(g, 0);
            drawExiting(g);
            break;
         case 20:
            drawState(g, 20);
            break;
         case 21:
            fillBackground(g, 0);
            drawReturnMenu(TileMap.cameraX, TileMap.cameraY);
            break;
         case 22:
            // The battle is updated before it is drawn.
            player.updateBattle();
            player.drawBattle(g);
            break;
         case 23:
            player.drawScene(g);
            drawLoadingTransition(g);
            break;
         case 24:
            player.drawBattle(g);
            drawDialog(g, TileMap.cameraX, TileMap.cameraY + SCREEN_HEIGHT);
            break;
         case 25:
            drawHeroPanel(player.party[player.partyIndices[player.selectedRole]], TileMap.cameraX,
                  TileMap.cameraY);
            break;
         case 26:
            drawEquipPanel(g, TileMap.cameraX, TileMap.cameraY,
                  player.party[player.partyIndices[player.selectedRole]]);
            break;
         case 27:
            drawEquipPanel(g, TileMap.cameraX, TileMap.cameraY,
                  player.party[player.partyIndices[player.selectedRole]]);
            // The option menu is drawn after the panel, so it sees the selectionUsable value the
            // panel just set.
            drawDiscardMenu(TileMap.cameraX, TileMap.cameraY);
            break;
         case 28:
            drawInfoPanel(TileMap.cameraX, TileMap.cameraY);
            break;
         case 29:
            drawDiscardPrompt(TileMap.cameraX, TileMap.cameraY);
            break;
         case 30:
            drawItemPanel(TileMap.cameraX, TileMap.cameraY,
                  player.party[player.partyIndices[player.selectedRole]]);
            break;
         case 31:
            drawBackgroundImage();
            drawSkillPanel(player.party[player.partyIndices[player.selectedRole]], TileMap.cameraX,
                  TileMap.cameraY, 1);
            break;
         case 34:
            player.drawScene(g);
            drawBlacksmithMenu(TileMap.cameraX, TileMap.cameraY, 5000);
            break;
         case 35:
            drawBuyList(TileMap.cameraX, TileMap.cameraY, 2);
            break;
         case 36:
            drawBuyList(TileMap.cameraX, TileMap.cameraY, 2);
            drawBuyMenu(TileMap.cameraX, TileMap.cameraY, 10);
            break;
         case 37:
            drawSellList(TileMap.cameraX, TileMap.cameraY, 2);
            break;
         case 38:
            drawSellList(TileMap.cameraX, TileMap.cameraY, 2);
            drawSellMenu(TileMap.cameraX, TileMap.cameraY, 10);
            break;
         case 39:
            player.drawScene(g);
            drawShopMenu(TileMap.cameraX, TileMap.cameraY, 5000);
            break;
         case 40:
            drawShopPanel(TileMap.cameraX, TileMap.cameraY, 2);
            break;
         case 41:
            drawShopPanel(TileMap.cameraX, TileMap.cameraY, 2);
            drawQuantityDialog(TileMap.cameraX, TileMap.cameraY);
            break;
         case 42:
            drawShopList(TileMap.cameraX, TileMap.cameraY, 2);
            break;
         case 43:
            drawShopList(TileMap.cameraX, TileMap.cameraY, 2);
            drawSellCountPrompt(TileMap.cameraX, TileMap.cameraY);
            break;
         case 44:
            player.drawScene(g);
            break;
         case 48:
            drawInnPrompt(TileMap.cameraX, TileMap.cameraY);
            break;
         case 49:
            drawRestAnimation();
            break;
         case 51:
            drawHeroPanel(player.party[player.partyIndices[player.selectedRole]], TileMap.cameraX,
                  TileMap.cameraY);
            drawSelectionBar(TileMap.cameraX, TileMap.cameraY);
            break;
         case 52:
            drawHeroPanel(player.party[player.partyIndices[player.selectedRole]], TileMap.cameraX,
                  TileMap.cameraY);
            drawEquipMenu(TileMap.cameraX, TileMap.cameraY);
            break;
         case 53:
            drawOptionsMenu(TileMap.cameraX, TileMap.cameraY + SCREEN_HEIGHT);
            break;
         case 54:
            player.drawScene(g);
            drawTransition();
            break;
         case 55:
            drawCheatMenu(TileMap.cameraX, TileMap.cameraY);
            break;
         case 60:
            drawEquipList(TileMap.cameraX, TileMap.cameraY);
            break;
         case 61:
            drawItemList(TileMap.cameraX, TileMap.cameraY);
            break;
         case 62:
            drawFeeSelect(TileMap.cameraX, TileMap.cameraY);
            break;
         case 63:
            drawStoryScroll(TileMap.cameraX, TileMap.cameraY);
            break;
         case 64:
            drawCostDialog(TileMap.cameraX, TileMap.cameraY, 2);
            break;
         case 65:
            drawTaskPanel(TileMap.cameraX, TileMap.cameraY);
            break;
         default:
            break;
      }
      // Draws everything queued through Painter during this frame, sorted by depth.
      renderSprites(g);
   }

   private void enterPlayState(Graphics graphics) {
      setScene((byte) 7);
      // The bubble restarts from its first frame on entering the field.
      this.player.bubbleFrame = 0;
      this.player.showBubble = true;
   }

   /**
    * Scene 8: failure message and a blinking prompt; any key goes to scene 21.
    */
   private void drawGameOver(int x, int y) {
      this.drawBackgroundImage();
      int boxX = 80;
      int boxY = 148;
      this.drawFrame(x + boxX, y + boxY, 80, 24, true, 7955016, 1);
      Painter.drawText(4, "游戏失败", x + 120, y + boxY + 12, 33, 0, 16777215, 2);
      Painter.drawText(4, "按任意键回主菜单", x + 120, y + SCREEN_HEIGHT - 30, 33, 0, GameCanvas.blinkCounter % 3 == 0 ? 16777215 : 12301493, 2);
   }

   /**
    * Scene 1: drives loading through player.advanceState, draws a tip and a progress bar, and
    * starts the outgoing wipe when loading is done.
    */
   private void drawLoadingScreen(Graphics graphics) {
      // On completion the wipe of scene 14 starts, with the camera clamped around the current NPC.
      if (this.player.advanceState()) {
         setScene((byte) 14);
         TileMap.cameraX = this.player.mapView.clampCameraX(this.player.npcs[this.player.currentNpc].x + 8);
         TileMap.cameraY = this.player.mapView.clampCameraY(this.player.npcs[this.player.currentNpc].y - 8);
      } else {
         TileMap.setCameraOrigin(0, 0);
         // A tip is picked when the loader reaches step 1 and drawn on later steps.
         if (this.player.stateStep != 1) {
            String[] tipLines = this.splitText(this.loadingTip);
            for (int i = 0; i < tipLines.length; i++) {
               Painter.drawText(4, tipLines[i], 120, 80 + i * 20, 33, 0, 16777215, 3);
            }
         } else {
            // randomUpTo(length - 1) must give an index from 0 to 7 for the eight tips.
            this.loadingTip = this.loadingTips[this.player.randomUpTo(this.loadingTips.length - 1)];
         }
         Painter.drawRegion(48, 41, 250, 0, 0, 79, 22, 20, 0, 3);
         Painter.drawRegion(48, 120, 250, 0, 0, 79, 22, 20, 1, 3);
         // The bar fills stateStep * 134 / 40 px: step 20 fills 67 px and step 40 the full 134.
         Painter.drawRect(1, 53, 255, this.player.stateStep * 134 / 40, 12, true, 20, 16711680, 3);
      }
   }

   public void onHidden() {
   }

   /**
    * Scene 53: a 64 px tall choice box whose bottom edge is at y, usually the bottom of the
    * screen.
    */
   public void drawOptionsMenu(int x, int y) {
      this.drawFrameBox((short) 59, this.player.slotRects, x, y - 64, SCREEN_WIDTH, 64, 6238470, 5000);
      // The highlight bar follows choiceIndex at 20 px per row. The matching line is also drawn in
      // the highlight colour.
      this.drawButton(x + 4, y - 64 + 12 + GameCanvas.choiceIndex * 20, 232, 18, 5000);
      for (int i = 0; i < GameCanvas.dialogLines.length; i++) {
         Painter.drawText(4, GameCanvas.dialogLines[i], x + 10, y - 64 + 12 + i * 20 + GameCanvas.fontHeight / 2, 36, i == GameCanvas.choiceIndex ? 16775337 : 16777215, 5000);
      }
   }

   /**
    * The dialog frame, 64 px tall with its bottom edge at y.
    */
   void drawPanel(int x, int y) {
      this.drawFrameBox((short) 58, this.player.slotRects, x, y - 64, SCREEN_WIDTH, 64, 8405270, 5000);
   }

   /**
    * Scenes 10 and 24: a two-line window over dialogBody with scroll markers. Once fire has set
    * dialogPending, the next frame leaves the dialog.
    */
   private void drawDialog(Graphics graphics, int x, int y) {
      GameCanvas.dialogTextColor = 16777215;
      if (!GameCanvas.dialogPending) {
         this.drawPanel(x, y);
         // The literal text "null" hides the title line.
         if (!GameCanvas.dialogTitle.equals("null")) {
            Painter.drawText(4, GameCanvas.dialogTitle, x + 12, y - 53 + GameCanvas.fontHeight / 2, 36, 0, 16307739, 5001);
         }
         int length = GameCanvas.dialogBody.length();
         // Ceiling of length / charsPerLine: 25 characters at 11 per line give 3 lines.
         dialogLineCount = (byte) (length / GameCanvas.charsPerLine + (length % GameCanvas.charsPerLine == 0 ? 0 : 1));
         // dialogTopLine is the first visible line, and at most two lines show at once. Line n covers
         // characters n*charsPerLine up to the next boundary, and the last line is cut at the body
         // length.
         for (int line = GameCanvas.dialogTopLine; line < Math.min(dialogLineCount, GameCanvas.dialogTopLine + 2); ++line) {
            GameCanvas.dialogBody.substring(line * GameCanvas.charsPerLine, Math.min(length, line * GameCanvas.charsPerLine + GameCanvas.charsPerLine));
            Painter.drawText(4, GameCanvas.dialogBody
                  .substring(line * GameCanvas.charsPerLine, Math.min(length, line * GameCanvas.charsPerLine + GameCanvas.charsPerLine)), x + 12, y - 33
                  + (line - GameCanvas.dialogTopLine) * 20 + GameCanvas.fontHeight / 2, 36, 0, GameCanvas.dialogTextColor, 5001);
         }
         // The lowest scroll position is dialogLineCount - 2, or 0 for short text. The down marker shows
         // until the view reaches it, and the up marker shows once the view has left line 0.
         if (GameCanvas.dialogTopLine != Math.max(0, dialogLineCount - 2)) {
            Painter.drawRegion(56, x + TileMap.screenWidth - 12, y - (GameCanvas.blinkCounter % 2 == 0 ? 5 : 4), 0, 0, 8, 6, 36, 2, 5001);
         }
         if (GameCanvas.dialogTopLine != 0) {
            Painter.drawRegion(56, x + TileMap.screenWidth - 12, y - (GameCanvas.blinkCounter % 2 == 0 ? 41 : 42), 0, 0, 8, 6, 36, 0, 5001);
         }
      } else {
         // With player.loaded set the dialog leads to the title screen; otherwise scene 10 returns
         // to the field, scene 7, and scene 24 to the battle, scene 22.
         if (this.player.loaded) {
            setScene((byte) 2);
            this.player.loaded = false;
         } else {
            setScene(GameCanvas.currentScene == 10 ? (byte) 7 : (byte) 22);
         }
         GameCanvas.dialogPending = false;
      }
      // animFrame climbs to 11 and then falls back to 5.
      GameCanvas.animFrame = GameCanvas.animFrame > 10 ? 5 : GameCanvas.animFrame + 1;
   }

   /**
    * This wipe draws a grid of black squares that grow from each cell centre, 2*animFrame wide.
    * With wipeCellSize 20, frame 8 draws 16 px squares in 20 px cells. wipeCellSize must be non-zero.
    */
   private void drawTransitionIn(Graphics graphics) {
      if (GameCanvas.animFrame <= 8) {
         // The +1 covers a partial last row or column. With wipeCellSize 20 that is 17 rows and 13
         // columns.
         for (int i = 0; i < SCREEN_HEIGHT / this.wipeCellSize + 1; i++) {
            for (int j = 0; j < SCREEN_WIDTH / this.wipeCellSize + 1; j++) {
               Painter.drawRect(1, TileMap.cameraX + j * this.wipeCellSize + this.wipeCellSize / 2 - GameCanvas.animFrame, TileMap.cameraY + i * this.wipeCellSize + this.wipeCellSize / 2 - GameCanvas.animFrame, GameCanvas.animFrame * 2, GameCanvas.animFrame * 2, true, 20, 0, 9999);
            }
         }
      } else {
         Painter.drawRect(1, TileMap.cameraX, TileMap.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 9999);
         // Once covered, the scene goes to the ending if player.loaded is set, to game over if the
         // party is dead and cannot escape, and to loading otherwise.
         if (this.player.loaded) {
            setScene((byte) 18);
         } else if (this.player.allPartyDead() && !this.player.isCanEscape) {
            // The game-over path returns early, so it adds to animFrame here rather than at the
            // end.
            setScene((byte) 8);
            GameCanvas.animFrame += 1;
            return;
         } else {
            if (this.player.isCanEscape) {
               this.doNothing();
            }
            setScene((byte) 1);
         }
      }
      GameCanvas.animFrame += 1;
   }

   /**
    * Scene 23: a pulse over the current NPC for frames 0 to 8, closing arcs for frames 9 to 19,
    * then a black wait screen before the battle starts.
    */
   private void drawLoadingTransition(Graphics graphics) {
      if (GameCanvas.animFrame <= 8) {
         this.player.drawPulse(this.player.npcs[this.player.currentNpc].x + 8, this.player.npcs[this.player.currentNpc].y - 45);
      }
      if (GameCanvas.animFrame >= 9 && GameCanvas.animFrame <= 19) {
         for (int i = 0; i < 4; i++) {
            // Four quarter arcs each sweep (animFrame - 9) * 9 degrees, closing into a disc at
            // frame 19.
            Painter.drawArc(2, TileMap.cameraX - 200 + 120, TileMap.cameraY - 200 + 160, 400, 400, 90 * i, (GameCanvas.animFrame - 9) * 9, true, 20, 0, 9999);
         }
      }
      if (GameCanvas.animFrame >= 19) {
         Painter.drawRect(1, TileMap.cameraX, TileMap.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 9999);
         Painter.drawText(4, "请稍侯", TileMap.cameraX + 120, TileMap.cameraY + SCREEN_HEIGHT - 30, 0x20 | 0x1, 0, 16777215, 9999);
         // At frame 20 enemies are planned if there is no plan yet, the battle starts and scene 22
         // takes over.
         if (GameCanvas.animFrame == 20) {
            if (this.player.enemyPlan == null) {
               this.player.planEnemies();
            }
            this.player.startBattle();
            setScene((byte) 22);
            // The return skips the increment; setScene has already zeroed animFrame.
            return;
         }
      }
      GameCanvas.animFrame += 1;
   }

   /**
    * This is the reverse wipe: each square starts wipeCellSize wide and shrinks by 2 px per frame
    * around its cell. With wipeCellSize 20, frame 8 leaves 4 px squares. An wipeCellSize below 16 gives
    * negative sizes by frame 8.
    */
   private void drawTransitionOut(Graphics graphics) {
      if (GameCanvas.animFrame <= 8) {
         for (int i = 0; i < SCREEN_HEIGHT / this.wipeCellSize + 1; i++) {
            for (int j = 0; j < SCREEN_WIDTH / this.wipeCellSize + 1; j++) {
               Painter.drawRect(1, TileMap.cameraX + j * this.wipeCellSize + GameCanvas.animFrame, TileMap.cameraY + i * this.wipeCellSize + GameCanvas.animFrame, this.wipeCellSize - GameCanvas.animFrame * 2, this.wipeCellSize - GameCanvas.animFrame * 2, true, 20, 0, 9999);
            }
         }
      } else {
         // After frame 8 scene 16 starts the field and the loader step is reset for the next load.
         setScene((byte) 16);
         this.player.stateStep = 0;
      }
      GameCanvas.animFrame += 1;
   }

   /**
    * Draws the credit lines scrolling up inside the band from y 31 to 185, one pixel per frame.
    */
   private void drawScrollingCredits(Graphics graphics) {
      fillBackground(graphics, 0);
      for (int i = 0; i < creditsLines.length; i++) {
         // Line n sits at 200 + n * 17 - creditsOffset and is drawn only inside the visible band.
         if (200 + i * 17 - this.creditsOffset > 30 && 200 + i * 17 - this.creditsOffset <= 185) {
            Painter.drawText(4, creditsLines[i], 120, 200 + i * 17 - this.creditsOffset, 0x10 | 0x1, 16777215, 16711680, 50);
         }
      }
      fillBackground(graphics, 0);
      this.creditsOffset++;
      // The offset wraps after the last line has passed: two lines wrap at 2 * 17 + 200 = 234.
      if (this.creditsOffset >= creditsLines.length * 17 + 200) {
         this.creditsOffset = 0;
      }
   }

   /**
    * Scene 6: the about text, paged 13 lines at a time.
    */
   private void drawAboutPage(Graphics graphics) {
      fillBackground(graphics, 0);
      this.textPageCount = (aboutLines.length - 1) / 13 + 1;
      // Stepping one page past either end wraps around. -1 becomes the last page and textPageCount
      // becomes 0. Values more than one page out of range are not handled by this formula.
      if (GameCanvas.animFrame >= this.textPageCount || GameCanvas.animFrame < 0) {
         GameCanvas.animFrame = (GameCanvas.animFrame + this.textPageCount) % this.textPageCount;
      }
      // The first line of page n is line n * 13.
      int start = GameCanvas.animFrame * 13;
      Painter.drawText(4, "关于", TileMap.cameraX + 120, TileMap.cameraY + 10, 33, 0, 16777215, 50);
      Painter.drawRect(1, TileMap.cameraX, TileMap.cameraY + 25, SCREEN_WIDTH, 1, true, 20, 16711680, 10);
      for (int i = 0; i < 13 && start + i < aboutLines.length; i++) {
         Painter.drawText(4, aboutLines[start + i], TileMap.cameraX + 120, TileMap.cameraY + 30 + i * 19, 17, 16777215, 10);
      }
      if (GameCanvas.animFrame != 0) {
         Painter.drawText(4, "<<", 119, 318, 40, GameCanvas.blinkCounter % 3 == 0 ? 16777215 : 16711680, 9100);
      }
      if (GameCanvas.animFrame != this.textPageCount - 1) {
         Painter.drawText(4, ">>", 121, 318, 36, GameCanvas.blinkCounter % 3 == 0 ? 16777215 : 16711680, 9100);
      }
      this.drawPageArrows(-1, 1);
   }

   /**
    * -1 hides that side; 0 selects the left arrow cell and 1 the right one in image 54, both
    * anchored at the bottom corners.
    */
   public void drawPageArrows(int left, int right) {
      byte[][] arrowRegions = { { 0, 0, 13, 10 }, { 13, 0, 10, 10 } };
      if (left != -1) {
         Painter.drawRegion(54, TileMap.cameraX + 1, TileMap.cameraY + SCREEN_HEIGHT - 1, arrowRegions[left], 36, 0, 9999);
      }
      if (right != -1) {
         Painter.drawRegion(54, TileMap.cameraX + SCREEN_WIDTH - 11, TileMap.cameraY + SCREEN_HEIGHT - 1, arrowRegions[right], 36, 0, 9999);
      }
   }

   /**
    * Scene 5: the help text, paged 13 lines at a time; its 25 entries fill two pages.
    */
   private void drawHelpPage(Graphics graphics) {
      this.textPageCount = (helpLabels.length - 1) / 13 + 1;
      if (GameCanvas.animFrame >= this.textPageCount || GameCanvas.animFrame < 0) {
         GameCanvas.animFrame = (GameCanvas.animFrame + this.textPageCount) % this.textPageCount;
      }
      int start = GameCanvas.animFrame * 13;
      Painter.drawText(4, "帮助", TileMap.cameraX + 120, TileMap.cameraY + 10, 33, 0, 16777215, 50);
      Painter.drawRect(1, TileMap.cameraX, TileMap.cameraY + 25, SCREEN_WIDTH, 1, true, 20, 16711680, 10);
      for (int i = 0; i < 13 && start + i < helpLabels.length; i++) {
         Painter.drawText(4, helpLabels[start + i], TileMap.cameraX + 120, TileMap.cameraY + 30 + i * 19, 17, 16777215, 10);
      }
      if (GameCanvas.animFrame != 0) {
         Painter.drawText(4, "<<", TileMap.cameraX + 120 - 1, TileMap.cameraY + SCREEN_HEIGHT - 2, 40, GameCanvas.blinkCounter % 3 == 0 ? 16777215 : 16711680, 9100);
      }
      if (GameCanvas.animFrame != this.textPageCount - 1) {
         Painter.drawText(4, ">>", TileMap.cameraX + 120 + 1, TileMap.cameraY + SCREEN_HEIGHT - 2, 36, GameCanvas.blinkCounter % 3 == 0 ? 16777215 : 16711680, 9100);
      }
      this.drawPageArrows(-1, 1);
   }

   /**
    * Scene 4: shows the on or off setting and starts or stops the sound to match.
    */
   private void drawSoundSettings(Graphics graphics) {
      Painter.drawText(4, "声音设置", TileMap.cameraX + 120, TileMap.cameraY + 10, 33, 0, 16777215, 50);
      Painter.drawRect(1, TileMap.cameraX, TileMap.cameraY + 25, SCREEN_WIDTH, 1, true, 20, 16711680, 10);
      String[] settingNames = { "声音" };
      String[] onOffLabels = { "<  开  >", "<  关  >" };
      for (int i = 0; i < settingNames.length; i++) {
         Painter.drawText(4, settingNames[i], TileMap.cameraX + 120 - 25 - GameCanvas.fontHeight, 90 + 30 * i + TileMap.cameraY + GameCanvas.fontHeight / 2, 36, 16777215, 50);
         Painter.drawText(4, onOffLabels[GameCanvas.soundEnabled ? 0 : 1], TileMap.cameraX + 120 + 25 - GameCanvas.fontHeight / 2, 90 + 30 * i + TileMap.cameraY + GameCanvas.fontHeight / 2, 36, 16777215, 50);
      }
      this.drawPageArrows(-1, 1);
      // This runs on every frame, so a toggle in scene 4 takes effect on the next paint.
      if (GameCanvas.soundEnabled) {
         this.soundManager.play(0);
      } else {
         this.soundManager.stopAll();
      }
   }

    // Key codes: -5/53 fire, -6/-7 soft keys, -1/50 up, -2/56 down, -3/52 left, -4/54 right.
    public void keyPressed(int keyCode) {
        // Fire is recorded even while a banner shows; every other effect of a key, including
        // keyHit, is skipped while bannerShown is set. Keys are then handled by the current scene, and
        // scenes not listed ignore all keys.
        if (keyCode == ACTION_FIRE || keyCode == KEY_5) {
            fireKeyPressed = true;
        }
        if (bannerShown) {
            return;
        }
        // Set only for keys that reach the scene handlers.
        keyHit = true;
        switch (currentScene) {
            // Scenes -3, -2 and -1 advance on any key. Scene -1 also calls Painter.releaseImage(105)
            // before moving to scene 12.
            case -3:
                setScene((byte) -2);
                break;
            case -2:
                setScene((byte) 12);
                break;
            case -1:
                Painter.releaseImage(105);
                setScene((byte) 12);
                break;
            case 0:
                // The first frames of the intro ignore keys.
                if (animStep >= 4) {
                    setScene((byte) 2);
                }
                break;
            case 2:
                switch (keyCode) {
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        // animFrame is the title cursor: 0 continues or starts a game, 1 asks
                        // before a new game, 2 sound, 3 help, 4 about, 5 exit.
                        switch (animFrame) {
                            case 0:
                                // Option 0 either loads saved data or resets the game; both
                                // paths then set continueChosen and pendingLoad before entering scene
                                // 1.
                                if (saveExists) {
                                    // saveExists came from the load done in scene 20.
                                    loadGame();
                                } else {
                                    player.resetGame();
                                }
                                continueChosen = true;
                                BattleScene.pendingLoad = true;
                                setScene((byte) 1);
                                break;
                            case 1:
                                setScene((byte) 13);
                                break;
                            case 2:
                                setScene((byte) 4);
                                break;
                            case 3:
                                setScene((byte) 5);
                                break;
                            case 4:
                                setScene((byte) 6);
                                break;
                            case 5:
                                setScene((byte) 19);
                                break;
                            default:
                                break;
                        }
                        break;
                    case ACTION_RIGHT:
                    case KEY_6:
                        // The title cursor wraps between 0 and 5, matching the six icon cells
                        // drawn by drawTitleMenu.
                        animFrame = animFrame == 5 ? 0 : animFrame + 1;
                        break;
                    case ACTION_LEFT:
                    case KEY_4:
                        animFrame = animFrame == 0 ? 5 : animFrame - 1;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (keyCode) {
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        // animFrame is the game menu cursor: 0 resumes, 1 saves in scene 11, 2
                        // help, 3 sound, 4 returns to the title through scene 21.
                        switch (animFrame) {
                            case 0:
                                setScene((byte) 7);
                                break;
                            case 1:
                                setScene((byte) 11);
                                break;
                            case 2:
                                setScene((byte) 5);
                                break;
                            case 3:
                                setScene((byte) 4);
                                break;
                            case 4:
                                setScene((byte) 21);
                                break;
                            default:
                                break;
                        }
                        break;
                    case ACTION_DOWN:
                    case KEY_8:
                        // The game menu cursor wraps between 0 and 4.
                        animFrame = animFrame == 4 ? 0 : animFrame + 1;
                        break;
                    case ACTION_UP:
                    case KEY_2:
                        animFrame = animFrame == 0 ? 4 : animFrame - 1;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (keyCode) {
                    case ACTION_CANCEL:
                    case ACTION_BACK:
                        // Returns to whichever scene opened the settings, the title or the game
                        // menu, with its cursor back on the first entry.
                        setScene(previousScene);
                        break;
                    case ACTION_MENU:
                    case ACTION_RIGHT:
                    case ACTION_LEFT:
                    case ACTION_DOWN:
                    case ACTION_UP:
                    case KEY_2:
                    case KEY_4:
                    case KEY_6:
                    case KEY_8:
                        // Any direction key or the soft key -6 flips the setting;
                        // drawSoundSettings starts or stops the sound on the next frame.
                        soundEnabled = !soundEnabled;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
            case 6:
                switch (keyCode) {
                    case ACTION_BACK:
                        setScene(previousScene);
                        break;
                    case ACTION_RIGHT:
                    case KEY_6:
                        // Pages through 0 to textPageCount - 1 without wrapping; with textPageCount 0 or
                        // 1, right never advances.
                        if (animFrame < textPageCount - 1) {
                            animFrame++;
                        }
                        break;
                    case ACTION_LEFT:
                    case KEY_4:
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
                // change scene only while Cheats.controlEnabled is set.
                player.sendNpcCommand(keyCode);
                if (Cheats.controlEnabled) {
                    switch (keyCode) {
                        case ACTION_MENU:
                            setScene((byte) 3);
                            break;
                        case KEY_STAR:
                            updateTip();
                            setScene((byte) 65);
                            break;
                        case KEY_0:
                            // The hero panel opens on its first tab.
                            setScene((byte) 25);
                            tabIndex = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 8:
                // Any key leaves game over for the return-to-title scene.
                setScene((byte) 21);
                break;
            case 9:
                switch (keyCode) {
                    case ACTION_BACK:
                        // Restores the scene by writing currentScene directly rather than calling
                        // setScene, so whatever setScene does on entry does not run here
                        // and previousScene is left unchanged.
                        currentScene = savedState;
                        if (soundEnabled) {
                            GameManager.play(0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 10:
            case 24:
                switch (keyCode) {
                    case ACTION_FIRE:
                    case KEY_5:
                        // Fire sets dialogPending and returns animFrame and dialogTopLine to the first
                        // page.
                        dialogPending = true;
                        animFrame = 0;
                        dialogTopLine = 0;
                        break;
                    case ACTION_DOWN:
                    case KEY_8:
                        // The page index stops at max(dialogLineCount - 2, 0). For example, dialogLineCount 5
                        // allows pages 0 to 3, and dialogLineCount 0 or 1 keeps it at 0.
                        dialogTopLine = (byte) (dialogTopLine == Math.max(dialogLineCount - 2, 0) ? Math.max(dialogLineCount - 2, 0) : dialogTopLine + 1);
                        break;
                    case ACTION_UP:
                    case KEY_2:
                        dialogTopLine = (byte) (dialogTopLine == 0 ? 0 : dialogTopLine - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch (keyCode) {
                    case ACTION_BACK:
                        // Back turns sound off and fire or -6 turns it on and starts it; both go
                        // on to loading in scene 20.
                        soundEnabled = false;
                        setScene((byte) 20);
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        soundEnabled = true;
                        GameManager.play(0);
                        setScene((byte) 20);
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                switch (keyCode) {
                    case ACTION_BACK:
                        setScene((byte) 2);
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        // A confirmed new game resets the game and goes to the loader with
                        // pendingLoad set, as the continue path does.
                        player.resetGame();
                        setScene((byte) 1);
                        BattleScene.pendingLoad = true;
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                // Keys are accepted from frame 5 of loading; drawState sends its own key press at
                // frame 15.
                if (animFrame >= 5) {
                    setScene((byte) 0);
                }
                break;
            case 22:
                // Battle keys go straight to the battle scene.
                player.handleKey(keyCode);
                break;
            case 25:
                switch (keyCode) {
                    case ACTION_CANCEL:
                    case ACTION_BACK:
                        setScene((byte) 7);
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        switch (tabIndex) {
                            case 0:
                                setScene((byte) 51);
                                actionTarget = 0;
                                break;
                            case 1:
                                setScene((byte) 30);
                                itemCursor = 0;
                                textScrollOffset = 0;
                                break;
                            case 2:
                                // The skill list is loaded for the shown hero before scene 31
                                // draws it.
                                player.loadSkillsFor(BattleScene.party[BattleScene.partyIndices[BattleScene.selectedRole]]);
                                setScene((byte) 31);
                                skillCursor = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case ACTION_RIGHT:
                    case KEY_6:
                        // selectedRole wraps over partyIndices, and the panel shows
                        // party[partyIndices[selectedRole]].
                        BattleScene.selectedRole = (byte) (BattleScene.selectedRole == BattleScene.partyIndices.length - 1 ? 0 : BattleScene.selectedRole + 1);
                        break;
                    case ACTION_LEFT:
                    case KEY_4:
                        BattleScene.selectedRole = (byte) (BattleScene.selectedRole == 0 ? BattleScene.partyIndices.length - 1 : BattleScene.selectedRole - 1);
                        break;
                    case ACTION_DOWN:
                    case KEY_8:
                        // The tab cursor wraps between 0 and 2.
                        tabIndex = (byte) (tabIndex == 2 ? 0 : tabIndex + 1);
                        break;
                    case ACTION_UP:
                    case KEY_2:
                        tabIndex = (byte) (tabIndex == 0 ? 2 : tabIndex - 1);
                        break;
                    // '*' opens scene 55 only while cheatMenuEnabled is set.
                    case KEY_STAR:
                        if (cheatMenuEnabled) {
                            setScene((byte) 55);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 26:
                switch (keyCode) {
                    case ACTION_CANCEL:
                    case ACTION_BACK:
                        setScene((byte) 25);
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        // equipCount is the count from the last paint; an empty bag does not open
                        // the menu.
                        if (equipCount != 0) {
                            setScene((byte) 27);
                            itemIndex = 0;
                        }
                        break;
                    case ACTION_RIGHT:
                    case KEY_6:
                        // Right lowers textScrollOffset by 3, stopping at 0 (7 goes to 4, then 1, then
                        // 0); moving the cursor resets it to 0. The same pattern repeats in the
                        // other list scenes.
                        textScrollOffset = textScrollOffset - 3 < 0 ? 0 : textScrollOffset - 3;
                        break;
                    case ACTION_DOWN:
                    case KEY_8:
                        // The cursor stops at the last entry, equipCount - 1.
                        equipSelect = (byte) (equipSelect == equipCount - 1 ? equipCount - 1 : equipSelect + 1);
                        textScrollOffset = 0;
                        break;
                    case ACTION_UP:
                    case KEY_2:
                        equipSelect = (byte) (equipSelect == 0 ? 0 : equipSelect - 1);
                        textScrollOffset = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 27:
                switch (keyCode) {
                    case ACTION_CANCEL:
                    case ACTION_BACK:
                        setScene((byte) 26);
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        switch (itemIndex) {
                            case 0:
                                tryEquipItem();
                                break;
                            case 1:
                                // The info lines are prepared for scene 28, which returns here on
                                // any key through previousScene.
                                DataTable.showInfo(DataTable.equipment[equipSelect]);
                                setScene((byte) 28);
                                break;
                            case 2:
                                setScene((byte) 29);
                                break;
                            default:
                                break;
                        }
                        break;
                    case ACTION_DOWN:
                    case KEY_8:
                        // The menu cursor wraps between 0 and 2.
                        itemIndex = (byte) (itemIndex == 2 ? 0 : itemIndex + 1);
                        break;
                    case ACTION_UP:
                    case KEY_2:
                        itemIndex = (byte) (itemIndex == 0 ? 2 : itemIndex - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 28:
                setScene(previousScene);
                break;
            case 29:
                switch (keyCode) {
                    case ACTION_CANCEL:
                    case ACTION_BACK:
                        setScene((byte) 26);
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        // The row is removed and the cursor steps back one so it stays on an
                        // entry.
                        DataTable.removeItem(equipSelect, DataTable.equipment);
                        setScene((byte) 26);
                        equipSelect = (byte) (equipSelect == 0 ? 0 : equipSelect - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 30:
                switch (keyCode) {
                    case ACTION_CANCEL:
                    case ACTION_BACK:
                        setScene((byte) 25);
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        useItem();
                        break;
                    case ACTION_RIGHT:
                    case KEY_6:
                        textScrollOffset = textScrollOffset - 3 < 0 ? 0 : textScrollOffset - 3;
                        break;
                    case ACTION_DOWN:
                    case KEY_8:
                        itemCursor = (byte) (itemCursor == itemCount - 1 ? itemCount - 1 : itemCursor + 1);
                        textScrollOffset = 0;
                        break;
                    case ACTION_UP:
                    case KEY_2:
                        itemCursor = (byte) (itemCursor == 0 ? 0 : itemCursor - 1);
                        textScrollOffset = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                switch (keyCode) {
                    case ACTION_CANCEL:
                    case ACTION_BACK:
                        setScene((byte) 25);
                        descPage = 0;
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        // The cost text is built before the dialog scene draws it.
                        updateCostInfo();
                        setScene((byte) 64);
                        break;
                    case ACTION_RIGHT:
                    case KEY_6:
                        // The sub-index may reach descLastPage itself, an inclusive bound, while
                        // skillCursor stops at skillCount - 1. Changing skillCursor resets the
                        // sub-index to 0.
                        descPage = (byte) (descPage == descLastPage ? descLastPage : descPage + 1);
                        break;
                    case ACTION_LEFT:
                    case KEY_4:
                        // The description page stops at 0.
                        descPage = (byte) (descPage == 0 ? 0 : descPage - 1);
                        break;
                    case ACTION_DOWN:
                    case KEY_8:
                        // The cursor stops at the last skill, skillCount - 1.
                        skillCursor = (byte) (skillCursor == skillCount - 1 ? skillCount - 1 : skillCursor + 1);
                        descPage = 0;
                        break;
                    case ACTION_UP:
                    case KEY_2:
                        skillCursor = (byte) (skillCursor == 0 ? 0 : skillCursor - 1);
                        descPage = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 34:
                switch (keyCode) {
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        switch (shopMenuCursor) {
                            case 0:
                                setScene((byte) 35);
                                // The buy list is restocked on each visit, with the cursor on the
                                // first row.
                                stockEquipmentShop();
                                buyCursor = 0;
                                break;
                            case 1:
                                setScene((byte) 37);
                                equipSelect = 0;
                                break;
                            case 2:
                                setScene((byte) 60);
                                // Option 2 starts synthesis in scene 60 with the cursor on the
                                // first piece.
                                equipSelect = 0;
                                break;
                            case 3:
                                setScene((byte) 7);
                                break;
                            default:
                                break;
                        }
                        break;
                    case ACTION_DOWN:
                    case KEY_8:
                        // The blacksmith cursor wraps between 0 and 3.
                        shopMenuCursor = (byte) (shopMenuCursor == 3 ? 0 : shopMenuCursor + 1);
                        break;
                    case ACTION_UP:
                    case KEY_2:
                        shopMenuCursor = (byte) (shopMenuCursor == 0 ? 3 : shopMenuCursor - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 35:
                switch (keyCode) {
                    case ACTION_CANCEL:
                    case ACTION_BACK:
                        setScene((byte) 34);
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        // The buy pop-up opens on its first option.
                        setScene((byte) 36);
                        tradeCursor = 0;
                        break;
                    case ACTION_DOWN:
                    case KEY_8:
                        // The bound reads shopEquipment.length, so shopEquipment must be non-null before
                        // this scene takes a down key; entering from scene 34 calls stockEquipmentShop
                        // first.
                        buyCursor = (byte) (buyCursor == shopEquipment.length - 1 ? shopEquipment.length - 1 : buyCursor + 1);
                        textScrollOffset = 0;
                        break;
                    case ACTION_UP:
                    case KEY_2:
                        buyCursor = (byte) (buyCursor == 0 ? 0 : buyCursor - 1);
                        textScrollOffset = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 36:
                switch (keyCode) {
                    case ACTION_CANCEL:
                    case ACTION_BACK:
                        setScene((byte) 35);
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        switch (tradeCursor) {
                            case 0:
                                buyEquipment();
                                break;
                            case 1:
                                // The info lines are prepared for scene 28, which returns to the
                                // pop-up on any key.
                                DataTable.showInfo(shopEquipment[buyCursor]);
                                setScene((byte) 28);
                                break;
                            default:
                                break;
                        }
                        break;
                    case ACTION_DOWN:
                    case ACTION_UP:
                    case KEY_2:
                    case KEY_8:
                        // tradeCursor serves here as a two-option cursor, 0 or 1, toggled by any
                        // vertical key.
                        tradeCursor = (byte) (tradeCursor == 0 ? 1 : 0);
                        break;
                    default:
                        break;
                }
                break;
            case 37:
                switch (keyCode) {
                    case ACTION_CANCEL:
                    case ACTION_BACK:
                        setScene((byte) 34);
                        // Leaving resets shopMenuCursor, so the parent menu reopens on its first
                        // entry.
                        shopMenuCursor = 0;
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        if (equipCount != 0) {
                            // The sell pop-up opens only when the bag has equipment.
                            setScene((byte) 38);
                            tradeCursor = 0;
                        }
                        break;
                    case ACTION_DOWN:
                    case KEY_8:
                        equipSelect = (byte) (equipSelect == equipCount - 1 ? equipCount - 1 : equipSelect + 1);
                        textScrollOffset = 0;
                        break;
                    case ACTION_UP:
                    case KEY_2:
                        equipSelect = (byte) (equipSelect == 0 ? 0 : equipSelect - 1);
                        textScrollOffset = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 38:
                switch (keyCode) {
                    case ACTION_CANCEL:
                    case ACTION_BACK:
                        setScene((byte) 37);
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        switch (tradeCursor) {
                            case 0:
                                sellEquipment();
                                break;
                            case 1:
                                DataTable.showInfo(DataTable.equipment[equipSelect]);
                                setScene((byte) 28);
                                break;
                            default:
                                break;
                        }
                        break;
                    case ACTION_DOWN:
                    case ACTION_UP:
                    case KEY_2:
                    case KEY_8:
                        tradeCursor = (byte) (tradeCursor == 0 ? 1 : 0);
                        break;
                    default:
                        break;
                }
                break;
            case 39:
                switch (keyCode) {
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        switch (shopMenuCursor) {
                            case 0:
                                setScene((byte) 40);
                                // The shop restocks on each visit; itemCursor is the cursor scenes
                                // 40 and 41 use.
                                stockItemShop();
                                buyCursor = 0;
                                itemCursor = 0;
                                break;
                            case 1:
                                // The sell list starts on the first prop.
                                setScene((byte) 42);
                                itemCursor = 0;
                                break;
                            case 2:
                                setScene((byte) 7);
                                break;
                            default:
                                break;
                        }
                        break;
                    case ACTION_DOWN:
                    case KEY_8:
                        // The shop cursor wraps between 0 and 2.
                        shopMenuCursor = (byte) (shopMenuCursor == 2 ? 0 : shopMenuCursor + 1);
                        break;
                    case ACTION_UP:
                    case KEY_2:
                        shopMenuCursor = (byte) (shopMenuCursor == 0 ? 2 : shopMenuCursor - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 40:
                switch (keyCode) {
                    case ACTION_CANCEL:
                    case ACTION_BACK:
                        setScene((byte) 39);
                        shopMenuCursor = 0;
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        setScene((byte) 41);
                        // The quantity starts at 0; drawQuantityDialog sets its upper bound when
                        // it draws.
                        amount = 0;
                        break;
                    case ACTION_RIGHT:
                    case KEY_6:
                        textScrollOffset = textScrollOffset - 3 < 0 ? 0 : textScrollOffset - 3;
                        break;
                    case ACTION_DOWN:
                    case KEY_8:
                        // The bound reads buyItems.length, so that array must be non-null
                        // while this scene is active.
                        itemCursor = (byte) (itemCursor == buyItems.length - 1 ? buyItems.length - 1 : itemCursor + 1);
                        textScrollOffset = 0;
                        break;
                    case ACTION_UP:
                    case KEY_2:
                        itemCursor = (byte) (itemCursor == 0 ? 0 : itemCursor - 1);
                        textScrollOffset = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 41:
                switch (keyCode) {
                    case ACTION_CANCEL:
                    case ACTION_BACK:
                        setScene((byte) 40);
                        textScrollOffset = 0;
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        // confirmBuy returns to scene 40 whatever the amount.
                        confirmBuy();
                        break;
                    case ACTION_RIGHT:
                    case KEY_6:
                        // The quantity stays between 0 and maxAmount.
                        amount = (byte) (amount == maxAmount ? maxAmount : amount + 1);
                        break;
                    case ACTION_LEFT:
                    case KEY_4:
                        amount = (byte) (amount == 0 ? 0 : amount - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 42:
                switch (keyCode) {
                    case ACTION_CANCEL:
                    case ACTION_BACK:
                        setScene((byte) 39);
                        shopMenuCursor = 0;
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        // itemCount is the count from the last paint; an empty bag does not open
                        // the dialog.
                        if (itemCount != 0) {
                            setScene((byte) 43);
                            amount = 0;
                        }
                        break;
                    case ACTION_RIGHT:
                    case KEY_6:
                        textScrollOffset = textScrollOffset - 3 < 0 ? 0 : textScrollOffset - 3;
                        break;
                    case ACTION_DOWN:
                    case KEY_8:
                        itemCursor = (byte) (itemCursor == itemCount - 1 ? itemCount - 1 : itemCursor + 1);
                        textScrollOffset = 0;
                        break;
                    case ACTION_UP:
                    case KEY_2:
                        itemCursor = (byte) (itemCursor == 0 ? 0 : itemCursor - 1);
                        textScrollOffset = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 43:
                switch (keyCode) {
                    case ACTION_CANCEL:
                    case ACTION_BACK:
                        setScene((byte) 42);
                        textScrollOffset = 0;
                        // Backing out clears both the quantity and textScrollOffset.
                        amount = 0;
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        // sellItems returns to scene 42 whatever the amount.
                        sellItems();
                        break;
                    case ACTION_RIGHT:
                    case KEY_6:
                        amount = (byte) (amount == maxAmount ? maxAmount : amount + 1);
                        break;
                    case ACTION_LEFT:
                    case KEY_4:
                        amount = (byte) (amount == 0 ? 0 : amount - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 48:
                switch (keyCode) {
                    case ACTION_CANCEL:
                    case ACTION_BACK:
                        setScene((byte) 7);
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        // The inn costs 30 gold, charged before the rest animation starts.
                        if (BattleScene.gold >= 30) {
                            setScene((byte) 49);
                            BattleScene.gold -= 30;
                            break;
                        }
                        // Without enough gold the field resumes with a banner.
                        setScene((byte) 7);
                        showMessage("\u60a8\u7684\u94b1\u4e0d\u591f", 1);
                        break;
                    default:
                        break;
                }
                break;
            case 51:
                switch (keyCode) {
                    case ACTION_BACK:
                        setScene((byte) 25);
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        setScene((byte) 52);
                        // The equipment menu opens on its first option.
                        actionIndex = 0;
                        break;
                    case ACTION_DOWN:
                    case KEY_8:
                        // The slot cursor wraps over the six slots, 0 to 5.
                        actionTarget = (byte) (actionTarget == 5 ? 0 : actionTarget + 1);
                        break;
                    case ACTION_UP:
                    case KEY_2:
                        actionTarget = (byte) (actionTarget == 0 ? 5 : actionTarget - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 52:
                switch (keyCode) {
                    case ACTION_CANCEL:
                    case ACTION_BACK:
                        setScene((byte) 51);
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        switch (actionIndex) {
                            case 0:
                                setScene((byte) 26);
                                // Option 0 opens the bag equipment list for this hero, starting on
                                // the first piece.
                                equipSelect = 0;
                                break;
                            case 1:
                                // Inspect works only on an occupied slot.
                                if (BattleScene.party[BattleScene.partyIndices[BattleScene.selectedRole]].equipment[actionTarget][0] != 0) {
                                    DataTable.showInfo(BattleScene.party[BattleScene.partyIndices[BattleScene.selectedRole]].equipment[actionTarget]);
                                    setScene((byte) 28);
                                }
                                break;
                            case 2:
                                if (BattleScene.party[BattleScene.partyIndices[BattleScene.selectedRole]].equipment[actionTarget][0] != 0) {
                                    // Unequip adds the worn row to the bag, marks the slot empty,
                                    // recalculates stats and returns to slot selection.
                                    DataTable.addItem(BattleScene.party[BattleScene.partyIndices[BattleScene.selectedRole]].equipment[actionTarget], DataTable.equipment);
                                    BattleScene.party[BattleScene.partyIndices[BattleScene.selectedRole]].equipment[actionTarget][0] = 0;
                                    BattleScene.party[BattleScene.partyIndices[BattleScene.selectedRole]].recalcStats();
                                    setScene((byte) 51);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case ACTION_DOWN:
                    case KEY_8:
                        actionIndex = (byte) (actionIndex == 2 ? 0 : actionIndex + 1);
                        break;
                    case ACTION_UP:
                    case KEY_2:
                        actionIndex = (byte) (actionIndex == 0 ? 2 : actionIndex - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 53:
                switch (keyCode) {
                    case ACTION_BACK:
                        if (choiceCancelable) {
                            setScene((byte) 7);
                            choiceIndex = -1;
                        }
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        setScene((byte) 7);
                        break;
                    case ACTION_DOWN:
                    case KEY_8:
                        // The line index stays within 0 to dialogLines.length - 1. Fire always
                        // returns to scene 7, while -7 leaves only when choiceCancelable is set and
                        // resets choiceIndex to -1.
                        choiceIndex = Math.min(choiceIndex + 1, dialogLines.length - 1);
                        break;
                    case ACTION_UP:
                    case KEY_2:
                        choiceIndex = Math.max(choiceIndex - 1, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 55:
                switch (keyCode) {
                    case ACTION_BACK:
                        setScene((byte) 25);
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        switch (animFrame) {
                            case 0:
                                // raise every party member below level 40 by one
                                for (int i = 0; i < BattleScene.partyIndices.length; i++) {
                                    if (BattleScene.party[BattleScene.partyIndices[i]].level < 40) {
                                        BattleScene.party[BattleScene.partyIndices[i]].level++;
                                        BattleScene.party[BattleScene.partyIndices[i]].recalcStats();
                                    }
                                }
                                break;
                            case 1:
                                // Option 1 toggles random encounters and reports the new state.
                                player.encountersOff = !player.encountersOff;
                                if (player.encountersOff) {
                                    showMessage("\u5173\u95ed\u91ce\u5916\u9047\u654c\u4eba", 1);
                                    break;
                                }
                                showMessage("\u5f00\u542f\u91ce\u5916\u9047\u654c\u4eba", 1);
                                break;
                            case 2:
                                // Option 2 adds 10000 gold.
                                BattleScene.gold += 10000;
                                showMessage("\u83b7\u5f9710000\u91d1", 1);
                                break;
                            case 3:
                                restoreParty();
                                showMessage("\u72b6\u6001\u503c\u5168\u6ee1", 1);
                                break;
                            case 4:
                                // Option 4 switches frameDelay between 70 and 30; any other value
                                // becomes 70.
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
                    case ACTION_DOWN:
                    case KEY_8:
                        // The cheat cursor wraps between 0 and 5.
                        animFrame = animFrame == 5 ? 0 : animFrame + 1;
                        break;
                    case ACTION_UP:
                    case KEY_2:
                        animFrame = animFrame == 0 ? 5 : animFrame - 1;
                        break;
                    default:
                        break;
                }
                break;
            case 60:
                switch (keyCode) {
                    case ACTION_CANCEL:
                    case ACTION_BACK:
                        setScene((byte) 34);
                        shopMenuCursor = 0;
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        // selectionUsable gates both this step and the next one into scene 62.
                        if (selectionUsable) {
                            setScene((byte) 61);
                            itemCursor = 0;
                        }
                        break;
                    case ACTION_RIGHT:
                    case KEY_6:
                        textScrollOffset = textScrollOffset - 3 < 0 ? 0 : textScrollOffset - 3;
                        break;
                    case ACTION_DOWN:
                    case KEY_8:
                        equipSelect = (byte) (equipSelect == equipCount - 1 ? equipCount - 1 : equipSelect + 1);
                        textScrollOffset = 0;
                        break;
                    case ACTION_UP:
                    case KEY_2:
                        equipSelect = (byte) (equipSelect == 0 ? 0 : equipSelect - 1);
                        textScrollOffset = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 61:
                switch (keyCode) {
                    case ACTION_CANCEL:
                    case ACTION_BACK:
                        setScene((byte) 60);
                        // Going back to equipment selection restarts it at the first piece.
                        equipSelect = 0;
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        if (selectionUsable) {
                            setScene((byte) 62);
                            // The fee choice starts on option 0.
                            feeOption = 0;
                        }
                        break;
                    case ACTION_RIGHT:
                    case KEY_6:
                        textScrollOffset = textScrollOffset - 3 < 0 ? 0 : textScrollOffset - 3;
                        break;
                    case ACTION_DOWN:
                    case KEY_8:
                        itemCursor = (byte) (itemCursor == itemCount - 1 ? itemCount - 1 : itemCursor + 1);
                        textScrollOffset = 0;
                        break;
                    case ACTION_UP:
                    case KEY_2:
                        itemCursor = (byte) (itemCursor == 0 ? 0 : itemCursor - 1);
                        textScrollOffset = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 62:
                switch (keyCode) {
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        // synthesize either leaves for scene 34 or stays here with a banner when
                        // gold is short.
                        synthesize();
                        break;
                    case ACTION_DOWN:
                    case ACTION_UP:
                    case KEY_2:
                    case KEY_8:
                        // Any vertical key toggles the fee option between 0 and 1.
                        feeOption = (byte) (feeOption == 0 ? 1 : 0);
                        break;
                    default:
                        break;
                }
                break;
            case 63:
                switch (keyCode) {
                    case ACTION_MENU:
                        // The soft key -6 skips the story scroll.
                        setScene((byte) 7);
                        break;
                    case ACTION_DOWN:
                    case KEY_8:
                        // Down winds the scroll back one frame and up moves it on one;
                        // drawStoryScroll adds its own frame after this.
                        animFrame--;
                        break;
                    case ACTION_UP:
                    case KEY_2:
                        animFrame++;
                        break;
                    default:
                        break;
                }
                break;
            case 64:
                switch (keyCode) {
                    case ACTION_CANCEL:
                    case ACTION_BACK:
                        setScene((byte) 31);
                        break;
                    case ACTION_MENU:
                    case ACTION_FIRE:
                    case KEY_5:
                        // Learning acts on the hero shown in the panel.
                        learnNextSkill(BattleScene.party[BattleScene.partyIndices[BattleScene.selectedRole]]);
                        break;
                    default:
                        break;
                }
                break;
            case 65:
                switch (keyCode) {
                    case ACTION_BACK:
                        setScene((byte) 7);
                        break;
                    case ACTION_RIGHT:
                    case KEY_6:
                        // The task hint pages forward to textPageCount - 1 and back to 0 without
                        // wrapping.
                        if (animFrame < textPageCount - 1) {
                            animFrame++;
                        }
                        break;
                    case ACTION_LEFT:
                    case KEY_4:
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

   
   /**
    * Releasing any key clears the input flags, whatever the scene.
    */
   public void keyReleased(int keyCode) {
      keyHit = false;
      this.downHeld = false;
      this.dirty = false;
      fireKeyPressed = false;
      switch(currentScene) {
      // In the field the release also goes to the NPC handler so held movement can stop.
      case 7:
         this.player.releaseNpcKey(keyCode);
      default:
      }
   }
   
   /**
    * Scene 21: a returning message for ten frames, clearing Painter's image and sprite caches on
    * frame 1, then the title.
    */
   private void drawReturnMenu(int x, int y) {
      this.drawBackgroundImage();
      this.drawFrame(x + 50, y + 148, 140, 24, true, 7955016, 1);
      Painter.drawText(4, "\u6b63\u5728\u8fd4\u56de\u4e3b\u754c\u9762", x + 50 + 70, y + 148 + 12, 33, 0, 16777215, 2);
      if(animFrame == 1) {
         // Both calls get empty arrays.
         Painter.clearImages(new int[0]);
         Painter.clearSprites(new int[0]);
      }

      ++animFrame;
      if(animFrame > 10) {
         setScene((byte)2);
      }

   }

   /**
    * Banner panel: a filled bar with two outlines, anchored by its bottom edge at y.
    */
   public void drawPanel(int x, int y, int height) {
      Painter.drawRect(1, x, y, SCREEN_WIDTH, height, true, 36, 11091, 9999);
      Painter.drawRect(1, x, y, SCREEN_WIDTH, height, false, 36, 0, 5000);
      Painter.drawRect(1, x + 1, y - 1, 238, height - 2, false, 36, 850412, 9999);
   }

   /**
    * Starts or restarts the banner; a second call before the first ends replaces its text and
    * restarts the count. Every call in this class passes position 1.
    */
   public static void showMessage(String text, int position) {
      bannerFrame = 0;
      bannerShown = true;
      bannerText = text;
      bannerPosition = (byte)position;
   }

   public void drawMessage(Graphics g) {
      // Position 0 puts the panel's bottom edge 24 px down, the top strip; other positions put it
      // at 172, the band from 148 to 172.
      this.drawPanel(TileMap.cameraX, TileMap.cameraY + (bannerPosition == 0?24:172), 24);
      Painter.drawText(4, bannerText, TileMap.cameraX + 120, TileMap.cameraY + (bannerPosition == 0?12:160), 33, 0, 16777215, 9999);
      ++bannerFrame;
      // The banner stays for bannerDuration frames. Afterwards bannerDuration is reset to 12, which sets the
      // length of later banners.
      if(bannerFrame >= this.bannerDuration) {
         bannerShown = false;
         bannerFrame = 0;
         this.bannerDuration = 12;
      }

   }

   /**
    * Sorts the queue by depth, draws it, and empties it so the next frame starts with no entries.
    */
   private void renderSprites(Graphics g) {
      this.sortSprites();

      for(int i = 0; i < Painter.queueCount; ++i) {
         Painter.drawQueued(g, Painter.queueOrder[i]);
      }

      Painter.queueCount = 0;
   }

   // Insertion sort of the draw queue by y so lower items are drawn on top
   private void sortSprites() {
      // Only an entry with a lower depth than its neighbour is moved; the do-while shifts larger
      // entries right until its place is found.
      for(int i = 1; i < Painter.queueCount; ++i) {
         if(Painter.depths[Painter.queueOrder[i]] < Painter.depths[Painter.queueOrder[i - 1]]) {
            int current = Painter.queueOrder[i];

            int j = i - 1;
            do {
               Painter.queueOrder[j + 1] = Painter.queueOrder[j];
            } while(--j >= 0 && Painter.depths[current] < Painter.depths[Painter.queueOrder[j]]);

            Painter.queueOrder[j + 1] = current;
         }
      }

   }

   /**
    * MIDP calls showNotify when the canvas is shown. Sound stops, and any scene above 0 other than
    * the pause screen is saved and replaced by the pause screen.
    */
   public void showNotify() {
      GameManager.stopAll();
      // Scenes at or below 0, the splashes and the intro, are not paused.
      if(currentScene != 9 && currentScene > 0) {
         this.savedState = currentScene;
         currentScene = 9;
      }

      // The repaint makes the pause screen appear at once.
      this.repaint();
   }

   public void hideNotify() {
      // When SplashCanvas.splashFinishedCount is 1, the first hide only moves it to 2 and skips
      // the pause.
      if(SplashCanvas.splashFinishedCount == 1) {
         ++SplashCanvas.splashFinishedCount;
      } else {
         GameManager.stopAll();
         if(currentScene != 9 && currentScene > 0) {
            this.savedState = currentScene;
            currentScene = 9;
         }

         this.repaint();
      }
   }

   void scrollText(int x, int y, int visibleCount, int speed, String text) {
      // textScrollOffset keeps the scroll offset between frames.
      this.textScrollOffset = scrollTextStep(x, y, visibleCount, speed, text, this.textScrollOffset);
   }

   /**
    * Draws a window of visibleCount characters, 18 px apart, ending just before offset; as offset
    * grows the text enters at the right and moves left. Offset grows by one every speed frames and
    * wraps at length + visibleCount: 10 characters, 8 shown, speed 3 gives 18 steps, about 54
    * frames a pass.
    */
   static int scrollTextStep(int x, int y, int visibleCount, int speed, String text, int offset) {
      int start = 0;
      int length = text.length();
      // An offset past the end, for example after the text changed to a shorter one, starts again
      // from 0.
      if(offset >= length + visibleCount) {
         offset = start;
      }

      char[] chars = new char[length];
      chars = text.toCharArray();

      for(int i = offset - visibleCount; i < offset; ++i) {
         // Window positions before the start or past the end of the text are left blank.
         if(i >= 0 && i < length) {
            Painter.drawText(4, new String(new char[]{chars[i]}), x + (i - offset + visibleCount) * 18, y + fontHeight / 2, 36, 16777215, 9550);
         }
      }

      // blinkCounter paces the scroll, so speed 3 moves it on every third frame.
      if(blinkCounter % speed == 0) {
         offset = offset + 1;
         if(offset >= length + visibleCount) {
            offset = start;
         }
      }
      return offset;
   }

   /**
    * Nine-slice frame: frames[0] is the corner cell drawn four times with transforms 0 to 3,
    * frames[2] the top and bottom edge, frames[1] the side edge, and the inside is filled 10 px
    * in. If the corner is 16 px wide, width 176 gives 176 / 16 - 2 = 9 edge pieces.
    */
   public void drawFrameBox(short imageId, byte[][] frames, int x, int y, int width, int height, int fillColor, int layer) {
      Painter.drawRect(1, x + 10, y + 10, width - 20, height - 20, true, 20, fillColor, layer);
      // Edge pieces are counted in whole corner widths, so a width that is not a multiple of the
      // corner width leaves a gap before the right corner.
      byte columns = (byte)(width / frames[0][2] - 2);
      byte rows = (byte)(height / frames[0][3] - 2);
      Painter.drawRegion(imageId, x, y, frames[0], 20, 0, layer);
      Painter.drawRegion(imageId, x + width - frames[0][2], y, frames[0], 20, 1, layer);
      Painter.drawRegion(imageId, x, y + height - frames[0][3], frames[0], 20, 2, layer);
      Painter.drawRegion(imageId, x + width - frames[0][2], y + height - frames[0][3], frames[0], 20, 3, layer);

      int i;
      for(i = 0; i < columns; ++i) {
         Painter.drawRegion(imageId, x + frames[0][2] + i * frames[0][2], y, frames[2], 20, 0, layer);
         Painter.drawRegion(imageId, x + frames[0][2] + i * frames[0][2], y + height - frames[0][3], frames[2], 20, 2, layer);
      }

      for(i = 0; i < rows; ++i) {
         Painter.drawRegion(imageId, x, y + frames[0][3] + i * frames[0][3], frames[1], 20, 0, layer);
         Painter.drawRegion(imageId, x + width - frames[0][2], y + frames[0][3] + i * frames[0][3], frames[1], 20, 1, layer);
      }

   }

   /**
    * Scene 54: the party change. A black arc grows over frames 0 to 18, the screen stays black
    * until 29 with a message from 20, and the arc shrinks over frames 30 to 47 before the field
    * resumes.
    */
   void drawTransition() {
      if(animFrame >= 0 && animFrame <= 18) {
         // The sweep grows 20 degrees per frame, a full circle at frame 18.
         Painter.drawArc(2, TileMap.cameraX - 200 + TileMap.screenWidth / 2, TileMap.cameraY - 200 + TileMap.screenHeight / 2, 400, 400, 0, animFrame * 20, true, 20, 0, 4000);
      }

      if(animFrame >= 18 && animFrame < 30) {
         Painter.drawRect(1, TileMap.cameraX, TileMap.cameraY, TileMap.screenWidth, TileMap.screenHeight, true, 20, 0, 4000);
         if(animFrame >= 20) {
            // The party's roles are saved once, at frame 20.
            if(animFrame == 20) {
               this.player.saveRolesToData();
            }

            this.drawFrameBox((short)59, this.player.slotRects, TileMap.cameraX + 32, TileMap.cameraY + 144, 176, 32, 6238470, 4000);
            Painter.drawText(4, "\u66f4\u53d8\u961f\u884c\u4e2d...", TileMap.cameraX + 120, TileMap.cameraY + 160, 33, 16775337, 5000);
         }
      }

      if(animFrame >= 30 && animFrame <= 48) {
         // The sweep shrinks from 360 degrees at frame 30 to 20 at 47.
         Painter.drawArc(2, TileMap.cameraX - 200 + TileMap.screenWidth / 2, TileMap.cameraY - 200 + TileMap.screenHeight / 2, 400, 400, 0, (48 - animFrame) * 20, true, 20, 0, 4000);
      }

      // The scene ends when the counter reaches 48, so frame 48 is never drawn.
      if(++animFrame >= 48) {
         setScene((byte)7);
      }

   }
   
   /**
    * Deletes the whole record store; a failure, for example a store that does not exist yet, is
    * printed and ignored.
    */
   public void deleteSave() {
      try {
         RecordStore.deleteRecordStore("HongYiPin");
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }

   /**
    * Opens the store and creates it if missing; a failure is printed and leaves recordStore as it
    * was.
    */
   private void openRecordStore() {
      try {
         this.recordStore = RecordStore.openRecordStore("HongYiPin", true);
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }
   
   /**
    * Writes the whole game state as one record, in the exact order loadGame reads it. Exceptions
    * go to the caller; drawSaving swallows them.
    */
   public void saveGame() throws Exception {
      // Set first, so the first field written is true and a later load sees a save.
      this.saveExists = true;
      // Party data is copied into roleData before roleData is written below.
      this.player.saveRolesToData();
      int npcX = BattleScene.npcs[BattleScene.currentNpc].x;
      int npcY = BattleScene.npcs[BattleScene.currentNpc].y;
      int npcDirection = BattleScene.npcs[BattleScene.currentNpc].direction;
      boolean npcState = BattleScene.npcs[BattleScene.currentNpc].visible;
      // The current NPC's position, direction and visibility become the start position saved with
      // the game.
      BattleScene.setStartPosition(npcX, npcY, npcDirection, npcState);
      // The store is deleted and created again, so the new record is the first record of a fresh
      // store and has id 1, the id loadGame reads.
      this.deleteSave();
      this.openRecordStore();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeBoolean(this.saveExists);
      out.writeByte(BattleScene.stage);
      out.writeShort(BattleScene.startX);
      out.writeShort(BattleScene.startY);
      out.writeShort(BattleScene.startDir);
      out.writeBoolean(BattleScene.startVisible);
      out.writeInt(BattleScene.gold);
      out.writeByte(BattleScene.currentNpc);
      // partySize is written before the indices, and loadGame sizes partyIndices from it, so it
      // must equal partyIndices.length.
      out.writeByte(BattleScene.partySize);

      int i;
      for(i = 0; i < this.player.partyIndices.length; ++i) {
         out.writeInt(BattleScene.partyIndices[i]);
      }

      for(i = 0; i < BattleScene.roleData.length; ++i) {
         for(int j = 0; j < BattleScene.roleData[i].length; ++j) {
            out.writeShort(BattleScene.roleData[i][j]);
         }
      }

      // 200 event flags and then 10 by 3 records, as ints.
      for(i = 0; i < 200; ++i) {
         out.writeInt(Cheats.eventStates[i]);
      }
      for(i = 0; i < 10; ++i) 
    	  for (int j = 0; j < 3; ++j) 
    		  out.writeInt(Cheats.records[i][j]);
         
      // The first 40 prop rows and the first 30 equipment rows are written byte for byte at their
      // full row length.
      for(i = 0; i < 40; ++i) {
         for(int j = 0; j < DataTable.props[i].length; ++j) {
            out.writeByte(DataTable.props[i][j]);
         }
      }

      for(i = 0; i < 30; ++i) {
         for(int j = 0; j < DataTable.equipment[i].length; ++j) {
            out.writeByte(DataTable.equipment[i][j]);
         }
      }

      // The saved grids (3 by 6 by 7) and lists (3 by 10 by 3) use fixed sizes that loadGame reads
      // back the same way.
      for(i = 0; i < 3; ++i) {
         for(int j = 0; j < 6; ++j) {
            for(int k = 0; k < 7; ++k) {
               out.writeByte(this.player.savedGrids[i][j][k]);
            }
         }
      }

      for(i = 0; i < 3; ++i) {
         for(int j = 0; j < 10; ++j) {
            for(int k = 0; k < 3; ++k) {
               out.writeByte(this.player.savedLists[i][j][k]);
            }
         }
      }

      byte[] data = bytes.toByteArray();
      bytes.close();
      out.close();
      // The record is added to the freshly created store, then the store is closed.
      this.recordStore.addRecord(data, 0, data.length);
      this.recordStore.closeRecordStore();
   }

   /**
    * Reads record 1 back in saveGame's order. It returns true on success; on any failure it closes
    * the store, prints the error and returns false, and fields already read keep their new values.
    */
   public boolean loadGame() {
      this.openRecordStore();

      try {
         ByteArrayInputStream bytes = new ByteArrayInputStream(this.recordStore.getRecord(1));
         DataInputStream in = new DataInputStream(bytes);
         bytes.close();
         in.close();
         this.saveExists = in.readBoolean();
         BattleScene.stage = in.readByte();
         BattleScene.startX = in.readShort();
         BattleScene.startY = in.readShort();
         BattleScene.startDir = in.readShort();
         BattleScene.startVisible = in.readBoolean();
         BattleScene.gold = in.readInt();
         BattleScene.currentNpc = in.readByte();
         BattleScene.partySize = in.readByte();
         // A new index array is sized from the stored partySize; the loop below reads the same
         // static array through player.
         BattleScene.partyIndices = new int[BattleScene.partySize];

         for(int i = 0; i < this.player.partyIndices.length; ++i) {
            BattleScene.partyIndices[i] = in.readInt();
         }

         // The stored currentNpc byte is read only to keep the stream aligned. The active NPC
         // comes from the first party index, so partySize must be at least 1 or the load fails.
         BattleScene.currentNpc = (byte)BattleScene.partyIndices[0];

         for(int i = 0; i < BattleScene.roleData.length; ++i) {
            for(int j = 0; j < BattleScene.roleData[i].length; ++j) {
               BattleScene.roleData[i][j] = in.readShort();
            }
         }

         // Event flags, records, grids and lists get new arrays, while props and equipment are
         // filled in place, so those arrays must have the row sizes that were saved.
         Cheats.eventStates = new int[200];

         for(int i = 0; i < 200; ++i) {
            Cheats.eventStates[i] = in.readInt();
         }
         Cheats.records = new int[10][3];
         for(int i = 0; i < 10; ++i) {
        	 for (int j = 0; j < 3; ++j) {
	            Cheats.records[i][j] = in.readInt();
	         }
         }
         
         for(int i = 0; i < 40; ++i) {
            for(int j = 0; j < DataTable.props[i].length; ++j) {
               DataTable.props[i][j] = in.readByte();
            }
         }

         for(int i = 0; i < 30; ++i) {
            for(int j = 0; j < DataTable.equipment[i].length; ++j) {
               DataTable.equipment[i][j] = in.readByte();
            }
         }

         this.player.savedGrids = new byte[3][6][7];

         for(int i = 0; i < 3; ++i) {
            for(int j = 0; j < 6; ++j) {
               for(int k = 0; k < 7; ++k) {
                  this.player.savedGrids[i][j][k] = in.readByte();
               }
            }
         }

         this.player.savedLists = new byte[3][10][3];

         for(int i = 0; i < 3; ++i) {
            for(int j = 0; j < 10; ++j) {
               for(int k = 0; k < 3; ++k) {
                  this.player.savedLists[i][j][k] = in.readByte();
               }
            }
         }

         // The store is closed only after every field has been read.
         this.recordStore.closeRecordStore();
         return true;
      } catch (Exception exception) {
         // The store is closed again on the failure path; an error from that close is ignored.
         try {
            this.recordStore.closeRecordStore();
         } catch (RecordStoreException ignored) {
            ;
         }

         exception.printStackTrace();
         System.out.println("READ ERROR!");
         return false;
      }
   }

   public static long getTimeMillis() {
      // Returns 0 until SplashCanvas.splashFinishedCount reaches 1.
      return SplashCanvas.splashFinishedCount >= 1?System.currentTimeMillis():0L;
   }

   public static InputStream getResourceAsStream2(Class owner, String name) {
      // Returns null until SplashCanvas.splashFinishedCount reaches 1. A name without a leading
      // slash is made absolute so it resolves from the root.
      if(SplashCanvas.splashFinishedCount >= 1) {
         if(owner != null) {
            // With an owner class the name is passed unchanged and resolved as
            // Class.getResourceAsStream does, relative to that class's package unless it starts
            // with '/'.
            return owner.getResourceAsStream(name);
         }

         if(!name.startsWith("/")) {
            name = '/' + name;
         }

         // String's class lives in java.lang, so only the absolute name made above finds a
         // resource at the root.
         return ("").getClass().getResourceAsStream(name);
      } else {
         return null;
      }
   }
}

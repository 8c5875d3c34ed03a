import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * A full-screen canvas whose scene state lives in static fields, so every scene switch goes
 * through setScene. The last instance constructed is kept in instance.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	public static byte				sceneId;

	// Kích thước màn hình
	public static final int SCREEN_WIDTH = 240;
	public static final int SCREEN_HEIGHT = 320;

	protected static final Font	font;
	protected static final Font	fontMedium;
	protected static final Font	fontLarge;

	// Chiều cao dòng chữ (font nhỏ)
	public static  int lineGap;

	// Input actions
	public static final int	ACTION_UP				= -1;
	public static final int	ACTION_DOWN				= -2;
	public static final int	ACTION_LEFT				= -3;
	public static final int	ACTION_RIGHT			= -4;
	public static final int	ACTION_FIRE				= -6;
	public static final int	ACTION_BACK				= -7;
	public static final int	ACTION_MENU				= -5;
	public static final int	ACTION_CANCEL			= -11;

	/**
	 * These equal the character codes of '0' to '9', the same values as Canvas.KEY_NUM0 to
	 * KEY_NUM9.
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
	/**
	 * The same values as Canvas.KEY_STAR and Canvas.KEY_POUND.
	 */
	public static final byte	KEY_STAR				= 42;	// '*'
	public static final byte	KEY_POUND				= 35;	// '#'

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
	 * Reset by setScene. Scenes use it both as a frame counter and as a table index, so its range
	 * depends on the current scene.
	 */
	static int					animFrame;		// Đếm số frame trong scene hiện tại
	static int 		 sceneCounter;
	public static int 	 blinkCounter;
	public static boolean  soundEnabled;	// Có bật âm thanh hay không?

	GameEngine		engine;
	static GameCanvas	instance;
	GameWorld		world;
	int				offsetX;
	int				offsetY;
	public static String	storyText;
	String			message;
	byte			mode;
	short[][]		tileRects;
	byte[][]		iconRects;
	byte			option;
	byte			optionCount;
	/**
	 * Static, so it is shared by every instance and cleared on each scene switch.
	 */
	static boolean	sceneInitialized;
	byte			page;
	byte			pageCount;
	String			title;
	boolean			confirmed;
	byte			menuIndex;
	byte			menuTop;
	byte			menuCount;
	byte			menuCursor;
	int				value;
	byte			step;
	String[]		lines;
	public static final byte	MAX_COUNT	= 8;
	static byte		dialogType;
	byte			row;
	byte			column;
	byte[][]		mapData;
	byte[][]		objectData;
	byte			tab;
	byte			tabCount;
	byte			listIndex;
	byte			listTop;
	byte			listCount;
	short			timer;
	int[]			fadeColors;
	byte			colorIndex;
	int				color;
	byte			tipIndex;
	String[]		tips;
	String			tipText;
	static byte		soundIndex;
	static byte		musicIndex;
	static String	hintText;
	static boolean	paused;
	static int		pageLimit;
	static int		totalTime;
	public static String	playerName;
	static int		money;
	static String	statusText;
	static String[]	textLines;
	static boolean	dirty;
	byte			cellSize;
	private static final String[]	introLines;
	short			scrollOffset;
	private static final String[]	contactInfo;
	private static final String[]	helpLines;
	private int		loadStep;
	int				visibleRows;
	static boolean	saveExists;
	boolean			confirmShown;
	boolean			waiting;
	public static boolean	keyHandled;
	public static boolean	gameStarted;
	public static byte		difficulty;
	public static String	inputText;
	byte			itemsPerPage;
	public static byte		saveSlot;
	boolean			loaded;
	byte			subState;
	int				progress;
	// RMS
	RecordStore		recordStore;
	private Object	attachment;
	boolean			running;
	boolean			repaintPending;
	private static String[]	cachedStrings;
	private static byte[]	data;
	private int		counter = 0;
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
	private static int	readIndex;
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

	static
	{
		cachedStrings = new String[20];
		data = new byte[1925];
		readIndex = 0;
		sceneId = 0;
		font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		fontMedium = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
		fontLarge = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE );
		// This depends on font, so it must stay after the font assignments.
		lineGap = font.getHeight();
		// Both start at the same value, so no earlier scene is recorded before the first switch.
		currentScene = -3;
		previousScene = -3;
		animFrame = 0;
		sceneCounter = 0;
		blinkCounter = 0;
		soundEnabled = false;
		paused = false;
		pageLimit = 11;
		introLines = new String[]{"\u52a9\u4e0b\uff0c\u8d70\u51fa\u4e86\u5149\u4e4b\u6751\u7684\u7ed3",
				"\u754c\uff0c\u5f00\u59cb\u4e86\u6f2b\u957f\u7684\u5386\u9669\u5f81\u7a0b\u3002"};
		contactInfo = new String[]{"\u5ba2\u670d\u7535\u8bdd\uff1a", "010-55501234", "\u5ba2\u670d\u90ae\u7bb1\uff1a",
				"help@mail.", "service.example"};
		helpLines = new String[]{"=\u6545\u4e8b\u80cc\u666f=", "\u516c\u5143207\u5e74,\u5efa\u5b89\u5341",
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
		keyHandled = false;
		gameStarted = false;
		inputText = "";
		Object unusedObject = null;
		byte[] unusedBuffer = new byte[1925];
		// Đọc dữ liệu từ resource "/_bb"
		try
		{
			// A single read() may fill fewer than the 1925 bytes of data. Bytes it does not fill
			// keep their default value.
			InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
			resourceAsStream.read(data);
			resourceAsStream.close();
		}
		catch (Exception ex) {}
	}

	public GameCanvas()
	{
		world = new GameWorld();
		offsetX = 0;
		offsetY = 0;
		// Each entry is {x, y, width, height} of a 16x16 cell. Entries 0-7 lie on row y = 0,
		// entries 8-15 on row y = 16, and the last two sit in the column at x = 128.
		tileRects = new short[][]{{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16},
				{80, 0, 16, 16}, {96, 0, 16, 16}, {112, 0, 16, 16}, {0, 16, 16, 16}, {16, 16, 16, 16}, {32, 16, 16, 16},
				{48, 16, 16, 16}, {64, 16, 16, 16}, {80, 16, 16, 16}, {96, 16, 16, 16}, {112, 16, 16, 16},
				{128, 0, 16, 16}, {128, 16, 16, 16}};
		// These are stored as bytes, so any coordinate added here must stay at or below 127.
		iconRects = new byte[][]{{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16},
				{0, 16, 16, 16}, {16, 16, 16, 16}, {32, 16, 16, 16}, {48, 16, 16, 16}, {64, 16, 16, 16},
				{0, 32, 16, 16}, {16, 32, 16, 16}, {32, 32, 16, 16}, {48, 32, 16, 16}, {64, 32, 16, 16}};
		// The sequence steps down and then back up, so cycling through it from index 5 to 0
		// continues smoothly.
		fadeColors = new int[]{2484435, 1684387, 1349513, 1013098, 1349513, 1684387};
		tipIndex = 0;
		tips = new String[]{"\u5b9a\u65f6\u7684\u4fdd\u5b58\u6e38\u620f\uff0c\u662f\u4e2a\u5f88\u4e0d\u9519\u7684\u9009\u62e9",
				"\u4e0d\u8981\u8d38\u7136\u8fdb\u5165\u9ad8\u7ea7\u533a\u57df\uff0c\u6700\u597d\u4e0d\u8981\u6253\u540d\u5b57\u662f\u7ea2\u8272\u7684\u602a\uff0c\u6253\u4e0d\u8fc7\u9003\u8dd1\u662f\u4e0a\u7b56",
				"\u5927\u90e8\u5206\u57ce\u9547\u90fd\u6709\u6b66\u5668\u5e97\uff0c\u90a3\u91cc\u53ef\u4ee5\u5f3a\u5316\u88c5\u5907",
				"\u5f53\u89d2\u8272\u7684\u7b49\u7ea7\u5230\u8fbe\u4e00\u5b9a\u7684\u65f6\u5019\uff0c\u5728\u89d2\u8272\u7684\u6280\u80fd\u9762\u7248\u4e2d\u53ef\u4ee5\u82b1\u94b1\u63d0\u5347\u6280\u80fd",
				"\u88c5\u5907\u7684\u54c1\u7ea7\u53ef\u4ee5\u901a\u8fc7\u989c\u8272\u5206\u8fa8\u51fa\u6765\uff0c\u4ece\u4f4e\u5230\u9ad8\u4f9d\u6b21\u4e3a\uff1a\u767d\u8272\uff0c\u84dd\u8272\uff0c\u7eff\u8272\uff0c\u7d2b\u8272",
				"\u88c5\u5907\u7c7b\u9053\u5177\u5fc5\u987b\u88c5\u5728\u8eab\u4e0a\u624d\u80fd\u53d1\u6325\u4f5c\u7528",
				"\u952e\u76d80\u53f7\u952e\u6253\u5f00\u4eba\u7269\u5c5e\u6027\u754c\u9762\uff0c\u952e\u76d8*\u53f7\u952e\u67e5\u770b\u4efb\u52a1\u63d0\u793a",
				"\u5b9d\u7bb1\u91cc\u9762\u7684\u9053\u5177\u6709\u52a9\u4e8e\u4f60\u7684\u5192\u9669\uff0c\u5c3d\u91cf\u4e0d\u8981\u653e\u8fc7\u4efb\u4f55\u4e00\u4e2a\u5b9d\u7bb1"};
		cellSize = 16;
		scrollOffset = 0;
		visibleRows = 13;
		confirmShown = false;
		waiting = false;
		itemsPerPage = 12;
		loaded = false;
		progress = 0;
		running = false;
		repaintPending = false;
		setFullScreenMode(true);
		// Set before GameEngine is built, so the static reference already points here while that
		// constructor runs.
		instance = this;
		engine = new GameEngine();
	}

	// Chuyển sang scene mới, lưu lại scene trước đó
	public static void setScene(byte scene)
	{
		// Per-scene counters restart from zero on every switch, even when switching to the scene
		// already shown.
		animFrame = 0;
		// Calling this twice with the same scene leaves previousScene equal to currentScene, which
		// loses the scene before it.
		previousScene = currentScene;
		currentScene = scene;
		// Cleared so the new scene runs its one-time setup on its first frame.
		sceneInitialized = false;
		keyHandled = false;
	}

	public void drawBackgroundImage()
	{
		Renderer.drawImage(5, Viewport.originX, Viewport.originY, 20, (byte) 0, 0);
	}

	// Cuộn đoạn giới thiệu cốt truyện từ dưới lên, hết thì sang scene 7
	private void drawStoryScroll(int x, int y)
	{
		// The whole screen is filled first, then a 30px band at the top and another at the bottom.
		// The bottom band starts at 320 - 30 = 290.
		Renderer.drawRect((byte) 1, x, y, 240, 320, true, 20, 0, 0);
		Renderer.drawRect((byte) 1, x, y, 240, 30, true, 20, 0, 10);
		Renderer.drawRect((byte) 1, x, y + 320 - 30, 240, 30, true, 20, 0, 10);
		// Lines start 20px below the bottom edge, 19px apart, and rise 2px per frame, so this is
		// the frame count until the last line has passed the top. For example, 10 lines give (190
		// + 340) / 2 = 265 frames, when the last line sits at originY + 340 + 171 - 530 = originY
		// - 19, just off screen.
		int scrollEnd = (splitLines(storyText).length * 19 + 320 + 20) / 2;
		for (int line = 0; line < splitLines(storyText).length; line++)
		{
			Renderer.drawOutlinedString((byte) 4, splitLines(storyText)[line], Viewport.originX + 120,
					Viewport.originY + 320 + 20 + line * 19 - animFrame * 2, 33, 0, 16775337, 2);
		}
		// setScene resets animFrame to 0, so the scroll restarts from the bottom if scene 7 ever
		// comes back here. The label below is still drawn on this last frame.
		if (++animFrame >= scrollEnd)
		{
			setScene((byte) 7);
		}
		// Placed inside the bottom band, 12px from the left edge.
		Renderer.drawString((byte) 4, "\u8df3\u8fc7", x + 12, y + 320 - 10 + lineGap / 2, 36, 16777215, 20);
	}

	private void drawSoundPrompt(Graphics graphics)
	{
		drawBackground(graphics, 0);
		Renderer.drawString((byte) 4, (new String[]{"\u8981\u6253\u5f00\u58f0\u97f3\u5417\uff1f"})[0], Viewport.originX + 120,
				Viewport.originY + 160, 0x20 | 1, 16777215, 50);
		drawSoftKeys(0, 1);
	}

	private void drawNewGameConfirm(Graphics graphics)
	{
		drawBackground(graphics, 0);
		String[] messageLines = {"\u5f00\u59cb\u65b0\u6e38\u620f\u4f1a\u5220\u9664", "\u4ee5\u524d\u4fdd\u7559\u7684\u5b58\u6863",
				"\u4f60\u786e\u5b9a\u8981\u91cd\u65b0\u5f00\u59cb\u5417"};
		for (int index = 0; index < messageLines.length; index++)
		{
			Renderer.drawString((byte) 4, messageLines[index], Viewport.originX + 120,
					Viewport.originY + 160 - 30 + index * 20, 33, 16777215, 50);
		}
		drawSoftKeys(0, 1);
	}

	private void drawLoading(Graphics graphics)
	{
		Viewport.setOrigin(0, 0);
		drawPanel(graphics, 40);
		// animFrame indexes a six-entry table, so it must stay within 0..5 while this scene is
		// shown or this line throws. The frame value times 12 gives the source x; frame 3 reads
		// from x = 36.
		Renderer.drawImageRegion(55, 96, 166, 0, (new byte[]{0, 1, 2, 3, 4, 5})[animFrame] * 12, 48, 12, 36, (byte) 0, 10);
		drawBar(0, 160, 240, 20, 9);
	}

	private void drawExiting(Graphics graphics)
	{
		String[] messageLines = {"\u6b63\u5728\u9000\u51fa\u6e38\u620f"};
		for (int index = 0; index < messageLines.length; index++)
		{
			Renderer.drawString((byte) 4, messageLines[index], 120, 60 + index * 20, 0x10 | 1, 16777215, 1);
		}
		// animFrame starts at 0 after setScene, so the exit runs on the eleventh call.
		if (++animFrame > 10)
		{
			GameMIDlet.exitApp();
		}
	}

	private void doNothing() {}
}

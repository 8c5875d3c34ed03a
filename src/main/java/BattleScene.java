/*
 * Runs the field map and the turn-based battle on shared static state: the party, enemies and NPC
 * arrays, gold, roleData and the enemy plan are read and written by GameCanvas, TileMap, Hero,
 * Skill and DataTable as well. On the map, updateFrame moves the camera and counts walking frames
 * toward a random encounter. Either planEnemies or the queueEnemy/startQueuedBattle pair fills
 * enemyPlan, and startBattle turns that plan into Hero objects placed on both sides. The battle is
 * a state machine on currentState: updateBattle ticks every hero and picks the next actor,
 * drawBattle draws and also advances several timed states, and handleKey walks the command, skill,
 * item and target menus. Every change goes through setState, which zeroes step, remembers
 * previousState and re-enables canSelect, so cancel keys can return to the menu that came before;
 * advanceState is a loading sequence that must be called repeatedly until it returns true.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏场景
 */
public final class BattleScene {

	/**
	 * Cached GameCanvas.instance; the menus keep their cursors (skillCursor, itemCursor, descPage)
	 * on it, and frame, button and card drawing goes through it.
	 */
	GameCanvas game;

	/**
	 * One map view shared by all scene code; besides drawing, it supplies the encounter table
	 * (enemies, enemyLevel), the map name for the bubble and the battle background index.
	 */
	public static TileMap mapView;

	DataTable inventory;

	/**
	 * 当前可用的技能
	 */
	Skill[] skills;
	/**
	 * 队伍,最多3个角色
	 */
	public static Hero[] party;
	/** 敌人队伍，最多三人 */
	public static Hero[] enemies;
	/** 场景中的游戏角色 */
	static Direction[] npcs;
	/**
	 * One row per planned enemy: column 0 is the enemy type and column 1 its level; planEnemies
	 * adds a column 2 set to 1 when Painter.chance(5) succeeds, while startQueuedBattle builds
	 * two-column rows. spawnEnemies hands each row to Hero.loadEnemy.
	 */
	public static byte[][] enemyPlan;

	int viewLeft;
	int textOffsetY;
	int viewTop;
	int viewRight;
	int viewBottom;

	/**
	 * 玩家金钱
	 */
	public static int gold = 0;
	/**
	 * 编队成员
	 */
	public static int[] partyIndices = { 0 };
	/**
	 * 当前选中角色
	 */
	public static byte selectedRole = 0;

	public static byte partySize = 1;

	/**
	 * 当前场景下NPC指针
	 */
	public static byte currentNpc;
	/**
	 * 当前地图编号
	 */
	static byte stage = 1;
	/**
	 * 随机对象
	 */
	static Random random = new Random();
	/** 当前场景资源是否已经加载 */
	public static boolean loaded = false;
	/**
	 * 画面震动时间
	 */
	public static byte shakeFrames = 0;
	/**
	 * 游戏参数
	 */
	static Hashtable settings = new Hashtable();
	/**
	 * 角色数据
	 */
	public static short[][] roleData = { { 0, 1, 9999, 9999, 0, 20, 22, 32, 5, 30, 132, 128, 0 },
			{ 1, 1, 9999, 9999, 0, 11, 24, 24, 4, 12, 88, 148, 0 },
			{ 2, 12, 9999, 9999, 0, 10, 35, 28, 4, 6, 144, 80, 0 }, };

	/**
	 * Stored map position for the controlled NPC; -1 in x, y or direction means nothing is stored,
	 * and applyStartPosition then leaves the NPC alone. startBattle records the position here so
	 * the walk resumes from the same spot.
	 */
	static short startX = -1;
	static short startY = -1;
	static short startDir = -1;
	static boolean startVisible;
	/**
	 * 战斗中的站位,前三个是己方,后三个是敌方
	 */
	public final static short[][] formationSlots = { { 205, 160 }, { 175, 195 }, { 205, 230 }, { 35, 160 },
			{ 65, 195 }, { 35, 230 }, };
	/**
	 * Frames walked since the last encounter; tickEncounterTimer starts a battle once this reaches
	 * nextEncounterAt, which is re-rolled from encounterInterval after each trigger and at
	 * advanceState step 10.
	 */
	short encounterCounter = 0;
	short nextEncounterAt = 0;
	byte encounterInterval = 75;
	/**
	 * While true, tickEncounterTimer returns at once and no random battle starts.
	 */
	boolean encountersOff;
	byte pageIndex = 1;
	byte pageCount = 1;
	/**
	 * Drop records for the next victory: 7-byte rows are equipment (flag, code, level, three bytes
	 * set to 0 or -1 from rollRarity, and a zero) and 3-byte rows are stackable items (flag, code,
	 * count); buildLootLines tells the kinds apart by row length.
	 */
	public static byte[][] rewards;
	/**
	 * Passed to Painter.chance once per planned enemy in countDropRolls; each success adds one
	 * drop row.
	 */
	public static final byte dropChance = 40;
	/**
	 * Scripted enemies as {index, level} pairs, filled by queueEnemy and drained into enemyPlan by
	 * startQueuedBattle.
	 */
	private static Vector enemyQueue = new Vector();
	/**
	 * Number of enemies in the current plan; loops over enemies use this instead of
	 * enemies.length, and both planning paths keep the two equal.
	 */
	static byte enemyCount;

	/**
	 * Per-hero-kind copies (three kinds) of the 6x7 equipment grid and the 10x3 skill list,
	 * written by saveRolesToData and copied back by restoreRolesFromData; resetGame replaces both
	 * with zeroed arrays.
	 */
	byte[][][] savedGrids = new byte[3][6][7];
	byte[][][] savedLists = new byte[3][10][3];

	/**
	 * Set by requestStage; advanceState step 20 loads the stage and its NPCs only while this is
	 * true, and step 35 clears it.
	 */
	static boolean pendingLoad;

	/**
	 * Point handed to scrollCamera on the map: the controlled NPC's position moved half a tile
	 * right and half a tile up, recomputed in every updateFrame.
	 */
	public static int cursorX, cursorY;

	/**
	 * While true, updateFrame stops scrolling the camera toward the cursor; advanceState step 1
	 * sets it back to false.
	 */
	boolean cursorHidden = false;

	/**
	 * 地图名字气泡显示序号
	 */
	byte bubbleFrame;
	/**
	 * 是否显示气泡
	 */
	boolean showBubble;

	/**
	 * Progress counter of advanceState; only 1 and the multiples of 5 up to 40 do work, the other
	 * values just advance.
	 */
	int stateStep = 0;

	/**
	 * Set by startQueuedBattle and cleared at advanceState step 5. While true, assignEnemySkills
	 * always gives skills, the command cursor stops at 3 so retreat cannot be chosen, and party
	 * skills with statusType 4 neither roll nor apply their status.
	 */
	static boolean isCalaMode = false;
	static boolean isCanEscape = false;

	public final static byte modeIdle = 0;
	public final static byte modePlace = 1;
	public final static byte modeSkill = 2;
	public final static byte modeItem = 3;
	public final static byte modeEscape = 4;
	public final static byte modeTarget = 3;
	public final static byte modeCast = 4;
	public final static byte modeWait = 6;

	/**
	 * Set while a type 3 effect is processed; while set, the shared drawRegion call at the end of
	 * drawEffects is skipped for every effect, and it is cleared whenever any effect plays its
	 * last frame.
	 */
	public static boolean skillBusy;

	/**
	 * Each entry is an int[5] of {x, y, current frame, type, flip} appended by addEffect;
	 * drawEffects advances the frame on each call and removes the entry after its last frame.
	 */
	public static Vector effects = new Vector();

	// 状态
	private static final byte SCENE_NONE = 0;
	private static final byte SCENE_MENU = 1;
	private static final byte SCENE_COMMAND = 2;
	private static final byte SCENE_ACTION = 3;
	private static final byte SCENE_CONFIRM = 4;
	private static final byte SCENE_STRIKE = 5;
	private static final byte SCENE_GUARD = 6;
	private static final byte SCENE_OPEN = 7;
	private static final byte SCENE_HEAL = 8;
	private static final byte SCENE_FIRE = 9;
	private static final byte SCENE_BATTLE_INIT = 10;
	private static final byte SCENE_CAST = 11;
	private static final byte SCENE_USE = 12;
	private static final byte SCENE_TOGGLE_ENEMIES = 13;
	private static final byte SCENE_BATTLE_RUN = 14;
	private static final byte SCENE_END = 15;
	private static final byte SCENE_DEAD = 16;
	private static final byte SCENE_CHANT = 17;
	private static final byte SCENE_LOOT_INIT = 18;
	private static final byte SCENE_LOOT = 19;
	private static final byte SCENE_LOOT_RESULT = 20;

	/**
	 * 状态循环步数
	 */
	int step = 0;

	/**
	 * Frame counter of the running phase; the timed routines compare it with fixed frame numbers,
	 * so code entering those states zeroes it itself, because setState does not.
	 */
	public static int phaseTimer = 0;
	/**
	 * 战斗状态
	 */
	int currentState = 0;
	/**
	 * 上一个战斗状态
	 */
	int previousState = 0;

	/**
	 * Outcome after the battle: 0 when every party member is at 0 hp, 2 when the party lost but
	 * someone still had hp (a retreat), and 1 after a victory.
	 */
	public static int resultCode;
	/**
	 * 战斗结束的消息
	 */
	public static String[] messages;
	/**
	 * 消息对应的颜色
	 */
	public static int[] messageColors;

	/**
	 * Lines for the loot panel, one per reward plus a final gold line, built by buildLootLines.
	 */
	String[] lootLines;

	/**
	 * Amount restored by the item in use, kept across frames so drawDamageNumber shows the same
	 * number through its whole animation.
	 */
	short lastDamage = 0;

	byte species = 0;

	byte targetId = 0;

	/**
	 * Rows filled by initParticles; it only writes into them, so both arrays must be allocated
	 * before it runs.
	 */
	short[][] npcSpawns;
	short[][] sprites;

	/**
	 * Skill code an enemy picked in chooseEnemyAction; chosenTarget is the slot pickRandomTarget
	 * settled on.
	 */
	byte chosenSkill;
	byte chosenTarget = 0;

	/**
	 * Each flake is {x, y} in map coordinates with its own snowSpeed; during a critical hit the
	 * flakes are drawn as streaks moving left.
	 */
	public static short[][] snowFlakes;// 雪花
	public static byte[] snowSpeed;
	public static final int snowCount = 20;
	/**
	 * Added to every flake's speed at init, doubled in the per-frame move, and added to the drawn
	 * streak length.
	 */
	public static int snowBase = 8;// 风力大小

	/**
	 * Height band, measured from the camera's top, in which a flake reappears after leaving the
	 * left edge.
	 */
	int snowRange = GameCanvas.SCREEN_HEIGHT;
	/**
	 * Half of this value shifts every streak down in drawSnow.
	 */
	int scrollOffset = 0;

	/**
	 * Per-slot results of the current action, rebuilt by computeAction and read by
	 * runActionAnimation during frames 19..47; index n is a slot on the side being acted on.
	 */
	int[] damage = new int[3];
	boolean[] statusLands = new boolean[3];
	boolean[] critical = new boolean[3];
	boolean[] landed = new boolean[3];
	/**
	 * Slot of the chosen target: an index into enemies when aiming at enemies, or an index into
	 * partyIndices when aiming at allies.
	 */
	byte targetIndex;

	static boolean pendingPenalty = false;
	/**
	 * Set when a skill animation starts; while it stays true runActionAnimation stops advancing
	 * phaseTimer, so the damage frames wait. updateBattle state 1 clears it before each turn.
	 */
	static boolean actionDone = false;
	/**
	 * Three 16x16 source rectangles passed to drawFrameBox for the battle panels.
	 */
	byte[][] slotRects = { { 0, 0, 16, 16 }, { 16, 0, 16, 16 }, { 32, 0, 16, 16 } };
	/**
	 * Maps mapView.battleBg to the effect id shown by drawBattleBackground.
	 */
	public static final short[] iconIds = { 6, 7, 8, 9 };

	/**
	 * Gates the confirm key in handleKey; setState sets it true and the draw routines recompute it
	 * every frame for the highlighted entry, so confirmation follows what was last drawn.
	 */
	boolean canSelect = true;
	/**
	 * Scope of the chosen action: drawEnemyTargets marks one enemy for 0 and all enemies for 1.
	 */
	byte skillZone = 2;

	/**
	 * drawWrappedText puts this many characters on the first line and the rest on the second.
	 */
	byte nameCharsPerLine = 10;
	/**
	 * Index into drawCommandBar's rise table; it climbs to the last entry and stays there.
	 */
	byte commandBarFrame;
	byte pulseFrame = 0;
	/**
	 * Whose turn it is: 0..2 is a position in partyIndices and 10 plus n means enemies[n]; every
	 * "actorIndex < 10" test checks which side acts.
	 */
	byte actorIndex = 0;

	/**
	 * GameCanvas.instance must already exist; the map view is sized to the screen.
	 */
	public BattleScene() {
		game = GameCanvas.instance;
		mapView = new TileMap(this, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
		inventory = new DataTable(this);
	}

	public static void putSetting(String key, String value) {
		settings.put(key, value);
	}

	public static void removeEntry(String key) {
		settings.remove(key);
	}

	/**
	 * Returns null rather than an empty array when nothing is stored; otherwise the values in the
	 * Hashtable's enumeration order, which is not fixed.
	 */
	public static String[] getEntryValues() {
		if (settings.isEmpty()) {
			return null;
		} else {
			Vector vector = new Vector();

			for (Enumeration e = settings.elements(); e.hasMoreElements();) {
				vector.addElement(e.nextElement());
			}

			String[] arrays = new String[vector.size()];
			vector.copyInto(arrays);
			return arrays;
		}
	}

	/**
	 * Forwards to the NPC under control; the argument is not read.
	 */
	public void releaseNpcKey(int oper) {
		npcs[currentNpc].releaseKey();
	}

	public void sendNpcCommand(int command) {
		npcs[currentNpc].command(command);
	}

	public void loadSkillsFor(Hero hero) {
		// Builds one Skill per occupied slot, reading the code from column 1 of the first
		// skillCount rows, so occupied rows must come first in skillSlots.
		skills = null;
		// skillCount is set to the number of skills and later bounds the skill cursor.
		game.skillCount = DataTable.countItems(hero.skillSlots);
		skills = new Skill[game.skillCount];
		for (int cnt = 0; cnt < game.skillCount; cnt++) {
			skills[cnt] = new Skill(this);
			skills[cnt].load(hero.skillSlots[cnt][1]);
		}
	}

	public void setSkill(byte code) {
		// Leaves exactly one skill, so callers read it as skills[0] (or skills[game.skillCursor]
		// with the cursor at 0); used for item-cast skills and enemy actions.
		skills = null;
		skills = new Skill[1];
		skills[0] = new Skill(this);
		skills[0].load(code);
	}

	public static void markLoaded() {
		GameCanvas.setScene((byte) 15);
		loaded = true;
	}

	/**
	 * 普通攻击
	 */
	public void setDefaultSkill() {
		// Code 45 is the plain attack: runActionAnimation words it as an attack rather than a
		// cast, and chooseEnemyAction falls back to it.
		skills = null;
		skills = new Skill[1];
		skills[0] = new Skill(this);
		skills[0].load(45);
	}

	public void loadRoleData() {
		// One Hero per roleData row in row order, so party[i] comes from row i; saveRolesToData
		// writes back by each hero's kind.
		if (roleData != null) {
			party = new Hero[roleData.length];
			for (int cnt = 0; cnt < roleData.length; cnt++) {
				party[cnt] = new Hero(this);
				party[cnt].loadRole(roleData[cnt]);
			}
		} else {
			System.out.println("Load role Data Fail");
		}
	}

	public int findNpcAt(int ox, int oy) {
		// Returns the first visible NPC, other than the controlled one, whose box holds the point
		// strictly: x between x and x+width, y between y-height and y, so y is the bottom edge.
		// With at most one NPC, or control disabled, the answer is -1.
		if (npcs.length <= 1 || !Cheats.controlEnabled) {
			return -1;
		}
		for (int crr = 0; crr < npcs.length; crr++) {
			if (crr != currentNpc && npcs[crr].visible) {
				if (ox > npcs[crr].x && ox < npcs[crr].x + npcs[crr].width) {
					if (oy > npcs[crr].y - npcs[crr].height && oy < npcs[crr].y) {
						return crr;
					}
				}
			}
		}
		return -1;
	}

	public void applyStartPosition() {
		// x, y and direction must all be set; a -1 in any leaves the NPC where it is.
		if (startX == -1 || startY == -1 || startDir == -1) {
			return;
		}
		npcs[currentNpc].x = startX;
		npcs[currentNpc].y = startY;
		npcs[currentNpc].direction = startDir;
		npcs[currentNpc].visible = startVisible;
	}

	public static void setStartPosition(int x, int y, int direction, boolean visible) {
		startX = (short) x;
		startY = (short) y;
		startDir = (short) direction;
		startVisible = visible;
	}

	public void layoutParty() {
		// Resets every member, then places them by party size: one member stands in slot 1, two
		// use slots 0 and 2, three use slots 0..2; other sizes keep their old positions.
		int i;
		for (i = 0; i < partyIndices.length; i++) {
			party[partyIndices[i]].resetState();
		}
		// 单个站中间
		switch (partyIndices.length) {
		case 1:
			party[partyIndices[0]].x = formationSlots[1][0];
			party[partyIndices[0]].y = formationSlots[1][1];
			break;

		// 两个站前后
		case 2:
			party[partyIndices[0]].x = formationSlots[0][0];
			party[partyIndices[0]].y = formationSlots[0][1];

			party[partyIndices[1]].x = formationSlots[2][0];
			party[partyIndices[1]].y = formationSlots[2][1];
			break;

		// 三人均分
		case 3:
			for (i = 0; i < partyIndices.length; i++) {
				party[partyIndices[i]].x = formationSlots[i][0];
				party[partyIndices[i]].y = formationSlots[i][1];
			}
			break;
		default:
			break;
		}
		// Every member starts 64 pixels right of its slot so drawIntro can slide it in by 8 pixels
		// per frame.
		for (i = 0; i < partyIndices.length; i++) {
			party[partyIndices[i]].x += 64;
		}
	}

	public void loadNpcs() {
		// One Direction per entry of Cheats.npcData in the same order, so indexes such as
		// currentNpc match that table.
		if (Cheats.npcData != null) {
			npcs = new Direction[Cheats.npcData.length];
			for (int cnt = 0; cnt < Cheats.npcData.length; cnt++) {
				npcs[cnt] = new Direction(this, Cheats.npcData[cnt]);
			}
		} else {
			System.out.println("Load npc Data Fail");
		}
	}

	public void tickEncounterTimer() {
		// No encounter table on the map, disabled control or encountersOff stops the counting
		// entirely.
		if (mapView.enemies == null || !Cheats.controlEnabled || encountersOff) {
			return;
		}
		// Counts only in scene 7 while the controlled NPC is in state 1.
		if (GameCanvas.currentScene == 7 && npcs[currentNpc].state == 1) {
			encounterCounter++;
		}

		// When the counter reaches the threshold, the same scene state as startQueuedBattle is entered.
		// The next threshold is 75..85 steps away.
		if (encounterCounter >= nextEncounterAt) {
			// Stops the NPC before switching to the battle transition scene 23, the same scene
			// startQueuedBattle uses.
			npcs[currentNpc].setMotion(0);
			GameCanvas.setScene((byte) 23);
			pulseFrame = 0;
			encounterCounter = 0;
			nextEncounterAt = (short) (encounterInterval + randomUpTo(10));
		}
	}

	/**
	 * 进入战斗前拟定会出现的敌人种类数量等级等信息,等待战斗动画结束后读取
	 */
	public void planEnemies() {
		// mapView.enemies must be non-null here, since an index into it is drawn below.
		if (SplashCanvas.isValidA()) {
			return;
		}
		// 设定敌人数量在 1~3 之间,并且不能比己方人数多一个以上
		enemyCount = (byte) (randomUpTo(2) + 1);
		// A roll of 2 gives 3 enemies, but with a one-member party the cap is 2.
		enemyCount = (byte) Math.min(enemyCount, partyIndices.length + 1);
		enemyPlan = null;
		enemyPlan = new byte[enemyCount][3];
		// 生成敌人信息,类型和等级
		for (int cnt = 0; cnt < enemyCount; cnt++) {
			// Uniform index 0..length-1 into the map's enemy table.
			enemyPlan[cnt][0] = mapView.enemies[randomUpTo(mapView.enemies.length - 1)];
			// Level is the map level or one below, never under 1: enemyLevel 1 gives 1 either way,
			// enemyLevel 10 gives 9 or 10.
			enemyPlan[cnt][1] = (byte) Math.max(1, mapView.enemyLevel - 1 + randomUpTo(1));
			enemyPlan[cnt][2] = (byte) (Painter.chance(5) ? 1 : 0);
		}

		// 物品掉落
		rewards = null;
		// One drop roll per planned enemy; rewards stays null when nothing dropped.
		byte total = countDropRolls();
		if (total == 0) {
			return;
		}
		rewards = new byte[total][];
		for (int cnt = 0; cnt < rewards.length; cnt++) {
			buildDrop(cnt);
		}
	}

	/**
	 * 统计会掉落的物品数量
	 * 
	 * @return
	 */
	byte countDropRolls() {
		byte total = 0;
		for (int cnt = 0; cnt < enemyPlan.length; cnt++) {
			if (Painter.chance(dropChance)) {
				total++;
			}
		}
		return total;
	}

	/**
	 * randomUpTo(100) yields 0..100, 101 outcomes: 0..5 gives 3, 6..15 gives 2, 16..40 gives 1 and
	 * 41..100 gives 0. Callers turn the result into how many of record bytes 3..5 become 0 instead
	 * of -1.
	 */
	static byte rollRarity() {
		int roll = randomUpTo(100);
		int res;
		if (roll <= 5) {
			res = 3;
		} else if (roll <= 15) {
			res = 2;
		} else if (roll <= 40) {
			res = 1;
		} else {
			res = 0;
		}

		return (byte) res;
	}

	void buildDrop(int index) {
		// kind is 0..100; values 0..29 make equipment, the rest a stackable item.
		byte kind = (byte) randomUpTo(100);
		// Map level or one below, clamped to 0..40; enemyLevel 45 gives 44 or 45 and both are
		// capped to 40.
		byte dropLevel = (byte) Math.min(40, (byte) Math.max(0, mapView.enemyLevel - 1 + randomUpTo(1)));

		if (kind < 30) {
			// 装备
			rewards[index] = new byte[7];
			rewards[index][0] = 1;

			// A multiple of 4 from 0 to 56 plus a tier from this roll: 0..5 adds 3, 6..15 adds 2,
			// 16..50 adds 1, the rest 0, so codes run 0..59.
			byte roll = (byte) (randomUpTo(100));

			if (roll <= 5) {
				rewards[index][1] = (byte) (randomUpTo(14) * 4 + 3);
			} else if (roll <= 15) {
				rewards[index][1] = (byte) (randomUpTo(14) * 4 + 2);
			} else if (roll <= 50) {
				rewards[index][1] = (byte) (randomUpTo(14) * 4 + 1);
			} else {
				rewards[index][1] = (byte) (randomUpTo(14) * 4);
			}

			// Codes 12..15 fold onto 0..3: 3*4+2 = 14 becomes 2.
			if (rewards[index][1] >= 12 && rewards[index][1] <= 15) {
				rewards[index][1] -= 12;
			}

			rewards[index][2] = dropLevel;

			byte quality = rollRarity();

			// Quality 3 sets all three bytes to 0, quality 2 bytes 3 and 4, quality 1 byte 3 only,
			// quality 0 leaves all at -1.
			rewards[index][3] = (byte) (quality > 0 ? 0 : -1);
			rewards[index][4] = (byte) (quality > 1 ? 0 : -1);
			rewards[index][5] = (byte) (quality > 2 ? 0 : -1);
			rewards[index][6] = 0;

		} else {
			// 道具
			rewards[index] = new byte[3];
			rewards[index][0] = 1;

			byte roll = (byte) randomUpTo(100);

			// Roll 0..15 gives codes 19..32, 16..20 a level-tiered code, 21..32 codes 33..57,
			// 33..50 code 58, and 51..100 one of a level-tiered pair.
			if (roll <= 15) {
				rewards[index][1] = (byte) (19 + randomUpTo(13));
			} else if (roll <= 20) {
				byte tt[] = { 8, 9, 10 };

				// Level tier is dropLevel/15, capped at 2: levels 0..14 give 8, 15..29 give 9, and
				// 30..40 give 10.
				rewards[index][1] = tt[Math.min(dropLevel / 15, 2)];
			} else if (roll <= 32) {
				rewards[index][1] = (byte) (33 + randomUpTo(24));
			} else if (roll <= 50) {
				rewards[index][1] = 58;
			} else {
				byte t[][] = { { 0, 4 }, { 1, 5 }, { 2, 6 } };

				// Tier is dropLevel/15 capped at 2 and a coin flip picks the column: dropLevel 20
				// is tier 1, giving code 1 or 5.
				rewards[index][1] = t[Math.min(2, dropLevel / 15)][randomUpTo(100) < 50 ? 0 : 1];
			}

			// Every dropped item stack holds exactly one.
			rewards[index][2] = 1;
		}
	}

	/**
	 * 队伍平均等级
	 * 
	 * @return
	 */
	short averagePartyLevel() {
		if (SplashCanvas.isValidB()) {
			return 0;
		}
		short output = 0;
		for (int cnt = 0; cnt < partyIndices.length; cnt++) {
			output += party[partyIndices[cnt]].level;
		}
		// Truncating division: levels 5 and 6 average to 5. levelColor compares enemy levels
		// against this.
		output /= partyIndices.length;
		return output;
	}

	/**
	 * 准备战斗的敌人
	 * @param index
	 * @param level
	 */
	public static void queueEnemy(int index, int level) {
		// Entries stay queued until startQueuedBattle copies and clears them.
		enemyQueue.addElement(new byte[] { (byte) index, (byte) level });
	}

	public static void startQueuedBattle(boolean cala, boolean canEscape) {
		// enemyCount is the queue size; an empty queue gives a battle with no enemies.
		enemyCount = (byte) enemyQueue.size();
		// Two columns only, type index and level, and no drops are rolled for these battles.
		enemyPlan = new byte[enemyCount][2];
		for (int cnt = 0; cnt < enemyCount; cnt++) {
			byte[] entry = (byte[]) enemyQueue.elementAt(cnt);
			enemyPlan[cnt][0] = entry[0];
			enemyPlan[cnt][1] = entry[1];
		}
		// Emptying the queue keeps this battle's enemies out of the next scripted one.
		enemyQueue.removeAllElements();

		isCalaMode = cala;
		isCanEscape = canEscape;
		GameCanvas.setScene((byte) 23);
	}

	public void spawnEnemies() {
		int cnt;
		// Without a plan nothing is spawned and enemies keeps whatever it held.
		if (enemyPlan == null) {
			System.out.println("Load Enemy Data Fail");
			return;
		}
		// enemies is sized by the plan and the loop runs to enemyCount; both planning paths keep
		// these equal.
		enemies = new Hero[enemyPlan.length];
		for (cnt = 0; cnt < enemyCount; cnt++) {
			enemies[cnt] = new Hero(this);
			enemies[cnt].loadEnemy(enemyPlan[cnt]);

			// When assignEnemySkills does not return early, its new slot array replaces whatever
			// loadEnemy set.
			assignEnemySkills(enemies[cnt]);
		}
		// 单个站中间
		switch (enemyCount) {
		case 1:
			enemies[0].x = formationSlots[4][0];
			enemies[0].y = formationSlots[4][1];
			break;

		// 两个站前后
		case 2:
			enemies[0].x = formationSlots[3][0];
			enemies[0].y = formationSlots[3][1];

			enemies[1].x = formationSlots[5][0];
			enemies[1].y = formationSlots[5][1];
			break;

		// 三人均分
		case 3:
			for (cnt = 0; cnt < enemyCount; cnt++) {
				enemies[cnt].x = formationSlots[cnt + 3][0];
				enemies[cnt].y = formationSlots[cnt + 3][1];
			}
			break;
		default:
			break;
		}

		// Enemies start 64 pixels left of their slots; drawIntro slides them right by 8 per frame.
		for (cnt = 0; cnt < enemyCount; cnt++) {
			enemies[cnt].x -= 64;
		}
	}

	/**
	 * 为敌人分配技能
	 * 
	 * @param enemyHero
	 */
	public void assignEnemySkills(Hero enemyHero) {
		byte[] codes;
		// Outside cala mode, enemies below level 8 keep their slots untouched, and others get new
		// skills only on a roll of 0..69 (70 of 101 outcomes); in cala mode every enemy gets them.
		if ((randomUpTo(100) >= 70 || enemyHero.level < 8) && !isCalaMode) {
			return;
		}

		// 给清空
		enemyHero.skillSlots = new byte[5][3];
		// All five rows are flagged occupied (column 0 = 1), so chooseEnemyAction's check of
		// skillSlots[0][0] passes.
		for (int cnt = 0; cnt < enemyHero.skillSlots.length; cnt++) {
			enemyHero.skillSlots[cnt][0] = 1;
		}
		codes = new byte[5];
		switch (enemyHero.kind) {
		case 0:
		case 4:
		case 6:
			// Each code is 5 times a roll of 0..3 plus a tier of level/10 capped at 3: at level 25
			// the tier is 2, so each code is 2, 7, 12 or 17.
			codes = new byte[] { (byte) (randomUpTo(3) * 5 + Math.min(enemyHero.level / 10, 3)),
					(byte) (randomUpTo(3) * 5 + Math.min(enemyHero.level / 10, 3)),
					(byte) (randomUpTo(3) * 5 + Math.min(enemyHero.level / 10, 3)),
					(byte) (randomUpTo(3) * 5 + Math.min(enemyHero.level / 10, 3)),
					(byte) (randomUpTo(3) * 5 + Math.min(enemyHero.level / 10, 3)) };
			break;

		case 1:
		case 5:
		case 11:
			// Tier is level/8 capped at 4: level 20 is tier 2.
			switch (Math.min(enemyHero.level / 8, 4)) {
			case 0:
				codes = new byte[] { 35, 35, 35, 35, 36 };
				break;
			case 1:
				codes = new byte[] { 35, 35, 36, 36, 39 };
				break;
			case 2:
				codes = new byte[] { 36, 36, 40, 40, 38 };
				break;
			case 4:
				codes = new byte[] { 36, 38, 40, 38, 42 };
				break;
			default:
				break;
			}
			break;

		case 2:
		case 3:
		case 8:
			switch (Math.min(enemyHero.level / 8, 4)) {
			case 0:
				codes = new byte[] { 25, 25, 35, 35, 36 };
				break;
			case 1:
				codes = new byte[] { 35, 35, 36, 36, 37 };
				break;
			case 2:
				codes = new byte[] { 36, 36, 40, 40, 38 };
				break;
			case 4:
				codes = new byte[] { 36, 40, 40, 38, 38 };
				break;
			default:
				break;
			}
			break;
		case 7:
		case 9:
		case 10:
			switch (Math.min(enemyHero.level / 8, 4)) {
			case 0:
				codes = new byte[] { 25, 25, 26, 26, 5 };
				break;
			case 1:
				codes = new byte[] { 26, 26, 28, 28, 11 };
				break;
			case 2:
				codes = new byte[] { 26, 28, 28, 30, 17 };
				break;
			case 4:
				codes = new byte[] { 26, 28, 28, 30, 18 };
				break;
			default:
				break;
			}
			break;
		case 12:
			codes = new byte[] { 26, 28, 30, 36, 38 };
			break;
		case 13:
		case 16:
		case 25:
			codes = new byte[] { 26, 26, 28, 36, 38 };
			break;
		case 14:
		case 20:
		case 24:
			codes = new byte[] { 28, 26, 40, 38, 29 };
			break;
		case 15:
		case 21:
		case 23:
			codes = new byte[] { 35, 36, 40, 38, 44 };
			break;
		case 17:
			codes = new byte[] { 11, 12, 13, 14, 33 };
			break;
		case 18:
		case 19:
		case 26:
			codes = new byte[] { 1, 2, 3, 4, 34 };
			break;
		case 22:
		case 27:
			codes = new byte[] { 6, 7, 8, 9, 19 };
			break;
		default:
			break;
		}

		// 技能分配
		for (int cnt = 0; cnt < enemyHero.skillSlots.length; cnt++) {
			// Row n gets codes[n]; chooseEnemyAction draws rows 0..3 for ordinary picks and row 4
			// for its rarer pick, so the last code of each list is the rare one.
			enemyHero.skillSlots[cnt][1] = codes[cnt];
			enemyHero.skillSlots[cnt][2] = 0;
		}
	}

	/**
	 * 刷新所有NPC动态信息
	 */
	public void resetNpcs() {
		// Refreshes every NPC; a null array is skipped.
		if (npcs != null) {
			for (int crr = 0; crr < npcs.length; crr++) {
				npcs[crr].refresh();
			}
		}
	}

	/**
	 * 更新敌人
	 */
	public void drawEnemies() {
		// Draws every enemy, escaped ones included, unlike drawBattle which skips them.
		if (enemies != null) {
			for (int cnt = 0; cnt < enemies.length; cnt++) {
				enemies[cnt].drawEnemy();
			}
		}
	}

	/**
	 * 绘制当前场景下全部NPC角色
	 * 
	 * @param graphics
	 */
	public void drawNpcs(Graphics graphics) {
		if (SplashCanvas.isValidB()) {
			return;
		}

		if (npcs != null) {
			for (int i = 0; i < npcs.length; i++) {
				npcs[i].draw();
			}
		}
	}

	public void assignFixedSkills(int enemyIndex, int first, int second, int third) {
		// Six rows of four columns with codes paired by row: rows 0-1 get first, 2-3 second, 4-5
		// third. Since chooseEnemyAction takes rows 0..3 or row 4, first and second are the usual
		// picks and third the rare one.
		enemies[enemyIndex].skillSlots = new byte[6][4];
		for (int cnt = 0; cnt < enemies[enemyIndex].skillSlots.length; cnt++) {
			enemies[enemyIndex].skillSlots[cnt][0] = 1;
			if (cnt == 1 || cnt == 0) {
				enemies[enemyIndex].skillSlots[cnt][1] = (byte) first;
			}
			if (cnt == 2 || cnt == 3) {
				enemies[enemyIndex].skillSlots[cnt][1] = (byte) second;
			}
			if (cnt == 4 || cnt == 5) {
				enemies[enemyIndex].skillSlots[cnt][1] = (byte) third;
			}
		}
	}

	/**
	 * 所有行上移一行,新行放到最后
	 */
	void shiftRows(short[] row, short[][] rows) {
		// Moves rows 1..end up by one, dropping row 0, then copies the new row into the last; only
		// row.length values are copied, so a longer last row keeps its old tail.
		for (int i = 0; i < rows.length - 1; i++) {
			for (int j = 0; j < rows[i].length; j++) {
				rows[i][j] = rows[i + 1][j];
			}
		}
		for (int i = 0; i < row.length; i++) {
			rows[rows.length - 1][i] = row[i];
		}
	}

	public void drawScene(Graphics graphics) {
		// Draws NPCs, the map, the name bubble at the camera origin and the effects, in that
		// order.
		drawNpcs(graphics);
		mapView.paint(graphics);
		drawBubbleAt(graphics, TileMap.cameraX, TileMap.cameraY);
		drawEffects(graphics);
	}

	/**
	 * 给予装备
	 * @param index
	 * @param level
	 */
	public static void giveItem(int index, int level) {
		// Same 7-byte record as buildDrop's equipment, with the given code and level and a quality
		// from rollRarity, added to DataTable.equipment.
		byte[] it;

		byte quality = rollRarity();

		it = new byte[7];
		it[0] = 1;
		it[1] = (byte) index;
		it[2] = (byte) level;

		it[3] = (byte) (quality > 0 ? 0 : -1);
		it[4] = (byte) (quality > 1 ? 0 : -1);
		it[5] = (byte) (quality > 2 ? 0 : -1);
		it[6] = 0;

		DataTable.addItem(it, DataTable.equipment);

		GameCanvas.showMessage("获得" + DataTable.itemName(it), 1);
	}

	/**
	 * Adds the stack record {1, code, count} to DataTable.props; code and count are narrowed to
	 * bytes.
	 */
	public static void giveItemStack(int index, int count) {
		// 道具
		byte[] it = new byte[3];
		it[0] = 1;
		it[1] = (byte) index;
		it[2] = (byte) count;

		DataTable.addStack(it, DataTable.props);
		GameCanvas.showMessage("获得" + count + "个" + DataTable.itemNames[index], 1);
	}

	/**
	 * 给予技能
	 * @param heroIndex
	 * @param skillCode
	 * @param showTip
	 */
	public static void learnSkill(int heroIndex, int skillCode, boolean showTip) {
		byte[] it;
		// Adds {1, code, 0} to the hero's skill list; heroIndex indexes party, not partyIndices.
		it = new byte[3];
		it[0] = 1;
		it[1] = (byte) skillCode;
		it[2] = 0;

		DataTable.addItem(it, party[heroIndex].skillSlots);

		if (showTip) {
			GameCanvas.showMessage(party[heroIndex].name + "学会新技能", 1);
		}
	}

	/**
	 * 给与金钱
	 * @param num
	 */
	public static void addGold(int num) {
		// No cap is applied; the message shows the amount added.
		gold += num;
		GameCanvas.showMessage("获得金钱" + num, 1);
	}

	/**
	 * 保存队伍的信息
	 */
	public void saveRolesToData() {
		if (SplashCanvas.isValidA()) {
			return;
		}

		if (party == null) {
			return;
		}

		// Walks roleData.length heroes, so party must hold one hero per row, as loadRoleData
		// builds it; each hero is written to the row and the saved grids of its own kind.
		for (int cnt = 0; cnt < roleData.length; cnt++) {

			// Rows are addressed by the hero's kind, not its party slot. The columns are 0 kind, 1
			// level, 2 HP, 3 MP, 4 exp, 5 baseSpeed, 6 baseAttack, 7 baseDefense, 8 baseDodge, 9 baseCritRate,
			// 10 baseHp, 11 baseMp, 12 bodyBottom.
			roleData[party[cnt].kind][1] = party[cnt].level;
			roleData[party[cnt].kind][2] = (short) party[cnt].hp;
			roleData[party[cnt].kind][3] = (short) party[cnt].mp;
			roleData[party[cnt].kind][4] = (short) party[cnt].exp;
			roleData[party[cnt].kind][5] = (short) party[cnt].baseSpeed;
			roleData[party[cnt].kind][6] = (short) party[cnt].baseAttack;
			roleData[party[cnt].kind][7] = (short) party[cnt].baseDefense;
			roleData[party[cnt].kind][8] = (short) party[cnt].baseDodge;
			roleData[party[cnt].kind][9] = (short) party[cnt].baseCritRate;
			roleData[party[cnt].kind][10] = (short) party[cnt].baseHp;
			roleData[party[cnt].kind][11] = (short) party[cnt].baseMp;
			roleData[party[cnt].kind][12] = (short) party[cnt].bodyBottom;

			// 保存装备
			for (int a = 0; a < 6; a++) {
				// The hero's equipment grid must be at least 6 rows of 7 bytes.
				for (int b = 0; b < 7; b++) {
					savedGrids[party[cnt].kind][a][b] = party[cnt].equipment[a][b];
				}
			}

			// 保存技能
			for (int a = 0; a < 10; a++) {
				// The hero's skill list must have at least 10 rows of 3 bytes.
				for (int b = 0; b < 3; b++) {
					savedLists[party[cnt].kind][a][b] = party[cnt].skillSlots[a][b];
				}
			}
		}
	}

	/**
	 * 读取队伍信息
	 */
	public void restoreRolesFromData() {
		if (SplashCanvas.isValidB()) {
			return;
		}
		if (party == null) {
			return;
		}
		// Equipment is restored for every hero first and the skill lists in a second pass; both
		// read the saved copy for the hero's kind.
		for (int cnt = 0; cnt < roleData.length; cnt++) {

			// 读取装备
			for (int a = 0; a < 6; a++) {
				for (int b = 0; b < 7; b++) {
					party[cnt].equipment[a][b] = savedGrids[party[cnt].kind][a][b];
				}
			}
		}

		for (int cnt = 0; cnt < roleData.length; cnt++) {

			// 读取技能
			for (int a = 0; a < 10; a++) {
				for (int b = 0; b < 3; b++) {
					party[cnt].skillSlots[a][b] = savedLists[party[cnt].kind][a][b];
				}
			}
		}
	}

	/**
	 * 加载新的地图
	 * @param id
	 */
	public static void requestStage(int id) {
		// The selected member's state is reset before switching to scene 15; the new stage itself
		// loads at advanceState step 20 because pendingLoad is set.
		party[partyIndices[selectedRole]].state = 0;
		GameCanvas.setScene((byte) 15);
		pendingLoad = true;
		stage = (byte) id;
	}

	public void updateFrame() {
		cursorX = npcs[currentNpc].x + TileMap.tileWidth / 2;
		cursorY = npcs[currentNpc].y - TileMap.tileWidth / 2;
		// Cheats.update and the NPC refresh run before the camera moves; shake and the encounter
		// counter come last.
		Cheats.update();
		resetNpcs();
		if (!cursorHidden) {
			mapView.scrollCamera(cursorX, cursorY);
		}

		updateShake();
		tickEncounterTimer();
	}

	/**
	 * 显示消息
	 */
	static void showMessage(String title, String[] lines, boolean type) {
		// Fills the choice fields on GameCanvas, puts its cursor on the first line and switches to
		// scene 53; type says whether the choice can be cancelled.
		GameCanvas.choiceQuestion = title;
		GameCanvas.dialogLines = lines;
		GameCanvas.choiceIndex = 0;
		GameCanvas.setScene((byte) 53);
		GameCanvas.choiceCancelable = type;
	}

	public static void showDialog(String string) {
		// Sets currentScene directly instead of going through setScene, and restarts the dialog
		// animation counter.
		GameCanvas.animFrame = 0;
		GameCanvas.currentScene = 63;
		GameCanvas.storyText = string;
	}

	public static void showChoice(String title, String body, boolean type) {
		GameCanvas.animFrame = 0;
		GameCanvas.dialogTopLine = 0;
		// type picks scene 24, otherwise scene 10; the body is shown from its first line.
		GameCanvas.currentScene = type ? (byte) 24 : (byte) 10;
		GameCanvas.dialogBody = body;
		GameCanvas.dialogTitle = title;
	}

	public void updateShake() {
		// While shakeFrames counts down the camera jumps 2 pixels each frame: from 4 the offsets
		// are -2, +2, -2, +2, ending where it began.
		if (shakeFrames > 0) {
			shakeFrames--;
			TileMap.cameraY += shakeFrames % 2 == 0 ? 2 : -2;
		}
		// The camera is clamped to 0..map height minus screen height on every call; updateFrame
		// and drawBattle both call this.
		TileMap.cameraY = (short) Math.max(TileMap.cameraY, 0);
		TileMap.cameraY = (short) Math.min(TileMap.cameraY,
				mapView.mapSize[1] * TileMap.tileHeight - TileMap.screenHeight);
	}

	/**
	 * 随机范围内返回 0~bound
	 * 
	 * @param bound
	 * @return
	 */
	public static int randomUpTo(int bound) {
		// Inclusive range 0..bound with bound+1 outcomes: randomUpTo(2) gives 0, 1 or 2, so
		// callers pass length-1 to get an index.
		return Math.abs(random.nextInt()) % (bound + 1);
	}

	void drawBubble(int originX, int originY) {
		// One vertical offset per call: the bubble drops in from 30 pixels above, holds at 0, then
		// rises away.
		byte[] wave = { -30, -24, -20, -16, -12, -8, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, -4, -8, -12, -16, -20, -24, -30, };
		// Width is 20 pixels per character of the map name plus 4, and the text is centred in it.
		byte units = (byte) mapView.name.length();

		// 画边框
		game.drawFrame(originX + 2, originY + 2 + wave[bubbleFrame], units * 20 + 4, 24, true, 7955016, 4000);

		// 画字
		Painter.drawText(4, mapView.name, originX + 2 + (units * 20 + 4) / 2,
				originY + 4 + 10 + wave[bubbleFrame], 33, 0, 16777215, 4000);

		// After the last offset the bubble hides and resets, so showBubble must be set again to
		// show it once more.
		if (++bubbleFrame >= wave.length) {
			bubbleFrame = 0;
			showBubble = false;
		}
	}

	final void drawBubbleAt(Graphics graphics, int originX, int originY) {
		if (showBubble) {
			drawBubble(originX, originY);
		}
	}

	// ////////////////////////////////////////场景切换//////////////////////////////////
	public boolean advanceState() {

		// Each call advances stateStep by one and only the listed steps do work, so four idle
		// calls separate the load stages; step 40 returns true without advancing, so later calls
		// repeat it.
		switch (stateStep) {
		case 1:
			actorIndex = 0;
			TileMap.setCameraOrigin(0, 0);
			selectedRole = 0;
			cursorHidden = false;
			isCanEscape = false;
			break;
		case 5:
			TileMap.scrollSpeed = 10;
			isCalaMode = false;
			GameCanvas.blinkCounter = 0;
			break;
		case 10:
			// Battle enemies, their plan and leftover effects are dropped before memory is
			// reclaimed.
			enemies = null;
			enemyPlan = null;
			effects.removeAllElements();
			System.gc();
			nextEncounterAt = (short) (encounterInterval + randomUpTo(10));// 重置生成随机战斗的时间
			break;
		case 15:
			// Clears every cached sprite and image through Painter before the stage is reloaded.
			Painter.clearSprites(new int[0]);
			Painter.clearImages(new int[0]);
			System.gc();
			break;
		case 20:
			// Stage and NPC data load only after requestStage set pendingLoad.
			if (pendingLoad) {
				Cheats.loadStage(stage);
				loadNpcs();
			}
			System.gc();
			break;
		case 25:
			// Heroes are rebuilt from roleData only when arriving from scene 2 or 13; otherwise
			// the existing party objects stay.
			if (GameCanvas.previousScene == 2 || GameCanvas.previousScene == 13) {
				loadRoleData();
			}
			applyStartPosition();
			System.gc();
			break;
		case 30:
			mapView.loadLevel();
			System.gc();
			break;
		case 35:
			// A save is loaded only when continue was chosen and one exists; restoreRolesFromData
			// and applyStartPosition run after loadGame so they work on what it loaded.
			if (game.continueChosen && game.saveExists) {
				game.loadGame();
				restoreRolesFromData();
				applyStartPosition();
			}
			pendingLoad = false;
			break;
		case 40:
			// Stats are recalculated first, then any member at 0 hp gets 1 hp and 1 mp, so no one
			// leaves loading at 0 hp.
			for (int cnt = 0; cnt < party.length; cnt++) {
				party[cnt].recalcStats();
			}
			for (int cnt = 0; cnt < party.length; cnt++) {
				if (party[cnt].hp <= 0) {
					party[cnt].hp = 1;
					party[cnt].mp = 1;
				}
			}
			game.continueChosen = false;
			return true;
		default:
			break;
		}
		stateStep++;
		return false;
	}

	public void resetGame() {
		// Restores new-game state: deletes the save, clears the stored position and stage, empties
		// inventory, saved grids, event states, records and gold, reloads default role data, and
		// leaves a one-member party with NPC 0 in control.
		game.deleteSave();
		game.saveExists = false;// 重置状态
		startX = -1;
		startY = -1;
		startDir = -1;
		stage = 0;

		DataTable.equipment = new byte[30][7];
		DataTable.props = new byte[40][3];

		savedGrids = new byte[3][6][7];
		savedLists = new byte[3][10][3];

		Cheats.eventStates = new int[200];
		Cheats.records = new int[10][3];
		gold = 0;
		roleData = new short[][] { { 0, 1, 9999, 9999, 0, 20, 22, 32, 5, 30, 132, 128, 0 },
				{ 1, 1, 9999, 9999, 0, 11, 24, 24, 4, 12, 88, 148, 0 },
				{ 2, 1, 9999, 9999, 0, 10, 35, 28, 4, 6, 144, 80, 0 }, };
		partyIndices = new int[] { 0 };
		partySize = 1;
		currentNpc = 0;
	}

	/**
	 * Each part in spriteAry takes 5 bytes: rect index, x offset, y offset, the x offset used when
	 * flipped, and transform; flipping swaps in byte 3 and XORs the transform with 1. subLength is
	 * not read.
	 */
	public static void drawSprites(short imgID, byte[] spriteAry, short[][] matrix, int cx, int cy, int subLength,
			boolean flipX, int depth) {
		int sub;
		for (sub = 0; sub < spriteAry.length; sub += 5) {
			Painter.drawRegion(imgID, cx + spriteAry[sub + (flipX ? 3 : 1)], cy + spriteAry[sub + 2],
					matrix[spriteAry[sub]], 36, (byte) (flipX ? spriteAry[sub + 4] ^ 1 : (int) spriteAry[sub + 4]),
					depth);
		}
	}

	public static void drawEffects(Graphics graphics) {
		int n;
		// For each effect the switch picks frame tables by type, the current frame is drawn, then
		// advanced; n is decremented after a removal so the entry that shifts down is not skipped.
		for (n = 0; n < effects.size(); n++) {
			int[] fx = (int[]) effects.elementAt(n);
			int imageId = -1;
			byte[] frames = null;
			short[][] rect = null;
			short[] offsetY = null;
			byte[] offsetX = null;
			short[] offsetXFlipped = null;
			int depth = 0;

			// fx: 0 x, 1 y, 2 当前帧, 3 类型, 4 翻转
			switch (fx[3]) {
			// Type 3 is a composite: frames maps its eight steps onto rows of parts drawn by
			// drawSprites, each step with its own offset.
			case 3: {
				skillBusy = true;
				rect = new short[][] { { 0, 0, 54, 47 }, { 30, 47, 17, 7 }, { 54, 0, 42, 39 }, { 67, 39, 14, 9 },
						{ 55, 39, 5, 11 }, { 0, 47, 26, 27 }, { 26, 58, 26, 13 }, { 55, 50, 17, 15 },
						{ 65, 48, 7, 2 }, { 54, 68, 3, 3 }, { 74, 48, 22, 22 } };
				byte[][] parts = { { 0, 0, -7, 0, 0, 1, 30, 0, 7, 0 },
						{ 2, 0, -9, 5, 0, 4, 42, -16, 0, 0, 3, 13, 0, 20, 0 },
						{ 5, 0, 0, 0, 0 },
						{ 6, 0, -13, 0, 0, 6, 0, 0, 0, 3 },
						{ 7, 0, -2, 17, 2, 7, 17, -17, 0, 1, 7, 17, -2, 0, 3, 7, 0, -17, 17, 0, 8, 10, -32, 17, 0,
								8, 17, -32, 10, 1, 8, 10, 0, 17, 2, 8, 17, 0, 10, 3 },
						{ 10, 0, -22, 22, 0, 10, 22, -22, 0, 1, 10, 0, 0, 22, 2, 10, 22, 0, 0, 3 },
						{ 9, 0, 0, 0, 0 },
						{ 9, 85, -26, 0, 0, 9, 27, 0, 58, 0, 9, 59, -81, 26, 0, 9, 0, -58, 85, 0 },
						{ 9, 0, -45, 69, 0, 9, 69, -28, 0, 0, 9, 17, -61, 52, 0, 9, 64, -50, 5, 0, 9, 55, -8, 14, 0,
								9, 25, 0, 44, 0, 9, 42, -67, 27, 0, 9, 3, -20, 66, 0 } };
				frames = new byte[] { 7, 8, 0, 1, 2, 3, 4, 5 };
				offsetX = new byte[] { -44, -36, -27, -24, -13, -13, -17, -22 };
				offsetY = new short[] { 42, 35, 27, 24, 13, 13, 17, 22 };
				imageId = 103;
				depth = fx[1] + 20;
				drawSprites((short) imageId, parts[frames[fx[2]]], rect, fx[0] + offsetX[fx[2]], fx[1] + offsetY[fx[2]],
						frames[fx[2]], false, depth);
				break;
			}
			// Types 4 and 6 draw one rectangle per frame through the shared call below: type 4
			// over four frames, type 6 over five with one frame repeated.
			case 4:
				rect = new short[][] { { 0, 0, 29, 20 }, { 0, 20, 29, 18 }, { 29, 0, 28, 20 }, { 29, 20, 28, 18 }, };
				frames = new byte[] { 0, 1, 2, 3 };
				offsetX = new byte[] { -15, -15, -14, -14 };
				offsetY = new short[] { 9, 6, 3, 0 };
				imageId = 2;
				depth = fx[1] + 10;
				break;
			case 6:
				rect = new short[][] { { 8, 0, 3, 4 }, { 0, 0, 8, 7 }, { 11, 0, 9, 10 }, { 0, 0, 0, 0 } };
				frames = new byte[] { 0, 1, 1, 2, 3 };
				offsetX = new byte[] { -1, -4, -4, -5, 0 };
				offsetY = new short[] { 2, 3, 3, 5, 0 };
				imageId = 35;
				depth = fx[1] + 10;
				break;
			default:
				break;
			}
			if (!skillBusy) {
				Painter.drawRegion(imageId, fx[0] + (fx[4] != 0 ? offsetXFlipped[fx[2]] : (short) offsetX[fx[2]]),
						fx[1] + offsetY[fx[2]], rect[frames[fx[2]]], 0x20 | 4, (byte) fx[4], depth);
			}
			// Past the last frame the image is released, skillBusy cleared and the entry removed.
			if (++fx[2] >= frames.length) {
				skillBusy = false;
				Painter.releaseImage(imageId);
				effects.removeElementAt(n);
				n--;
			}
		}
	}

	public void drawEllipse(int x, int y, int width, int height, int color, int depth) {
		Painter.drawArc(2, x, y, width, height, 0, 360, true, 36, color, depth);
	}

	public static void addEffect(int x, int y, int type, int flip) {
		// New effects start at frame 0; flip becomes the draw transform.
		effects.addElement(new int[] { x, y, 0, type, flip });
	}

	public void handleKey(int key) {

		// Keys are dispatched by currentState; unlisted states ignore input, and states 19 and 20
		// react to any key.
		switch (currentState) {
		case 2:
			if (canSelect) {
				switch (key) {
				case GameCanvas.ACTION_MENU:
				case GameCanvas.ACTION_FIRE:
				case GameCanvas.KEY_5: // FIRE
					switch (step) {
					// Command 0 attacks, with the cursor on the first living enemy; 1 opens the
					// skill list (state 10); 2 the item list (state 7); 3 enters state 6; 4
					// retreats, ending the turn so updatePartyTurn plays the retreat on the
					// member's next turn.
					case 0:
						setState((byte) 4);
						skillZone = 0;
						setDefaultSkill();
						step = findAliveEnemy();
						break;
					case 1:
						loadSkillsFor(party[partyIndices[actorIndex]]);
						setState((byte) 10);
						game.skillCursor = 0;
						break;
					case 2:
						setState((byte) 7);
						game.itemCursor = 0;
						break;
					case 3:
						setState((byte) 6);
						break;
					case 4:
						party[partyIndices[actorIndex]].setPose((byte) 10);
						party[partyIndices[actorIndex]].acted = true;
						party[partyIndices[actorIndex]].isRetreating = true;
						setState((byte) 1);
						break;
					default:
						break;
					}
					break;
				case GameCanvas.ACTION_RIGHT:
				case GameCanvas.KEY_6:
					// In cala mode the cursor stops at 3, so retreat cannot be picked.
					if (isCalaMode) {
						step = (step == 3 ? 3 : step + 1);
						break;
					}
					step = (step == 4 ? 4 : step + 1);
					break;
				case GameCanvas.ACTION_LEFT:
				case GameCanvas.KEY_4:
					step = (step == 0 ? 0 : step - 1);
					break;
				default:
					break;
				}
			}
			break;
		// Attack targeting: confirm stores the cursor as targetIndex and starts state 5, which
		// plays skills[0].
		case 4:
			switch (key) {
			case GameCanvas.ACTION_CANCEL:
			case GameCanvas.ACTION_BACK:
				setState((byte) 2);
				break;
			case GameCanvas.ACTION_MENU:
			case GameCanvas.ACTION_FIRE:
			case GameCanvas.KEY_5: // FIRE
				if (canSelect) {
					targetIndex = (byte) step;
					setState((byte) 5);
					phaseTimer = 0;
				}
				break;
			// down
			case GameCanvas.ACTION_DOWN:
			case GameCanvas.KEY_8:
				// The cursor lands only on enemies alive and not escaped: with three enemies, down
				// from 0 skips a fallen enemy 1 and lands on 2, and up from 2 does the same toward
				// 0.
				switch (enemies.length) {
				case 2:
					if (step == 0 && enemies[1].hp > 0 && !enemies[1].escaped) {
						step = 1;
					}
					break;
				case 3:
					if (step == 1 && enemies[2].hp > 0 && !enemies[2].escaped) {
						step = 2;
					}
					if (step == 0) {
						if (enemies[1].hp > 0 && !enemies[1].escaped) {
							step = 1;
						} else if (enemies[2].hp > 0 && !enemies[2].escaped) {
							step = 2;
						}
					}
					break;
				default:
					break;
				}
				break;
			// up
			case GameCanvas.ACTION_UP:
			case GameCanvas.KEY_2:
				switch (enemies.length) {
				case 2:
					if (step == 1 && enemies[0].hp > 0 && !enemies[0].escaped) {
						step = 0;
					}
					break;
				case 3:
					if (step == 1 && enemies[0].hp > 0 && !enemies[0].escaped) {
						step = 0;
					}
					if (step == 2) {
						if (enemies[1].hp > 0 && !enemies[1].escaped) {
							step = 1;
						} else if (enemies[0].hp > 0 && !enemies[0].escaped) {
							step = 0;
						}
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		case 7:
			switch (key) {
			case GameCanvas.ACTION_CANCEL:
			case GameCanvas.ACTION_BACK:
				setState((byte) 2);
				break;
			case GameCanvas.ACTION_FIRE:
			case GameCanvas.KEY_5:
				if (canSelect) {
					// Items with usage value 2 cast a skill whose code is in column 3: skillZone
					// takes its scope and the target side picks ally targeting (16) or enemy
					// targeting (11). Other items go to ally targeting (8) for direct use.
					if (DataTable.propData[DataTable.props[game.itemCursor][1]][1] == 2) {
						setSkill((byte) DataTable.propData[DataTable.props[game.itemCursor][1]][3]);
						game.skillCursor = 0;
						skillZone = (byte) skills[0].scope;
						if (skills[0].targetSide == 1) {
							setState((byte) 16);
							step = findAliveIndex();
						} else {
							setState((byte) 11);
							step = findAliveEnemy();
						}
					} else {
						setState((byte) 8);
						step = findAliveIndex();
					}
				}
				break;
			case GameCanvas.ACTION_RIGHT:
			case GameCanvas.KEY_6:
				// Right moves the description scroll back 3 units, stopping at 0.
				game.textScrollOffset = game.textScrollOffset - 3 < 0 ? 0 : game.textScrollOffset - 3;
				break;
			case GameCanvas.ACTION_DOWN:
			case GameCanvas.KEY_8:
				// The cursor stops at itemCount-1 and each move restarts the description scroll.
				game.itemCursor = (byte) (game.itemCursor == game.itemCount - 1 ? game.itemCount - 1
						: game.itemCursor + 1);
				game.textScrollOffset = 0;
				break;
			case GameCanvas.ACTION_UP:
			case GameCanvas.KEY_2:
				game.itemCursor = (byte) (game.itemCursor == 0 ? 0 : game.itemCursor - 1);
				game.textScrollOffset = 0;
				break;
			default:
				break;
			}
			break;
		// Ally targeting for direct item use (8) or for an ally skill (16).
		case 8:
		case 16:
			switch (key) {
			case GameCanvas.ACTION_CANCEL:
			case GameCanvas.ACTION_BACK:
				setState((byte) previousState);
				break;
			case GameCanvas.ACTION_FIRE:
			case GameCanvas.KEY_5: // FIRE
				if (canSelect) {
					targetIndex = (byte) step;
					phaseTimer = 0;
					if (currentState == 16) {
						// Reaching 16 from the item list means an item cast the skill, so one item
						// is consumed and its row removed at 0; otherwise the actor pays MP. The
						// cost is paid only now, at confirmation.
						if (previousState == 7) {
							DataTable.props[game.itemCursor][2]--;

							if (DataTable.props[game.itemCursor][2] == 0) {
								DataTable.removeItem(game.itemCursor, DataTable.props);
								game.itemCursor = 0;
							}
						} else {
							spendMp(party[partyIndices[actorIndex]], game.skillCursor);
						}
						setState((byte) 17);
					} else {
						// Direct item use moves on to state 9, where useItemOn consumes the item
						// at its end.
						setState((byte) 9);
					}
				}
				break;
			case GameCanvas.ACTION_DOWN:
			case GameCanvas.KEY_8:
				// Down moves one slot, or two if the next member escaped, else stays: with three
				// members, cursor 0 and member 1 escaped, it moves to 2. Dead members are not
				// skipped; canSelect decides if they can be chosen.
				step = Math.min(!party[partyIndices[Math.min(step + 1, partyIndices.length - 1)]].escaped ? step + 1
						: !party[partyIndices[Math.min(step + 2, partyIndices.length - 1)]].escaped ? step + 2 : step,
						partyIndices.length - 1);
				break;
			case GameCanvas.ACTION_UP:
			case GameCanvas.KEY_2:
				// Up mirrors down: one slot back, or two past an escaped member, never below 0.
				step = Math.max(!party[partyIndices[Math.max(step - 1, 0)]].escaped ? step - 1
						: !party[partyIndices[Math.max(step - 2, 0)]].escaped ? step - 2 : step, 0);
				break;
			default:
				break;
			}
			break;
		case 10:
			switch (key) {
			case GameCanvas.ACTION_CANCEL:
			case GameCanvas.ACTION_BACK:
				setState((byte) 2);
				game.descPage = 0;
				break;
			case GameCanvas.ACTION_FIRE:
			case GameCanvas.KEY_5: // FIRE
				if (canSelect) {
					// Skills are reloaded for the actor before the cursor skill's scope and target
					// side are read.
					loadSkillsFor(party[partyIndices[actorIndex]]);

					skillZone = (byte) skills[game.skillCursor].scope;

					if (skills[game.skillCursor].targetSide == 1) {
						setState((byte) 16);
						step = findAliveIndex();
					} else {
						setState((byte) 11);
						step = findAliveEnemy();
					}
				}
				break;
			// Right and left page through the description; the last page is computed by
			// drawSkillList.
			case GameCanvas.ACTION_RIGHT:
			case GameCanvas.KEY_6:
				// 翻页
				game.descPage = (byte) (game.descPage == game.descLastPage ? game.descLastPage
						: game.descPage + 1);
				break;
			case GameCanvas.ACTION_LEFT:
			case GameCanvas.KEY_4:
				game.descPage = (byte) (game.descPage == 0 ? 0 : game.descPage - 1);
				break;
			case GameCanvas.ACTION_DOWN:
			case GameCanvas.KEY_8:
				// The cursor stops at skillCount-1 and each move returns the description to page
				// 0.
				game.skillCursor = (byte) (game.skillCursor == game.skillCount - 1 ? game.skillCount - 1
						: game.skillCursor + 1);
				game.descPage = 0;
				break;
			case GameCanvas.ACTION_UP:
			case GameCanvas.KEY_2:
				game.skillCursor = (byte) (game.skillCursor == 0 ? 0 : game.skillCursor - 1);
				game.descPage = 0;
				break;
			default:
				break;
			}
			break;
		// Enemy targeting for a skill or an item-cast skill; cancel goes back to the list that
		// opened it and resets the skill cursor.
		case 11:
			switch (key) {
			case GameCanvas.ACTION_CANCEL:
			case GameCanvas.ACTION_BACK:
				setState((byte) previousState);
				game.skillCursor = 0;
				break;
			case GameCanvas.ACTION_MENU:
			case GameCanvas.ACTION_FIRE:
			case GameCanvas.KEY_5: // FIRE
				if (canSelect) {
					// The cost is paid at confirmation: one item when opened from the item list,
					// otherwise MP. State 12 then plays skills[game.skillCursor], which is index 0
					// for item-cast skills since setSkill leaves one.
					if (previousState == 7) {
						DataTable.props[game.itemCursor][2]--;
						if (DataTable.props[game.itemCursor][2] == 0) {
							DataTable.removeItem(game.itemCursor, DataTable.props);
							game.itemCursor = 0;
						}
					} else {
						spendMp(party[partyIndices[actorIndex]], game.skillCursor);
					}
					targetIndex = (byte) step;
					setState((byte) 12);
					phaseTimer = 0;
				}
				break;
			case GameCanvas.ACTION_DOWN:
			case GameCanvas.KEY_8:
				switch (enemies.length) {
				case 2:
					if (step == 0 && enemies[1].hp > 0 && !enemies[1].escaped) {
						step = 1;
					}
					break;
				case 3:
					if (step == 1 && enemies[2].hp > 0 && !enemies[2].escaped) {
						step = 2;
					}
					if (step == 0) {
						if (enemies[1].hp > 0 && !enemies[1].escaped) {
							step = 1;
						} else if (enemies[2].hp > 0 && !enemies[2].escaped) {
							step = 2;
						}
					}
					break;
				default:
					break;
				}
				break;
			case GameCanvas.ACTION_UP:
			case GameCanvas.KEY_2:
				switch (enemies.length) {
				case 2:
					if (step == 1 && enemies[0].hp > 0 && !enemies[0].escaped) {
						step = 0;
					}
					break;
				case 3:
					if (step == 1 && enemies[0].hp > 0 && !enemies[0].escaped) {
						step = 0;
					}
					if (step == 2) {
						if (enemies[1].hp > 0 && !enemies[1].escaped) {
							step = 1;
						} else if (enemies[0].hp > 0 && !enemies[0].escaped) {
							step = 0;
						}
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		// Any key on the message panel adds the loot to the inventory and opens the loot panel.
		case 19:
			buildLootLines();
			setState((byte) 20);
			messages = null;
			break;
		// Any key on the loot panel leaves the battle for scene 1 and drops the loot data.
		case 20:
			GameCanvas.setScene((byte) 1);
			lootLines = null;
			rewards = null;
			break;
		default:
			break;
		}
	}

	/**
	 * First party position alive and not escaped, or 0 when none is.
	 */
	byte findAliveIndex() {
		int n;
		if (SplashCanvas.isValidB()) {
			return 0;
		}
		for (n = 0; n < partyIndices.length; n++) {
			if (!party[partyIndices[n]].escaped && party[partyIndices[n]].hp > 0) {
				return (byte) n;
			}
		}
		return 0;
	}

	public void updateBattle() {
		// Every hero on both sides is ticked each frame before the state decides what happens.
		Cheats.tick();
		TileMap.setCameraOrigin(0, 0);
		int cnt;
		for (cnt = 0; cnt < partyIndices.length; cnt++) {
			party[partyIndices[cnt]].tickAlly();
		}
		for (cnt = 0; cnt < enemyCount; cnt++) {
			enemies[cnt].tickEnemy();
		}
		switch (currentState) {
		case 0:
			// The intro lasts 15 frames while drawIntro slides both sides in.
			if (++step >= 15) {
				setState((byte) 1);
			}
			break;
		case 1:
			// A side is down when all its members are at 0 hp or escaped; the battle then moves to
			// the result state 15.
			if (!isPartyDown() && !isEnemiesDown()) {
				// A round ends once every living, present hero has acted; the flags clear and the
				// fastest acts first again.
				if (allActed()) {
					clearActedFlags();
				}
				actorIndex = pickNextActor();
				// Values of 10 and above mean an enemy acts; state 13 runs playEnemyAttack.
				if (actorIndex < 10) {
					setState((byte) 2);
					party[partyIndices[actorIndex]].setPose((byte) 6);
					commandBarFrame = 0;
					phaseTimer = 0;
					actionDone = false;
				} else {
					setState((byte) 13);
					actionDone = false;
					phaseTimer = 0;
				}
			} else {
				setState((byte) 15);
			}
			phaseTimer = 0;
			break;
		case 5:
			runActionAnimation(party[partyIndices[actorIndex]], skills[0]);
			break;
		case 6:
			playHeal(actorIndex < 10 ? party[partyIndices[actorIndex]] : enemies[actorIndex - 10]);
			break;
		case 12:
			runActionAnimation(party[partyIndices[actorIndex]], skills[game.skillCursor]);
			break;
		case 13:
			playEnemyAttack();
			break;
		case 14:
			runActionAnimation(enemies[actorIndex - 10], skills[0]);
			break;
		case 18:
			runActionAnimation(enemies[actorIndex - 10], skills[0]);
			break;
		default:
			break;
		}
	}

	public void appendMessages(String[] messageString) {
		// Rebuilds messages as the old lines followed by the new ones; messages must already
		// exist, so updateResult sets it at frame 2 before appending at frame 3.
		String[] messages_more = new String[messages.length];
		String[] old = messages;
		messages = new String[messageString.length + old.length];

		for (int i = 0; i < old.length; i++) {
			messages[i] = old[i];
		}

		for (int i = old.length; i < messages.length; i++) {
			messages[i] = messageString[i - old.length];
		}
	}

	void appendColors(int[] colors) {
		// Grows messageColors the same way so line n keeps colour n.
		int[] newColors = new int[messageColors.length];
		int[] oldColors = messageColors;
		messageColors = new int[colors.length + oldColors.length];

		for (int i = 0; i < oldColors.length; i++) {
			messageColors[i] = oldColors[i];
		}

		for (int i = oldColors.length; i < messageColors.length; i++) {
			messageColors[i] = colors[i - oldColors.length];
		}
	}

	public void onPause() {

	}

	/**
	 * Unlike isPartyDown, an escaped member with hp still counts as alive, which separates a
	 * wipe-out from a retreat.
	 */
	boolean allPartyDead() {
		for (int cnt = 0; cnt < partyIndices.length; cnt++) {
			if (party[partyIndices[cnt]].hp > 0) {
				return false;
			}
		}
		return true;
	}

	void updateResult() {

		// Defeat shows its text for 10 frames and ends the scene; victory runs a timeline: frame 1
		// clears messages, frame 2 adds the header, frame 3 grants experience, and frame 25 opens
		// the message panel.
		if (isPartyDown()) {
			drawWrappedText("战斗失败！");
			if (++phaseTimer >= 10) {
				phaseTimer = 0;
				if (allPartyDead()) {
					resultCode = 0;
				} else {
					resultCode = 2;
				}
				GameCanvas.setScene((byte) 15);
			}
		} else {
			drawWrappedText("战斗胜利！");

			if (phaseTimer == 1) {
				messages = null;
			}

			if (phaseTimer == 2) {
				messages = new String[] { "『战斗胜利』" };
				messageColors = new int[] { 50175 };
			}

			int cnt;

			if (phaseTimer == 3) {

				// Only members alive, present and below level 40 gain the summed experience of
				// every enemy.
				for (cnt = 0; cnt < partyIndices.length; cnt++) {
					if (party[partyIndices[cnt]].hp > 0 && !party[partyIndices[cnt]].escaped) {
						if (party[partyIndices[cnt]].level < 40) {
							party[partyIndices[cnt]].exp += sumEnemyExp();
							appendMessages(new String[] { party[partyIndices[cnt]].name + "经验加" + sumEnemyExp() });
							appendColors(new int[] { 16775337 });
						}

						// At most one level per victory: on reaching nextLevelExp the level rises,
						// exp resets to 0 so any excess is lost, stats are recalculated and hp and
						// mp refilled. Exp 90 of 100 plus 30 gives one level and exp 0.
						if (party[partyIndices[cnt]].exp >= party[partyIndices[cnt]].nextLevelExp
								&& party[partyIndices[cnt]].level < 40) {
							party[partyIndices[cnt]].level++;
							party[partyIndices[cnt]].exp = 0;
							party[partyIndices[cnt]].recalcStats();
							party[partyIndices[cnt]].hp = party[partyIndices[cnt]].maxHp;
							party[partyIndices[cnt]].mp = party[partyIndices[cnt]].maxMp;
							appendMessages(new String[] { party[partyIndices[cnt]].name + "升到"
									+ party[partyIndices[cnt]].level + "级" });
							appendColors(new int[] { 16280427 });
						}
					}
				}
			}
		}
		if (++phaseTimer >= 25) {
			phaseTimer = 0;
			resultCode = 1;
			if (messages != null) {
				setState((byte) 19);
			}
		}
	}

	void drawVictoryPanel(int cx, int cy, int depth) {
		// Without loot lines the battle is left for scene 1.
		if (lootLines == null) {
			GameCanvas.setScene((byte) 1);
			return;
		}
		drawWrappedText("战斗胜利！");
		byte lineCount = (byte) lootLines.length;
		short panelX = (short) ((TileMap.screenWidth - 176) / 2);
		// Panel height is the text height rounded down to a multiple of 16, plus 16: three lines
		// give 60, rounded to 48, plus 16 = 64, and the text block is centred inside.
		short panelY = (short) ((TileMap.screenHeight - (lineCount * 20 / 16 * 16 + 16)) / 2);

		game.drawFrameBox((short) 59, slotRects, cx + panelX, cy + panelY, 176, lineCount * 20 / 16 * 16 + 16, 6238470,
				depth);
		for (int cnt = 0; cnt < lootLines.length; cnt++) {
			Painter.drawText(4, lootLines[cnt], cx + TileMap.screenWidth / 2,
					cy + panelY + (lineCount * 20 / 16 * 16 + 16 - lineCount * 20) / 2 + 10 + cnt * 20, 33, 0, 16775337,
					depth);
		}
	}

	void buildLootLines() {
		int n;
		// Rewards enter the inventory here, when the message panel is dismissed: 7-byte rows go to
		// equipment, the others stack into items.
		lootLines = null;
		if (rewards == null) {
			// No drop roll succeeded, or a scripted battle: the panel still pays the enemies' gold.
			rewards = new byte[0][];
		}
		lootLines = new String[rewards.length + 1];
		for (n = 0; n < rewards.length; n++) {
			if (rewards[n].length == 7) {
				DataTable.addItem(rewards[n], DataTable.equipment);
				lootLines[n] = "获得" + DataTable.itemName(rewards[n]);
			} else {
				DataTable.addStack(rewards[n], DataTable.props);
				lootLines[n] = "获得" + DataTable.itemNames[rewards[n][1]] + "×" + rewards[n][2];
			}
		}
		// Gold is added once here; the last line repeats the same sum.
		gold += sumEnemyGold();
		lootLines[rewards.length] = "获得金钱" + sumEnemyGold();
	}

	void drawMessagePanel(int cx, int cy, int depth) {
		int n;
		// With no messages the panel skips straight to the loot panel.
		if (messages == null) {
			setState((byte) 20);
			return;
		}
		drawWrappedText("战斗胜利！");
		byte lineCount = (byte) messages.length;
		short panelX = (short) ((TileMap.screenWidth - 176) / 2);
		short panelY = (short) ((TileMap.screenHeight - (lineCount * 20 / 16 * 16 + 16)) / 2);

		game.drawFrameBox((short) 59, slotRects, cx + panelX, cy + panelY, 176, lineCount * 20 / 16 * 16 + 16, 6238470,
				depth);
		for (n = 0; n < messages.length; n++) {
			Painter.drawText(4, messages[n], cx + TileMap.screenWidth / 2,
					cy + panelY + (lineCount * 20 / 16 * 16 + 16 - lineCount * 20) / 2 + 10 + n * 20, 33, 0,
					messageColors[n], depth);
		}
	}

	boolean isSlotFree(Hero caster, int skillCode) {
		int n;
		// False when an occupied row (column 0 non-zero) already holds the code.
		for (n = 0; n < caster.skillSlots.length; n++) {
			if (caster.skillSlots[n][0] != 0 && caster.skillSlots[n][1] == skillCode) {
				return false;
			}
		}
		return true;
	}

	short sumEnemyExp() {
		int cnt;
		short output = 0;
		for (cnt = 0; cnt < enemyCount; cnt++) {
			output += enemies[cnt].expReward;
		}
		return output;
	}

	short sumEnemyGold() {
		int n;
		short total = 0;
		for (n = 0; n < enemyCount; n++) {
			total += enemies[n].goldReward;
		}
		return total;
	}

	boolean isPartyDown() {
		int n;
		if (SplashCanvas.isValidA()) {
			return false;
		}
		// All members at 0 hp or escaped count as down.
		for (n = 0; n < partyIndices.length; n++) {
			if (party[partyIndices[n]].hp > 0 && !party[partyIndices[n]].escaped) {
				return false;
			}
		}
		return true;
	}

	boolean isEnemiesDown() {
		for (int cnt = 0; cnt < enemyCount; cnt++) {
			if (enemies[cnt].hp > 0 && !enemies[cnt].escaped) {
				return false;
			}
		}
		return true;
	}

	boolean allActed() {
		int n;
		// Dead and escaped heroes on both sides are ignored; one living, present hero without
		// acted keeps the round going.
		for (n = 0; n < partyIndices.length; n++) {
			if (!party[partyIndices[n]].acted && party[partyIndices[n]].hp > 0
					&& !party[partyIndices[n]].escaped) {
				return false;
			}
		}
		for (n = 0; n < enemyCount; n++) {
			if (!enemies[n].acted && enemies[n].hp > 0 && !enemies[n].escaped) {
				return false;
			}
		}
		return true;
	}

	void clearActedFlags() {
		for (int cnt = 0; cnt < partyIndices.length; cnt++) {
			party[partyIndices[cnt]].acted = false;
		}
		for (int cnt = 0; cnt < enemyCount; cnt++) {
			enemies[cnt].acted = false;
		}
	}

	/**
	 * 使用物品
	 */
	void useItemOn(Hero target) {
		// Timeline: effect and cure at frame 5, HP or MP restored at frame 10 with the number
		// shown to 22, a second MP window at 24..36, and the end at duration.
		byte[] slot = new byte[3];
		byte[] item = DataTable.props[game.itemCursor];
		drawWrappedText(party[partyIndices[actorIndex]].name + "对" + target.name + "使用了"
				+ DataTable.itemNames[item[1]]);
		// Codes 8..11 run 37 frames and the rest 23, so only those reach the second window.
		byte duration = (byte) (item[1] >= 8 && item[1] <= 11 ? 37 : 23);
		if (phaseTimer == 5) {
			addEffect(target.x, target.y - 15, 4, 0);
			// Item 58 clears status rows 4 and 5, the ones the turn routines show as paralysis and
			// damage over time.
			if (item[1] == 58) {
				target.status[0][5] = 0;
				target.status[1][5] = 0;
				target.status[0][4] = 0;
				target.status[1][4] = 0;
			}
		}
		if (phaseTimer >= 10 && phaseTimer <= 22) {
			// Column 3 restores HP; only when it is zero does column 4 restore MP in this window.
			// Each is applied once at frame 10 and capped at the maximum.
			if (DataTable.propData[item[1]][3] != 0) {
				if (phaseTimer == 10) {
					lastDamage = DataTable.propData[item[1]][3];
					target.hp += lastDamage;
					target.hp = (short) Math.min(target.hp, target.maxHp);
				}
				drawDamageNumber(target, lastDamage, 1, phaseTimer - 10);
			} else if (DataTable.propData[item[1]][4] != 0) {
				if (phaseTimer == 10) {
					lastDamage = DataTable.propData[item[1]][4];
					target.mp += lastDamage;
					target.mp = (short) Math.min(target.mp, target.maxMp);
				}
				drawDamageNumber(target, lastDamage, 2, phaseTimer - 10);
			}
		}
		if (phaseTimer >= 24 && phaseTimer <= 36 && DataTable.propData[item[1]][4] != 0) {
			if (phaseTimer == 24) {
				lastDamage = DataTable.propData[item[1]][4];
				target.mp += lastDamage;
				target.mp = (short) Math.min(target.mp, target.maxMp);
			}
			drawDamageNumber(target, lastDamage, 2, phaseTimer - 24);
		}
		// At the end one item leaves the stack (the row is removed at 0 and the cursor reset), the
		// actor's turn is spent and the battle returns to state 1.
		if (++phaseTimer >= duration) {
			DataTable.props[game.itemCursor][2]--;
			if (DataTable.props[game.itemCursor][2] == 0) {
				DataTable.removeItem(game.itemCursor, DataTable.props);
				game.itemCursor = 0;
			}
			party[partyIndices[actorIndex]].acted = true;
			party[partyIndices[actorIndex]].setPose((byte) 6);
			setState((byte) 1);
			phaseTimer = 0;
		}
	}

	void playHeal(Hero hero) {
		if (SplashCanvas.isValidB()) {
			return;
		}
		hero.setPose((byte) 4);
		// Over steps 1..18 the regen amount is shown and applied once at step 18; with no regen
		// turns left it jumps to 19. Either way the turn is spent and state 1 follows.
		if (step >= 1 && step <= 18) {
			if (hero.status[0][6] == 0) {
				step = 19;
			} else {
				drawDamageNumber(hero, hero.status[1][6], 1, step - 1);
				drawWrappedText(hero.name + "受到持续治疗");
				if (step == 18) {
					applyRegen(hero);
				}
			}
		}
		hero.acted = true;
		if (++step >= 19) {
			setState((byte) 1);
		}
	}

	void drawSkillList(int cx, int cy) {
		drawTurnMarker(party[partyIndices[actorIndex]].x, party[partyIndices[actorIndex]].y - 40);
		short panelX = (short) ((TileMap.screenWidth - 176) / 2);
		int panelY = 60;
		// canSelect starts false so an empty list blocks confirm, and is set at the end from the
		// cursor skill's MP check.
		canSelect = false;
		Painter.drawImage(104, cx + panelX, cy + panelY, 20, 0, 800);
		if (game.skillCount != 0) {
			byte lines = (byte) GameCanvas.splitText(skills[game.skillCursor].description).length;
			// descLastPage is the last three-line description page. 7 lines give pages 0..2, and 6
			// lines give pages 0..1.
			game.descLastPage = (byte) (lines / 3 - (lines % 3 == 0 ? 1 : 0));
			// Five names per page: cursor 7 shows skills 5..9; names the actor cannot afford and
			// the cursor entry each get their own colour.
			for (int n = game.skillCursor / 5 * 5; n < Math.min(game.skillCursor / 5 * 5 + 5, skills.length); n++) {
				Painter.drawText(4, skills[n].name, cx + panelX + 10,
						cy + panelY + 6 + 10 + n % 5 * 20 + GameCanvas.fontHeight / 2, 36, 0,
						!hasMpFor(party[partyIndices[actorIndex]], n) ? 16711680
								: game.skillCursor == n ? 16775337 : 12233108,
						1000);
			}
			for (int n = game.descPage * 3; n < Math.min(game.descPage * 3 + 3, lines); n++) {
				Painter.drawText(4, GameCanvas.splitText(skills[game.skillCursor].description)[n],
						cx + panelX + 12, cy + panelY + 112 + 4 + 10 + n % 3 * 19 + GameCanvas.fontHeight / 2, 36, 0,
						16775337, 1000);
			}
			// Arrows show when earlier or later description pages exist.
			if (game.descPage != 0) {
				Painter.drawRegion(56, cx + panelX + 3 + (GameCanvas.blinkCounter % 2 == 0 ? 0 : 1),
						cy + panelY + 112 + 4, 0, 6, 6, 8, 20, (byte) 0, 1000);
			}
			if (game.descPage != game.descLastPage) {
				Painter.drawRegion(56, cx + panelX + (GameCanvas.blinkCounter % 2 == 0 ? 167 : 166),
						cy + panelY + 112 + 60, 0, 6, 6, 8, 36, (byte) 1, 1000);
			}
			game.drawProgressBar(cx + panelX + 176 - 10, cy + panelY + 6, 100, game.skillCursor, game.skillCount - 1,
					1000);
			game.drawButton(cx + panelX + 6, cy + panelY + 6 + 10 + game.skillCursor % 5 * 20, 155, 20, 900);
			canSelect = hasMpFor(party[partyIndices[actorIndex]], game.skillCursor);
			return;
		}
		Painter.drawText(4, "空技能栏", cx + panelX + 88, cy + panelY + 6 + 10, 33, 0, 12301493, 1000);
		canSelect = false;
	}

	void spendMp(Hero caster, int skillIndex) {
		// MP drops by the cost and is held at 0 or above.
		caster.mp -= skills[skillIndex].mpCost;
		caster.mp = (short) Math.max(0, caster.mp);
	}

	boolean hasMpFor(Hero caster, int skillIndex) {
		if (caster.mp >= skills[skillIndex].mpCost) {
			return true;
		}
		return false;
	}

	void drawAllyTargets() {
		drawPartyStatus(0, TileMap.screenHeight);
		drawActorCursor();
		// Multi-target ally skills allow confirmation at once and mark every living member.
		if (skills[game.skillCursor].scope != 0) {
			canSelect = true;
			for (int n = 0; n < partyIndices.length; n++) {
				if (party[partyIndices[n]].hp > 0) {
					drawTargetArrow(party[partyIndices[n]].x - 30, party[partyIndices[n]].y - 15, true);
				}
			}
			return;
		}
		// Skill 24 may target only a member at 0 hp; every other single-target ally skill only a
		// living one.
		if (skills[game.skillCursor].skillId == 24) {
			canSelect = party[partyIndices[step]].hp <= 0;
		} else {
			canSelect = party[partyIndices[step]].hp > 0;
		}
		drawTargetArrow(party[partyIndices[step]].x - 30, party[partyIndices[step]].y - 15, true);
	}

	void drawItemTargets() {
		drawPartyStatus(0, TileMap.screenHeight);
		drawActorCursor();
		canSelect = party[partyIndices[step]].hp > 0;
		drawTargetArrow(party[partyIndices[step]].x - 30, party[partyIndices[step]].y - 15, true);
	}

	void drawItemList(int cx, int cy) {
		drawTurnMarker(party[partyIndices[actorIndex]].x, party[partyIndices[actorIndex]].y - 35);
		short panelX = (short) ((TileMap.screenWidth - 176) / 2);
		int panelY = 60;
		Painter.drawImage(42, cx + panelX, cy + panelY, 20, 0, 900);
		// itemCount is recounted on every draw, so it follows removals.
		game.itemCount = DataTable.countItems(DataTable.props);
		if (game.itemCount != 0) {
			// Four items per page: cursor 5 shows items 4..7, each with icon, name and stack
			// count.
			for (int n = game.itemCursor / 4 * 4; n < Math.min(game.itemCursor / 4 * 4 + 4, game.itemCount); n++) {
				Painter.drawRegion(43, cx + panelX + 15, cy + panelY + 32 + 12 + 11 - 8 + n % 4 * 22,
						game.iconData[DataTable.getItemValue(DataTable.props[n], 2)], 20, (byte) 0, 1000);
				Painter.drawText(4, DataTable.itemNames[DataTable.props[n][1]], cx + panelX + 84,
						cy + panelY + 32 + 12 + 11 + n % 4 * 22, 33, 0, 16777215, 1000);
				Painter.drawNumber(DataTable.props[n][2], cx + panelX + 144,
						cy + panelY + 32 + 12 + 11 + 4 + n % 4 * 22, ImageBank.digits, 132, 1, 1000);
			}
			game.drawButton(cx + panelX + 6, cy + panelY + 32 + 12 + 11 + game.itemCursor % 4 * 22, 155, 22, 950);
			game.drawProgressBar(cx + panelX + 176 - 10, cy + panelY + 32 + 12 - 1, 90, game.itemCursor,
					game.itemCount - 1, 1000);
			game.scrollText(cx + panelX + 10, cy + panelY + 160, 8, 3,
					DataTable.getItemDescription(DataTable.props[game.itemCursor]));
			// Only usage values 0, 2 and 4 work in battle; any other shows a notice and blocks
			// confirm.
			if (DataTable.propData[DataTable.props[game.itemCursor][1]][1] != 0
					&& DataTable.propData[DataTable.props[game.itemCursor][1]][1] != 2
					&& DataTable.propData[DataTable.props[game.itemCursor][1]][1] != 4) {
				canSelect = false;
				Painter.drawText(4, "战斗中不能使用", cx + panelX + 88, cy + panelY + 16, 33, 0, 16711680,
						1000);
				return;
			}
			canSelect = true;
			return;
		}
		Painter.drawText(4, "道具栏空", cx + panelX + 88, cy + panelY + 16, 33, 0, 12301493, 1000);
		canSelect = false;
	}

	void addEffectOnFrame(int frame, int x, int y, int type, int flip) {
		// Adds the effect only when targetId matches the given frame.
		if (targetId == frame) {
			addEffect(x, y, type, flip);
		}
	}

	void addEffectsOnTargets(int frame, int type, int flip) {
		if (SplashCanvas.isValidA()) {
			return;
		}
		// A party actor puts the effect on every living, present enemy; an enemy actor on every
		// such party member.
		if (actorIndex < 10) {
			for (int n = 0; n < enemyCount; n++) {
				if (enemies[n].hp > 0 && !enemies[n].escaped) {
					addEffectOnFrame(frame, enemies[n].x, enemies[n].y, type, flip);
				}
			}
			return;
		}
		for (int n = 0; n < partyIndices.length; n++) {
			if (party[partyIndices[n]].hp > 0 && !party[partyIndices[n]].escaped) {
				addEffectOnFrame(frame, party[partyIndices[n]].x, party[partyIndices[n]].y, type, flip);
			}
		}
	}

	public void initParticles() {
		// x spans 0..screenWidth; npcSpawns rows stack 9 pixels apart from y 40, sprites rows take
		// y 0..162.
		for (int n = 0; n < npcSpawns.length; n++) {
			npcSpawns[n][0] = (short) randomUpTo(TileMap.screenWidth);
			npcSpawns[n][1] = (short) (40 + n * 9);
			npcSpawns[n][2] = (short) randomUpTo(1);
		}
		for (int n = 0; n < sprites.length; n++) {
			sprites[n][0] = (short) randomUpTo(TileMap.screenWidth);
			sprites[n][1] = (short) randomUpTo(162);
			sprites[n][2] = (short) (1 + randomUpTo(2));
		}
	}

	void playEnemyAttack() {
		byte enemyIndex = (byte) (actorIndex - 10);
		// An enemy in state 10 spends 5 frames retreating and then counts as escaped.
		if (enemies[enemyIndex].state == 10) {
			drawTurnMarker(enemies[enemyIndex].x, enemies[enemyIndex].y - 40);
			drawWrappedText(enemies[enemyIndex].name + "撤退中");
			if (++step >= 5) {
				enemies[enemyIndex].escaped = true;
				setState((byte) 1);
			}
		} else {
			// Frames 1..20 play damage over time while row 5 is active (numbers from frame 8,
			// applied at 20); otherwise the timer jumps to 21. An active row 7 shows the damage as
			// 0.
			if (phaseTimer >= 1 && phaseTimer <= 20) {
				if (enemies[enemyIndex].status[0][5] != 0) {
					drawWrappedText(enemies[enemyIndex].name + "受到持续伤害");
					if (phaseTimer == 1 && enemies[enemyIndex].status[0][7] == 0) {
						enemies[enemyIndex].setPose((byte) 5);
					}
					if (phaseTimer >= 8 && phaseTimer <= 20) {
						drawDamageNumber(enemies[enemyIndex],
								enemies[enemyIndex].status[0][7] != 0 ? 0 : enemies[enemyIndex].status[1][5], 0,
								phaseTimer - 8);
					}
					if (phaseTimer == 20) {
						applyPoison(enemies[enemyIndex]);
					}
				} else {
					phaseTimer = 21;
				}
			}
			if (++phaseTimer >= 21) {
				// From frame 21 a paralysed enemy waits 10 steps, loses one paralysis turn and
				// ends its turn; otherwise it chooses an action, which sets state 14.
				if (enemies[enemyIndex].status[0][4] != 0) {
					canSelect = false;
					drawTurnMarker(enemies[enemyIndex].x, enemies[enemyIndex].y - 57);
					drawWrappedText(enemies[enemyIndex].name + "麻痹中不能行动");
					if (++step >= 10) {
						enemies[enemyIndex].status[0][4]--;
						enemies[enemyIndex].acted = true;
						setState((byte) 1);
						phaseTimer = 0;
					}
				} else {
					drawTurnMarker(enemies[enemyIndex].x, enemies[enemyIndex].y - 40);
					chooseEnemyAction(enemies[enemyIndex]);
					phaseTimer = 0;
				}
			}
		}
	}

	/**
	 * 统计治疗类技能(编号20~23)
	 */
	byte countHealSkills(byte[][] slots) {
		// Counts slots holding codes 20..23.
		byte total = 0;
		for (int n = 0; n < slots.length; n++) {
			if (slots[n][1] >= 20 && slots[n][1] <= 23) {
				total++;
			}
		}
		return total;
	}

	byte[] collectHealSkills(byte[][] slots) {
		// Copies those codes into found in slot order, using 0 to mark an unfilled entry.
		byte[] found = new byte[countHealSkills(slots)];
		for (int n = 0; n < slots.length; n++) {
			if (slots[n][1] == 20 || slots[n][1] == 21 || slots[n][1] == 22 || slots[n][1] == 23) {
				for (int m = 0; m < found.length; m++) {
					if (found[m] == 0) {
						found[m] = slots[n][1];
						break;
					}
				}
			}
		}
		return found;
	}

	byte findWeakEnemy() {
		// First enemy alive at half its max hp or less (50 of 100 qualifies), or -1.
		for (int n = 0; n < enemyCount; n++) {
			if (enemies[n].hp <= enemies[n].maxHp / 2 && enemies[n].hp > 0) {
				return (byte) n;
			}
		}
		return -1;
	}

	byte findDeadEnemy() {
		// First enemy at 0 hp, or -1.
		for (int n = 0; n < enemyCount; n++) {
			if (enemies[n].hp <= 0) {
				return (byte) n;
			}
		}
		return -1;
	}

	void startEnemyAttack() {
		// Plain attack for the enemy action state 14.
		setDefaultSkill();
		setState((byte) 14);
	}

	/**
	 * 技能目标类型: 0 敌方, 1 己方治疗, 2 其他
	 */
	byte skillTargetType(int code) {
		if (SplashCanvas.isValidB()) {
			return 0;
		}
		// Codes 0..19, and 25 or more except those listed, are hostile (0); 20..23 heal (1); the
		// rest, such as 24 or 27, give 2. Code 45, the plain attack, gives 0.
		if (code >= 0 && code <= 19 || code >= 25 && code != 27 && code != 29 && code != 31 && code != 32
				&& code != 37 && code != 39 && code != 41 && code != 42 && code != 43) {
			return 0;
		}
		if (code >= 20 && code <= 23) {
			return 1;
		}
		return 2;
	}

	void chooseEnemyAction(Hero enemyHero) {
		// With a roll of 0..69 (70 of 101) and a filled first slot the enemy uses a skill;
		// otherwise it attacks a random party member with code 45.
		if (randomUpTo(100) < 70 && enemyHero.skillSlots[0][0] != 0) {
			// A roll of 0..15 (16 of 101) takes slot 4: a hostile skill targets the party, any
			// other the enemy's own side.
			if (randomUpTo(100) <= 15) {
				chosenSkill = enemyHero.skillSlots[4][1];
				if (skillTargetType(enemyHero.skillSlots[4][1]) == 0) {
					targetIndex = pickRandomTarget(0);
				} else {
					targetIndex = pickRandomTarget(1);
				}
			} else {
				// Slots 0..3 always aim at the party.
				chosenSkill = enemyHero.skillSlots[randomUpTo(3)][1];
				targetIndex = pickRandomTarget(0);
			}
		} else {
			chosenSkill = 45;
			targetIndex = pickRandomTarget(0);
		}
		setSkill(chosenSkill);
		setState((byte) 14);
	}

	/**
	 * 随机选取存活目标: 0 己方队伍, 其他 敌方
	 */
	byte pickRandomTarget(int side) {
		// Rerolls until it hits a member alive and not escaped; at least one must exist on the
		// chosen side or the loop never ends.
		if (side == 0) {
			chosenTarget = (byte) randomUpTo(partyIndices.length - 1);
			while (party[partyIndices[chosenTarget]].hp <= 0 || party[partyIndices[chosenTarget]].escaped) {
				chosenTarget = (byte) randomUpTo(partyIndices.length - 1);
			}
		} else {
			chosenTarget = (byte) randomUpTo(enemies.length - 1);
			while (enemies[chosenTarget].hp <= 0 || enemies[chosenTarget].escaped) {
				chosenTarget = (byte) randomUpTo(enemies.length - 1);
			}
		}
		return chosenTarget;
	}

	short varyDamage(int value) {
		// Keeps 90% and adds 0..10%, with at least 0..1 added: 200 gives 180..200, 5 gives 4..5.
		return (short) (value * 90 / 100 + randomUpTo(Math.max(value * 10 / 100, 1)));
	}

	int getDefense(Hero hero) {
		// Status row 0 holds turns left and row 1 the bonus; an active entry at index 2 adds to
		// defense. Attack, speed and evasion use indexes 0, 1 and 3 the same way.
		int armor = hero.defense;
		if (hero.status[0][2] != 0) {
			armor += hero.status[1][2];
		}
		return armor;
	}

	int getAttack(Hero hero) {
		if (SplashCanvas.isValidB()) {
			return 0;
		}
		int power = hero.attack;
		if (hero.status[0][0] != 0) {
			power += hero.status[1][0];
		}
		return power;
	}

	int getEvasion(Hero hero) {
		int evasion = hero.dodge;
		if (hero.status[0][3] != 0) {
			evasion += hero.status[1][3];
		}
		return evasion;
	}

	int getSpeed(Hero hero) {
		int speed = hero.speed;
		if (hero.status[0][1] != 0) {
			speed += hero.status[1][1];
		}
		return speed;
	}

	public static void initSnow() {
		// Spreads the flakes over the visible screen with speeds of 1..3 plus snowBase.
		snowFlakes = new short[snowCount][2];
		snowSpeed = new byte[snowCount];
		for (int n = 0; n < snowCount; n++) {
			snowFlakes[n][0] = (short) (randomUpTo(9999) % GameCanvas.SCREEN_WIDTH + TileMap.cameraX);
			snowFlakes[n][1] = (short) (randomUpTo(9999) % GameCanvas.SCREEN_HEIGHT + TileMap.cameraY);
			snowSpeed[n] = (byte) (randomUpTo(9999) % 3 + 1 + snowBase);
		}
	}

	public void updateSnow() {
		for (int n = 0; n < snowCount; n++) {
			// Each frame a flake moves left by its speed plus twice snowBase: speed 10 with
			// snowBase 8 moves 26 pixels.
			snowFlakes[n][0] -= snowSpeed[n] + snowBase * 2;
			if (snowFlakes[n][0] + snowSpeed[n] < 0) {
				snowFlakes[n][0] = (short) (GameCanvas.SCREEN_WIDTH + TileMap.cameraX);
				snowFlakes[n][1] = (short) (randomUpTo(9999) % snowRange + TileMap.cameraY);
				// A flake off the left edge reappears at the right edge at a random height within
				// snowRange, with speed 1..3 and no snowBase.
				snowSpeed[n] = (byte) (randomUpTo(9999) % 3 + 1);
			}
		}
	}

	public void drawSnow(int x, int y, int depth) {
		// A filled full-screen rectangle is drawn beneath the streaks.
		Painter.drawRect(1, x, y, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, true, 20, 0, depth);
		int offset = scrollOffset >> 1;
		for (int n = 0; n < snowCount; n++) {
			// Streak length is speed minus 1 plus snowBase, overlaid by a shorter streak of about
			// three quarters: length 10 gives 5+2 = 7.
			int size = snowSpeed[n] - 1 + snowBase;
			Painter.drawRect(1, snowFlakes[n][0], snowFlakes[n][1] + offset, size, 1, true, 20, 33023, depth);
			if (size > 0) {
				Painter.drawRect(1, snowFlakes[n][0], snowFlakes[n][1] + offset, (size >> 1) + (size >> 2), 1,
						true, 20, 16777215, depth);
			}
		}
	}

	/**
	 * 预先计算本次行动的暴击、命中、附加状态与伤害
	 */
	void computeAction(Hero caster, Hero target, Skill skill) {
		// The arrays are rebuilt on every call and hold three entries, one per slot on a side.
		// critical[n] holds the critical roll that doubles damage in calcDamage, landed[n] holds the
		// evasion roll, and statusLands[n] holds whether the skill's status lands.
		statusLands = new boolean[3];
		critical = new boolean[3];
		landed = new boolean[3];
		damage = new int[3];
		// Chances are per mille against randomUpTo(1000): a crit when the roll is at most critRate
		// plus the skill's bonus, so 50 gives 51 of 1001 outcomes.
		int critChance = caster.critRate + skill.critBonus;
		// Ally skills never miss and always carry their status; the amount is computed for all
		// three slots against the chosen target.
		if (skill.targetSide == 1) {
			for (int n = 0; n < 3; n++) {
				critical[n] = randomUpTo(1000) <= critChance;
				landed[n] = true;
				if (skill.statusAnim != -1) {
					statusLands[n] = true;
				}
				damage[n] = calcDamage(caster, target, skill, target.state == 4, critical[n]);
			}
			return;
		}
		// Area skills roll separately for each member of the side being hit.
		if (skill.scope != 0) {
			if (actorIndex < 10) {
				for (int n = 0; n < enemies.length; n++) {
					critical[n] = randomUpTo(1000) <= critChance;
					// A hit lands when the roll beats evasion minus accuracy: evasion 100 and
					// accuracy 30 leave rolls 71..1000 hitting.
					landed[n] = randomUpTo(1000) > getEvasion(enemies[n]) - skill.accuracy;
					if (landed[n] && enemies[n].hp > 0 && !enemies[n].escaped) {
						damage[n] = calcDamage(caster, enemies[n], skill, enemies[n].state == 4, critical[n]);
					}
					// Status rolls only on landed hits against living, present members: a roll of
					// 0..100 at most statusChance.
					if (enemies[n].hp > 0 && skill.statusAnim != -1 && !enemies[n].escaped
							&& (skill.statusType != 4 || !isCalaMode) && landed[n]) {
						statusLands[n] = randomUpTo(100) <= skill.statusChance;
					}
				}
				return;
			}
			for (int n = 0; n < partyIndices.length; n++) {
				critical[n] = randomUpTo(1000) <= critChance;
				landed[n] = randomUpTo(1000) > getEvasion(party[partyIndices[n]]) - skill.accuracy;
				if (landed[n] && party[partyIndices[n]].hp > 0 && !party[partyIndices[n]].escaped) {
					damage[n] = calcDamage(caster, party[partyIndices[n]], skill, party[partyIndices[n]].state == 4,
							critical[n]);
				}
				if (party[partyIndices[n]].hp > 0 && skill.statusAnim != -1 && !party[partyIndices[n]].escaped
						&& landed[n]) {
					statusLands[n] = randomUpTo(100) <= skill.statusChance;
				}
			}
			return;
		}
		// Single target: only slot 0 is used.
		int evade = getEvasion(target) - skill.accuracy;
		critical[0] = randomUpTo(1000) <= critChance;
		landed[0] = randomUpTo(1000) > evade;
		if (skill.statusAnim != -1 && (skill.statusType != 4 || !isCalaMode || actorIndex >= 10) && landed[0]) {
			statusLands[0] = randomUpTo(100) <= skill.statusChance;
		}
		if (landed[0]) {
			damage[0] = calcDamage(caster, target, skill, target.state == 4, critical[0]);
		}
	}

	boolean hasCriticalHit() {
		// True when any slot both landed and rolled a crit.
		for (int n = 0; n < 3; n++) {
			if (landed[n] && critical[n]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 播放一次行动(攻击/技能)的全部过程
	 */
	void runActionAnimation(Hero caster, Skill skill) {
		Hero target;
		// A party actor hits enemies[targetIndex] or aids party[partyIndices[targetIndex]]; an
		// enemy actor does the reverse.
		if (actorIndex < 10) {
			if (skill.targetSide == 0) {
				target = enemies[targetIndex];
			} else {
				target = party[partyIndices[targetIndex]];
			}
		} else if (skill.targetSide == 0) {
			target = party[partyIndices[targetIndex]];
		} else {
			target = enemies[targetIndex];
		}
		drawWrappedText(caster.name + "开始" + (skill.scope == 1 ? "" : "对" + target.name)
				+ (skill.skillId != 45 ? "施放" + skill.name : "发动攻击"));
		drawTurnMarker(caster.x, caster.y - 40);
		// Frame 1 rolls every result before anything is shown, so later frames replay fixed
		// outcomes.
		if (phaseTimer == 1) {
			computeAction(caster, target, skill);
		}
		if (phaseTimer >= 2 && phaseTimer < 12) {
			// Frames 2..11 play the critical flourish (effect 3 and the snow streaks) only for a
			// landed crit on a skill with power; otherwise the timer jumps to 12.
			if (hasCriticalHit() && skill.power != 0) {
				if (phaseTimer == 2) {
					addEffect(caster.x, caster.y - 16, 3, 0);
					initSnow();
				}
				if (phaseTimer > 2) {
					updateSnow();
					drawSnow(0, 32, 50);
				}
			} else {
				phaseTimer = 12;
			}
			caster.setPose((byte) 3);
		}
		// Frame 16 sets the cast pose; frame 17 starts the cast animation and pauses the timer
		// through actionDone.
		if (phaseTimer == 16) {
			caster.setPose((byte) 7);
		}
		if (phaseTimer == 17) {
			actionDone = true;
			skill.playAnim(skill.castAnim, target.x, target.y, target.facingRight ? 1 : 0);
		}
		if (phaseTimer >= 18) {
			// Power 0 marks a pure status skill: the damage frames are skipped to 46, and skill 21
			// also clears statuses 4 and 5.
			if (phaseTimer == 18 && skill.power == 0) {
				phaseTimer = 46;
				caster.setPose((byte) 6);
				if (skill.skillId == 21) {
					target.status[0][5] = 0;
					target.status[1][5] = 0;
					target.status[0][4] = 0;
					target.status[1][4] = 0;
				}
			}
			if (skill.scope != 0) {
				if (actorIndex < 10) {
					if (skill.targetSide == 0) {
						for (int n = 0; n < enemyCount; n++) {
							// Frame 19 plays hit poses, frames 28..45 show numbers with hp applied
							// at 45, frame 46 jumps to 55 when there is no status, and frame 47
							// applies each status that landed.
							if (phaseTimer == 19 && !enemies[n].escaped && enemies[n].hp > 0 && landed[n]
									&& enemies[n].status[0][7] == 0) {
								playHitPose(enemies[n], critical[n]);
							}
							if (phaseTimer >= 28 && phaseTimer <= 47 && !enemies[n].escaped && enemies[n].hp > 0) {
								if (phaseTimer >= 28 && phaseTimer <= 45) {
									// An active row 7 cancels the damage: the number shows 0 and
									// nothing is subtracted.
									if (enemies[n].status[0][7] != 0) {
										damage[n] = 0;
									}
									drawDamageNumber(enemies[n], damage[n], 0, phaseTimer - 28);
								}
								if (phaseTimer == 45) {
									enemies[n].hp -= damage[n];
									enemies[n].hp = (short) Math.max(enemies[n].hp, 0);
								}
								// A party skill of status type 4 in cala mode skips the status
								// frame.
								if (phaseTimer == 46 && (skill.statusType == -1 || skill.statusType == 4 && isCalaMode)) {
									phaseTimer = 55;
								}
								if (phaseTimer == 47 && skill.statusAnim != -1 && statusLands[n]
										&& enemies[n].status[0][7] == 0 && enemies[n].hp > 0) {
									enemies[n].status[0][skill.statusType] = skill.statusTurns;
									enemies[n].status[1][skill.statusType] = skill.statusValue;
									actionDone = true;
									skill.playAnim(skill.statusAnim, enemies[n].x, enemies[n].y, 0);
								}
							}
						}
					} else {
						// Area heals on the party add the amount capped at max hp, then apply the
						// skill's status to every living member without a roll.
						for (int n = 0; n < partyIndices.length; n++) {
							if (phaseTimer >= 28 && phaseTimer <= 47 && !party[partyIndices[n]].escaped
									&& party[partyIndices[n]].hp > 0) {
								if (phaseTimer >= 28 && phaseTimer <= 45) {
									drawDamageNumber(party[partyIndices[n]], damage[n], 1, phaseTimer - 28);
									if (phaseTimer == 45) {
										party[partyIndices[n]].hp += damage[n];
										party[partyIndices[n]].hp = (short) Math.min(party[partyIndices[n]].hp,
												party[partyIndices[n]].maxHp);
									}
								}
								if (phaseTimer == 46) {
									if (skill.statusAnim != -1) {
										if (party[partyIndices[n]].hp > 0) {
											party[partyIndices[n]].status[0][skill.statusType] = skill.statusTurns;
											party[partyIndices[n]].status[1][skill.statusType] = skill.statusValue;
											actionDone = true;
											skill.playAnim(skill.statusAnim, party[partyIndices[n]].x,
													party[partyIndices[n]].y, 0);
										}
									} else {
										phaseTimer = 55;
									}
								}
							}
						}
					}
				} else if (skill.targetSide == 0) {
					// Enemy area attack on the party, on the same frames as the party's area
					// attack.
					for (int n = 0; n < partyIndices.length; n++) {
						if (phaseTimer == 19 && !party[partyIndices[n]].escaped && party[partyIndices[n]].hp > 0
								&& landed[n] && party[partyIndices[n]].status[0][7] == 0) {
							playHitPose(party[partyIndices[n]], critical[n]);
						}
						if (phaseTimer >= 28 && phaseTimer <= 47 && !party[partyIndices[n]].escaped
								&& party[partyIndices[n]].hp > 0) {
							if (phaseTimer >= 28 && phaseTimer <= 45) {
								if (party[partyIndices[n]].status[0][7] != 0) {
									damage[n] = 0;
								}
								drawDamageNumber(party[partyIndices[n]], damage[n], 0, phaseTimer - 28);
							}
							if (phaseTimer == 45) {
								party[partyIndices[n]].hp -= damage[n];
								party[partyIndices[n]].hp = (short) Math.max(party[partyIndices[n]].hp, 0);
							}
							if (phaseTimer == 46 && skill.statusType == -1) {
								phaseTimer = 55;
							}
							if (phaseTimer == 47 && skill.statusAnim != -1 && statusLands[n]
									&& party[partyIndices[n]].status[0][7] == 0 && party[partyIndices[n]].hp > 0) {
								party[partyIndices[n]].status[0][skill.statusType] = skill.statusTurns;
								party[partyIndices[n]].status[1][skill.statusType] = skill.statusValue;
								actionDone = true;
								skill.playAnim(skill.statusAnim, party[partyIndices[n]].x, party[partyIndices[n]].y, 0);
							}
						}
					}
				} else {
					// Enemy area heal on its own side, mirroring the party's.
					for (int n = 0; n < enemies.length; n++) {
						if (phaseTimer >= 28 && phaseTimer <= 47 && !enemies[n].escaped && enemies[n].hp > 0) {
							if (phaseTimer >= 28 && phaseTimer <= 45) {
								drawDamageNumber(enemies[n], damage[n], 1, phaseTimer - 28);
								if (phaseTimer == 45) {
									enemies[n].hp += damage[n];
									enemies[n].hp = (short) Math.min(enemies[n].hp, enemies[n].maxHp);
								}
							}
							if (phaseTimer == 46) {
								if (skill.statusAnim != -1) {
									if (enemies[n].hp > 0) {
										enemies[n].status[0][skill.statusType] = skill.statusTurns;
										enemies[n].status[1][skill.statusType] = skill.statusValue;
										actionDone = true;
										skill.playAnim(skill.statusAnim, enemies[n].x, enemies[n].y, 0);
									}
								} else {
									phaseTimer = 55;
								}
							}
						}
					}
				}
			} else {
				// Single-target path: hit pose only for a landed hostile hit without row 7.
				if (phaseTimer == 19 && !target.escaped && skill.targetSide == 0 && landed[0]
						&& target.status[0][7] == 0) {
					playHitPose(target, critical[0]);
				}
				if (phaseTimer >= 28 && phaseTimer <= 47 && !target.escaped) {
					if (phaseTimer >= 28 && phaseTimer <= 45) {
						if (target.status[0][7] != 0 && skill.targetSide == 0) {
							damage[0] = 0;
						}
						drawDamageNumber(target, damage[0], skill.targetSide == 0 ? 0 : 1, phaseTimer - 28);
						// Skill 40 drains: the caster also shows and gains half the damage, capped
						// at max hp; 30 damage heals 15.
						if (skill.skillId == 40 && skill.targetSide == 0) {
							drawDamageNumber(caster, damage[0] / 2, 1, phaseTimer - 28);
						}
						if (phaseTimer == 45) {
							if (skill.targetSide == 0) {
								target.hp -= damage[0];
								target.hp = (short) Math.max(target.hp, 0);
								if (skill.targetSide == 0 && skill.skillId == 40) {
									caster.hp += damage[0] / 2;
									caster.hp = Math.min(caster.hp, caster.maxHp);
								}
							} else {
								target.hp += damage[0];
								target.hp = (short) Math.min(target.hp, target.maxHp);
							}
						}
					}
					if (phaseTimer == 46) {
						if (skill.statusAnim != -1 && statusLands[0] && target.hp > 0) {
							if (skill.targetSide == 1 || target.status[0][7] == 0) {
								target.status[0][skill.statusType] = skill.statusTurns;
								target.status[1][skill.statusType] = skill.statusValue;
								actionDone = true;
								skill.playAnim(skill.statusAnim, target.x, target.y, 0);
							}
						} else {
							phaseTimer = 55;
						}
					}
				}
			}
		}
		// The caster returns to its idle pose at frame 28.
		if (phaseTimer == 28) {
			caster.setPose((byte) 6);
		}
		if (!actionDone) {
			phaseTimer++;
		}
		// Frames 55..72 play the caster's own regen if turns remain, applied at 72; otherwise it
		// jumps to 73.
		if (phaseTimer >= 55 && phaseTimer <= 72) {
			if (caster.status[0][6] == 0) {
				phaseTimer = 73;
			} else {
				drawDamageNumber(caster, caster.status[1][6], 1, phaseTimer - 55);
				if (phaseTimer == 72) {
					applyRegen(caster);
				}
			}
		}
		// At 73 the row 7 flag is cleared on everyone this hostile action aimed at, the caster's
		// turn is spent, and state 1 picks the next actor.
		if (phaseTimer >= 73) {
			if (skill.scope == 0 && skill.targetSide == 0) {
				target.status[0][7] = 0;
			} else if (skill.scope != 0 && actorIndex < 10 && skill.targetSide == 0) {
				for (int n = 0; n < enemies.length; n++) {
					enemies[n].status[0][7] = 0;
				}
			} else if (skill.scope != 0 && actorIndex >= 10 && skill.targetSide == 0) {
				for (int n = 0; n < partyIndices.length; n++) {
					party[partyIndices[n]].status[0][7] = 0;
				}
			}
			caster.acted = true;
			setState((byte) 1);
		}
	}

	/**
	 * 持续治疗生效一次
	 */
	void applyRegen(Hero hero) {
		// Each tick uses one turn and heals by the row 1 amount, capped at max hp; the amount
		// clears when the turns reach 0.
		hero.status[0][6]--;
		hero.hp += hero.status[1][6];
		hero.hp = (short) Math.min(hero.maxHp, hero.hp);
		if (hero.status[0][6] == 0) {
			hero.status[1][6] = 0;
		}
	}

	void playHitPose(Hero hero, boolean critical) {
		// State 4 takes priority over a crit; calcDamage halves damage for the same state.
		if (hero.state == 4) {
			hero.setPose((byte) 9);
		} else if (critical) {
			hero.setPose((byte) 8);
		} else {
			hero.setPose((byte) 5);
		}
	}

	/**
	 * 逐位弹出显示数字,colorRow 选择数字颜色
	 */
	void drawDamageNumber(Hero hero, int value, int colorRow, int frame) {
		if (SplashCanvas.isValidA()) {
			return;
		}
		// Nothing is shown for an escaped hero at 0 hp.
		if (hero.hp <= 0 && hero.escaped) {
			return;
		}
		// Digits pop in two frames apart from the left: thousands at frame 0, hundreds at 2, tens
		// at 4, units at 6, each rising 6 pixels and settling over five frames.
		byte[] bounce = { 0, -3, -6, -3, 0 };
		int min = Math.min(9999, value);
		// Values are capped at 9999; 0 or less draws image 57 instead of digits.
		if (min > 0) {
			// Digits are 8x7 cells in image 96: column is digit*8 and row is colorRow*7; callers
			// pass 0 for damage, 1 for HP and 2 for MP.
			if (min >= 1000 && frame >= 0) {
				Painter.drawRegion(96, hero.x - 22, hero.y - 35 + bounce[frame >= 4 ? 4 : frame], min / 1000 * 8,
						colorRow * 7, 8, 7, 36, (byte) 0, 500);
			}
			if (min >= 100 && frame >= 2) {
				Painter.drawRegion(96, hero.x - 13, hero.y - 35 + bounce[frame - 2 >= 4 ? 4 : frame - 2],
						min / 100 % 10 * 8, colorRow * 7, 8, 7, 36, (byte) 0, 500);
			}
			if (min >= 10 && frame >= 4) {
				// Positions shift with digit count: for 345 the hundreds sit at x-13, tens at x-4,
				// units at x+5; for 45 tens at x-8 and units at x+1; a single digit at x-4.
				Painter.drawRegion(96, hero.x - (min >= 100 ? 4 : 8), hero.y - 35 + bounce[frame - 4 >= 4 ? 4 : frame - 4],
						min / 10 % 10 * 8, colorRow * 7, 8, 7, 36, (byte) 0, 500);
			}
			if (frame >= 6) {
				Painter.drawRegion(96, hero.x - (min >= 100 ? -5 : min >= 10 ? -1 : 4),
						hero.y - 35 + bounce[frame - 6 >= 4 ? 4 : frame - 6], min % 10 * 8, colorRow * 7, 8, 7, 36,
						(byte) 0, 500);
			}
		} else {
			Painter.drawImage(57, hero.x - 11, hero.y - 35 + bounce[frame >= 4 ? 4 : frame], 36, (byte) 0, 500);
		}
	}

	public short expForLevel(int level) {
		// Each integer step truncates: level 1 gives 6, level 2 gives 16.
		return (short) ((3 * (level + 1) + 4 * (level - 1) * level) * 2 / 3 * 3 / 2);
	}

	short calcDamage(Hero attacker, Hero target, Skill skill, boolean defending, boolean critical) {
		// Healing is nine tenths of power plus 0..power/5, doubled on a crit: power 100 gives
		// 90..110.
		if (skill.targetSide == 1) {
			return (short) ((skill.power / 10 * 9 + randomUpTo(Math.max(skill.power / 5, 1))) * (critical ? 2 : 1));
		}
		int attack = getAttack(attacker);
		int defense = getDefense(target);
		// Raw power is attack plus skill power for party actors and plus half of it for enemies,
		// at least 1.
		int max = Math.max(1, attack + (this.actorIndex < 10 ? skill.power : skill.power / 2));
		// Defense removes per mille, clamped to 1..800, so at most 80% goes; a crit doubles, state
		// 4 halves, varyDamage jitters, and the floor is 1. Attack 50, power 30, defense 250: 80
		// minus 20 is 60, then 54..60.
		return (short) Math.max(1, varyDamage((max - max * Math.min(800, Math.max(1, defense)) / 1000)
				* (critical ? 2 : 1) / (target.state == 4 ? 2 : 1)));
	}

	public void startBattle() {
		// The map position is saved first so the walk resumes there; cached images and sprites are
		// cleared, mapView.preloadEffect runs, both sides are placed and the intro starts.
		setStartPosition(npcs[currentNpc].x, npcs[currentNpc].y, npcs[currentNpc].direction, npcs[currentNpc].visible);
		Painter.clearImages(new int[0]);
		Painter.clearSprites(new int[0]);
		mapView.preloadEffect();
		layoutParty();
		spawnEnemies();
		phaseTimer = 0;
		pulseFrame = 0;
		setState((byte) 0);
	}

	void setState(byte state) {
		// previousState is what cancel keys return to; step and canSelect restart for the new
		// state.
		step = 0;
		previousState = this.currentState;
		this.currentState = state;
		canSelect = true;
	}

	public void drawBattleBackground() {
		// The map's background effect, then the 48-pixel status panel along the bottom.
		mapView.showEffect(iconIds[mapView.battleBg]);
		game.drawFrameBox((short) 58, slotRects, 0, TileMap.screenHeight - 48, TileMap.screenWidth, 48, 8405270, 640);
	}

	void drawActorCursor() {
		// Visible on 3 of every 4 blink counts, 79 pixels per slot to line up with the
		// drawPartyStatus cards, drawn as two mirrored 21-pixel halves.
		if (GameCanvas.blinkCounter % 4 >= 1) {
			Painter.drawRegion(37, 20 + actorIndex * 79, TileMap.screenHeight - 44, 21, 0, 21, 21, 20, 0, 650);
			Painter.drawRegion(37, 20 + actorIndex * 79 + 21, TileMap.screenHeight - 44, 21, 0, 21, 21, 20, 1,
					650);
		}
	}

	public void drawBattle(Graphics graphics) {
		if (SplashCanvas.isValidB()) {
			return;
		}
		drawBattleBackground();
		drawEffects(graphics);
		Skill.drawAll(graphics);
		updateShake();
		for (int n = 0; n < partyIndices.length; n++) {
			if (!party[partyIndices[n]].escaped) {
				party[partyIndices[n]].drawAlly();
			}
		}
		for (int n = 0; n < enemyCount; n++) {
			if (!enemies[n].escaped) {
				enemies[n].drawEnemy();
			}
		}
		// Several states do their logic here rather than in updateBattle: the turn menu (2), item
		// use (9), the result timeline (15) and the ally skill action (17).
		switch (currentState) {
		case 0:
			drawIntro();
			break;
		case 2:
			updatePartyTurn();
			break;
		case 4:
		case 11:
			drawEnemyTargets(skillZone);
			break;
		case 7:
			drawItemList(0, 0);
			drawPartyStatus(0, TileMap.screenHeight);
			drawActorCursor();
			break;
		case 8:
			drawItemTargets();
			break;
		case 9:
			useItemOn(party[partyIndices[targetIndex]]);
			break;
		case 10:
			drawPartyStatus(0, TileMap.screenHeight);
			drawActorCursor();
			drawSkillList(0, 0);
			break;
		case 15:
			updateResult();
			break;
		case 16:
			drawAllyTargets();
			break;
		case 17:
			runActionAnimation(party[partyIndices[actorIndex]], skills[game.skillCursor]);
			break;
		case 19:
			drawMessagePanel(0, 0, 1000);
			break;
		case 20:
			drawVictoryPanel(0, 0, 1000);
			break;
		default:
			break;
		}
	}

	byte findAliveEnemy() {
		// First enemy above 0 hp, escaped or not; 0 when none.
		for (int n = 0; n < enemyCount; n++) {
			if (enemies[n].hp > 0) {
				return (byte) n;
			}
		}
		return 0;
	}

	/**
	 * 按等级差决定敌人名字颜色
	 */
	int levelColor() {
		// Compares the level under the cursor (step) with the party average: more than 2 above,
		// more than 2 below, and within 2 each get their own colour.
		if (enemies[step].level - averagePartyLevel() > 2) {
			return 16711680;
		}
		if (enemies[step].level - averagePartyLevel() < -2) {
			return 3264805;
		}
		return 16119645;
	}

	void drawEnemyTargets(int mode) {
		// Mode 0 shows one enemy's name, level and hp bar; mode 1 marks all living, present
		// enemies.
		drawTurnMarker(party[partyIndices[actorIndex]].x, party[partyIndices[actorIndex]].y - 40);
		switch (mode) {
		case 0: {
			String label = enemies[step].name + "(" + enemies[step].level + "级)";
			int labelY = textOffsetY + TileMap.screenHeight - 37;
			Painter.drawText(4, label, 12, labelY + GameCanvas.fontHeight / 2, 36, 0, levelColor(), 650);
			Painter.drawRect(1, 12, TileMap.screenHeight - 15, 60, 4, true, 36, 0, 650);
			// The bar scales hp to 60 pixels: 30 of 120 hp gives 15.
			Painter.drawRect(1, 12, TileMap.screenHeight - 15, enemies[step].hp * 60 / enemies[step].maxHp, 4,
					true, 36, 16711680, 651);
			Painter.drawRect(1, 12, TileMap.screenHeight - 15, 60, 4, false, 36, 16777215, 651);
			// Only a living, present enemy can be confirmed.
			canSelect = enemies[step].hp > 0 && !enemies[step].escaped;
			drawTargetArrow(enemies[step].x + 30, enemies[step].y - 15, false);
			break;
		}
		case 1:
			drawWrappedText("敌方所有目标");
			for (int n = 0; n < enemyCount; n++) {
				if (!enemies[n].escaped && enemies[n].hp > 0) {
					drawTargetArrow(enemies[n].x + 30, enemies[n].y - 15, false);
				}
			}
			break;
		default:
			break;
		}
	}

	void drawIntro() {
		drawWrappedText("战斗即将开始！");
		// During the first ten steps both sides move 8 pixels per frame toward each other, adding
		// a type 6 effect at each hero.
		if (step <= 9) {
			for (int n = 0; n < partyIndices.length; n++) {
				party[partyIndices[n]].x -= 8;
				addEffect(party[partyIndices[n]].x + 16, party[partyIndices[n]].y - 2, 6, 0);
			}
			for (int n = 0; n < enemyCount; n++) {
				enemies[n].x += 8;
				addEffect(enemies[n].x, enemies[n].y - 2, 6, 0);
			}
		}
	}

	/**
	 * 在底部信息栏分两行显示文字
	 */
	void drawWrappedText(String text) {
		// No further wrapping: anything past the first line runs on the second.
		String first = text.substring(0, Math.min(nameCharsPerLine, text.length()));
		int lineY = TileMap.screenHeight - 36;
		Painter.drawText(4, first, 12, lineY + GameCanvas.fontHeight / 2, 36, 0, 16777215, 650);
		if (nameCharsPerLine < text.length()) {
			String rest = text.substring(nameCharsPerLine, text.length());
			int restY = TileMap.screenHeight - 16;
			Painter.drawText(4, rest, 12, restY + GameCanvas.fontHeight / 2, 36, 0, 16777215, 650);
		}
	}

	/**
	 * 持续伤害生效一次
	 */
	void applyPoison(Hero hero) {
		// Row 7 absorbs the tick: no hp is lost and the flag clears, but a turn of row 5 is still
		// used.
		hero.hp -= hero.status[0][7] != 0 ? 0 : hero.status[1][5];
		hero.hp = (short) Math.max(0, hero.hp);
		hero.status[0][5]--;
		if (hero.status[0][7] != 0) {
			hero.status[0][7] = 0;
		}
		if (hero.status[0][5] == 0) {
			hero.status[1][5] = 0;
		}
		// A hero dropping to 0 hp ends its turn at once.
		if (hero.hp <= 0) {
			hero.acted = true;
			setState((byte) 1);
			phaseTimer = 0;
		}
	}

	public void updatePartyTurn() {
		byte heroIndex = (byte) partyIndices[actorIndex];
		// A retreating member still alive spends 5 steps retreating and then counts as escaped;
		// input stays blocked meanwhile.
		if (party[heroIndex].isRetreating && party[heroIndex].hp > 0) {
			canSelect = false;
			drawTurnMarker(party[heroIndex].x, party[heroIndex].y - 40);
			drawWrappedText(party[heroIndex].name + "撤退中");
			if (++step >= 5) {
				party[heroIndex].escaped = true;
				setState((byte) 1);
			}
		} else {
			// Frames 1..20 play damage over time as in playEnemyAttack; without it the timer jumps
			// to 21.
			if (phaseTimer >= 1 && phaseTimer <= 20) {
				if (party[heroIndex].status[0][5] != 0) {
					drawWrappedText(party[heroIndex].name + "受到持续伤害");
					if (phaseTimer == 1 && party[heroIndex].status[0][7] == 0) {
						party[heroIndex].setPose((byte) 5);
					}
					if (phaseTimer >= 8 && phaseTimer <= 20) {
						drawDamageNumber(party[heroIndex],
								party[heroIndex].status[0][7] != 0 ? 0 : party[heroIndex].status[1][5], 0,
								phaseTimer - 8);
					}
					if (phaseTimer == 20) {
						applyPoison(party[heroIndex]);
					}
				} else {
					phaseTimer = 21;
				}
			}
			if (phaseTimer >= 21) {
				// A paralysed member waits 10 steps, loses one paralysis turn and ends its turn;
				// otherwise the command bar is shown.
				if (party[heroIndex].status[0][4] != 0) {
					canSelect = false;
					drawTurnMarker(party[heroIndex].x, party[heroIndex].y - 40);
					drawWrappedText(party[heroIndex].name + "麻痹中不能行动");
					if (++step >= 10) {
						party[heroIndex].status[0][4]--;
						party[heroIndex].acted = true;
						setState((byte) 1);
					}
				} else {
					drawTurnMarker(party[heroIndex].x, party[heroIndex].y - 40);
					drawPartyStatus(0, TileMap.screenHeight);
					drawActorCursor();
					drawCommandBar(32, TileMap.screenHeight);
				}
			}
			// Past 25 the timer falls back to 23, so it alternates 23 and 24 and the command bar
			// stays up while waiting for a key.
			if (++phaseTimer >= 25) {
				phaseTimer = 23;
			}
		}
	}

	void drawPartyStatus(int x, int y) {
		// One card per member, 79 pixels apart.
		for (int n = 0; n < partyIndices.length; n++) {
			game.drawHeroCard(party[partyIndices[n]], x + 20 + 79 * n, y - 44 + 29, 650);
		}
	}

	void drawCommandBar(int x, int y) {
		// The rise offsets slide the bar up over six frames and then hold at 0.
		byte[] rise = { 24, 22, 19, 15, 8, 0 };
		Painter.drawRegion(10, x + 7, y - 48 + rise[commandBarFrame], 0, 0, 31, 22, 36, 0, 620);
		Painter.drawRegion(10, x + 138, y - 48 + rise[commandBarFrame], 0, 0, 31, 22, 36, 1, 620);
		for (int n = 0; n < 5; n++) {
			Painter.drawRegion(10, x + 38 + n * 20, y - 48 + rise[commandBarFrame], 31, 0, 20, 22, 36, 0, 620);
		}
		// The highlight follows step at 20 pixels per command; the selected icon comes from the
		// second row.
		Painter.drawRegion(10, x + 37 + step * 20, y - 47 + rise[commandBarFrame], 51, 0, 22, 22, 36, 0, 620);
		for (int n = 0; n < 5; n++) {
			Painter.drawRegion(0, x + 40 + n * 20, y - 50 + rise[commandBarFrame], 16 * n, n == step ? 16 : 0, 16, 16, 36,
					(byte) 0, 620);
		}
		if (++commandBarFrame >= rise.length) {
			commandBarFrame = (byte) (rise.length - 1);
		}
	}

	public void drawTargetArrow(int x, int y, boolean flip) {
		// Two arrow frames that swap every two blink counts.
		Painter.drawRegion(53, x - 6, y + 7, GameCanvas.blinkCounter % 4 < 2 ? 0 : 12, 0, 12, 13, 36,
				flip ? (byte) 1 : (byte) 0, y + 20);
	}

	void drawTurnMarker(int x, int y) {
		// Six-count bob cycle, up to 3 pixels high.
		byte[] bob = { 0, -1, -2, -3, -2, -1 };
		int markerY = y + bob[GameCanvas.blinkCounter % 6];
		Painter.drawRegion(3, x - 4, markerY, GameCanvas.blinkCounter % 4 < 2 ? 0 : 9, 0, 9, 18, 36, 0, y + 75);
	}

	void drawPulse(int x, int y) {
		byte[][] rects = { { 0, 0, 23, 19 }, { 23, 0, 21, 19 }, { 0, 20, 17, 16 }, { 18, 20, 17, 16 },
				{ 35, 20, 23, 16 } };
		// An 11-frame order that loops; tickEncounterTimer and startBattle restart it from 0.
		byte[] order = { 0, 1, 2, 3, 4, 2, 2, 2, 2, 2, 1 };
		Painter.drawRegion(133, x - rects[order[pulseFrame]][2] / 2, y + rects[order[pulseFrame]][3] / 2,
				rects[order[pulseFrame]], 36, (byte) 0, y + 75);
		if (++pulseFrame >= order.length) {
			pulseFrame = 0;
		}
	}

	/**
	 * 选出未行动且速度最快的角色,敌人返回序号+10
	 */
	public byte pickNextActor() {
		// Picks the fastest hero that has not acted, is alive and present; the strict comparison
		// keeps the earlier one on ties, so party members win ties against enemies. Returns 0 when
		// nobody qualifies, which state 1 avoids by clearing flags first.
		byte next = 0;
		int fastest = -1;
		for (int n = 0; n < partyIndices.length; n++) {
			if (!party[partyIndices[n]].acted && party[partyIndices[n]].hp > 0 && !party[partyIndices[n]].escaped
					&& getSpeed(party[partyIndices[n]]) > fastest) {
				fastest = getSpeed(party[partyIndices[n]]);
				next = (byte) n;
			}
		}
		for (int n = 0; n < enemyCount; n++) {
			if (!enemies[n].acted && enemies[n].hp > 0 && !enemies[n].escaped && getSpeed(enemies[n]) > fastest) {
				fastest = getSpeed(enemies[n]);
				next = (byte) (n + 10);
			}
		}
		return next;
	}

	public short[][] loadRects(String path) {
		// Format: a short count, then four shorts per rectangle; on a read error it is printed and
		// whatever was built, partly filled or null, is returned.
		DataInputStream stream = new DataInputStream(GameCanvas.getResourceAsStream2(getClass(), path));
		short[][] rects = null;
		try {
			short count = stream.readShort();
			rects = new short[count][4];
			for (int n = 0; n < count; n++) {
				rects[n][0] = stream.readShort();
				rects[n][1] = stream.readShort();
				rects[n][2] = stream.readShort();
				rects[n][3] = stream.readShort();
			}
			stream.close();
			return rects;
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rects;
	}

	public byte[][] loadFrames(String path) {
		DataInputStream stream = new DataInputStream(GameCanvas.getResourceAsStream2(getClass(), path));
		byte[][] frames = null;
		try {
			byte count = stream.readByte();
			frames = new byte[count][];
			for (int n = 0; n < count; n++) {
				// Each frame's byte counts parts of 5 bytes, the layout drawSprites reads.
				int length = stream.readByte() * 5;
				frames[n] = new byte[length];
				for (int m = 0; m < length; m++) {
					frames[n][m] = stream.readByte();
				}
			}
			stream.close();
			return frames;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return frames;
	}

	public short[][] loadShortTable(String path) {
		// Format: a short row count, then for each row a short length followed by that many
		// shorts.
		DataInputStream stream = new DataInputStream(GameCanvas.getResourceAsStream2(getClass(), path));
		short[][] table = null;
		try {
			short count = stream.readShort();
			table = new short[count][];
			for (int n = 0; n < count; n++) {
				short length = stream.readShort();
				table[n] = new short[length];
				for (int m = 0; m < length; m++) {
					table[n][m] = stream.readShort();
				}
			}
			stream.close();
			return table;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return table;
	}
}

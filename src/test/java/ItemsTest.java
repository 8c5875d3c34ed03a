import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The item jobs behind the licence gate: the blacksmith, the prop shop, the inn, the character menu and loot. */
public class ItemsTest {

	static final byte[] SWORD = { 1, 0, 1, 0, -1, -1, 0 };

	/** A new game, played through its opening event to the village field. */
	@BeforeClass
	public static void newGame() throws Exception {
		GameHarness.startBehindGate();
		assertTrue(GameHarness.waitScene(12, 8000));
		GameHarness.key(-6);
		assertTrue(GameHarness.waitScene(0, 5000));
		while (GameCanvas.currentScene == 0) {
			GameHarness.key(53);
		}
		assertTrue(GameHarness.waitScene(2, 3000));
		GameHarness.key(53);
		for (int i = 0; i < 500 && !(GameCanvas.currentScene == 7 && Cheats.eventStates[0] == 1 && Cheats.controlEnabled); i++) {
			if (GameCanvas.currentScene == 10) {
				GameHarness.key(53);
			}
			GameHarness.frames(1);
		}
		assertEquals(7, GameCanvas.currentScene);
	}

	/** Empty bags, 100 gold, the hero well, the field. */
	@Before
	public void onField() throws Exception {
		waitBanner();
		GameCanvas.setScene((byte) 7);
		GameCanvas.shopMenuCursor = 0;
		DataTable.equipment = new byte[30][7];
		DataTable.props = new byte[40][3];
		BattleScene.gold = 100;
		hero().hp = hero().maxHp;
		GameHarness.frames(3);
	}

	static void waitBanner() throws Exception {
		for (int i = 0; i < 200 && GameCanvas.bannerShown; i++) {
			GameHarness.frames(1);
		}
	}

	/** Presses each key once the banner is gone (it holds the keys) and lets the scene draw. */
	static void press(int... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			waitBanner();
			GameHarness.key(keys[i]);
			GameHarness.frames(3);
		}
	}

	static Hero hero() {
		return BattleScene.party[BattleScene.partyIndices[BattleScene.selectedRole]];
	}

	@Test
	public void blacksmithSellsEquipmentForGoldUnlessTooLittleOrTheBagIsFull() throws Exception {
		Direction me = BattleScene.npcs[BattleScene.currentNpc];
		me.x = 112;
		me.y = 272;
		GameCanvas.instance.player.encounterCounter = 0;
		// walk to the blacksmith and talk to him
		press(52, 52, 52, 52, 50, 50, 53, 53);
		assertEquals(34, GameCanvas.currentScene);
		press(53, 53, 53);
		assertEquals("\u60a8\u7684\u91d1\u94b1\u4e0d\u591f\uff01", GameCanvas.bannerText);
		assertEquals(0, DataTable.countItems(DataTable.equipment));
		BattleScene.gold = 1000;
		press(53, 53);
		assertEquals(1, DataTable.countItems(DataTable.equipment));
		assertArrayEquals(GameCanvas.instance.shopEquipment[0], DataTable.equipment[0]);
		assertEquals(1000 - DataTable.readValue(DataTable.equipment[0], 10), BattleScene.gold);
		for (int i = 1; i < 30; i++) {
			DataTable.addItem(SWORD, DataTable.equipment);
		}
		int gold = BattleScene.gold;
		press(53, 53);
		assertEquals("\u88c5\u5907\u680f\u5df2\u6ee1", GameCanvas.bannerText);
		assertEquals(gold, BattleScene.gold);
	}

	@Test
	public void blacksmithBuysEquipmentBackForAQuarter() throws Exception {
		byte[] axe = { 1, 4, 1, 0, -1, -1, 0 };
		DataTable.addItem(SWORD, DataTable.equipment);
		DataTable.addItem(axe, DataTable.equipment);
		GameCanvas.setScene((byte) 34);
		press(56, 53, 53, 53);
		assertEquals(37, GameCanvas.currentScene);
		assertEquals(100 + DataTable.readValue(SWORD, 10) / 4, BattleScene.gold);
		assertEquals(1, DataTable.countItems(DataTable.equipment));
		assertArrayEquals(axe, DataTable.equipment[0]);
	}

	@Test
	public void strengtheningChargesAndFillsASocketOrLowersTheGrade() throws Exception {
		DataTable.addItem(new byte[] { 1, 1, 1, 0, -1, -1, 0 }, DataTable.equipment);
		DataTable.addStack(new byte[] { 1, 19, 1 }, DataTable.props);
		int fee = (DataTable.readValue(DataTable.equipment[0], 10) + DataTable.propData[19][5]) / 2;
		BattleScene.gold = fee - 1;
		GameCanvas.setScene((byte) 34);
		press(56, 56, 53, 53, 53, 53);
		assertEquals("\u60a8\u7684\u94b1\u4e0d\u591f", GameCanvas.bannerText);
		assertEquals(1, DataTable.countItems(DataTable.props));
		BattleScene.gold = fee;
		press(53);
		assertEquals(34, GameCanvas.currentScene);
		assertEquals(0, BattleScene.gold);
		assertEquals(0, DataTable.countItems(DataTable.props));
		byte[] row = DataTable.equipment[0];
		if (GameCanvas.bannerText.equals("\u5408\u6210\u6210\u529f\uff01")) {
			assertArrayEquals(new byte[] { 1, 1, 1, 19, -1, -1, 0 }, row);
		} else {
			assertArrayEquals(new byte[] { 1, 0, 1, 0, -1, -1, 0 }, row);
		}
	}

	@Test
	public void propShopBuysIntoOneStackAndSellsForAQuarter() throws Exception {
		GameCanvas.setScene((byte) 39);
		press(53, 53, 54, 54, 53);
		assertEquals(40, GameCanvas.currentScene);
		press(53, 54, 53);
		assertEquals(100 - 3 * DataTable.propData[0][5], BattleScene.gold);
		assertEquals(1, DataTable.countItems(DataTable.props));
		assertArrayEquals(new byte[] { 1, 0, 3 }, DataTable.props[0]);
		// too little gold: the amount cannot rise above 0
		BattleScene.gold = DataTable.propData[0][5] - 1;
		press(53, 54, 53);
		assertEquals(3, DataTable.props[0][2]);
		press(-7, 56, 53, 53, 54, 54, 53);
		assertEquals(42, GameCanvas.currentScene);
		assertEquals(DataTable.propData[0][5] - 1 + 2 * (DataTable.propData[0][5] / 4), BattleScene.gold);
		assertEquals(1, DataTable.props[0][2]);
	}

	@Test
	public void innTakes30GoldAndRestoresTheParty() throws Exception {
		hero().hp = 1;
		hero().mp = 0;
		GameCanvas.setScene((byte) 48);
		press(53);
		assertEquals(70, BattleScene.gold);
		assertTrue(GameHarness.waitScene(7, 5000));
		assertEquals(hero().maxHp, hero().hp);
		assertEquals(hero().maxMp, hero().mp);
		BattleScene.gold = 29;
		GameCanvas.setScene((byte) 48);
		press(53);
		assertEquals(7, GameCanvas.currentScene);
		assertEquals("\u60a8\u7684\u94b1\u4e0d\u591f", GameCanvas.bannerText);
		assertEquals(29, BattleScene.gold);
	}

	@Test
	public void equipmentGoesOnAndOffAndIsShownAndDiscarded() throws Exception {
		hero().equipment[0] = new byte[7];
		hero().recalcStats();
		int attack = hero().attack;
		DataTable.addItem(SWORD, DataTable.equipment);
		press(48, 53, 53, 53, 53, 53);
		assertEquals(26, GameCanvas.currentScene);
		assertArrayEquals(SWORD, hero().equipment[0]);
		assertEquals(0, DataTable.countItems(DataTable.equipment));
		assertEquals(attack + DataTable.readValue(SWORD, 3), hero().attack);
		press(-7, 53, 53, 56, 53);
		assertEquals(28, GameCanvas.currentScene);
		assertEquals(DataTable.itemName(SWORD), DataTable.infoLines[0]);
		press(53, 56, 53);
		assertEquals(51, GameCanvas.currentScene);
		assertEquals(0, hero().equipment[0][0]);
		assertArrayEquals(SWORD, DataTable.equipment[0]);
		assertEquals(attack, hero().attack);
		press(53, 53, 53, 50, 53, 53);
		assertEquals(26, GameCanvas.currentScene);
		assertEquals(0, DataTable.countItems(DataTable.equipment));
	}

	@Test
	public void aPotionHealsAndIsUsedUpAndAStatItemRaisesItsStat() throws Exception {
		DataTable.addStack(new byte[] { 1, 0, 1 }, DataTable.props);
		DataTable.addStack(new byte[] { 1, 13, 1 }, DataTable.props);
		hero().hp = 10;
		int attack = hero().attack;
		press(48, 56, 53, 53);
		assertEquals(30, GameCanvas.currentScene);
		assertEquals(10 + DataTable.propData[0][3], hero().hp);
		assertEquals(1, DataTable.countItems(DataTable.props));
		press(53);
		assertEquals(attack + DataTable.propData[13][4], hero().attack);
		// with the bag empty, fire uses nothing
		hero().hp = 10;
		press(53);
		assertEquals(10, hero().hp);
		assertEquals(0, DataTable.props[0][2]);
	}

	/** Paints the current scene over a screen of one marking colour; how many marked pixels are left. */
	static int leftOfTheScreenBefore() throws Exception {
		final int mark = 0x123456;
		final int[] left = new int[1];
		PainterTest.onPaintThread(new PainterTest.Step() {
			public void run() throws Exception {
				Image screen = Image.createImage(240, 320);
				Graphics g = screen.getGraphics();
				g.setColor(mark);
				g.fillRect(0, 0, 240, 320);
				GameCanvas.instance.paint(g);
				int[] rgb = PainterTest.pixels(screen);
				for (int i = 0; i < rgb.length; i++) {
					left[0] += rgb[i] == mark ? 1 : 0;
				}
			}
		});
		return left[0];
	}

	@Test
	public void theSkillScreenAndTheShopsBuyListHideTheScreenBeforeThem() throws Exception {
		press(48, 56, 56, 53);
		assertEquals(31, GameCanvas.currentScene);
		assertEquals(0, leftOfTheScreenBefore());
		GameCanvas.setScene((byte) 34);
		press(53);
		assertEquals(35, GameCanvas.currentScene);
		assertEquals(0, leftOfTheScreenBefore());
	}

	@Test
	public void lootOfAWonBattleGoesIntoTheBags() throws Exception {
		BattleScene scene = GameCanvas.instance.player;
		Direction me = BattleScene.npcs[BattleScene.currentNpc];
		me.x = 144;
		me.y = 64;
		me.direction = 0;
		// the bandit's fight, with the bandit at 1 hp
		for (int i = 0; i < 400 && !(GameCanvas.currentScene == 22 && scene.currentState == 19); i++) {
			for (int e = 0; BattleScene.enemies != null && e < BattleScene.enemies.length; e++) {
				BattleScene.enemies[e].hp = Math.min(BattleScene.enemies[e].hp, 1);
			}
			if (GameCanvas.currentScene != 22 || scene.currentState == 2 && scene.canSelect || scene.currentState == 4) {
				GameHarness.key(53);
			}
			GameHarness.frames(1);
		}
		assertEquals(19, scene.currentState);
		byte[] axe = { 1, 4, 3, 0, 0, -1, 0 };
		BattleScene.rewards = new byte[][] { axe, { 1, 5, 2 } };
		GameHarness.key(53);
		assertArrayEquals(axe, DataTable.equipment[0]);
		assertArrayEquals(new byte[] { 1, 5, 2 }, DataTable.props[0]);
		for (int i = 0; i < 400 && !(GameCanvas.currentScene == 7 && Cheats.controlEnabled && Cheats.eventStates[1] == 1); i++) {
			if (GameCanvas.currentScene != 7) {
				GameHarness.key(53);
			}
			GameHarness.frames(1);
		}
		assertEquals(1, Cheats.eventStates[1]);
	}
}

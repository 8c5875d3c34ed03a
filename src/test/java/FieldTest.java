import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The field jobs behind the licence gate, played by keys from a new game: stage 0 is the village
 * (hero at tile 7,16; elder 3,5; inn 11,5; smith 3,13; merchant 11,13; bandit 9,2; exit 7,0), stage 1
 * the land outside (arrival 7,28; companion 9,28; hermit 5,28; exit 7,29; random encounters). Each
 * test starts a new game, whatever the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {

	static final int[] DIRECTION_KEYS = { -1, -4, -2, -3 };

	static Direction hero() {
		return BattleScene.npcs[BattleScene.currentNpc];
	}

	/** Whatever the game shows, gets back to the main menu by its own keys. */
	static void toMainMenu() throws Exception {
		GameHarness.startBehindGate();
		for (int i = 0; i < 400 && GameCanvas.currentScene != 2; i++) {
			switch (GameCanvas.currentScene) {
			case 12:
				GameHarness.key(-7);
				break;
			case 0: case 8: case 10: case 22: case 24: case 53:
				GameHarness.key(53);
				break;
			case 7: case 63:
				GameHarness.key(-6);
				break;
			case 3:
				GameHarness.key(-1);
				GameHarness.key(53);
				break;
			default:
				GameHarness.frames(3);
			}
		}
	}

	/** Starts a new game from the main menu and plays the intro until the hero is free to walk. */
	static void newGame() throws Exception {
		toMainMenu();
		GameHarness.frames(2);
		GameHarness.key(-4);
		GameHarness.key(53);
		assertTrue(GameHarness.waitScene(13, 3000));
		GameHarness.key(53);
		assertTrue(GameHarness.waitScene(10, 10000));
		GameHarness.key(53);
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end && !(GameCanvas.currentScene == 7 && Cheats.controlEnabled
				&& Cheats.eventStates[0] == 1 && !GameCanvas.bannerShown)) {
			Thread.sleep(10);
		}
		assertEquals(7, GameCanvas.currentScene);
		assertTrue(Cheats.controlEnabled);
	}

	/** Holds a direction key until the hero has walked the tiles or is stopped, then lets it go. */
	static void walk(int direction, int tiles) throws Exception {
		Direction h = hero();
		int tx = h.x + Direction.DX[direction] * 16 * tiles;
		int ty = h.y + Direction.DY[direction] * 16 * tiles;
		GameHarness.display().keyPressed(DIRECTION_KEYS[direction]);
		int lastX = h.x;
		int lastY = h.y;
		long moved = System.currentTimeMillis();
		while (GameCanvas.currentScene == 7 && Math.abs(tx - h.x) + Math.abs(ty - h.y) >= 16
				&& System.currentTimeMillis() - moved < 400) {
			if (h.x != lastX || h.y != lastY) {
				lastX = h.x;
				lastY = h.y;
				moved = System.currentTimeMillis();
			}
			Thread.sleep(2);
		}
		GameHarness.display().keyReleased(DIRECTION_KEYS[direction]);
		for (int i = 0; i < 50 && h.stepLeft != 0; i++) {
			Thread.sleep(10);
		}
		GameHarness.frames(1);
	}

	static void assertTile(int column, int row) {
		assertEquals(column * 16, hero().x);
		assertEquals(row * 16 + 16, hero().y);
	}

	/** Turns the hero toward a tile he cannot enter. */
	static void face(int direction) throws Exception {
		GameHarness.key(DIRECTION_KEYS[direction]);
		GameHarness.frames(2);
		assertEquals(direction, hero().direction);
	}

	static void fire(int scene) throws Exception {
		GameHarness.key(53);
		assertTrue(GameHarness.waitScene(scene, 5000));
	}

	/** Presses fire as fast as the battle takes it until the game shows the scene. */
	static void fightUntil(int scene) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (GameCanvas.currentScene != scene && System.currentTimeMillis() < end) {
			GameHarness.keyUnless(53, scene);
		}
		assertEquals(scene, GameCanvas.currentScene);
	}

	static void leaveStage(int stage) throws Exception {
		assertTrue(GameHarness.waitScene(14, 8000));
		assertTrue(GameHarness.waitScene(7, 5000));
		assertEquals(stage, BattleScene.stage);
	}

	@Test
	public void a_newGameStartsOnStageZeroAfterTheIntro() throws Exception {
		newGame();
		assertEquals(0, BattleScene.stage);
		assertEquals("新手村", BattleScene.mapView.name);
		assertTile(7, 16);
		// the intro moved the elder, waited, spoke, paid and moved him back
		assertEquals(48, BattleScene.npcs[3].x);
		assertEquals(96, BattleScene.npcs[3].y);
		assertEquals(100, BattleScene.gold);
		GameHarness.key(42);
		assertTrue(GameHarness.waitScene(65, 3000));
		assertNotNull(GameCanvas.instance.taskHint);
		GameHarness.key(-7);
		assertTrue(GameHarness.waitScene(7, 3000));
	}

	@Test
	public void b_directionKeysWalkTileByTileAndWallsStop() throws Exception {
		newGame();
		walk(0, 1);
		assertTile(7, 15);
		walk(3, 8);
		assertTile(1, 15);
		walk(1, 1);
		walk(0, 5);
		assertTile(2, 11);
	}

	@Test
	public void c_facingAnNpcAndFireOpensHisDialogChoiceStoryInnOrShop() throws Exception {
		newGame();
		walk(0, 1);
		walk(3, 6);
		walk(0, 9);
		walk(1, 2);
		face(0);
		assertTile(3, 6);
		fire(10);
		assertEquals("往北走就能离开村子。", GameCanvas.dialogBody);
		fire(53);
		assertArrayEquals(new String[] { "听", "不听" }, GameCanvas.dialogLines);
		fire(63);
		assertTrue(GameCanvas.storyText.startsWith("很久以前"));
		GameHarness.key(-6);
		assertTrue(GameHarness.waitScene(7, 3000));
		fire(10);
		fire(53);
		GameHarness.key(-2);
		fire(10);
		assertEquals("那就下次再说吧。", GameCanvas.dialogBody);
		fire(7);
		// the innkeeper, then the prop merchant
		walk(1, 8);
		face(0);
		fire(10);
		fire(48);
		fire(49);
		assertTrue(GameHarness.waitScene(7, 5000));
		assertEquals(70, BattleScene.gold);
		walk(2, 7);
		face(2);
		assertTile(11, 12);
		fire(39);
		GameHarness.key(-1);
		fire(7);
	}

	@Test
	public void d_theScriptedBattleRunsAndItsResultChangesTheStage() throws Exception {
		newGame();
		walk(0, 13);
		walk(1, 2);
		face(0);
		fire(10);
		fire(23);
		// the stage's battle script speaks in the battle
		assertTrue(GameHarness.waitScene(24, 8000));
		// the enemy the script queued, left with 1 hp so the fight is short
		assertEquals(11, BattleScene.enemies[0].kind);
		BattleScene.enemies[0].hp = 1;
		fightUntil(10);
		assertEquals(1, BattleScene.resultCode);
		assertEquals("饶命啊！这个给你。", GameCanvas.dialogBody);
		fire(7);
		for (int i = 0; i < 100 && (Cheats.eventStates[1] != 1 || GameCanvas.bannerShown); i++) {
			GameHarness.frames(1);
		}
		assertEquals(1, Cheats.eventStates[1]);
		assertFalse(BattleScene.npcs[7].visible);
		walk(0, 1);
		assertTile(9, 2);
	}

	@Test
	public void e_leavingTheStageLoadsTheSecondOneAndComesBack() throws Exception {
		newGame();
		walk(0, 15);
		leaveStage(1);
		assertEquals("村外", BattleScene.mapView.name);
		assertTrue(GameCanvas.instance.player.showBubble);
		assertTile(7, 28);
		face(2);
		leaveStage(0);
		assertEquals("新手村", BattleScene.mapView.name);
		assertTile(7, 1);
		assertEquals(2, hero().direction);
	}

	/** Last in the class: it leaves the game in a battle. */
	@Test
	public void f_walkingLongEnoughOutsideStartsARandomBattle() throws Exception {
		newGame();
		walk(0, 15);
		leaveStage(1);
		walk(0, 6);
		for (int i = 0; i < 16 && GameCanvas.currentScene == 7; i++) {
			walk(i % 2 == 0 ? 2 : 0, 5);
		}
		assertTrue(GameHarness.waitScene(23, 3000));
		assertTrue(GameHarness.waitScene(22, 5000));
		for (int i = 0; i < BattleScene.enemies.length; i++) {
			assertTrue(BattleScene.enemies[i].kind <= 2);
		}
	}

	/** Holds its own TileMap class, whose resources arrive one byte per read. */
	static class ShortReads extends ClassLoader {
		ShortReads() {
			super(FieldTest.class.getClassLoader());
		}

		protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.equals("TileMap")) {
				return super.loadClass(name, resolve);
			}
			Class own = findLoadedClass(name);
			if (own == null) {
				try {
					InputStream in = getParent().getResourceAsStream("TileMap.class");
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					for (int b = in.read(); b != -1; b = in.read()) {
						bytes.write(b);
					}
					own = defineClass(name, bytes.toByteArray(), 0, bytes.size());
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
			return own;
		}

		public InputStream getResourceAsStream(String name) {
			return new FilterInputStream(getParent().getResourceAsStream(name)) {
				public int read(byte[] b, int off, int len) throws IOException {
					return super.read(b, off, Math.min(len, 1));
				}
			};
		}
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void g_aMapArrivingInShortReadsIsReadWholeAndPointsOffItAreNotWalkable() throws Exception {
		GameHarness.startBehindGate();
		TileMap plain = new TileMap(TileMap.game, 240, 320);
		plain.loadMap("/map/0.map");
		ShortReads loader = new ShortReads();
		Class type = loader.loadClass("TileMap");
		Object map = type.getConstructor(BattleScene.class, int.class, int.class).newInstance(TileMap.game, 240, 320);
		type.getMethod("loadMap", String.class).invoke(map, "/map/0.map");
		assertArrayEquals(plain.tiles, (byte[]) field(map, "tiles"));
		assertArrayEquals(plain.tileNames, (String[]) field(map, "tileNames"));
		assertArrayEquals(plain.tileIds, (short[]) field(map, "tileIds"));
		// all grass: inside is walkable, a pixel above the map or at its bottom edge is not
		Arrays.fill(plain.tiles, (byte) 0);
		assertTrue(plain.isWalkable(16, 0));
		assertFalse(plain.isWalkable(16, -1));
		assertFalse(plain.isWalkable(16, 20 * 16));
	}
}

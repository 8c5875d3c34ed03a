import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Save on the field through the in-game menu, then continue from the main menu. Headless keeps the
 * record store in memory per emulator and a restart makes a new one, so the record is read back
 * within one run: once through the loading scene a start passes, once through the menus.
 */
public class SaveTest {

	/** Starts the game if needed (sound on) and brings it to the main menu. */
	static void toMainMenu() throws Exception {
		if (GameHarness.midlet == null) {
			GameHarness.startBehindGate();
			assertTrue(GameHarness.waitScene(12, 8000));
			GameHarness.key(53);
		}
		if (GameCanvas.currentScene == 7) {
			menu(4, 21);
		} else if (GameCanvas.currentScene != 2) {
			assertTrue(GameHarness.waitScene(0, 5000));
			for (int i = 0; i < 50 && GameCanvas.currentScene == 0; i++) {
				GameHarness.key(53);
			}
		}
		assertTrue(GameHarness.waitScene(2, 3000));
	}

	/** Main menu entry 1, confirmed: a new game, played until its opening event is over. */
	static void newGame() throws Exception {
		toMainMenu();
		GameHarness.key(-4);
		GameHarness.key(53);
		assertTrue(GameHarness.waitScene(13, 2000));
		GameHarness.key(53);
		onField();
	}

	/** Waits for the field with the player in control and no banner, answering dialogues. */
	static void onField() throws Exception {
		for (int i = 0; i < 500 && !(GameCanvas.currentScene == 7 && Cheats.eventStates[0] == 1 && Cheats.controlEnabled && !GameCanvas.bannerShown); i++) {
			if (GameCanvas.currentScene == 10) {
				GameHarness.key(53);
			}
			GameHarness.frames(1);
		}
		assertEquals(7, GameCanvas.currentScene);
	}

	/** Opens the in-game menu from the field and picks the entry, which shows the scene. */
	static void menu(int entry, int scene) throws Exception {
		GameHarness.key(-6);
		assertTrue(GameHarness.waitScene(3, 2000));
		for (int i = 0; i < entry; i++) {
			GameHarness.key(-2);
		}
		GameHarness.key(53);
		assertTrue(GameHarness.waitScene(scene, 2000));
	}

	static Direction hero() {
		return BattleScene.npcs[BattleScene.currentNpc];
	}

	/** Holds the key until the hero has left the tile, then lets the step finish. */
	static void walk(int key) throws Exception {
		int x = hero().x, y = hero().y;
		GameHarness.display().keyPressed(key);
		for (int i = 0; i < 100 && hero().x == x && hero().y == y; i++) {
			GameHarness.frames(1);
		}
		GameHarness.display().keyReleased(key);
		assertTrue(hero().x != x || hero().y != y);
		for (int i = 0; i < 100 && hero().stepLeft != 0; i++) {
			GameHarness.frames(1);
		}
	}

	/** Saves through the in-game menu, then picks its continue entry. */
	static void save() throws Exception {
		menu(1, 11);
		assertTrue(GameHarness.waitScene(3, 3000));
		GameHarness.key(53);
		assertTrue(GameHarness.waitScene(7, 2000));
	}

	/** Back to the main menu and its entry 0, which continues the saved game. */
	static void continueSaved() throws Exception {
		toMainMenu();
		GameHarness.key(53);
		onField();
	}

	@Test
	public void continuedGameEqualsTheSavedOne() throws Exception {
		newGame();
		walk(-1);
		Hero lead = BattleScene.party[0];
		// a party of two as setTeam makes it, and something in every part of the record
		BattleScene.partyIndices = new int[] { 0, 2 };
		BattleScene.partySize = 2;
		BattleScene.gold = 321;
		lead.exp = 42;
		lead.skillSlots[0] = new byte[] { 1, 7, 2 };
		lead.equipment[1] = new byte[] { 1, 3, 0, 0, 0, 0, 1 };
		DataTable.props[0] = new byte[] { 1, 4, 2 };
		DataTable.equipment[0] = new byte[] { 1, 5, 0, 0, 0, 0, 1 };
		Cheats.eventStates[3] = 1;
		int stage = BattleScene.stage, x = hero().x, y = hero().y, dir = hero().direction;
		save();
		walk(-2);
		BattleScene.stage = 1;
		BattleScene.partyIndices = new int[] { 0 };
		BattleScene.partySize = 1;
		BattleScene.gold = 0;
		lead.exp = 0;
		lead.skillSlots[0] = new byte[3];
		lead.equipment[1] = new byte[7];
		DataTable.props[0] = new byte[3];
		DataTable.equipment[0] = new byte[7];
		Cheats.eventStates[3] = 0;
		// as after a restart: no save known until the loading scene reads the record
		GameCanvas.instance.saveExists = false;
		GameCanvas.setScene((byte) 20);
		continueSaved();
		lead = BattleScene.party[0];
		assertEquals(stage, BattleScene.stage);
		assertEquals(x, hero().x);
		assertEquals(y, hero().y);
		assertEquals(dir, hero().direction);
		assertArrayEquals(new int[] { 0, 2 }, BattleScene.partyIndices);
		assertEquals(321, BattleScene.gold);
		assertEquals(42, lead.exp);
		assertArrayEquals(new byte[] { 1, 7, 2 }, lead.skillSlots[0]);
		assertArrayEquals(new byte[] { 1, 3, 0, 0, 0, 0, 1 }, lead.equipment[1]);
		assertArrayEquals(new byte[] { 1, 4, 2 }, DataTable.props[0]);
		assertArrayEquals(new byte[] { 1, 5, 0, 0, 0, 0, 1 }, DataTable.equipment[0]);
		assertEquals(1, Cheats.eventStates[3]);
	}

	@Test
	public void newGameAfterALargerPartySavesAndContinues() throws Exception {
		toMainMenu();
		BattleScene.partyIndices = new int[] { 0, 1, 2 };
		BattleScene.partySize = 3;
		newGame();
		int gold = BattleScene.gold;
		save();
		continueSaved();
		assertArrayEquals(new int[] { 0 }, BattleScene.partyIndices);
		assertEquals(gold, BattleScene.gold);
	}
}

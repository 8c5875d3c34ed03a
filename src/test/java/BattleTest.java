/*
 * Plays whole battles through the game's key handling. SaveTest.newGame sets the game up once, and
 * nextInt always returns 202. Before each test, onField puts the game back on the field with one
 * level 1 hero at full HP and MP, no skills and an empty bag. Each test queues enemies with
 * battle, waits with turn until a hero may choose, and presses keys with 53 confirming. It then
 * waits with until for the outcome. JUnit runs the tests in name order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle jobs behind the licence gate by keys, each battle started on the village field as a
 * script starts one. Every roll is 202: no critical, no dodge, every status lands. Defeat comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	static BattleScene scene;

	@BeforeClass
	public static void newGame() throws Exception {
		SaveTest.newGame();
		scene = GameCanvas.instance.player;
		BattleScene.random = new Random() {
			public int nextInt() {
				return 202;
			}
		};
	}

	/** Back on the field with one hero of level 1, well, without skills, and empty bags. */
	@Before
	public void onField() throws Exception {
		// Waits out any banner left by the previous test before forcing scene 7, the field.
		until(() -> !GameCanvas.bannerShown);
		GameCanvas.setScene((byte) 7);
		Skill.anims.removeAllElements();
		BattleScene.partyIndices = new int[] { 0 };
		// Both heroes are reset because some tests bring the second into the party. recalcStats
		// runs first so HP and MP refill to the level 1 maxima.
		for (int i = 0; i < 2; i++) {
			hero(i).level = 1;
			hero(i).recalcStats();
			hero(i).hp = hero(i).maxHp;
			hero(i).mp = hero(i).maxMp;
		}
		hero(0).skillSlots = new byte[10][3];
		DataTable.props = new byte[40][3];
		GameHarness.frames(3);
	}

	static Hero hero(int i) {
		return BattleScene.party[i];
	}

	static void until(Callable<Boolean> done) throws Exception {
		// Polls once per frame for at most 1000 frames; the assert then fails the test if the
		// condition never held.
		for (int i = 0; i < 1000 && !done.call().booleanValue(); i++) {
			GameHarness.frames(1);
		}
		assertTrue(done.call().booleanValue());
	}

	static void press(int... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			GameHarness.key(keys[i]);
			// Two frames after each press let the game handle it before the next one.
			GameHarness.frames(2);
		}
	}

	/** Enemies as {kind, level} pairs, queued and started as Script's initEmy and setBattle do. */
	static void battle(boolean cala, int... kindLevels) throws Exception {
		for (int i = 0; i < kindLevels.length; i += 2) {
			// Pairs are read two at a time, so an odd count would read past the end.
			BattleScene.queueEnemy(kindLevels[i], kindLevels[i + 1]);
		}
		BattleScene.startQueuedBattle(cala, false);
		assertTrue(GameHarness.waitScene(22, 5000));
	}

	/** Waits until the hero at this party position is shown the command bar. */
	static void turn(int actor) throws Exception {
		// All four conditions must hold so that the next press acts on this hero's command bar.
		until(() -> scene.currentState == 2 && scene.actorIndex == actor && BattleScene.phaseTimer >= 21 && scene.canSelect);
	}

	@Test
	public void attackHitsTheEnemyChosenWithDown() throws Exception {
		battle(false, 0, 1, 0, 1);
		turn(0);
		// Confirming the first command opens the target choice, state 4. Key 56 then moves to the
		// second enemy, which is the one hit.
		press(53);
		assertEquals(4, scene.currentState);
		press(56, 53);
		until(() -> hero(0).acted);
		assertEquals(BattleScene.enemies[0].maxHp, BattleScene.enemies[0].hp);
		assertTrue(BattleScene.enemies[1].hp < BattleScene.enemies[1].maxHp);
	}

	@Test
	public void aSkillTakesItsMpAndPoisonsTheEnemyWhoseTurnStartsWithTheTick() throws Exception {
		BattleScene.learnSkill(0, 38, false);
		battle(false, 0, 3);
		Hero enemy = BattleScene.enemies[0];
		turn(0);
		press(54, 53, 53, 53);
		until(() -> hero(0).acted);
		// Skill 38 costs 12 MP and leaves poison with count 3.
		assertEquals(hero(0).maxMp - 12, hero(0).mp);
		assertEquals(3, enemy.status[0][5]);
		int hp = enemy.hp;
		assertTrue(hp < enemy.maxHp);
		// The enemy's turn starts with the tick, which takes 20 and counts down to 2.
		until(() -> enemy.status[0][5] == 2);
		assertEquals(hp - 20, enemy.hp);
	}

	@Test
	public void aPotionHealsTheHeroAndIsUsedUp() throws Exception {
		DataTable.addStack(new byte[] { 1, 0, 2 }, DataTable.props);
		hero(0).hp = 50;
		battle(false, 0, 1);
		turn(0);
		// Using one of the two potions of prop 0 leaves 1 and heals 50 to the full 150.
		press(54, 54, 53, 53, 53);
		until(() -> hero(0).acted);
		assertEquals(150, hero(0).hp);
		assertEquals(1, DataTable.props[0][2]);
	}

	@Test
	public void regenerationCastOnTheSecondHeroHealsHimWhenHeDefends() throws Exception {
		BattleScene.learnSkill(0, 42, false);
		BattleScene.partyIndices = new int[] { 0, 1 };
		hero(1).hp = 1;
		battle(false, 0, 1);
		turn(0);
		// Key 56 picks the second hero as the target. Skill 42 costs 15 MP and gives regeneration
		// count 3.
		press(54, 53, 53, 56, 53);
		until(() -> hero(0).acted);
		assertEquals(hero(0).maxMp - 15, hero(0).mp);
		assertEquals(3, hero(1).status[0][6]);
		int hp = hero(1).hp;
		turn(1);
		// Defending puts hero 1 in state 4. Once state 6 ends, his regeneration has healed 40 and
		// its count is 2.
		press(54, 54, 54, 53);
		assertEquals(4, hero(1).state);
		until(() -> scene.currentState != 6);
		assertEquals(hp + 40, hero(1).hp);
		assertEquals(2, hero(1).status[0][6]);
	}

	@Test
	public void retreatLeavesTheBattleForTheField() throws Exception {
		battle(false, 0, 1);
		turn(0);
		// The fifth command retreats, ending with resultCode 2 and a return to scene 7.
		press(54, 54, 54, 54, 53);
		assertTrue(GameHarness.waitScene(7, 20000));
		assertTrue(hero(0).escaped);
		assertEquals(2, BattleScene.resultCode);
	}

	@Test
	public void enemySkillsPoisonAndParalyseTheHeroWhoLosesHpAndHisTurn() throws Exception {
		// Scripted mode does not block an enemy's paralysis. The hero only defends and waits.
		battle(true, 12, 1, 17, 1);
		turn(0);
		press(54, 54, 54, 53);
		until(() -> hero(0).status[0][4] == 1 && hero(0).status[0][5] == 3 && scene.currentState == 2);
		int hp = hero(0).hp;
		until(() -> hero(0).status[0][4] == 0);
		// The poison tick takes 20 and counts down to 2, and the paralysed turn leaves the hero
		// marked acted.
		assertEquals(hp - 20, hero(0).hp);
		assertEquals(2, hero(0).status[0][5]);
		assertTrue(hero(0).acted);
	}

	@Test
	public void victoryShowsItsMessagesAndAddsExpLevelGoldAndLoot() throws Exception {
		hero(0).exp = 5;
		battle(false, 0, 1);
		// The drop table is replaced after the battle starts and the enemy is left at 1 HP, so one
		// attack wins.
		BattleScene.rewards = new byte[][] { { 1, 4, 1 } };
		BattleScene.enemies[0].hp = 1;
		turn(0);
		press(53, 53);
		until(() -> scene.currentState == 19);
		assertArrayEquals(new String[] { "『战斗胜利』", "云飞经验加5", "云飞升到2级" }, BattleScene.messages);
		int gold = BattleScene.gold;
		press(53);
		// The next confirm shows the drop and the gold, 9, which is also added to
		// BattleScene.gold.
		assertArrayEquals(new String[] { "获得小魔法药×1", "获得金钱9" }, scene.lootLines);
		assertEquals(gold + 9, BattleScene.gold);
		press(53);
		assertTrue(GameHarness.waitScene(7, 10000));
	}

	@Test
	public void withEnoughLevelAndGoldTheHeroLearnsTheNextSkill() throws Exception {
		BattleScene.learnSkill(0, 35, false);
		BattleScene.gold = 300;
		hero(0).level = 3;
		press(48, 56, 56, 53);
		assertEquals(31, GameCanvas.currentScene);
		press(53, 53);
		// At level 3 the purchase is refused with a banner.
		assertEquals("角色等级不够", GameCanvas.bannerText);
		hero(0).level = 4;
		until(() -> !GameCanvas.bannerShown);
		press(53, 53);
		// At level 4, skill 36 goes into slot 1 and its price takes all 300 gold.
		assertEquals(36, hero(0).skillSlots[1][1]);
		assertEquals(0, BattleScene.gold);
		assertEquals(2, GameCanvas.instance.skillCount);
	}

	@Test
	public void z_aLostBattleEndsInGameOver() throws Exception {
		hero(0).hp = 1;
		battle(false, 12, 7);
		assertTrue(GameHarness.waitScene(8, 20000));
		assertEquals(0, BattleScene.resultCode);
	}
}

/*
 * Checks the battle rules by calling BattleScene's methods directly on the running game's scene,
 * not through keys. start boots the game once and keeps its scene. It also swaps
 * BattleScene.random for a Random whose nextInt hands out the rolls array in turn, so a test that
 * depends on chance fixes its rolls before the call it checks. Fighters are plain Heroes with
 * fields set by hand. The party, the enemies and the other BattleScene statics are shared across
 * tests, so tests assign the ones their checks rely on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle's rules on the game's own scene behind the licence gate, while the game waits at its
 * sound prompt. Each test sets the rolls BattleScene.randomUpTo returns in turn.
 */
public class BattleRulesTest {

	static BattleScene scene;
	/**
	 * Starts as a single zero, so any roll drawn before a test calls rolls is 0. It must never be
	 * empty, since next is reduced modulo its length.
	 */
	static int[] rolls = { 0 };
	/**
	 * Counts draws across calls and wraps through the modulo, so rolls(5) answers 5 on every draw
	 * and rolls(30, 51, 60, 0) repeats after four.
	 */
	static int next;

	@BeforeClass
	public static void start() throws Exception {
		GameHarness.startBehindGate();
		assertTrue(GameHarness.waitScene(12, 8000));
		scene = GameCanvas.instance.player;
		// Only nextInt is overridden, so the fixed rolls reach the game through its nextInt calls.
		BattleScene.random = new Random() {
			public int nextInt() {
				return rolls[next++ % rolls.length];
			}
		};
	}

	static void rolls(int... values) {
		rolls = values;
		next = 0;
	}

	/** Attack, defence, dodge and crit (per mille), speed; HP 100 of 150. */
	static Hero fighter(int attack, int defence, int dodge, int crit, int speed) {
		Hero h = new Hero(scene);
		h.attack = attack;
		h.defense = defence;
		h.dodge = dodge;
		h.critRate = crit;
		h.speed = speed;
		h.hp = 100;
		h.maxHp = 150;
		// Two rows of eight, used here as row 0 for each status's count and row 1 for its value.
		// For example, poison in column 5 with count 2 and value 20 ticks 20 twice. A zeroed array
		// means no status.
		h.status = new int[2][8];
		return h;
	}

	static Skill skill(int code) {
		Skill s = new Skill(scene);
		s.load(code);
		return s;
	}

	static Hero role(int kind, int level, int exp, int hp) {
		Hero h = new Hero(scene);
		h.loadRole(new short[] { (short) kind, (short) level, (short) hp, 9999, (short) exp, 20, 22, 32, 5, 30, 132, 128, 0 });
		return h;
	}

	@Test
	public void damageIsAttackAndPowerLessDefenceDoubledByCriticalsHalvedByGuardAndVaried() {
		rolls(0);
		Hero attacker = fighter(50, 0, 0, 0, 0);
		Hero target = fighter(0, 200, 0, 0, 0);
		// Actor index 0 is a party member and 10 or above an enemy, which changes the power bonus
		// below.
		scene.actorIndex = 0;
		// 50 + 10 less 20 %, kept at 90 %
		assertEquals(43, scene.calcDamage(attacker, target, skill(45), false, false));
		// The last argument true doubles the 43 as a critical, giving 86.
		assertEquals(86, scene.calcDamage(attacker, target, skill(45), false, true));
		target.state = 4;
		// With the target in state 4 and the fourth argument true, the 43 is halved by integer
		// division to 21.
		assertEquals(21, scene.calcDamage(attacker, target, skill(45), true, false));
		target.state = 6;
		// an enemy adds half the power
		scene.actorIndex = 10;
		// 50 + 5 is 55; less 20 % it is 44, and 90 % of that is 39.6, kept as 39.
		assertEquals(39, scene.calcDamage(attacker, target, skill(45), false, false));
		// (5 - 4) / 2 raised to 1
		Hero armoured = fighter(0, 800, 0, 0, 0);
		armoured.state = 4;
		assertEquals(1, scene.calcDamage(fighter(0, 0, 0, 0, 0), armoured, skill(45), true, false));
		// raised attack 80 + 10 against defence raised past the 80 % cap
		scene.actorIndex = 0;
		attacker.status[0][0] = 1;
		attacker.status[1][0] = 30;
		target.status[0][2] = 1;
		target.status[1][2] = 1800;
		// Defence held at 80 % leaves 18 of the 90, and 90 % of that, 16.2, truncates to 16.
		assertEquals(16, scene.calcDamage(attacker, target, skill(45), false, false));
		// healing ignores defence and guard: 100 / 10 * 9 + 0..20
		rolls(5);
		target.state = 4;
		assertEquals(95, scene.calcDamage(attacker, target, skill(20), true, false));
		// A critical heal doubles the whole 95, variation included, giving 190.
		assertEquals(190, scene.calcDamage(attacker, target, skill(20), true, true));
	}

	@Test
	public void criticalsDodgesAndStatusesAreRolledAgainstCritDodgeLessAccuracyAndChance() {
		Hero caster = fighter(50, 0, 0, 30, 0);
		Hero target = fighter(0, 0, 100, 0, 0);
		BattleScene.enemies = new Hero[] { target };
		BattleScene.enemyCount = 1;
		scene.actorIndex = 0;
		// poison blade: accuracy 50, chance 60; rolls for critical, dodge, status, variation
		rolls(30, 51, 60, 0);
		// The results are read from slot 0 of critical, landed, statusLands and damage. A critical
		// lands at roll 30 against crit 30, a hit at 51, above dodge 100 less accuracy 50, and the
		// status at 60 against chance 60.
		scene.computeAction(caster, target, skill(38));
		assertTrue(scene.critical[0] && scene.landed[0] && scene.statusLands[0]);
		assertEquals(180, scene.damage[0]);
		// Each roll is one past its bound: no critical at 31 and a dodge at 50. The dodged blow
		// deals 0 and lands no status.
		rolls(31, 50, 0, 0);
		scene.computeAction(caster, target, skill(38));
		assertFalse(scene.critical[0] || scene.landed[0] || scene.statusLands[0]);
		assertEquals(0, scene.damage[0]);
		rolls(31, 51, 61, 0);
		scene.computeAction(caster, target, skill(38));
		assertTrue(scene.landed[0] && !scene.statusLands[0]);
		// in a scripted battle the party cannot paralyse, its foes can
		BattleScene.isCalaMode = true;
		// A roll of 1000 rules out a critical and a dodge, and a status roll of 0 meets any
		// chance, so only the mode can stop the paralysis.
		rolls(1000, 1000, 0, 0);
		scene.computeAction(caster, target, skill(17));
		assertFalse(scene.statusLands[0]);
		scene.actorIndex = 10;
		rolls(1000, 1000, 0, 0);
		scene.computeAction(caster, target, skill(17));
		assertTrue(scene.statusLands[0]);
		// isCalaMode is static and would otherwise carry into later tests.
		BattleScene.isCalaMode = false;
	}

	@Test
	public void theFastestWhoHasNotActedGoesNextThePartyFirstOnTiesUntilAllHaveActed() {
		Hero slow = fighter(0, 0, 0, 0, 10);
		Hero quick = fighter(0, 0, 0, 0, 20);
		Hero enemy = fighter(0, 0, 0, 0, 20);
		Hero hasted = fighter(0, 0, 0, 0, 15);
		hasted.status[0][1] = 1;
		hasted.status[1][1] = 10;
		BattleScene.party = new Hero[] { slow, quick };
		BattleScene.partyIndices = new int[] { 0, 1 };
		BattleScene.enemies = new Hero[] { enemy, hasted };
		BattleScene.enemyCount = 2;
		// The hasted enemy's speed 15 plus status value 10 makes 25, beating the others, so actor
		// 11 goes first.
		assertEquals(11, scene.pickNextActor());
		hasted.acted = true;
		// quick and the first enemy tie at 20, and the party member, index 1, wins the tie.
		assertEquals(1, scene.pickNextActor());
		quick.acted = true;
		assertEquals(10, scene.pickNextActor());
		enemy.hp = 0;
		// A fighter at 0 HP is passed over even though he has not acted.
		assertEquals(0, scene.pickNextActor());
		assertFalse(scene.allActed());
		slow.escaped = true;
		// Escaping counts as done, and so does the dead enemy who never acted.
		assertTrue(scene.allActed());
		scene.clearActedFlags();
		assertFalse(quick.acted || hasted.acted);
	}

	@Test
	public void poisonAndRegenerationTickOnceAndAShieldTakesOnePoisonTick() {
		Hero h = fighter(0, 0, 0, 0, 0);
		h.status[0][5] = 2;
		h.status[1][5] = 20;
		scene.applyPoison(h);
		assertEquals(80, h.hp);
		h.status[0][7] = 1;
		// The shield in column 7 takes this tick, so HP stays 80. Afterwards the poison count and
		// the shield are both 0.
		scene.applyPoison(h);
		assertEquals(80, h.hp);
		assertArrayEquals(new int[2][8], h.status);
		h.status[0][6] = 2;
		h.status[1][6] = 40;
		// Regeneration adds 40 per tick: 80 becomes 120, then 160 is held at maxHp 150.
		scene.applyRegen(h);
		assertEquals(120, h.hp);
		scene.applyRegen(h);
		assertEquals(150, h.hp);
		assertArrayEquals(new int[2][8], h.status);
		// a tick that kills ends the fighter's turn
		h.hp = 10;
		h.status[0][5] = 3;
		h.status[1][5] = 20;
		scene.currentState = 2;
		// 20 taken from 10 stops at 0; the fighter is marked acted and state 2 drops to 1.
		scene.applyPoison(h);
		assertEquals(0, h.hp);
		assertTrue(h.acted);
		assertEquals(1, scene.currentState);
	}

	@Test
	public void livingHeroesGetTheEnemiesExpAndOneLevelAtMostUpToFortyAndTheGoldIsPaidWithoutDrops() {
		Hero first = role(0, 1, 20, 50);
		Hero fallen = role(1, 1, 0, 0);
		Hero veteran = role(2, 40, 0, 50);
		BattleScene.party = new Hero[] { first, fallen, veteran };
		BattleScene.partyIndices = new int[] { 0, 1, 2 };
		BattleScene.enemies = new Hero[] { fighter(0, 0, 0, 0, 0), fighter(0, 0, 0, 0, 0) };
		BattleScene.enemies[0].expReward = 5;
		BattleScene.enemies[1].expReward = 7;
		BattleScene.enemyCount = 2;
		BattleScene.phaseTimer = 2;
		scene.updateResult();
		scene.updateResult();
		// Only the living hero below level 40 gains, 5 + 7 = 12 exp.
		assertArrayEquals(new String[] { "『战斗胜利』", "云飞经验加12", "云飞升到2级" }, BattleScene.messages);
		// 20 + 12 exp brings level 2 with 0 exp left and 16 to the next level, and refills HP and
		// MP.
		assertArrayEquals(new int[] { 2, 0, 16 }, new int[] { first.level, first.exp, first.nextLevelExp });
		assertEquals(first.maxHp, first.hp);
		assertEquals(first.maxMp, first.mp);
		assertEquals(0, fallen.exp + veteran.exp);
		assertEquals(40, veteran.level);
		// no drops: the enemies' gold is still paid and shown
		BattleScene.enemies[0].goldReward = 3;
		BattleScene.enemies[1].goldReward = 4;
		BattleScene.rewards = null;
		int gold = BattleScene.gold;
		// With rewards null only the gold line is built: 3 + 4 = 7, also added to
		// BattleScene.gold.
		scene.buildLootLines();
		assertArrayEquals(new String[] { "获得金钱7" }, scene.lootLines);
		assertEquals(gold + 7, BattleScene.gold);
	}

	@Test
	public void theAllyCursorStepsThroughTheFormationNotThePartyOrder() {
		Hero first = fighter(0, 0, 0, 0, 0);
		Hero outside = fighter(0, 0, 0, 0, 0);
		Hero third = fighter(0, 0, 0, 0, 0);
		outside.escaped = true;
		BattleScene.party = new Hero[] { first, outside, third };
		// step indexes the formation {0, 2}, so step 1 is third, and the escaped hero at party
		// position 1 is never offered.
		BattleScene.partyIndices = new int[] { 0, 2 };
		scene.currentState = 8;
		scene.step = 0;
		scene.handleKey(56);
		assertEquals(1, scene.step);
		third.escaped = true;
		// Key 50 moves back up. Once third has escaped, moving down from 0 finds no other place,
		// so the cursor stays.
		scene.handleKey(50);
		assertEquals(0, scene.step);
		scene.handleKey(56);
		assertEquals(0, scene.step);
	}

	@Test
	public void aPoseShowsItsOddFrameWhileItsStatusValueIsNegative() {
		Hero h = fighter(0, 0, 0, 0, 0);
		assertEquals(4, h.pickFrame((byte) 4));
		h.status[1][6] = -1;
		// A negative value in row 1, column 6 turns pose 6 into frame 7.
		assertEquals(7, h.pickFrame((byte) 6));
	}

	@Test
	public void enemiesGrowWithLevelAndAreStrongerOrPoorerFarAboveOrBelowTheParty() {
		BattleScene.party = new Hero[] { role(0, 1, 0, 50) };
		BattleScene.partyIndices = new int[] { 0 };
		Hero wolf = new Hero(scene);
		// party level, wolf level, then HP, attack, speed, exp, gold, defence, crit
		int[][] cases = { { 1, 3, 94, 24, 11, 11, 17, 200, 50 }, { 1, 6, 222, 54, 21, 20, 29, 400, 250 },
				{ 10, 1, 29, 8, 5, 3, 5, 0, 0 } };
		// The same Hero is reloaded each round, so loadEnemy must set every field compared rather
		// than add to it.
		for (int i = 0; i < cases.length; i++) {
			BattleScene.party[0].level = (short) cases[i][0];
			wolf.loadEnemy(new byte[] { 0, (byte) cases[i][1], 0 });
			assertArrayEquals(cases[i], new int[] { cases[i][0], wolf.level, wolf.maxHp, wolf.attack, wolf.speed,
					wolf.expReward, wolf.goldReward, wolf.defense, wolf.critRate });
		}
	}
}

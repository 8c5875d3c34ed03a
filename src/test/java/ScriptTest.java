/*
 * Tests drive Script objects directly through update(), against static game state that every test
 * shares: BattleScene.npcs, Cheats.eventStates, Cheats.controlEnabled and
 * GameCanvas.fireKeyPressed. The class setup starts the game once and waits for scene 12. Before
 * each test that state is rebuilt, so counts and positions do not carry over between tests.
 * script() assembles a script's text, and frames() steps the npc before the script on each frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The event script rules the field jobs rest on, one script frame per update(): triggers, event
 * states, branches, conditions and commands that wait for a map character's callback. The game
 * waits at its sound prompt meanwhile; the scripts get map characters of their own.
 */
public class ScriptTest {

	/**
	 * Static, so frames() can refresh the npc; both are replaced before each test.
	 */
	static Direction hero;
	static Direction npc;

	@BeforeClass
	public static void behindTheGate() throws Exception {
		GameHarness.startBehindGate();
		// The whole class depends on waitScene reporting scene 12 within its 8000 limit.
		assertTrue(GameHarness.waitScene(12, 8000));
	}

	@Before
	public void field() {
		// the hero on tile 7,16 looking up at the npc on tile 7,15
		hero = new Direction(null, "0,112,272,0,1");
		npc = new Direction(null, "3,112,256,2,1");
		// Index 1 of this array is the npc, so a script's "move 1" acts on it.
		BattleScene.npcs = new Direction[] { hero, npc };
		BattleScene.currentNpc = 0;
		// A fresh 200-entry array means no event count from an earlier test is still set.
		Cheats.eventStates = new int[200];
		Cheats.controlEnabled = true;
		GameCanvas.fireKeyPressed = false;
	}

	/**
	 * The three header lines come first and the commands are copied from index 3 on, so two
	 * commands give a five-line script.
	 */
	static Script script(String id, String condition, String... commands) {
		String[] lines = new String[commands.length + 3];
		lines[0] = "event test";
		lines[1] = "id " + id;
		lines[2] = "condition " + condition;
		System.arraycopy(commands, 0, lines, 3, commands.length);
		return new Script(lines);
	}

	static void frames(Script script, int n) {
		for (int i = 0; i < n; i++) {
			// The npc advances before the script so that moves and waits the script started make
			// progress each frame.
			npc.refresh();
			script.update();
		}
	}

	@Test
	public void triggersFireOnlyForTheTileInFrontOfTheHero() {
		Script talk = script("-1", "sprite,1", "1. set event[9],event[9]+1");
		Script area = script("-1", "area,112,240,16,16", "1. set event[10],event[10]+1");
		talk.update();
		area.update();
		assertEquals(0, Cheats.eventStates[9]);
		assertEquals(1, Cheats.eventStates[10]);
		// Fire alone is not enough: the talk trigger stays at 0 while control is disabled and
		// counts only once control is enabled.
		GameCanvas.fireKeyPressed = true;
		Cheats.controlEnabled = false;
		talk.update();
		assertEquals(0, Cheats.eventStates[9]);
		Cheats.controlEnabled = true;
		talk.update();
		assertEquals(1, Cheats.eventStates[9]);
		// Once the hero faces direction 1, neither trigger counts up any more.
		hero.direction = 1;
		talk.update();
		area.update();
		assertEquals(1, Cheats.eventStates[9]);
		assertEquals(1, Cheats.eventStates[10]);
	}

	@Test
	public void aCompletedEventStaysDoneUntilReArmedAndANegativeIdRunsAgain() {
		// Id 5 with "complete 2" leaves event[5] at 2, so this script runs once in four updates,
		// while the id -1 script runs on every update.
		Script once = script("5", "null", "1. set event[9],event[9]+1", "2. complete 2");
		Script again = script("-1", "null", "1. set event[10],event[10]+1");
		for (int i = 0; i < 4; i++) {
			once.update();
			again.update();
		}
		assertEquals(1, Cheats.eventStates[9]);
		assertEquals(2, Cheats.eventStates[5]);
		assertEquals(4, Cheats.eventStates[10]);
		// Resetting event[5] to 0 re-arms the completed script.
		script("-1", "null", "1. set event[5],0").update();
		frames(once, 3);
		assertEquals(2, Cheats.eventStates[9]);
	}

	@Test
	public void ifElseAndLoopFollowTheirConditions() {
		Script branch = script("-1", "null", "1. if event[1]=1", "2. set event[2],10", "3. else",
				"4. set event[2],20", "5. endIf", "6. loop event[3]<3", "7. set event[3],event[3]+1", "8. endLoop");
		frames(branch, 8);
		assertEquals(20, Cheats.eventStates[2]);
		assertEquals(3, Cheats.eventStates[3]);
		// event[3] is already 3, so the loop body is skipped and the if branch alone changes
		// event[2].
		Cheats.eventStates[1] = 1;
		frames(branch, 4);
		assertEquals(10, Cheats.eventStates[2]);
	}

	@Test
	public void conditionsCompareEventsChoicesAndBattleResults() {
		Cheats.eventStates[4] = 3;
		assertTrue(Script.evaluateCondition("event[4]~2&event[4]>2&event[4]<4"));
		// The bracket is true, so the negation is false, and event[4]=0 is also false.
		assertFalse(Script.evaluateCondition("!(event[4]=3)|event[4]=0"));
		assertTrue(Script.evaluateCondition("event[4]=0|(event[4]=3&!false)"));
		GameCanvas.choiceIndex = -1;
		assertFalse(Script.evaluateCondition("choice=0"));
		BattleScene.resultCode = 1;
		assertTrue(Script.evaluateCondition("battleResult=1&isWin"));
	}

	@Test
	public void aSyncedMoveAndWaitOfOneNpcHoldTheScriptUntilBothCallBack() {
		Script walk = script("6", "null", "1. sync", "2. move 1,144,256", "3. wait 1,12", "4. endSync",
				"5. set event[11],1", "6. complete 1");
		// The npc is already at x 144 after ten frames, but the wait still holds the sync, so
		// event[11] stays 0 until five more frames pass.
		frames(walk, 10);
		assertEquals(144, npc.x);
		assertEquals(1, npc.direction);
		assertEquals(0, Cheats.eventStates[11]);
		frames(walk, 5);
		assertEquals(1, Cheats.eventStates[11]);
		assertEquals(1, Cheats.eventStates[6]);
	}
}

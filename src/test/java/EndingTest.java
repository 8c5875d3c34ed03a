import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * On stage 1 the companion joins the party and the hermit ends the story; a new game after the
 * ending plays as the first one did.
 */
public class EndingTest {

	@Test
	public void theCompanionJoinsAndTheHermitEndsTheStory() throws Exception {
		FieldTest.newGame();
		FieldTest.walk(0, 15);
		FieldTest.leaveStage(1);
		FieldTest.walk(1, 1);
		FieldTest.fire(10);
		FieldTest.fire(54);
		assertTrue(GameHarness.waitScene(7, 5000));
		assertArrayEquals(new int[] { 0, 1 }, BattleScene.partyIndices);
		FieldTest.walk(3, 2);
		FieldTest.face(3);
		FieldTest.fire(53);
		FieldTest.fire(18);
		assertTrue(GameHarness.waitScene(2, 5000));
		FieldTest.newGame();
		assertEquals(0, BattleScene.stage);
		assertArrayEquals(new int[] { 0 }, BattleScene.partyIndices);
	}
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hermit on stage 1 ends the story; a new game after the ending plays as the first one. */
public class EndingTest {

	@Test
	public void theHermitEndsTheStoryAndANewGameFollows() throws Exception {
		FieldTest.newGame();
		FieldTest.walk(0, 15);
		FieldTest.leaveStage(1);
		FieldTest.walk(3, 1);
		FieldTest.face(3);
		FieldTest.fire(53);
		FieldTest.fire(18);
		assertTrue(GameHarness.waitScene(2, 5000));
		FieldTest.newGame();
		assertEquals(0, BattleScene.stage);
		assertArrayEquals(new int[] { 0 }, BattleScene.partyIndices);
	}
}

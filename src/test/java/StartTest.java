import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Behind the licence gate the game runs from its logos to the main menu by its own keys and frames. */
public class StartTest {

	@Test
	public void logosSoundPromptLoadingTitleAndMainMenu() throws Exception {
		GameHarness.startBehindGate();
		assertTrue(GameHarness.waitScene(-3, 3000));
		assertTrue(GameHarness.waitScene(-2, 5000));
		GameHarness.key(48);
		assertTrue(GameHarness.waitScene(12, 3000));
		GameHarness.key(-6);
		assertTrue(GameCanvas.soundEnabled);
		assertTrue(GameHarness.waitScene(20, 3000));
		GameHarness.frames(10);
		GameHarness.key(53);
		assertTrue(GameHarness.waitScene(0, 3000));
		GameHarness.frames(10);
		GameHarness.key(53);
		assertTrue(GameHarness.waitScene(2, 3000));
		// the main menu's six entries wrap
		GameHarness.key(-3);
		assertEquals(5, GameCanvas.animFrame);
	}
}

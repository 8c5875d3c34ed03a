import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Started as a user starts it, the game stops at the licence gate. */
public class GateTest {

	@Test
	public void plainStartStopsAtTheGate() throws Exception {
		GameHarness.startPlain();
		Thread.sleep(3000);
		assertNull(GameMIDlet.instance);
		assertNull(GameCanvas.instance);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
	}
}

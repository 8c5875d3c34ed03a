import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The sound prompt and settings, the in-game menu, pausing and the exit, in the order a player
 * meets them (one emulator for the class; the exit comes last). The headless emulator has no
 * MIDI device, so the music is a player of the test's that only keeps its state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	static int musicState = Player.PREFETCHED;

	static Player[] players() throws Exception {
		return (Player[]) GameHarness.getStatic(GameManager.class, "players");
	}

	static void hideAndShow() throws Exception {
		Display.getDisplay(GameHarness.midlet).setCurrent(new Form(""));
		GameHarness.frames(3);
		GameHarness.midlet.showGame();
		assertTrue(GameHarness.waitScene(9, 2000));
	}

	@Test
	public void a_soundPromptStartsTheMusic() throws Exception {
		GameHarness.startBehindGate();
		players()[0] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (name.equals("start") || name.equals("stop")) {
							musicState = name.equals("start") ? Player.STARTED : Player.PREFETCHED;
						}
						return name.equals("getState") ? Integer.valueOf(musicState) : null;
					}
				});
		assertTrue(GameHarness.waitScene(12, 8000));
		GameHarness.key(53);
		assertTrue(GameCanvas.soundEnabled);
		assertEquals(Player.STARTED, musicState);
	}

	@Test
	public void b_soundSettingsStopAndStartTheMusic() throws Exception {
		SaveTest.toMainMenu();
		GameHarness.key(-4);
		GameHarness.key(-4);
		GameHarness.key(53);
		assertTrue(GameHarness.waitScene(4, 2000));
		GameHarness.key(-4);
		GameHarness.frames(3);
		assertFalse(GameCanvas.soundEnabled);
		assertEquals(Player.PREFETCHED, musicState);
		GameHarness.key(-3);
		GameHarness.frames(3);
		assertTrue(GameCanvas.soundEnabled);
		assertEquals(Player.STARTED, musicState);
		GameHarness.key(-7);
		assertTrue(GameHarness.waitScene(2, 2000));
	}

	@Test
	public void c_inGameMenuContinuesShowsHelpAndSoundAndReturnsToTheMainMenu() throws Exception {
		SaveTest.newGame();
		SaveTest.menu(0, 7);
		SaveTest.menu(2, 5);
		GameHarness.key(-7);
		assertTrue(GameHarness.waitScene(3, 2000));
		for (int i = 0; i < 3; i++) {
			GameHarness.key(-2);
		}
		GameHarness.key(53);
		assertTrue(GameHarness.waitScene(4, 2000));
		GameHarness.key(-7);
		assertTrue(GameHarness.waitScene(3, 2000));
		GameHarness.key(-1);
		GameHarness.key(53);
		assertTrue(GameHarness.waitScene(21, 2000));
		assertTrue(GameHarness.waitScene(2, 3000));
	}

	@Test
	public void d_hiddenGamePausesAndTheRightSoftKeyResumesIt() throws Exception {
		SaveTest.newGame();
		SaveTest.walk(-1);
		int x = SaveTest.hero().x, y = SaveTest.hero().y;
		hideAndShow();
		assertEquals(Player.PREFETCHED, musicState);
		GameHarness.frames(10);
		GameHarness.key(-7);
		assertEquals(7, GameCanvas.currentScene);
		assertEquals(Player.STARTED, musicState);
		assertEquals(x, SaveTest.hero().x);
		assertEquals(y, SaveTest.hero().y);
		// with the sound off the music stays off
		GameCanvas.soundEnabled = false;
		hideAndShow();
		GameHarness.key(-7);
		assertEquals(Player.PREFETCHED, musicState);
		// a player that failed to load, as on a phone without MIDI, leaves pausing as it is
		GameCanvas.soundEnabled = true;
		players()[0] = null;
		hideAndShow();
		GameHarness.key(-7);
		assertEquals(7, GameCanvas.currentScene);
	}

	@Test
	public void e_mainMenuExitEndsTheMidlet() throws Exception {
		SaveTest.toMainMenu();
		GameHarness.key(-3);
		GameHarness.key(53);
		assertTrue(GameHarness.waitScene(19, 2000));
		for (int i = 0; i < 100 && GameMIDlet.instance != null; i++) {
			GameHarness.frames(1);
		}
		assertNull(GameMIDlet.instance);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
	}
}

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMIDlet in MicroEmulator headless on a 240x320 screen. startBehindGate places
 * the program behind the licence gate from the test side only, by giving the gate's own fields a key
 * table of the test's and the keys that match it, then lets the game run its own scenes from the logos.
 */
public final class GameHarness {

	public static final String[] ARGS = { "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet" };

	static GameMIDlet midlet;

	private GameHarness() {
	}

	static Object getStatic(Class type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void setStatic(Class type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Starts the emulator with GameMIDlet, as a user starts it. */
	static void startPlain() {
		Headless.main(ARGS);
	}

	/** Opens the gate from the test, starts the MIDlet and hands over to the game as the splash does. */
	static synchronized GameMIDlet startBehindGate() throws Exception {
		if (midlet != null) {
			return midlet;
		}
		String[] table = new String[20];
		for (int i = 0; i < table.length; i++) {
			table[i] = "test" + i;
		}
		setStatic(SplashCanvas.class, "keyTable", table);
		Method hash = SplashCanvas.class.getDeclaredMethod("hashString", new Class[] { String.class });
		hash.setAccessible(true);
		long elapsed = ((Long) getStatic(SplashCanvas.class, "elapsed")).longValue();
		int h1 = ((Integer) hash.invoke(null, new Object[] { table[1] })).intValue();
		int h12 = ((Integer) hash.invoke(null, new Object[] { table[12] })).intValue();
		setStatic(SplashCanvas.class, "key1", Long.valueOf(h1 - elapsed));
		setStatic(SplashCanvas.class, "key2", Integer.valueOf((int) (h12 - elapsed)));
		setStatic(SplashCanvas.class, "splashFinishedCount", Integer.valueOf(1));
		// the splash has run: startApp only shows the game, which initGame below builds
		setStatic(GameMIDlet.class, "startCount", Integer.valueOf(1));
		startPlain();
		MIDlet current = null;
		for (int i = 0; i < 200 && !(current instanceof GameMIDlet); i++) {
			Thread.sleep(25);
			current = MIDletBridge.getCurrentMIDlet();
		}
		midlet = (GameMIDlet) current;
		midlet.initGame();
		midlet.showGame();
		return midlet;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses and releases one key through the emulator's display. */
	static void key(int code) throws Exception {
		display().keyPressed(code);
		Thread.sleep(60);
		display().keyReleased(code);
		Thread.sleep(60);
	}

	/** Presses and releases a key on the paint thread unless the game already shows the scene. */
	static void keyUnless(final int code, final int scene) throws Exception {
		javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				if (GameCanvas.currentScene != scene) {
					GameCanvas.instance.keyPressed(code);
					GameCanvas.instance.keyReleased(code);
				}
			}
		});
		Thread.sleep(60);
	}

	/** Waits until the game shows the scene, pressing nothing; false on time-out. */
	static boolean waitScene(int scene, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (GameCanvas.currentScene == scene) {
				return true;
			}
			Thread.sleep(10);
		}
		return GameCanvas.currentScene == scene;
	}

	/** Lets n frames of the game pass. */
	static void frames(int n) throws Exception {
		Thread.sleep(n * 40L);
	}
}

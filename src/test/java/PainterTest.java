import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The drawing rules the screens rest on. Each check runs on the emulator's event thread, between two of
 * the game's own frames, so the game never queues or drains while a check uses the queue.
 */
public class PainterTest {

	static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00;
	// A 4x3 image of twelve colours, cached under an id no screen draws.
	static final int ID = 399;
	static final int[] SOURCE = { 0x000011, 0x000022, 0x000033, 0x000044, 0x001100, 0x002200, 0x003300, 0x004400,
			0x110000, 0x220000, 0x330000, 0x440000 };

	interface Step {
		void run() throws Exception;
	}

	@BeforeClass
	public static void start() throws Exception {
		GameHarness.startBehindGate();
		assertTrue(GameHarness.waitScene(-2, 5000));
	}

	/** Caches the 4x3 image under ID again: loading a stage clears the cache. */
	static void cacheSource() throws Exception {
		Field f = Painter.class.getDeclaredField("images");
		f.setAccessible(true);
		((Hashtable) f.get(null)).put(new Integer(ID), Image.createRGBImage(SOURCE, 4, 3, false));
	}

	static void onPaintThread(final Step step) throws Exception {
		final Throwable[] failure = new Throwable[1];
		final boolean[] done = new boolean[1];
		Display.getDisplay(GameHarness.midlet).callSerially(new Runnable() {
			public void run() {
				int cameraX = TileMap.cameraX, cameraY = TileMap.cameraY;
				try {
					step.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
				TileMap.setCameraOrigin(cameraX, cameraY);
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			for (long end = System.currentTimeMillis() + 10000; !done[0] && System.currentTimeMillis() < end;) {
				done.wait(100);
			}
		}
		assertTrue("the event thread ran the step", done[0]);
		if (failure[0] instanceof Exception) {
			throw (Exception) failure[0];
		}
		if (failure[0] != null) {
			throw (Error) failure[0];
		}
	}

	/** Draws the queue as paint ends, through GameCanvas.renderSprites, on a black 240x320 screen. */
	static int[] renderQueue() throws Exception {
		Image screen = Image.createImage(240, 320);
		Graphics g = screen.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		Method render = GameCanvas.class.getDeclaredMethod("renderSprites", new Class[] { Graphics.class });
		render.setAccessible(true);
		render.invoke(GameCanvas.instance, new Object[] { g });
		return pixels(screen);
	}

	static int[] pixels(Image screen) {
		int[] rgb = new int[240 * 320];
		screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	static int at(int[] rgb, int x, int y) {
		return rgb[y * 240 + x];
	}

	@Test
	public void lowerDepthIsDrawnFirstEqualDepthsKeepCallOrderAndEachEntryIsDrawnOnce() throws Exception {
		onPaintThread(new Step() {
			public void run() throws Exception {
				TileMap.setCameraOrigin(0, 0);
				Painter.drawRect((byte) 1, 0, 0, 10, 10, true, 20, RED, 5);
				Painter.drawRect((byte) 1, 0, 0, 20, 20, true, 20, GREEN, 1);
				Painter.drawRect((byte) 1, 5, 5, 10, 10, true, 20, BLUE, 5);
				Painter.drawRect((byte) 1, 15, 15, 10, 10, true, 20, YELLOW, 3);
				int[] rgb = renderQueue();
				assertEquals(RED, at(rgb, 2, 2));
				assertEquals(BLUE, at(rgb, 7, 7));
				assertEquals(GREEN, at(rgb, 17, 2));
				assertEquals(YELLOW, at(rgb, 17, 17));
				assertEquals(0, Painter.queueCount);
				rgb = renderQueue();
				assertEquals(0, at(rgb, 2, 2));
				assertEquals(0, at(rgb, 17, 17));
			}
		});
	}

	@Test
	public void queuedDrawsAreShiftedByTheCameraButTheBufferDrawIsNot() throws Exception {
		onPaintThread(new Step() {
			public void run() throws Exception {
				cacheSource();
				TileMap.setCameraOrigin(100, 50);
				Painter.drawRect((byte) 1, 110, 60, 4, 4, true, 20, RED, 0);
				Painter.drawRegion(ID, 130, 60, 0, 0, 4, 2, 20, 0, 0);
				int[] rgb = renderQueue();
				assertEquals(RED, at(rgb, 11, 11));
				assertEquals(0, at(rgb, 111, 61));
				assertEquals(SOURCE[0], at(rgb, 30, 10));
				Image buffer = Image.createImage(240, 320);
				Graphics g = buffer.getGraphics();
				Painter.drawRegion(g, ID, 3, 3, 0, 0, 4, 2, 20, 0);
				assertEquals(SOURCE[0], at(pixels(buffer), 3, 3));
			}
		});
	}

	@Test
	public void regionsMirrorWithTransformsZeroToThreeAndStayInsideTheirBox() throws Exception {
		onPaintThread(new Step() {
			public void run() throws Exception {
				cacheSource();
				TileMap.setCameraOrigin(0, 0);
				// the bottom right 2x2 of the image
				for (int t = 0; t < 4; t++) {
					Painter.drawRegion(ID, 10 + t * 10, 10, 2, 1, 2, 2, 20, t, 0);
				}
				int[] rgb = renderQueue();
				int[][] expected = { { 6, 7, 10, 11 }, { 7, 6, 11, 10 }, { 10, 11, 6, 7 }, { 11, 10, 7, 6 } };
				for (int t = 0; t < 4; t++) {
					int x = 10 + t * 10;
					assertEquals("transform " + t, SOURCE[expected[t][0]], at(rgb, x, 10));
					assertEquals("transform " + t, SOURCE[expected[t][1]], at(rgb, x + 1, 10));
					assertEquals("transform " + t, SOURCE[expected[t][2]], at(rgb, x, 11));
					assertEquals("transform " + t, SOURCE[expected[t][3]], at(rgb, x + 1, 11));
					assertEquals("transform " + t, 0, at(rgb, x - 1, 10));
					assertEquals("transform " + t, 0, at(rgb, x + 2, 10));
					assertEquals("transform " + t, 0, at(rgb, x, 12));
				}
			}
		});
	}

	@Test
	public void aRegionLargerThanItsPlaceholderDrawsWhatThereIsWithEveryTransform() throws Exception {
		onPaintThread(new Step() {
			public void run() throws Exception {
				cacheSource();
				TileMap.setCameraOrigin(0, 0);
				// as the main menu cuts 48x12 rows from image 55, anchored at their bottom left
				for (int t = 0; t < 4; t++) {
					Painter.drawRegion(ID, 10, 20 + t * 20, 0, 0, 48, 12, 36, t, 0);
				}
				int[] rgb = renderQueue();
				// the 4x3 image sits in the corner of the 48x12 box its transform turns it to
				assertEquals(SOURCE[0], at(rgb, 10, 8));
				assertEquals(SOURCE[0], at(rgb, 57, 28));
				assertEquals(SOURCE[0], at(rgb, 10, 59));
				assertEquals(SOURCE[0], at(rgb, 57, 79));
				assertEquals(0, at(rgb, 30, 14));
				// an id with no image gets the 16x16 blank placeholder
				Painter.drawRegion(Image.createImage(240, 320).getGraphics(), 398, 0, 0, 0, 36, 48, 12, 20, 3);
			}
		});
	}

	/** Lets paint run the current scene for n frames on a 240x320 screen; the lit pixels of all frames. */
	static int paintFrames(final int n) throws Exception {
		final int[] lit = new int[1];
		onPaintThread(new Step() {
			public void run() throws Exception {
				for (int i = 0; i < n; i++) {
					Image screen = Image.createImage(240, 320);
					GameCanvas.instance.paint(screen.getGraphics());
					lit[0] += lit(pixels(screen));
				}
			}
		});
		return lit[0];
	}

	static int lit(int[] rgb) {
		int n = 0;
		for (int i = 0; i < rgb.length; i++) {
			n += rgb[i] != 0 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void titleMainMenuFieldAndBattlePaintTheirScreens() throws Exception {
		assertTrue(GameHarness.waitScene(12, 5000));
		GameHarness.key(-7);
		assertTrue(GameHarness.waitScene(20, 3000));
		GameHarness.frames(10);
		GameHarness.key(53);
		assertTrue(GameHarness.waitScene(0, 3000));
		for (int i = 0; i < 100 && GameCanvas.instance.animStep < 40; i++) {
			GameHarness.frames(2);
		}
		// without its art the title shows only its blinking prompt
		assertTrue(paintFrames(3) > 0);
		GameHarness.key(53);
		assertTrue(GameHarness.waitScene(2, 3000));
		assertTrue(paintFrames(3) > 0);
		GameHarness.key(53);
		assertTrue(GameHarness.waitScene(7, 20000));
		assertTrue(paintFrames(3) > 0);
		onPaintThread(new Step() {
			public void run() throws Exception {
				GameCanvas.setScene((byte) 23);
			}
		});
		assertTrue(GameHarness.waitScene(22, 10000));
		assertTrue(paintFrames(30) > 0);
	}
}

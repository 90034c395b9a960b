package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import fensaro.SouthParkVodafone;

/** The canvas's key mapping and the name field's multi-tap input. */
public class InputRulesTest extends GameHarness
{
	static class Recorder implements Screen
	{
		int[] keys;
		int dx = 9, dy = 9;

		public void paint(Graphics g) {}
		public boolean isFinished() { return true; }
		public void onPointer(int x, int y) { dx = x; dy = y; }
		public void onInput(int[] k) { keys = k.clone(); }
		public void start() {}
		public void stop() {}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		startGame();
	}

	private static Recorder frame(Assets canvas, int[] pressed, int[] released)
	{
		Recorder r = (Recorder) canvas.nextScreen;
		r.keys = null;
		// 9 marks that onPointer was not called in this frame.
		r.dx = r.dy = 9;
		for (int k : pressed)
			canvas.keyPressed(k);
		for (int k : released)
			canvas.keyReleased(k);
		canvas.updateInput();
		// Cleared after each frame so its keys do not carry into the next.
		canvas.clearKeys();
		return r;
	}

	@Test
	public void keysMapToBitsAndKeypadAndArrowsToDirections() throws Exception
	{
		// the key list is shared with the game's canvas: holding it keeps the game loop from clearing it
		synchronized (SouthParkVodafone.canvas)
		{
			// A canvas of its own, whose next screen records what it is handed.
			Assets canvas = new Assets();
			canvas.nextScreen = new Recorder();
			int[] codes = { '0', '5', '9', '*', '#', UP, DOWN, -3, -4, SELECT, LEFT_SOFT, RIGHT_SOFT, 'x' };
			// Keypad digit d maps to 16 << d ('0' 16, '5' 512, '9' 8192). '*' and '#' map to bits
			// 14 and 15, the arrows to 1, 2, 4 and 8, select to bit 16, the soft keys to bits 21
			// and 22, and an unknown key to 0.
			int[] bits = { 16, 512, 8192, 16384, 32768, 1, 2, 4, 8, 65536, 2097152, 4194304, 0 };
			for (int i = 0; i < codes.length; i++)
				assertEquals("key " + codes[i], bits[i], frame(canvas, new int[] { codes[i] }, new int[] { codes[i] }).keys[0]);
			// the list holds every key of a frame and ends in 0
			assertArrayEquals(new int[] { 32, 64, 0 }, java.util.Arrays.copyOf(frame(canvas, new int[] { '1', '2' }, new int[0]).keys, 3));

			// keypad 2, 8, 4, 6 and the arrows give a direction; releasing gives none
			int[][] moves = { { '2', 0, -1 }, { '8', 0, 1 }, { '4', -1, 0 }, { '6', 1, 0 }, { -3, -1, 0 }, { DOWN, 0, 1 } };
			for (int[] m : moves)
			{
				Recorder r = frame(canvas, new int[] { m[0] }, new int[0]);
				assertEquals("x of " + m[0], m[1], r.dx);
				assertEquals("y of " + m[0], m[2], r.dy);
				r = frame(canvas, new int[0], new int[] { m[0] });
				assertEquals(0, r.dx);
				assertEquals(0, r.dy);
			}
			// left and right at once cancel out
			Recorder r = frame(canvas, new int[] { -3, -4 }, new int[0]);
			assertEquals(0, r.dx);
			frame(canvas, new int[0], new int[] { -3, -4 });
			// a frame with no direction key reports none
			assertEquals(9, frame(canvas, new int[] { '5' }, new int[] { '5' }).dx);
		}
	}

	private static Widget nameField(byte[] buffer, int maxLength)
	{
		Widget field = new Widget();
		field.initInput(0, buffer, 0, maxLength, 83, 2, 55, 0, 0);
		return field;
	}

	private static String typed(byte[] buffer)
	{
		return new String(buffer, 0, TextRenderer.stringLength(buffer, 0));
	}

	@Test
	public void multiTapCyclesCommitsDeletesAndKeepsToTheWidth() throws Exception
	{
		// the game paints with the same fonts and clip cache: holding the canvas keeps it from painting
		synchronized (SouthParkVodafone.canvas)
		{
			byte[] buffer = new byte[16];
			Widget field = nameField(buffer, 10);
			// key 2 cycles a, b, c, 2 and round again
			String[] cycle = { "a", "b", "c", "2", "a" };
			for (String letter : cycle)
			{
				// 64 is the bit of keypad 2, and 128 that of keypad 3.
				field.handleKey(64);
				assertEquals(letter, typed(buffer));
			}
			// another key commits the pending letter
			field.handleKey(128);
			assertEquals("ad", typed(buffer));
			// a second later the pending letter is committed, so the same key starts a new one
			java.lang.reflect.Field lastTime = Widget.class.getDeclaredField("lastTime");
			lastTime.setAccessible(true);
			// lastTime is moved back past one second so update commits the pending letter.
			lastTime.setLong(field, System.currentTimeMillis() - 1001);
			field.update();
			field.handleKey(128);
			assertEquals("add", typed(buffer));
			// 0 is a space, then 0; delete drops the pending letter, then the one before
			field.handleKey(16);
			assertEquals("add ", typed(buffer));
			field.handleKey(16);
			assertEquals("add0", typed(buffer));
			// 16384 is the '*' key, which deletes.
			field.handleKey(16384);
			assertEquals("add", typed(buffer));
			field.handleKey(16384);
			field.handleKey(16384);
			field.handleKey(16384);
			field.handleKey(16384);
			assertEquals("", typed(buffer));

			// select commits a pending letter first, and only then lets the screen move on
			field.handleKey(512);
			// The first SELECT is taken to commit the 'j' of keypad 5 (bit 512). The second is
			// left to the screen.
			assertTrue(field.handleKey(65536));
			assertFalse(field.handleKey(65536));
			assertEquals("j", typed(buffer));

			// a name stops where it gets too wide for the small font: nine letters
			buffer = new byte[16];
			field = nameField(buffer, 10);
			for (int i = 0; i < 10; i++)
				field.handleKey(i % 2 == 0 ? 64 : 128);
			assertEquals("adadadada", typed(buffer));
			// and at its length only delete is taken
			buffer = new byte[16];
			field = nameField(buffer, 2);
			field.handleKey(64);
			field.handleKey(128);
			// 256 is keypad 4: a new letter at the length is refused.
			assertFalse(field.handleKey(256));
			assertEquals("ad", typed(buffer));
			assertTrue(field.handleKey(16384));
			assertEquals("a", typed(buffer));
		}
	}
}

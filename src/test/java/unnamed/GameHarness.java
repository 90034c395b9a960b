package unnamed;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

import fensaro.SouthParkVodafone;

/**
 * Starts the MIDlet in MicroEmulator's headless device inside the test's JVM (one JVM per test
 * class) and drives it through the canvas with the key codes a phone sends.
 */
public abstract class GameHarness
{
	static final int UP = -1, DOWN = -2, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static MIDlet midlet;

	/** Starts the MIDlet and waits for the language list, past the splash and title. */
	static void startGame() throws Exception
	{
		if (midlet == null)
		{
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "fensaro.SouthParkVodafone" });
			midlet = TextRenderer.getMidlet();
		}
		else
		{
			// A restart in the same host: what a new start would find fresh is dropped first
			Sound.releaseAll();
			Assets.memoryBuffer = null;
			SouthParkVodafone.canvas = null;
			midlet.getClass().getMethod("startApp").invoke(midlet);
		}
		waitFor("the language list", () -> mode() == 3, 10000);
	}

	/** The menu screen's private state. */
	static Object get(Object target, String name) throws Exception
	{
		Class<?> c = target.getClass();
		while (true)
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			}
			catch (NoSuchFieldException e)
			{
				c = c.getSuperclass();
				if (c == null)
					throw e;
			}
		}
	}

	static GameScreen menu()
	{
		return (GameScreen) SouthParkVodafone.canvas.menuScreen;
	}

	static int mode() throws Exception
	{
		return SouthParkVodafone.canvas == null ? -1 : (Integer) get(menu(), "mode");
	}

	static Scene scene() throws Exception
	{
		return (Scene) get(menu(), "scene");
	}

	static String text(int id)
	{
		int offset = GameScreen.textOffset(id);
		return new String(Assets.memoryBuffer, offset, TextRenderer.stringLength(Assets.memoryBuffer, offset));
	}

	/** Presses and releases a key, a frame or two each. */
	static void press(int keyCode) throws Exception
	{
		SouthParkVodafone.canvas.keyPressed(keyCode);
		Thread.sleep(60);
		SouthParkVodafone.canvas.keyReleased(keyCode);
		Thread.sleep(60);
	}

	/** Presses a key until the screen shows the mode wanted. */
	static void pressUntil(int keyCode, int wantedMode) throws Exception
	{
		for (int i = 0; i < 20 && mode() != wantedMode; i++)
			press(keyCode);
		waitFor("mode " + wantedMode, () -> mode() == wantedMode, 3000);
	}

	interface Check
	{
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Check check, long timeoutMs) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!check.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}

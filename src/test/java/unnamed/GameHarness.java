package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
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
			// Record stores are kept in memory, so they last as long as this JVM and are shared by
			// the restarts below.
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "fensaro.SouthParkVodafone" });
			midlet = TextRenderer.getMidlet();
		}
		else
		{
			// A restart in the same host, whose record stores stay: what a new JVM would find
			// fresh is dropped, and MicroEmulator starts a new MIDlet
			if (MIDletBridge.getCurrentMIDlet() == midlet)
				midlet.notifyDestroyed();
			// These statics outlive the ended MIDlet. They are cleared so the new one sets them up
			// again, as on a first start.
			Sound.releaseAll();
			Assets.memoryBuffer = null;
			SouthParkVodafone.canvas = null;
			Field first = TextRenderer.class.getDeclaredField("midlet");
			first.setAccessible(true);
			first.set(null, null);
			Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
			start.setAccessible(true);
			start.invoke(MIDletBridge.getMicroEmulator(), SouthParkVodafone.class, MIDletBridge.getMIDletAccess());
			midlet = TextRenderer.getMidlet();
		}
		waitFor("the language list", () -> mode() == 3, 10000);
		// shown after the menu screen started, the canvas puts up "press a key" first
		Thread.sleep(300);
		while ((Boolean) get(menu(), "resumeKeyPending"))
			press('0');
	}

	/** A field of the object or of its classes above, private ones too. */
	static Object get(Object target, String name) throws Exception
	{
		Class<?> c = target.getClass();
		// Walks up to Object, and rethrows the last NoSuchFieldException once no class declares
		// the name.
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
		// Returns -1 while the canvas is null, as during a restart, so waits keep polling instead
		// of failing.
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
		// The sleeps let the game loop see the press and the release in separate frames.
		Thread.sleep(60);
		SouthParkVodafone.canvas.keyReleased(keyCode);
		Thread.sleep(60);
	}

	/** Presses a key until the screen shows the mode wanted. */
	static void pressUntil(int keyCode, int wantedMode) throws Exception
	{
		// At most 20 presses, then up to 3 s for the mode. waitFor fails the test if it never
		// comes.
		for (int i = 0; i < 20 && mode() != wantedMode; i++)
			press(keyCode);
		waitFor("mode " + wantedMode, () -> mode() == wantedMode, 3000);
	}

	/** From the main menu's first line: practice with the names typed, then the event picked. */
	static void startPractice(int[][] names, int event) throws Exception
	{
		pressUntil(SELECT, 7);
		for (int i = 1; i < names.length; i++)
			press(DOWN);
		pressUntil(SELECT, 8);
		for (int p = 0; p < names.length; p++)
		{
			for (int key : names[p])
				press(key);
			// Select is pressed until the field moves to the next slot or leaves mode 8, at most 5
			// times, since a select may first only commit a pending letter.
			for (int i = 0; i < 5 && mode() == 8 && (Integer) get(menu(), "currentSlot") == p; i++)
				press(SELECT);
		}
		waitFor("the event list", () -> mode() == 10, 2000);
		for (int i = 0; i < event; i++)
			press(DOWN);
		pressUntil(SELECT, 11);
	}

	/** From the main menu: exit, confirmed, and wait for the MIDlet to end. */
	static void exitGame() throws Exception
	{
		// The exit line is the menu's sixth, index 5.
		while (((Widget) get(menu(), "menu")).selectedIndex != 5)
			press(UP);
		pressUntil(SELECT, 2);
		press(SELECT);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
	}

	/** Plays the running event through its keys to its end: well, or without a key. */
	static int playEvent(boolean well) throws Exception
	{
		waitFor("the event", () -> scene() != null, 5000);
		Scene s = scene();
		while (s.state == 0)
			press('5');
		// ResultScene ignores keys before nextStateAt, so hitting starts only once that time has
		// passed.
		waitFor("the play", () -> s.state == 3 && Assets.lastFrameTime >= s.nextStateAt, 6000);
		for (int n = 0; s.state == 3; n++)
		{
			if (well)
				hit(s, n);
			Thread.sleep(15);
		}
		waitFor("the end", () -> s.state == 5, 6000);
		int score = s.getScore();
		press(SELECT);
		waitFor("the menu", () -> scene() == null, 2000);
		return score;
	}

	private static void hit(Scene s, int n) throws Exception
	{
		// The lift takes keys 1 to 5, pressed in turn.
		if (s instanceof HappyScene)
			press('1');
		else if (s instanceof ResultScene)
			press('1' + n % 5);
		else if (s instanceof DanceScene)
		{
			int beat = (Integer) get(s, "currentIndex");
			int[] values = (int[]) get(s, "stepValues"), states = (int[]) get(s, "stepStates");
			// A step is pressed as its digit only when its value is below 10, it is not yet hit
			// and nearestDist is under 4.
			if (beat >= 0 && values[beat] < 10 && states[beat] == 0 && (Integer) get(s, "nearestDist") < 4)
				press('0' + values[beat]);
		}
		else
		{
			int slot = (Integer) get(s, "cursor");
			int[] values = (int[]) get(s, "trackValues"), states = (int[]) get(s, "trackStates");
			if (slot >= 0 && values[slot] < 10 && states[slot] == 0)
				press('0' + values[slot]);
		}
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

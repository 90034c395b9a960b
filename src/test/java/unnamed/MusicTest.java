/*
 * Toggles music from the main menu's fourth line and checks that the theme player's state and the
 * line's label follow it. It then restarts with the flag forced on, to show the saved off setting
 * is loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest extends GameHarness
{
	private static int themeState() throws Exception
	{
		// A new Sound only serves as the target for reading the player slots; the theme's player
		// sits at index themeId.
		Object[] slots = (Object[]) get(new Sound(), "sounds");
		return ((Player) slots[GameScreen.themeId]).getState();
	}

	private static int musicLineText() throws Exception
	{
		// The line's label is read as its text offset: 80 while music is on, 81 while it is off.
		Vector lines = (Vector) get(get(menu(), "menu"), "children");
		return (Integer) get(lines.elementAt(3), "textOffset");
	}

	@Test
	public void musicTogglesTheThemeAndTheSettingIsSaved() throws Exception
	{
		startGame();
		press(SELECT);
		waitFor("the main menu", () -> mode() == 4, 3000);
		assertEquals(Player.STARTED, themeState());
		for (int i = 0; i < 3; i++)
			press(DOWN);
		press(SELECT);
		waitFor("music off", () -> !Sound.enabled, 2000);
		assertTrue(themeState() != Player.STARTED);
		assertEquals(GameScreen.textOffset(81), musicLineText());
		press(SELECT);
		waitFor("music on", () -> Sound.enabled, 2000);
		assertEquals(Player.STARTED, themeState());
		assertEquals(GameScreen.textOffset(80), musicLineText());

		press(SELECT);
		waitFor("music off", () -> !Sound.enabled, 2000);
		exitGame();
		Sound.enabled = true;
		startGame();
		assertFalse(Sound.enabled);
	}
}

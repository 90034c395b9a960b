/*
 * Picks the fifth language and checks its texts. It then restarts with the static language reset
 * to 0, to show the saved choice comes back and is preselected in the list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest extends GameHarness
{
	@Test
	public void theLanguagePickedSetsTheTextsAndIsSaved() throws Exception
	{
		startGame();
		for (int i = 0; i < 4; i++)
			press(DOWN);
		press(SELECT);
		waitFor("the main menu", () -> mode() == 4, 3000);
		assertEquals(4, GameScreen.language);
		assertEquals("Training", text(78));
		assertEquals("Deutsch", text(4));

		exitGame();
		GameScreen.language = 0;
		startGame();
		assertEquals(4, GameScreen.language);
		assertEquals(4, ((Widget) get(menu(), "menu")).selectedIndex);
		assertEquals("Beenden", text(75));
	}
}

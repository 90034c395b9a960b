package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameHarness
{
	@Test
	public void startsThroughSplashAndTitleToTheLanguageListThenTheMainMenu() throws Exception
	{
		startGame();
		assertEquals("English", text(0));
		press(SELECT);
		waitFor("the main menu", () -> mode() == 4, 3000);
		assertEquals("Practice", text(78));
	}
}

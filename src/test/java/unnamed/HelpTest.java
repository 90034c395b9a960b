/*
 * Walks the help screens: the instructions page (mode 19) scrolls line by line, each event's
 * description reads alone again afterwards, and the about page (mode 20) shows text 50.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class HelpTest extends GameHarness
{
	/**
	 * Takes the last of the root widget's children, which the checks below read as the scrolling
	 * instructions and as the about text.
	 */
	private Widget lastChild() throws Exception
	{
		Vector children = (Vector) get(get(menu(), "root"), "children");
		return (Widget) children.lastElement();
	}

	@Test
	public void instructionsScrollThroughAllFourEventsAndAboutShows() throws Exception
	{
		startGame();
		press(SELECT);
		waitFor("the main menu", () -> mode() == 4, 3000);
		for (int i = 0; i < 4; i++)
			press(DOWN);
		pressUntil(SELECT, 18);
		pressUntil(SELECT, 19);
		// the opening reads on through every event's description
		String instructions = text(141);
		assertTrue(instructions, instructions.startsWith("How to play:\nRun to the flag") && instructions.endsWith(text(152)));
		Widget scroll = lastChild();
		press(DOWN);
		press(DOWN);
		// Two DOWNs scroll two lines, and one UP scrolls back one.
		assertEquals(2, get(scroll, "firstLine"));
		press(UP);
		assertEquals(1, get(scroll, "firstLine"));

		pressUntil(RIGHT_SOFT, 18);
		// each description reads alone again
		assertEquals("Dance to the beat.\n" + text(146), text(145));
		press(DOWN);
		pressUntil(SELECT, 20);
		assertEquals(GameScreen.textOffset(50), get(lastChild(), "textOffset"));
		pressUntil(RIGHT_SOFT, 18);
	}
}

/*
 * Plays each of the four practice events to its end with one player, named by key 2. It checks
 * that the score the scene reports matches the first slot of the results table. play drives the
 * menus through the harness, and only event 2 stops at the value picker (mode 13).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each event played to its end in practice by one player: its result is the score. */
public class EventsTest extends GameHarness
{
	private int[] play(int event, int pickerSteps) throws Exception
	{
		startGame();
		press(SELECT);
		startPractice(new int[][] { { '2' } }, event);
		pressUntil(SELECT, 12);
		// Each UP on the picker adds one to the starting 50, so five presses pick 55, which
		// liftScoresTheValuePicked expects.
		if (event == 2)
		{
			pressUntil(SELECT, 13);
			for (int i = 0; i < pickerSteps; i++)
				press(UP);
		}
		press(SELECT);
		int score = playEvent(true);
		waitFor("the results", () -> mode() == 14 || mode() == 15, 3000);
		return new int[] { score, ((int[]) get(menu(), "scores"))[0] };
	}

	@Test
	public void hillRunScoresItsTime() throws Exception
	{
		int[] result = play(0, 0);
		assertTrue("a run of " + result[0] + " ms", result[0] > 5000 && result[0] < 40000);
		// A time score in milliseconds is a whole number of tenths of a second.
		assertEquals(0, result[0] % 100);
		assertEquals(result[0], result[1]);
	}

	@Test
	public void danceScoresItsPoints() throws Exception
	{
		int[] result = play(1, 0);
		assertTrue("points " + result[0], result[0] > 500);
		assertEquals(result[0], result[1]);
	}

	@Test
	public void liftScoresTheValuePicked() throws Exception
	{
		int[] result = play(2, 5);
		assertEquals(55, result[0]);
		assertEquals(55, result[1]);
	}

	@Test
	public void roadRaceScoresItsTime() throws Exception
	{
		int[] result = play(3, 0);
		assertTrue("a race of " + result[0] + " ms", result[0] > 10000 && result[0] < 90000);
		assertEquals(result[0], result[1]);
	}
}

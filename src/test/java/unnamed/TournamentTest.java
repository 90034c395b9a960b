/*
 * Drives a whole tournament with the keys a player would press, recording each mode passed until
 * mode 21. One restart midway checks that a saved qualifying result resumes at the final. The gold
 * count must then match the short saved in the memory buffer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;

import org.junit.Test;

public class TournamentTest extends GameHarness
{
	private static int stage() throws Exception
	{
		return (Integer) get(menu(), "stage");
	}

	/**
	 * Expects the language list after startGame: SELECT reaches the main menu, then DOWN picks its
	 * second entry.
	 */
	private static void startTournament() throws Exception
	{
		press(SELECT);
		waitFor("the main menu", () -> mode() == 4, 3000);
		press(DOWN);
		press(SELECT);
	}

	@Test
	public void allFourEventsWithQualifyingFinalsMedalsAndRankingAreSavedAndContinued() throws Exception
	{
		startGame();
		startTournament();
		waitFor("the number of players", () -> mode() == 7, 3000);
		pressUntil(SELECT, 8);
		press('2');
		pressUntil(SELECT, 11);

		BitSet seen = new BitSet();
		boolean restarted = false;
		while (mode() != 21)
		{
			int mode = mode();
			seen.set(mode);
			if (mode == 13)
			{
				// the heaviest weight for the lift
				for (int i = 0; i < 10; i++)
					press(UP);
				press(SELECT);
			}
			else
				press(SELECT);
			if (scene() != null)
				playEvent(true);
			// The flag limits this to one restart, so later events reaching mode 15 in stage 1 run
			// on uninterrupted.
			if (!restarted && mode() == 15 && stage() == 1)
			{
				// the qualifying result is saved: a restart continues with the final
				waitFor("the save", () -> (Integer) get(menu(), "saveStep") == 0, 3000);
				startGame();
				startTournament();
				pressUntil(SELECT, 6);
				assertEquals(0, ((Widget) get(menu(), "menu")).selectedIndex);
				pressUntil(SELECT, 12);
				assertEquals(0, get(menu(), "sequenceIndex"));
				assertEquals(2, stage());
				restarted = true;
			}
		}
		// qualifying and finals, the standings, the player's medals and the final ranking
		assertTrue(restarted);
		assertTrue(seen.get(15) && seen.get(16) && seen.get(17));
		int medals = ((int[]) get(menu(), "medals"))[0];
		// Golds sit in the high 16 bits: 0x30002 gives 3.
		assertTrue("golds " + (medals >> 16), (medals >> 16) >= 3);
		int record = GameScreen.textOffset(39);
		assertEquals(medals >> 16, TextRenderer.readShortAt(Assets.memoryBuffer, record));
		assertEquals('a', Assets.memoryBuffer[record + 4]);
		pressUntil(SELECT, 4);
	}
}

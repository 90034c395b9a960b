/*
 * Two players take the lift in turn. The first lifts at the default value 50 and beats the stored
 * record, and the second presses nothing and scores 0. The new record is then checked both in the
 * text buffer and in the saved record.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PracticeTest extends GameHarness
{
	@Test
	public void twoPlayersLiftInTurnAndTheNewRecordIsSaved() throws Exception
	{
		startGame();
		// Multi-tap names: keys 2 then 3 give "ad", and key 4 gives "g".
		startPractice(new int[][] { { '2', '3' }, { '4' } }, 2);
		assertEquals("ad", text(13));
		assertEquals("g", text(14));
		pressUntil(SELECT, 12);
		pressUntil(SELECT, 13);
		press(SELECT);
		assertEquals(50, playEvent(true));
		// above the record of 48: the record screen, then the results
		waitFor("the new record", () -> mode() == 14, 3000);
		assertEquals(50, TextRenderer.readShortAt(Assets.memoryBuffer, GameScreen.textOffset(42)));
		assertEquals("ad", new String(Assets.memoryBuffer, GameScreen.textOffset(42) + 2, 2));
		pressUntil(SELECT, 15);
		pressUntil(SELECT, 12);
		pressUntil(SELECT, 13);
		press(SELECT);
		assertEquals(0, playEvent(false));
		waitFor("the results", () -> mode() == 15, 3000);
		int[] scores = (int[]) get(menu(), "scores");
		assertEquals(50, scores[0]);
		assertEquals(0, scores[1]);

		// the record store holds the record: event 2's bytes are every fourth after the medal record
		RecordStore store = RecordStore.openRecordStore("SouthParkVodaphone", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		// 0 and 50 are the score 50 with its high byte first, followed by the two name letters.
		assertArrayEquals(new byte[] { 0, 50, 'a', 'd' }, new byte[] { saved[19], saved[23], saved[27], saved[31] });
	}
}

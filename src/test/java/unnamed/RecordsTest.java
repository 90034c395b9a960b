/*
 * Sets a lift record and restarts in the same host. It checks that the score, the holder's name
 * and the medal bytes load back unchanged, and that the screen at mode 5 writes the score as text
 * 21.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class RecordsTest extends GameHarness
{
	@Test
	public void recordsAreKeptAcrossRestarts() throws Exception
	{
		startGame();
		press(SELECT);
		// Three taps of key 5 make the one-letter name "l".
		startPractice(new int[][] { { '5', '5', '5' } }, 2);
		pressUntil(SELECT, 12);
		pressUntil(SELECT, 13);
		// One UP raises the picked value from 50 to 51.
		press(UP);
		press(SELECT);
		assertEquals(51, playEvent(true));
		waitFor("the new record", () -> mode() == 14, 3000);
		// Waiting for saveStep to return to 0 lets the save finish before the restart reads it.
		waitFor("the save", () -> (Integer) get(menu(), "saveStep") == 0, 3000);
		int medals = GameScreen.textOffset(39);
		byte[] medalRecord = Arrays.copyOfRange(Assets.memoryBuffer, medals, medals + 14);

		startGame();
		int lift = GameScreen.textOffset(42);
		assertEquals(51, TextRenderer.readShortAt(Assets.memoryBuffer, lift));
		assertEquals("l", new String(Assets.memoryBuffer, lift + 2, 2).trim());
		assertArrayEquals(medalRecord, Arrays.copyOfRange(Assets.memoryBuffer, medals, medals + 14));
		// the other events keep their starting records
		assertEquals(5300, TextRenderer.readShortAt(Assets.memoryBuffer, GameScreen.textOffset(40)));
		press(SELECT);
		waitFor("the main menu", () -> mode() == 4, 3000);
		press(DOWN);
		press(DOWN);
		pressUntil(SELECT, 5);
		assertEquals("51", text(21));
	}
}

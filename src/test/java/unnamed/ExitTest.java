/*
 * Opens the exit prompt from the main menu and declines it back to the menu, then exits for real.
 * It checks that the save left record 1 at 238 bytes and that the emulator no longer runs this
 * MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness
{
	@Test
	public void exitIsConfirmedSavesAndEndsTheMidlet() throws Exception
	{
		startGame();
		press(SELECT);
		waitFor("the main menu", () -> mode() == 4, 3000);
		press(UP);
		pressUntil(SELECT, 2);
		// no: back to the menu
		pressUntil(RIGHT_SOFT, 4);
		exitGame();
		RecordStore store = RecordStore.openRecordStore("SouthParkVodaphone", false);
		assertEquals(238, store.getRecordSize(1));
		store.closeRecordStore();
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}

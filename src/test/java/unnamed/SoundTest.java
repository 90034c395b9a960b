package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Sound's slots: loaded by key, played by key, stopped, released and loaded anew. */
public class SoundTest
{
	/**
	 * Returns the Player in the given slot of Sound's "sounds" array, read through
	 * GameHarness.get; the id is the index register returned.
	 */
	private static Player slot(int id) throws Exception
	{
		return (Player) ((Object[]) GameHarness.get(new Sound(), "sounds"))[id];
	}

	@Test
	public void slotsLoadPlayStopAndRelease() throws Exception
	{
		Sound.init(2);
		assertEquals(0, Sound.register("/Happy", 0, 1, true));
		assertEquals(1, Sound.register("/Sad", 0, 1, true));
		// no slot left, and only type 0 loads
		assertEquals(-1, Sound.register("/Go", 0, 1, true));
		// With three slots "/Go" is still refused, so that -1 is not caused by the slot count
		// alone.
		Sound.init(3);
		assertEquals(-1, Sound.register("/Go", 0, 1, true));

		assertTrue(Sound.playKey("/Sad"));
		assertEquals(Player.STARTED, slot(1).getState());
		assertTrue(Sound.wasPlayed);
		assertFalse(Sound.playKey("/Go"));
		// another sound stops the one playing
		assertTrue(Sound.playKey("/Happy"));
		assertTrue(slot(1).getState() != Player.STARTED);
		assertTrue(Sound.stopCurrent(0));
		assertTrue(slot(0).getState() != Player.STARTED);
		assertFalse(Sound.wasPlayed);
		// disabled, nothing plays
		Sound.enabled = false;
		assertFalse(Sound.playKey("/Happy"));
		Sound.enabled = true;

		assertTrue(Sound.playKey("/Sad"));
		// Kept before releaseAll so its state can be checked once the slots are released.
		Player sad = slot(1);
		Sound.releaseAll();
		assertEquals(Player.CLOSED, sad.getState());
		// a new group after a release, while the last one had played
		Sound.init(1);
		assertEquals(0, Sound.register("/Theme", 0, 1, true));
		assertTrue(Sound.play(0, 1));
		// The same call with 1 fails the second time, while 0 still plays.
		assertFalse(Sound.play(0, 1));
		assertTrue(Sound.play(0, 0));
		Sound.releaseAll();

		// an effect played over the music: stopping stops both
		Sound.init(1);
		assertEquals(0, Sound.register("/Theme", 0, -1, true));
		assertTrue(Sound.play(0, 0));
		// playOnce accepts a key that register refused and still returns true.
		assertTrue(Sound.playOnce("/Go"));
		assertTrue(Sound.stopCurrent(0));
		assertTrue(slot(0).getState() != Player.STARTED);
		Sound.releaseAll();
	}
}

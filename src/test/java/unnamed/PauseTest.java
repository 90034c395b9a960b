package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import fensaro.SouthParkVodafone;

public class PauseTest extends GameHarness
{
	@Test
	public void softKeysAndThePhonePauseAndResumeTheEventAndQuitItAfterConfirming() throws Exception
	{
		startGame();
		press(SELECT);
		startPractice(new int[][] { { '2' } }, 2);
		pressUntil(SELECT, 12);
		pressUntil(SELECT, 13);
		press(SELECT);
		waitFor("the event", () -> scene() != null, 5000);
		Scene s = scene();
		press('5');
		waitFor("the countdown", () -> s.state >= 1, 2000);

		// the left soft key pauses and resumes where it was
		press(LEFT_SOFT);
		assertTrue(s.paused);
		int state = s.state;
		press(LEFT_SOFT);
		assertFalse(s.paused);
		assertEquals(state, s.state);

		// the phone hides the canvas: suspended and paused; shown again, a key resumes the countdown
		SouthParkVodafone.canvas.hideNotify();
		assertTrue(s.paused);
		// Hidden, the canvas holds flags 2 | 64. Shown again, it holds only 1.
		assertEquals(2 | 64, get(SouthParkVodafone.canvas, "stateFlags"));
		SouthParkVodafone.canvas.showNotify();
		assertEquals(1, get(SouthParkVodafone.canvas, "stateFlags"));
		press(LEFT_SOFT);
		assertFalse(s.paused);
		assertEquals(1, s.state);

		// the phone pauses the MIDlet: the scene stands still until it starts again
		midlet.getClass().getMethod("pauseApp").invoke(midlet);
		int time = s.stateTime;
		Thread.sleep(300);
		// stateTime stands still while the MIDlet is paused, although 300 ms pass.
		assertEquals(time, s.stateTime);
		midlet.getClass().getMethod("startApp").invoke(midlet);
		waitFor("the scene to go on", () -> s.stateTime > time, 2000);

		// quit: asked, declined, asked again and confirmed
		press(LEFT_SOFT);
		// RIGHT_SOFT while paused asks to quit, and pressed again it declines and leaves the scene
		// paused. LEFT_SOFT at the prompt confirms.
		press(RIGHT_SOFT);
		assertTrue(s.quitPrompt);
		press(RIGHT_SOFT);
		assertFalse(s.quitPrompt);
		assertTrue(s.paused);
		press(RIGHT_SOFT);
		press(LEFT_SOFT);
		waitFor("the main menu", () -> mode() == 4 && scene() == null, 3000);
	}
}

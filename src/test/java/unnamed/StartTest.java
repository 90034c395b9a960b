package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import fensaro.SouthParkVodafone;

public class StartTest extends GameHarness
{
	/** Paints the canvas as the phone would and counts the pixels of font 0's colour. */
	private static int textPixels()
	{
		Image screen = Image.createImage(Assets.getScreenWidth(), Assets.getScreenHeight());
		SouthParkVodafone.canvas.paint(screen.getGraphics());
		int[] pixels = new int[screen.getWidth() * screen.getHeight()];
		screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		int count = 0;
		for (int p : pixels)
			if ((p & 0xffffff) == 0xffffff)
				count++;
		return count;
	}

	@Test
	public void startsThroughSplashAndTitleToTheLanguageListThenTheMainMenu() throws Exception
	{
		startGame();
		assertEquals("English", text(0));
		// five names in blocks of font 0, 12 pixels high
		assertTrue(textPixels() > 5 * 12 * 30);
		press(SELECT);
		waitFor("the main menu", () -> mode() == 4, 3000);
		assertEquals("Practice", text(78));
		// Six entries: more than 2160 pixels.
		assertTrue(textPixels() > 6 * 12 * 30);
	}
}

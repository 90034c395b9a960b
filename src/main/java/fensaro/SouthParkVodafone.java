package fensaro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Assets;
import unnamed.GameScreen;
import unnamed.TextRenderer;

/**
 * Only the first startApp builds the canvas, menu screen and thread. Later calls resume the
 * canvas, and pauseApp suspends it.
 */
public class SouthParkVodafone extends MIDlet
{
	/**
	 * Static so it survives pause and resume; pauseApp uses it without a null check.
	 */
	public static Assets canvas;

	/**
	 * Constructor
	 */
	public SouthParkVodafone()
	{
		// Register this MIDlet with TextRenderer
		TextRenderer.setMidlet(this);
	}

	/**
	 * Start the application
	 */
    public final void startApp()
    {
		// If Canvas has not been created
		if (canvas == null)
		{
			// Create new Canvas
			canvas = new Assets();

			// Set Menu Screen
			canvas.menuScreen = new GameScreen();

			// Set Display to use created Canvas
			Display.getDisplay(this).setCurrent(canvas);

			// Start application Thread
			(new Thread(canvas)).start();
		}
		// Application restarted, notify Canvas of return (resume)
		else
			canvas.setSuspended(false, true);
    }

    /**
	 * Destroy the application
	 */
    public final void destroyApp(boolean unconditional) { }

    /**
	 * Pause the application
	 */
    public final void pauseApp()
    {
		// Notify Canvas of pause (suspend)
		canvas.setSuspended(true, true);
    }
}

package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Interface for game screens
 */
public interface Screen
{
	/**
	 * Render a screen
	 * 
	 * @param g The Graphics object used for rendering
	 */
	void paint(Graphics g);
	
	/**
	 * Step a Screen by one frame
	 * 
	 * @return <code>false</code> once the application is to end
	 */
	boolean isFinished();
	
	/**
	 * Notify a Screen of pointer events (touchscreen)
	 * @param x The x position
	 * @param y The y position
	 */
	void onPointer(int x, int y);
	
	/**
	 * Notify a Screen of input
	 * @param keysPressed  The length of time each key has been pressed
	 */
	void onInput(int[] keysPressed);
	
	
	/**
	 * Start a Screen
	 */
	void start();
	
	/**
	 * Stop a Screen
	 */
	void stop();
}

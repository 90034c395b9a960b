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
	 * Determine if a Screen has finished and should switch to the next
	 * 
	 * @return <code>true</code> if finished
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

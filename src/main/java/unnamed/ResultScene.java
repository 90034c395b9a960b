package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The lifting level. The value picked before the event is the load: each press
 * of keypad 1 to 5 raises it, and the load pulls it back down every frame.
 * Reaching the top before the time runs out scores the value picked.
 */
public class ResultScene extends Scene
{
	// Lift gained per key press, the top of the lift (both in thousandths of
	// the way up) and the time limit (milliseconds)
	private static final int PRESS_LIFT = 40, TOP = 1000, TIME_LIMIT = 10000;
	
	// The load, the lift height and the remainder of the pull below 1000
	private int value, lift = 0, pullRemainder = 0;
	
	// Time left (milliseconds)
	private int timeLeft = TIME_LIMIT;
	
	// Scene sprites: the stand, the lifter and the pieces at both sides
	private Sprite stand = GameScreen.getSprite(29), lifter = GameScreen.getSprite(31);
	/**
	 * Filled in the constructor from sprite 30 and sprites 32 to 38, since sprite 31 is the
	 * lifter.
	 */
	private Sprite[] pieces = new Sprite[8];
	
	// Set the level ids, there are no ready or go tracks
	public final void init()
	{
		levelId = 148;
		levelIdAlt = 149;
	}
	
	public ResultScene(int value)
	{
		this.value = value;
		
		// Sprites 30 and 32 to 38 go to the sides
		for (int i = 0; i < pieces.length; i++)
			pieces[i] = GameScreen.getSprite(i == 0 ? 30 : 31 + i);
		
		setState(0);
	}
	
	public final void onPause() {}
	
	/**
	 * Paints the lifting level
	 * 
	 * @param g The current {@link Graphics} object
	 */
	public final void paintScene(Graphics g)
	{
		int floorY = screenHeight - 20;
		
		// Draw the hall and the floor
		g.setColor(96, 72, 48);
		g.fillRect(0, 0, screenWidth, floorY);
		g.setColor(48, 32, 16);
		g.fillRect(0, floorY, screenWidth, screenHeight - floorY);
		
		// Draw the stand in the middle
		stand.setPosition((screenWidth - stand.width) / 2, floorY - stand.height);
		stand.paintSprite(g);
		
		// Stack the pieces up from the floor, even ones at the left, odd ones at the right
		int leftY = floorY, rightY = floorY;
		
		for (int i = 0; i < pieces.length; i++)
		{
			if (i % 2 == 0)
			{
				leftY -= pieces[i].height;
				pieces[i].setPosition(1, leftY);
			}
			else
			{
				rightY -= pieces[i].height;
				pieces[i].setPosition(screenWidth - pieces[i].width - 1, rightY);
			}
			pieces[i].paintSprite(g);
		}
		
		// Draw the lifter at the lift's height, from the floor to the top of the stand
		if (!super.paused)
		{
			int bottomY = floorY - lifter.height;
			// At lift 0 the lifter stands on the floor, and at 1000 its top is level with the top
			// of the stand. Heights in between are proportional.
			lifter.setPosition((screenWidth - lifter.width) / 2, bottomY - (bottomY - stand.y) * lift / TOP);
			lifter.paintSprite(g);
		}
		
		// Draw the time left at the left and the load at the right
		if (state == 3 || state == 4 || state == 5)
		{
			int timeText = GameScreen.textOffset(27), valueText = GameScreen.textOffset(46);
			GameScreen.writeTime(Assets.memoryBuffer, timeText, timeLeft);
			
			TextRenderer.selectFont(0);
			int width = TextRenderer.stringWidth(Assets.memoryBuffer, valueText);
			TextRenderer.drawString(g, Assets.memoryBuffer, timeText, 5, 1, 0, 20);
			TextRenderer.drawString(g, Assets.memoryBuffer, valueText, screenWidth - width - 5, 1, 0, 20);
		}
	}
	
	/**
	 * Notifies the scene of state changes and sets the menu text for the new state
	 */
	public final void onStateChanged()
	{
		int stringID = -1;
		
		// Both items are cleared first, so a state that picks no text shows none.
		menuItems[0] = menuItems[1] = null;
		
		// State 3 gets text only until its delay is over, so the line stays empty during play.
		if (state == 0)
			stringID = 128;
		else if (state == 1)
			stringID = 129;
		else if (state == 2)
			stringID = 130;
		else if (state == 3 && stateTime < stateDelay)
			stringID = 131;
		else if (state == 4)
			stringID = 132;
		else if (state == 5)
			stringID = 127;
		
		if (stringID != -1)
		{
			menuItems[0] = new Widget();
			menuItems[0].initTextAt(stringID, 0, -1, -1, screenWidth, false);
		}
	}
	
	public final void updateMenu() {}
	
	/**
	 * Each press of keypad 1 to 5 raises the lift, once the clock runs
	 * 
	 * @param keyCode The key pressed
	 */
	public final void handleKey(int keyCode)
	{
		// Keys before nextStateAt are ignored, so presses during the countdown add no lift.
		if (Assets.lastFrameTime < nextStateAt)
			return;
		
		for (int i = 1; i <= 5; i++)
			if (keyCode == Scene.keyMasks[i])
				lift += PRESS_LIFT;
	}
	
	/**
	 * The load pulls the lift down, growing with the value picked: at 60 it
	 * takes 120 thousandths a second
	 */
	public final void updateGame()
	{
		// The remainder carries over so short frames lose no pull. At value 55 with 40 ms frames,
		// 4400 takes 4 off and keeps 400, and the next frame's 4800 takes 4 and keeps 800.
		int pull = 2 * value * Assets.frameDelta + pullRemainder;
		lift -= pull / 1000;
		pullRemainder = pull % 1000;
		
		// Kept at 0 so presses always count up from the floor.
		if (lift < 0)
			lift = 0;
		
		timeLeft -= Assets.frameDelta;
		
		// The top is checked before the time, so reaching it on the frame the time runs out still
		// scores.
		if (lift >= TOP)
		{
			lift = TOP;
			setState(4);
			GameScreen.playSound("/Happy");
		}
		else if (timeLeft <= 0)
		{
			timeLeft = 0;
			setState(4);
			GameScreen.playSound("/Sad");
		}
	}
	
	/**
	 * Switches to state 5 once the current state has lasted more than 2000 ms
	 */
	public final void updateFade()
	{
		if (stateTime > 2000)
			setState(5);
	}
	
	/**
	 * The value picked when it was lifted, else 0
	 * @return final score
	 */
	public final int getScore()
	{
		// Only a lift that reached the top scores. updateGame clamps it to TOP once it gets there.
		return lift >= TOP ? value : 0;
	}
}

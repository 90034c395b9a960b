package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The happy level. Obstacles are never destroyed, only repositioned once they
 * scroll off screen, so everything is loaded in the constructor.
 */
public class HappyScene extends Scene
{
	// Range of the speed divisor used for the obstacle parallax
	private int minDivisor = 2, maxDivisor = 20;
	
	// Scene sprites
	private Sprite tile, coin, runner, ground, cloud, splash, flag, obstacles[];
	
	// Obstacle x, y, speed divisor and movement remainder, and the splash
	// animation data
	private int[][] obstaclePos, splashes;
	
	// Draw order of the obstacles, sorted by their bottom edge
	private int[] obstacleOrder;
	
	// The scroll position and current speed, remainders are kept from the
	// divisions by 1000 (speed is pixels travelled per second)
	private int scrollX = 0, speed = 60, speedRemainder = 0;
	private int scrollRemainder = 0;
	
	// Elapsed level time (milliseconds)
	private int elapsedMs = 0;
	
	// The tile types and their collected states
	private int[] tileTypes = new int[100], tileState = new int[100];
	/**
	 * Scroll position where the current jump began; 0 means no jump.
	 */
	private int jumpStartX;
	
	// Y-position where the sky ends and y-position of the tile row
	private int skyBottom, tileRowY;
	
	// Set the level ids and track indices
	public final void init() 
	{
		levelId = 142;
		levelIdAlt = 143;
		readyTrackIndex = GameScreen.readySetId;
		nextTrackIndex = GameScreen.goId;
	}
	
	public HappyScene()
	{
		tile = GameScreen.getSprite(21);
		coin = GameScreen.getSprite(20);
		runner = GameScreen.getSprite(23);
		ground = GameScreen.getSprite(27);
		cloud = GameScreen.getSprite(16);
		splash = GameScreen.getSprite(28);
		flag = GameScreen.getSprite(22);
		
		obstacles = new Sprite[3];
		obstacles[0] = GameScreen.getSprite(24);
		obstacles[1] = GameScreen.getSprite(25);
		obstacles[2] = GameScreen.getSprite(26);
		
		int count = 0;
		
		// Tiles repeat every five as 1,1,1,2,10, so coins fall on indices 4, 9, 14 and so on.
		for (int i = 0; i < tileTypes.length; i++)
		{
			if (count < 4)
			{
				// Add empty spaces
				tileTypes[i] = 1;
				count++;
			}
			else
			{
				tileTypes[i] = 10; //coin
				count = 0;
				tileTypes[i - 1] = 2;
			}
			tileState[i] = 0; // init states
		}
		
		// Sky height is a quarter of the screen, e.g. 52 for a 208 pixel screen.
		skyBottom = screenHeight / 4;
		tileRowY = ((3 * screenHeight / 5) + tile.height / 2);
		
		// Add finish tile
		tileTypes[tileTypes.length - 2] = 1;
		// Tile 99 would be a coin and becomes the finish; tile 98 loses its type 2.
		tileTypes[tileTypes.length - 1] = 11; // finish
		
		// Add obstacles to scene
		obstaclePos = new int[9][4];
		// Nine obstacles, three per sprite; obstacle i uses sprite i / 3.
		obstacleOrder = new int[9];
		
		// Set order to 0-8, placing an obstacle changes the order
		for (int i = 0; i < 9; i++)
		{
			obstacleOrder[i] = i;
			obstaclePos[i][1] = i;
		}
		
		// Place obstacles for the first time
		for (int i = 0; i < 9 ; i++)
			placeObstacle(i, true);
		
		splashes = new int[4][5];
		
		initSplashes();
		
		// Set state to running
		setState(0);
	}
	
	private final void initSplashes()
	{
		// Reset all values to sentinel value
		for (int i = 0; i < 4; i++)
		{
			splashes[i][0] = TextRenderer.random.nextInt();
			splashes[i][0] = Math.abs(splashes[i][0] % 4);
			splashes[i][1] = -1000;
			splashes[i][2] = splashes[i][3] = 0;
			splashes[i][4] = -1000;
		}
	}
	
	/**
	 * Splash motion follows the wall clock, which keeps running while paused, so splashes are
	 * hidden rather than resumed.
	 */
	public final void onPause()
	{
		// Reset splash icons to hide
		initSplashes();
	}
	
	/**
	 * Places/repositions an obstacle
	 * 
	 * @param obstacleID The obstacle index to place
	 * @param init <code>true</code> if this obstacle has not been placed yet
	 */
	private final void placeObstacle(int obstacleID, boolean init)
	{
		// Place the obstacle
		if (init)
			obstaclePos[obstacleID][0] = Math.abs(TextRenderer.random.nextInt() % (screenWidth + obstacles[(obstacleID / 3)].width)) - obstacles[(obstacleID / 3)].width;
		else
			obstaclePos[obstacleID][0] = Math.abs(TextRenderer.random.nextInt() % (screenWidth / 4)) + screenWidth;
		
		// Determine y-position from a positive random number
		int pos = Math.abs(TextRenderer.random.nextInt() & Short.MAX_VALUE);
		
		// Must be at least 1 or the modulo and division below fail. For example tileRowY 134 and
		// skyBottom 52 give 54.
		int maxDistance = (tileRowY - skyBottom) * 2 / 3;
		
		// Square the random value to spread obstacles unevenly over the depth range
		pos = pos * pos % maxDistance;
		
		// pos * pos stays below 2^31 because pos is at most 32767. Bottom edges land from
		// skyBottom + 5 to skyBottom + 4 + maxDistance.
		obstaclePos[obstacleID][1] = pos + skyBottom - obstacles[(obstacleID / 3)].height + 5;
		
		// Lower (nearer) obstacles get a smaller speed divisor, so they move faster
		int factor = (maxDivisor - minDivisor) * 10000 / maxDistance;
		// Scaled by 10000 to keep integer precision. With maxDistance 54, factor is 3333 and the
		// divisor runs from 19 at pos 0 down to 2 at pos 53.
		obstaclePos[obstacleID][2] = factor * (maxDistance - pos) / 10000 + minDivisor;
		obstaclePos[obstacleID][3] = 0;
		
		// Re-position the obstacle in the draw order, which is sorted by bottom edge
		int oldPosition = -1;
		
		// Find current position
		for (int i = 0; i < 9; i++)
		{
			// obstacleOrder holds 0 to 8 once each, so this always finds the obstacle.
			if (obstacleOrder[i] == obstacleID)
			{
				oldPosition = i;
				break;
			}
		}
		
		// Shift elements to the left
		for (int i = oldPosition; i < 8; i++)
			obstacleOrder[i] = obstacleOrder[i + 1];
		
		// Calculate bottom edge of obstacle
		oldPosition = -1;
		int obstaclePosY = obstaclePos[obstacleID][1] + obstacles[(obstacleID / 3)].height;
		
		// Linear search to find new position
		for (int i = 0; i < 7; i++)
		{
			// Slots 0 to 7 stay sorted by bottom edge, so a gap between neighbours or one of the
			// ends always fits.
			if (obstaclePos[obstacleOrder[i]][1] +
				obstacles[(obstacleOrder[i] / 3)].height <= obstaclePosY &&
				obstaclePos[obstacleOrder[i + 1]][1] +
				obstacles[(obstacleOrder[i + 1] / 3)].height >= obstaclePosY)
			{
				// Position found (insert after i)
				oldPosition = i + 1;
				break;
			}
		}
		
		// If position can't be found, check both ends
		if (oldPosition == -1)
		{
			// Insert at the start
			if (obstaclePos[obstacleOrder[0]][1] +
				obstacles[obstacleOrder[0] / 3].height >= obstaclePosY)
				oldPosition = 0;
			// Insert at the end
			else if (obstaclePos[obstacleOrder[7]][1] + obstacles[obstacleOrder[7] / 3].height <= obstaclePosY)
				oldPosition = 8;
		}
		
		// Shift elements to the right
		for (int i = 8; i > oldPosition; i--)
			obstacleOrder[i] = obstacleOrder[i - 1];
		
		// Set order
		obstacleOrder[oldPosition] = obstacleID;
	}
	
	/**
	 * Paints the happy level
	 * 
	 * @param g The current {@link Graphics} object
	 */
	public final void paintScene(Graphics g)
	{
		// Draw background (sky)
		drawSky(g);
		
		// Draw obstacles
		drawObstacles(g);
		
		// Draw ground tiles
		drawTiles(g);
		
		// Draw runner
		if (!super.paused)
			drawRunner(g);
		
		// Draw timer
		drawTimer(g);
	}
	
	/**
	 * Draws the sky, ground, and scrolling ground (distance)
	 * @param g The current Graphics object
	 */
	private final void drawSky(Graphics g)
	{
		// Draw background sky
		g.setColor(69, 177, 233);
		g.fillRect(0, 0, screenWidth, skyBottom);
		
		// Draw ground
		g.setColor(33, 153, 53);
		g.fillRect(0, skyBottom, screenWidth, screenHeight - skyBottom);
		
		// Draw distance (scrolling ground)
		int offsetX = -((scrollX / 100) % ground.width);
		
		while (offsetX < screenWidth)
		{
			// Draw ground tile
			ground.setPosition(offsetX, skyBottom - ground.height);
			ground.paintSprite(g);
			
			// Next ground tile
			offsetX += ground.width;
		}
	}

	/**
	 * Draws the obstacles
	 * @param g The current Graphics object
	 */
	private final void drawObstacles(Graphics g)
	{
		// Back to front: higher bottom edges are drawn first, so nearer obstacles overlap farther
		// ones.
		for (int i = 0 ; i < 9 ; i++)
		{
			int obstacle = obstacleOrder[i];
			
			// Draw obstacles
			obstacles[(obstacle / 3)].setPosition(obstaclePos[obstacle][0], obstaclePos[obstacle][1]);
			obstacles[(obstacle / 3)].paintSprite(g);
		}
	}
	
	/**
	 * Draws the tiles, coins, finish flag and splashes
	 * @param g The current Graphics object
	 */
	private final void drawTiles(Graphics g)
	{
		int offsetX = -(scrollX + (18 % tile.width));
		
		while (offsetX < screenWidth)
		{
			// Draw tile row
			tile.setPosition(offsetX, tileRowY);
			tile.paintSprite(g);
			
			// Next sprite
			offsetX += tile.width;
		}
		
		// Scroll offset of the coin tiles
		offsetX = scrollX  - screenWidth / 2 - 15;
		
		// Determine the first and last visible tile
		int index = offsetX / 57, lastVisible = (offsetX + screenWidth) / 57;
		
		// Clamp last visible tile to the array
		if (lastVisible >= tileTypes.length)
			lastVisible = tileTypes.length - 1;
		
		// Draw coins and finish flag
		int pos = -(offsetX % 57);
		// Tiles are 57 pixels apart. Division truncates toward zero, so offsetX -100 gives index
		// -1 and pos 43, putting tile 0 at 100; negative indices are skipped.
		while (pos < screenWidth && index <= lastVisible)
		{
			if (index >= 0)
			{
				if (tileTypes[index] == 10)
				{
					// Only missed coins, state 2, show frame 1; collected ones keep frame 0.
					if (tileState[index] != 2)
						coin.currentFrame = 0;
					else
						coin.currentFrame = 1;
					
					coin.setPosition(pos - coin.width / 2, tile.y + tile.height - coin.height);
					coin.paintSprite(g);
				}
				else if (tileTypes[index] == 11)
				{
					flag.setPosition(pos - flag.width / 2 + 15, tile.y + (tile.height - flag.height) / 2);
					flag.paintSprite(g);
				}
			}
			
			// Next tile
			pos += 57;
			index++;
		}
		
		// Draw splashes
		for (int i = 0; i < 4; i++)
		{
			if (splashes[i][1] > -1000)
			{
				// Splashes are dropped once fully past the left edge.
				if (splashes[i][1] - offsetX < -splash.width)
					splashes[i][1] = -1000;
				else
				{
					splash.currentFrame = splashes[i][0];
					splash.setPosition(splashes[i][1] - offsetX, runner.y + runner.height / 2);
					splash.paintSprite(g);
				}
			}
		}
	}

	/**
	 * Paints the runner and starts splashes while jumping
	 * @param g The current Graphics object
	 */
	private final void drawRunner(Graphics g)
	{
		// Initialize variables 
		int offset = 0, offsetY = tile.y + (tile.height / 2) - runner.height;
		
		// Check for jump
		if (jumpStartX != 0)
		{
			// Jump
			offset = 3 + (3 * (scrollX - jumpStartX) / 75);
			
			// A jump lasts 75 pixels of scrolling, showing frames 3 to 5.
			if (scrollX - jumpStartX >= 75)
			{
				// Reset
				offset = 5;
				jumpStartX = 0;
			}
			else
			{
				// Add splash
				int index = 4 * (scrollX - jumpStartX) / 75;
				
				// Deploy animation
				if (splashes[index][1] <= -1000)
				{
					// Each quarter of the jump starts its own splash, index 0 to 3. The start x is
					// scrollX - 15 - half the splash width, which drawTiles shows centered on
					// screen.
					int scrollX2 = scrollX - screenWidth / 2 - 15;
					splashes[index][0] = TextRenderer.random.nextInt();
					splashes[index][0] = Math.abs(splashes[index][0] % 4);
					splashes[index][1] = scrollX2 + screenWidth / 2 - splash.width / 2;
					splashes[index][2] = speed / 2;
					splashes[index][3] = (int)System.currentTimeMillis();
					splashes[index][4] = splashes[index][1];
				}
			}
		}
		else
		{
			// Frame depends on state
			if (state == 1 || state == 0)
				offset = 0;
			else if (state == 2)
				offset = 1;
			else if (state == 5 || state == 4)
				offset = 0;
			else
			{
				// Determine frame for running
				offset = (scrollX % 60) / 20;
				
				if (offset >= 3)
					offset = 2;
			}
		}
		
		// Bob Y position while scrolling
		offsetY += Math.abs((scrollX / 20) % 3 - 1) - 1;
		
		// Paint runner
		runner.currentFrame = offset;
		runner.setPosition((screenWidth - runner.width) / 2, offsetY);
		runner.paintSprite(g);
	}
	
	/**
	 * Draws the scene timer next to the cloud image
	 * 
	 * @param g The current Graphics object
	 */
	private final void drawTimer(Graphics g)
	{
		// Render time and cloud image
		if (state == 3 || state == 4 || state == 5)
		{
			// Obtain text offset of the timer string
			int textID = GameScreen.textOffset(27);
			
			// Calculate time to display
			int minutes = (elapsedMs / 60000) % 10;
			int seconds = (elapsedMs % 60000) / 1000;
			int ms = (elapsedMs % 1000) / 100;
			
			Assets.memoryBuffer[textID + 0] = (byte)('0' + minutes);
			Assets.memoryBuffer[textID + 2] = (byte)('0' + seconds / 10);
			Assets.memoryBuffer[textID + 3] = (byte)('0' + seconds % 10);
			Assets.memoryBuffer[textID + 5] = (byte)('0' + ms);
			
			// Calculate timer sizes
			TextRenderer.selectFont(0);
			int width = TextRenderer.stringWidth(Assets.memoryBuffer, textID);
			
			// Determine vertical center of the timer bar
			int height = TextRenderer.getFontHeight(0);
			int centerY = Math.max(height, cloud.height) / 2;
			
			// Paint the cloud at the right
			cloud.setPosition(screenWidth - cloud.width - 1, centerY - cloud.height / 2);
			cloud.paintSprite(g);
			
			// Draw the timer at the left of the cloud image
			TextRenderer.drawString(g, Assets.memoryBuffer, textID,
									cloud.x - width - 5, centerY - height / 2,
									0, 20);
		}
	}
	
	/**
	 * Notifies the scene of state changes and sets the menu text for the new state
	 */
	public final void onStateChanged()
	{
		// Determine string to use
		int stringID = -1;

		// Both items are cleared first. State 3 gets text only while stateTime is below
		// stateDelay; unlisted states get none.
		menuItems[0] = menuItems[1] = null;
		
		// Determine text ID to use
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
													 
		// Determine string ID
		if (stringID != -1)
		{
			// Create string
			menuItems[0] = new Widget();
			menuItems[0].initTextAt(stringID, 0, -1, -1, screenWidth, false);
		}
	}
	
	/**
	 * Scene has just entered menu state
	 */
	public final void updateMenu() {}
	
	/**
	 * Notifies a Scene of a key press
	 * 
	 * @param keyCode The key pressed
	 */
	public final void handleKey(int keyCode)
	{
		// Start a jump, remembering the scroll position where it began
		if (keyCode == Scene.keyMasks[2] && jumpStartX == 0)
			jumpStartX = scrollX;
		
		// Check for faster
		if (keyCode == Scene.keyMasks[1])
			speed += 6;
	}
	
	/**
	 * Performs the scene updates that are time critical
	 */
	public final void updateGame()
	{
		// Use frame delta to scroll by the elapsed time
		scrollX += (speed * Assets.frameDelta + scrollRemainder) / 1000;
		// For example speed 60 and a 45 ms frame give 2700, so 2 pixels move and 700 carries to
		// the next frame.
		scrollRemainder = (speed * Assets.frameDelta + scrollRemainder) % 1000;
		
		// Reposition obstacles
		for (int i = 0; i < 9; i++)
		{
			// Divide speed per obstacle for parallax
			obstaclePos[i][0] -= (speed / obstaclePos[i][2] * Assets.frameDelta + obstaclePos[i][3]) / 1000;
			// Speed is divided before scaling, so at speed 60 a divisor of 19 gives 3 pixels per
			// second and 2 gives 30.
			obstaclePos[i][3] = (speed / obstaclePos[i][2] * Assets.frameDelta + obstaclePos[i][3]) % 1000;
			
			// Obstacles fully past the left edge re-enter between screenWidth and 1.25
			// screenWidth.
			if (obstaclePos[i][0] < -obstacles[(i / 3)].width)
				placeObstacle(i, false);
		}
		
		// Update splashes
		for (int i = 0; i < 4; i++)
		{
			if (splashes[i][1] != -1000)
			{
				// Use milliseconds to track elapsed time
				int elapsedTime = (int)System.currentTimeMillis() - splashes[i][3];
				// Here x = start + v*t/2000 - t*t/1000000, with v half the launch speed. Speed 60
				// at 1000 ms gives +14 pixels.
				splashes[i][1] = splashes[i][4] + splashes[i][2] * elapsedTime / 2000 - elapsedTime * elapsedTime / 1000000;
			}
		}
		
		// Reduce horizontal speed over time
		speed += (-25 * Assets.frameDelta + speedRemainder) / 1000;
		// Slows by 25 pixels per second each second. Java's remainder keeps the dividend's sign,
		// so the negative remainder carries correctly.
		speedRemainder = (-25 * Assets.frameDelta + speedRemainder) % 1000;
		
		// Never go below the minimum speed
		if (speed < 50)
			speed = 50;
		
		// Calculate elapsed time
		elapsedMs += Assets.frameDelta;
		
		// Check whether completed
		if (scrollX > 5700)
		{
			// Change state to happy level completed
			setState(4);
			GameScreen.playSound("/Happy");
		}
		
		// Check array for current index
		int index = (scrollX + 28) / 57;
		
		// If current tile is an uncollected coin
		if (index < tileTypes.length && tileTypes[index] == 10 && tileState[index] == 0)
		{
			// If past coin
			if (scrollX > (index * 57))
			{
				// Index adds 28, about half a tile, so the nearest tile is checked. A coin counts
				// only if 4 * distance / 75 is 1 or 2, i.e. 19 to 56 pixels into the jump. With no
				// jump the distance is all of scrollX, far outside that range.
				if (firstRun)
					firstRun = false;
				
				// Determine if was jumping
				int jumpHeightIndex = 4 * (scrollX - jumpStartX) / 75;
				
				// If the player did not jump at the right time
				if (jumpHeightIndex < 1 || jumpHeightIndex > 2)
				{
					// Coin missed
					tileState[index] = 2;
					
					// Reduce speed
					speed -= 30;
					
					if (speed < 50)
						speed = 50;
				}
				else
				{
					// Update coin
					tileState[index] = 1;
				}
			}
		}
	}
	
	private boolean firstRun = true;
	
	/**
	 * Switches to state 5 once the current state has lasted more than 2000 ms
	 */
	public final void updateFade()
	{
		if (stateTime > 2000)
			setState(5);
	}
	
	/**
	 * Returns the elapsed time rounded down to 100 ms as the score
	 * @return final score
	 */
	public final int getScore()
	{
		// For example 12345 ms scores 12300.
		return (elapsedMs / 100) * 100;
	}
}

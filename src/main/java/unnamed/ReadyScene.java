/*
 * Runs a run along a sloped road: the runner stays near the screen centre while road tiles, two
 * carts, a flag and a row of 40 key-prompt slots scroll left at rates tied to speed. Scene drives
 * it: updateGame advances distance, speed and time in state 3, handleKey scores presses against
 * the slot nearest the centre, updateFade slows the scroll to a stop over four seconds in state 4,
 * and the paint methods draw everything from the shared distance, speed and slot arrays. Hits
 * raise speed and misses lower it. Reaching distance 14360 ends the run, and the elapsed time
 * becomes the score.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ReadyScene extends Scene {
   /**
    * Offsets from the runner's top-left corner for the three high-speed marks; the low-speed set
    * below does the same for levels 1 to 3, each step going about 22 right and 11 down.
    */
   private static byte highSpeedMarkX1 = 23;
   private static byte highSpeedMarkY1 = 14;
   private static byte highSpeedMarkX2 = 45;
   private static byte highSpeedMarkY2 = 25;
   private static byte highSpeedMarkX3 = 67;
   private static byte highSpeedMarkY3 = 36;
   private static byte lowSpeedMarkX1 = 20;
   private static byte lowSpeedMarkY1 = 20;
   private static byte lowSpeedMarkX2 = 43;
   private static byte lowSpeedMarkY2 = 31;
   private static byte lowSpeedMarkX3 = 65;
   private static byte lowSpeedMarkY3 = 42;
   /**
    * Scroll position in road pixels, from which the paint methods derive on-screen x values;
    * lastDistance keeps the value from before the latest step so roadEnd can move by the
    * difference.
    */
   private int distance = 0;
   private int lastDistance = 0;
   /**
    * One entry per prompt slot, 180 pixels apart: trackValues picks the keyMasks entry (1 to 3, or
    * 10 for the final slot, which takes no key), and trackStates is 0 pending, 1 hit, 2 missed.
    */
   private int[] trackValues = new int[40];
   private int[] trackStates = new int[40];
   /**
    * Pixels per 1000 frameDelta units; accelRate is added per 1000 units, and 60 is the floor both
    * miss penalties clamp to.
    */
   private int speed = 60;
   /**
    * Each fraction field keeps the remainder below 1000 of a fixed-point step, so slow speeds
    * still move over several frames.
    */
   private int distFraction = 0;
   private int accelRate = 5;
   private int accelFraction;
   // Road slope: height per 1000 pixels of width
   private int pixelScale;
   /**
    * Road y at x = 0; every road-relative y adds x * pixelScale / 1000 to it.
    */
   private int horizonY;
   private int runnerOffset;
   /**
    * cartX and ghostX share one sprite and one fraction; each reset x is a random point left of
    * the screen that the object must drift past before it reappears at the right edge, which gives
    * a random gap.
    */
   private int cartX;
   private int cartResetX;
   private int ghostX;
   private int ghostResetX;
   private int cartFraction;
   private int flagX;
   private int flagResetX;
   private int flagFraction;
   /**
    * Slot nearest the screen centre, set on each paint by paintObstacles and read by handleKey and
    * updateGame.
    */
   private int cursor;
   private int timeMs;
   private long startTime;
   /**
    * Zero until the road end passes the runner; after that, the start time of the runner's fall in
    * paintRunner.
    */
   private long hitTime;
   private Sprite roadTile = GameScreen.getSprite(10);
   private Sprite runner = GameScreen.getSprite(11);
   private Sprite obstacleA;
   private Sprite missedObstacle;
   private Sprite track;
   private Sprite coin;
   private Sprite cartSprite = GameScreen.getSprite(12);
   private Sprite flag = GameScreen.getSprite(13);
   private Sprite scoreSprite;
   private Sprite lowSpeedMark;
   private Sprite highSpeedMark;
   private Sprite roadEnd;

   /**
    * Called from the Scene constructor before this class's field initialisers run, so it writes
    * only Scene fields.
    */
   public final void init() {
      levelId = 151;
      levelIdAlt = 152;
      readyTrackIndex = GameScreen.readySetId;
      nextTrackIndex = GameScreen.goId;
   }

   public ReadyScene() {
      missedObstacle = GameScreen.getSprite(47);
      coin = GameScreen.getSprite(15);
      obstacleA = GameScreen.getSprite(43);
      track = GameScreen.getSprite(14);
      scoreSprite = GameScreen.getSprite(16);
      lowSpeedMark = GameScreen.getSprite(17);
      highSpeedMark = GameScreen.getSprite(18);
      roadEnd = GameScreen.getSprite(19);
      // (-1, -1) marks the road end as not yet placed; paintTrack tests for it.
      roadEnd.setPosition(-1, -1);
      // Example: a 40 by 20 road tile gives 500, so a point 100 pixels further right lies 50
      // pixels lower.
      pixelScale = roadTile.height * 1000 / roadTile.width;
      horizonY = screenHeight * 2 / 5;
      cartX = screenWidth / 48;
      // Random value from -width down to -width - (screenWidth / 2 - 1).
      cartResetX = -cartSprite.width - Math.abs(TextRenderer.random.nextInt() % (screenWidth / 2));
      ghostX = -100;
      ghostResetX = -100;
      flagX = screenWidth / 48;
      flagResetX = -flag.width - Math.abs(TextRenderer.random.nextInt() % (screenWidth / 2));

      for(int i = 0; i < trackValues.length; ++i) {
         trackValues[i] = Math.abs(TextRenderer.random.nextInt() % 3) + 1;
         trackStates[i] = 0;
      }

      // Value 10 marks the final slot: it is never drawn and handleKey skips it.
      trackValues[trackValues.length - 1] = 10;
      setState(0);
   }

   public final void onPause() {
   }

   public final void paintScene(Graphics graphics) {
      this.paintTrack(graphics);
      // While paused, only the background and the time are drawn.
      if(!super.paused) {
         this.paintRunner(graphics);
         this.paintObstacles(graphics);
         this.paintFlag(graphics);
      }

      this.paintScore(graphics);
   }

   private final void paintTrack(Graphics graphics) {
      int skyHeight = this.screenHeight / 4;
      graphics.setColor(32, 172, 201);
      graphics.fillRect(0, 0, this.screenWidth, skyHeight);
      this.track.setPosition(0, skyHeight);
      this.track.paintSprite(graphics);
      graphics.setColor(50, 116, 83);
      graphics.fillRect(0, skyHeight + this.track.height, this.screenWidth, this.screenHeight - skyHeight - this.track.height);
      if(!super.paused) {
         this.paintCart(graphics);
         // The first tile starts at or left of x = 0, and its y follows the slope from that x.
         // Example: width 40 and distance 95 give tileX -15.
         int tileX = -this.distance % this.roadTile.width;
         int tileY = tileX * this.pixelScale / 1000 + this.horizonY;

         // Tiles step one width right and one height down to stay on the slope, with white filled
         // under each tile.
         while(tileX < this.screenWidth) {
            // The left side is this tile's road-world x. In state 3 distance is capped at 14360,
            // so this triggers only after updateFade pushes distance past the cap.
            if(this.distance - this.screenWidth + tileX > 14360 + this.screenWidth * 2) {
               // Past the last road tile: draw the end of the road instead
               if(this.distance - this.screenWidth + tileX < 14360 + this.screenWidth * 3) {
                  // Placed once at the first tile past the end; after that it is moved left by the
                  // last frame's scroll and kept on the slope.
                  if(this.roadEnd.y == -1 && this.roadEnd.x == -1) {
                     this.roadEnd.setPosition(tileX, tileY);
                  } else {
                     int endX = this.roadEnd.x - (this.distance - this.lastDistance);
                     int endY = endX * this.pixelScale / 1000 + this.horizonY;
                     this.roadEnd.setPosition(endX, endY);
                     // The fall starts once the road end's right edge is left of the runner's left
                     // edge.
                     if(this.hitTime == 0L && endX + this.roadEnd.width < this.screenWidth / 2 - this.runner.width / 2) {
                        this.hitTime = System.currentTimeMillis();
                     }
                  }

                  this.roadEnd.paintSprite(graphics);
                  graphics.setColor(16777215);
                  graphics.fillRect(this.roadEnd.x, this.roadEnd.y + this.roadEnd.height, 53, this.screenHeight);
               }

               // Stops the tile loop so nothing is drawn right of the end; beyond the 3 *
               // screenWidth window, neither tiles nor the end are drawn.
               return;
            }

            graphics.setColor(16777215);
            graphics.fillRect(tileX, tileY + this.roadTile.height, this.roadTile.width, this.screenHeight - tileY - this.roadTile.height);
            this.roadTile.setPosition(tileX, tileY);
            this.roadTile.paintSprite(graphics);
            tileX += this.roadTile.width;
            tileY += this.roadTile.height;
         }
      }
   }

   private final void paintCart(Graphics graphics) {
      if(this.cartX >= -this.cartSprite.width) {
         // The cart's top sits 8/11 of its height above the road line.
         int cartY = this.cartX * this.pixelScale / 1000 + this.horizonY - this.cartSprite.height * 8 / 11;
         this.cartSprite.setPosition(this.cartX, cartY);
         this.cartSprite.paintSprite(graphics);
      } else if(this.cartX <= this.cartResetX && this.distance < 14360 + this.screenWidth) {
         this.cartX = this.screenWidth;
         this.cartResetX = -this.cartSprite.width - Math.abs(TextRenderer.random.nextInt() % (this.screenWidth / 2));
      }

      // Starts at -100, equal to its reset x, so unless the sprite is 100 or more wide it respawns
      // at the right edge on the first paint.
      if(this.ghostX >= -this.cartSprite.width) {
         int ghostY = this.ghostX * this.pixelScale / 1000 + this.horizonY - this.cartSprite.height * 8 / 11;
         this.cartSprite.setPosition(this.ghostX, ghostY);
         this.cartSprite.paintSprite(graphics);
      } else if(this.ghostX <= this.ghostResetX && this.distance < 14360 + this.screenWidth) {
         this.ghostX = this.screenWidth;
         this.ghostResetX = -this.cartSprite.width - Math.abs(TextRenderer.random.nextInt() % (this.screenWidth / 2));
      }

   }

   private final void paintRunner(Graphics graphics) {
      int runnerX = (this.screenWidth - this.runner.width) / 2 + this.runnerOffset;
      // Top is 17/40 of the runner's height above the road at runnerX. runnerOffset shifts it right
      // during updateFade.
      int runnerY = runnerX * this.pixelScale / 1000 + this.horizonY - this.runner.height * 17 / 40;
      // Bob while running; fall once the runner has passed the end of the road
      if(this.hitTime == 0L) {
         // Cycles 0, -1, 0 every 20 pixels of distance.
         runnerY += Math.abs(this.distance / 20 % 3 - 1) - 1;
      } else {
         // fallTime is in hundredths of a second, and the drop grows with its square: 196 pixels
         // after 100.
         int fallTime = (int)(System.currentTimeMillis() - this.hitTime) / 10;
         runnerY += 196 * fallTime * fallTime / 10000;
      }

      this.runner.setPosition(runnerX, runnerY);
      this.runner.paintSprite(graphics);
      // Maps speed 60 to 500 onto levels 0 to 6: for example, 134 gives 444 / 440 = 1, and 500 or
      // more gives 6.
      int speedLevel = (this.speed - 60) * 6 / 440;
      if(speedLevel > 6) {
         speedLevel = 6;
      }

      // Falls through: a higher speed level also draws every lower level's mark
      switch(speedLevel) {
      case 6:
         this.highSpeedMark.setPosition(runnerX + highSpeedMarkX1, runnerY + highSpeedMarkY1);
         this.highSpeedMark.paintSprite(graphics);
      case 5:
         this.highSpeedMark.setPosition(runnerX + highSpeedMarkX2, runnerY + highSpeedMarkY2);
         this.highSpeedMark.paintSprite(graphics);
      case 4:
         this.highSpeedMark.setPosition(runnerX + highSpeedMarkX3, runnerY + highSpeedMarkY3);
         this.highSpeedMark.paintSprite(graphics);
      case 3:
         this.lowSpeedMark.setPosition(runnerX + lowSpeedMarkX1, runnerY + lowSpeedMarkY1);
         this.lowSpeedMark.paintSprite(graphics);
      case 2:
         this.lowSpeedMark.setPosition(runnerX + lowSpeedMarkX2, runnerY + lowSpeedMarkY2);
         this.lowSpeedMark.paintSprite(graphics);
      case 1:
         this.lowSpeedMark.setPosition(runnerX + lowSpeedMarkX3, runnerY + lowSpeedMarkY3);
         this.lowSpeedMark.paintSprite(graphics);
      default:
         break;
      }
   }

   private final void paintObstacles(Graphics graphics) {
      // Slot i sits at x = i * 180 - scroll, so slots move at half the road speed. Example:
      // distance 0 and screenWidth 240 give scroll -240 and slots -1 to 1 at x 60, 240 and 420;
      // slot -1 is skipped below.
      int scroll = this.distance / 2 - this.screenWidth;
      int firstSlot = scroll / 180;
      int lastSlot = (scroll + this.screenWidth) / 180 + 1;
      if(lastSlot >= this.trackValues.length) {
         lastSlot = this.trackValues.length - 1;
      }

      this.cursor = firstSlot;
      // Only a slot within 200 pixels of the centre can replace cursor; otherwise cursor stays at
      // firstSlot.
      int closest = 200;
      int slotX = -(scroll % 180);

      for(int slot = firstSlot; slot <= lastSlot; ++slot) {
         int offCenter = Math.abs(this.screenWidth / 2 - slotX);
         if(closest > offCenter) {
            closest = offCenter;
            this.cursor = slot;
         }

         if(slot >= 0) {
            // Hit slots show a coin. Pending and missed slots show obstacleA or missedObstacle
            // with the frame set from trackValues, and the end slot with value 10 shows nothing.
            if(this.trackStates[slot] == 1) {
               int spriteX = slotX - this.coin.width / 2;
               this.coin.setPosition(spriteX, spriteX * this.pixelScale / 1000 + this.horizonY + this.coin.height / 2);
               this.coin.paintSprite(graphics);
            } else if(this.trackValues[slot] < 10) {
               if(this.trackStates[slot] == 2) {
                  int spriteX = slotX - this.missedObstacle.width / 2;
                  this.missedObstacle.setPosition(spriteX, spriteX * this.pixelScale / 1000 + this.horizonY + this.missedObstacle.height / 2);
                  this.missedObstacle.currentFrame = this.trackValues[slot];
                  this.missedObstacle.paintSprite(graphics);
               } else {
                  int spriteX = slotX - this.obstacleA.width / 2;
                  this.obstacleA.setPosition(spriteX, spriteX * this.pixelScale / 1000 + this.horizonY + this.obstacleA.height / 2);
                  this.obstacleA.currentFrame = this.trackValues[slot];
                  this.obstacleA.paintSprite(graphics);
               }
            }
         }

         slotX += 180;
      }

   }

   private final void paintFlag(Graphics graphics) {
      if(this.flagX >= -this.flag.width) {
         int flagY = this.flagX * this.pixelScale / 1000 + this.horizonY + 25;
         this.flag.setPosition(this.flagX, flagY);
         this.flag.paintSprite(graphics);
      } else if(this.flagX <= this.flagResetX && this.distance < 14360 + this.screenWidth) {
         this.flagX = this.screenWidth;
         this.flagResetX = -this.flag.width - Math.abs(TextRenderer.random.nextInt() % (this.screenWidth / 2));
      }

   }

   private final void paintScore(Graphics graphics) {
      // The time is shown only in the play, fade and end states.
      if(this.state == 3 || this.state == 4 || this.state == 5) {
         // Write the elapsed time digits into text 27
         int timeText = GameScreen.textOffset(27);
         // Example: timeMs 83450 gives minutes 1, seconds 23 and tenths 4; minutes wrap at 10. The
         // bytes at offsets 1 and 4 are left as stored.
         int minutes = this.timeMs / 60000 % 10;
         int seconds = this.timeMs % 60000 / 1000;
         int tenths = this.timeMs % 1000 / 100;
         Assets.memoryBuffer[timeText + 0] = (byte)(48 + minutes);
         Assets.memoryBuffer[timeText + 2] = (byte)(48 + seconds / 10);
         Assets.memoryBuffer[timeText + 3] = (byte)(48 + seconds % 10);
         Assets.memoryBuffer[timeText + 5] = (byte)(48 + tenths);
         TextRenderer.selectFont(0);
         int textWidth = TextRenderer.stringWidth(Assets.memoryBuffer, timeText);
         int fontHeight = TextRenderer.getFontHeight(0);
         int centerY = Math.max(fontHeight, this.scoreSprite.height) / 2;
         // The score sprite sits 1 pixel from the right edge and the time 5 pixels left of it,
         // both centred in a band as tall as the taller of the font and the sprite.
         this.scoreSprite.setPosition(this.screenWidth - this.scoreSprite.width - 1, centerY - this.scoreSprite.height / 2);
         this.scoreSprite.paintSprite(graphics);
         TextRenderer.drawString(graphics, Assets.memoryBuffer, timeText, this.scoreSprite.x - textWidth - 5, centerY - fontHeight / 2, 0, 20);
      }

   }

   public final void onStateChanged() {
      int textId = -1;
      // Both items are cleared on every change.
      this.menuItems[0] = null;
      this.menuItems[1] = null;
      if(this.state == 0) {
         textId = 128;
      } else if(this.state == 1) {
         textId = 129;
      } else if(this.state == 2) {
         textId = 130;
      } else if(this.state == 3 && this.stateTime < this.stateDelay) {
         textId = 131;
      } else if(this.state == 4) {
         textId = 132;
      } else if(this.state == 5) {
         textId = 127;
      }

      // Text goes in slot 0; slot 1 stays empty in this scene.
      if(textId != -1) {
         this.menuItems[0] = new Widget();
         this.menuItems[0].initTextAt(textId, 0, -1, -1, this.screenWidth, false);
      }

   }

   public final void updateMenu() {
      if(this.state == 4) {
         // Sets the fraction of screen height where paintMenu places the text, 7/12 in state 4,
         // with a black backdrop in states 4 and 5.
         super.speedMultiplier = 7;
         super.speedDivisor = 12;
         this.showBackdrop = true;
      } else if(this.state == 5) {
         super.speedMultiplier = 6;
         super.speedDivisor = 10;
         this.showBackdrop = true;
      } else {
         super.speedMultiplier = 1;
         super.speedDivisor = 6;
         this.showBackdrop = false;
      }

   }

   public final void handleKey(int key) {
      // Only a pending slot at the cursor can be scored, and the value 10 slot is skipped, which
      // also keeps the keyMasks index within its 10 entries.
      if(this.cursor >= 0 && this.cursor < this.trackValues.length && this.trackValues[this.cursor] != 10 && this.trackStates[this.cursor] == 0) {
         if(key == keyMasks[this.trackValues[this.cursor]] && this.trackStates[this.cursor] == 0) {
            // The bonus shrinks as speed rises: 60 gains 50, and 200 gains 22.
            this.speed += 2400 / this.speed + 10;
            this.trackStates[this.cursor] = 1;
         } else if(key != 4194304 && key != 16777216 && key != 8388608) {
            // Wrong key: the slot counts as missed
            this.trackStates[this.cursor] = 2;
            // Example: 200 drops to 150.
            this.speed = this.speed * 6 / 8;
            if(this.speed < 60) {
               this.speed = 60;
            }
         }
      }

   }

   public final void updateGame() {
      this.lastDistance = this.distance;
      // Fixed-point step in thousandths: speed 70 over frameDelta 33 gives 2310, which moves 2
      // pixels and carries 310.
      int distStep = this.distFraction + this.speed * Assets.frameDelta;
      this.distance += distStep / 1000;
      this.distFraction = distStep % 1000;
      // Carts move at 50/70 and the flag at 170/70 of the road speed, so each layer scrolls at its
      // own rate.
      int cartStep = this.speed * 50 / 70 * Assets.frameDelta + this.cartFraction;
      this.cartFraction = cartStep % 1000;
      this.cartX -= cartStep / 1000;
      this.ghostX -= cartStep / 1000;
      int flagStep = this.speed * 170 / 70 * Assets.frameDelta + this.flagFraction;
      this.flagFraction = flagStep % 1000;
      this.flagX -= flagStep / 1000;
      // Clamps at the end distance and hands over to state 4, where updateFade keeps scrolling.
      if(this.distance > 14360) {
         this.distance = 14360;
         this.setState(4);
         GameScreen.playSound("/Happy");
      }

      // Run time behind the displayed time and the score; it stops advancing once state 4 begins.
      this.timeMs += Assets.frameDelta;
      int accelStep = this.accelFraction + this.accelRate * Assets.frameDelta;
      this.speed += accelStep / 1000;
      this.accelFraction = accelStep % 1000;
      // cursor - 1 is the slot just left of the centre one. If it is still pending when the cursor
      // moves on, it is missed with a speed penalty of 30.
      if(this.cursor - 1 >= 0 && this.trackStates[this.cursor - 1] == 0) {
         // A slot passed without a key press counts as a miss
         this.trackStates[this.cursor - 1] = 2;
         this.speed -= 30;
         if(this.speed < 60) {
            this.speed = 60;
         }
      }

   }

   public final void updateFade() {
      long now = System.currentTimeMillis();
      // Wall-clock start of the fade, set on the first call.
      if(this.startTime == 0L) {
         this.startTime = now;
      }

      int elapsed = (int)(now - this.startTime);
      // fadingSpeed / 4000 falls linearly from speed to 0 over 4000 ms. Example: speed 200 at
      // elapsed 1000 gives 600000, an effective speed of 150.
      int fadingSpeed = this.speed * (4000 - elapsed);
      if(elapsed >= 4000) {
         this.setState(5);
      } else {
         // The runner moves right at the speed the road loses, so it walks on as the scroll slows.
         this.runnerOffset += (this.speed * elapsed / 4000 * Assets.frameDelta + this.distFraction) / 1000;
         this.lastDistance = this.distance;
         this.distance += (fadingSpeed / 4000 * Assets.frameDelta + this.distFraction) / 1000;
         this.distFraction = (fadingSpeed / 4000 * Assets.frameDelta + this.distFraction) % 1000;
         // Dividing by 280000 = 4000 * 70 keeps the 50/70 and 170/70 ratios of updateGame.
         int cartStep = fadingSpeed * 50 / 280000 * Assets.frameDelta + this.cartFraction;
         this.cartFraction = cartStep % 1000;
         this.cartX -= cartStep / 1000;
         this.ghostX -= cartStep / 1000;
         int flagStep = fadingSpeed * 170 / 280000 * Assets.frameDelta + this.flagFraction;
         this.flagFraction = flagStep % 1000;
         this.flagX -= flagStep / 1000;
      }
   }

   public final int getScore() {
      // Time rounded down to tenths, in milliseconds: 83456 gives 83400.
      int tenths = this.timeMs / 100;
      return tenths * 100;
   }
}

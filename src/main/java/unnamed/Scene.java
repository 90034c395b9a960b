/*
 * Base for a timed scene: holds the state number and its timer, the pause and quit overlays, top
 * and bottom banners and up to two text widgets, and routes frames and keys to the subclass.
 * States run 0 (waiting for key 512), 1 and 2 (countdown steps of at least stateDelay, the second
 * also waiting on nextStateAt), 3 (play, through updateGame once nextStateAt passes), 4
 * (updateFade) and 5 (any key ends the scene). update is meant to be called each frame with
 * render, and handleKeys with the frame's keys. update returns false once endScreen has set done.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene {
   // Note: used for controls
   public static final int[] keyMasks = new int[]{16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192};
   public int state = -1;
   /**
    * Time spent in the current state, advanced by frameDelta in update and reset by setState.
    */
   public int stateTime = 0;
   /**
    * Assets.lastFrameTime value that states 2 and 3 wait for before moving on.
    */
   public long nextStateAt = 0L;
   /**
    * Set after a key-started pause; on resume, false makes play restart from state 1.
    */
   public boolean finished = false;
   public boolean hasStarted = false;
   public int screenHeight;
   public int screenWidth;
   public boolean paused = false;
   public boolean quitPrompt = false;
   public boolean done = false;
   public boolean exitWithWin = false;
   public Widget[] menuItems;
   public Widget pauseScreen;
   public Widget quitScreen;
   public Widget topBanner;
   public Widget bottomBanner;
   public int levelId;
   public int levelIdAlt;
   /**
    * Minimum time in states 1 and 2, and how long the state 3 text stays up.
    */
   public int stateDelay = 1500;
   public boolean showBackdrop = false;
   /**
    * paintMenu places text at screenHeight * speedMultiplier / speedDivisor, and updateMenu sets
    * both.
    */
   public int speedMultiplier = 1;
   public int speedDivisor = 4;
   /**
    * -1 means no track. readyTrackIndex and nextTrackIndex gate the countdown sounds, and
    * nextTrackIndex is also stopped on pause.
    */
   public int firstTrackIndex = -1;
   public int readyTrackIndex = -1;
   public int nextTrackIndex = -1;
   public boolean replayable = false;

   public abstract void init();

   public Scene() {
      // Runs the subclass init before its field initialisers, so levelId and levelIdAlt are set
      // for buildPauseScreen below.
      this.init();
      Assets.clearKeyState();
      this.screenHeight = Assets.getScreenHeight();
      this.screenWidth = Assets.getScreenWidth();
      this.topBanner = new Widget();
      this.topBanner.initLabel(true, 125);
      this.bottomBanner = new Widget();
      this.bottomBanner.initLabel(false, -1);
      this.bottomBanner = null;
      this.pauseScreen = GameScreen.buildPauseScreen(this.levelId, this.levelIdAlt);
      this.quitScreen = GameScreen.buildQuitScreen();
      this.menuItems = new Widget[2];
   }

   public final void render(Graphics graphics) {
      this.paintScene(graphics);
      this.paintMenu(graphics);
      if(this.paused) {
         this.paintPauseMenu(graphics);
      }

      // Banners are hidden in state 5.
      if(this.state != 5 && this.topBanner != null) {
         this.topBanner.paint(graphics);
      }

      if(this.state != 5 && this.bottomBanner != null) {
         this.bottomBanner.paint(graphics);
      }

   }

   public abstract void paintScene(Graphics graphics);

   public final void paintMenu(Graphics graphics) {
      if(!this.paused) {
         this.updateMenu();
         // Clears the timed state 3 text once stateDelay has passed.
         if(this.menuItems[0] != null && this.state == 3 && this.stateTime > this.stateDelay) {
            this.menuItems[0] = null;
         }

         for(int i = 0; i < 2; ++i) {
            if(this.menuItems[i] != null) {
               // Example: screenHeight 320 at 7/12 gives 186; item 0 sits one font height above
               // item 1.
               int itemY = this.screenHeight * this.speedMultiplier / this.speedDivisor;
               if(i == 0) {
                  itemY -= TextRenderer.getFontHeight(0);
               }

               if(this.showBackdrop) {
                  graphics.setColor(0);
                  graphics.fillRect(0, itemY, this.screenWidth, TextRenderer.getFontHeight(0));
               }

               this.menuItems[i].setPosition(-1, itemY);
               this.menuItems[i].scrollAlong(0, this.screenWidth);
               this.menuItems[i].paint(graphics);
            }
         }

      }
   }

   public abstract void updateMenu();

   public final void paintPauseMenu(Graphics graphics) {
      if(this.paused) {
         if(this.quitPrompt) {
            this.quitScreen.paint(graphics);
         } else {
            this.pauseScreen.paint(graphics);
         }
      }

   }

   public final void handleKeys(int[] keys) {
      // Keys end at the first 0 entry, which the array must contain.
      for(int i = 0; keys[i] != 0; ++i) {
         if(this.paused) {
            // While paused, the key goes to the pause screen first, and every paused path returns,
            // so only the first key is acted on.
            this.pauseScreen.handleKey(keys[i]);
            if(this.quitPrompt) {
               // In the quit prompt, these three keys go back to the pause menu, and 2097152 quits
               // with endScreen(true).
               if(keys[i] == 4194304 || keys[i] == 16777216 || keys[i] == 8388608) {
                  this.quitPrompt = false;
                  this.topBanner.initLabel(true, 58);
                  this.bottomBanner.initLabel(false, 75);
                  return;
               }

               if(keys[i] == 2097152) {
                  this.endScreen(true);
                  return;
               }
            } else if(keys[i] != 2097152 && keys[i] != 16777216 && keys[i] != 8388608) {
               if(keys[i] == 4194304) {
                  this.quitPrompt = true;
                  this.bottomBanner.initLabel(false, 61);
                  this.topBanner.initLabel(true, 60);
               }
            } else {
               this.paused = false;
               this.topBanner.initLabel(true, 125);
               this.bottomBanner.initLabel(false, -1);
               this.bottomBanner = null;
               // A pause not started by a key left finished false, so play restarts from the
               // countdown.
               if(!this.finished) {
                  this.setState(1);
                  return;
               }

               // Resuming mid-play replays the level track for replayable scenes, chosen by
               // levelId 145 as in update.
               if(this.nextTrackIndex != -1 && this.replayable && this.state == 3) {
                  if(this.levelId != 145) {
                     GameScreen.playSound("/Ready_set");
                  } else {
                     GameScreen.playSound("/German_Dance");
                  }
               }
               return;
            }
            return;
         } else if((keys[i] == 2097152 || keys[i] == 16777216 || keys[i] == 8388608) && this.state != 5) {
            this.pauseGame();
            this.finished = true;
         } else if(this.state == 0 && keys[i] == 512) {
            this.setState(1);
            if(this.firstTrackIndex != -1 && !this.hasStarted) {
               GameScreen.playSound("/Ready_set");
            }
         } else if(this.state == 3) {
            this.handleKey(keys[i]);
         } else if(this.state == 5) {
            this.endScreen(false);
         }
      }

   }

   public abstract void handleKey(int key);

   public final void setState(int newState) {
      this.state = newState;
      // stateTime is reset before onStateChanged, so subclasses see 0 there.
      this.stateTime = 0;
      this.onStateChanged();
   }

   public abstract void onStateChanged();

   public final boolean update() {
      if(this.paused) {
         // While paused, neither stateTime nor the state advances.
         return !this.done;
      } else {
         this.stateTime += Assets.frameDelta;
         if(this.menuItems[0] != null) {
            this.menuItems[0].update();
         }

         if(this.menuItems[1] != null) {
            this.menuItems[1].update();
         }

         if(this.state == 1) {
            if(this.stateTime > this.stateDelay) {
               this.setState(2);
               // State 2 lasts at least stateDelay and at least 1500 frame-time units from this
               // point.
               this.nextStateAt = Assets.lastFrameTime + 1500;
               if(this.readyTrackIndex != -1 && !this.hasStarted) {
                  GameScreen.playSound("/Ready_set");
               }
            }
         } else if(this.state == 2) {
            if(this.stateTime > this.stateDelay && Assets.lastFrameTime >= this.nextStateAt) {
               this.setState(3);
               // Play starts 2000 units after entering state 3; updateGame waits on it below.
               this.nextStateAt = Assets.lastFrameTime + 2000;
               // Sound plays on the first run, or on every run for replayable scenes; pauseGame
               // sets hasStarted.
               if(this.nextTrackIndex != -1 && (!this.hasStarted || this.replayable && this.nextTrackIndex != -1)) {
                  if(this.levelId == 145) {
                     GameScreen.playSound("/German_Dance");
                  } else {
                     GameScreen.playSound("/Ready_set");
                  }
               }
            }
         } else if(this.state == 3 && Assets.lastFrameTime >= this.nextStateAt) {
            this.updateGame();
         } else if(this.state == 4) {
            this.updateFade();
         }

         return !this.done;
      }
   }

   public abstract void updateGame();

   public abstract void updateFade();

   public final void endScreen(boolean win) {
      // done makes update return false; exitWithWin is true only when the quit prompt ended the
      // scene.
      this.done = true;
      this.exitWithWin = win;
      if(this.topBanner != null) {
         this.topBanner.initLabel(true, -1);
      }

      if(this.bottomBanner != null) {
         this.bottomBanner.initLabel(false, -1);
      }

   }

   public abstract int getScore();

   public abstract void onPause();

   public final void pauseGame() {
      // Does nothing in state 5 or when already paused.
      if(this.state != 5) {
         if(!this.paused) {
            // handleKeys sets finished back to true right after a key-started pause. hasStarted
            // suppresses the !hasStarted playSound calls from now on.
            this.finished = false;
            this.hasStarted = true;
            this.paused = true;
            if(this.topBanner == null) {
               this.topBanner = new Widget();
            }

            this.topBanner.initLabel(true, 58);
            if(this.bottomBanner == null) {
               this.bottomBanner = new Widget();
            }

            this.bottomBanner.initLabel(false, 75);
            if(this.nextTrackIndex != -1) {
               Sound.stopCurrent(this.nextTrackIndex);
            }

            this.onPause();
         }
      }
   }
}

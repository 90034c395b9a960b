/*
 * Runs a rhythm minigame over 80 random beats numbered 1 to 9, with the last slot set to 10 to
 * mark the end. updateGame and updateFade advance scrollPos by the frame time. paintTrack lays the
 * beats out around the screen centre and records which beat is nearest. handleKey then judges a
 * key press against the beat that was nearest on the previous paint, so key handling depends on
 * paintTrack having run. Hits raise score and combo, and combo sets how lively the dancer is
 * drawn. Runs of hits build a bonus that flushCombo hands to paintScore. State 4 slows the scroll
 * to a stop, and state 5 ends the game.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Dance minigame scene: numbered beats scroll past the centre of the screen
// and the player presses the matching key in time.
public class DanceScene extends Scene {

    // sin(0..90 degrees) in 3 degree steps, scaled by 10000
    private static final int[] curve = {0, 523, 1045, 1564, 2079, 2588, 3090, 3584, 4067, 4540, 5000, 5446, 5878, 6293, 6691, 7071, 7431, 7771, 8090, 8387, 8660, 8910, 9135, 9336, 9511, 9659, 9781, 9877, 9945, 9986, 10000};
    private int scrollPos = 0;     // current scroll offset (pixels)
    private int previousScroll = 0;  // scroll offset at last frame (for note hit detection)
    /**
     * Beat numbers 1 to 9, used both as the index into Scene.keyMasks and as the marker sprite
     * frame; the value 10 marks the end and is never drawn or judged.
     */
    private int[] stepValues = new int[80];
    /**
     * 0 means not yet judged, 1 means missed, and 2 to 4 means hit, where the hit quality becomes
     * the hitFlash frame (state minus 2).
     */
    private int[] stepStates = new int[80];
    private int scrollSpeed = 55;    // pixels per second
    /**
     * Holds thousandths of a pixel between frames; for example, 55 px/s over a 50 ms frame gives
     * 2750, which moves 2 px and carries 750.
     */
    private int speedRemainder = 0;  // sub-pixel accumulator for smooth scrolling
    private int currentIndex;   // beat closest to center (updated each frame)
    private int nearestDist;   // distance of that beat from the center
    private int previousIndex;  // nearest beat from the previous frame
    private int previousDist;  // its distance from the center
    private long startTime;  // wall-clock timestamp for fade-out start
    private int rowY;          // target row Y position
    private int animStep = 0;    // current dancer animation frame
    private int score;
    private int combo;        // hit counter, halved on a wrong key
    private int pendingBonus;   // bonus points accumulated before combo flush
    private int hitRun;       // current consecutive hit count
    private int bonusShown;    // bonus value displayed under the score
    private int bonusIndex;   // beat index where bonus was awarded
    private Sprite dancer = GameScreen.getSprite(39);
    private Sprite arrow = GameScreen.getSprite(45);
    private Sprite cursor = GameScreen.getSprite(44);
    private Sprite background;
    private Sprite ground = GameScreen.getSprite(41);
    private Sprite indicator;   // bobbing indicator sprite
    private Sprite beatMarker;
    private Sprite numberSprite;
    private Sprite hitFlash;

    public final void init() {
        levelId = 145;
        levelIdAlt = 146;
        nextTrackIndex = GameScreen.germanThemeId;
        Sound.rewind(GameScreen.germanThemeId);
        replayable = true;
    }

    public DanceScene() {
        background = GameScreen.getSprite(40);
        indicator = GameScreen.getSprite(42);
        beatMarker = GameScreen.getSprite(43);
        hitFlash = GameScreen.getSprite(46);
        numberSprite = GameScreen.getSprite(47);

        // For example, a 208 px high screen puts the row at y 78.
        rowY = screenHeight * 78 / 208;  // scale row Y to screen height
        animStep = 0;

        // generate random beat values 1-9
        for (int i = 0; i < stepValues.length; i++) {
            // nextInt() % 9 lies in -8..8, so the absolute value plus 1 gives 1..9.
            stepValues[i] = Math.abs(TextRenderer.random.nextInt() % 9) + 1;
            stepStates[i] = 0;
        }

        // end-of-song marker
        stepValues[stepValues.length - 1] = 10;
        setState(0);
    }

    public final void onPause() {
    }

    public final void paintScene(Graphics g) {
        paintBackground(g);

        if (!super.paused) {
            paintNotes(g);
            paintTrack(g);
            paintCursor(g);
        }

        paintScore(g);
    }

    private final void paintBackground(Graphics g) {
        // draw ground strip at bottom, fill the area above it
        int groundY = screenHeight - ground.height;
        ground.setPosition(0, groundY);
        ground.paintSprite(g);
        g.setColor(8, 63, 8);
        g.fillRect(0, 0, screenWidth, groundY);
        g.setColor(57, 103, 57);
        g.fillRect(0, groundY * 12 / 14 - 1, screenWidth, groundY / 14 + 1);
        g.setColor(54, 17, 1);
        g.fillRect(0, groundY * 13 / 14, screenWidth, groundY / 14);

        // top HUD background
        background.setPosition(0, 0);
        background.paintSprite(g);
    }

    private final void paintNotes(Graphics g) {
        // combo level controls animation complexity
        int animLevel = combo * 4 / 20;

        // dancer frame
        int animFrame = 0;

        // arrow overlay frames: -1 = none
        int arrow1 = -1;
        int arrow2 = -1;

        // cursor overlay frame index
        int cursorFrame = 0;

        if (state == 3 && currentIndex >= 0) {
            animFrame = animStep;
        } else if (state == 4 || state == 5) {
            // Alternates between two poses using the animStep and beat parity, plus 1 or 3; for
            // example, animStep 3 at beat 2 gives (1 + 2) % 2 + 3 = 4.
            animFrame = animStep == 0 ? 0 : (animStep % 2 + currentIndex) % 2 + (animStep < 3 ? 1 : 3);
        }

        if (animLevel > 0) {
            if (animFrame % 2 == 0) {
                arrow1 = animLevel > 2 ? 0 : 2;
                arrow2 = 3;
            } else {
                arrow1 = 2;
                arrow2 = animLevel > 2 ? 1 : 3;
            }
        }

        if (animLevel > 3) {
            cursorFrame = currentIndex % 5;
        }

        dancer.currentFrame = animFrame;
        dancer.setPosition((screenWidth - dancer.width) / 2, screenHeight * 11 / 26);
        dancer.paintSprite(g);

        if (arrow1 != -1) {
            // The three offset tables (entries 0, 1 and 2) each hold a signed (x, y) byte pair per
            // dancer frame, measured from the dancer's top-left corner.
            int offset = TextRenderer.readShort(Assets.memoryBuffer, 1110, 1);
            int offX = Assets.memoryBuffer[offset + (animFrame * 2)];
            int offY = Assets.memoryBuffer[offset + (animFrame * 2) + 1];
            arrow.currentFrame = arrow1;
            arrow.setPosition(offX + dancer.x, offY + dancer.y);
            arrow.paintSprite(g);
        }
        if (arrow2 != -1) {
            int offset = TextRenderer.readShort(Assets.memoryBuffer, 1110, 2);
            int offX = Assets.memoryBuffer[offset + (animFrame * 2)];
            int offY = Assets.memoryBuffer[offset + (animFrame * 2) + 1];
            arrow.currentFrame = arrow2;
            arrow.setPosition(offX + dancer.x, offY + dancer.y);
            arrow.paintSprite(g);
        }

        int offset = TextRenderer.readShort(Assets.memoryBuffer, 1110, 0);
        int offX = Assets.memoryBuffer[offset + (animFrame * 2)];
        int offY = Assets.memoryBuffer[offset + (animFrame * 2) + 1];
        cursor.currentFrame = cursorFrame;
        cursor.setPosition(offX + dancer.x, offY + dancer.y);
        cursor.paintSprite(g);
    }

    private final void paintTrack(Graphics g) {
        int beatSpacing = 45;
        // Beat i sits at screen x = 45 * i - leftOffset, so it reaches the centre when scrollPos
        // is 45 * i + 45.
        int leftOffset = scrollPos - screenWidth / 2 - beatSpacing;

        // find visible beat range
        int firstBeat = leftOffset / beatSpacing;
        // Adds one beat on the right so that a partly visible marker is still drawn, and clamps to
        // the last slot.
        int lastBeat = (leftOffset + screenWidth) / beatSpacing + 1;
        if (lastBeat >= stepValues.length) {
            lastBeat = stepValues.length - 1;
        }

        // Keeps the last paint's nearest beat, because handleKey judges against those values
        // rather than the ones computed below.
        previousIndex = currentIndex;
        previousDist = nearestDist;
        nearestDist = 200;
        currentIndex = firstBeat;

        // The remainder keeps x consistent when leftOffset is negative; for example, width 176 and
        // scrollPos 0 give leftOffset -133, firstBeat -2 and x 43, which places beat 0 at 133.
        int x = -(leftOffset % beatSpacing);

        for (int i = firstBeat; i <= lastBeat; i++) {
            // Measures from the centre after adding back this frame's scroll step, so the distance
            // matches the scroll position of the previous frame.
            int dist = Math.abs(screenWidth / 2 - scrollPos + previousScroll - x);
            if (nearestDist > dist) {
                nearestDist = dist;
                currentIndex = i;
            }

            // Beats with a negative index lie before the song and only take part in the
            // nearest-beat search.
            if (i >= 0) {
                if (stepStates[i] >= 2) {
                    // hit beat: flash frame = hit quality
                    int drawX = x - hitFlash.width / 2;
                    hitFlash.currentFrame = stepStates[i] - 2;
                    hitFlash.setPosition(drawX, rowY - (hitFlash.height / 2));
                    hitFlash.paintSprite(g);
                } else if (stepStates[i] == 1) {
                    // missed beat: drawn with the number sprite
                    int drawX = x - beatMarker.width / 2;
                    numberSprite.setPosition(drawX, rowY - (beatMarker.height / 2));
                    numberSprite.currentFrame = stepValues[i];
                    numberSprite.paintSprite(g);
                } else if (stepValues[i] < 10) {
                    // regular beat marker with number
                    int drawX = x - beatMarker.width / 2;
                    beatMarker.setPosition(drawX, rowY - (beatMarker.height / 2));
                    beatMarker.currentFrame = stepValues[i];
                    beatMarker.paintSprite(g);
                }
            }
            x += beatSpacing;
        }
    }

    private final void paintCursor(Graphics g) {
        if (state == 5) {
            return;
        }

        // skip bobbing indicator during the fade-out (state 4)
        if (state == 4) {
            return;
        }

        int baseY = rowY - (beatMarker.height / 2) - (indicator.height / 2);
        int beatSpacing = 45;
        // Maps the place within each 45 px beat cycle to 1..91, so phase / 3 indexes all 31 curve
        // entries; for example, (scrollPos + 24) % 45 == 0 gives 91, which is a full 20 px lift.
        int phase = Math.abs(180 * ((scrollPos + (beatSpacing / 2) + 2) % beatSpacing) / beatSpacing - 90) + 1;
        int indicatorY = baseY - curve[phase / 3] * 20 / 10000;

        indicator.setPosition((screenWidth - indicator.width) / 2, indicatorY - (indicator.height / 2));
        indicator.paintSprite(g);
    }

    private final void paintScore(Graphics g) {
        if (state == 3 || state == 4 || state == 5) {
            int scoreBuf = GameScreen.textOffset(37);
            int bonusBuf = GameScreen.textOffset(38);

            // update score digits
            int d1 = score / 1000;
            int d2 = score % 1000 / 100;
            int d3 = score % 100 / 10;
            int d4 = score % 10;
            // Writes four ASCII digits; for example, a score of 1234 becomes '1' '2' '3' '4'.
            Assets.memoryBuffer[scoreBuf + 0] = (byte) (48 + d1);
            Assets.memoryBuffer[scoreBuf + 1] = (byte) (48 + d2);
            Assets.memoryBuffer[scoreBuf + 2] = (byte) (48 + d3);
            Assets.memoryBuffer[scoreBuf + 3] = (byte) (48 + d4);

            TextRenderer.selectFont(0);
            int w = TextRenderer.stringWidth(Assets.memoryBuffer, scoreBuf);
            int h = TextRenderer.getFontHeight(0);
            // Anchor 20 is TOP | LEFT, and subtracting the width right-aligns the text 5 px from
            // the edge.
            TextRenderer.drawString(g, Assets.memoryBuffer, scoreBuf, screenWidth - w - 5, 1, 0, 20);

            // show bonus under the score
            if (bonusIndex != 0 && bonusShown != 0) {
                if (currentIndex <= bonusIndex + 1 || state == 5) {
                    // state 5: flush the bonus into the score
                    if (state == 5) {
                        score += bonusShown;
                        bonusShown = 0;
                        return;
                    }

                    // show bonus with + prefix
                    TextRenderer.selectFont(2);

                    Assets.memoryBuffer[bonusBuf + 0] = 43; // +
                    // Leading digits below 1000 or 100 become spaces, so the number keeps a fixed
                    // width; the zero byte ends the string.
                    if (bonusShown >= 1000) {
                        Assets.memoryBuffer[bonusBuf + 1] = (byte) (48 + bonusShown % 10000 / 1000);
                    } else {
                        Assets.memoryBuffer[bonusBuf + 1] = 32;
                    }

                    if (bonusShown >= 100) {
                        Assets.memoryBuffer[bonusBuf + 2] = (byte) (48 + bonusShown % 1000 / 100);
                    } else {
                        Assets.memoryBuffer[bonusBuf + 2] = 32;
                    }

                    Assets.memoryBuffer[bonusBuf + 3] = (byte) (48 + bonusShown % 100 / 10);
                    Assets.memoryBuffer[bonusBuf + 4] = (byte) (48 + bonusShown %  10);
                    Assets.memoryBuffer[bonusBuf + 5] = 0;

                    w = TextRenderer.stringWidth(Assets.memoryBuffer, bonusBuf);
                    TextRenderer.drawString(g, Assets.memoryBuffer, bonusBuf, screenWidth - w - 5, 1 + h, 0, 20);
                    return;
                }

                score += bonusShown;
                bonusShown = 0;
            }
        }
    }

    public final void onStateChanged() {
        int textId = -1;
        super.menuItems[0] = null;
        super.menuItems[1] = null;

        if (state == 0) {
            textId = 128;
        } else if (state == 1) {
            textId = 129;
        } else if (state == 2) {
            textId = 130;
        } else if (state == 3 && stateTime < super.stateDelay) {
            textId = 131;
        } else if (state == 4) {
            textId = 132;
        } else if (state == 5) {
            textId = 127;
        }

        if (textId != -1) {
            super.menuItems[0] = new Widget();
            super.menuItems[0].initTextAt(textId, 0, -1, -1, screenWidth, false);
        }
    }

    public final void updateMenu() {
    }

    public final void updateGame() {
        previousScroll = scrollPos;
        scrollPos += (scrollSpeed * Assets.frameDelta + speedRemainder) / 1000;
        speedRemainder = (scrollSpeed * Assets.frameDelta + speedRemainder) % 1000;

        // Reaching the end position starts the fade and closes any open run so that its bonus
        // still counts.
        if (scrollPos > 3578) {
            scrollPos = 3578;
            setState(4);
            flushCombo();
        }

        // A beat that has moved past the nearest one without being judged counts as missed and
        // ends the run.
        if (currentIndex - 1 >= 0) {
            if (stepStates[currentIndex - 1] == 0) {
                stepStates[currentIndex - 1] = 1;  // mark as missed
                flushCombo();
            }
        }
    }

    public final void handleKey(int keyCode) {
        // The end marker (value 10) and indexes outside the track are never judged. Each beat is
        // judged at most once.
        if (previousIndex >= 0 && previousIndex < stepValues.length && stepValues[previousIndex] != 10) {
            if (stepStates[previousIndex] == 0) {
                if (keyCode == Scene.keyMasks[stepValues[previousIndex]] && stepStates[previousIndex] == 0) {
                    // hit quality from the distance to the beat
                    int d = previousDist * 30 * 2 / 45;
                    int hitCurve = curve[30 - d];
                    score += hitCurve * 10 / 10000;
                    // Adding hitRun before incrementing it makes a run of n hits worth 0 + 1 + ...
                    // + (n - 1); for example, 5 hits give 10.
                    pendingBonus += hitRun;
                    hitRun++;
                    combo++;
                    stepStates[previousIndex] = 2 + hitCurve * 3 / 10001;

                    // trigger dance animation
                    int animLevel = combo * 4 / 20;
                    // Picks a pose by beat parity, using the larger poses once combo reaches 10.
                    animStep = previousIndex % 2 + (animLevel > 1 ? 3 : 1);
                } else if (keyCode != 4194304 && keyCode != 16777216 && keyCode != 8388608) {
                    // wrong key: reset dancer, mark beat as missed
                    animStep = 0;
                    stepStates[previousIndex] = 1;

                    flushCombo();
                    combo /= 2;
                }
            }
        }
    }

    /**
     * Moves any pending run bonus to display and records the beat where it was awarded; the run
     * counter is reset even when nothing was pending.
     */
    private final void flushCombo() {
        if (pendingBonus != 0) {
            bonusShown = pendingBonus;
            bonusIndex = currentIndex;
            pendingBonus = 0;
        }
        hitRun = 0;
    }

    // 4-second fade-out: scroll decelerates to zero
    public final void updateFade() {
        long now = System.currentTimeMillis();
        if (startTime == 0L) {
            startTime = now;
        }

        int elapsed = (int) (now - startTime);
        // Speed falls linearly from scrollSpeed to 0; for example, at 2000 ms it is 55 * 2000 /
        // 4000 = 27 px/s. It uses the same sub-pixel carry as updateGame.
        int remaining = scrollSpeed * (4000 - elapsed);

        if (elapsed >= 4000) {
            setState(5);
        } else {
            int decel = remaining / 4000;
            scrollPos += (decel * Assets.frameDelta + speedRemainder) / 1000;
            speedRemainder = (decel * Assets.frameDelta + speedRemainder) % 1000;
        }
    }

    public final int getScore() {
        return score;
    }
}

/*
 * Runs the menus, the event flow, the scoring and the saving around the event scenes. A mode
 * number records which screen the show methods last built with buildScreen; handleKey moves
 * between modes, and isFinished, called every frame, updates either that widget tree or the active
 * Scene. Starting a Scene and saving both take two steps: a key or screen sets pendingAction or
 * saveStep to 1, paint draws a banner and raises it to 2, and the next isFinished does the slow
 * work. Texts, records and names live in Assets.memoryBuffer, reached through textOffset, and
 * saveGame and loadGame move them and the round state through a 238-byte buffer held in a record
 * store.
 */
package unnamed;

import fensaro.SouthParkVodafone;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen implements Screen {
    /**
     * Image cache indexed by the ids given to loadImage and getSprite; its 51 entries cover ids 0
     * to 50, and an entry stays null until its image loads.
     */
    private static Image[] images;
    /**
     * Widget tree of the current screen; buildScreen replaces it on every screen change and
     * releaseScreens sets it to null before a Scene is built.
     */
    private Widget root;
    /**
     * List or number widget of the current screen, whose selectedIndex, value and scroll fields
     * handleKey reads; a screen that builds no list, such as showExitConfirm, leaves the previous
     * one here.
     */
    private Widget menu;
    /**
     * The four figure widgets are created by buildScreen for every mode above 1, and isFinished
     * changes their frame numbers while a screen sits idle.
     */
    private Widget figure1;
    private Widget figure2;
    private Widget figure3;
    private Widget figure4;
    /**
     * Screen number set by buildScreen and overwritten by loadGame; handleKey, paint and
     * isFinished branch on it, and saveGame stores it so a saved challenge round can resume on the
     * right screen.
     */
    private int mode;
    public static int language;
    /**
     * Frame time that the splash and title timeouts and the idle animation measure from; -1 makes
     * the next frame take a new start time.
     */
    private long lastTick;
    /**
     * True for the run through events 0 to 3 started from main-menu entry 1, false for a single
     * event chosen from the event list.
     */
    private static boolean challengeRound;
    /**
     * Result of each of the eight slots in the current event, human slots below playerCount and
     * computer slots above; Integer.MIN_VALUE marks a slot without a result, and for events 0 and
     * 3 a lower value is better.
     */
    private int[] scores;
    /**
     * Medal counts of each slot packed one byte per rank: rank 0 in bits 16 to 23, rank 1 in bits
     * 8 to 15, rank 2 in bits 0 to 7.
     */
    private int[] medals;
    /**
     * Argument of the last showNewRecord call, reused when that screen's forward key opens the
     * slot panel.
     */
    private boolean newResult;
    /**
     * Bit i set means slot i still takes part in the current event; buildSlotPanel clears the bits
     * of slots ranked fifth or lower after the last human turn of a stage.
     */
    private static int slotBitmask;
    /**
     * Copy of slotBitmask taken by showSlotDetails before buildSlotPanel can clear bits; the back
     * keys put it back so stepping back undoes those removals.
     */
    private int savedSlotMask;
    /**
     * Number of human players, 1 to 4 once chosen; a saved 0 makes the challenge-round entry start
     * a new round instead of offering to resume.
     */
    private static int playerCount;
    /**
     * Slot whose turn it is; -1 when no human slot is left in the mask, and equal to playerCount
     * after the last name has been entered.
     */
    private static int currentSlot;
    /**
     * Buffer offset of the name being typed on the name-entry screen, checked by hasNonBlankText.
     */
    private int indexOffset;
    private Widget leftSoftLabel;
    private Widget rightSoftLabel;
    private Widget pauseOverlay;
    /**
     * Event number 0 to 3; it picks the Scene, the record, the value format and the range of
     * computer scores.
     */
    private int sequenceIndex;
    /**
     * Set when a Scene has delivered a result and cleared when name entry completes; the event
     * list and summary screens use it to decide where their back key leads.
     */
    private boolean newSlot;
    /**
     * Stage within the current event: showRoundStart starts it at 1 or 2, advanceSlot steps it,
     * and 3 means the event is over.
     */
    private static int stage;
    private Random random;
    private int firstStage;
    private static int screenHeight;
    private static int screenWidth;
    /**
     * Serialized state filled by saveGame and parsed by loadGame; between those calls it holds the
     * last saved round, which several handlers reload on purpose.
     */
    private byte[] saveBuffer;
    /**
     * Read and write cursor into saveBuffer, reset to 0 at the start of each save and load.
     */
    private int bufferPos;
    /**
     * Set by showNewRecord and saved with the state; it lets the slot panel's back key return to
     * the new-record screen and picks that panel's back label.
     */
    private boolean awaitingInput;
    /**
     * Last human slot that set a new medal record in the final stage, or -1; showPlayerMedals
     * reads its name and medals.
     */
    private int medalRecordSlot;
    /**
     * Marks the current result as already written, so showNewRecord and showSlotDetails do not
     * queue another save for it.
     */
    private boolean resultSaved;
    /**
     * True while a challenge round is being played from the main menu or a resumed save; several
     * back keys then leave to the main menu instead of stepping back.
     */
    private boolean roundActive;
    /**
     * Screen the exit confirmation returns to; only showSplash, showTitle, showLanguages and
     * showMainScreen set it.
     */
    private int lastMode;
    /**
     * Set by start when the application resumes on a menu screen; paint then draws an overlay and
     * the next key press only removes it.
     */
    private boolean resumeKeyPending = false;
    /**
     * Scene start steps: 0 idle, 1 banner requested, 2 Scene to be built by the next isFinished.
     */
    private int pendingAction;
    /**
     * Save steps: 0 idle, 1 banner requested, 2 save to run on the next isFinished.
     */
    private int saveStep;
    /**
     * Number picked on the value picker, passed to the Scene of event 2.
     */
    private int selectedValue;
    /**
     * Sound ids returned by Sound.register; isFinished sets all of them to -1 when it releases the
     * sound set.
     */
    public static int themeId;
    public static int germanThemeId;
    public static int happyId;
    public static int readySetId;
    public static int goId;
    /**
     * Active event Scene; while set it alone receives update, paint and key input.
     */
    private Scene scene;
    /**
     * Set from the exit confirmation; the next isFinished then saves and returns false.
     */
    private boolean finished = false;
    /**
     * Height taken by the title bar, or 0 when the screen has no title; screen content is laid out
     * below it.
     */
    private int deltaY;
    /**
     * Lower limit for list content, three pixels below the top of the bottom-bar image.
     */
    private int panelBottom;

    static {
        GameScreen.images = new Image[51];
    }

    public GameScreen() {
        // -1 makes the first isFinished frame start the splash timer.
        this.lastTick = -1L;
        this.initResources();
    }

    private final void initResources() {
        // The buffer is allocated and filled from /menu.bin only once, so a later GameScreen
        // reuses the texts and records already in memory.
        if (Assets.memoryBuffer == null) {
            Assets.allocMemoryBuffer(12361);
            TextRenderer.loadResource("/menu.bin", Assets.memoryBuffer, true);
        }
        // Font data starts at offset 0 of the same buffer; the three font images use cache slots 0
        // to 2.
        final byte[] fontData = Assets.getMemoryBuffer(0);
        collectGarbage();
        TextRenderer.setFontImage(loadImage(0, "/F1.png"), fontData, 11539, 0);
        TextRenderer.setFontImage(loadImage(2, "/F7.png"), fontData, 12033, 2);
        TextRenderer.setFontImage(loadImage(1, "/F6.png"), fontData, 11718, 1);
        // Only the theme is registered here; isFinished swaps in each event's sound set and back.
        this.loadTheme();
        GameScreen.playerCount = 0;
        // Seeded from the clock and used only for computer scores; the idle animation draws from
        // TextRenderer.random instead.
        this.random = new Random(System.currentTimeMillis());
        this.scores = new int[8];
        this.medals = new int[8];
        this.pendingAction = 0;
        GameScreen.language = 0;
        this.saveStep = 0;
        GameScreen.screenHeight = Assets.getScreenHeight();
        GameScreen.screenWidth = Assets.getScreenWidth();
        this.awaitingInput = false;
        // Starting records written before any save is read: two shorts of 1 form the medal record,
        // and each event record gets a first short. offset3 holds record 42 and offset4 record 41,
        // so event 2 gets 48 and event 1 gets 3200; loadGame replaces all of them on the title
        // screen.
        final int offset0 = textOffset(39);
        final int offset2 = textOffset(40);
        final int offset3 = textOffset(42);
        final int offset4 = textOffset(41);
        final int offset5 = textOffset(43);
        TextRenderer.writeShort(Assets.memoryBuffer, offset0, (short) 1);
        TextRenderer.writeShort(Assets.memoryBuffer, offset0 + 2, (short) 1);
        TextRenderer.writeShort(Assets.memoryBuffer, offset2, (short) 5300);
        TextRenderer.writeShort(Assets.memoryBuffer, offset3, (short) 48);
        TextRenderer.writeShort(Assets.memoryBuffer, offset4, (short) 3200);
        TextRenderer.writeShort(Assets.memoryBuffer, offset5, (short) 4700);
        // 238 bytes, the size saveGame writes to the record store.
        this.saveBuffer = new byte[238];
        // The constructor ends on the mode 0 screen, so the splash is the first thing shown.
        this.showSplash();
    }

    private final void loadTheme() {
        // Sound.init gets the number of sounds registered right after it; isFinished keeps the
        // same rule for every event set.
        Sound.init(1);
        GameScreen.themeId = Sound.register("/Theme", 0, 1, true);
    }

    /**
     * Called once per frame: finishes a pending Scene start, updates the Scene or the widgets,
     * runs a pending save, handles a Scene that just ended and returns false only after finished
     * was set.
     */
    public final boolean isFinished() {
        // Second step of the Scene start: paint has shown the banner and dropped the widgets, so
        // every sound is released and the chosen event's set is loaded before its Scene is
        // created.
        if (this.pendingAction == 2) {
            Sound.releaseAll();
            // All ids become -1 because the sounds they named have just been released.
            GameScreen.themeId = (GameScreen.germanThemeId = (GameScreen.happyId = (GameScreen.goId = (GameScreen.readySetId = -1))));
            System.gc();
            switch (this.sequenceIndex) {
                case 0: {
                    // In each case the count given to Sound.init equals the register calls that
                    // follow: 5, 1, 3 and 5.
                    Sound.init(5);
                    GameScreen.happyId = Sound.register("/Happy", 0, 1, true);
                    Sound.register("/Pos1", 0, 1, true);
                    Sound.register("/Neg1", 0, 1, true);
                    GameScreen.readySetId = Sound.register("/Ready_set", 0, 1, true);
                    GameScreen.goId = Sound.register("/Go", 0, 1, true);
                    this.scene = new HappyScene();
                    break;
                }
                case 1: {
                    Sound.init(1);
                    GameScreen.germanThemeId = Sound.register("/German_Dance", 0, 1, true);
                    this.scene = new DanceScene();
                    break;
                }
                case 2: {
                    Sound.init(3);
                    GameScreen.happyId = Sound.register("/Happy", 0, 1, true);
                    Sound.register("/Sad", 0, 1, true);
                    Sound.register("/Pos1", 0, 1, true);
                    // Carries the number chosen on the value picker into the Scene.
                    this.scene = new ResultScene(this.selectedValue);
                    break;
                }
                case 3: {
                    Sound.init(5);
                    GameScreen.happyId = Sound.register("/Happy", 0, 1, true);
                    Sound.register("/Pos1", 0, 1, true);
                    Sound.register("/Neg1", 0, 1, true);
                    GameScreen.readySetId = Sound.register("/Ready_set", 0, 1, true);
                    GameScreen.goId = Sound.register("/Go", 0, 1, true);
                    this.scene = new ReadyScene();
                    break;
                }
            }
            // A new turn starts with no medal record holder, and clearing pendingAction ends the
            // handshake.
            this.roundActive = false;
            this.medalRecordSlot = -1;
            this.pendingAction = 0;
        }
        int sceneResult = 0;
        boolean startGame = false;
        int tweenResult = -1;
        if (this.scene != null) {
            // A Scene whose update returns false has ended: its finished flag and score are kept,
            // it is dropped, and sceneResult triggers the handling further down in this same call.
            if (!this.scene.update()) {
                startGame = this.scene.finished;
                tweenResult = this.scene.getScore();
                sceneResult = 1;
                this.scene = null;
            }
        } else if (this.pendingAction == 0 && this.saveStep == 0) {
            this.root.update();
            if (this.pauseOverlay != null) {
                this.pauseOverlay.update();
            }
            // On the first title frame the saved state is read from the record store and written
            // back into saveBuffer without persisting; loadGame overwrote mode, so it is set back
            // to 1.
            if (this.mode == 1 && this.lastTick == -1L) {
                this.loadGame(true);
                this.saveGame(false, false);
                this.mode = 1;
            }
            if (this.lastTick == -1L) {
                this.lastTick = Assets.lastFrameTime;
            }
            else if (this.mode == 0 && Assets.lastFrameTime - this.lastTick > 2000L) {
                this.showTitle();
            }
            else if (this.mode == 1 && Assets.lastFrameTime - this.lastTick > 2000L) {
                this.showLanguages();
                this.menu.scrollToIndex(GameScreen.language);
            }
            else if (this.mode != 1 && this.figure1 != null) {
                switch (this.mode) {
                    case 5:
                    case 11:
                    case 12:
                    case 15:
                    case 17:
                    case 19:
                    case 20:
                    case 21:
                        break;
                    default: {
                        // occasionally switch the idle animation frame of each of the four figures
                        if (Assets.lastFrameTime - this.lastTick > 200L) {
                            // Resetting lastTick makes the next frame take a new start time, so
                            // one step happens roughly every 200 ms.
                            this.lastTick = -1L;
                            // New frames are (|r % 3| - 1) * 4 plus the figure number: -4, 0 or 4
                            // for the first figure up to -1, 3 or 7 for the fourth. Frame 4 of the
                            // first figure and frame 7 of the fourth are always re-rolled at the
                            // next step.
                            if (TextRenderer.random.nextInt() % 11 == 0 || this.figure1.frame == 4) {
                                this.figure1.frame = (Math.abs(TextRenderer.random.nextInt() % 3) - 1) * 4;
                            }
                            if (TextRenderer.random.nextInt() % 11 == 0) {
                                this.figure2.frame = (Math.abs(TextRenderer.random.nextInt() % 3) - 1) * 4 + 1;
                            }
                            if (TextRenderer.random.nextInt() % 11 == 0) {
                                this.figure3.frame = (Math.abs(TextRenderer.random.nextInt() % 3) - 1) * 4 + 2;
                            }
                            if (TextRenderer.random.nextInt() % 11 == 0 || this.figure4.frame == 7) {
                                this.figure4.frame = (Math.abs(TextRenderer.random.nextInt() % 3) - 1) * 4 + 3;
                            }
                            break;
                        }
                        break;
                    }
                }
            }
        }
        // saveStep 2 is set by paint after the "saving" banner is shown, so the save happens with
        // the banner on screen.
        if (this.saveStep == 2) {
            this.saveGame(true, !GameScreen.challengeRound);
            this.resultSaved = true;
            this.saveStep = 0;
        }
        // A Scene ended this frame: the event sounds are released and the theme is reloaded and
        // restarted before the next screen is built.
        if (sceneResult != 0) {
            Sound.releaseAll();
            this.loadTheme();
            Sound.rewind(GameScreen.themeId);
            Sound.play(GameScreen.themeId, 1);
            // With the Scene's finished flag set, control returns to the main menu with the
            // matching entry highlighted and roundActive set.
            if (startGame) {
                this.roundActive = true;
                if (GameScreen.challengeRound) {
                    this.awaitingInput = false;
                }
                collectGarbage();
                this.showMainScreen();
                this.menu.scrollToIndex(GameScreen.challengeRound ? 1 : 0);
            }
            else {
                // Otherwise the Scene's score becomes the current slot's result, computer slots
                // get generated scores and every slot is checked against the event record.
                this.newSlot = true;
                this.awaitingInput = false;
                this.scores[GameScreen.currentSlot] = tweenResult;
                this.drawComputerScores();
                boolean playing = false;
                // Slots are checked in order and each winner becomes the record the next must
                // beat, so playing reflects the last one. Example with one human, record 1200:
                // slot 0 scores 1300 and slot 3 scores 1400, both win, and since 3 is a computer
                // slot the slot panel is shown instead of the new-record screen.
                for (int i = 0; i < 8; ++i) {
                    if (this.updateRecord(i, false)) {
                        playing = (i < GameScreen.playerCount);
                    }
                }
                this.resultSaved = false;
                collectGarbage();
                if (playing) {
                    this.showNewRecord(true);
                }
                else {
                    this.showSlotDetails(true);
                }
            }
        }
        // Leaving: the fields take back the round state last written to saveBuffer, and that is
        // what gets persisted before the theme stops.
        if (this.finished) {
            this.loadGame(false);
            this.saveGame(true, false);
            Sound.stopCurrent(GameScreen.themeId);
            return false;
        }
        return true;
    }

    /**
     * Draws the active Scene alone, or else the widget tree with whatever banner, resume overlay
     * and soft labels the current state calls for.
     */
    public final void paint(final Graphics g) {
        if (this.scene != null) {
            this.scene.render(g);
            return;
        }
        // Nothing is drawn while a handshake is at step 2; for a Scene start the widget tree is
        // already null at that point.
        if (this.pendingAction != 2 && this.saveStep != 2) {
            this.root.paint(g);
            // First step of either handshake: the banner is drawn this frame and the step moves to
            // 2, so the slow work in isFinished happens only once the banner is on screen.
            if (this.pendingAction == 1 || this.saveStep == 1) {
                // Text 113 is used before a Scene start and 114 before a save; the text is centred
                // and drawn over a bordered strip as wide as the screen.
                final Widget exitLabel = new Widget();
                if (this.pendingAction == 1) {
                    exitLabel.initText(113, 0, 0, 0);
                }
                else {
                    exitLabel.initText(114, 0, 0, 0);
                }
                exitLabel.scrollAlong(0, GameScreen.screenWidth);
                exitLabel.scrollIntoRange(0, GameScreen.screenHeight);
                final Widget outline = new Widget();
                outline.initFillRect(-1, exitLabel.y - 2, GameScreen.screenWidth + 2, exitLabel.height + 4, 0, 0, 0);
                outline.paint(g);
                final Widget bannerFill = new Widget();
                bannerFill.initFillRect(0, exitLabel.y - 1, GameScreen.screenWidth, exitLabel.height + 2, 62, 180, 254);
                bannerFill.paint(g);
                exitLabel.paint(g);
                // The widgets and menu are dropped and the theme stopped here, before the next
                // isFinished loads the Scene's sounds and images.
                if (this.pendingAction == 1) {
                    this.releaseScreens();
                    Sound.stopCurrent(GameScreen.themeId);
                    this.pendingAction = 2;
                }
                else {
                    this.saveStep = 2;
                }
            }
            // The overlay is built on first use and kept until onInput clears it.
            if (this.resumeKeyPending) {
                if (this.pauseOverlay == null) {
                    this.pauseOverlay = new Widget();
                    this.pauseOverlay.initContainer();
                    final Widget maskW = new Widget();
                    maskW.initTextAt(127, 0, 0, 0, GameScreen.screenWidth, false);
                    maskW.scrollAlong(0, GameScreen.screenWidth);
                    maskW.scrollIntoRange(0, GameScreen.screenHeight);
                    final Widget outline2 = new Widget();
                    outline2.initFillRect(-1, maskW.y - 2, GameScreen.screenWidth + 2, maskW.height + 4, 0, 0, 0);
                    final Widget gld2 = new Widget();
                    gld2.initFillRect(0, maskW.y - 1, GameScreen.screenWidth, maskW.height + 2, 62, 180, 254);
                    this.pauseOverlay.addChild(outline2);
                    this.pauseOverlay.addChild(gld2);
                    this.pauseOverlay.addChild(maskW);
                }
                this.pauseOverlay.paint(g);
            }
            // On the language list both labels are built on first paint using the highlighted
            // language, so their text follows the selection; onInput nulls them when key 1 or 2
            // moves the list.
            if (this.mode == 3) {
                if (this.leftSoftLabel == null) {
                    GameScreen.language = this.menu.selectedIndex;
                    this.leftSoftLabel = new Widget();
                    this.rightSoftLabel = new Widget();
                    this.leftSoftLabel.initLabel(true, 55);
                    this.rightSoftLabel.initLabel(false, 75);
                }
                this.leftSoftLabel.paintLabel(g);
                this.rightSoftLabel.paintLabel(g);
                return;
            }
            // Other screens get their soft labels from buildScreen; only name entry adds a left
            // label, and only while the typed name holds a byte other than a space.
            if (this.mode != 0 && this.mode != 1) {
                if (this.mode == 8) {
                    if (this.hasNonBlankText()) {
                        if (this.leftSoftLabel == null) {
                            this.leftSoftLabel = new Widget();
                            this.leftSoftLabel.initLabel(true, 59);
                        }
                        this.leftSoftLabel.paintLabel(g);
                        return;
                    }
                    // A blank name clears the label and drops it, so it is built again once a
                    // character is typed.
                    if (this.leftSoftLabel != null) {
                        this.leftSoftLabel.initLabel(true, -1);
                    }
                    this.leftSoftLabel = null;
                }
                return;
            }
            // Splash and title draw only the cached right label.
            if (this.rightSoftLabel == null) {
                this.rightSoftLabel = new Widget();
                this.rightSoftLabel.initLabel(false, 75);
            }
            this.rightSoftLabel.paintLabel(g);
        }
    }

    /**
     * True only in mode 8 when the name at indexOffset has a byte other than 32 (space) within its
     * stringLength; an empty name or one of spaces only gives false.
     */
    private final boolean hasNonBlankText() {
        if (this.mode == 8) {
            final int length;
            if ((length = TextRenderer.stringLength(Assets.memoryBuffer, this.indexOffset)) < 1) {
                return false;
            }
            for (int i = 0; i < length; ++i) {
                if (Assets.memoryBuffer[this.indexOffset + i] != 32) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Suspends the canvas and passes the pause on to a running Scene.
     */
    public final void stop() {
        SouthParkVodafone.canvas.setSuspended(true, true);
        if (this.scene != null) {
            this.scene.pauseGame();
        }
    }

    /**
     * An active Scene gets pauseGame on resume as well and no overlay is shown; without a Scene
     * the theme stops and the resume overlay is requested.
     */
    public final void start() {
        SouthParkVodafone.canvas.setSuspended(false, true);
        if (this.scene != null) {
            this.scene.pauseGame();
            return;
        }
        this.resumeKeyPending = true;
        Sound.stopCurrent(GameScreen.themeId);
    }

    /**
     * Pointer positions are passed to Widget.setKeyState only once a widget tree exists.
     */
    public final void onPointer(final int x, final int y) {
        if (this.root != null) {
            Widget.setKeyState(x, y);
        }
    }

    /**
     * Input is ignored during either handshake. A Scene takes the whole key array; otherwise each
     * key goes to the widget tree first, and handleKey only sees keys the tree did not consume.
     */
    public final void onInput(final int[] keyState) {
        if (this.pendingAction == 0 && this.saveStep == 0) {
            if (this.scene != null) {
                this.scene.handleKeys(keyState);
                return;
            }
            // Keys are read in order until the first 0 entry.
            for (int i = 0; keyState[i] != 0 && i < keyState.length; ++i) {
                // The first key after a resume only removes the overlay and does nothing else.
                if (this.resumeKeyPending) {
                    this.resumeKeyPending = false;
                    this.pauseOverlay = null;
                }
                else if (this.root != null && !this.root.handleKey(keyState[i])) {
                    this.handleKey(keyState[i]);
                }
                else if (this.mode == 3 && (keyState[i] == 1 || keyState[i] == 2)) {
                    this.leftSoftLabel = null;
                    this.rightSoftLabel = null;
                }
            }
        }
    }

    /**
     * Moves between screens by mode. keyUp is set for the first group of codes and keyDown for the
     * second, never both at once; each case builds the next screen and often calls scrollToIndex
     * so that going back lands on the entry that led forward.
     */
    private final void handleKey(final int keyState) {
        final boolean keyUp = keyState == 65536 || keyState == 512 || keyState == 2097152 || keyState == 2097152;
        final boolean keyDown = !keyUp && (keyState == 4194304 || keyState == 16777216 || keyState == 8388608 || keyState == 4194304);
        switch (this.mode) {
            case 0: {
                if (keyUp) {
                    this.showTitle();
                    return;
                }
                if (keyDown) {
                    this.showExitConfirm();
                    return;
                }
                break;
            }
            case 1: {
                if (keyUp) {
                    this.leftSoftLabel = null;
                    this.showLanguages();
                    this.menu.scrollToIndex(GameScreen.language);
                    return;
                }
                // Back from the title needs lastTick to be set, so a key arriving in the title's
                // first frame cannot open the exit confirmation.
                if (keyDown && this.lastTick != -1L) {
                    this.showExitConfirm();
                    return;
                }
                break;
            }
            case 2: {
                if (keyUp) {
                    // Confirming the exit only sets the flag; isFinished saves and returns false
                    // on its next call.
                    this.finished = true;
                    return;
                }
                if (keyDown) {
                    // Back returns to the screen named by lastMode; showExitConfirm builds no
                    // list, so menu still holds the previous list and its selection can be
                    // restored.
                    switch (this.lastMode) {
                        case 0: {
                            this.showTitle();
                            return;
                        }
                        case 1: {
                            this.leftSoftLabel = null;
                            this.showLanguages();
                            this.menu.scrollToIndex(GameScreen.language);
                            return;
                        }
                        case 3: {
                            final int selected = this.menu.selectedIndex;
                            this.showLanguages();
                            this.menu.scrollToIndex(selected);
                            return;
                        }
                        case 4: {
                            final int selected = this.menu.selectedIndex;
                            this.showMainScreen();
                            this.menu.scrollToIndex(selected);
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                break;
            }
            case 3: {
                if (keyUp) {
                    // Confirming a language stores it in saveBuffer without persisting, opens the
                    // main menu and starts the theme.
                    GameScreen.language = this.menu.selectedIndex;
                    this.saveGame(false, true);
                    this.showMainScreen();
                    Sound.play(GameScreen.themeId, 0);
                    return;
                }
                if (keyDown) {
                    GameScreen.language = this.menu.selectedIndex;
                    this.showExitConfirm();
                    return;
                }
                // Any of these four codes updates language as the selection moves; other codes do
                // nothing here.
                if (keyState != 2 && keyState != 4096 && keyState != 1 && keyState != 64) {
                    break;
                }
                GameScreen.language = this.menu.selectedIndex;
                return;
            }
            case 4: {
                if (keyUp) {
                    // Entry indices follow showMainScreen: 0 single event, 1 challenge round, 2
                    // showHighScores, 3 sound toggle, 4 showHelp, 5 showExitConfirm.
                    switch (this.menu.selectedIndex) {
                        case 0: {
                            GameScreen.challengeRound = false;
                            this.showPlayerCount();
                            return;
                        }
                        case 1: {
                            GameScreen.challengeRound = true;
                            // A challenge round with a saved playerCount opens the resume menu;
                            // with none saved a new one starts with medals cleared.
                            this.loadGame(false);
                            if (GameScreen.playerCount == 0) {
                                this.clearSlots();
                                this.showPlayerCount();
                                return;
                            }
                            this.showTournamentMenu();
                            return;
                        }
                        case 2: {
                            this.showHighScores();
                            return;
                        }
                        case 3: {
                            // The fields are reloaded from saveBuffer first, so the saveGame call
                            // that follows writes the saved round back unchanged with only the new
                            // sound flag.
                            final boolean enabled = !Sound.enabled;
                            this.loadGame(false);
                            Sound.enabled = enabled;
                            this.saveGame(false, false);
                            if (Sound.enabled) {
                                if (!Sound.wasPlayed) {
                                    Sound.play(GameScreen.themeId, 0);
                                }
                            }
                            else {
                                Sound.stopCurrent(GameScreen.themeId);
                            }
                            // The main menu is rebuilt so the sound entry shows its new text;
                            // scroll position and arrow offset are carried over, the offset
                            // corrected by half the change in list width.
                            final int topIndex = this.menu.scrollTop;
                            final int xOffset = this.menu.arrowOffsetX;
                            final int width = this.menu.width;
                            this.showMainScreen();
                            this.menu.scrollToIndex(3);
                            this.menu.scrollTop = topIndex;
                            this.menu.arrowOffsetX = xOffset - this.menu.arrowOffsetX + (width - this.menu.width) / 2;
                            return;
                        }
                        case 4: {
                            this.showHelp();
                            return;
                        }
                        case 5: {
                            this.showExitConfirm();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                if (keyDown) {
                    this.showExitConfirm();
                    return;
                }
                break;
            }
            case 5: {
                if (keyDown) {
                    this.showMainScreen();
                    this.menu.scrollToIndex(2);
                    return;
                }
                break;
            }
            case 6: {
                if (keyUp) {
                    // Reloading also undoes the slot and stage changes showTournamentMenu made
                    // while choosing its entry text.
                    this.loadGame(false);
                    if (this.menu.selectedIndex == 0) {
                        // loadGame has put back the mode saved with the tournament, which decides
                        // where it goes on.
                        switch (this.mode) {
                            case 11:
                                this.roundActive = true;
                                this.showSummary();
                                return;
                            case 14:
                                this.showNewRecord(true);
                                return;
                            // A save made on the slot panel resumes as if that panel's forward key
                            // had been pressed, with the same steps as mode 15 below.
                            case 15:
                                this.roundActive = true;
                                this.advanceSlot(true);
                                if (GameScreen.stage == 3) {
                                    this.sequenceIndex = this.nextStage(true);
                                    if (this.sequenceIndex != -1) {
                                        GameScreen.stage = 0;
                                        GameScreen.currentSlot = 0;
                                        this.showSummary();
                                        return;
                                    }
                                    this.showStandings();
                                    return;
                                }
                                if (GameScreen.currentSlot != -1) {
                                    this.showRoundStart();
                                    return;
                                }
                                this.clearLitSlots();
                                this.drawComputerScores();
                                this.showSlotDetails(true);
                                return;
                            default:
                                return;
                        }
                    }
                    this.clearSlots();
                    this.showPlayerCount();
                    return;
                }
                if (keyDown) {
                    this.showMainScreen();
                    this.menu.scrollToIndex(1);
                    return;
                }
                break;
            }
            case 7: {
                if (keyUp) {
                    // Entry i means i + 1 players, and name entry starts at slot 0.
                    GameScreen.playerCount = this.menu.selectedIndex + 1;
                    GameScreen.currentSlot = 0;
                    this.showNameEntry();
                    return;
                }
                if (keyDown) {
                    // Back from the count goes to the resume menu when a challenge round is saved,
                    // otherwise to the main menu.
                    if (GameScreen.challengeRound) {
                        this.loadGame(false);
                        if (GameScreen.playerCount == 0) {
                            this.showMainScreen();
                            this.menu.scrollToIndex(1);
                            return;
                        }
                        this.showTournamentMenu();
                        return;
                    }
                    this.showMainScreen();
                    this.menu.scrollToIndex(0);
                    return;
                }
                break;
            }
            case 8: {
                if (keyUp) {
                    // A name made only of spaces does not advance.
                    if (this.hasNonBlankText()) {
                        ++GameScreen.currentSlot;
                        // After the last name a challenge round starts event 0 at once and queues
                        // a save; a single game goes on to the event list.
                        if (GameScreen.currentSlot == GameScreen.playerCount) {
                            this.newSlot = false;
                            if (GameScreen.challengeRound) {
                                GameScreen.currentSlot = 0;
                                GameScreen.stage = 0;
                                this.sequenceIndex = 0;
                                this.roundActive = true;
                                this.showSummary();
                                this.saveStep = 1;
                                return;
                            }
                            this.showEventList();
                            return;
                        }
                        this.showNameEntry();
                        return;
                    }
                    break;
                }
                if (keyDown) {
                    this.leftSoftLabel = null;
                    // Back walks to the previous name, or from the first name to the player count.
                    if (GameScreen.currentSlot == 0) {
                        this.showPlayerCount();
                        return;
                    }
                    --GameScreen.currentSlot;
                    this.showNameEntry();
                    return;
                }
                break;
            }
            case 10: {
                if (keyUp) {
                    // Picking an event clears medals and starts its first turn at slot 0, stage 0.
                    this.sequenceIndex = this.menu.selectedIndex;
                    this.clearSlots();
                    GameScreen.currentSlot = 0;
                    GameScreen.stage = 0;
                    this.showSummary();
                    this.leftSoftLabel = null;
                    return;
                }
                if (keyDown) {
                    // With newSlot set a result was already shown, so back leaves to the main
                    // menu; otherwise currentSlot is playerCount here and back reopens the last
                    // name.
                    if (this.newSlot) {
                        this.showMainScreen();
                        return;
                    }
                    --GameScreen.currentSlot;
                    this.showNameEntry();
                    this.leftSoftLabel = null;
                    return;
                }
                break;
            }
            case 11: {
                if (keyUp) {
                    this.showRoundStart();
                    return;
                }
                if (keyDown) {
                    // In a challenge round newSlot leads back to the previous event's standings
                    // with stage 3 marking it over, an active round leaves to the main menu, and a
                    // new round reopens the last name; outside one, back returns to the event
                    // list.
                    if (GameScreen.challengeRound) {
                        if (this.newSlot) {
                            this.sequenceIndex = this.nextStage(false);
                            GameScreen.stage = 3;
                            this.showStandings();
                            return;
                        }
                        if (this.roundActive) {
                            this.showMainScreen();
                            this.menu.scrollToIndex(1);
                            return;
                        }
                        GameScreen.currentSlot = GameScreen.playerCount - 1;
                        this.showNameEntry();
                        return;
                    }
                    GameScreen.currentSlot = GameScreen.playerCount;
                    this.showEventList();
                    this.menu.scrollToIndex(this.sequenceIndex);
                    return;
                }
                break;
            }
            case 12: {
                if (keyUp) {
                    // Event 2 asks for a number first; the other events start their Scene through
                    // the banner handshake.
                    if (this.sequenceIndex == 2) {
                        this.showValuePicker();
                        return;
                    }
                    this.pendingAction = 1;
                    return;
                }
                if (keyDown) {
                    // Back restores the mask taken with the slot panel, returns to the summary at
                    // the event's very first turn, and otherwise steps back to the previous slot's
                    // result.
                    GameScreen.slotBitmask = this.savedSlotMask;
                    if (GameScreen.stage == this.firstStage && GameScreen.currentSlot == 0) {
                        GameScreen.stage = 0;
                        this.showSummary();
                        return;
                    }
                    this.advanceSlot(false);
                    this.showSlotDetails(false);
                    return;
                }
                break;
            }
            case 13: {
                if (keyUp) {
                    // The picked number is kept for the Scene, then the banner handshake starts.
                    this.selectedValue = this.menu.value;
                    this.pendingAction = 1;
                    return;
                }
                if (keyDown) {
                    this.showRoundStart();
                    return;
                }
                break;
            }
            case 14: {
                if (keyUp) {
                    // After a new result resultSaved becomes false, so the slot panel queues a
                    // save in a challenge round.
                    this.resultSaved = !this.newResult;
                    this.showSlotDetails(this.newResult);
                    return;
                }
                if (keyDown) {
                    this.showMainScreen();
                    this.menu.scrollToIndex(GameScreen.challengeRound ? 1 : 0);
                    return;
                }
                break;
            }
            case 15: {
                if (keyUp) {
                    // Next turn: stage 3 ends the event, a valid slot plays next, and -1 means no
                    // human is left in the mask, so that stage's computer results are generated
                    // and shown at once.
                    this.advanceSlot(true);
                    if (GameScreen.stage == 3) {
                        if (GameScreen.challengeRound) {
                            if (this.medalRecordSlot != -1) {
                                this.showPlayerMedals();
                                return;
                            }
                            this.showStandings();
                            return;
                        }
                        GameScreen.currentSlot = GameScreen.playerCount;
                        this.showEventList();
                        this.menu.scrollToIndex(this.sequenceIndex);
                        return;
                    }
                    if (GameScreen.currentSlot != -1) {
                        this.showRoundStart();
                        return;
                    }
                    this.clearLitSlots();
                    this.drawComputerScores();
                    this.showSlotDetails(true);
                    return;
                }
                if (keyDown) {
                    // Back returns to the new-record screen when one was shown, except during an
                    // active challenge round.
                    if (this.awaitingInput && (!this.roundActive || !GameScreen.challengeRound)) {
                        this.showNewRecord(false);
                        return;
                    }
                    this.showMainScreen();
                    this.menu.scrollToIndex(GameScreen.challengeRound ? 1 : 0);
                    return;
                }
                break;
            }
            case 16: {
                if (keyUp) {
                    this.showStandings();
                    return;
                }
                if (keyDown) {
                    // Back restores the mask the slot panel may have reduced and steps to the
                    // previous slot's result.
                    GameScreen.slotBitmask = this.savedSlotMask;
                    this.advanceSlot(false);
                    this.showSlotDetails(false);
                    return;
                }
                break;
            }
            case 17: {
                if (keyUp) {
                    // Moves on to the next event, or to the final ranking after event 3.
                    this.sequenceIndex = this.nextStage(true);
                    if (this.sequenceIndex != -1) {
                        GameScreen.stage = 0;
                        GameScreen.currentSlot = 0;
                        this.showSummary();
                        return;
                    }
                    this.showRanking();
                    return;
                }
                if (keyDown) {
                    // Back goes to the main menu in an active round, else to the medal record
                    // screen if one exists, else to the previous result.
                    if (this.roundActive) {
                        this.showMainScreen();
                        this.menu.scrollToIndex(1);
                        return;
                    }
                    if (this.medalRecordSlot != -1) {
                        this.showPlayerMedals();
                        return;
                    }
                    GameScreen.slotBitmask = this.savedSlotMask;
                    this.advanceSlot(false);
                    this.showSlotDetails(false);
                    return;
                }
                break;
            }
            case 18: {
                if (keyUp) {
                    switch (this.menu.selectedIndex) {
                        case 0: {
                            this.showInstructions();
                            return;
                        }
                        case 1: {
                            this.showAbout();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                if (keyDown) {
                    this.showMainScreen();
                    this.menu.scrollToIndex(4);
                    return;
                }
                break;
            }
            case 19: {
                if (keyDown) {
                    // Leaving the instructions puts back three of the separators
                    // joinInstructions(true) set.
                    this.joinInstructions(false);
                    this.showHelp();
                    this.menu.scrollToIndex(0);
                    return;
                }
                break;
            }
            case 20: {
                if (keyDown) {
                    this.showHelp();
                    this.menu.scrollToIndex(1);
                }
                break;
            }
            case 21: {
                if (keyUp) {
                    this.showMainScreen();
                    this.menu.scrollToIndex(1);
                    return;
                }
                if (keyDown) {
                    // Back from the ranking shows the standings of event 3.
                    this.sequenceIndex = 3;
                    this.showStandings();
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Mode 0 shows a plain fill with image 48 centred; isFinished moves on after about 2000 ms
     * unless a key comes first.
     */
    private final void showSplash() {
        this.leftSoftLabel = null;
        this.lastTick = -1L;
        this.buildScreen(0, -1, -1, -1);
        this.lastMode = 0;
        final Widget mainLabelRow = new Widget();
        mainLabelRow.initImage(48, 0, -1, -1);
        mainLabelRow.scrollAlong(0, GameScreen.screenWidth);
        mainLabelRow.scrollIntoRange(0, GameScreen.screenHeight);
        this.root.addChild(mainLabelRow);
    }

    /**
     * Mode 1 shows image 49 centred and text 49 at a fixed position; lastTick -1 restarts the 2000
     * ms timeout.
     */
    private final void showTitle() {
        this.leftSoftLabel = null;
        this.lastTick = -1L;
        this.buildScreen(1, -1, -1, -1);
        this.lastMode = 1;
        final Widget logoFrame = new Widget();
        final Widget rightPadFrames = new Widget();
        rightPadFrames.initText(49, 0, 0, 0);
        logoFrame.initImage(49, 0, 0, 0);
        logoFrame.scrollIntoRange(0, GameScreen.screenHeight);
        logoFrame.scrollAlong(0, GameScreen.screenWidth);
        this.root.addChild(logoFrame);
        rightPadFrames.setPosition(130, 85);
        this.root.addChild(rightPadFrames);
    }

    /**
     * Mode 2 leaves lastMode untouched, which is how its back key finds the screen it came from.
     */
    private final void showExitConfirm() {
        this.buildScreen(2, -1, 60, 61);
        final Widget helpRow = new Widget();
        helpRow.initWrappedFlag(76, 0, -1, -1, GameScreen.screenWidth, GameScreen.screenHeight, true);
        helpRow.scrollAlong(0, GameScreen.screenWidth);
        helpRow.scrollIntoRange(0, this.panelBottom);
        this.root.addChild(helpRow);
    }

    private final void showLanguages() {
        this.buildScreen(3, -1, -1, -1);
        this.lastMode = 3;
        // Ids 0 to 4 are below 53, so textOffset does not shift them and the list reads the same
        // in every language.
        final Vector languageLabels = new Vector(5);
        Widget divider = null;
        for (int i = 0; i < 5; ++i) {
            (divider = new Widget()).initText(0 + i, 0, 0, 0);
            languageLabels.addElement(divider);
        }
        (this.menu = new Widget()).initList(languageLabels, GameScreen.screenWidth / 4, 10, 20, GameScreen.screenHeight - 10 - 11, true);
        this.root.addChild(this.menu);
    }

    private final void showMainScreen() {
        // Mode 4 resets medalRecordSlot and both soft labels; its six entries match the indices
        // handleKey acts on in case 4.
        this.medalRecordSlot = -1;
        this.leftSoftLabel = null;
        this.rightSoftLabel = null;
        this.buildScreen(4, -1, 55, 75);
        this.lastMode = 4;
        final Vector menuItems = new Vector(6);
        Widget wstart = new Widget();
        wstart.initText(78, 0, 0, 0);
        menuItems.addElement(wstart);
        wstart = new Widget();
        wstart.initText(79, 0, 0, 0);
        menuItems.addElement(wstart);
        wstart = new Widget();
        wstart.initText(86, 0, 0, 0);
        menuItems.addElement(wstart);
        final Widget wm = new Widget();
        // The sound entry shows text 80 or 81 depending on Sound.enabled.
        if (Sound.enabled) {
            wm.initText(80, 0, 0, 0);
        }
        else {
            wm.initText(81, 0, 0, 0);
        }
        menuItems.addElement(wm);
        wstart = new Widget();
        wstart.initText(82, 0, 0, 0);
        menuItems.addElement(wstart);
        wstart = new Widget();
        wstart.initText(75, 0, 0, 0);
        menuItems.addElement(wstart);
        (this.menu = new Widget()).initList(menuItems, GameScreen.screenWidth / 4, 10, 20, GameScreen.screenHeight - 10 - 11 + 5, true);
        this.root.addChild(this.menu);
    }

    /**
     * Mode 5 fills a grid with the four event records and the medal record's three counts. It
     * overwrites scores[0] to scores[3] and sequenceIndex to format the record values through
     * buildValueLabel.
     */
    private final void showHighScores() {
        this.buildScreen(5, 86, -1, 54);
        final Widget listB = new Widget();
        listB.initText(47, 0, 0, 0);
        final int offset0 = textOffset(39);
        final int offset2 = textOffset(40);
        final int offset3 = textOffset(41);
        final int offset4 = textOffset(42);
        final int offset5 = textOffset(43);
        final Widget grid = new Widget();
        final int height = Math.min(162, GameScreen.screenHeight - this.deltaY - 11);
        grid.initGrid(0, this.deltaY, GameScreen.screenWidth, height, 27);
        final Vector gridItems = new Vector(10);
        Widget labelWidget = new Widget();
        labelWidget.initText(79, 0, 0, 0);
        labelWidget.shiftOffset(25, 0);
        gridItems.addElement(labelWidget);
        labelWidget = new Widget();
        // A record's name follows its value: 4 bytes in for the medal record and 2 for an event
        // record, as updateRecord writes them.
        labelWidget.initByteText(Assets.memoryBuffer, offset0 + 4, 2, 0, 0);
        labelWidget.shiftOffset(25, 0);
        gridItems.addElement(labelWidget);
        labelWidget = new Widget();
        labelWidget.initText(71, 0, 0, 0);
        labelWidget.shiftOffset(25, 0);
        gridItems.addElement(labelWidget);
        labelWidget = new Widget();
        labelWidget.initByteText(Assets.memoryBuffer, offset2 + 2, 2, 0, 0);
        labelWidget.shiftOffset(25, 0);
        gridItems.addElement(labelWidget);
        labelWidget = new Widget();
        labelWidget.initText(72, 0, 0, 0);
        labelWidget.shiftOffset(25, 0);
        gridItems.addElement(labelWidget);
        labelWidget = new Widget();
        labelWidget.initByteText(Assets.memoryBuffer, offset3 + 2, 2, 0, 0);
        labelWidget.shiftOffset(25, 0);
        gridItems.addElement(labelWidget);
        labelWidget = new Widget();
        labelWidget.initText(73, 0, 0, 0);
        labelWidget.shiftOffset(25, 0);
        gridItems.addElement(labelWidget);
        labelWidget = new Widget();
        labelWidget.initByteText(Assets.memoryBuffer, offset4 + 2, 2, 0, 0);
        labelWidget.shiftOffset(25, 0);
        gridItems.addElement(labelWidget);
        labelWidget = new Widget();
        labelWidget.initText(74, 0, 0, 0);
        labelWidget.shiftOffset(25, 0);
        gridItems.addElement(labelWidget);
        labelWidget = new Widget();
        labelWidget.initByteText(Assets.memoryBuffer, offset5 + 2, 2, 0, 0);
        labelWidget.shiftOffset(25, 0);
        gridItems.addElement(labelWidget);
        grid.addRow(gridItems, 0, true);
        final Vector scoreItems = new Vector(10);
        scoreItems.addElement(listB);
        final int offsetSet = textOffset(39);
        // The medal record's two shorts joined into one packed medal value.
        final int longNum = TextRenderer.readShortAt(Assets.memoryBuffer, offsetSet) << 16 | TextRenderer.readShortAt(Assets.memoryBuffer, offsetSet + 2) & 0xFFFF;
        final Widget gridFooter = new Widget();
        gridFooter.initGrid(-1, -1, GameScreen.screenWidth, 68, 24);
        for (int j = 0; j < 3; ++j) {
            final Vector footerRow = new Vector(2);
            final Widget digit = new Widget();
            digit.initImage(50, j, 0, 0);
            footerRow.addElement(digit);
            final Widget scoreValueLabel = new Widget();
            // (2 - j) << 3 gives shifts 16, 8 and 0, so j = 0, 1, 2 read the rank 0, 1 and 2
            // counts; each count goes as digits and a 0 into its own 3-byte area starting at text
            // 26.
            final String dup = Integer.toString(longNum >> (2 - j << 3) & 0xFF);
            final int tensIndex = textOffset(26) + 3 * j;
            Assets.memoryBuffer[tensIndex + dup.length()] = 0;
            for (int k = dup.length() - 1; k >= 0; --k) {
                Assets.memoryBuffer[tensIndex + k] = (byte) dup.charAt(k);
            }
            scoreValueLabel.initByteText(Assets.memoryBuffer, tensIndex, 2, 0, 0);
            footerRow.addElement(scoreValueLabel);
            gridFooter.addRow(footerRow, j * 16 + 35 + 19, true);
        }
        scoreItems.addElement(gridFooter);
        scoreItems.addElement(listB);
        // Events 0 and 3 are stored at a tenth of their value and multiplied back by 10;
        // sequenceIndex is set before each call because buildValueLabel picks the format from it.
        this.scores[0] = (TextRenderer.readShortAt(Assets.memoryBuffer, offset2) & 0xFFFF) * 10;
        this.sequenceIndex = 0;
        final Widget slotWidget = this.buildValueLabel(0);
        slotWidget.shiftOffset(25, 0);
        scoreItems.addElement(slotWidget);
        scoreItems.addElement(listB);
        this.scores[1] = TextRenderer.readShortAt(Assets.memoryBuffer, offset3) & 0xFFFF;
        this.sequenceIndex = 1;
        final Widget slotWidget2 = this.buildValueLabel(1);
        slotWidget2.shiftOffset(25, 0);
        scoreItems.addElement(slotWidget2);
        scoreItems.addElement(listB);
        this.scores[2] = TextRenderer.readShortAt(Assets.memoryBuffer, offset4);
        this.sequenceIndex = 2;
        final Widget slotWidget3 = this.buildValueLabel(2);
        slotWidget3.shiftOffset(25, 0);
        scoreItems.addElement(slotWidget3);
        scoreItems.addElement(listB);
        this.scores[3] = TextRenderer.readShortAt(Assets.memoryBuffer, offset5) * 10;
        this.sequenceIndex = 3;
        final Widget slotWidget4 = this.buildValueLabel(3);
        slotWidget4.shiftOffset(25, 0);
        scoreItems.addElement(slotWidget4);
        grid.addRow(scoreItems, 60, true);
        grid.scrollAlong(0, GameScreen.screenWidth);
        grid.scrollIntoRange(this.deltaY, GameScreen.screenHeight - 11);
        this.root.addChild(grid);
    }

    /**
     * Mode 6 offers resume and new game. With the saved state loaded, one forward step that
     * reaches stage 3 with no next event makes the first entry text 90 instead of 88; these steps
     * change currentSlot and stage, which handleKey undoes by reloading.
     */
    private final void showTournamentMenu() {
        this.buildScreen(6, 79, 55, 54);
        final Vector menuItems = new Vector(1);
        for (int i = 0; i < 2; ++i) {
            final Widget mw = new Widget();
            int text;
            if (i == 0) {
                this.loadGame(false);
                // loadGame replaced mode, so it is set back to 6.
                this.mode = 6;
                this.advanceSlot(true);
                this.sequenceIndex = this.nextStage(true);
                if (GameScreen.stage == 3 && this.sequenceIndex == -1) {
                    text = 90;
                }
                else {
                    text = 88;
                }
            }
            else {
                text = 89;
            }
            mw.initText(text, 0, 0, 0);
            menuItems.addElement(mw);
        }
        (this.menu = new Widget()).initList(menuItems, GameScreen.screenWidth * 2 / 5, -1, 20, this.panelBottom - this.deltaY, true);
        this.menu.scrollIntoRange(this.deltaY, this.panelBottom);
        this.root.addChild(this.menu);
    }

    /**
     * Mode 7 lists four counts through placeText and highlights the current playerCount when one
     * is set.
     */
    private final void showPlayerCount() {
        this.buildScreen(7, 92, 55, 54);
        final Vector countItems = new Vector(4);
        Widget labelRow = null;
        for (int i = 0; i < 4; ++i) {
            (labelRow = new Widget()).initText(this.placeText(i), 0, 0, 0);
            countItems.addElement(labelRow);
        }
        (this.menu = new Widget()).initList(countItems, GameScreen.screenWidth / 3, -1, 20, this.panelBottom - this.deltaY, true);
        this.menu.scrollIntoRange(this.deltaY, this.panelBottom);
        if (GameScreen.playerCount != 0) {
            this.menu.scrollToIndex(GameScreen.playerCount - 1);
        }
        this.root.addChild(this.menu);
    }

    /**
     * Mode 8 edits the current slot's name in place in the shared buffer; input is capped at 10
     * bytes, the length updateRecord and saveGame copy per name.
     */
    private final void showNameEntry() {
        this.buildScreen(8, 93, -1, 54);
        this.indexOffset = textOffset(this.nameText(GameScreen.currentSlot, true));
        // A leading byte 124 is replaced by 0, so that name starts empty.
        if (Assets.memoryBuffer[this.indexOffset] == 124) {
            Assets.memoryBuffer[this.indexOffset] = 0;
        }
        final Widget label = new Widget();
        label.initText(this.nameText(GameScreen.currentSlot, false), 0, -1, -1);
        label.scrollIntoRange(this.deltaY, this.panelBottom);
        label.setPosition(GameScreen.screenWidth / 4, label.y - TextRenderer.getFontHeight(0));
        final Widget input = new Widget();
        input.initInput(0, Assets.memoryBuffer, this.indexOffset, 10, 83, 2, 55, -1, -1);
        input.scrollIntoRange(this.deltaY, this.panelBottom);
        input.setPosition(GameScreen.screenWidth / 4, input.y + TextRenderer.getFontHeight(0));
        this.root.addChild(label);
        this.root.addChild(input);
    }

    /**
     * Mode 10 lists the four event names; its right label is 57 after a result (newSlot) and 54
     * otherwise.
     */
    private final void showEventList() {
        int deltaMarker = 54;
        if (this.newSlot) {
            deltaMarker = 57;
        }
        this.buildScreen(10, 100, 56, deltaMarker);
        final Vector tens = new Vector(4);
        Widget next = null;
        for (int i = 0; i < 4; ++i) {
            next = new Widget();
            next.initText(this.eventName(i), 0, 0, 0);
            tens.addElement(next);
        }
        (this.menu = new Widget()).initList(tens, GameScreen.screenWidth / 5, -1, next.height + 1, this.panelBottom - this.deltaY, false);
        this.menu.scrollIntoRange(this.deltaY, this.panelBottom);
        this.root.addChild(this.menu);
    }

    /**
     * Mode 11 shows a wrapped text chosen by event, 142, 145, 148 or 151, with right label 57 in
     * an active challenge round and 54 otherwise.
     */
    private final void showSummary() {
        final int deltaMarker = (this.roundActive && GameScreen.challengeRound) ? 57 : 54;
        this.buildScreen(11, this.eventName(this.sequenceIndex), 56, deltaMarker);
        final Widget comic = new Widget();
        int comicId = -1;
        final int imageHeight = GameScreen.screenHeight - this.deltaY - 11 + 5;
        switch (this.sequenceIndex) {
            case 0: {
                comicId = 142;
                break;
            }
            case 1: {
                comicId = 145;
                break;
            }
            case 2: {
                comicId = 148;
                break;
            }
            case 3: {
                comicId = 151;
                break;
            }
        }
        comic.initWrappedFlag(comicId, 2, 1, this.deltaY + 5, GameScreen.screenWidth - 2, imageHeight, true);
        comic.scrollIntoRange(this.deltaY, GameScreen.screenHeight - 11 + 5);
        this.root.addChild(comic);
    }

    /**
     * Mode 12 opens the current slot's turn: event name, a stage or player text, the event record
     * and the player's name. On an event's first turn it also builds the mask and sets the
     * starting stage.
     */
    private final void showRoundStart() {
        final int panelTop = GameScreen.screenHeight - 11;
        // On the first slot of a fresh event the active mask is built: all 8 slots in a challenge
        // round, otherwise only the low playerCount bits (for example 3 players give 0b111).
        if (GameScreen.stage == 0 && GameScreen.currentSlot == 0) {
            if (GameScreen.challengeRound) {
                GameScreen.slotBitmask = 255;
            }
            else {
                GameScreen.slotBitmask = 0;
                for (int n = GameScreen.playerCount; n > 0; --n) {
                    GameScreen.slotBitmask <<= 1;
                    GameScreen.slotBitmask |= 1;
                }
            }
            // A single-human challenge round (not event 2) starts at stage 1, otherwise at stage
            // 2; firstStage keeps the start so fillComputerScores scales from it.
            if (this.sequenceIndex != 2 && GameScreen.challengeRound && GameScreen.playerCount <= 1) {
                GameScreen.stage = 1;
            }
            else {
                GameScreen.stage = 2;
            }
            this.firstStage = GameScreen.stage;
        }
        this.buildScreen(12, -1, 56, 54);
        final Widget eventTitle = new Widget();
        TextRenderer.selectFont(0);
        eventTitle.initText(this.eventName(this.sequenceIndex), 0, -1, 10);
        eventTitle.scrollAlong(0, GameScreen.screenWidth);
        this.root.addChild(eventTitle);
        final int ry = 10 + eventTitle.height * 2;
        final Widget comic = new Widget();
        if (GameScreen.challengeRound) {
            // A challenge round shows text 101 or 102 for stage 1 or 2; otherwise text 115 with
            // several players and 78 with one.
            switch (GameScreen.stage) {
                case 1: {
                    comic.initText(101, 0, 0, 0);
                    break;
                }
                case 2: {
                    comic.initText(102, 0, 0, 0);
                    break;
                }
            }
        }
        else if (GameScreen.playerCount > 1) {
            comic.initText(115, 0, 0, 0);
        }
        else {
            comic.initText(78, 0, 0, 0);
        }
        comic.setPosition(-1, ry);
        comic.scrollAlong(0, GameScreen.screenWidth);
        this.root.addChild(comic);
        final int imageFill = ry + comic.height;
        final int label2 = GameScreen.screenWidth;
        final Widget record = new Widget();
        record.initGrid(0, 0, GameScreen.screenWidth, 25, 25);
        final Vector flipBook = new Vector(1);
        final Widget occupied = new Widget();
        // Record of this event: value in the first short, name from byte 2.
        final int textOffset = textOffset(40 + this.sequenceIndex);
        occupied.initByteText(Assets.memoryBuffer, textOffset + 2, 2, 0, 0);
        flipBook.addElement(occupied);
        final int occupiedWidth = occupied.width;
        final int freeWidth = label2 - occupiedWidth;
        final Vector vector = new Vector(1);
        final int k = this.scores[0];
        // Borrows scores[0] to format the record value and restores the player's score right
        // after.
        this.scores[0] = TextRenderer.readShortAt(Assets.memoryBuffer, textOffset) & 0xFFFF;
        if (this.sequenceIndex == 0 || this.sequenceIndex == 3) {
            this.scores[0] *= 10;
        }
        final Widget recordValue = this.buildValueLabel(0);
        this.scores[0] = k;
        vector.addElement(recordValue);
        final int valueWidth = recordValue.width;
        final int leftWidth = freeWidth - valueWidth;
        // The offsets put the name left and the value right of centre, each moved in by a third of
        // the width the two leave free.
        record.addRow(flipBook, -GameScreen.screenWidth / 2 + leftWidth / 3 + occupiedWidth / 2, true);
        record.addRow(vector, GameScreen.screenWidth / 2 - leftWidth / 3 - valueWidth / 2, true);
        record.scrollAlong(0, GameScreen.screenWidth);
        // The record sits just above the bottom margin with its heading above, and the player's
        // name is centred between the stage text and that heading.
        final int y = panelTop - record.height;
        record.setPosition(-1, y);
        this.root.addChild(record);
        final Widget recordTitle = new Widget();
        recordTitle.initText(85, 0, 0, 0);
        recordTitle.scrollAlong(0, GameScreen.screenWidth);
        final int titleY = y - recordTitle.height;
        recordTitle.setPosition(-1, titleY);
        this.root.addChild(recordTitle);
        final Widget playerName = new Widget();
        playerName.initText(this.nameText(GameScreen.currentSlot, true), 2, 0, 0);
        playerName.scrollAlong(0, GameScreen.screenWidth);
        playerName.scrollIntoRange(imageFill, titleY);
        this.root.addChild(playerName);
    }

    /**
     * Mode 13 shows a number widget over text 46 with text 139 beside it; handleKey reads the
     * widget's value on confirm.
     */
    private final void showValuePicker() {
        this.buildScreen(13, 133, 56, 54);
        final Widget root = new Widget();
        final Vector rootValues = new Vector(1);
        this.menu = new Widget();
        this.menu.initNumber(0, Assets.memoryBuffer, textOffset(46), -1, -1, 50, 38, 60, 1);
        rootValues.addElement(this.menu);
        root.initGrid(-1, -1, GameScreen.screenWidth, this.menu.height, this.menu.height);
        root.addRow(rootValues, 0, true);
        final Vector topValues = new Vector(1);
        final Widget w = new Widget();
        w.initText(139, 0, -1, -1);
        topValues.addElement(w);
        root.addRow(topValues, this.menu.width / 2 + 8, false);
        root.scrollAlong(0, GameScreen.screenWidth);
        root.scrollIntoRange(this.deltaY, this.panelBottom);
        this.root.addChild(root);
    }

    /**
     * Mode 14 shows the current slot's name and result under texts 105 and 87; a new result not
     * yet saved queues a save.
     */
    private final void showNewRecord(final boolean newResult) {
        this.newResult = newResult;
        this.awaitingInput = true;
        this.buildScreen(14, -1, 56, 57);
        final Widget root = new Widget();
        root.initGrid(-1, -1, GameScreen.screenWidth, 75, 25);
        final Vector rootValues = new Vector(3);
        final Widget labelW = new Widget();
        labelW.initText(105, 0, 0, 0);
        rootValues.addElement(labelW);
        // Language 3 adds an extra text line on this screen.
        if (GameScreen.language == 3) {
            final Widget extraW = new Widget();
            extraW.initText(106, 0, 0, 0);
            rootValues.addElement(extraW);
        }
        final Widget choiceW = new Widget();
        choiceW.initText(87, 0, 0, 0);
        rootValues.addElement(choiceW);
        final Widget secondaryGrid = new Widget();
        secondaryGrid.initGrid(-1, -1, GameScreen.screenWidth, 25, 25);
        final Vector gridValues = new Vector(1);
        gridValues.addElement(this.nameLabel(GameScreen.currentSlot));
        final Vector secondValues = new Vector(1);
        secondValues.addElement(this.buildValueLabel(GameScreen.currentSlot));
        secondaryGrid.addRow(gridValues, 0, true);
        secondaryGrid.addRow(secondValues, 60, true);
        rootValues.addElement(secondaryGrid);
        root.addRow(rootValues, 0, true);
        root.scrollAlong(0, GameScreen.screenWidth);
        root.scrollIntoRange(0, GameScreen.screenHeight - 11);
        this.root.addChild(root);
        if (newResult && !this.resultSaved) {
            this.saveStep = 1;
        }
    }

    /**
     * Mode 15 shows the ranked slot panel; its back label is 54 when a new-record screen was shown
     * outside an active challenge round and 57 otherwise.
     */
    private final void showSlotDetails(final boolean newSlot) {
        if (newSlot) {
            this.roundActive = false;
        }
        int deltaMarker = 57;
        if (this.awaitingInput && (!this.roundActive || !GameScreen.challengeRound)) {
            deltaMarker = 54;
        }
        this.buildScreen(15, 103, 56, deltaMarker);
        // Taken before buildSlotPanel may clear bits, so the back keys can undo those removals.
        this.savedSlotMask = GameScreen.slotBitmask;
        final Widget slotPanel = this.buildSlotPanel(newSlot, this.deltaY + 5);
        this.root.addChild(slotPanel);
        // After the last turn of the final stage, medalRecordSlot records the last human slot that
        // set a new medal record.
        if (newSlot && GameScreen.stage == 2 && this.findNextSlot(true) == -1) {
            for (int i = 0; i < GameScreen.playerCount; ++i) {
                if (this.updateRecord(i, true)) {
                    this.medalRecordSlot = i;
                }
            }
        }
        // A challenge round saves after each result screen unless resultSaved already marks the
        // state as saved.
        if (GameScreen.challengeRound && !this.resultSaved) {
            this.saveStep = 1;
        }
    }

    /**
     * Mode 16 shows the medal record holder's name and three medal counts, each written into that
     * slot's value text area at 3 bytes per rank.
     */
    private final void showPlayerMedals() {
        this.buildScreen(16, -1, 56, 54);
        final Widget root = new Widget();
        root.initGrid(-1, -1, GameScreen.screenWidth, 75, 25);
        final Vector rootValues = new Vector(3);
        final Widget heading = new Widget();
        heading.initText(87, 0, 0, 0);
        rootValues.addElement(heading);
        // The same text 47 widget fills several empty cells.
        final Widget colon = new Widget();
        colon.initText(47, 2, 0, 0);
        rootValues.addElement(colon);
        rootValues.addElement(colon);
        root.addRow(rootValues, 0, false);
        final Vector scoreGridValues = new Vector(3);
        scoreGridValues.addElement(colon);
        scoreGridValues.addElement(colon);
        final Widget playerName = new Widget();
        playerName.initText(this.nameText(this.medalRecordSlot, true), 2, 0, 0);
        scoreGridValues.addElement(playerName);
        root.addRow(scoreGridValues, 60, true);
        for (int i = 0; i < 3; ++i) {
            final Vector triRuby = new Vector(3);
            final Widget medal = new Widget();
            medal.initImage(50, i, 0, 0);
            triRuby.addElement(colon);
            triRuby.addElement(medal);
            final Widget count = new Widget();
            // 16 - (i << 3) gives shifts 16, 8 and 0; for example medals 0x010203 give counts 1, 2
            // and 3.
            final int rubyPart = this.medals[this.medalRecordSlot] >> 16 - (i << 3) & 0xFF;
            final int textOffset = textOffset(this.valueText(this.medalRecordSlot)) + i * 3;
            final String dup = Integer.toString(rubyPart);
            Assets.memoryBuffer[textOffset + dup.length()] = 0;
            for (int j = dup.length() - 1; j >= 0; --j) {
                Assets.memoryBuffer[textOffset + j] = (byte) dup.charAt(j);
            }
            count.initByteText(Assets.memoryBuffer, textOffset, 2, 0, 0);
            triRuby.addElement(count);
            root.addRow(triRuby, 120 + i * 16, true);
        }
        root.scrollAlong(0, GameScreen.screenWidth);
        root.scrollIntoRange(this.deltaY, this.panelBottom);
        heading.scrollAlong(0, GameScreen.screenWidth);
        this.root.addChild(root);
    }

    /**
     * Mode 17 lists all eight slots by medals, one name row and three count rows, with a medal
     * image placed above each count row's offset.
     */
    private final void showStandings() {
        int deltaMarker = 54;
        if (this.roundActive) {
            deltaMarker = 57;
        }
        this.buildScreen(17, 104, 56, deltaMarker);
        final int deltaMarkerBar = this.deltaY;
        // This runs in mode 17, so sortByValue orders by the larger weighted medal total.
        final int[] capture = this.sortedSlots();
        Widget medal = null;
        for (int i = 0; i < 3; ++i) {
            medal = new Widget();
            medal.initImage(50, i, -1, -1);
            medal.setPosition(120 + 16 * i + 6 + 0 - medal.width / 2, deltaMarkerBar);
            this.root.addChild(medal);
        }
        final int gridTop = deltaMarkerBar + medal.height;
        final Widget photoGrid = new Widget();
        photoGrid.initGrid(6, gridTop, GameScreen.screenWidth, GameScreen.screenHeight - gridTop - 11, 22);
        photoGrid.arrowOffsetY = -3;
        final Vector photoGridRow = new Vector(8);
        for (int i = 0; i < 8; ++i) {
            final int n = capture[i];
            final Widget cell = new Widget();
            cell.initText(this.nameText(n, true), 2, 0, 0);
            photoGridRow.addElement(cell);
        }
        photoGrid.addRow(photoGridRow, 60, true);
        for (int i = 0; i < 3; ++i) {
            final Vector triRubyRow = new Vector(8);
            for (int i2 = 0; i2 < 8; ++i2) {
                final int tenNum = capture[i2];
                final Widget ruby = new Widget();
                final int rubyPart = this.medals[tenNum] >> 16 - (i << 3) & 0xFF;
                final int textOffset = textOffset(this.valueText(tenNum)) + i * 3;
                final String dup = Integer.toString(rubyPart);
                // Digits and a 0 go into the value text of slot tenNum, 3 bytes per rank, before
                // the widget reads them.
                Assets.memoryBuffer[textOffset + dup.length()] = 0;
                for (int l = dup.length() - 1; l >= 0; --l) {
                    Assets.memoryBuffer[textOffset + l] = (byte) dup.charAt(l);
                }
                ruby.initByteText(Assets.memoryBuffer, textOffset, 2, 0, 0);
                triRubyRow.addElement(ruby);
            }
            photoGrid.addRow(triRubyRow, 120 + i * 16, true);
        }
        photoGrid.arrowOffsetX = 4;
        this.root.addChild(photoGrid);
    }

    /**
     * Mode 21 shows closing text lines and then each human in ranking order with place text 116 +
     * place, where place also counts the computer slots ahead.
     */
    private final void showRanking() {
        int rowCount = 0;
        this.buildScreen(21, -1, 56, 54);
        final int[] ranking = this.sortedSlots();
        // rank of the best human player
        int bestHuman;
        // Ranking holds slot indices best first; indices at or above playerCount are computer
        // players.
        for (bestHuman = 0; bestHuman < 8 && ranking[bestHuman] >= GameScreen.playerCount; ++bestHuman) {}
        final Vector rows = new Vector(5);
        // The opening line shows when the one human made the top three or when there are several
        // humans.
        if (bestHuman < 3 || GameScreen.playerCount > 1) {
            final Widget line = new Widget();
            line.initText(105, 0, 0, 0);
            rows.addElement(line);
            ++rowCount;
            if (GameScreen.language == 3) {
                final Widget extraLine = new Widget();
                extraLine.initText(106, 0, 0, 0);
                rows.addElement(extraLine);
                ++rowCount;
            }
        }
        if (GameScreen.playerCount > 1) {
            final Widget line = new Widget();
            line.initText(111, 0, 0, 0);
            rows.addElement(line);
            ++rowCount;
            final Widget line2 = new Widget();
            line2.initText(112, 0, 0, 0);
            rows.addElement(line2);
            ++rowCount;
        }
        else {
            // With one human the place text 116 + bestHuman is inserted at a position that depends
            // on the language.
            final Widget placeLine = new Widget();
            placeLine.initText(116 + bestHuman, 0, 0, 0);
            final Widget line = new Widget();
            line.initText(106, 0, 0, 0);
            rows.addElement(line);
            ++rowCount;
            if (GameScreen.language == 0 || GameScreen.language == 1 || GameScreen.language == 2) {
                rows.addElement(placeLine);
                ++rowCount;
            }
            final Widget line2 = new Widget();
            line2.initText(107, 0, 0, 0);
            rows.addElement(line2);
            ++rowCount;
            if (GameScreen.language == 3) {
                rows.addElement(placeLine);
                ++rowCount;
            }
            final Widget line3 = new Widget();
            line3.initText(108, 0, 0, 0);
            rows.addElement(line3);
            ++rowCount;
            final Widget line4 = new Widget();
            line4.initText(109, 0, 0, 0);
            rows.addElement(line4);
            ++rowCount;
            if (GameScreen.language == 1 || GameScreen.language == 3 || GameScreen.language == 2) {
                final Widget line5 = new Widget();
                line5.initText(110, 0, 0, 0);
                rows.addElement(line5);
                ++rowCount;
            }
            if (GameScreen.language == 4) {
                rows.addElement(placeLine);
                ++rowCount;
            }
        }
        int remaining = GameScreen.playerCount;
        int place = 0;
        // Each pass skips computer slots and takes the next human; place counts the skipped ones
        // too, so one human behind two computers gets text 118.
        while (remaining-- > 0) {
            for (; ranking[place] >= GameScreen.playerCount; ++place) {}
            final int player = ranking[place];
            final Widget row = new Widget();
            row.initGrid(0, 0, GameScreen.screenWidth, 25, 25);
            final Vector placeCell = new Vector(1);
            final Vector nameCell = new Vector(1);
            final Widget name = new Widget();
            name.initText(this.nameText(player, true), 2, 0, 0);
            nameCell.addElement(name);
            final Widget placeLabel = new Widget();
            placeLabel.initText(116 + place, 2, 0, 0);
            placeCell.addElement(placeLabel);
            row.addRow(nameCell, -13, true);
            row.addRow(placeCell, 60, true);
            rows.addElement(row);
            ++rowCount;
            ++place;
        }
        final Widget list = new Widget();
        // Shows only as many 25-pixel rows as fit between the margins; a 208-pixel screen gives
        // (208 - 21) / 25 = 7.
        final int visibleRows = Math.min((GameScreen.screenHeight - 10 - 11) / 25, rowCount);
        list.initGrid(-1, -1, GameScreen.screenWidth, 25 * visibleRows, 25);
        list.addRow(rows, 0, true);
        list.scrollAlong(0, GameScreen.screenWidth);
        list.scrollIntoRange(10, GameScreen.screenHeight - 11);
        this.root.addChild(list);
    }

    /**
     * Mode 18 offers two entries, leading to showInstructions and showAbout.
     */
    private final void showHelp() {
        this.buildScreen(18, 82, 55, 54);
        final Vector soundValues = new Vector(2);
        Widget soundLabel = null;
        for (int i = 0; i < 2; ++i) {
            soundLabel = new Widget();
            soundLabel.initText((i == 0) ? 83 : 84, 0, 0, 0);
            soundValues.addElement(soundLabel);
        }
        (this.menu = new Widget()).initList(soundValues, GameScreen.screenWidth / 4, -1, 20, this.panelBottom - this.deltaY, true);
        this.menu.scrollIntoRange(this.deltaY, this.panelBottom);
        this.root.addChild(this.menu);
    }

    /**
     * Mode 19 sets the separators with joinInstructions(true) before wrapping text 141; its back
     * key undoes three of them.
     */
    private final void showInstructions() {
        this.buildScreen(19, 83, -1, 54);
        this.joinInstructions(true);
        final Widget diffMenu = new Widget();
        diffMenu.initWrappedFlag(141, 2, 1, this.deltaY + 5 + 5, GameScreen.screenWidth - 2, GameScreen.screenHeight - this.deltaY - 5 - 11, true);
        this.root.addChild(diffMenu);
    }

    /**
     * Mode 20 wraps text 50 below the title bar.
     */
    private final void showAbout() {
        this.buildScreen(20, 84, -1, 54);
        final Widget musicMenu = new Widget();
        musicMenu.initWrappedFlag(50, 2, 1, this.deltaY + 5 + 5, GameScreen.screenWidth - 2, GameScreen.screenHeight - this.deltaY - 5 - 11, true);
        this.root.addChild(musicMenu);
    }

    /**
     * Starts every screen: clears key state, sets mode and builds a new root with background,
     * optional title bar and two soft labels. Modes 0 and 1 get a plain fill; others get walls,
     * floor, backdrop, bottom bar and four figures placed from the bottom bar. titleText -1 means
     * no title and deltaY 0.
     */
    private final void buildScreen(final int newMode, final int titleText, final int leftLabel, final int rightLabel) {
        Assets.clearKeyState();
        this.mode = newMode;
        (this.root = new Widget()).initContainer();
        if (newMode == 0) {
            final Widget fill = new Widget();
            fill.initFill(0, 0, 0);
            this.root.addChild(fill);
        }
        else if (newMode == 1) {
            final Widget fill = new Widget();
            fill.initFill(0, 0, 0);
            this.root.addChild(fill);
        }
        else {
            final Widget leftWall = new Widget();
            final Widget rightWall = new Widget();
            final Widget wallGap = new Widget();
            final Widget floor = new Widget();
            final Widget backdrop = new Widget();
            final Widget bottomBar = new Widget();
            this.figure1 = new Widget();
            this.figure2 = new Widget();
            this.figure3 = new Widget();
            this.figure4 = new Widget();
            // Walls cover 5/8 of the width and 5/6 of the height; a 176 by 208 screen gives 110
            // and 173.
            final int wallWidth = GameScreen.screenWidth * 5 / 8;
            final int wallHeight = GameScreen.screenHeight * 5 / 6;
            leftWall.initFillRect(0, 0, wallWidth, wallHeight, 101, 49, 124);
            rightWall.initFillRect(wallWidth + 10, 0, GameScreen.screenWidth, wallHeight, 127, 74, 66);
            wallGap.initFillRect(wallWidth, 0, 10, wallHeight, 81, 71, 72);
            floor.initFillRect(0, wallHeight, GameScreen.screenWidth, GameScreen.screenHeight, 89, 49, 37);
            backdrop.initImage(5, 0, -1, -1);
            backdrop.setPosition(7, wallHeight + 10 - backdrop.height);
            bottomBar.initImage(6, 0, -1, -1);
            bottomBar.setPosition(7, wallHeight + 14 - bottomBar.height);
            // panelBottom and the figure positions come from the bottom bar even in modes that do
            // not add it.
            this.panelBottom = bottomBar.y + 3;
            this.figure1.initImage(8, -1, bottomBar.x + 6, bottomBar.y + 10);
            this.figure2.initImage(8, -1, bottomBar.x + 51, bottomBar.y + 10);
            this.figure3.initImage(8, -1, bottomBar.x + 97, bottomBar.y + 10);
            this.figure4.initImage(8, -1, bottomBar.x + 137, bottomBar.y + 10);
            this.root.addChild(leftWall);
            this.root.addChild(rightWall);
            this.root.addChild(wallGap);
            this.root.addChild(floor);
            this.root.addChild(backdrop);
            // These modes leave the bottom bar out and are the same modes isFinished skips for the
            // idle animation.
            switch (newMode) {
                case 5:
                case 11:
                case 12:
                case 15:
                case 17:
                case 19:
                case 20:
                case 21: {
                    break;
                }
                default: {
                    this.root.addChild(bottomBar);
                    break;
                }
            }
            this.root.addChild(this.figure1);
            this.root.addChild(this.figure2);
            this.root.addChild(this.figure3);
            this.root.addChild(this.figure4);
        }
        if (titleText != -1) {
            final Widget titleRect = new Widget();
            final Widget titleRectFrame = new Widget();
            final Widget titleTextWidget = new Widget();
            // deltaY is the font height plus 3 for the bar, then plus 2 below it: a 12-pixel font
            // gives 17.
            this.deltaY = TextRenderer.getFontHeight(0) + 3;
            titleRect.initFillRect(-2, 0, GameScreen.screenWidth + 1 + 1, this.deltaY + 1, 239, 204, 62);
            titleRectFrame.initFillRect(0, 0, GameScreen.screenWidth - -1 - 1, this.deltaY - 1, 62, 180, 254);
            titleTextWidget.initTextAt(titleText, 0, 2, 1, GameScreen.screenWidth - -1 - 3, true);
            this.root.addChild(titleRect);
            this.root.addChild(titleRectFrame);
            this.root.addChild(titleTextWidget);
            this.deltaY += 2;
        }
        else {
            this.deltaY = 0;
        }
        final Widget lw = new Widget();
        final Widget rw = new Widget();
        lw.initLabel(true, leftLabel);
        rw.initLabel(false, rightLabel);
        this.root.addChild(lw);
        this.root.addChild(rw);
    }

    /**
     * Builds the result grid: slots ranked by score, each with a rank cell (medal image or place
     * text), name and value. After the last human turn of a stage it clears the mask bits of slots
     * ranked fifth or lower, and in stage 2 of a challenge round it shows medals for ranks 0 to 2.
     */
    private final Widget buildSlotPanel(final boolean newSlot, final int rx) {
        final int[] slotIndices = new int[8];
        final int[] leastValues = new int[8];
        for (int i = 7; i >= 0; --i) {
            leastValues[i] = this.scores[i];
            slotIndices[i] = i;
        }
        // This runs in mode 15, so for events 0 and 3 sortByValue puts low times first and missing
        // results last.
        this.sortByValue(slotIndices, leastValues);
        final Widget gridPanel = new Widget();
        gridPanel.initGrid(GameScreen.screenWidth / 2, -1, GameScreen.screenWidth, 168, 24);
        gridPanel.scrollIntoRange(rx, GameScreen.screenHeight - 11);
        final Vector slotMenuItems = new Vector(8);
        final Vector menuItems = new Vector(8);
        final Vector numMenuItems = new Vector(8);
        int byteVal = 0;
        int medalCount = 0;
        int dhw = 0;
        for (int j = 0; j < 8; ++j) {
            final int slotId = slotIndices[j];
            // equal scores share a rank
            if (j != 0 && this.scores[slotIndices[j]] != this.scores[slotIndices[j - 1]]) {
                ++byteVal;
            }
            // Slots without a result are left out of the panel and keep their mask bit.
            if (this.scores[slotId] != Integer.MIN_VALUE) {
                if (byteVal >= 4 && this.findNextSlot(true) == -1) {
                    GameScreen.slotBitmask &= ~(1 << slotId);
                }
                final Widget slot = new Widget();
                // At most three medals are shown, except that a slot tied with the last medal rank
                // also gets one: ranks 0, 1, 2, 2 give four medals.
                if (byteVal >= 0 && byteVal < 3 && this.findNextSlot(true) == -1 && GameScreen.stage == 2 && GameScreen.challengeRound && (medalCount < 3 || byteVal == dhw)) {
                    if (newSlot) {
                        // Only a fresh result adds medals, so rebuilding the panel after a back
                        // key does not count them twice.
                        this.addMedal(slotId, byteVal);
                    }
                    dhw = byteVal;
                    ++medalCount;
                    slot.initImage(50, byteVal, 0, 0);
                }
                else {
                    slot.initText(this.placeText(byteVal), 2, 0, 0);
                }
                slotMenuItems.addElement(slot);
                menuItems.addElement(this.nameLabel(slotId));
                numMenuItems.addElement(this.buildValueLabel(slotId));
            }
        }
        gridPanel.addRow(menuItems, -13, true);
        gridPanel.addRow(slotMenuItems, -75, true);
        gridPanel.addRow(numMenuItems, 62, true);
        gridPanel.arrowOffsetX = 1;
        return gridPanel;
    }

    private final Widget nameLabel(final int n) {
        final Widget pmw = new Widget();
        pmw.initText(this.nameText(n, true), 2, 0, 0);
        return pmw;
    }

    /**
     * Formats scores[n] into slot n's text area: events 0 and 3 as a time through writeTime in
     * text 28 + n, others as digits and a 0 in text 19 + n. The format follows sequenceIndex, not
     * n.
     */
    private final Widget buildValueLabel(final int n) {
        final Widget w = new Widget();
        final int k = this.scores[n];
        if (this.sequenceIndex != 0 && this.sequenceIndex != 3) {
            final String kString = Integer.toString(k);
            final int offset = textOffset(this.valueText(n));
            Assets.memoryBuffer[offset + kString.length()] = 0;
            for (int i = kString.length() - 1; i >= 0; --i) {
                Assets.memoryBuffer[offset + i] = (byte) kString.charAt(i);
            }
            w.initText(this.valueText(n), 2, 0, 0);
        }
        else {
            final int textId = this.timeText(n);
            writeTime(Assets.memoryBuffer, textOffset(textId), k);
            w.initText(textId, 2, 0, 0);
        }
        return w;
    }

    /**
     * Slot indices ordered by weighted medal total, best first, using the mode 17 or 21 branch of
     * sortByValue.
     */
    private final int[] sortedSlots() {
        final int[] slotIndices = new int[8];
        final int[] leastValues = new int[8];
        for (int i = 7; i >= 0; --i) {
            leastValues[i] = this.weighMedals(this.medals[i]);
            slotIndices[i] = i;
        }
        this.sortByValue(slotIndices, leastValues);
        return slotIndices;
    }

    /**
     * true sets the byte just before each listed text to 10, a line feed; false puts 0 back only
     * before texts 144, 147 and 150, so the bytes before 142, 145, 148 and 151 keep 10.
     */
    private final void joinInstructions(final boolean b) {
        final byte[] data = Assets.memoryBuffer;
        if (b) {
            data[textOffset(142) - 1] = 10;
            data[textOffset(144) - 1] = 10;
            data[textOffset(145) - 1] = 10;
            data[textOffset(147) - 1] = 10;
            data[textOffset(148) - 1] = 10;
            data[textOffset(150) - 1] = 10;
            data[textOffset(151) - 1] = 10;
            return;
        }
        data[textOffset(144) - 1] = 0;
        data[textOffset(147) - 1] = 0;
        data[textOffset(150) - 1] = 0;
    }

    // writes a time given in milliseconds as digits into an "m:ss.t" template
    public static final void writeTime(final byte[] buffer, final int iterationVal, final int ten) {
        // For 83450 ms: minutes 1, seconds 23 and tenths 4 are written at offsets 0, 2, 3 and 5,
        // giving 1:23.4; offsets 1 and 4 are left as they are.
        final int j = ten / 60000 % 10;
        final int k = ten % 60000 / 1000;
        final int l = ten % 1000 / 100;
        buffer[iterationVal] = (byte) (48 + j);
        buffer[iterationVal + 2] = (byte) (48 + k / 10);
        buffer[iterationVal + 3] = (byte) (48 + k % 10);
        buffer[iterationVal + 5] = (byte) (48 + l);
    }

    /**
     * Compares a slot with a stored record and replaces it when better, copying the slot's 10-byte
     * name after the value. flag true uses the medal record at text 39 with 4 value bytes, false
     * the event record 40 + sequenceIndex with 2. Returns whether the record changed.
     */
    private final boolean updateRecord(final int slot, final boolean flag) {
        short flagTime = -1;
        short firstSlot = -1;
        final int kNum;
        final boolean gotTen;
        final int swap;
        if (flag) {
            kNum = textOffset(39);
            final int best = this.weighMedals(TextRenderer.readShortAt(Assets.memoryBuffer, kNum) << 16 | TextRenderer.readShortAt(Assets.memoryBuffer, kNum + 2) & 0xFFFF);
            final int slotMedals = this.medals[slot];
            // A medal total wins only when its weighted total, put in the top byte by weighMedals,
            // is higher.
            if (gotTen = this.weighMedals(slotMedals) > best) {
                flagTime = (short) (slotMedals >>> 16);
                firstSlot = (short) (slotMedals & 0xFFFF);
            }
            swap = 4;
        }
        else {
            kNum = textOffset(40 + this.sequenceIndex);
            final int subVal = TextRenderer.readShortAt(Assets.memoryBuffer, kNum) & 0xFFFF;
            if (this.sequenceIndex != 0 && this.sequenceIndex != 3) {
                gotTen = this.scores[slot] > subVal;
                flagTime = (short) this.scores[slot];
            }
            else {
                // Times are stored divided by 10 and compared multiplied by 10: stored 4700
                // against 45230 wins and stores 4523. A missing result never wins.
                gotTen = this.scores[slot] < subVal * 10 && this.scores[slot] != Integer.MIN_VALUE;
                flagTime = (short) (this.scores[slot] / 10);
            }
            swap = 2;
        }
        if (gotTen) {
            TextRenderer.writeShort(Assets.memoryBuffer, kNum, flagTime);
            if (firstSlot != -1) {
                TextRenderer.writeShort(Assets.memoryBuffer, kNum + 2, firstSlot);
            }
            final int buttonKeyOff = textOffset(this.nameText(slot, true));
            for (int i = 0; i < 10; ++i) {
                Assets.memoryBuffer[kNum + i + swap] = Assets.memoryBuffer[buttonKeyOff + i];
            }
            return true;
        }
        return false;
    }

    // puts a weighted medal total into the top byte so the value sorts by it
    private final int weighMedals(final int n) {
        // Rank 0 counts 3, rank 1 counts 2 (n >> 7 & 0xFE is that byte doubled for counts below
        // 128) and rank 2 counts 1. For 0x010200 the weight is 3 + 4 + 0 = 7, giving 0x07010200.
        final int j = (n >> 16 & 0xFF) * 3 + (n >> 7 & 0xFE) + (n & 0xFF);
        return j << 24 | n;
    }

    /**
     * Sorts the index array in place by m[index], best first: each pair is swapped when the later
     * one is better, leaving the worst of positions 0 to i at i. Better means larger, except in
     * mode 15 for events 0 and 3, where it means smaller with Integer.MIN_VALUE worst; equal
     * values are not swapped.
     */
    private final void sortByValue(final int[] initialX, final int[] m) {
        for (int i = initialX.length - 1; i > 0; --i) {
            for (int j = i - 1; j >= 0; --j) {
                final boolean greater;
                if (this.mode == 15 && (this.sequenceIndex == 0 || this.sequenceIndex == 3)) {
                    greater = ((m[initialX[i]] < m[initialX[j]] && m[initialX[i]] != Integer.MIN_VALUE) || m[initialX[j]] == Integer.MIN_VALUE);
                }
                else {
                    greater = (m[initialX[i]] > m[initialX[j]]);
                }
                if (greater) {
                    final int k = initialX[i];
                    initialX[i] = initialX[j];
                    initialX[j] = k;
                }
            }
        }
    }

    // increments the medal counter byte of the given rank
    private final void addMedal(final int n, final int amount) {
        final int overallNum = this.medals[n];
        // Rank 0 maps to shift 16, rank 1 to 8, rank 2 to 0, the same layout showPlayerMedals and
        // showStandings read back with 16 - (i << 3).
        final int c = 16 - (amount << 3);
        // For medals 0x010200 and rank 1 the shift is 8, that byte goes from 2 to 3, and -16711681
        // >> 8 (0xFFFF00FF) keeps the other bytes, giving 0x010300.
        this.medals[n] = ((overallNum >> c & 0xFF) + 1) << c | (overallNum & (-16711681 >> (16 - c)));
    }

    /**
     * Zeroes every slot's medals; scores are left alone.
     */
    private final void clearSlots() {
        for (int i = 0; i < 8; ++i) {
            this.medals[i] = 0;
        }
    }

    public static final int textOffset(int n) {
        // Ids above 52 are per-language text, shifted by 100 per language value; lower
        // ids are shared. The result is a byte offset read from the table at the start of
        // Assets.memoryBuffer.
        if (n > 52) {
            // For example id 78 with language 2 reads entry 278 of the table.
            n += GameScreen.language * 100;
        }
        return TextRenderer.readShort(Assets.memoryBuffer, 0, n);
    }

    private final int placeText(final int i) {
        return 5 + i;
    }

    /**
     * Humans use text 13 + n when b is true and 94 + n otherwise; computer slots use 62 + n
     * whatever b is, so slot 5 gives 67.
     */
    private final int nameText(final int n, final boolean b) {
        if (n < GameScreen.playerCount) {
            return b ? (13 + n) : (94 + n);
        }
        return 62 + n;
    }

    private final int timeText(final int n) {
        return 28 + n;
    }

    private final int valueText(final int n) {
        return 19 + n;
    }

    private final int eventName(final int n) {
        return 71 + n;
    }

    /**
     * Per event: step per stage, base and spread for fillComputerScores. Event 0 one stage past
     * firstStage gives 65000 - 8000 = 57000, plus or minus up to 4999.
     */
    private final void drawComputerScores() {
        switch (this.sequenceIndex) {
            case 0: {
                this.fillComputerScores(-8000, 65000, 5000);
                return;
            }
            case 1: {
                this.fillComputerScores(300, 1650, 250);
                return;
            }
            case 2: {
                this.fillComputerScores(0, 47, 10);
                return;
            }
            case 3: {
                this.fillComputerScores(-10000, 62000, 8000);
                break;
            }
        }
    }

    private final void fillComputerScores(final int sInitZ, final int sArgInt, int rlen) {
        // Keeps the % in the score formula from dividing by zero.
        if (rlen == 0) {
            rlen = 1;
        }
        // True when no mask bit below currentSlot is set, so currentSlot is the first active slot:
        // mask 0b1011 stays the same when shifted for slot 0 but becomes 0b1010 for slot 1. Every
        // other slot's result is then cleared.
        if (GameScreen.slotBitmask >>> GameScreen.currentSlot << GameScreen.currentSlot == GameScreen.slotBitmask) {
            for (int i = 0; i < 8; ++i) {
                if (i != GameScreen.currentSlot) {
                    this.scores[i] = Integer.MIN_VALUE;
                }
            }
        }
        int fftChunkSize = GameScreen.slotBitmask;
        int humanCount = 0;
        int chunkCount = 0;
        int k = 0;
        // Counts set mask bits over all 8 slots and records the count at the human/computer
        // boundary. humanCount stays 0 when playerCount is 0 or no human bit is set.
        while (k < 8) {
            chunkCount += fftChunkSize & 1;
            fftChunkSize >>>= 1;
            ++k;
            if (k == GameScreen.playerCount) {
                humanCount = chunkCount;
            }
        }
        int remaining;
        // remaining is how many computer slots get a score in this call: with mask 255 and two
        // humans, slot 0 gives 1 * 8 / 2 - 1 = 3 and slots 2, 3 and 4 are filled. With currentSlot
        // -1 every active computer slot without a result is filled.
        if (GameScreen.currentSlot != -1) {
            remaining = (GameScreen.currentSlot + 1) * chunkCount / humanCount - (GameScreen.currentSlot + 1);
        }
        else {
            remaining = chunkCount;
        }
        for (int l = 0; l < 8 && remaining > 0; ++l) {
            // Slots outside the mask are cleared without counting against remaining.
            if ((GameScreen.slotBitmask >> l & 1) == 0) {
                this.scores[l] = Integer.MIN_VALUE;
            }
            else if (this.scores[l] == Integer.MIN_VALUE && l >= GameScreen.playerCount) {
                int n2;
                // Base plus a per-stage step, times (stage - firstStage), plus a random spread in
                // (-rlen, rlen), since % keeps the sign of nextInt. Negative results are clamped
                // to 0.
                if ((n2 = sInitZ * (GameScreen.stage - this.firstStage) + sArgInt + this.random.nextInt() % rlen) < 0) {
                    n2 = 0;
                }
                this.scores[l] = n2;
                --remaining;
            }
        }
    }

    /**
     * Clears the results of every slot still in the mask, so the next stage's computer scores are
     * generated fresh.
     */
    private final void clearLitSlots() {
        for (int k = 0; k < 8; ++k) {
            if ((GameScreen.slotBitmask >> k & 1) != 0) {
                this.scores[k] = Integer.MIN_VALUE;
            }
        }
    }

    /**
     * Moves to the next or previous active human slot; past the end it wraps to the first or last
     * one and moves stage by one, with both ends mapped to 3. Two humans at stage 2, slot 1
     * forward: slot 0, stage 3. If currentSlot was already -1 it stays -1 and only the stage
     * moves.
     */
    private final void advanceSlot(final boolean forward) {
        final boolean validIndex = GameScreen.currentSlot != -1;
        GameScreen.currentSlot = this.findNextSlot(forward);
        if (GameScreen.currentSlot == -1) {
            if (validIndex) {
                GameScreen.currentSlot = this.findFirstSlot(forward);
            }
            GameScreen.stage += (forward ? 1 : -1);
            if (GameScreen.stage == -1 || GameScreen.stage > 3) {
                GameScreen.stage = 3;
            }
        }
    }

    /**
     * Searches only human slots (below playerCount) whose mask bit is set, and returns -1 when
     * currentSlot is already -1.
     */
    private final int findNextSlot(final boolean forward) {
        if (GameScreen.currentSlot == -1) {
            return -1;
        }
        if (forward) {
            for (int i = GameScreen.currentSlot + 1; i < GameScreen.playerCount; ++i) {
                if ((GameScreen.slotBitmask >>> i & 1) != 0) {
                    return i;
                }
            }
            return -1;
        }
        for (int i = GameScreen.currentSlot - 1; i >= 0; --i) {
            if ((GameScreen.slotBitmask >>> i & 1) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * First (b true) or last active human slot, or -1 when no human bit is set.
     */
    private final int findFirstSlot(final boolean b) {
        int found = -1;
        if (b) {
            int l;
            for (l = 0; l < GameScreen.playerCount; ++l) {
                if ((GameScreen.slotBitmask >>> l & 1) != 0) {
                    found = l;
                    break;
                }
            }
            if (l == GameScreen.playerCount) {
                return -1;
            }
            return found;
        }
        int j;
        for (j = GameScreen.playerCount - 1; j >= 0; --j) {
            if ((GameScreen.slotBitmask >>> j & 1) != 0) {
                found = j;
                break;
            }
        }
        if (j < 0) {
            return -1;
        }
        return found;
    }

    /**
     * Next or previous event in a challenge round, or -1 when it would leave 0 to 3 or no
     * challenge round runs; 3 forward gives -1, which leads to showRanking.
     */
    private final int nextStage(final boolean flag) {
        if (this.sequenceIndex != -1 && GameScreen.challengeRound) {
            final int stage = flag ? (this.sequenceIndex + 1) : (this.sequenceIndex - 1);
            if (stage >= 0 && stage < 4) {
                return stage;
            }
            return -1;
        }
        return -1;
    }

    public static final void collectGarbage() {
        System.gc();
    }

    /**
     * Drops the widget tree and menu so their memory can be reclaimed before the Scene's resources
     * load.
     */
    private final void releaseScreens() {
        this.root = null;
        this.menu = null;
        collectGarbage();
    }

    /**
     * Maps a sprite id to its image, loaded through loadImage into the cache slot of the same id,
     * and the two numbers passed to Sprite; ids without a case give null.
     */
    public static final Sprite getSprite(final int n) {
        switch (n) {
            case 5: {
                return new Sprite(loadImage(n, "/M8.png"), 82, 113);
            }
            case 6: {
                return new Sprite(loadImage(n, "/M6.png"), 166, 50);
            }
            case 7: {
                return new Sprite(loadImage(n, "/M7.png"), 16, 9);
            }
            case 8: {
                return new Sprite(loadImage(n, "/S8.png"), 22, 22);
            }
            case 10: {
                return new Sprite(loadImage(n, "/O31.png"), 50, 25);
            }
            case 11: {
                return new Sprite(loadImage(n, "/S1.png"), 100, 79);
            }
            case 12: {
                return new Sprite(loadImage(n, "/O5.png"), 33, 66);
            }
            case 13: {
                return new Sprite(loadImage(n, "/O3.png"), 88, 132);
            }
            case 14: {
                return new Sprite(loadImage(n, "/O13.png"), 176, 21);
            }
            case 15: {
                return new Sprite(loadImage(n, "/O43.png"), 25, 27);
            }
            case 16: {
                return new Sprite(loadImage(n, "/O1.png"), 21, 21);
            }
            case 17: {
                return new Sprite(loadImage(n, "/O7.png"), 5, 5);
            }
            case 18: {
                return new Sprite(loadImage(n, "/O9.png"), 9, 7);
            }
            case 19: {
                return new Sprite(loadImage(n, "/O35.png"), 64, 66);
            }
            case 20: {
                return new Sprite(loadImage(n, "/O18.png"), 57, 81);
            }
            case 21: {
                return new Sprite(loadImage(n, "/O14.png"), 57, 43);
            }
            case 22: {
                return new Sprite(loadImage(n, "/O25.png"), 36, 66);
            }
            case 23: {
                return new Sprite(loadImage(n, "/S6.png"), 80, 100);
            }
            case 24: {
                return new Sprite(loadImage(n, "/O15.png"), 42, 43);
            }
            case 25: {
                return new Sprite(loadImage(n, "/O16.png"), 31, 41);
            }
            case 26: {
                return new Sprite(loadImage(n, "/O17.png"), 32, 36);
            }
            case 27: {
                return new Sprite(loadImage(n, "/O20.png"), 83, 33);
            }
            case 28: {
                return new Sprite(loadImage(n, "/S4.png"), 22, 26);
            }
            case 29: {
                return new Sprite(loadImage(n, "/O10.png"), 104, 173);
            }
            case 30: {
                return new Sprite(loadImage(n, "/O24.png"), 42, 37);
            }
            case 31: {
                return new Sprite(loadImage(n, "/O27.png"), 93, 55);
            }
            case 32: {
                return new Sprite(loadImage(n, "/O21.png"), 74, 60);
            }
            case 33: {
                return new Sprite(loadImage(n, "/O33.png"), 41, 26);
            }
            case 34: {
                return new Sprite(loadImage(n, "/O22.png"), 26, 12);
            }
            case 35: {
                return new Sprite(loadImage(n, "/O11.png"), 43, 18);
            }
            case 36: {
                return new Sprite(loadImage(n, "/O34.png"), 43, 17);
            }
            case 37: {
                return new Sprite(loadImage(n, "/O12.png"), 37, 18);
            }
            case 38: {
                return new Sprite(loadImage(n, "/O8.png"), 41, 12);
            }
            case 39: {
                return new Sprite(loadImage(n, "/S2.png"), 68, 84);
            }
            case 40: {
                return new Sprite(loadImage(n, "/O19.png"), 87, 68);
            }
            case 41: {
                return new Sprite(loadImage(n, "/O26.png"), 176, 68);
            }
            case 42: {
                return new Sprite(loadImage(n, "/O36.png"), 11, 11);
            }
            case 43: {
                return new Sprite(loadImage(n, "/O28.png"), 10, 22);
            }
            case 44: {
                return new Sprite(loadImage(n, "/S3.png"), 18, 10);
            }
            case 45: {
                return new Sprite(loadImage(n, "/S5.png"), 13, 15);
            }
            case 46: {
                return new Sprite(loadImage(n, "/S7.png"), 24, 19);
            }
            case 47: {
                return new Sprite(loadImage(n, "/O40.png"), 10, 22);
            }
            case 48: {
                return new Sprite(loadImage(n, "/M10.png"), 176, 64);
            }
            case 49: {
                return new Sprite(loadImage(n, "/M9.png"), 176, 208);
            }
            case 50: {
                return new Sprite(loadImage(n, "/O41.png"), 17, 20);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Loads each image once; if Image.createImage throws IOException the slot stays null, null is
     * returned and the next call tries again.
     */
    public static final Image loadImage(final int n, final String str) {
        if (GameScreen.images[n] == null) {
            try {
                GameScreen.images[n] = Image.createImage(str);
            }
            catch (IOException _ex) {}
        }
        return GameScreen.images[n];
    }

    /**
     * Serializes state into saveBuffer and, when persist is true, writes it to the record store.
     * With settingsOnly only language and records are written, leaving the round state behind them
     * as the last full save wrote it.
     */
    private final void saveGame(final boolean persist, final boolean settingsOnly) {
        this.bufferPos = 0;
        this.writeInt(GameScreen.language);
        // The layout here must match loadGame byte for byte: language, a 14-byte medal record, four
        // 12-byte event records interleaved in the order 40, 42, 41, 43, then the round state. The
        // full state is 238 bytes only when playerCount is 4.
        for (int i = 0; i < 14; ++i) {
            this.saveBuffer[this.bufferPos++] = Assets.memoryBuffer[textOffset(39) + i];
        }
        for (int i = 0; i < 12; ++i) {
            this.saveBuffer[this.bufferPos++] = Assets.memoryBuffer[textOffset(40) + i];
            this.saveBuffer[this.bufferPos++] = Assets.memoryBuffer[textOffset(42) + i];
            this.saveBuffer[this.bufferPos++] = Assets.memoryBuffer[textOffset(41) + i];
            this.saveBuffer[this.bufferPos++] = Assets.memoryBuffer[textOffset(43) + i];
        }
        if (!settingsOnly) {
            this.saveBuffer[this.bufferPos++] = (byte) (this.awaitingInput ? 1 : 0);
            this.saveBuffer[this.bufferPos++] = (byte) (Sound.enabled ? 1 : 0);
            this.writeInt(this.mode);
            for (int i = 0; i < 8; ++i) {
                this.writeInt(this.scores[i]);
                this.writeInt(this.medals[i]);
            }
            this.writeInt(GameScreen.slotBitmask);
            this.writeInt(this.savedSlotMask);
            this.writeInt(GameScreen.playerCount);
            for (int i = 0; i < GameScreen.playerCount; ++i) {
                for (int j = 0; j < 10; ++j) {
                    // Names are copied 10 bytes each in 11-byte steps from text 13, which assumes
                    // the human name texts lie 11 bytes apart.
                    this.saveBuffer[this.bufferPos++] = Assets.memoryBuffer[textOffset(13) + 11 * i + j];
                }
            }
            this.writeInt(GameScreen.currentSlot);
            this.writeInt(this.sequenceIndex);
            this.writeInt(GameScreen.stage);
            this.saveBuffer[this.bufferPos++] = (byte) (this.newSlot ? 1 : 0);
        }
        // The store is deleted and recreated so it holds one record; the first record of a new
        // store gets id 1, which loadGame reads. Errors here are caught and ignored.
        if (persist) {
            try {
                RecordStore.deleteRecordStore("SouthParkVodaphone");
            }
            catch (RecordStoreNotFoundException ex) {}
            catch (Exception ex2) {}
            RecordStore rs = null;
            // All 238 bytes are written whatever settingsOnly was.
            try {
                (rs = RecordStore.openRecordStore("SouthParkVodaphone", true)).addRecord(this.saveBuffer, 0, 238);
            }
            catch (RecordStoreFullException ex3) {}
            catch (RecordStoreException ex4) {}
            catch (Exception ex5) {}
            finally {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                }
                catch (RecordStoreException ex6) {}
                catch (Exception ex7) {}
            }
        }
    }

    /**
     * Little-endian, low byte first: 0x00000102 is written as 02 01 00 00, and readInt reads it
     * back.
     */
    private final void writeInt(final int value) {
        this.saveBuffer[this.bufferPos++] = (byte) (value & 0xFF);
        this.saveBuffer[this.bufferPos++] = (byte) (value >> 8 & 0xFF);
        this.saveBuffer[this.bufferPos++] = (byte) (value >> 16 & 0xFF);
        this.saveBuffer[this.bufferPos++] = (byte) (value >> 24 & 0xFF);
    }

    /**
     * With fromRMS, record 1 is read into saveBuffer first; a missing store returns false with
     * nothing changed, and other errors delete the store before the buffer is parsed as it stands.
     * Without it the fields are simply set back from the buffer.
     */
    private final boolean loadGame(final boolean fromRMS) {
        if (fromRMS) {
            RecordStore rs = null;
            try {
                try {
                    (rs = RecordStore.openRecordStore("SouthParkVodaphone", false)).getRecord(1, this.saveBuffer, 0);
                }
                finally {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                }
            }
            catch (RecordStoreNotFoundException ex) {
                return false;
            }
            catch (RecordStoreFullException ex2) {}
            catch (Exception ex3) {
                try {
                    RecordStore.deleteRecordStore("SouthParkVodaphone");
                }
                catch (RecordStoreException ex4) {}
            }
        }
        // mode, currentSlot, stage and sequenceIndex are replaced too, which is why callers such
        // as isFinished and showTournamentMenu set mode again afterwards.
        this.bufferPos = 0;
        GameScreen.language = this.readInt();
        for (int i = 0; i < 14; ++i) {
            Assets.memoryBuffer[textOffset(39) + i] = this.saveBuffer[this.bufferPos++];
        }
        for (int i = 0; i < 12; ++i) {
            Assets.memoryBuffer[textOffset(40) + i] = this.saveBuffer[this.bufferPos++];
            Assets.memoryBuffer[textOffset(42) + i] = this.saveBuffer[this.bufferPos++];
            Assets.memoryBuffer[textOffset(41) + i] = this.saveBuffer[this.bufferPos++];
            Assets.memoryBuffer[textOffset(43) + i] = this.saveBuffer[this.bufferPos++];
        }
        this.awaitingInput = (this.saveBuffer[this.bufferPos++] == 1);
        Sound.enabled = (this.saveBuffer[this.bufferPos++] == 1);
        this.mode = this.readInt();
        for (int i = 0; i < 8; ++i) {
            this.scores[i] = this.readInt();
            this.medals[i] = this.readInt();
        }
        GameScreen.slotBitmask = this.readInt();
        this.savedSlotMask = this.readInt();
        GameScreen.playerCount = this.readInt();
        for (int i = 0; i < GameScreen.playerCount; ++i) {
            for (int j = 0; j < 10; ++j) {
                Assets.memoryBuffer[textOffset(13) + 11 * i + j] = this.saveBuffer[this.bufferPos++];
            }
        }
        GameScreen.currentSlot = this.readInt();
        this.sequenceIndex = this.readInt();
        GameScreen.stage = this.readInt();
        this.newSlot = (this.saveBuffer[this.bufferPos++] == 1);
        return true;
    }

    private final int readInt() {
        // Assembles from byte 3 down to byte 0, mirroring writeInt.
        int j = (this.saveBuffer[this.bufferPos + 3] & 0xFF);
        j = (j << 8 | (this.saveBuffer[this.bufferPos + 2] & 0xFF));
        j = (j << 8 | (this.saveBuffer[this.bufferPos + 1] & 0xFF));
        final int k = (j << 8 | (this.saveBuffer[this.bufferPos] & 0xFF));
        this.bufferPos += 4;
        return k;
    }

    /**
     * Static builder for other classes: text 125 centred around the top fifth and textId wrapped
     * in the middle fifth with 5-pixel side margins; selectFont(0) comes first so getFontHeight
     * measures that font.
     */
    public static final Widget buildPauseScreen(final int textId, final int n) {
        final Widget root = new Widget();
        root.initContainer();
        final Widget barLbl = new Widget();
        TextRenderer.selectFont(0);
        barLbl.initText(125, 0, -1, GameScreen.screenHeight / 5 - TextRenderer.getFontHeight(0) / 2);
        barLbl.scrollAlong(0, GameScreen.screenWidth);
        root.addChild(barLbl);
        final Widget label = new Widget();
        label.initWrappedPlain(textId, 2, 5, GameScreen.screenHeight * 2 / 5 + 4, GameScreen.screenWidth - 10, GameScreen.screenHeight * 2 / 5 - 8);
        root.addChild(label);
        return root;
    }

    /**
     * Static builder showing text 126 centred on the screen.
     */
    public static final Widget buildQuitScreen() {
        final Widget root = new Widget();
        root.initContainer();
        final Widget barLbl = new Widget();
        TextRenderer.selectFont(0);
        barLbl.initText(126, 0, -1, -1);
        barLbl.scrollAlong(0, GameScreen.screenWidth);
        barLbl.scrollIntoRange(0, GameScreen.screenHeight);
        root.addChild(barLbl);
        return root;
    }

    public static final void playSound(final String key) {
        // Sounds play only while Sound.enabled is set.
        if (Sound.enabled) {
            Sound.playKey(key);
        }
    }
}

package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that drives the game: run() steps the current screen, requests a repaint and
 * then waits until paint() has run, so updates and paints alternate one to one.
 */
public class Assets extends FullCanvas implements Runnable {

    private static int screenWidth;
    private static int screenHeight;
    private Screen currentScreen;
    public Screen menuScreen;
    private int stateFlags = 0;   // 1=running, 2=suspended (bits 32/64 mark the suspend sources), 4=exiting; bit 16 keeps the current screen
    public static byte[] memoryBuffer;
    public static int frameDelta;   // ms since last frame, clamped to [0, 200]
    public static long lastFrameTime;
    public int directionMask = 15;   // direction keys (bits 0-3)
    public int keypadMask = 5440;  // keypad 2, 4, 6, 8 (bits 6, 8, 10, 12)
    private static int[] keyBits;
    private static short keyBitCount;
    public Screen nextScreen;
    private int heldKeys;      // bitmask of currently held keys
    private int changedKeys;   // bitmask of keys with a pending press or release
    private int pressedKeys;   // bitmask of keys that were pressed during this frame
    private int releasedKeys;  // bitmask of keys that were released during this frame

    public Assets() {
        init();
    }

    private final void init() {
        resetKeys();
        stateFlags = 1;
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public final void showNotify() {
        if (currentScreen != null) currentScreen.start();
    }

    public final void hideNotify() {
        if (currentScreen != null) currentScreen.stop();
    }

    /**
     * The first suspend replaces all flags with 2, dropping the running bit and bit 16. Bits 32
     * and 64 record which source asked. Resume happens only after both sources have cleared, and
     * it sets the flags back to exactly 1.
     */
    public final void setSuspended(boolean suspended, boolean tempOnly) {
        if (suspended) {
            if ((stateFlags & 2) == 0) {
                stateFlags = 2;  // pause
            }
            stateFlags |= (tempOnly ? 64 : 32);
        } else if ((stateFlags & 2) != 0) {
            stateFlags &= ~(tempOnly ? 64 : 32);
            if ((stateFlags & 96) == 0) {
                stateFlags = 1;  // resume
            }
        }
    }

    /**
     * getGameAction throws IllegalArgumentException for a code that is not a valid key. Game
     * action 0 lets mapKeyCode still map it by key code.
     */
    public final void keyPressed(int keyCode) {
        int gameAction;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            gameAction = 0;
        }
        onKeyDown(keyCode, gameAction);
    }

    public final void keyReleased(int keyCode) {
        int gameAction;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            gameAction = 0;
        }
        onKeyUp(keyCode, gameAction);
    }

    /**
     * Holds the canvas monitor for the whole loop. wait() in the finally block releases it, so the
     * synchronized paint() can run and wake the loop.
     */
    public final void run() {
        synchronized (this) {
            while (true) {
                try {
                    boolean running = true;

                    // check if we need to switch screens
                    if (currentScreen != menuScreen && (stateFlags & 16) == 0) {
                        // Without bit 16, any screen other than menuScreen is replaced by
                        // menuScreen at the start of the frame.
                        if (currentScreen != null) {
                            currentScreen = null;
                        }
                        // The old screen reference is dropped first, so the collector can reclaim
                        // it before the new one is used.
                        System.gc();
                        currentScreen = menuScreen;
                        // updateInput sends input to nextScreen, so it must be set before the
                        // first updateInput call.
                        nextScreen = currentScreen;
                    }

                    // update frame delta
                    long lastTime = lastFrameTime;
                    lastFrameTime = System.currentTimeMillis();
                    // A clock step backwards gives 0, and a long stall, such as after a pause, is
                    // capped at 200 ms. On the first frame lastFrameTime is 0, so the truncated
                    // difference also ends up 0 or 200.
                    frameDelta = Math.max((int)(lastFrameTime - lastTime), 0);
                    frameDelta = Math.min(frameDelta, 200);

                    // Input is delivered before the per-frame key list is emptied. Keys arriving
                    // after this land in the next frame.
                    updateInput();
                    clearKeys();

                    // The screen is stepped only when the flags are exactly 1. While suspended, or
                    // with bit 16 set, only repaints happen. A false result from isFinished ends
                    // the application.
                    if (stateFlags == 1) {
                        running = currentScreen.isFinished();
                    }

                    if (running) {
                        // continue still runs the finally block, so the thread waits until paint()
                        // notifies.
                        repaint();
                        continue;
                    }
                    // the screen asked to exit
                    stateFlags = 4;
                    TextRenderer.getMidlet().notifyDestroyed();
                } finally {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                    }
                }
                return;
            }
        }
    }

    /**
     * notifyAll sits in finally so the loop wakes even with no screen or a failing paint.
     */
    public synchronized final void paint(Graphics g) {
        try {
            if (currentScreen == null) {
                return;
            }
            TextRenderer.resetClip(this);
            currentScreen.paint(g);
        } finally {
            notifyAll();
        }
    }

    public static final int getScreenWidth() {
        return screenWidth;
    }

    public static final int getScreenHeight() {
        return screenHeight;
    }

    public final static void allocMemoryBuffer(int size) {
        memoryBuffer = new byte[size];
        System.gc();
    }

    public final static byte[] getMemoryBuffer(int offset) {
        return memoryBuffer;
    }

    /**
     * Returns the shared array itself, not a copy, so writes go straight into memoryBuffer.
     */
    public final static byte[] getMemoryBufferCopy() {
        return memoryBuffer;
    }

    public final void resetKeys() {
        keyBits = new int[17]; // allocate input buffer (16 keys + 1 null terminator)
        keyBits[0] = 0;
        keyBitCount = 0;
    }

    public final void clearKeys() {
        // Only slot 0 is zeroed. A 0 marks the end of the list, so older entries behind it are
        // ignored.
        keyBits[0] = 0;
        keyBitCount = 0;
    }

    public static final void clearKeyState() {
        for (int i = 0; i < 17; i++) {
            keyBits[i] = 0;
        }
        keyBitCount = 0;
    }

    public synchronized final void onKeyDown(int keyCode, int gameAction) {
        int keyBit = mapKeyCode(gameAction, keyCode);

        // add to key buffer if not full (max 16 keys per frame)
        if (keyBitCount < 16) {
            // Beyond 16 keys per frame the list stops growing, but the bitmasks below still record
            // the key.
            keyBits[keyBitCount] = keyBit;
            keyBits[keyBitCount + 1] = 0; // null terminator
            keyBitCount++;
        }

        // update bitmasks and mark as pressed and changed
        heldKeys |= keyBit;
        // A key pressed and released within one frame has both its pressed and released bits set.
        pressedKeys |= keyBit;
        changedKeys |= keyBit;
    }

    public synchronized final void onKeyUp(int keyCode, int gameAction) {
        int keyBit = mapKeyCode(gameAction, keyCode);

        // update bitmasks and mark as released and changed
        heldKeys &= ~keyBit;
        releasedKeys |= keyBit;
        changedKeys |= keyBit;
    }

    /**
     * onInput gets the raw key list before the translation below. keypadMask must hold only keypad
     * 2, 4, 6 or 8, since the arithmetic assumes those digits.
     */
    public final void updateInput() {
        nextScreen.onInput(keyBits);

        // Keypad 2/4/6/8: translate into the direction key bits
        int moveKeys = changedKeys & keypadMask;
        if (moveKeys != 0) {
            int bitPos = 0;
            while (moveKeys != 0) {
                int bit = 1 << bitPos;
                if ((moveKeys & bit) != 0) {
                    // dirIndex is the keypad digit: 2 → bit 0, 8 → bit 1, 4 → bit 2, 6 → bit 3,
                    // matching key codes -1..-4. E.g. keypad 6 is bit 10, dirIndex 6, (6-1)%3/2 =
                    // 1, so bit 3.
                    int dirIndex = bitPos - 4;
                    int gesturePacked = 0;

                    // keypad 4/6 → direction bits 2/3
                    if (dirIndex != 2 && dirIndex != 8) {
                        gesturePacked |= 1 << (2 + (dirIndex - 1) % 3 / 2);
                    }

                    // keypad 2/8 → direction bits 0/1
                    if (dirIndex != 4 && dirIndex != 6) {
                        gesturePacked |= 1 << ((dirIndex - 1) / 6);
                    }

                    // A tap within one frame takes the press branch and keeps the keypad bit in
                    // releasedKeys and changedKeys, so its release is translated on the next
                    // frame.
                    int wasPressed = bit & pressedKeys;
                    int wasReleased = bit & releasedKeys;
                    if (wasPressed != 0) {
                        pressedKeys |= gesturePacked;
                        pressedKeys &= ~bit;
                    } else {
                        releasedKeys |= gesturePacked;
                        releasedKeys &= ~bit;
                    }
                    // the key stays marked as changed only if it was both pressed and released
                    int netNoChange = ~(wasPressed & wasReleased) & bit;

                    // update changedKeys with the gesture-packed version
                    changedKeys |= gesturePacked;
                    changedKeys &= ~netNoChange;

                    moveKeys &= ~bit;
                }
                bitPos++;
            }
        }

        // Direction keys: convert to a direction in [-1..1] per axis
        int directionKeys = changedKeys & directionMask;
        // The position comes from keys pressed this frame, not from heldKeys, so a frame with only
        // releases reports (0, 0).
        if (directionKeys != 0) {
            int activePressed = pressedKeys & directionMask;
            int activeReleased = releasedKeys & directionMask;

            int horizNibble = activePressed >> 2 & 3;
            int vertNibble = activePressed & 3;

            // Map each 2-bit pair to a position (1 → -1, 2 → +1, none or both → 0)
            int horizPos = horizNibble % 3 != 0 ? 2 * horizNibble - 3 : 0;
            int vertPos = vertNibble % 3 != 0 ? 2 * vertNibble - 3 : 0;

            // Keys not both pressed and released this frame get cleared
            int noChange = ~(activePressed & activeReleased) & directionMask;

            // Deliver direction to the screen
            nextScreen.onPointer(horizPos, vertPos);

            // Pressed bits are always consumed. A key both pressed and released keeps its release
            // and changed bits, so the next frame reports (0, 0) for it.
            pressedKeys &= ~directionMask;
            releasedKeys &= ~noChange;
            changedKeys &= ~noChange;
        }

        // Other keys: clear their state bit by bit
        int otherPressed = pressedKeys & ~(directionMask | keypadMask);
        // Other keys reach the screen only through the onInput list; their per-frame bits are just
        // dropped here.
        int otherReleased = releasedKeys & ~(directionMask | keypadMask);

        for (int i = 0; i < 32; i++) {
            int remaining = changedKeys & ~(directionMask | keypadMask);
            if (remaining == 0) {
                break;  // no more keys to process
            }
            int keyBit = 1 << i;
            if ((otherPressed & keyBit) != 0) {
                pressedKeys &= ~keyBit;
            }
            if ((otherReleased & keyBit) != 0) {
                releasedKeys &= ~keyBit;
            }
            changedKeys &= ~(keyBit & ~(directionMask | keypadMask));
        }
    }

    /**
     * Checks run in this order, so a digit key maps by its character even when it also has a game
     * action. An unmapped key returns 0 and sets no bitmask bit.
     */
    private final int mapKeyCode(int gameAction, int keyCode) {
        // 0-9 → bits 4-13
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Shift binds looser than + and -, so '5' (53) gives 1 << 9.
            return 1 << keyCode - Canvas.KEY_NUM0 + 4;
        }
        // '*' → bit 14
        if (keyCode == Canvas.KEY_STAR) {
            return 16384;
        }
        // '#' → bit 15
        if (keyCode == Canvas.KEY_POUND) {
            return 32768;
        }
        // key codes -1..-4 → bits 0-3
        switch (keyCode) {
            case -4:
            case -3:
            case -2:
            case -1:
                // E.g. -3 gives 1 << 2.
                return 1 << -keyCode - 1;
        }
        // key codes -6/-7 → bits 21-22
        switch (keyCode) {
            case -7:
                return 4194304;
            case -6:
                return 2097152;
            default:
                // game actions 8-12 → bits 16-20
                if (gameAction >= Canvas.FIRE && gameAction <= Canvas.GAME_D) {
                    // MIDP FIRE is 8 and GAME_A..GAME_D are 9-12, so FIRE maps to bit 16.
                    return 1 << gameAction + 8;
                }
                return 0;
        }
    }
}

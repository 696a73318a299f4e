package unnamed;

import javax.microedition.lcdui.Canvas;

public class Input {
    // Keys held now; GameCanvas sets and clears bits on press and release, then calls update()
    public static int keyState;
    // Keys pressed since the last poll, and those seen by this frame
    private static int pending;
    private static int pressed;
    // keyState as last given to update(): a bit set without an update is a press seen at once
    private static int lastState;
    private static int seenKey;

    /**
     * Each key maps to one bit, and every unknown code shares 262144. Both -5 and KEY_NUM5 give
     * the fire bit 16384.
     */
    public static int toAction(int keyCode) {
        switch (keyCode) {
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 4;
            case -4:
                return 8;
            case Canvas.KEY_NUM0:
                return 16;
            case Canvas.KEY_NUM2:
                return 32;
            case Canvas.KEY_NUM4:
                return 64;
            case Canvas.KEY_NUM6:
                return 128;
            case Canvas.KEY_NUM7:
                return 256;
            case Canvas.KEY_NUM8:
                return 512;
            case Canvas.KEY_NUM1:
                return 1024;
            case Canvas.KEY_NUM3:
                return 2048;
            case -6:
                return 4096;
            case -7:
                return 8192;
            case -5:
            case Canvas.KEY_NUM5:
                return 16384;
            case Canvas.KEY_NUM9:
                return 32768;
            case Canvas.KEY_STAR:
                return 65536;
            case Canvas.KEY_POUND:
                return 131072;
            default:
                return 262144;
        }
    }

    public static void update(int state) {
        // Only bits that were not set at the last update count as presses, so a held key does not
        // repeat.
        pending |= state & ~lastState;
        lastState = state;
    }

    // Once a frame, before paint: the presses since the last poll become this frame's
    public static void poll() {
        dropTaken();
        pressed = pending;
        pending = 0;
    }

    // A tap that the SMS handlers took (they set GameCanvas.lastKey to 0) is not seen again, in this paint or later
    private static void dropTaken() {
        if (GameCanvas.lastKey == 0 && seenKey != 0) {
            pending = 0;
            pressed = 0;
        }
        seenKey = GameCanvas.lastKey;
    }

    public static boolean isPressed(int mask) {
        dropTaken();
        // keyState & ~lastState also catches a press set but not yet passed to update().
        return ((pressed | keyState & ~lastState) & mask) != 0;
    }

    public static boolean anyPressed() {
        dropTaken();
        return (pressed | keyState & ~lastState) != 0;
    }

    /**
     * Held keys are forgotten too. A key still held is not seen again until it is pressed anew.
     */
    public static void clear() {
        keyState = 0;
        lastState = 0;
        pending = 0;
        pressed = 0;
    }
}

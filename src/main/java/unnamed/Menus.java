/*
 * Keeps up to eight translucent panels that open and close over several frames, plus the top and
 * bottom bars of screen mode 0. open returns a slot handle. update advances every panel and the
 * bars once a frame, and paintBack and paintFront draw them. ready tells callers when no panel is
 * still opening.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Menus {
    public static int mainPanel = -1;
    public static int listPanel = -1;
    public static int messagePanel = -1;
    public static int panelColor = -1607454688;
    public static boolean ready = true;
    public static boolean slowMode = false;
    public static int offsetX;
    public static int offsetY;
    public static long frameTime;
    // Panels: box, style, colour, how far opened (0 to FULL) and how fast; closing ones shrink
    private static final int FULL = 12;
    private static int[][] panels = new int[8][];
    private static boolean[] closing = new boolean[8];
    // Screen mode: 0 the cut-scene bars, 3 normal; barSize slides towards the mode's height
    private static int screenMode = 3;
    private static int barSize = 0;

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Takes the first free slot and returns its index, or -1 when all eight are in use. A speed
     * below 1 becomes 1, so every panel keeps growing.
     */
    public static int open(int x, int y, int w, int h, int style, int argb, int speed) {
        for (int i = 0; i < panels.length; i++) {
            if (panels[i] == null) {
                panels[i] = new int[]{x, y, w, h, style, argb, 0, Math.max(1, speed)};
                closing[i] = false;
                ready = false;
                return i;
            }
        }
        return -1;
    }

    public static void close(int handle) {
        // Only marks the panel. update shrinks it and frees the slot once its progress reaches
        // zero.
        if (handle >= 0 && panels[handle] != null) {
            closing[handle] = true;
        }
    }

    /**
     * Frees the slot at once, with no closing animation, then recomputes ready.
     */
    public static void remove(int handle) {
        if (handle >= 0) {
            panels[handle] = null;
            closing[handle] = false;
        }
        updateReady();
    }

    private static void updateReady() {
        ready = true;
        for (int i = 0; i < panels.length; i++) {
            // Panels that are closing do not hold ready back.
            if (panels[i] != null && !closing[i] && panels[i][6] < FULL) {
                ready = false;
            }
        }
    }

    public static void update() {
        for (int i = 0; i < panels.length; i++) {
            int[] p = panels[i];
            if (p == null) {
                continue;
            }
            if (closing[i]) {
                // With a speed of 5, a full panel at 12 goes to 7, then 2, then -3, and the slot
                // is freed.
                p[6] -= p[7];
                if (p[6] <= 0) {
                    panels[i] = null;
                    closing[i] = false;
                }
            } else if (p[6] < FULL) {
                p[6] = Math.min(FULL, p[6] + p[7]);
            }
        }
        updateReady();
        // Bars move 3 pixels a frame, towards 30 in mode 0 and towards 0 otherwise, so they take
        // ten frames to open fully.
        int target = screenMode == 0 ? 30 : 0;
        if (barSize < target) {
            barSize = Math.min(target, barSize + 3);
        } else if (barSize > target) {
            barSize = Math.max(target, barSize - 3);
        }
    }

    // The panels grow from their centre while they open
    public static void paintBack(Graphics g) {
        g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        for (int i = 0; i < panels.length; i++) {
            int[] p = panels[i];
            if (p == null) {
                continue;
            }
            // Width and height scale with progress, and the panel is offset by half the lost size:
            // width 120 at progress 6 is drawn 60 wide, 30 pixels in.
            int w = p[2] * p[6] / FULL;
            int h = p[3] * p[6] / FULL;
            int x = p[0] + (p[2] - w) / 2 + offsetX;
            int y = p[1] + (p[3] - h) / 2 + offsetY;
            ImageUtil.fillAlpha(g, x, y, w, h, p[5]);
            // Style 6 gets a two-line border, drawn only when the panel is wider and taller than 2
            // pixels.
            if (p[4] == 6 && w > 2 && h > 2) {
                g.setColor(14279397);
                g.drawRect(x, y, w - 1, h - 1);
                g.setColor(11387335);
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
            }
        }
    }

    public static void paintFront(Graphics g) {
        if (barSize > 0) {
            GameCanvas.fillBand(g, 0, 0, barSize);
            GameCanvas.fillBand(g, 0, GameCanvas.HEIGHT - barSize, barSize);
        }
    }

    // The white flash over the world when a menu opens
    public static void paintShade(Graphics g) {
        if (GameCanvas.flashing) {
            g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
            ImageUtil.fillAlpha(g, 0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT, 0x80FFFFFF);
        }
    }

    // The main menu has no world under it: its panels are updated and drawn here
    public static void paintEffects(Graphics g) {
        update();
        paintBack(g);
    }

    public static void setScreenMode(int mode) {
        screenMode = mode;
    }

    public static void reset() {
        // Beyond clear, this also returns to screen mode 3 with no bars and turns slowMode off.
        clear();
        screenMode = 3;
        barSize = 0;
        slowMode = false;
    }

    public static void clear() {
        for (int i = 0; i < panels.length; i++) {
            panels[i] = null;
            closing[i] = false;
        }
        ready = true;
        mainPanel = -1;
        listPanel = -1;
        messagePanel = -1;
    }
}

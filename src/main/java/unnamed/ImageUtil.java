/*
 * Static drawing and math helpers used by the screens: image loading, text with a one-pixel
 * outline, popups and boxes built on that text, digit strips, translucent fills, and small
 * geometry for rectangles, angles and distances. drawPopup, drawInBox and drawDigits leave the
 * clip at the full GameCanvas size, so drawing after them is not cut.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageUtil {
    private static Random rand = new Random();

    public static Image loadImage(String name) {
        try {
            // Names are given without slash or extension. A missing image prints a message and
            // yields null, which drawDigits treats as nothing to draw.
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            System.out.println("loadImage(): no image " + name);
            return null;
        }
    }

    public static void drawOutlined(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
        if (text == null) {
            return;
        }
        // A negative outline colour skips the four offset copies, so only the plain text is drawn.
        if (outline >= 0) {
            g.setColor(outline);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y - 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    // A boxed message in the middle of the screen, with optional soft key labels
    public static void drawPopup(Graphics g, String text, String left, String right, int color, int outline) {
        g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        Font font = g.getFont();
        String[] lines = SmsGameMenu.wrapText(text == null ? "" : text, font, 200);
        int count = lines == null ? 0 : lines.length;
        int height = count * font.getHeight() + 16;
        // The box is centred on y 160: three lines of a 16-pixel font give a height of 64 and a
        // top of 128.
        int top = 160 - height / 2;
        fillAlpha(g, 10, top, 220, height, -872415232);
        g.setColor(color);
        g.drawRect(10, top, 219, height - 1);
        for (int i = 0; i < count; i++) {
            drawOutlined(g, lines[i], 120, top + 8 + i * font.getHeight(), 17, color, outline);
        }
        GameCanvas.drawSoftKeys(g, left, right, color, outline);
    }

    public static void drawInBox(Graphics g, String text, int x, int y, int w, int h, int color, int outline) {
        g.setClip(x, y, w, h);
        // Anchor 17 is Graphics.TOP | HCENTER, so the text is centred across the box at its top
        // edge.
        drawOutlined(g, text, x + w / 2, y, 17, color, outline);
        g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
    }

    // strip: the digits 0-9 side by side, each digitWidth wide
    public static void drawDigits(Graphics g, Image strip, String digits, int x, int y, int anchor, int digitWidth) {
        if (strip == null) {
            return;
        }
        int height = strip.getHeight();
        int width = digits.length() * digitWidth;
        // The anchor bits are applied by hand because each digit cell is drawn from its top-left
        // corner.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(i) - '0';
            if (digit < 0 || digit > 9) {
                continue;
            }
            // Each cell clips to one digit's width and shifts the strip left by digit *
            // digitWidth: with a width of 8, the digit 3 shows strip columns 24 to 31.
            g.setClip(x + i * digitWidth, y, digitWidth, height);
            g.drawImage(strip, x + i * digitWidth - digit * digitWidth, y, 20);
        }
        g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
    }

    public static void drawLines(String[] lines, int x, int y, int color, int outline, int anchor) {
        if (lines == null) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        for (int i = 0; i < lines.length; i++) {
            drawOutlined(g, lines[i], x, y + i * Theme.lineHeight, anchor, color, outline);
        }
    }

    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // One row of the colour is built once and drawn h times with drawRGB alpha processing on,
        // so the fill blends with what is under it.
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    // Rectangles as left, top, right, bottom
    public static boolean intersects(short[] a, short[] b) {
        // Edges are inclusive, so rectangles that only touch, such as a right edge of 10 and a
        // left edge of 10, count as intersecting.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    public static int random(int min, int max) {
        // The unsigned shift makes the value non-negative before the modulo, so the result lies in
        // min..max inclusive. max must be at least min. For random(3, 5), remainders 0 to 2 give 3
        // to 5.
        return min + (rand.nextInt() >>> 1) % (max - min + 1);
    }

    // Angles in degrees, 0 along +x, 90 along +y (down the screen)
    public static int angle(int dx, int dy) {
        // Tries each whole degree and keeps the one whose unit vector has the largest dot product
        // with (dx, dy): (0, 5) gives 90, (-1, 0) gives 180, and (0, 0) gives 0.
        int best = 0;
        double bestDot = -Double.MAX_VALUE;
        for (int a = 0; a < 360; a++) {
            double r = Math.toRadians(a);
            double dot = dx * Math.cos(r) + dy * Math.sin(r);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static int sinMul(int value, int angle) {
        // The product is truncated towards zero, and cosMul truncates the same way.
        return (int) (value * Math.sin(Math.toRadians(angle)));
    }

    public static int cosMul(int value, int angle) {
        return (int) (value * Math.cos(Math.toRadians(angle)));
    }

    public static int distance(int dx, int dy) {
        // The squares are taken as doubles so that large offsets do not overflow int. The root is
        // truncated.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }
}

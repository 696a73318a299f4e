/*
 * Two panel-drawing helpers that take a box of left, top, width and height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Ui {
    // box: left, top, width, height
    public static void fillPanel(Graphics g, short[] box, int argb, int border) {
        ImageUtil.fillAlpha(g, box[0], box[1], box[2], box[3], argb);
        g.setColor(border);
        // Subtracting one from width and height keeps the outline inside the filled area, since
        // drawRect covers w+1 by h+1 pixels.
        g.drawRect(box[0], box[1], box[2] - 1, box[3] - 1);
    }

    public static void fillBox(Graphics g, short[] box, int color) {
        g.setColor(color);
        g.fillRect(box[0], box[1], box[2], box[3]);
    }
}

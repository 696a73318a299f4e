/*
 * Keeps short-lived texts at map positions. add queues one, and each paint draws them all relative
 * to the camera, raises each by a pixel and drops it when its frame count runs out.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Overlay {
    // Floating texts of the world: {text, x, y (map pixels), colour, frames left}
    private static Vector texts = new Vector();

    public static void add(String text, int x, int y, int color, int frames) {
        texts.addElement(new Object[]{text, new int[]{x, y, color, frames}});
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        g.setFont(Theme.fontBold);
        // Walking backwards lets an entry be removed without skipping the next one.
        for (int i = texts.size() - 1; i >= 0; i--) {
            Object[] entry = (Object[]) texts.elementAt(i);
            int[] v = (int[]) entry[1];
            ImageUtil.drawOutlined(g, (String) entry[0], v[0] - LevelLayout.x, v[1] - LevelLayout.y, 33, v[2], 0);
            v[1]--;
            if (--v[3] <= 0) {
                texts.removeElementAt(i);
            }
        }
        g.setFont(Theme.fontNormal);
    }
}

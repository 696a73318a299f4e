// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): hands out a DirectGraphics bound to a Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    /**
     * Nokia's version draws on g; this one draws nothing.
     */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public String toString() {
                return "DirectGraphics(" + g + ")";
            }
        };
    }
}

/*
 * Shared fonts, colours, anchors and soft-key labels for drawing, all fixed when the class loads.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class Theme {
    public static final Font fontNormal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font fontTitle = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final int lineHeight = fontNormal.getHeight();
    /**
     * Text layout uses the width of one CJK character, so each character is budgeted as full
     * width.
     */
    public static final int charWidth = fontNormal.charWidth('\u5bbd');
    public static final String[] softKeys = {"\u786e\u5b9a", "\u8fd4\u56de"};
    // Text colours of the dialog styles; 0 is white
    public static final int[] colors = {16777215, 16776960, 65280, 16711680, 65535, 16744448};
    /**
     * These are Graphics anchor sums: 20 is TOP|LEFT, 17 is TOP|HCENTER and 24 is TOP|RIGHT.
     */
    public static final int[] anchors = {20, 17, 24};
}

/*
 * Runs the full-screen list page of state 20. openPage picks the page and builds Item rows, update
 * moves a cursor over them and acts on the chosen row, and paint draws the stats, the gold and a
 * window of the rows. Page 11 lists the shop's goods and buying is the action there. Any other
 * page lists what the player carries, and the action uses or equips. Each selection rebuilds the
 * rows, because counts and the carried list change.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// State 20: page 0 the attributes and the items carried, page 11 the portable shop
public class Hud {
    public static Player player;
    // The player's portrait
    public static Dialog portrait;
    /**
     * Index into rows, kept between 0 and rows.size() - 1 by update, and 0 on an empty list.
     */
    public static int cursor;
    private static int page;
    private static int tab;
    // The rows of the page: Items
    private static Vector rows = new Vector();

    public static void openPage(int p) {
        page = p;
        cursor = 0;
        if (portrait == null && player != null && player.sprite != null) {
            // Made once, on the first open that has a player sprite, and kept for later pages.
            portrait = new Dialog(player.sprite, 200, 90, 0);
        }
        buildRows();
    }

    public static void setTab(int t) {
        tab = t;
        cursor = 0;
    }

    private static void buildRows() {
        rows.removeAllElements();
        if (page == 11) {
            short[] goods = Tables.values[4];
            // Pairs of type and id, starting at pair number tab: with tab 1 the loop starts at
            // index 2. A trailing odd value is skipped by the i + 1 test.
            for (int i = tab * 2; i + 1 < goods.length; i += 2) {
                rows.addElement(Item.create(goods[i], goods[i + 1]));
            }
            return;
        }
        // One row per consumable id whose count is above zero, then the carried but not equipped
        // equipment, then the other items.
        for (int id = 0; id < Bag.counts.length; id++) {
            if (Bag.counts[id] > 0) {
                rows.addElement(Item.create((short) 1, (short) id));
            }
        }
        for (int i = 0; i < player.equipment.size(); i++) {
            rows.addElement(player.equipment.elementAt(i));
        }
        for (int i = 0; i < player.others.size(); i++) {
            rows.addElement(player.others.elementAt(i));
        }
    }

    public static void update() {
        // Bits 1 and 2 are what Input.toAction gives key codes -1 and -2. The cursor stops at
        // either end instead of wrapping.
        if (Input.isPressed(1) && cursor > 0) {
            cursor--;
        } else if (Input.isPressed(2) && cursor < rows.size() - 1) {
            cursor++;
        }
        // The cursor < rows.size() test keeps an empty list from being indexed.
        if (Input.isPressed(16384) && cursor < rows.size()) {
            Item item = (Item) rows.elementAt(cursor);
            if (page == 11) {
                buy(item);
            } else if (item.type == 1) {
                player.useItem(0x1000 | item.id);
            } else if (item.type == 0) {
                player.equip(item);
            }
            buildRows();
            // Using the last of a consumable shortens the list: with 3 rows and the cursor on 2,
            // losing a row gives min(2, 1) = 1.
            cursor = Math.min(cursor, Math.max(0, rows.size() - 1));
        }
        if (Input.isPressed(8192)) {
            GameCanvas.setState(4);
            // Clearing input keeps the exit press from being read again in state 4.
            Input.clear();
        }
    }

    private static void buy(Item item) {
        // Gold is attrs[14]. When it is short, only a popup is set and nothing is taken.
        if (player.attrs[14] < item.price()) {
            GameCanvas.showPopup = true;
            GameCanvas.popupText = "\u91d1\u94b1\u4e0d\u8db3\uff01";
            return;
        }
        player.attrs[14] -= item.price();
        player.addItem(item);
        GameCanvas.showPopup = true;
        GameCanvas.popupText = "\u8d2d\u4e70\u4e86" + item.getName();
    }

    public static void paint(Graphics g) {
        GameCanvas.clearScreen(g, 0);
        g.setFont(Theme.fontNormal);
        int y = 8;
        int line = Theme.lineHeight + 2;
        if (page == 11) {
            ImageUtil.drawOutlined(g, "\u968f\u8eab\u5546\u5e97", 120, y, 17, 16764672, -1);
            y += line;
        } else {
            if (portrait != null) {
                portrait.update();
                portrait.paint(g);
            }
            String[] stats = {"\u7b49\u7ea7 " + player.attrs[19], "\u751f\u547d " + player.attrs[0] + "/" + player.attrs[1],
                    "\u6cd5\u529b " + player.attrs[2] + "/" + player.attrs[3], "\u653b\u51fb " + player.attrs[4],
                    "\u9632\u5fa1 " + player.attrs[5], "\u7ecf\u9a8c " + player.attrs[35] + "/" + player.attrs[11]};
            for (int i = 0; i < stats.length; i++) {
                ImageUtil.drawOutlined(g, stats[i], 10, y, 20, 16764672, -1);
                y += line;
            }
        }
        ImageUtil.drawOutlined(g, "\u91d1\u94b1 " + player.attrs[14], 10, y, 20, 16764672, -1);
        y += line + 4;
        // Six rows are shown, and the window scrolls once the cursor passes the sixth: with the
        // cursor on 8, rows 3 to 8 are drawn.
        int first = Math.max(0, cursor - 5);
        for (int i = first; i < rows.size() && i < first + 6; i++) {
            Item item = (Item) rows.elementAt(i);
            String text = item.getName();
            if (page == 11) {
                text = text + "  " + item.price();
            } else if (item.type == 1) {
                text = text + " x" + Bag.counts[item.id];
            }
            ImageUtil.drawOutlined(g, text, 20, y, 20, i == cursor ? 65280 : 16777215, -1);
            y += line;
        }
        GameCanvas.drawSoftKeys(g, null, Theme.softKeys[1], 16764672, -1);
    }
}

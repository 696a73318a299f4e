/*
 * Runs an in-game purchase menu where each of eleven numbered items is paid for by sending a set
 * number of text messages, and the matching reward is granted once enough sends succeed. The
 * constructor loads the fee configuration, help list and menu list from bundled resources, then
 * fits the message texts to the loaded prices and restores saved progress from a record store.
 * Static fields shared across all methods carry the selected item, per-item sent counts and paid
 * flags, and the dialog's sending, success and failure flags. Drawing methods read these fields
 * each frame to pick which view to render, and key handlers change them. On confirm, a background
 * thread updates the counts and saves. The later confirm that reaches the item's send limit marks
 * it paid and grants its reward.
 */
package unnamed;

import game.CMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;

/**
 * Every member is static, so the single constructor call only fills shared state that GameCanvas
 * and the other game classes read directly.
 */
public class SmsGameMenu {
    // Channel info providers
    private static DeviceInfo deviceInfo;
    /**
     * Built in initChannel only when channelFlag is -1; openUrl then appends its channelId to the
     * link.
     */
    public static DeviceInfo platformInfo;
    /**
     * Two entries built by prepareSend for channel 3 from the itemsA/B or itemsD/E sets.
     */
    public static String[] sendCodes;
    public static String[] extraCodes;
    /**
     * Raw values read from l1.bin; each is combined with the matching entry of passwords to
     * produce decodedNumbers.
     */
    public static String[] numbers;
    public static String[] passwords;
    public static String[] decodedNumbers;
    public static String[] channels;
    public static String[] contents;
    /**
     * Only prices[0] is used: buildTexts divides each fee by it, and on channel 3 it is
     * overwritten with 2 or 1 first.
     */
    public static int[] prices;
    /**
     * One entry per purchasable item, indexed like selected; buildTexts turns each into a send
     * count and a per-send amount.
     */
    public static int[] fees;
    public static int[] doIndexes;
    /**
     * For item i, [i][0] is how many successful sends are needed before the item counts as paid,
     * and [i][1] is the amount each send represents; both are filled by buildTexts.
     */
    public static int[][] sendLimits;
    /**
     * beginSend leaves the dialog closed for any item whose flag is false.
     */
    public static boolean[] validFlags;
    /**
     * Reward table per item: results[item][row][1] holds the amounts grantReward hands out; column
     * 0 is read from the file but not used here.
     */
    public static int[][][] results;
    public static String[] services;
    public static String[] updates;
    public static String[] texts;
    public static String[] recommends;
    /**
     * Read as the last int of l1.bin and left at its default of 0 if loading stops early; it
     * selects the branch in initChannel, openUrl, buildTexts, beginSend and canSend.
     */
    public static int channelFlag;
    /**
     * Set to 2 by beginSend when item 8 is requested again after it is already paid.
     */
    public static int pendingEight = 0;
    /**
     * Set to 2 by beginSend when item 6 is requested again after it is already paid.
     */
    public static int pendingSix = 0;
    public static boolean enabled = true;
    /**
     * Index (0 to 10) of the item shown in the fee dialog; the send thread, handleEnter and
     * grantReward all act on this value.
     */
    public static byte selected = 0;
    /**
     * One flag per item, persisted by saveRecords, and set once the item's send limit has been
     * reached.
     */
    public static boolean[] paidFlags = new boolean[11];
    public static boolean[] unusedFlags = new boolean[11];
    /**
     * Successful sends per item since the last reward; kept as bytes and persisted alongside
     * paidFlags.
     */
    private static byte[] sentCounts = new byte[11];
    private static byte[] unusedCounts = new byte[11];
    /**
     * Record store name; record 1 in this store holds the whole save written by saveRecords.
     */
    private static String feeRecordName = "CL_GAME_FEE";
    /**
     * Written and read back with the save but not otherwise changed here.
     */
    private static int saveCounter = 0;
    private static String levelResourcePath = "/bin/l1.bin";
    private static String listResourcePath = "/bin/list.bin";
    /**
     * Filled by loadMenuList; a non-empty list turns hasRecommend on.
     */
    public static String[] menuList;
    public static String[] messageList;
    public static boolean hasRecommend = false;

    // ============================================================
    // Menu item arrays
    // ============================================================
    private static String[] allItems;
    /**
     * itemsA to itemsH are the eight lines of /dcn.bin, each split on ';', and are used only on
     * channel 3.
     */
    private static String[] itemsA;
    private static String[] itemsB;
    private static String[] itemsC;
    private static String[] itemsD;
    /**
     * Chooses between the itemsD/E/F set and the itemsA/B/C set in prepareSend, and between price
     * 2 and price 1 in buildTexts; parseItems can clear it.
     */
    private static boolean hasItemD = true;
    private static String[] itemsE;
    private static String[] itemsF;
    private static String[] itemsG;
    private static String[] itemsH;
    /**
     * Set by prepareSend when it finds a marked entry; it switches the fee text wording and
     * shrinks the message area in drawSendDialog.
     */
    public static boolean feeConfirmed;
    /**
     * Read by checkCardFee for the selected item.
     */
    public static boolean[] cardChecked = new boolean[11];
    /**
     * Extra line appended to the message text on channel 3; prepareSend takes it from itemsC or
     * itemsF.
     */
    private static String smsSuffix;

    public static boolean flagX = false;

    /**
     * Key handlers compare against Math.abs of the incoming key, so this matches both 6 and -6.
     */
    public static int keyOk = 6;            // 确定键
    public static int keyBack = 7;           // 返回键
    /**
     * Cleared by loadSwitch when the first byte of switch.bin is 57.
     */
    public static boolean switchOn = true;   // 综合开关
    public static String recommendUrl1 = null;
    public static String recommendUrl2 = null;
    public static String recommendUrl3 = null;

    /**
     * sendingFlag, resultOkFlag and resultFailFlag are checked in that order by drawSendDialog and
     * handleAction, so only the first one set decides the view; all three are cleared by
     * beginSend.
     */
    private static boolean sendingFlag = false;
    private static boolean resultOkFlag = false;
    private static boolean resultFailFlag = false;
    /**
     * Incremented on every drawn frame while sending; its value modulo 4 gives the number of
     * trailing dots.
     */
    private static byte animFrame = 0;

    /**
     * Height by which the message text exceeds its area, as measured on the previous draw; a value
     * above 0 turns on the scroll bar and scroll keys.
     */
    public static int scrollOffsetMax = 0;
    /**
     * Zero or negative: scrolling moves the text up by lowering this toward -scrollOffsetMax.
     */
    public static int scrollOffset = 0;

    private static boolean pendingSend = false;
    /**
     * Index into helpList, moved in steps of 2 so it always points at an entry name, with the link
     * in the following entry.
     */
    public static int pageIndex = 0;

    public static boolean busyFlag = false;

    /**
     * Row height in pixels for the help list and the scrolling description.
     */
    private static int lineHeight = 20;

    /**
     * Vertical pixel offset of the description text in drawScrollText, lowered by one on each
     * frame while the text is too tall.
     */
    private static int textScroll = 0;
    /**
     * Row of the three-row window that holds the current entry when the window is pinned to the
     * end of the list; set by pageItems.
     */
    public static int lastPageCount = 0;
    /**
     * Row whose text is allowed to scroll sideways; marqueeOffset is its current shift in pixels,
     * and marqueeTime is when it was last selected.
     */
    public static int marqueeIndex;
    public static int marqueeOffset;
    public static long marqueeTime;
    /**
     * Milliseconds a row must stay selected before its text starts to scroll.
     */
    public static long marqueeDelay = 1000L;

    /**
     * Lines of the current dialog text; each branch of drawSendDialog sets it back to null after
     * drawing, so the text is wrapped again on the next frame.
     */
    private static String[] wrappedText;

    // Drawing
    private static int colorHighlight = 0xFFFF00;
    private static int colorNormal = 0xFFFF00;
    /**
     * As an int this is -1, so passing it as the outline color makes drawWrappedText skip the
     * outline pass.
     */
    private static int colorNone = 0xFFFFFFFF;
    private static int colorTitle = 0xFFFF00;
    public static final int lineGap = Theme.lineHeight;
    private static int colorBorder = 0xFFFF00;

    /**
     * Lazily built by drawFrame: index 0 is the loaded corner image and indexes 1 to 3 are rotated
     * or mirrored copies for the other corners.
     */
    public static Image[] borderImages;
    public static int imageIndex = 0;

    // ============================================================
    // Messaging fields
    // ============================================================
    private static MessageConnection messageConn = null;
    /**
     * Set when the player backs out of item 7 and cleared when item 7's reward is granted.
     */
    public static boolean endFlag = false;
    /**
     * Message area as x, y, width, height; it is created on the first fee dialog draw and then
     * reused, with only the height changed later.
     */
    public static short[] textArea = null;

    // Help list
    public static String listPath = "/bin/list.bin";
    /**
     * Pairs of entries: even indexes hold a display name and the next odd index holds the link
     * that handleKey opens.
     */
    public static String[] helpList;
    /**
     * One description per helpList pair, selected with pageIndex / 2.
     */
    public static String[] listInfo;

    // Unused
    public static boolean unusedBool = false;

    /**
     * loadLevelData must run first because the later steps read its arrays and channelFlag, and
     * loadMenuList reads the recommend links it sets.
     */
    public SmsGameMenu() {
        loadLevelData();
        loadHelpList();
        loadMenuList();
        initChannel();
        buildTexts();
        loadRecords();
        loadSwitch();
    }

    // ============================================================
    // Load switch resource
    // ============================================================
    public static final void loadSwitch() {
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/switch.bin"));
            if (stream == null) {
                System.out.println(">>ERROR! ！！！！没有正确导入【switch】文件！！！！检查此文件");
            }
            if (stream.readByte() == 57) {
                switchOn = false;
            } else {
                switchOn = true;
            }
        } catch (Exception e) {
            System.out.println(">>ERROR! ！！！！导入检测文件异常！！！！检查此文件");
        }
    }

    // ============================================================
    // Open URL
    // ============================================================
    public static void openUrl(String url) {
        if (url == null || "".equals(url)) {
            return;
        }
        try {
            GameCanvas.running = false;
            Thread.sleep(200L);

            String finalUrl = null;
            if (channelFlag == 2) {
                finalUrl = url;
            } else if (channelFlag == 0) {
                // Channel 0 appends the device product code, channel -1 appends the platform
                // channel id, and channel 2 uses the link as given.
                finalUrl = (new StringBuffer()).append(url).append(deviceInfo.productCode()).toString();
            } else if (channelFlag == -1) {
                finalUrl = (new StringBuffer()).append(url).append(platformInfo.channelId()).toString();
            }

            GameCanvas.running = !CMIDlet.instance.platformRequest(finalUrl);

            Thread.sleep(200L);
        } catch (Exception e) {
            // Any failure resumes the game loop so the game does not stay frozen.
            GameCanvas.running = true;
            e.printStackTrace();
        }

        GameCanvas.instance.repaint();
    }

    // ============================================================
    // Build fee text / statistics
    // ============================================================
    public static void buildTexts() {
        // A non-positive unit price returns early, leaving the placeholders unreplaced and every
        // sendLimits entry at 0.
        if (prices[0] <= 0) {
            return;
        }

        // The channel 3 price is chosen before the loop so that every division below uses it.
        if (channelFlag == 3) {
            if (hasItemD) {
                prices[0] = 2;
            } else {
                prices[0] = 1;
            }
        }

        for (int i = 0; i < texts.length; i++) {
            // Replace 'S' with fee count
            char cFee = (new StringBuffer()).append("").append(fees[i]).toString().charAt(0);
            texts[i] = texts[i].replace('S', cFee);

            // Calculate send limit
            int perSend = fees[i] < prices[0] ? 1 : fees[i] / prices[0];
            char cPer = (new StringBuffer()).append("").append(perSend).toString().charAt(0);
            texts[i] = texts[i].replace('N', cPer);
            sendLimits[i][0] = perSend;

            // Calculate text limit
            int textCount = fees[i] < prices[0] ? fees[i] : prices[0];
            char cText = (new StringBuffer()).append("").append(textCount).toString().charAt(0);
            texts[i] = texts[i].replace('P', cText);
            sendLimits[i][1] = textCount;

            // Append SMS service code
            if (channelFlag != 3) {
                texts[i] = (new StringBuffer()).append(texts[i]).append(services[0]).toString();
            }

            System.out.println((new StringBuffer()).append("texts[").append(i).append("]=").append(texts[i]).toString());
        }
    }

    // ============================================================
    // Select an item and open the fee dialog
    // ============================================================
    public static void beginSend(byte item, boolean checkPaid) {
        // selected must be set before prepareSend, because prepareSend embeds fees[selected] into
        // extraCodes.
        selected = item;
        pendingSend = true;

        if (channelFlag == 3) {
            prepareSend();
        }

        // The dialog flags and scroll are reset even for a disabled item, so a later open starts
        // from the fee view.
        GameCanvas.instance.repaint();
        GameCanvas.lastKey = 0;
        scrollOffset = 0;
        resultFailFlag = false;
        resultOkFlag = false;
        sendingFlag = false;

        if (!validFlags[selected]) {
            return;
        }

        if (checkPaid) {
            if (!paidFlags[item]) {
                GameCanvas.setState(24);
            } else {
                if (item == 6) {
                    pendingSix = 2;
                } else if (item == 8) {
                    pendingEight = 2;
                }
            }
        } else {
            GameCanvas.setState(24);
        }
    }

    // ============================================================
    // Handle key input in MORE screen
    // ============================================================
    public static void handleKey(int key) {
        if (key == 0) {
            return;
        }

        GameCanvas.lastKey = 0;
        // Math.abs folds negative key codes into positive ones, so one comparison covers both
        // forms of each key.
        int code = Math.abs(key);

        if (code == keyOk && GameCanvas.state == 11) {
            try {
                // pageIndex is always even, so this opens helpList[pageIndex + 1], the link paired
                // with the highlighted name.
                if (pageIndex % 2 == 0) {
                    Thread.sleep(500L);
                    CMIDlet.instance.platformRequest(helpList[pageIndex + 1]);
                }
            } catch (Exception e) {
            }
            GameCanvas.exitApp();
        }

        if (code == keyBack) {
            // When the screen was entered from state 8, back exits the application instead of
            // returning to the main menu.
            if (GameCanvas.prevState == 8) {
                GameCanvas.exitApp();
            } else {
                GameCanvas.setState(2);
                GameCanvas.menuIndex = 7;
                GameCanvas.showDownloadPage = false;
            }
        }

        if (code == Canvas.KEY_NUM2 || code == 1) {
            // Moves up one pair and stops at 0.
            pageIndex = pageIndex - 2 <= 0 ? 0 : pageIndex - 2;
        }

        if (code == Canvas.KEY_NUM8 || code == 2) {
            // Moves down one pair and stops at the last pair: with 6 entries, pageIndex 4 stays at
            // 4 because 4 + 2 >= 6.
            pageIndex = pageIndex + 2 >= helpList.length ? helpList.length - 2 : pageIndex + 2;
        }
    }

    // ============================================================
    // Draw full screen panel
    // ============================================================
    public static void drawDialog(Graphics g) {
        // The purchase dialog uses a fixed 210 by 250 box.
        drawSendDialog(g, 210, 250);
    }

    public static void drawDialogCentered(Graphics g) {
        drawPanel(g, 210, 250);
    }

    /**
     * Draws the help screen: a frame centred on the point (120, 160), with soft keys below it, the
     * paginated list in the upper half and the selected entry's description in the lower half. For
     * w = 210 and h = 250, x = 15 and y = 35.
     */
    public static void drawPanel(Graphics g, int w, int h) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        int x = 120 - w / 2;
        int y = 160 - h / 2;
        drawFrame(g, w, h, x, y);

        // Soft key labels
        g.setColor(0xFFFF00);
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so both labels sit just above the
        // bottom edge at either corner.
        g.drawString("下载", x, y + h, 36);
        if (GameCanvas.prevState == 8) {
            g.drawString("退出", x + w, y + h, 40);
        } else {
            g.drawString("返回", x + w, y + h, 40);
        }

        // Item list (top)
        int itemHeight = (h - lineHeight) / 2 - 20;
        drawBevel(g, x + 5, y + 5, w - 10, itemHeight + 5, 0xFFFFFF);
        int[] rect = {x + 5, y + 5, w - 30, itemHeight + 5};
        drawItemList(g, helpList, rect);

        // Text (bottom)
        g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        int textTop = y + 5 + itemHeight + 5 + 20;
        drawBevel(g, x + 5, textTop, w - 10, itemHeight + 5, 0xFFFFFF);
        int[] textRect = {x + 10, textTop + 5, w - 10, itemHeight};
        drawScrollText(g, listInfo[pageIndex / 2], textRect, 0xFFFF00);
    }

    /**
     * Draws text that scrolls upward once it is taller than the box. totalHeight is an estimate:
     * the full string width divided by the box width gives a line count, times lineHeight. Text
     * that fits is pinned at offset 0. Otherwise the offset drops by one pixel per call. Once the
     * whole drawn height has passed above the top, the offset restarts at the box height, so the
     * text comes in again from the bottom.
     */
    public static void drawScrollText(Graphics g, String text, int[] rect, int color) {
        if (text == null || text == "") {
            return;
        }
        int totalHeight = g.getFont().stringWidth(text) / rect[2] * lineHeight;
        short[] area = {(short) rect[0], (short) rect[1], (short) rect[2], (short) rect[3]};
        int startY = drawWrappedText(g, text, textScroll, area, 0, color, -1);

        if (totalHeight < rect[3]) {
            textScroll = 0;
        } else {
            textScroll--;
            if (textScroll < -startY) {
                textScroll = rect[3];
            }
        }
    }

    // ============================================================
    // Helper: paginate item list
    // ============================================================
    private static String[] pageItems(int start, String[] items) {
        String[] page;

        if (items.length <= 3) {
            page = items;
            return page;
        }

        int remaining = items.length - start;
        if (remaining < 3) {
            if (remaining == 2) {
                lastPageCount = 1;
            } else {
                lastPageCount = 2;
            }
            page = new String[3];
            for (int i = 0; i < 3; i++) {
                page[i] = items[items.length - 3 + i];
            }
        } else {
            // Away from the end, the current entry is always the top row of the window.
            lastPageCount = 0;
            page = new String[3];
            for (int i = 0; i < 3; i++) {
                page[i] = items[start + i];
            }
        }

        return page;
    }

    // ============================================================
    // Draw item text with marquee
    // ============================================================
    public static void drawItemText(Graphics g, String text, int[] rect, int index, int color) {
        if (text == null || text == "") {
            return;
        }

        g.setColor(color);

        boolean scroll = index == marqueeIndex
                && System.currentTimeMillis() - marqueeTime >= marqueeDelay
                && text.length() * g.getFont().stringWidth("宽") > rect[2];

        int drawX = scroll ? marqueeOffset : 0;
        // Subtracting the offset moves the text left; the 3-pixel lift lines the text up inside
        // its row.
        g.drawString(text, rect[0] - drawX, rect[1] - 3, 0);

        if (scroll) {
            // Each frame moves the text 3 pixels. When it has moved past its full width, it
            // restarts at minus the row width, so it enters again from the right edge.
            marqueeOffset += 3;
            if (marqueeOffset > g.getFont().stringWidth(text)) {
                marqueeOffset = -rect[2];
            }
        }
    }

    /**
     * Resets the scroll only when the selection changes, so repeated calls with the same row let
     * the scroll go on.
     */
    public static void setMarqueeIndex(int index) {
        if (marqueeIndex != index) {
            marqueeIndex = index;
            marqueeOffset = 0;
            marqueeTime = System.currentTimeMillis();
        }
    }

    // ============================================================
    // Draw item list (paginated)
    // ============================================================
    public static void drawItemList(Graphics g, String[] menuNames, int[] rect) {
        g.setClip(rect[0], rect[1], rect[2], rect[3]);

        // Names and links alternate, so halving the length gives the number of names; an odd
        // trailing entry is ignored.
        String[] halfNames = new String[menuNames.length / 2];
        for (int i = 0; i < halfNames.length; i++) {
            halfNames[i] = menuNames[i * 2];
        }

        String[] page = pageItems(pageIndex / 2, halfNames);

        // With fewer than three names, the window is not pinned, so the current row is pageIndex /
        // 2 itself.
        if (page.length < 3) {
            for (int i = 0; i < page.length; i++) {
                int color = i == pageIndex / 2 ? 0x00FF00 : 0xFFFFFF;
                int[] itemRect = {rect[0] + 15, rect[1] + i * lineHeight + 10, rect[2], lineHeight};
                drawItemText(g, page[i], itemRect, i, color);
            }
            setMarqueeIndex(pageIndex / 2);
        } else {
            for (int i = 0; i < page.length; i++) {
                int color = i == lastPageCount ? 0x00FF00 : 0xFFFFFF;
                int[] itemRect = {rect[0] + 15, rect[1] + i * lineHeight + 10, rect[2], lineHeight};
                drawItemText(g, page[i], itemRect, i, color);
            }
            setMarqueeIndex(lastPageCount);
        }
    }

    // ============================================================
    // Main dialog: send progress, result and fee info
    // ============================================================
    public static void drawSendDialog(Graphics g, int w, int h) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        int dlgW = w;
        int dlgH = h;
        // The box is centred on (120, 160); for a 210 by 250 box, its top-left corner is (15, 35).
        int dlgX = 120 - dlgW / 2;
        int dlgY = 160 - dlgH / 2;

        drawFrame(g, dlgW, dlgH, dlgX, dlgY);

        if (sendingFlag) {
            // Sending animation
            animFrame++;
            g.setColor(0xFFFF00);
            String dots = "发送中";
            // animFrame % 4 gives 0 to 3 dots, so the label cycles through four lengths.
            for (int i = 0; i < animFrame % 4; i++) {
                dots = (new StringBuffer()).append(dots).append(".").toString();
            }
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int charW = f.charWidth('发');
            g.drawString(dots, dlgW / 2 - 2 * charW, dlgH / 2 - g.getFont().getHeight() / 2, 0);
        } else if (resultOkFlag) {
            g.setColor(0xFFFF00);
            if (wrappedText == null) {
                // '|' splits the message into two lines through wrapText.
                wrappedText = wrapText("感谢您支持正版!|祝您游戏愉快!", g.getFont(), dlgW - 10);
            }
            drawLines(g, wrappedText, dlgW / 2 + dlgX, dlgH / 2 + dlgY, 0xFFFF00, 17);
            wrappedText = null;
            g.setColor(0xFFFF00);
            g.drawString("进入", dlgX + 3, dlgY + dlgH - 2, 36);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        } else if (resultFailFlag) {
            g.setColor(0xFFFF00);
            if (wrappedText == null) {
                wrappedText = wrapText("发送失败了！", g.getFont(), dlgW - 10);
            }
            drawLines(g, wrappedText, dlgW / 2 + dlgX, dlgH / 2 + dlgY, 0xFFFF00, 17);
            wrappedText = null;
            g.drawString("确认", dlgX + 2, dlgY + dlgH - 2, 36);
        } else {
            // Fee info dialog
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // The remaining count is the send limit minus the sends done: with a limit of 2 and 1
            // sent, the text reads 1 more to send.
            String feeInfo = "";
            if (feeConfirmed) {
                feeInfo = (new StringBuffer()).append("您已发送").append(sentCounts[selected]).append("条付费短信，")
                        .append("还需发").append(sendLimits[selected][0] - sentCounts[selected])
                        .append("条付费短信（外加一条免费短信用来接收免费游戏信息）。").toString();
            } else {
                feeInfo = (new StringBuffer()).append("已经发送").append(sentCounts[selected]).append("条").append("|")
                        .append("还需发送").append(sendLimits[selected][0] - sentCounts[selected]).append("条").toString();
            }

            if (wrappedText == null) {
                wrappedText = wrapText(feeInfo, g.getFont(), dlgW - 10);
            }
            g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
            // The text starts (lines + 1) font heights above the dialog bottom, so it sits just
            // above the soft key row.
            int textStartY = dlgH + dlgY - g.getFont().getHeight() * (wrappedText.length + 1);
            drawLines(g, wrappedText, 120, textStartY, 0xFFFF00, 17);
            wrappedText = null;
            g.drawString("点播", dlgX + 2, dlgY + dlgH - 2 + 2, 36);
            g.drawString("返回", dlgX + dlgW - 2, dlgY + dlgH - 2 + 2, 40);

            // Scrollable message text
            String msgText;
            // On channel 3, smsSuffix follows on its own line, because buildTexts did not append a
            // service code there.
            if (channelFlag == 3) {
                msgText = (new StringBuffer()).append(texts[selected]).append("|").append(smsSuffix).toString();
            } else {
                msgText = texts[selected];
            }

            // The area is fixed on first use at 10 pixels inside the dialog, less two lineGap rows
            // and 40 pixels of margin at the bottom.
            if (textArea == null) {
                textArea = new short[]{
                        (short) (dlgX + 10),
                        (short) (dlgY + 10),
                        (short) (dlgW - 20),
                        (short) (dlgH - lineGap * 2 - 30 - 10)
                };
            }

            // With the longer confirmed-fee wording, the message area shrinks to leave room for
            // three font lines plus 60 pixels.
            if (feeConfirmed) {
                textArea[3] = (short) (dlgH - g.getFont().getHeight() * 3 - 60);
            }

            // The bar uses scrollOffsetMax from the previous frame, so it first appears on the
            // frame after overflow is measured.
            if (scrollOffsetMax > 0) {
                drawScrollBar(g);
            }

            // Drawn height minus visible height: for 200 pixels of text in a 150-pixel area,
            // scrolling can go down by 50.
            scrollOffsetMax = drawWrappedText(g, msgText, scrollOffset, textArea, 17, colorHighlight, colorNone)
                    - textArea[3];
        }
    }

    /**
     * Line i is drawn i font heights below y, each with the same anchor.
     */
    public static void drawLines(Graphics g, String[] text, int x, int y, int color, int anchor) {
        g.setColor(color);
        for (int i = 0; i < text.length; i++) {
            g.drawString(text[i], x, y + g.getFont().getHeight() * i, anchor);
        }
    }

    /**
     * Splits text into lines no wider than width. '|' and '&' force a break and are dropped;
     * consecutive separators give empty lines. A character that would overflow starts the next
     * line. A trailing separator adds no empty last line, and text that yields no lines at all
     * returns null.
     */
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector(10, 5);
        StringBuffer lineBuf = new StringBuffer();
        int textLen = text.length();
        int idx = 0;

        for (; idx < textLen; idx++) {
            char c = text.charAt(idx);
            if (c == '|' || c == '&') {
                lines.addElement(lineBuf.toString());
                lineBuf.delete(0, lineBuf.length());
                continue;
            }
            if (font.stringWidth(lineBuf.toString()) + font.charWidth(c) > width) {
                lines.addElement(lineBuf.toString());
                lineBuf.delete(0, lineBuf.length());
            }
            lineBuf.append(c);
        }

        if (idx == textLen && lineBuf.length() > 0) {
            lines.addElement(lineBuf.toString());
        }

        int lineCount = lines.size();
        if (lineCount > 0) {
            String[] result = new String[lineCount];
            for (int i = 0; i < lineCount; i++) {
                result[i] = (String) lines.elementAt(i);
            }
            return result;
        } else {
            return null;
        }
    }

    // ============================================================
    // Draw wrapped text within a rect area
    // ============================================================
    public static int drawWrappedText(Graphics g, String text, int offsetY, short[] area, int anchor, int fgColor, int bgColor) {
        short startX = area[0];
        short startY = area[1];
        short maxW = area[2];
        String segment = null;
        int lineW = 0;
        int endY = 0;
        int gap = 1;
        int segStart = 0;
        int segEnd = 0;

        g.setClip(area[0], area[1], area[2], area[3]);

        for (int i = 0; i < text.length(); i++) {
            lineW += g.getFont().charWidth(text.charAt(i));

            if (text.charAt(i) == '&' || text.charAt(i) == '|') {
                // The separator ends the current line and is not drawn; the next line starts after
                // it.
                segEnd = i - 1 + 1;
                segment = text.substring(segStart, segEnd);
                segStart = i + 1;
                lineW = 0;
            } else if (lineW > maxW) {
                // Step back so the overflowing character starts the next line
                i--;
                // Because i goes back one step, the segment stops before the overflowing
                // character. The loop's i++ then measures that character again as the first of the
                // next line, after lineW has been reset.
                segEnd = i;
                segment = text.substring(segStart, segEnd + 1);
                lineW = 0;
                segStart = i + 1;
            } else if (i == text.length() - 1) {
                segEnd = i;
                segment = text.substring(segStart, segEnd + 1);
                lineW = 0;
            }

            if (segment != null) {
                // Only the x of the aligned point is used, so the anchor decides horizontal
                // placement while lines always stack down from area[1].
                short[] pos = alignRect(area, anchor);
                short drawX = pos[0];

                // A non-negative background color draws four one-pixel offset copies first, so the
                // text gets an outline.
                if (bgColor >= 0) {
                    g.setColor(bgColor);
                    g.drawString(segment, drawX + 1, startY + offsetY, anchor);
                    g.drawString(segment, drawX - 1, startY + offsetY, anchor);
                    g.drawString(segment, drawX, startY + 1 + offsetY, anchor);
                    g.drawString(segment, drawX, startY - 1 + offsetY, anchor);
                }

                g.setColor(fgColor);
                g.drawString(segment, drawX, startY + offsetY, anchor);
                startY = (short) (startY + g.getFont().getHeight() + gap);
                endY = startY;
                segment = null;
            }
        }

        // The clip is reset to the full screen so later drawing is not limited to the text area.
        g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        return endY - area[1];
    }

    /**
     * Moves the rectangle's top-left point to the position the Graphics anchor bits ask for:
     * BOTTOM (32) adds the height, HCENTER (1) adds half the width, and RIGHT (8) adds the full
     * width. With x = 25, width 190 and anchor 17 (TOP|HCENTER), x becomes 120.
     */
    public static short[] alignRect(short[] rect, int anchor) {
        short[] result = new short[2];
        result[0] = rect[0];
        result[1] = rect[1];

        if ((anchor & 32) != 0) {
            result[1] = (short) (result[1] + rect[3]);
        }
        if ((anchor & 1) != 0) {
            result[0] = (short) (result[0] + (rect[2] >> 1));
        } else if ((anchor & 8) != 0) {
            result[0] = (short) (result[0] + rect[2]);
        }

        return result;
    }

    /**
     * The track is 3 pixels wide and sits just right of the text area, with a thumb lineGap tall.
     * The thumb moves in step with the scroll: with scrollOffsetMax 50, scrollOffset -25, area
     * height 150 and lineGap 20, it sits 25 * 130 / 50 = 65 pixels down.
     */
    private static void drawScrollBar(Graphics g) {
        g.setColor(colorBorder);
        g.drawRect(textArea[0] + textArea[2], textArea[1], 3, textArea[3]);
        int fillY = textArea[1] + Math.abs(scrollOffset * (textArea[3] - lineGap) / scrollOffsetMax);
        g.fillRect(textArea[0] + textArea[2], fillY, 3, lineGap);
    }

    // ============================================================
    // Draw dialog frame with corner images
    // ============================================================
    public static void drawFrame(Graphics g, int w, int h, int x, int y) {
        g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);

        // MIDP setColor ignores the top byte, so this draws as 0x404040.
        int borderColor = 0x60404040;

        if (borderImages == null) {
            borderImages = new Image[4];
        }

        if (borderImages[0] == null) {
            borderImages[0] = ImageUtil.loadImage("border");
            int imgW = borderImages[0].getWidth();
            int imgH = borderImages[0].getHeight();
            // Index 1 (rotated 270) is used bottom-left, index 2 (rotated 90) top-right, and index
            // 3 (mirrored and rotated 90) bottom-right.
            borderImages[1] = Image.createImage(borderImages[0], 0, 0, imgW, imgH, Sprite.TRANS_ROT270);
            borderImages[2] = Image.createImage(borderImages[0], 0, 0, imgW, imgH, Sprite.TRANS_ROT90);
            borderImages[3] = Image.createImage(borderImages[0], 0, 0, imgW, imgH, Sprite.TRANS_MIRROR_ROT90);
        }

        drawBevel(g, x, y, w, h, borderColor);

        if (borderImages[0] != null) {
            int hw = borderImages[0].getWidth() >> 1;
            int hh = borderImages[0].getHeight() >> 1;
            // Each corner image is centred on its corner and pushed 2 pixels outward; anchor 20 is
            // TOP|LEFT.
            g.drawImage(borderImages[0], x - hw - 2, y - hh - 2, 20);
            g.drawImage(borderImages[1], x - hw - 2, y + h - hh + 2, 20);
            g.drawImage(borderImages[2], x + w - hw + 2, y - hh - 2, 20);
            g.drawImage(borderImages[3], x + w - hw + 2, y + h - hh + 2, 20);
        }
    }

    /**
     * Draws a two-line outline: black outside, the given color inside.
     */
    public static void drawBevel(Graphics g, int x, int y, int w, int h, int color) {
        // The black line is 4 pixels outside the top and left edges and 3 pixels outside the
        // bottom and right edges; the colored line sits one pixel inside it.
        g.setColor(0);
        g.drawLine(x, y - 4, x + w, y - 4);
        g.drawLine(x, y + h + 3, x + w, y + h + 3);
        g.drawLine(x - 4, y, x - 4, y + h);
        g.drawLine(x + w + 3, y, x + w + 3, y + h);

        g.setColor(color);
        g.drawLine(x, y - 3, x + w, y - 3);
        g.drawLine(x, y + h + 2, x + w, y + h + 2);
        g.drawLine(x - 3, y, x - 3, y + h);
        g.drawLine(x + w + 2, y, x + w + 2, y + h);
    }

    // ============================================================
    // Handle key input on dialog
    // ============================================================
    public static void handleAction(int key) {
        if (key == 0) {
            return;
        }

        GameCanvas.lastKey = 0;

        // Handle scroll if scrollable
        if (scrollOffsetMax > 0) {
            if (handleScroll(key)) {
                return;
            }
        }

        int code = Math.abs(key);

        if (resultOkFlag) {
            if (code == keyOk) {
                resultOkFlag = false;
                // A success reaching the limit marks the item paid, sets its count back to 0 for a
                // later purchase, saves, and grants the reward. Below the limit, confirm only
                // returns to the fee view showing the new count.
                if (sentCounts[selected] >= sendLimits[selected][0]) {
                    paidFlags[selected] = true;
                    sentCounts[selected] = 0;
                    saveRecords();
                    grantReward();
                    return;
                }
            }
        } else if (resultFailFlag) {
            // Either key dismisses the failure view and goes back to the fee view.
            if (code == keyBack || code == keyOk) {
                resultFailFlag = false;
            }
        } else {
            // Initial state
            if (code == keyOk && !sendingFlag) {
                // Begin sending in background thread
                Thread sender = new Thread() {
                    public void run() {
                        setSending(true);
                        if (canSend()) {
                            setSending(false);
                            setResultOk(true);
                            // Example with a limit of 2: the first success makes the count 1 and
                            // shows the success view; the second makes it 2, marks the item paid
                            // and saves. The reward itself waits for the confirm key in
                            // handleAction.
                            getSentCounts()[selected]++;
                            if (getSentCounts()[selected] == sendLimits[selected][0]) {
                                paidFlags[selected] = true;
                                saveRecords();
                            }
                            saveRecords();
                        } else {
                            setSending(false);
                            setResultFail(true);
                            System.out.println("*******************");
                            System.out.println("发送失败");
                            System.out.println("*******************");
                        }
                    }
                };
                sender.start();
            }

            // Back is ignored while sending; otherwise it leaves through handleEnter, which picks
            // the return screen for the item.
            if (code == keyBack && !sendingFlag) {
                handleEnter();
            }
        }
    }

    /**
     * Channel 3 goes through checkCardFee; every other channel uses alwaysTrue.
     */
    public static boolean canSend() {
        switch (channelFlag) {
            case 3:
                return checkCardFee();
            default:
                return alwaysTrue();
        }
    }

    private static boolean checkCardFee() {
        // Passes true only when the selected item's card was checked and prepareSend confirmed the
        // fee.
        return (cardChecked[selected] && feeConfirmed) ? confirmFee(true) : confirmFee(false);
    }

    private static boolean confirmFee(boolean feePaid) {
        return true;
    }

    /**
     * Leaves the dialog without a purchase, going to the screen that matches the item. Items 1 to
     * 4 return to the main menu (state 2), and item 4 also unloads the map. Item 7 sets endFlag,
     * item 0 restarts the frame counter, and the other items return to the previous state.
     */
    public static void handleEnter() {
        switch (selected) {
            case 0:
                GameCanvas.frameCounter = 0;
                GameCanvas.setState(GameCanvas.prevState);
                break;
            case 1:
                GameCanvas.setState(2);
                break;
            case 2:
                GameCanvas.setState(2);
                break;
            case 3:
                GameCanvas.setState(2);
                break;
            case 4:
                GameCanvas.unloadMap(true);
                GameCanvas.setState(2);
                break;
            case 5:
                GameCanvas.setState(GameCanvas.prevState);
                break;
            case 6:
                GameCanvas.setState(GameCanvas.prevState);
                break;
            case 7:
                endFlag = true;
                GameCanvas.setState(GameCanvas.prevState);
                break;
            case 8:
                GameCanvas.setState(GameCanvas.prevState);
                break;
            case 9:
                GameCanvas.setState(GameCanvas.prevState);
                break;
            case 10:
                GameCanvas.setState(GameCanvas.prevState);
                break;
            default:
                break;
        }
        GameCanvas.instance.repaint();
    }

    /**
     * Moves the text 10 pixels per key press and returns true so the caller stops there. Up stops
     * at 0 and down stops at -scrollOffsetMax: with a limit of 25, presses go 0, -10, -20, then
     * -25, because 20 >= 25 - 10.
     */
    private static boolean handleScroll(int key) {
        int code = Math.abs(key);
        if (code == Canvas.KEY_NUM2 || code == 1) {
            scrollOffset = scrollOffset + 10 >= 0 ? 0 : scrollOffset + 10;
            return true;
        }
        if (code == Canvas.KEY_NUM8 || code == 2) {
            scrollOffset = (-scrollOffset >= scrollOffsetMax - 10) ? -scrollOffsetMax : scrollOffset - 10;
            return true;
        }
        return false;
    }

    // ============================================================
    // Grant reward after sending
    // ============================================================
    public static void grantReward() {
        Item item;

        switch (selected) {
            case 0:
                GameCanvas.showPopup = true;
                GameCanvas.popupText = "恭喜您，获得1500金币";
                GameCanvas.setState(GameCanvas.prevState);
                break;
            case 1:
                GameCanvas.showPopup = true;
                GameCanvas.popupText = "恭喜您，获得1500金币";
                GameCanvas.player.addGold(results[1][1][1]);
                GameCanvas.setState(4);
                break;
            case 2:
                GameCanvas.showPopup = true;
                GameCanvas.popupText = "恭喜您，获得龙鳞刀一把";
                item = Item.create((short) 0, (short) 4);
                GameCanvas.player.addEquipment(item);
                RecordData.create("CL_GAME_RL", 1);
                GameCanvas.setState(4);
                break;
            case 3:
                GameCanvas.showPopup = true;
                GameCanvas.popupText = "恭喜您，获得龙鳞甲一件";
                item = Item.create((short) 0, (short) 20);
                GameCanvas.player.addEquipment(item);
                RecordData.create("CL_GAME_RL", 1);
                GameCanvas.setState(4);
                break;
            case 4:
                // Item 4 clears the player's items, uses up one bag entry when slot 10 holds any,
                // then adds results[4][1][1] potions.
                GameCanvas.player.clearItems();
                if (Bag.counts[10] > 0) {
                    Bag.consume((byte) 0, 0, 1);
                }
                for (int i = 0; i < results[4][1][1]; i++) {
                    Item potion = Item.create((short) 1, (short) 9);
                    GameCanvas.player.addItem(potion);
                }
                RecordData.create("CL_GAME_RL", 1);
                // returnToMap sends the player to state 16 once and is cleared, so the next grant
                // goes to state 4.
                if (Flags.returnToMap) {
                    GameCanvas.setState(16);
                    Flags.returnToMap = false;
                } else {
                    GameCanvas.setState(4);
                }
                break;
            case 5:
                GameCanvas.player.addGold(results[5][0][1]);
                GameCanvas.showPopup = true;
                GameCanvas.popupText = "恭喜您，获得5000金币";
                GameCanvas.setState(GameCanvas.prevState);
                RecordData.create("CL_GAME_RL", 1);
                break;
            case 6:
                // The multipliers for items 6 and 8 are part of the save record, so they are saved
                // right away.
                Actor.expMultiplier = results[6][0][1];
                saveRecords();
                GameCanvas.showPopup = true;
                GameCanvas.popupText = "恭喜您，购买三倍经验成功";
                GameCanvas.setState(GameCanvas.prevState);
                break;
            case 7:
                GameCanvas.player.addGold(results[7][1][1]);
                // Item 7 adds results[7][0][1] copies each of item kinds 12, 13 and 14.
                for (int i = 12; i < 15; i++) {
                    for (int j = 0; j < results[7][0][1]; j++) {
                        GameCanvas.player.addItem(Item.create((short) 1, (short) i));
                    }
                }
                // Clears the endFlag set when item 7 was backed out of, and stops the running
                // effect.
                endFlag = false;
                Effects.active = false;
                Effects.stop();
                GameCanvas.setState(GameCanvas.prevState);
                break;
            case 8:
                MoneyBoost.multiplier = results[8][0][1];
                saveRecords();
                GameCanvas.showPopup = true;
                GameCanvas.popupText = "恭喜您，购买三倍金钱成功";
                GameCanvas.setState(GameCanvas.prevState);
                break;
            case 9:
                GameCanvas.player.setLevel(GameCanvas.player.attrs[19] + results[9][0][1]);
                // The level is capped at 99, and the popup text changes when the cap is reached.
                if (GameCanvas.player.attrs[19] >= 99) {
                    GameCanvas.player.attrs[19] = 99;
                    GameCanvas.showPopup = true;
                    GameCanvas.popupText = "恭喜您，您已经满级！";
                } else {
                    GameCanvas.showPopup = true;
                    GameCanvas.popupText = "恭喜您，购买等级成功！";
                }
                RecordData.create("CL_GAME_RL", 1);
                GameCanvas.setState(GameCanvas.prevState);
                break;
            case 10:
                // Rolls 2 and 3 share the blood-bag branch; roll 1 gives gold and roll 4 gives the
                // three-piece equipment set.
                int roll = ImageUtil.random(1, 4);
                switch (roll) {
                    case 1:
                        GameCanvas.player.addGold(results[10][0][1]);
                        GameCanvas.showPopup = true;
                        GameCanvas.popupText = "恭喜获得金币5000！";
                        break;
                    case 2:
                    case 3:
                        for (int i = 0; i < results[10][1][1]; i++) {
                            Item bloodBag = Item.create((short) 1, (short) 3);
                            GameCanvas.player.addItem(bloodBag);
                        }
                        GameCanvas.showPopup = true;
                        GameCanvas.popupText = "获得血浆袋10个！";
                        break;
                    case 4:
                        item = Item.create((short) 0, (short) 1);
                        GameCanvas.player.addEquipment(item);
                        Item armor = Item.create((short) 0, (short) 17);
                        GameCanvas.player.addEquipment(armor);
                        Item jade = Item.create((short) 0, (short) 28);
                        GameCanvas.player.addEquipment(jade);
                        GameCanvas.showPopup = true;
                        GameCanvas.popupText = "获得装备一套(夜魔刀,滕子甲,青龙玉)！";
                        break;
                    default:
                        break;
                }
                RecordData.create("CL_GAME_RL", 1);
                GameCanvas.setState(GameCanvas.prevState);
                break;
            default:
                break;
        }

        GameCanvas.instance.repaint();
    }

    // ============================================================
    // Save records to RMS
    // ============================================================
    public static void saveRecords() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(feeRecordName, false);
        } catch (Exception e) {
        }

        if (store == null) {
            try {
                // A new store gets a one-byte placeholder record so that setRecord(1) below has a
                // record to replace; record ids in a new store start at 1.
                store = RecordStore.openRecordStore(feeRecordName, true);
                byte[] initial = new byte[1];
                store.addRecord(initial, 0, initial.length);
            } catch (Exception e) {
            }
        }

        // Failures are only printed, so a failed save leaves the previous stored record as it was.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                for (int i = 0; i < 11; i++) {
                    out.writeBoolean(paidFlags[i]);
                }
                for (int i = 0; i < 11; i++) {
                    out.writeByte(sentCounts[i]);
                }
                out.writeInt(saveCounter);
                out.writeInt(Actor.expMultiplier);
                out.writeInt(MoneyBoost.multiplier);
            } catch (IOException e) {
            }

            out.close();
            Object released = null;
            byte[] data = bytes.toByteArray();
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            released = null;
            bytes.close();
            released = null;
            bytes = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ============================================================
    // Load records from RMS
    // ============================================================
    private void loadRecords() {
        RecordStore store = null;
        Object released = null;

        try {
            store = RecordStore.openRecordStore(feeRecordName, false);
        } catch (Exception e) {
        }

        if (store != null) {
            try {
                byte[] record = store.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));

                int i;
                for (i = 0; i < 11; i++) {
                    paidFlags[i] = in.readBoolean();
                }
                for (i = 0; i < 11; i++) {
                    sentCounts[i] = in.readByte();
                }

                saveCounter = in.readInt();
                Actor.expMultiplier = in.readInt();
                MoneyBoost.multiplier = in.readInt();
                in.close();
                released = null;
                store.closeRecordStore();
                released = null;
                store = null;
            } catch (Exception e) {
            }
        }
    }

    // ============================================================
    // Decode an obfuscated config line (drops the last character)
    // ============================================================
    public static String decodeText(String encoded) {
        String trimmed = encoded.substring(0, encoded.length() - 1);
        System.out.println(trimmed);
        byte[] source = trimmed.getBytes();
        byte[] decoded = new byte[source.length];

        for (int i = 0; i < source.length; i++) {
            byte b = source[i];
            if (b >= 0x30 && b <= 0x39) {
                b += (b <= 0x32 ? 7 : -3);
            } else if (b >= 0x41 && b <= 0x5A) {
                b += (b <= 0x43 ? 23 : -3);
            }
            decoded[i] = b;
        }

        return new String(decoded);
    }

    // ============================================================
    // Prepare send codes for channel 3
    // ============================================================
    public static void prepareSend() {
        sendCodes = new String[2];
        extraCodes = new String[2];

        if (hasItemD) {
            sendCodes[0] = (new StringBuffer())
                    .append(itemsD[0].substring(0, itemsD[0].indexOf("|")))
                    .append("51802801102")
                    .append(itemsD[0].substring(itemsD[0].indexOf("|") + 1, itemsD[0].length()))
                    .toString();
            sendCodes[1] = itemsE[0];
            smsSuffix = itemsF[0];

            for (int i = 0; i < itemsE.length; i++) {
                // The 'X' marker is stripped from the chosen entry. That entry adds extraCodes,
                // built from the first G and H entries plus '-' and the selected item's fee.
                if (itemsE[i].charAt(0) == 'X') {
                    sendCodes[0] = (new StringBuffer())
                            .append(itemsD[i].substring(0, itemsD[i].indexOf("|")))
                            .append("51802801102")
                            .append(itemsD[i].substring(itemsD[i].indexOf("|") + 1, itemsD[i].length()))
                            .toString();
                    sendCodes[1] = itemsE[i].substring(1, itemsE[i].length());
                    int first = 0;

                    extraCodes[0] = (new StringBuffer())
                            .append(itemsG[first].substring(0, itemsG[first].indexOf("|")))
                            .append("51802801102")
                            .append(itemsG[first].substring(itemsG[first].indexOf("|") + 1, itemsG[first].length()))
                            .append("-")
                            .append(fees[selected])
                            .toString();
                    extraCodes[1] = itemsH[first].substring(0, itemsH[first].length());
                    smsSuffix = itemsF[i];
                    feeConfirmed = true;
                    break;
                }
                // Reset after each entry that does not match, so once the loop ends feeConfirmed
                // is true only when a marked entry was found.
                feeConfirmed = false;
            }
        } else {
            sendCodes[0] = (new StringBuffer())
                    .append(itemsA[0].substring(0, itemsA[0].indexOf("|")))
                    .append("51802801102")
                    .append(itemsA[0].substring(itemsA[0].indexOf("|") + 1, itemsA[0].length()))
                    .toString();
            sendCodes[1] = itemsB[0];
            smsSuffix = itemsC[0];

            for (int i = 0; i < itemsB.length; i++) {
                if (itemsE[i].charAt(0) == 'X') {
                    sendCodes[0] = (new StringBuffer())
                            .append(itemsA[i].substring(0, itemsA[i].indexOf("|")))
                            .append("51802801102")
                            .append(itemsA[i].substring(itemsA[i].indexOf("|") + 1, itemsA[i].length()))
                            .toString();
                    sendCodes[1] = itemsB[i].substring(1, itemsB[i].length());
                    int first = 0;

                    extraCodes[0] = (new StringBuffer())
                            .append(itemsG[first].substring(0, itemsG[first].indexOf("|")))
                            .append("51802801102")
                            .append(itemsG[first].substring(itemsG[first].indexOf("|") + 1, itemsG[first].length()))
                            .append("-")
                            .append(fees[selected])
                            .toString();
                    extraCodes[1] = itemsH[first].substring(0, itemsH[first].length());
                    smsSuffix = itemsC[i];
                    feeConfirmed = true;
                    break;
                }
                feeConfirmed = false;
            }
        }
    }

    private static boolean alwaysTrue() {
        return true;
    }

    // ============================================================
    // Load help list from resource
    // ============================================================
    public static boolean loadHelpList() {
        DataInputStream in = new DataInputStream("1".getClass().getResourceAsStream(listPath));
        try {
            int count = in.readInt();
            if (count <= 0) {
                in.close();
                return false;
            }
            helpList = new String[count];
            System.out.println((new StringBuffer()).append("list len =").append(count).toString());
            for (int i = 0; i < count; i++) {
                helpList[i] = in.readUTF();
                System.out.println((new StringBuffer()).append("helps[").append(i).append("]=").append(helpList[i]).toString());
            }

            count = in.readInt();
            listInfo = new String[count];
            System.out.println((new StringBuffer()).append("listShowInfo =").append(count).toString());
            for (int i = 0; i < count; i++) {
                listInfo[i] = in.readUTF();
                System.out.println((new StringBuffer()).append("listShowInfo[").append(i).append("]=").append(listInfo[i]).toString());
            }

            in.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                in.close();
            } catch (Exception ex) {
            }
            return false;
        }
    }

    // ============================================================
    // Load menu list resources
    // ============================================================
    private void loadMenuList() {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(listResourcePath));
        try {
            int count = in.readInt();
            System.out.println((new StringBuffer()).append("listMenu len =").append(count).toString());
            menuList = new String[count];

            for (int i = 0; i < count; i++) {
                menuList[i] = in.readUTF();
                System.out.println((new StringBuffer()).append("listMenu[").append(i).append("]=").append(menuList[i]).toString());
            }

            count = in.readInt();
            System.out.println((new StringBuffer()).append("listMessage len =").append(count).toString());
            messageList = new String[count];

            for (int i = 0; i < count; i++) {
                messageList[i] = in.readUTF();
                System.out.println((new StringBuffer()).append("listMessage[").append(i).append("]=").append(messageList[i]).toString());
            }
            in.close();

            if (menuList.length > 0) {
                hasRecommend = true;
            }
            // Even with a non-empty menu list, no links means hasRecommend goes back to false.
            if (recommendUrl1 != null || recommendUrl2 != null || recommendUrl3 != null) {
                GameCanvas.mainMenuItems[7] = "精品推荐";
            } else {
                GameCanvas.mainMenuItems[7] = null;
                hasRecommend = false;
            }
        } catch (Exception e) {
            GameCanvas.mainMenuItems[7] = null;
            hasRecommend = false;
            try {
                in.close();
            } catch (Exception ex) {
            }
        }
    }

    // ============================================================
    // Load fee configuration from resource (l1.bin)
    // ============================================================
    private void loadLevelData() {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(levelResourcePath));
        try {
            int numberCount = in.readInt();
            System.out.println((new StringBuffer()).append("number len =").append(numberCount).toString());
            numbers = new String[numberCount];

            for (int i = 0; i < numberCount; i++) {
                numbers[i] = in.readUTF();
                System.out.println((new StringBuffer()).append("number=").append(numbers[i]).toString());
            }

            int passwordCount = in.readInt();
            System.out.println((new StringBuffer()).append("password len =").append(passwordCount).toString());
            passwords = new String[passwordCount];
            decodedNumbers = new String[passwordCount];

            for (int i = 0; i < passwordCount; i++) {
                passwords[i] = in.readUTF();
                System.out.println((new StringBuffer()).append("password[").append(i).append("] loaded").toString());
                // Each password is applied to the number at the same index, so there must be at
                // least as many numbers as passwords.
                decodedNumbers[i] = xorCipher(numbers[i], passwords[i]);
                System.out.println((new StringBuffer()).append("number[").append(i).append("]=").append(decodedNumbers[i]).toString());
            }

            int channelCount = in.readInt();
            System.out.println((new StringBuffer()).append("chanel len =").append(channelCount).toString());
            channels = new String[channelCount];

            for (int i = 0; i < channelCount; i++) {
                channels[i] = in.readUTF();
                System.out.println((new StringBuffer()).append("chanel=").append(channels[i]).toString());
            }

            int contentCount = in.readInt();
            contents = new String[contentCount];
            System.out.println((new StringBuffer()).append("contents len =").append(contentCount).toString());

            for (int i = 0; i < contentCount; i++) {
                contents[i] = in.readUTF();
                System.out.println((new StringBuffer()).append("contents[").append(i).append("]=").append(contents[i]).toString());
            }

            int priceCount = in.readInt();
            prices = new int[priceCount];
            System.out.println((new StringBuffer()).append("price len =").append(priceCount).toString());

            for (int i = 0; i < priceCount; i++) {
                prices[i] = in.readInt();
                System.out.println((new StringBuffer()).append("price[").append(i).append("]").append(" = ").append(prices[i]).append(" ").toString());
            }

            int feeCount = in.readInt();
            fees = new int[feeCount];
            // sendLimits is sized to match fees here and filled later by buildTexts.
            sendLimits = new int[feeCount][2];
            System.out.println((new StringBuffer()).append("fee len =").append(feeCount).toString());

            for (int i = 0; i < feeCount; i++) {
                fees[i] = in.readInt();
                System.out.println((new StringBuffer()).append("fee[").append(i).append("]").append(" = ").append(fees[i]).append(" ").toString());
            }

            int doIndexCount = in.readInt();
            doIndexes = new int[doIndexCount];
            System.out.println((new StringBuffer()).append("doIndex len =").append(doIndexCount).toString());

            for (int i = 0; i < doIndexCount; i++) {
                doIndexes[i] = in.readInt();
                System.out.println((new StringBuffer()).append("doIndex[").append(i).append("]").append(" = ").append(doIndexes[i]).append(" ").toString());
            }

            int validCount = in.readInt();
            validFlags = new boolean[validCount];
            System.out.println((new StringBuffer()).append("boolValid len = ").append(validCount).toString());

            for (int i = 0; i < validCount; i++) {
                validFlags[i] = in.readBoolean();
                System.out.println((new StringBuffer()).append("VALID[").append(i).append("]=").append(validFlags[i]).toString());
            }

            int resultCount = in.readInt();
            results = new int[resultCount][][];
            System.out.println((new StringBuffer()).append("RESULT len =").append(resultCount).toString());

            for (int i = 0; i < resultCount; i++) {
                int rowCount = in.readInt();
                // Each row has exactly two ints; grantReward reads column 1.
                results[i] = new int[rowCount][2];

                for (int j = 0; j < results[i].length; j++) {
                    for (int k = 0; k < results[i][j].length; k++) {
                        results[i][j][k] = in.readInt();
                        System.out.print((new StringBuffer()).append("RESULT[").append(i).append("]").append("[").append(j).append("]").append("[").append(k).append("] =").append(results[i][j][k]).append("   ").toString());
                    }
                }

                System.out.println();
            }

            int serviceCount = in.readInt();
            services = new String[serviceCount];
            System.out.println((new StringBuffer()).append("strServices len =").append(serviceCount).toString());

            for (int i = 0; i < serviceCount; i++) {
                services[i] = in.readUTF();
                System.out.println((new StringBuffer()).append("strServices[").append(i).append("]=").append(services[i]).toString());
            }

            int updateCount = in.readInt();
            updates = new String[updateCount];
            System.out.println((new StringBuffer()).append("strUpdate len =").append(updateCount).toString());

            for (int i = 0; i < updateCount; i++) {
                updates[i] = in.readUTF();
                System.out.println((new StringBuffer()).append("strUpdate[").append(i).append("]=").append(updates[i]).toString());
            }

            int textCount = in.readInt();
            texts = new String[textCount];
            System.out.println((new StringBuffer()).append("texts len =").append(textCount).toString());

            for (int i = 0; i < textCount; i++) {
                texts[i] = in.readUTF();
            }

            int recommendCount = in.readInt();
            recommends = new String[recommendCount];
            System.out.println((new StringBuffer()).append("strRecommand len =").append(recommendCount).toString());

            for (int i = 0; i < recommendCount; i++) {
                recommends[i] = in.readUTF();
                System.out.println((new StringBuffer()).append("strRecommand[").append(i).append("]=").append(recommends[i]).toString());
                // Entries starting with '#' are disabled
                if (recommends[i].charAt(0) == '#') {
                    recommends[i] = null;
                }
            }

            // Odd entries 1, 3 and 5 are the links and entries 0 and 2 are labels, so at least six
            // entries are needed.
            recommendUrl1 = recommends[1];
            recommendUrl2 = recommends[3];
            recommendUrl3 = recommends[5];
            GameCanvas.mainMenuItems[2] = recommends[0];
            GameCanvas.helpTitle = recommends[2];

            channelFlag = in.readInt();
            System.out.println((new StringBuffer()).append("CHANNEL_FLAG=======").append(channelFlag).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ============================================================
    // Initialize channel and content data
    // ============================================================
    private void initChannel() {
        switch (channelFlag) {
            case -1:
                MIDlet platformMidlet = CMIDlet.instance;
                platformInfo = new DeviceInfo(platformMidlet);

                for (int i = 0; i < contents.length; i++) {
                    contents[i] = (new StringBuffer())
                            .append(contents[0])
                            .append(platformInfo.channelId())
                            .append(" ")
                            .append(platformInfo.appId())
                            .append(" ")
                            .append(platformInfo.subId())
                            .append(" ")
                            .append("381")
                            .append(" ")
                            .append(platformInfo.productCode())
                            .append(" ")
                            .append(contents[i])
                            .toString();
                    System.out.println((new StringBuffer()).append("strContents[").append(i).append("] ").append(contents[i]).toString());
                }
                break;
            case 0:
            case 1:
                MIDlet deviceMidlet = CMIDlet.instance;
                deviceInfo = new DeviceInfo(deviceMidlet);

                for (int i = 0; i < contents.length; i++) {
                    contents[i] = (new StringBuffer())
                            .append(channels[0])
                            .append(deviceInfo.channelId())
                            .append(" ")
                            .append(deviceInfo.appId())
                            .append(" ")
                            .append(deviceInfo.subId())
                            .append(" ")
                            .append(deviceInfo.productCode())
                            .append(" ")
                            .append(deviceInfo.spCode())
                            .append(" ")
                            .append(contents[i])
                            .toString();
                    System.out.println((new StringBuffer()).append("strContents[").append(i).append("] ").append(contents[i]).toString());
                }
                break;
            case 2:
                for (int i = 0; i < contents.length; i++) {
                    contents[i] = (new StringBuffer())
                            .append(channels[0])
                            .append(contents[i])
                            .toString();
                    System.out.println((new StringBuffer()).append("strContents[").append(i).append("] ").append(contents[i]).toString());
                }
                break;
            case 3:
                loadAllItems();
                parseItems();
                break;
            default:
                break;
        }
    }

    /**
     * For each of the eight lines, takes the text after the first ':' (the whole line when there
     * is none) and splits it on ';'.
     */
    private void parseItems() {
        String empty = "";
        if (allItems[0].trim().length() > allItems[0].trim().indexOf(":")) {
            itemsA = splitItems(allItems[0].substring(allItems[0].indexOf(":") + 1, allItems[0].length()));
        }
        if (allItems[1].trim().length() > allItems[1].trim().indexOf(":")) {
            itemsB = splitItems(allItems[1].substring(allItems[1].indexOf(":") + 1, allItems[1].length()));
        }
        if (allItems[2].trim().length() > allItems[2].trim().indexOf(":")) {
            itemsC = splitItems(allItems[2].substring(allItems[2].indexOf(":") + 1, allItems[2].length()));
        }
        if (allItems[3].trim().length() > allItems[3].trim().indexOf(":")) {
            itemsD = splitItems(allItems[3].substring(allItems[3].indexOf(":") + 1, allItems[3].length()));
        } else {
            // Without item set D, prepareSend and buildTexts use the A/B/C set and price 1.
            hasItemD = false;
        }
        if (allItems[4].trim().length() > allItems[4].trim().indexOf(":")) {
            itemsE = splitItems(allItems[4].substring(allItems[4].indexOf(":") + 1, allItems[4].length()));
        }
        if (allItems[5].trim().length() > allItems[5].trim().indexOf(":")) {
            itemsF = splitItems(allItems[5].substring(allItems[5].indexOf(":") + 1, allItems[5].length()));
        }
        if (allItems[6].trim().length() > allItems[6].trim().indexOf(":")) {
            itemsG = splitItems(allItems[6].substring(allItems[6].indexOf(":") + 1, allItems[6].length()));
        }
        if (allItems[7].trim().length() > allItems[7].trim().indexOf(":")) {
            itemsH = splitItems(allItems[7].substring(allItems[7].indexOf(":") + 1, allItems[7].length()));
        }
    }

    /**
     * Splits on ';'. Empty parts between two separators are kept, a trailing separator adds
     * nothing, and input with no parts returns null: "a;;b" gives ["a", "", "b"], and "a;b;" gives
     * ["a", "b"].
     */
    private String[] splitItems(String text) {
        Vector parts = new Vector(10, 5);
        int separator = 124;
        StringBuffer buffer = new StringBuffer();
        int length = text.length();
        int start = 0;

        int i;
        for (i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == ';') {
                parts.addElement(buffer.toString());
                buffer.delete(0, buffer.length());
            } else {
                buffer.append(c);
            }
        }

        if (i == length && buffer.length() > 0) {
            parts.addElement(buffer.toString());
            Object unused = null;
        }

        int size = parts.size();
        if (size > 0) {
            String[] result = new String[size];

            for (int j = 0; j < size; j++) {
                result[j] = (String) parts.elementAt(j);
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * Reads eight lines from /dcn.bin in order. Every line except 2 and 5 passes through
     * decodeText, and each line goes into the matching slot of allItems.
     */
    private void loadAllItems() {
        InputStream in = this.getClass().getResourceAsStream("/dcn.bin");
        allItems = new String[8];

        for (int i = 0; i < allItems.length; i++) {
            try {
                // Lines 2 and 5 are stored plain, the rest encoded
                if (i != 2 && i != 5) {
                    allItems[i] = decodeText(readLine(in));
                } else {
                    allItems[i] = readLine(in);
                }
            } catch (IOException e) {
            }
            System.out.println((new StringBuffer()).append("AllItem[").append(i).append("]:").append(allItems[i]).toString());
        }
    }

    /**
     * Reads bytes up to a line feed or the end of the stream. Carriage returns are dropped, so
     * "ab\r\n" gives "ab". The result is "" for an empty line, null at the end of the stream with
     * nothing read, and "x" if an exception occurs.
     */
    public static String readLine(InputStream in) throws IOException {
        Object line = null;
        Object released = null;

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int length = 0;

            int read;
            while ((read = in.read()) != -1 && read != 10) {
                if (read != 13) {
                    buffer.write(read);
                }
            }

            buffer.close();
            byte[] bytes = buffer.toByteArray();
            buffer = null;
            length = bytes.length;
            if (length > 0) {
                // Bytes are decoded as the modified UTF-8 that readUTF expects, not in the
                // platform encoding.
                line = decodeUtf(bytes);
            } else if (read != -1) {
                line = "";
            }
        } catch (Exception e) {
            return "x";
        }

        released = null;
        return (String) line;
    }

    /**
     * Puts the two-byte big-endian length that readUTF expects in front of the bytes, so raw file
     * bytes can be decoded: 3 bytes get the prefix 0x00 0x03. Invalid data prints the error and
     * returns null.
     */
    public static String decodeUtf(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        try {
            int length = bytes.length;
            // Prefix the two-byte length expected by readUTF
            byte[] withLength = new byte[length + 2];
            withLength[0] = (byte) (length >>> 8);
            withLength[1] = (byte) length;
            System.arraycopy(bytes, 0, withLength, 2, length);
            ByteArrayInputStream stream = new ByteArrayInputStream(withLength);
            return new DataInputStream(stream).readUTF();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ============================================================
    // XOR cipher (number ^ key)
    // ============================================================
    private static final String xorCipher(String number, String key) {
        byte[] numberBytes = number.getBytes();
        byte[] keyBytes = key.getBytes();

        for (int i = 0; i < numberBytes.length; i++) {
            for (int j = 0; j < keyBytes.length; j++) {
                numberBytes[i] = (byte) (keyBytes[j] ^ numberBytes[i]);
            }
        }

        return new String(numberBytes);
    }

    /**
     * Setters return the value passed, so the send thread can set the flags in one call.
     */
    public static boolean setSending(boolean value) {
        sendingFlag = value;
        return value;
    }

    public static boolean setResultOk(boolean value) {
        resultOkFlag = value;
        return value;
    }

    /**
     * Returns the live array, so the send thread's increments change the counts that are saved.
     */
    public static byte[] getSentCounts() {
        return sentCounts;
    }

    public static boolean setResultFail(boolean value) {
        resultFailFlag = value;
        return value;
    }
}

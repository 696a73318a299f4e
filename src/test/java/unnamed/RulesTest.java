/*
 * Exercises input, text wrapping, text decoding and the fee tables by calling Input, SmsGameMenu
 * and Theme directly. A BeforeClass starts the game once and taps the right soft key (-7) before
 * any test runs. The input test sets GameCanvas.inputLocked for its whole run and calls Input.poll
 * itself, so each assertion follows the polls it made.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules under the menus: input, text wrapping, the fee texts
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        GameRun.start();
        GameRun.tap(-7);
    }

    @Test
    public void aTapIsSeenOnceAndHeldKeysStayDown() throws Exception {
        GameCanvas.inputLocked = true;
        Input.clear();
        GameCanvas.pressKey(Input.toAction(-2));
        GameCanvas.releaseKey(Input.toAction(-2));
        assertFalse("not before the frame", Input.isPressed(2));
        // The press and the release both came before this poll, yet the tap is seen; the second
        // poll below clears it.
        Input.poll();
        assertTrue(Input.isPressed(2));
        // 10 is 8|2, and it is asserted true although only the down key was tapped.
        assertTrue(Input.isPressed(10));
        Input.poll();
        assertFalse("seen in one frame only", Input.isPressed(2));
        // Raw action 8 is held with no release: after two polls its press edge is gone, but bit 8
        // stays in keyState.
        GameCanvas.pressKey(8);
        Input.poll();
        Input.poll();
        assertFalse(Input.isPressed(8));
        assertEquals("held", 8, Input.keyState & 8);
        // A bit written straight into keyState reads as pressed without any poll.
        Input.keyState |= 0x4000;
        assertTrue("set by the dialog: pressed at once", Input.isPressed(16384));
        Input.clear();
        assertFalse(Input.anyPressed());
        assertEquals(0, Input.keyState);
        GameCanvas.inputLocked = false;
    }

    @Test
    public void everyKeyHasItsBit() {
        // Up to the soft keys, then the ASCII codes of the digits 0 to 9, '*' and '#'.
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35};
        int seen = 0;
        for (int i = 0; i < codes.length; i++) {
            int bit = Input.toAction(codes[i]);
            assertTrue(bit != 0);
            // 53, the digit 5, may share a bit with an earlier key; its action is 16384, the bit
            // the input test writes into keyState by hand.
            if (codes[i] != 53) {
                assertEquals("key " + codes[i], 0, seen & bit);
            }
            seen |= bit;
        }
        assertEquals(16384, Input.toAction(53));
        assertEquals(16, Input.toAction(48));
    }

    @Test
    public void wrapTextBreaksAtWidthAndSeparators() {
        javax.microedition.lcdui.Font font = Theme.fontNormal;
        // The width holds four characters: '|' forces a break after two, and the six after it
        // split as four and two.
        String[] lines = SmsGameMenu.wrapText("\u4e00\u4e8c|\u4e09\u56db\u4e94\u516d\u4e03\u516b", font, font.charWidth('\u4e00') * 4);
        assertArrayEquals(new String[]{"\u4e00\u4e8c", "\u4e09\u56db\u4e94\u516d", "\u4e03\u516b"}, lines);
        assertNull(SmsGameMenu.wrapText("", font, 100));
    }

    @Test
    public void decodeTextShiftsDigitsAndCapitals() {
        // Per these cases each digit moves up 7 modulo 10 (6 gives 3) and each capital moves back
        // 3 with wrap-around (A gives X); the lowercase x and '!' are dropped.
        assertEquals("7893AB", SmsGameMenu.decodeText("0126DEx"));
        assertEquals("XYZ", SmsGameMenu.decodeText("ABC!"));
    }

    @Test
    public void feeTextsCountMessagesAndPrices() {
        // Item 10 is the only item whose fee in l1.bin is 4 rather than 2, and it is expected to
        // need 2 messages.
        assertEquals(1, SmsGameMenu.sendLimits[0][0]);
        assertEquals(2, SmsGameMenu.sendLimits[0][1]);
        assertEquals("4 yuan at 2 a message", 2, SmsGameMenu.sendLimits[10][0]);
        assertTrue(SmsGameMenu.texts[10].indexOf("\u9700\u652f\u4ed84\u5143\uff0c\u53d1\u90012\u6761") >= 0);
        assertTrue(SmsGameMenu.texts[0].endsWith(SmsGameMenu.services[0]));
    }
}

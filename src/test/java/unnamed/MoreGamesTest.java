/*
 * Opens the more-games page from the main menu and checks that it ignores the key that opened it.
 * It then checks that moving down stops at the last game, that back returns to menu entry 7, and
 * that the download key exits the MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// The "more games" page from menu entry 7
// Opened with the left soft key, the page waits for a new key
public class MoreGamesTest {
    @Test
    public void listMovesBackReturnsAndDownloadExits() throws Exception {
        GameRun.start();
        GameRun.tap(-7);
        GameRun.tap(-1);
        GameRun.tap(-6);
        assertEquals(11, GameCanvas.state);
        // After twelve frames the MIDlet is still current, so the page did not act on the soft key
        // that opened it.
        GameRun.frames(12);
        assertTrue("still shown", org.microemu.MIDletBridge.getCurrentMIDlet() instanceof game.CMIDlet);
        assertEquals(8, SmsGameMenu.helpList.length);
        // Four downs end at index 6 of the 8-entry helpList. The link for that game is the entry
        // after it, which the final check reads.
        GameRun.tap(-2);
        GameRun.tap(-2);
        GameRun.tap(-2);
        GameRun.tap(-2);
        assertEquals("stops at the last game", 6, SmsGameMenu.pageIndex);
        GameRun.tap(-7);
        assertEquals(2, GameCanvas.state);
        assertEquals(7, GameCanvas.menuIndex);
        GameRun.tap(-5);
        assertEquals(11, GameCanvas.state);
        // From the page, the left soft key opens helpList[pageIndex + 1] and exits.
        GameRun.tap(-6);
        GameRun.waitForExit();
        assertTrue(SmsGameMenu.helpList[SmsGameMenu.pageIndex + 1].startsWith("http://localhost"));
    }
}

package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// Quit asks first, then shows the "more games" page, whose back key exits
// The prompt's left soft key (确定) opens the page, which then waits for a new key
public class QuitTest {
    @Test
    public void quitShowsMoreGamesThenExits() throws Exception {
        GameRun.start();
        // The right soft key at the sound prompt leads on to the main menu.
        GameRun.tap(-7);
        // Up from entry 0 wraps to 7, so two taps give 6.
        GameRun.tap(-1);
        GameRun.tap(-1);
        assertEquals(6, GameCanvas.menuIndex);
        GameRun.tap(-5);
        assertEquals(8, GameCanvas.state);
        GameRun.tap(-7);
        assertEquals("back returns", 2, GameCanvas.state);
        GameCanvas.menuIndex = 6;
        GameRun.tap(-5);
        GameRun.tap(-6);
        assertEquals("recommendations: the more games page", 11, GameCanvas.state);
        GameRun.frames(12);
        assertTrue("still shown", org.microemu.MIDletBridge.getCurrentMIDlet() instanceof game.CMIDlet);
        // Each tap moves pageIndex by 2.
        GameRun.tap(-2);
        assertEquals(2, SmsGameMenu.pageIndex);
        GameRun.tap(-1);
        assertEquals(0, SmsGameMenu.pageIndex);
        GameRun.tap(-7);
        GameRun.waitForExit();
    }
}

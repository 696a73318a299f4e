/*
 * Steps down from the first menu entry to entry 2 and confirms. The test passes once the MIDlet
 * has exited after opening recommendUrl1.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// Main menu entry 2 opens recommendUrl1 and exits
public class MenuLinkTest {
    @Test
    public void entryTwoOpensTheLinkAndExits() throws Exception {
        GameRun.start();
        GameRun.tap(-7);
        GameRun.tap(-2);
        GameRun.tap(-2);
        assertEquals(2, GameCanvas.menuIndex);
        assertTrue(SmsGameMenu.recommendUrl1.startsWith("http://localhost"));
        GameRun.tap(-5);
        GameRun.waitForExit();
    }
}

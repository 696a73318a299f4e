package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// The left soft key in help: it opens recommendUrl2 and exits
public class LinkTest {
    @Test
    public void helpLeftSoftKeyOpensTheLinkAndExits() throws Exception {
        GameRun.start();
        GameRun.tap(-7);
        // Entry 4 opens help, state 9. There, the left soft key (-6) opens the link and the MIDlet
        // ends.
        GameCanvas.menuIndex = 4;
        GameRun.tap(-5);
        assertEquals(9, GameCanvas.state);
        assertEquals("\u7cbe\u5f69\u63a8\u8350", GameCanvas.helpTitle);
        GameRun.tap(-6);
        GameRun.waitForExit();
    }
}

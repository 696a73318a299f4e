/*
 * Walks the screens in front of the world in name order, after one game start: the sound prompt,
 * the eight main-menu entries, settings, help, about and the fee screen behind New Game. Each test
 * ends on the main menu (state 2), and the sound setting and the paid flag carry over from one
 * test to the next. After payment, the record store CL_GAME_FEE holds more than 11 bytes in record
 * 1.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The screens before the world, in the order a player meets them
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        GameRun.start();
    }

    @Test
    public void a_logosThenSoundPromptThenMenu() throws Exception {
        assertNull("the logos are released", GameCanvas.logo1);
        assertFalse(Sound.enabled);
        // The left soft key answers the sound prompt with sound on and lands on the menu.
        GameRun.tap(-6);
        assertEquals(2, GameCanvas.state);
        assertTrue(Sound.enabled);
        assertEquals(0, GameCanvas.menuIndex);
    }

    @Test
    public void b_menuMovesOneEntryPerTapAndWraps() throws Exception {
        GameRun.tap(-2);
        assertEquals(1, GameCanvas.menuIndex);
        GameRun.tap(-2);
        assertEquals("the recommend label of l1.bin", 2, GameCanvas.menuIndex);
        assertEquals("\u66f4\u591a\u6e38\u620f", GameCanvas.mainMenuItems[2]);
        // Three ups from entry 2 pass 1 and 0 and wrap to 7, the last entry; one down from there
        // wraps back to 0.
        GameRun.tap(-1);
        GameRun.tap(-1);
        GameRun.tap(-1);
        assertEquals("\u7cbe\u54c1\u63a8\u8350", GameCanvas.mainMenuItems[7]);
        assertEquals(7, GameCanvas.menuIndex);
        GameRun.tap(-2);
        assertEquals(0, GameCanvas.menuIndex);
    }

    @Test
    public void c_settingsToggleSoundAndGoBack() throws Exception {
        // Entry 3 opens settings (state 21) with on selected; down and fire pick off and return to
        // the menu, while back (-7) leaves the setting unchanged.
        GameCanvas.menuIndex = 3;
        GameRun.tap(-5);
        assertEquals(21, GameCanvas.state);
        assertEquals("on is selected", 0, GameCanvas.menuIndex);
        GameRun.tap(-2);
        GameRun.tap(-5);
        assertFalse(Sound.enabled);
        assertEquals(2, GameCanvas.state);
        GameCanvas.menuIndex = 3;
        GameRun.tap(-5);
        GameRun.tap(-7);
        assertEquals(2, GameCanvas.state);
        assertFalse(Sound.enabled);
    }

    @Test
    public void d_helpPagesAndBack() throws Exception {
        GameCanvas.menuIndex = 4;
        GameRun.tap(-5);
        assertEquals(9, GameCanvas.state);
        assertTrue(GameCanvas.helpLines.length > 10);
        // Right and left turn the help pages; there are two pages, so a second right stays on page
        // 1.
        GameRun.tap(-4);
        assertEquals(1, GameCanvas.helpPage);
        GameRun.tap(-4);
        assertEquals("no page past the last", 1, GameCanvas.helpPage);
        GameRun.tap(-3);
        assertEquals(0, GameCanvas.helpPage);
        GameRun.tap(-7);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void e_aboutAndBack() throws Exception {
        GameCanvas.menuIndex = 5;
        GameRun.tap(-5);
        assertEquals(10, GameCanvas.state);
        // About shows aboutTexts through helpLines, so the first characters of both match.
        assertEquals(GameCanvas.aboutTexts[0].charAt(0), GameCanvas.helpLines[0].charAt(0));
        GameRun.tap(-7);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void f_newGameAsksTheFeeFirstAndBackClosesIt() throws Exception {
        GameCanvas.menuIndex = 0;
        // New Game (entry 0) opens the fee screen for item 0 first; backing out leaves item 0
        // unpaid.
        GameRun.tap(-5);
        assertEquals(24, GameCanvas.state);
        assertEquals(0, SmsGameMenu.selected);
        GameRun.tap(-7);
        assertEquals(2, GameCanvas.state);
        assertFalse(SmsGameMenu.paidFlags[0]);
    }

    @Test
    public void g_sendTakeRewardThenTheEmulatorCheckStops() throws Exception {
        GameCanvas.menuIndex = 0;
        GameRun.tap(-5);
        // The left soft key sends, and the test waits for the paid flag; a second left soft key
        // takes the reward and returns to the menu.
        GameRun.tap(-6);
        GameRun.waitFor("the send", new GameRun.Check() {
            public boolean ok() {
                return SmsGameMenu.paidFlags[0];
            }
        });
        assertEquals(24, GameCanvas.state);
        GameRun.tap(-6);
        assertEquals(2, GameCanvas.state);
        GameRun.frames(3);
        // The reward's message is still up three frames after that tap, and left (-3) closes it.
        assertTrue("the reward's tap does not also close the message", GameCanvas.showPopup);
        GameRun.tap(-3);
        assertFalse(GameCanvas.showPopup);
        assertTrue(RecordStore.openRecordStore("CL_GAME_FEE", false).getRecordSize(1) > 11);
        // Entries 0 and 1 both skip the fee screen now and end back on the menu, because the
        // emulator check refuses.
        for (int entry = 0; entry < 2; entry++) {
            GameCanvas.menuIndex = entry;
            GameRun.tap(-5);
            GameRun.frames(2);
            assertEquals("paid: straight to the emulator check, which refuses", 2, GameCanvas.state);
        }
    }
}

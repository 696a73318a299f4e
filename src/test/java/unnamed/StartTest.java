package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        GameRun.start();
    }

    @Test
    public void soundPromptThenMainMenu() throws Exception {
        assertFalse(Sound.enabled);
        GameRun.tap(-6);
        assertEquals(2, GameCanvas.state);
        assertTrue(Sound.enabled);
        assertEquals(0, GameCanvas.menuIndex);
    }
}

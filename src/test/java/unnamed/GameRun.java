package unnamed;

import org.microemu.app.Headless;

// Runs game.CMIDlet in MicroEmulator's headless mode, in this JVM, and taps keys on its canvas
public class GameRun {
    public static void start() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "game.CMIDlet"});
        waitFor("the sound prompt", new Check() {
            public boolean ok() {
                return GameCanvas.instance != null && GameCanvas.state == 22;
            }
        });
    }

    // The MIDlet has ended (notifyDestroyed): the emulator's launcher took its place
    public static void waitForExit() throws Exception {
        waitFor("the MIDlet to exit", new Check() {
            public boolean ok() {
                return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof game.CMIDlet);
            }
        });
    }

    public interface Check {
        boolean ok();
    }

    public static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000L;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20L);
        }
    }

    public static void frames(int n) throws Exception {
        Thread.sleep(60L * n);
    }

    // A short tap: pressed and released within one frame
    public static void tap(int keyCode) throws Exception {
        GameCanvas.instance.keyPressed(keyCode);
        GameCanvas.instance.keyReleased(keyCode);
        frames(3);
    }

    public static void hold(int keyCode, int frameCount) throws Exception {
        GameCanvas.instance.keyPressed(keyCode);
        frames(frameCount);
        GameCanvas.instance.keyReleased(keyCode);
        frames(2);
    }

    // Behind the emulator check: what applyMenuSelection calls for a new game once the check has passed
    public static void newGameBehindCheck() throws Exception {
        tap(-7);
        GameCanvas.resetLevelData();
        GameCanvas.loadMode = 0;
        GameCanvas.changeMap(0);
        waitFor("the world", new Check() {
            public boolean ok() {
                return GameCanvas.state == 4;
            }
        });
        frames(5);
    }
}

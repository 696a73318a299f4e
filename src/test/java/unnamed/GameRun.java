package unnamed;

import org.microemu.app.Headless;

// Runs game.CMIDlet in MicroEmulator's headless mode, in this JVM, and taps keys on its canvas
public class GameRun {
    public static Player player() {
        return GameCanvas.player;
    }

    public static void start() throws Exception {
        // Record stores are held in memory, so every run starts with no save, on a 240x320 screen.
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
        // Gives up after 15 seconds, polling every 20 ms.
        long end = System.currentTimeMillis() + 15000L;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20L);
        }
    }

    public static void frames(int n) throws Exception {
        // Wall-clock time at about 60 ms a frame, not counted frames.
        Thread.sleep(60L * n);
    }

    // A short tap: pressed and released within one frame
    // once the panels on the screen have opened, as a player would
    public static void tap(int keyCode) throws Exception {
        panelsOpen();
        // Press and release are sent back to back, so the game sees both between the same two
        // frames.
        GameCanvas.instance.keyPressed(keyCode);
        GameCanvas.instance.keyReleased(keyCode);
        frames(3);
        panelsOpen();
    }

    // (the fee dialog draws no panels: there they never open)
    static void panelsOpen() throws Exception {
        // Waits up to 20 frames for Menus.ready, then one frame more. If no panels open, it just
        // waits the full time.
        for (int i = 0; i < 20 && !Menus.ready; i++) {
            frames(1);
        }
        frames(1);
    }

    public static void hold(int keyCode, int frameCount) throws Exception {
        // The key stays down for frameCount frames, so the game sees it as held.
        GameCanvas.instance.keyPressed(keyCode);
        frames(frameCount);
        GameCanvas.instance.keyReleased(keyCode);
        frames(2);
    }

    // Runs on the canvas's event thread, between two paints
    public static void onCanvas(Runnable job) throws Exception {
        // callSerially queues the job on the event thread, so it never runs in the middle of a
        // paint.
        javax.microedition.lcdui.Display.getDisplay(game.CMIDlet.instance).callSerially(job);
        frames(2);
    }

    public static void waitForState(final int state) throws Exception {
        waitFor("state " + state, new Check() {
            public boolean ok() {
                return GameCanvas.state == state;
            }
        });
    }

    // Behind the emulator check: what applyMenuSelection calls for a new game once the check has passed
    public static void newGameBehindCheck() throws Exception {
        onCanvas(new Runnable() {
            public void run() {
                GameCanvas.resetLevelData();
                GameCanvas.loadMode = 0;
                GameCanvas.changeMap(0);
            }
        });
        // changeMap completes later; wait for state 4 before going on.
        waitForState(4);
        frames(3);
    }

    // Behind the emulator check: what applyMenuSelection calls to continue once the check has passed
    public static void continueBehindCheck() throws Exception {
        onCanvas(new Runnable() {
            public void run() {
                // Same order as the game: the map store sets the position that the player store
                // gives the saved player. The player store is read only if the map store loaded.
                if (RecordData.load("CL_GAME_TL", 1)) {
                    RecordData.load("CL_GAME_RL", 1);
                    GameCanvas.loadMode = 1;
                    GameCanvas.changeMap(GameCanvas.mapId);
                }
            }
        });
        waitForState(4);
        frames(2);
    }

    // The game from its start to map 0 of a new game, past the sound prompt
    public static void startInWorld() throws Exception {
        start();
        // -7 answers the sound prompt.
        tap(-7);
        newGameBehindCheck();
    }

    public static void place(final int x, final int y) throws Exception {
        onCanvas(new Runnable() {
            public void run() {
                GameCanvas.player.setPosition(x, y);
                // Clears the vertical speed so the player does not carry a fall from before the
                // move.
                GameCanvas.player.vy = 0;
            }
        });
    }
}

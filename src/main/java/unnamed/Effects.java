package unnamed;

public class Effects {
    // The timed challenge: paintWorld counts GameCanvas.frameCounter down while showTime is set
    public static boolean active = false;

    public static void start(int millis) {
        active = true;
        // Here frameCounter holds milliseconds; timeHeld is cleared so the count runs.
        GameCanvas.frameCounter = millis;
        GameCanvas.timeHeld = false;
        GameCanvas.showTime = true;
    }

    public static void stop() {
        active = false;
        GameCanvas.showTime = false;
    }
}

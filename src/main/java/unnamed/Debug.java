/*
 * Console logging helpers: check logs a message only when its condition is false, and
 * countActivated keeps a running activation count, printing it only when logActors is set.
 */
package unnamed;

public class Debug {
    public static int activeCount = 0;
    public static boolean logKeys = false;
    public static boolean logActors = false;

    public static void check(boolean condition, String message) {
        if (!condition) {
            log(message);
        }
    }

    public static void log(String message) {
        System.out.println(message);
    }

    public static void countActivated() {
        activeCount++;
        if (logActors) {
            log(" ++ _active_actors_count " + activeCount);
        }
    }
}

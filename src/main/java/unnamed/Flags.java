package unnamed;

/**
 * One static flag shared by the script runner and the fee menu.
 */
public class Flags {
    // Set when a script opens a fee dialog: after the reward the script goes on
    public static boolean returnToMap = false;
}

package unnamed;

/**
 * The array index is the stored setting, so the order must stay on, off.
 */
public class Options {
    // 0 = sound on, 1 = sound off
    public static final String[] soundItems = {"\u5f00", "\u5173"};
}

package unnamed;

/**
 * Plain static flags; both start false, which gives the normal view.
 */
public class GameState {
    // Debug views of MapRenderer: the collision grid instead of the map, and the collision layer drawn on it
    public static boolean hidden = false;
    public static boolean spritesVisible = false;
}

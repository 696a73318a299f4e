package unnamed;

public class LevelLayout {
    // The camera: the view's top-left in map pixels and the point it centres
    public static int x;
    public static int y;
    public static int focusX;
    public static int focusY;
    // The view plus a margin (left, top, right, bottom): actors inside it are active
    public static short[] viewRect = new short[4];
    public static Actor target;
    public static boolean locked;
    public static int groundOffset;
    private static final int MARGIN = 48;

    public static void update(boolean smooth) {
        if (!locked) {
            int tx = focusX - 120;
            int ty = focusY - 190;
            if (smooth) {
                // Eases a quarter of the gap each frame, e.g. 100 px away moves 25. The clamp
                // comes after this, and max is applied last, so a map smaller than the screen pins
                // the camera to 0.
                x += (tx - x) / 4;
                y += (ty - y) / 4;
            } else {
                x = tx;
                y = ty;
            }
        }
        TileMap map = MapRenderer.map;
        x = Math.max(0, Math.min(x, map.pixelWidth - GameCanvas.WIDTH));
        y = Math.max(0, Math.min(y, map.pixelHeight - GameCanvas.HEIGHT));
        groundOffset = y >> 2;
        viewRect[0] = (short) (x - MARGIN);
        viewRect[1] = (short) (y - MARGIN);
        viewRect[2] = (short) (x + GameCanvas.WIDTH + MARGIN);
        viewRect[3] = (short) (y + GameCanvas.HEIGHT + MARGIN);
    }

    public static void moveTo(int cx, int cy) {
        focusX = cx;
        // The focus sits 30 below the point, so the update target is cx - 120, cy - 160, the same
        // as the snap below.
        focusY = cy + 30;
        x = cx - 120;
        y = cy - 160;
        update(false);
    }
}

/*
 * Loads one map at a time from a packed resource into a single shared instance: two tile layers, a
 * collision layer and four lookup tables, plus the static tilesets cut into 16x16 frames.
 * getInstance hands out the one object, load fills it, release drops the layers, and tileAt
 * answers collision queries. tileAt returns 0 outside the map or after a release.
 */
package unnamed;

import java.io.DataInputStream;

public class TileMap {
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    // Tile sheets of the loaded map, cut in 16x16 modules
    public static Animation[] tilesets;
    private static TileMap instance;
    public int columns;
    public int rows;
    public int layerCount;
    public int pixelWidth;
    public int pixelHeight;
    // Layers, a byte per cell, -1 empty
    public byte[] groundTiles;
    public byte[] decorTiles;
    // The collision layer: 0 empty, 10 solid, 17 platform
    public byte[] collision;
    // Pairs: sheet-pair index, flip flags
    public byte[] groundLookup;
    public byte[] decorLookup;
    // Pairs: tileset index, module index
    public byte[] groundSheets;
    public byte[] decorSheets;

    public static TileMap getInstance() {
        if (instance == null) {
            instance = new TileMap();
        }
        return instance;
    }

    // map.bin: a map count, then each map as its length in bytes and its data
    public void load(int mapId, String path) {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
            // The map count is read and ignored. Each earlier map is then skipped by its int
            // length prefix, so mapId 2 skips two blocks.
            in.readByte();
            for (int i = 0; i < mapId; i++) {
                in.skipBytes(in.readInt());
            }
            // The current map's own length is not needed, because the fields that follow give
            // every size.
            in.readInt();
            columns = in.readShort();
            rows = in.readShort();
            layerCount = in.readByte();
            // For example, 40 columns of 16-pixel tiles give a map 640 pixels wide.
            pixelWidth = columns * tileWidth;
            pixelHeight = rows * tileHeight;
            tilesets = new Animation[in.readByte()];
            for (int i = 0; i < tilesets.length; i++) {
                tilesets[i] = new Animation(ImageUtil.loadImage(in.readUTF()), tileWidth, tileHeight);
            }
            // Each layer has columns*rows bytes stored row by row, so cell (col, row) sits at
            // row*columns+col, as tileAt reads it.
            groundTiles = readBytes(in, columns * rows);
            decorTiles = readBytes(in, columns * rows);
            collision = readBytes(in, columns * rows);
            // Each table's count is a number of pairs, hence the doubling.
            groundLookup = readBytes(in, in.readShort() * 2);
            groundSheets = readBytes(in, in.readShort() * 2);
            decorLookup = readBytes(in, in.readShort() * 2);
            decorSheets = readBytes(in, in.readShort() * 2);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] readBytes(DataInputStream in, int length) throws java.io.IOException {
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    /**
     * The layers are always dropped. tilesets is static and goes only when all is true. The lookup
     * tables are kept.
     */
    public void release(boolean all) {
        groundTiles = null;
        decorTiles = null;
        collision = null;
        if (all) {
            tilesets = null;
        }
    }

    public int tileAt(int col, int row) {
        // Cells outside the map or in a released map read as 0, the empty value.
        if (collision == null || col < 0 || row < 0 || col >= columns || row >= rows) {
            return 0;
        }
        return collision[row * columns + col];
    }
}

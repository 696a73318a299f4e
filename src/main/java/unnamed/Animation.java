/*
 * Holds sprite sheets and their frame tables: modules are rectangles in one image, and each action
 * is a list of (module, duration) byte pairs. Animations come from /bin/animation.bin, which
 * starts with each map's list of needed ids. requiredForMap reads one such list, and load decodes
 * only those ids into the caller's array, reusing one object per shared slot. unload clears a
 * map's entries and drops the images of unshared ones, rewind reloads images that were dropped,
 * and draw picks the transform and clip for one module.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Animation {
    public Image image;
    private String imageName;
    // Slot in the shared array, -1 when the animation belongs to one map
    private int sharedSlot = -1;
    // Modules: x, y, width, height in the sheet
    private short[][] modules;
    // Actions: pairs of module, duration in frames
    private byte[][] actions;

    // A tile sheet cut in a grid of modules
    public Animation(Image sheet, int width, int height) {
        image = sheet;
        // A null sheet yields no modules, so draw never paints. Example: a 64x32 sheet cut into
        // 16x16 gives 4 columns and 8 modules, with module 5 at (16, 16).
        int columns = sheet == null ? 0 : sheet.getWidth() / width;
        int count = sheet == null ? 0 : columns * (sheet.getHeight() / height);
        modules = new short[count][];
        for (int i = 0; i < count; i++) {
            modules[i] = new short[]{(short) (i % columns * width), (short) (i / columns * height), (short) width, (short) height};
        }
        // With no actions, frameCount is 0 for every action.
        actions = new byte[0][];
    }

    /**
     * Reads one record: image name, shared slot, module count with 4 shorts per module, action
     * count, then each action's frame count followed by twice that many bytes.
     */
    private Animation(DataInputStream in) throws java.io.IOException {
        imageName = in.readUTF();
        sharedSlot = in.readByte();
        modules = new short[in.readByte()][4];
        for (int i = 0; i < modules.length; i++) {
            for (int j = 0; j < 4; j++) {
                modules[i][j] = in.readShort();
            }
        }
        actions = new byte[in.readByte()][];
        for (int i = 0; i < actions.length; i++) {
            actions[i] = new byte[in.readByte() * 2];
            in.readFully(actions[i]);
        }
        image = ImageUtil.loadImage(imageName);
    }

    /**
     * Leaves the stream at the animation count by skipping the per-map id lists; the first byte is
     * their count.
     */
    private static DataInputStream open(String path) throws java.io.IOException {
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
        // Skip the ids each map needs
        int maps = in.readByte();
        for (int i = 0; i < maps; i++) {
            in.skipBytes(in.readByte());
        }
        return in;
    }

    // animation.bin: for each map the ids it needs, then the animations, each after its length in bytes
    public static int[] requiredForMap(int mapId) {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/animation.bin"));
            // Skips the map count, then the id lists of the maps before mapId.
            in.readByte();
            for (int i = 0; i < mapId; i++) {
                in.skipBytes(in.readByte());
            }
            int[] ids = new int[in.readByte()];
            for (int i = 0; i < ids.length; i++) {
                // Ids are single signed bytes, so this list addresses ids only up to 127.
                ids[i] = in.readByte();
            }
            in.close();
            return ids;
        } catch (Exception e) {
            e.printStackTrace();
            return new int[0];
        }
    }

    public static void load(String path, int[] ids, Animation[] animations, Animation[] shared) {
        try {
            DataInputStream in = open(path);
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                // Each record is preceded by its byte length, so records not requested or already
                // present are skipped without decoding.
                int length = in.readInt();
                if (!contains(ids, i) || animations[i] != null) {
                    in.skipBytes(length);
                    continue;
                }
                Animation animation = new Animation(in);
                // The first animation read for a shared slot is stored; a later record naming the
                // same slot is discarded in favour of the stored object, so every map that needs
                // the slot gets the same instance.
                if (animation.sharedSlot >= 0) {
                    if (shared[animation.sharedSlot] == null) {
                        shared[animation.sharedSlot] = animation;
                    }
                    animation = shared[animation.sharedSlot];
                }
                animations[i] = animation;
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean contains(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }

    // Shared animations stay loaded for the next map
    public static void unload(int[] ids, Animation[] animations, Animation[] shared) {
        // Every listed entry is cleared, but shared animations keep their image and stay reachable
        // through the shared array.
        for (int i = 0; i < ids.length; i++) {
            Animation animation = animations[ids[i]];
            if (animation != null && animation.sharedSlot < 0) {
                animation.dispose();
            }
            animations[ids[i]] = null;
        }
    }

    // Brings back the images of animations disposed while they were still referenced
    public static void rewind(Animation[] array) {
        for (int i = 0; i < array.length; i++) {
            // Only animations read from a stream have a name, so sheet-built ones are never
            // reloaded.
            if (array[i] != null && array[i].image == null && array[i].imageName != null) {
                array[i].image = ImageUtil.loadImage(array[i].imageName);
            }
        }
    }

    public void dispose() {
        image = null;
    }

    public int frameCount(int action) {
        return action < actions.length ? actions[action].length / 2 : 0;
    }

    public int frameModule(int action, int frame) {
        // Each frame is two bytes, module then duration, so frame n starts at byte 2n.
        return actions[action][frame * 2];
    }

    public int frameDuration(int action, int frame) {
        return actions[action][frame * 2 + 1];
    }

    // flags: 1 mirrored, 2 flipped upside down
    public void draw(Graphics g, int module, int x, int y, int anchor, int flags) {
        if (image == null || module < 0 || module >= modules.length) {
            return;
        }
        short[] m = modules[module];
        int transform = Sprite.TRANS_NONE;
        // Both bits give ROT180, which equals a mirror plus an upside-down flip; bit 2 alone gives
        // MIRROR_ROT180, a vertical flip.
        if ((flags & 3) == 3) {
            transform = Sprite.TRANS_ROT180;
        } else if ((flags & 1) != 0) {
            transform = Sprite.TRANS_MIRROR;
        } else if ((flags & 2) != 0) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        // Drawn in the module's own clip (the ring buffer leaves its clip on the last cell it filled),
        // then the caller's clip is put back
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The clip box is the module's on-screen rectangle derived from the anchor, matching where
        // drawRegion places it. Example: anchor 33 with a 16x24 module at (50, 80) clips to left
        // 42, top 56.
        int left = (anchor & Graphics.HCENTER) != 0 ? x - m[2] / 2 : (anchor & Graphics.RIGHT) != 0 ? x - m[2] : x;
        int top = (anchor & Graphics.VCENTER) != 0 ? y - m[3] / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - m[3] : y;
        g.setClip(left, top, m[2], m[3]);
        g.drawRegion(image, m[0], m[1], m[2], m[3], transform, x, y, anchor);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}

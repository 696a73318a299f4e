// Writes the game's data files (src/main/resources/bin/*.bin) and its placeholder art (one-colour PNGs).
// Run from the project root: java tools/MakeData.java
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Builds every resource the game reads from src/main/resources. main writes the one-colour images
 * through art, then each .bin file through file, which runs a Body lambda against an in-memory
 * DataOutputStream and writes the bytes in one go. DataOutputStream is big-endian, so every short
 * and int here is big-endian except inside the WAV clips, which are byte-swapped by hand. Readers
 * depend on the exact order and counts of these writes, and the tests check numbers that come from
 * here, such as map 0's wolf and the quest rewards.
 */
public class MakeData {
    /**
     * This is a relative path, so files land in the right place only when the tool starts from the
     * project root.
     */
    static final String OUT = "src/main/resources";
    // Script opcodes, as Battle reads them
    static final int END = 0, TEXT = 1, CHOICE = 2, IF_CHOICE = 3, QUESTS = 4, CAMERA = 5, EVENT = 6, MOVE = 7,
            ACTION = 8, SET = 9, IF_VAR = 10, JUMP = 11, GOLD = 12, EXP = 13, ITEM = 14, QUEST = 15, MAP = 16, FEE = 17,
            COUNTDOWN = 18, SAVE = 19, ATTR = 20, IF_QUEST = 21, WAIT = 22;
    /**
     * Marks an unused (kind, amount) pair in a quest's reward list; quest 2 uses it for three of
     * its four pairs.
     */
    static final int NONE = -32768;
    /**
     * Prefix of every URL written into l1.bin and list.bin.
     */
    static final String HOST = "http://localhost:8080/";

    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Collects one Body's output, and closing the stream flushes it before the array is taken. It
     * is used for whole files and for blocks whose length must be written first.
     */
    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        body.write(out);
        out.close();
        return b.toByteArray();
    }

    /**
     * The bin directory must already exist; main creates it before any call.
     */
    static void file(String name, Body body) throws IOException {
        FileOutputStream f = new FileOutputStream(OUT + "/bin/" + name);
        f.write(bytes(body));
        f.close();
    }

    /**
     * TYPE_INT_RGB has no alpha channel, so every image is fully opaque.
     */
    static void png(String name, int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        ImageIO.write(image, "png", new File(OUT + "/" + name + ".png"));
    }

    /**
     * Writes an int count, then each string in modified UTF-8 with its own short length; writeUTF
     * throws for a string longer than 65535 encoded bytes.
     */
    static void utfs(DataOutputStream out, String... values) throws IOException {
        out.writeInt(values.length);
        for (String v : values) {
            out.writeUTF(v);
        }
    }

    /**
     * No count is written, so the reader must know how many shorts follow.
     */
    static void shorts(DataOutputStream out, int... values) throws IOException {
        for (int v : values) {
            out.writeShort(v);
        }
    }

    // A script: numbers, "name:" marks a label, "@name" stands for its offset
    static short[] script(Object... parts) {
        // Pass one only records label offsets. A label takes no room, so "a:" gets the number of
        // items before it. Example: script(TEXT, 0, "a:", END, JUMP, "@a") sets a = 2 and returns
        // {1, 0, 0, 11, 2}.
        Map<String, Integer> labels = new HashMap<>();
        int pos = 0;
        for (Object p : parts) {
            if (p instanceof String && ((String) p).endsWith(":")) {
                labels.put(((String) p).substring(0, ((String) p).length() - 1), pos);
            } else {
                pos++;
            }
        }
        short[] code = new short[pos];
        pos = 0;
        for (Object p : parts) {
            if (p instanceof String && ((String) p).endsWith(":")) {
                continue;
            }
            // Any String that does not end in ':' is a reference: its first character is dropped
            // and the rest is looked up. Forward references work because pass one has already seen
            // the whole list. A name with no label gives null, and unboxing it throws
            // NullPointerException. Every value is cut to 16 bits.
            code[pos++] = (short) (int) (p instanceof String ? labels.get(((String) p).substring(1)) : (Integer) p);
        }
        return code;
    }

    /**
     * A short count followed by the code, the form that both quest.bin and script.bin use.
     */
    static void writeScript(DataOutputStream out, short[] code) throws IOException {
        out.writeShort(code.length);
        for (short c : code) {
            out.writeShort(c);
        }
    }

    // An actor's data block: type, animation, flags, action, script, HP, attack, facing, x, y, rect, exp, camera, gold
    static int[] actor(int type, int anim, int flags, int script, int hp, int attack, int facing, int x, int y, int exp, int camera, int gold) {
        // The action slot is always 0, and the rectangle is a 32 by 40 box standing on (x, y): the
        // wolf at 480, 336 gets 464, 296 to 496, 336.
        return new int[]{type, anim, flags, 0, script, hp, attack, facing, x, y, x - 16, y - 40, x + 16, y, exp, camera, gold};
    }

    // A map: ground rows at the bottom, walls at both ends, a platform; scaled maps keep their terrain in the decor layer
    static byte[] map(int cols, int rows, boolean decorTerrain, int platformRow, int platformFrom, int platformTo) throws IOException {
        byte[] ground = new byte[cols * rows];
        byte[] decor = new byte[cols * rows];
        byte[] collision = new byte[cols * rows];
        // -1 marks an empty cell in the two drawn layers, while collision stays 0 there.
        java.util.Arrays.fill(ground, (byte) -1);
        java.util.Arrays.fill(decor, (byte) -1);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int i = r * cols + c;
                byte tile = -1;
                // The bottom three rows and the first and last columns are solid (tile 0,
                // collision 10). This test comes first, so a platform placed on those rows or
                // columns is overwritten by ground.
                if (r >= rows - 3 || c == 0 || c == cols - 1) {
                    tile = 0;
                    collision[i] = 10;
                } else if (r == platformRow && c >= platformFrom && c <= platformTo) {
                    tile = 1;
                    collision[i] = 17;
                }
                // Only one of the two layers gets the terrain; the other stays all -1.
                if (decorTerrain) {
                    decor[i] = tile;
                } else {
                    ground[i] = tile;
                }
            }
        }
        return bytes(out -> {
            shorts(out, cols, rows);
            out.writeByte(2);
            out.writeByte(2);
            out.writeUTF("tile_ground");
            out.writeUTF("tile_plat");
            out.write(ground);
            out.write(decor);
            out.write(collision);
            // lookup: (sheet pair, flip flags); sheets: (tileset, module)
            byte[] lookup = {0, 0, 1, 0};
            // With sheets {0, 0, 1, 0}, tile 0 draws module 0 of the first tileset name and tile 1
            // draws module 0 of the second.
            byte[] sheets = {0, 0, 1, 0};
            // The same two tables are written once for each of the two drawn layers.
            for (int layer = 0; layer < 2; layer++) {
                out.writeShort(2);
                out.write(lookup);
                out.writeShort(2);
                out.write(sheets);
            }
        });
    }

    /**
     * The block is wrapped in an int length so a reader can skip a map's scene whole. Every actor
     * row must be as long as the first (17 from actor), and an empty actors array throws on
     * actors[0].
     */
    static void scene(DataOutputStream out, int[][] actors, int[][] events) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(b);
        s.writeShort(actors.length);
        // The total number of shorts in the actor table: actors × 17 for rows built by actor.
        s.writeShort(actors.length * actors[0].length);
        for (int[] a : actors) {
            shorts(s, a);
        }
        // events: {length, then per actor: id, keyframe count, keyframes (step, x, y, action)...}
        s.writeByte(events.length);
        for (int[] e : events) {
            s.writeShort(e[0]);
            int pos = 1;
            List<int[]> tracks = new ArrayList<>();
            // After its first value, an event array holds tracks laid out flat: actor id, keyframe
            // count k, then 4 × k values. Event 0 below splits into actor 3 with one keyframe at x
            // 300 and actor 4 with three, at x 260, 380 and 380 for steps 0, 40 and 60. A count
            // that runs past the end makes arraycopy throw.
            while (pos < e.length) {
                int n = e[pos + 1] * 4;
                int[] t = new int[n + 1];
                t[0] = e[pos];
                System.arraycopy(e, pos + 2, t, 1, n);
                tracks.add(t);
                pos += 2 + n;
            }
            s.writeByte(tracks.size());
            for (int[] t : tracks) {
                s.writeShort(t[0]);
                // Written as the number of shorts that follow, four per keyframe, not as k.
                s.writeShort(t.length - 1);
                for (int i = 1; i < t.length; i++) {
                    s.writeShort(t[i]);
                }
            }
        }
        s.close();
        out.writeInt(b.size());
        out.write(b.toByteArray());
    }

    // texts: {text, signs...} where signs are triples (position, kind, argument)
    static void mapScripts(DataOutputStream out, short[][] scripts, int[][] triggers, Object[][] texts) throws IOException {
        byte[] body = bytes(s -> {
            s.writeShort(scripts.length);
            for (short[] code : scripts) {
                writeScript(s, code);
            }
            // One byte for the trigger count, then each trigger's raw shorts: here x1, y1, x2, y2
            // and a script id.
            s.writeByte(triggers.length);
            for (int[] t : triggers) {
                shorts(s, t);
            }
            s.writeShort(texts.length);
            for (Object[] t : texts) {
                s.writeUTF((String) t[0]);
                // The sign count is the number of values after the text divided by 3, so text 0
                // with six values has two signs.
                s.writeByte((t.length - 1) / 3);
                for (int i = 1; i < t.length; i++) {
                    s.writeShort((Integer) t[i]);
                }
            }
        });
        // The length comes first, so a reader can step over one map's scripts.
        out.writeInt(body.length);
        out.write(body);
    }

    /**
     * Builds a RIFF WAV by hand. DataOutputStream is big-endian and WAV fields are little-endian,
     * hence each reverseBytes. The header gives PCM (format 1), mono, 8000 Hz, 8000 bytes a
     * second, 1-byte blocks and 8 bits a sample, so 800 samples last 0.1 s.
     */
    static byte[] wav() throws IOException {
        int samples = 800;
        return bytes(out -> {
            out.writeBytes("RIFF");
            // The RIFF size counts everything after this field: the 36 header bytes that follow
            // plus the data.
            out.writeInt(Integer.reverseBytes(36 + samples));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 8));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples));
            for (int i = 0; i < samples; i++) {
                // 128 is the midpoint of unsigned 8-bit PCM, so the clip is silent.
                out.writeByte(128);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        // Creates bin, and with it the resources directory that art writes its images into.
        new File(OUT + "/bin").mkdirs();
        art();

        file("switch.bin", out -> out.writeByte('0'));

        file("help_about.bin", out -> {
            utfs(out, "\u3010\u64cd\u4f5c\u8bf4\u660e\u3011\u5de6\u53f3\u65b9\u5411\u952e\u884c\u8d70\uff0c\u4e0a\u952e\u8df3\u8dc3\uff0c"
                    + "\u5728\u7a7a\u4e2d\u518d\u6309\u4e00\u6b21\u4e0a\u952e\u4e3a\u4e8c\u6bb5\u8df3\u3002\u786e\u5b9a\u952e\u653b\u51fb"
                    + "\uff0c\u9760\u8fd1\u4eba\u7269\u65f6\u6309\u786e\u5b9a\u952e\u5bf9\u8bdd\u3002\u6570\u5b571\u952e\u4f7f\u7528\u6700"
                    + "\u5c0f\u7684\u751f\u547d\u836f\uff0c\u6570\u5b573\u952e\u4f7f\u7528\u6700\u5c0f\u7684\u6cd5\u529b\u836f\u3002\u6570"
                    + "\u5b570\u952e\u6253\u5f00\u5546\u5e97\u83dc\u5355\uff0c\u5de6\u8f6f\u952e\u6682\u505c\uff0c\u53f3\u8f6f\u952e\u67e5"
                    + "\u770b\u5c5e\u6027\u548c\u7269\u54c1\u3002\u3010\u6e38\u620f\u8bf4\u660e\u3011\u4f60\u626e\u6f14\u4e00\u540d\u63a2"
                    + "\u9669\u8005\uff0c\u63a2\u7d22\u8d75\u9675\u5730\u5bab\u7684\u79d8\u5bc6\u3002\u51fb\u8d25\u602a\u7269\u83b7\u5f97"
                    + "\u7ecf\u9a8c\u548c\u91d1\u94b1\uff0c\u7ecf\u9a8c\u6ee1\u540e\u5347\u7ea7\uff0c\u751f\u547d\u3001\u6cd5\u529b\u3001"
                    + "\u653b\u51fb\u548c\u9632\u5fa1\u90fd\u4f1a\u63d0\u9ad8\u3002\u4e0e\u6751\u6c11\u5bf9\u8bdd\u53ef\u4ee5\u63a5\u53d7"
                    + "\u4efb\u52a1\uff0c\u5b8c\u6210\u4efb\u52a1\u540e\u5728\u4efb\u52a1\u5217\u8868\u4e2d\u63d0\u4ea4\u5373\u53ef\u83b7"
                    + "\u5f97\u5956\u52b1\u3002\u5b58\u6863\u70b9\u53ef\u4ee5\u4fdd\u5b58\u8fdb\u5ea6\uff0c\u5728\u4e3b\u83dc\u5355\u9009"
                    + "\u62e9\u7ee7\u7eed\u6e38\u620f\u5373\u53ef\u8bfb\u53d6\u3002\u751f\u547d\u5f52\u96f6\u65f6\u6e38\u620f\u7ed3\u675f"
                    + "\u3002\u795d\u60a8\u6e38\u620f\u6109\u5feb\uff01");
            utfs(out, "\u3010\u6e38\u620f\u5173\u4e8e\u3011\u672c\u6e38\u620f\u4e3a\u6a2a\u7248\u52a8\u4f5c\u89d2\u8272\u626e\u6f14"
                    + "\u6e38\u620f\uff0c\u9002\u7528\u4e8e240x320\u5c4f\u5e55\u7684\u624b\u673a\u3002\u5ba2\u670d\u7535\u8bdd\uff1a"
                    + "\u8bf7\u89c1\u5305\u88c5\u8bf4\u660e\u3002\u7248\u672c1.0\u3002\u672c\u6e38\u620f\u4e2d\u7684\u4eba\u7269\u3001"
                    + "\u5730\u70b9\u548c\u4e8b\u4ef6\u7eaf\u5c5e\u865a\u6784\uff0c\u5982\u6709\u96f7\u540c\uff0c\u7eaf\u5c5e\u5de7\u5408"
                    + "\u3002\u611f\u8c22\u60a8\u7684\u652f\u6301\uff01");
        });

        // RulesTest reads this file's fee list back through SmsGameMenu.sendLimits and texts.
        file("l1.bin", out -> {
            utfs(out, "10661234");
            utfs(out, "k");
            utfs(out, "CH");
            utfs(out, "GAME");
            out.writeInt(1);
            out.writeInt(2);
            // Eleven fees, one for each fee item 0-10; the next two arrays repeat the same count
            // so the lists stay parallel. Item 10's fee of 4 is the one that RulesTest expects to
            // take 2 messages.
            int[] fees = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4};
            out.writeInt(fees.length);
            for (int f : fees) {
                out.writeInt(f);
            }
            out.writeInt(fees.length);
            for (int i = 0; i < fees.length; i++) {
                out.writeInt(i);
            }
            out.writeInt(fees.length);
            for (int i = 0; i < fees.length; i++) {
                out.writeBoolean(true);
            }
            // rewards: per item two rows of (kind, amount)
            int[][] results = {{0, 0, 0, 0}, {0, 0, 14, 1500}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 1, 5}, {14, 5000, 0, 0},
                    {0, 3, 0, 0}, {1, 2, 14, 3000}, {0, 3, 0, 0}, {19, 5, 0, 0}, {14, 5000, 1, 10}};
            out.writeInt(results.length);
            for (int[] r : results) {
                out.writeInt(2);
                for (int v : r) {
                    out.writeInt(v);
                }
            }
            utfs(out, "\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000");
            utfs(out, "");
            String[] texts = {
                    "\u5f00\u542f\u5b8c\u6574\u6e38\u620f",
                    "\u8d2d\u4e701500\u91d1\u5e01", "\u8d2d\u4e70\u9f99\u9cde\u5200", "\u8d2d\u4e70\u9f99\u9cde\u7532",
                    "\u8865\u7ed9\u836f\u54c1", "\u8d2d\u4e705000\u91d1\u5e01", "\u4e09\u500d\u7ecf\u9a8c",
                    "\u7ee7\u7eed\u6311\u6218", "\u4e09\u500d\u91d1\u94b1", "\u8d2d\u4e705\u7ea7", "\u8d2d\u4e70\u5b9d\u7bb1"};
            out.writeInt(texts.length);
            for (String t : texts) {
                // Every text ends with the same template. RulesTest finds item 10's total 4 and
                // count 2 where S and N stand in it.
                out.writeUTF(t + "\uff0c\u9700\u652f\u4ed8S\u5143\uff0c\u53d1\u9001N\u6761\u77ed\u4fe1\uff0c\u6bcf\u6761P\u5143\u3002");
            }
            // Three label and URL pairs; StartTest finds the first label as main-menu entry 2.
            utfs(out, "\u66f4\u591a\u6e38\u620f", HOST + "games", "\u7cbe\u5f69\u63a8\u8350", HOST + "help",
                    "\u70ed\u95e8\u6e38\u620f", HOST + "hot");
            out.writeInt(2);
        });

        // Four game names, each with a URL, then one description per game, each ending with the
        // same shared text.
        file("list.bin", out -> {
            utfs(out, "\u8d75\u9675\u5730\u5bab2", HOST + "game/1", "\u53e4\u5893\u5947\u4fa0", HOST + "game/2",
                    "\u6676\u77f3\u6eb6\u6d1e", HOST + "game/3", "\u8003\u53e4\u8425\u5730", HOST + "game/4");
            String more = "\u66f4\u591a\u597d\u73a9\u7684\u52a8\u4f5c\u89d2\u8272\u626e\u6f14\u6e38\u620f\uff0c\u4e0b\u8f7d"
                    + "\u5373\u53ef\u7545\u73a9\uff0c\u8ba9\u4f60\u7684\u5192\u9669\u6c38\u4e0d\u505c\u6b47\uff01\u6309\u4e0a\u4e0b"
                    + "\u9009\u62e9\u6e38\u620f\uff0c\u6309\u4e0b\u8f7d\u952e\u6253\u5f00\u6e38\u620f\u7684\u4e0b\u8f7d\u9875\u9762\u3002";
            utfs(out, "\u8d75\u9675\u5730\u5bab2\uff1a\u7eed\u96c6\u6765\u4e86\u3002" + more,
                    "\u53e4\u5893\u5947\u4fa0\uff1a\u6b66\u4fa0\u5192\u9669\u3002" + more,
                    "\u6676\u77f3\u6eb6\u6d1e\uff1a\u5730\u4e0b\u63a2\u9669\u3002" + more,
                    "\u8003\u53e4\u8425\u5730\uff1a\u89e3\u8c1c\u6e38\u620f\u3002" + more);
        });

        // Four sound clips, each the same silent WAV with an int length before it.
        file("s.bin", out -> {
            for (int i = 0; i < 4; i++) {
                byte[] clip = wav();
                out.writeInt(clip.length);
                out.write(clip);
            }
        });

        file("table.bin", out -> {
            // actor type -> class: 0 the player, 1 an NPC, 2 a monster, 3 a plain actor
            out.writeShort(4);
            shorts(out, 1, 4, 3, 0);
            out.writeByte(4);
            shorts(out, 0, 0, 1, 1, 2, 0, 3, 2);
            out.writeByte(2);
            shorts(out, 0, 2);
            out.writeShort(5);
            out.writeByte(2);
            out.writeShort(4);
            out.write(new byte[]{0, 0, 2, 0});
        });

        // animation.bin: ids per map, then (image, shared slot, modules, actions (module, duration)...)
        file("animation.bin", out -> {
            // Two maps: map 0 loads animations 0-4 and map 1 only 0, 2 and 3, which covers map 1's
            // player (animation 0) and wolf (animation 2); each list starts with its count.
            out.writeByte(2);
            out.write(new byte[]{5, 0, 1, 2, 3, 4});
            out.write(new byte[]{3, 0, 2, 3});
            // Each row holds a name, a shared slot, a module count and actions. The image of that
            // name from art must hold the modules side by side: hero's 64 by 32 image gives four
            // 16 by 32 modules, and monster's 32 by 32 gives two.
            Object[][] anims = {
                    {"hero", 0, 4, new int[][]{{0, 4}, {0, 3, 1, 3}, {2, 8}, {3, 4}}},
                    {"npc", -1, 1, new int[][]{{0, 6}}},
                    {"monster", -1, 2, new int[][]{{0, 6}, {0, 4, 1, 4}}},
                    {"face", 1, 1, new int[][]{{0, 4}, {0, 4}}},
                    {"prop", -1, 1, new int[][]{{0, 4}, {0, 4}}}};
            out.writeShort(anims.length);
            for (Object[] a : anims) {
                byte[] body = bytes(s -> {
                    s.writeUTF((String) a[0]);
                    s.writeByte((Integer) a[1]);
                    int modules = (Integer) a[2];
                    s.writeByte(modules);
                    // face modules are 48 by 48 and all others 16 by 32, laid left to right at x =
                    // m × width.
                    int w = a[0].equals("face") ? 48 : 16;
                    int h = a[0].equals("face") ? 48 : 32;
                    for (int m = 0; m < modules; m++) {
                        shorts(s, m * w, 0, w, h);
                    }
                    int[][] actions = (int[][]) a[3];
                    s.writeByte(actions.length);
                    for (int[] action : actions) {
                        // A frame count, then (module, duration) byte pairs: hero's action 1, {0,
                        // 3, 1, 3}, is two frames, module 0 then module 1, with duration 3 each.
                        s.writeByte(action.length / 2);
                        for (int v : action) {
                            s.writeByte(v);
                        }
                    }
                });
                // Each animation goes in as a length-prefixed block.
                out.writeInt(body.length);
                out.write(body);
            }
        });

        file("map.bin", out -> {
            out.writeByte(2);
            // Map 0 is 40 by 24 with terrain in the ground layer; map 1 is 30 by 24 with terrain
            // in the decor layer and its platform over columns 8-14.
            byte[] m0 = map(40, 24, false, 18, 12, 18);
            out.writeInt(m0.length);
            out.write(m0);
            byte[] m1 = map(30, 24, true, 18, 8, 14);
            out.writeInt(m1.length);
            out.write(m1);
        });

        // Actors of map 0: 0 the player, 1 the NPC, 2 a wolf, 3 and 5 the events' controllers, 4 an event's walker
        // (flags 2 and 4: not spawned by the view, but kept once the event has spawned them)
        file("scene.bin", out -> {
            out.writeByte(2);
            // The wolf's HP 30, attack 12, exp 15 and gold 20 are the numbers WorldTest's fight
            // checks, and its flags 72 (0x48) lack the 4 and 0x10 bits that map 1's wolf has. The
            // NPC's script 3 is the first map script in script.bin.
            scene(out, new int[][]{
                    actor(0, 0, 12, -1, 0, 0, 0, 40, 336, 0, 0, 0),
                    actor(1, 1, 8, 3, 0, 0, 1, 200, 336, 0, 0, 0),
                    actor(2, 2, 72, -1, 30, 12, 1, 480, 336, 15, 0, 20),
                    actor(3, -1, 6, -1, 0, 0, 0, 300, 336, 0, 0, 0),
                    actor(3, 4, 14, -1, 0, 0, 0, 260, 336, 0, 0, 0),
                    actor(3, -1, 6, -1, 0, 0, 0, 330, 336, 0, 0, 0)},
                    // event 0 (camera on its controller, the script waits): the walker; event 1 (skippable, in the
                    // world): the player walks on
                    new int[][]{{60, 3, 1, 0, 300, 336, 0, 4, 3, 0, 260, 336, 1, 40, 380, 336, 1, 60, 380, 336, 0},
                            {60, 5, 1, 0, 330, 336, 0, 0, 3, 0, 316, 336, 1, 50, 400, 336, 1, 60, 400, 336, 0}});
            // map 1's wolf is always active and kept across maps (flags 4 and 0x10): it keeps its place and HP
            scene(out, new int[][]{
                    actor(0, 0, 12, -1, 0, 0, 0, 40, 336, 0, 0, 0),
                    actor(2, 2, 92, -1, 30, 12, 1, 320, 336, 15, 0, 20)},
                    new int[0][]);
        });

        // Choices, then the item names by type (equipment, consumable, other)
        file("text.bin", out -> {
            // One choice: its prompt, a 0 byte, the option count, then each option followed by a 0
            // byte. ScriptTest expects these five options in this order, and the fifth leaves the
            // script.
            out.writeByte(1);
            out.writeUTF("\u4f60\u60f3\u505a\u4ec0\u4e48\uff1f");
            out.writeByte(0);
            String[] options = {"\u67e5\u770b\u4efb\u52a1", "\u770b\u770b\u98ce\u666f", "\u5b58\u6863",
                    "\u8865\u7ed9", "\u79bb\u5f00"};
            out.writeByte(options.length);
            for (String o : options) {
                out.writeUTF(o);
                out.writeByte(0);
            }
            // Thirty equipment names made from a base word plus the index, split 16, 11 and 3 like
            // the slots in values.bin; five of them then get names of their own.
            String[] equipment = new String[30];
            for (int i = 0; i < 30; i++) {
                equipment[i] = (i < 16 ? "\u94c1\u5200" : i < 27 ? "\u76ae\u7532" : "\u7389\u4f69") + i;
            }
            equipment[1] = "\u591c\u9b54\u5200";
            equipment[4] = "\u9f99\u9cde\u5200";
            equipment[17] = "\u6ed5\u5b50\u7532";
            equipment[20] = "\u9f99\u9cde\u7532";
            equipment[28] = "\u9752\u9f99\u7389";
            String[] consumables = {"\u5c0f\u8fd8\u4e39", "\u4e2d\u8fd8\u4e39", "\u5927\u8fd8\u4e39", "\u8840\u6d46\u888b",
                    "\u5c0f\u9152", "\u4e2d\u9152", "\u5927\u9152", "\u4ed9\u9152", "\u6e05\u6c34", "\u8865\u7ed9\u836f",
                    "\u7075\u829d", "\u4ed9\u8349", "\u529b\u91cf\u4e39", "\u94c1\u58c1\u4e39", "\u795e\u884c\u4e39", "\u8349\u836f"};
            String[] others = {"\u5730\u56fe", "\u4fe1\u7269"};
            // Three lists, each a short count followed by names: 30 equipment, 16 consumables and
            // 2 others.
            for (String[] names : new String[][]{equipment, consumables, others}) {
                out.writeShort(names.length);
                for (String n : names) {
                    out.writeUTF(n);
                }
            }
        });

        // Quests (kind, title, summary, description, submit text, rewards), group 1, reward scripts by quest id
        file("quest.bin", out -> {
            // Each quest has a kind byte, four texts and four (kind, amount) reward pairs. Quest
            // 0's pairs are (14, 200), (35, 50) and (0, 2), which ScriptTest sees as gold +200,
            // exp +50 and two of Bag item 0.
            Object[][] quests = {
                    {0, "\u6d88\u706d\u91ce\u72fc", "\u51fb\u8d25\u5893\u5916\u7684\u91ce\u72fc\u3002",
                            "\u6751\u957f\u8bf7\u4f60\u53bb\u6d88\u706d\u5893\u5916\u7684\u91ce\u72fc\u3002",
                            "\u4f60\u6d88\u706d\u4e86\u91ce\u72fc\uff0c\u6751\u957f\u5f88\u9ad8\u5174\u3002",
                            new int[]{14, 200, 35, 50, 0, 2, NONE, 0}},
                    {1, "\u5bfb\u627e\u53e4\u5893", "\u627e\u5230\u53e4\u5893\u7684\u5165\u53e3\u3002",
                            "\u53e4\u5893\u5165\u53e3\u5c31\u5728\u5893\u5916\u7684\u53f3\u8fb9\u3002",
                            "\u4f60\u627e\u5230\u4e86\u53e4\u5893\u7684\u5165\u53e3\u3002",
                            new int[]{1, 20, NONE, 0, NONE, 0, 4, 1}},
                    {1, "\u6536\u96c6\u836f\u8349", "\u91c7\u96c6\u4e09\u682a\u836f\u8349\u3002",
                            "\u8349\u836f\u53ef\u4ee5\u5236\u6210\u8fd8\u4e39\u3002",
                            "\u4f60\u5e26\u56de\u4e86\u836f\u8349\u3002",
                            new int[]{4, 5, NONE, 0, NONE, 0, NONE, 0}}};
            out.writeShort(quests.length);
            for (Object[] q : quests) {
                out.writeByte((Integer) q[0]);
                for (int i = 1; i < 5; i++) {
                    out.writeUTF((String) q[i]);
                }
                shorts(out, (int[]) q[5]);
            }
            // One group of three quests, ids 0-2, the group that the NPC's QUESTS 1 opens.
            out.writeByte(1);
            out.writeByte(3);
            shorts(out, 0, 1, 2);
            // Three reward scripts, ids 0-2, one for each quest id. Quest 0's script repeats its
            // reward list as ATTR 14 200, ATTR 35 50 and ITEM 1 0 2.
            out.writeShort(3);
            writeScript(out, script(ATTR, 14, 200, ATTR, 35, 50, ITEM, 1, 0, 2, END));
            writeScript(out, script(ATTR, 1, 20, ITEM, 0, 4, 1, END));
            writeScript(out, script(ATTR, 4, 5, END));
        });

        // Map scripts take the ids after the three reward scripts
        file("script.bin", out -> {
            // Scripts for two maps. Map 0's three scripts take ids 3, 4 and 5: 3 is the NPC's, 4
            // the trigger area's (x 300-330) and 5 the right door's (x 600-632).
            out.writeByte(2);
            // The NPC's script shows two TEXTs, then CHOICE 0 and a branch on the answer. Options
            // 0-3 jump to quests:, view:, save: and fee:, and option 4 matches no IF_CHOICE and
            // falls to END. Script 4's IF_VAR 0 1 skips to end: once SET 0 1 has run, so the area
            // fires only once.
            mapScripts(out, new short[][]{
                    script(TEXT, 0, 1, 0, 0, 0, 3, TEXT, 0, 0, 1, 1, 1, 0, CHOICE, 0,
                            IF_CHOICE, 0, 0, "@quests", IF_CHOICE, 0, 1, "@view", IF_CHOICE, 0, 2, "@save",
                            IF_CHOICE, 0, 3, "@fee", END,
                            "quests:", IF_QUEST, 0, 1, "@done", QUESTS, 1, END,
                            "done:", QUEST, 0, 99, TEXT, 1, 1, 0, 0, 2, 3, QUESTS, 1, END,
                            "view:", CAMERA, 560, 250, TEXT, 1, 1, 0, 0, 3, 3, EVENT, 3, 1,
                            MOVE, 1, 240, 2, WAIT, ACTION, 1, 0, WAIT, MOVE, 1, 200, 2, WAIT, END,
                            "save:", SAVE, TEXT, 2, 1, 0, 0, 4, 3, END,
                            "fee:", FEE, 4, TEXT, 0, 1, 0, 0, 5, 3, END),
                    script(IF_VAR, 0, 1, "@end", SET, 0, 1, TEXT, 2, -1, 0, -1, 6, -1, EVENT, 5, 0, "end:", END),
                    script(MAP, 1, 40, 336, 8, END)},
                    new int[][]{{300, 280, 330, 340, 4}, {600, 280, 632, 340, 5}},
                    new Object[][]{
                            {"\u4f60\u597d\uff0c\u65c5\u884c\u8005\uff01\u6700\u8fd1\u5893\u5916\u5e38\u6709\u91ce\u72fc\u51fa\u6ca1\u3002", 5, 2, 1, 9, 3, 0},
                            {"\u6211\u6765\u5e2e\u4f60\u3002", 0, 2, 2},
                            {"\u4f60\u5df2\u7ecf\u5b8c\u6210\u4e86\u6d88\u706d\u91ce\u72fc\uff0c\u53bb\u63d0\u4ea4\u5427\u3002", 4, 0, 0},
                            {"\u90a3\u8fb9\u5c31\u662f\u901a\u5f80\u53e4\u5893\u7684\u5927\u95e8\u3002"},
                            {"\u8fdb\u5ea6\u5df2\u4fdd\u5b58\u3002"},
                            {"\u8865\u7ed9\u5df2\u5230\uff0c\u7ee7\u7eed\u5192\u9669\u5427\uff01"},
                            {"\u4f60\u8e0f\u5165\u4e86\u4e00\u7247\u5947\u602a\u7684\u533a\u57df\u3002"}});
            // Map 1 has one script, id 3 as the first after the reward scripts, and one trigger
            // over x 0-24 that runs it and takes the player to x 560 on map 0.
            mapScripts(out, new short[][]{script(MAP, 0, 560, 336, 4, END)},
                    new int[][]{{0, 280, 24, 340, 3}},
                    new Object[0][]);
        });

        // values.bin: level table, new-game values, consumables, equipment, shop goods
        file("values.bin", out -> {
            out.writeByte(5);
            out.writeShort(100);
            // Entry n is n × 30. WorldTest and ScriptTest both see 30 exp take level 1 to level 2,
            // with any rest carried over.
            for (int level = 0; level < 100; level++) {
                out.writeShort(level * 30);
            }
            // Nine start values; the tests see 100 HP, level 1, 100 gold and defence 3 at the
            // start of a new game, all numbers found in this list.
            int[] start = {100, 50, 10, 0, 3, 1, 100, 3, 2};
            out.writeShort(start.length);
            shorts(out, start);
            // Three values per consumable, 16 in all to match text.bin's names. WorldTest shows
            // the first value as the HP healed (item 0 gives 50, item 1 gives 150) and item 4's 30
            // as the MP restored.
            int[] consumables = {50, 0, 20, 150, 0, 60, 400, 0, 150, 800, 0, 300, 0, 30, 20, 0, 80, 60, 0, 200, 150, 0, 400, 300,
                    0, 0, 5, 300, 100, 0, 200, 200, 100, 300, 300, 200, 100, 100, 50, 100, 100, 50, 100, 100, 50, 30, 0, 10};
            out.writeShort(consumables.length);
            shorts(out, consumables);
            // Four shorts per equipment id: slot, two stat values and a price. Ids 0-15 are slot 0
            // with 5 + 2 × id in the first value; ids 16-26 are slot 1 with 3 + 2 × (id - 16) in
            // the second; ids 27-29 are slot 2 with 3 in both. The price is 100 + 50 × id, so id 4
            // writes 0, 13, 0, 300.
            out.writeShort(30 * 4);
            for (int id = 0; id < 30; id++) {
                int slot = id < 16 ? 0 : id < 27 ? 1 : 2;
                shorts(out, slot, slot == 0 ? 5 + id * 2 : slot == 2 ? 3 : 0, slot == 1 ? 3 + (id - 16) * 2 : slot == 2 ? 3 : 0,
                        100 + id * 50);
            }
            int[] goods = {1, 0, 1, 1, 1, 4, 1, 5, 0, 2, 0, 16};
            out.writeShort(goods.length);
            shorts(out, goods);
        });
    }

    /**
     * Sizes matter to the readers: the tile images are single 16 by 16 cells, and each animation
     * image is as wide as its modules laid side by side.
     */
    static void art() throws IOException {
        png("logo_1", 200, 100, 0xC03030);
        png("logo_2", 200, 100, 0x30A030);
        png("logo_3", 200, 100, 0x3050C0);
        png("fengmian", 240, 320, 0x402818);
        png("huo", 140, 30, 0xFF8000);
        png("jtou", 16, 16, 0xFFD000);
        png("needSound", 100, 60, 0x606060);
        png("pause", 120, 80, 0x404080);
        png("loading", 200, 20, 0x505050);
        png("tishi", 100, 20, 0x303030);
        png("shuxing", 40, 20, 0x306030);
        png("caidan", 40, 20, 0x603030);
        png("smallnum", 160, 16, 0xFFFFFF);
        png("goldnum", 100, 12, 0xFFE040);
        png("gold", 18, 18, 0xFFC000);
        png("ui", 44, 40, 0x604020);
        png("border", 16, 16, 0xB0B0B0);
        png("smallmap", 50, 50, 0x202020);
        png("gumu", 240, 120, 0x203050);
        png("tile_ground", 16, 16, 0x8B5A2B);
        png("tile_plat", 16, 16, 0xC8A040);
        png("hero", 64, 32, 0x20C0FF);
        png("npc", 16, 32, 0xFF60A0);
        png("monster", 32, 32, 0xA02020);
        png("face", 48, 48, 0xE0B080);
        png("prop", 16, 32, 0x80FF80);
    }
}

/*
 * Loads the game's binary tables from /bin resources into static arrays. initTables, initTexts and
 * initScripts read global data: class ids, text styles, map flags, animation array sizes, variable
 * types, choices, item names, quests and reward scripts. loadScene reads one map's actor data
 * blocks and events and reallocates the canvas's per-actor arrays. initTables must run before
 * Battle.init and loadScene, which size or index arrays from its results. Each loader logs an
 * exception and keeps whatever it read before the failure.
 */
package unnamed;

import java.io.DataInputStream;

public class GameData {
    private static GameData instance;
    // Actor type -> class id (the cases of GameCanvas.initActor)
    public static short[] classIds;
    // [style] = {colour index, font index}
    public static short[][] textStyles;
    public static Animation[] animations;
    public static Animation[] sharedAnimations;
    public static int animationCount;
    // The loaded map's flags: 2 or 4 draw MapRenderer's backdrop
    public static int flags;
    private static short[] mapFlags;
    /**
     * Set by a script's TEXT command; -1 before any.
     */
    public static short portraitIndex = -1;
    // The scene: each actor's data block in actorData, at actorOffsets[actor]
    public static int actorCount;
    public static short[] actorData;
    /**
     * Actor i's block starts at i * DATA_LENGTH.
     */
    public static int[] actorOffsets;
    // The events: length in steps, their actors and each actor's track
    public static int eventCount;
    public static short[] eventLengths;
    public static byte[] eventActorCounts;
    public static short[][] eventActors;
    public static short[][][] eventScripts;
    // The choices of the scripts
    public static String[] choiceTexts;
    public static short[][] choiceSigns;
    public static String[][] choiceOptions;
    public static short[][][] choiceActions;
    /**
     * The option picked for each choice, tested by IF_CHOICE; zero until set.
     */
    public static int[] choiceResults;

    public static GameData getInstance() {
        // Created on the first call; the loaders write only static fields, so the instance holds
        // no state of its own.
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    static DataInputStream open(String path) {
        // A missing resource gives a null stream, which fails at the first read inside the
        // callers' try blocks.
        return new DataInputStream("".getClass().getResourceAsStream(path));
    }

    /**
     * Reads count big-endian shorts; a count of 0 returns an empty array.
     */
    static short[] readShorts(DataInputStream in, int count) throws java.io.IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    // table.bin: class ids, text styles, map flags, animation counts, the script variables' types
    public void initTables() {
        try {
            DataInputStream in = open("/bin/table.bin");
            // Lengths are prefixed: a short before the class ids and variable types, a byte before
            // the styles and map flags.
            classIds = readShorts(in, in.readShort());
            textStyles = new short[in.readByte()][];
            for (int i = 0; i < textStyles.length; i++) {
                textStyles[i] = readShorts(in, 2);
            }
            mapFlags = readShorts(in, in.readByte());
            animationCount = in.readShort();
            // Only the arrays are sized here; Animation.load fills them per map.
            animations = new Animation[animationCount];
            sharedAnimations = new Animation[in.readByte()];
            Battle.variableTypes = new byte[in.readShort()];
            in.readFully(Battle.variableTypes);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // text.bin: the choices, then the item names
    public void initTexts() {
        try {
            DataInputStream in = open("/bin/text.bin");
            int count = in.readByte();
            choiceTexts = new String[count];
            choiceSigns = new short[count][];
            choiceOptions = new String[count][];
            choiceActions = new short[count][][];
            choiceResults = new int[count];
            for (int i = 0; i < count; i++) {
                choiceTexts[i] = in.readUTF();
                // Three shorts per sign, with the sign count given as a byte.
                choiceSigns[i] = readShorts(in, in.readByte() * 3);
                choiceOptions[i] = new String[in.readByte()];
                choiceActions[i] = new short[choiceOptions[i].length][];
                for (int j = 0; j < choiceOptions[i].length; j++) {
                    choiceOptions[i][j] = in.readUTF();
                    // Each option carries its own list of shorts, whose length is a byte.
                    choiceActions[i][j] = readShorts(in, in.readByte());
                }
            }
            // Three item types, each a short count followed by that many UTF names.
            Item.names = new String[3][];
            for (int type = 0; type < 3; type++) {
                Item.names[type] = new String[in.readShort()];
                for (int i = 0; i < Item.names[type].length; i++) {
                    Item.names[type][i] = in.readUTF();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // quest.bin: the quests and their groups, then the reward scripts (script id = quest id)
    public void initScripts() {
        try {
            DataInputStream in = open("/bin/quest.bin");
            Quest.all = new Quest[in.readShort()];
            for (int i = 0; i < Quest.all.length; i++) {
                // Each quest reads itself from the stream, so the Quest constructor must consume
                // exactly one record.
                Quest.all[i] = new Quest(in);
            }
            QuestGroup.groups = new QuestGroup[in.readByte()];
            for (int i = 0; i < QuestGroup.groups.length; i++) {
                QuestGroup.groups[i] = new QuestGroup(readShorts(in, in.readByte()));
            }
            // Reward scripts are indexed like the quests; Battle.loadMap later places them ahead
            // of the map scripts.
            Battle.globalScripts = new short[in.readShort()][];
            for (int i = 0; i < Battle.globalScripts.length; i++) {
                Battle.globalScripts[i] = readShorts(in, in.readShort());
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // scene.bin: per map, the actors' data blocks and the events
    public void loadScene(int mapId) {
        // mapFlags must already be loaded by initTables; the map's flags are set even if the file
        // read fails.
        flags = mapFlags[mapId];
        try {
            DataInputStream in = open("/bin/scene.bin");
            in.readByte();
            for (int i = 0; i < mapId; i++) {
                // Map sections are prefixed with an int length, so earlier maps are skipped
                // without parsing.
                in.skipBytes(in.readInt());
            }
            in.readInt();
            actorCount = in.readShort();
            actorOffsets = new int[actorCount];
            actorData = readShorts(in, in.readShort());
            // Offsets assume each block is exactly DATA_LENGTH shorts. Example: actor 3 starts at
            // 51.
            for (int i = 1; i < actorCount; i++) {
                actorOffsets[i] = actorOffsets[i - 1] + Actor.DATA_LENGTH;
            }
            eventCount = in.readByte();
            eventLengths = new short[eventCount];
            eventActorCounts = new byte[eventCount];
            eventActors = new short[eventCount][];
            eventScripts = new short[eventCount][][];
            // Each event has a step length, an actor count, then per actor an actor id and a track
            // of shorts used by Actor.updateEvent.
            for (int e = 0; e < eventCount; e++) {
                eventLengths[e] = in.readShort();
                eventActorCounts[e] = in.readByte();
                eventActors[e] = new short[eventActorCounts[e]];
                eventScripts[e] = new short[eventActorCounts[e]][];
                for (int i = 0; i < eventActorCounts[e]; i++) {
                    eventActors[e][i] = in.readShort();
                    eventScripts[e][i] = readShorts(in, in.readShort());
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sized by actorCount after the try block, so the canvas's per-actor arrays are
        // reallocated even when reading fails.
        GameCanvas.actorSlots = new short[actorCount];
        GameCanvas.actorMasks = new long[actorCount];
    }
}

/*
 * Runs scripts. run pushes the active script onto a stack of suspended ones, starts the new one
 * and switches the canvas to state 16, where update executes commands one at a time. Commands that
 * hand control to the interface (text, choices, quest list, camera, waiting events, WAIT) do so by
 * changing the canvas state. END resumes the newest suspended script; when none is left, it
 * unfreezes NPCs and returns to state 4. Script ids index scripts, whose first
 * globalScripts.length entries are the quest reward scripts and whose rest belong to the loaded
 * map.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

// The script runner. A script is a stream of commands (an opcode, then its arguments); each object is one running script
public class Battle {
    public static final int END = 0, TEXT = 1, CHOICE = 2, IF_CHOICE = 3, QUESTS = 4, CAMERA = 5, EVENT = 6, MOVE = 7,
            ACTION = 8, SET = 9, IF_VAR = 10, JUMP = 11, GOLD = 12, EXP = 13, ITEM = 14, QUEST = 15, MAP = 16, FEE = 17,
            COUNTDOWN = 18, SAVE = 19, ATTR = 20, IF_QUEST = 21, WAIT = 22;
    // The quests' reward scripts (script id = quest id), then the loaded map's scripts
    public static short[][] globalScripts;
    public static short[][] scripts;
    // Areas (left, top, right, bottom, script) that start a script when the player enters them
    public static short[][] triggers;
    /**
     * Read per map together with textSigns, which holds three shorts per entry for each text.
     */
    public static String[] texts;
    public static short[][] textSigns;
    /**
     * Set by SET and tested by IF_VAR; init sizes them to the type list and zeroes them.
     */
    public static int[] variables;
    // 2: reset on each map
    public static byte[] variableTypes;
    public static boolean running;
    public static Battle current;
    /**
     * Counts of MOVE and ACTION commands still playing; Actor.updateMove and updateAction
     * decrement them, and WAIT checks them.
     */
    public static int moveCount;
    public static int actionCount;
    // Scripts suspended while another runs
    private static Vector suspended = new Vector();
    /**
     * The command stream and the index of the next short to read; jump targets are indexes into
     * the same array.
     */
    public short[] code;
    public int pc;
    // Wait for this script's moves and actions
    public boolean blocking;

    /**
     * Needs variableTypes from GameData.initTables; it zeroes every variable and drops every
     * running or suspended script.
     */
    public static void init() {
        variables = new int[variableTypes.length];
        suspended.removeAllElements();
        current = null;
    }

    // script.bin: per map, its scripts, triggers and texts
    public static void loadMap(int mapId) {
        // Each map section begins with an int length, so earlier maps are skipped whole after a
        // leading byte.
        try {
            DataInputStream in = GameData.open("/bin/script.bin");
            in.readByte();
            for (int i = 0; i < mapId; i++) {
                in.skipBytes(in.readInt());
            }
            in.readInt();
            int count = in.readShort();
            // Global scripts keep their own ids, so map script n runs with id globalScripts.length
            // + n. Example: with 12 global scripts, the map's first script is id 12.
            scripts = new short[globalScripts.length + count][];
            System.arraycopy(globalScripts, 0, scripts, 0, globalScripts.length);
            for (int i = 0; i < count; i++) {
                scripts[globalScripts.length + i] = GameData.readShorts(in, in.readShort());
            }
            triggers = new short[in.readByte()][];
            for (int i = 0; i < triggers.length; i++) {
                triggers[i] = GameData.readShorts(in, 5);
            }
            texts = new String[in.readShort()];
            textSigns = new short[texts.length][];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = in.readUTF();
                textSigns[i] = GameData.readShorts(in, in.readByte() * 3);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset even on failure, so no script continues into a newly loaded map.
        current = null;
        suspended.removeAllElements();
    }

    /**
     * The interrupted script later resumes at its saved pc. NPCs are frozen until END finds no
     * script left or a MAP command runs.
     */
    public static void run(int scriptId) {
        if (current != null) {
            suspended.addElement(current);
        }
        current = new Battle();
        current.code = scripts[scriptId];
        Npc.frozen = true;
        GameCanvas.setState(16);
    }

    // State 16: runs commands until one waits; leaving state 16 clears running
    public static void update() {
        running = true;
        if (current != null) {
            // blocking is cleared on each entry, so only a WAIT reached in this pass sets it.
            current.blocking = false;
        }
        // The loop stops when a command changes state, which clears running, or when the last
        // script ends.
        while (running && current != null) {
            current.step();
        }
    }

    public static Actor getActor(int id) {
        return id < 0 ? null : GameCanvas.getActor(id);
    }

    public static boolean checkMoves() {
        return moveCount > 0;
    }

    public static boolean checkActions() {
        return actionCount > 0;
    }

    /**
     * Commands read their arguments in order, so each opcode must consume exactly its own argument
     * count to keep the stream aligned.
     */
    private int next() {
        return code[pc++];
    }

    private void step() {
        Player player = GameCanvas.player;
        int op = next();
        switch (op) {
            case END:
                // Pops the most recently suspended script.
                current = suspended.isEmpty() ? null : (Battle) suspended.lastElement();
                if (current != null) {
                    suspended.removeElement(current);
                } else {
                    Npc.frozen = false;
                    GameCanvas.setState(4);
                }
                break;
            case TEXT:
                // TEXT takes six arguments (dialog type, speaking actor, portrait side, portrait
                // type, text index, portrait index), then shows them in state 15.
                GameCanvas.dialogType = (short) next();
                GameCanvas.dialogActorId = (short) next();
                GameCanvas.portraitSide = (short) next();
                GameCanvas.portraitType = (short) next();
                GameCanvas.textIndex = (short) next();
                GameData.portraitIndex = (short) next();
                GameCanvas.setState(15);
                break;
            case CHOICE:
                GameCanvas.choiceIndex = (byte) next();
                GameCanvas.setState(18);
                break;
            case IF_CHOICE: {
                int choice = next();
                int option = next();
                int target = next();
                // Jumps when the stored result of that choice equals the option; otherwise
                // execution falls through.
                if (GameData.choiceResults[choice] == option) {
                    pc = target;
                }
                break;
            }
            case QUESTS:
                GameCanvas.questGroupId = next();
                GameCanvas.setState(14);
                break;
            case CAMERA:
                // The camera target is given in pixels and stored shifted left by 8.
                GameCanvas.targetX = next() << 8;
                GameCanvas.targetY = next() << 8;
                GameCanvas.setState(17);
                break;
            case EVENT: {
                // The event of this actor: the script waits for it in state 19, or it plays in the world (state 4)
                int actorId = next();
                boolean wait = next() != 0;
                GameCanvas.currentEvent = GameCanvas.findEvent(actorId);
                GameCanvas.eventActorId = actorId;
                GameCanvas.eventActor = getActor(actorId);
                // Without the wait flag, the script keeps executing in the same update.
                if (wait) {
                    GameCanvas.setState(19);
                }
                break;
            }
            case MOVE: {
                // MOVE takes an actor, a target x in pixels and a speed per tick; the actor starts
                // action 1, and the script goes on before it arrives.
                Actor actor = getActor(next());
                actor.moveTargetX = next();
                actor.moveSpeed = next();
                actor.moving = true;
                actor.setAnimation(1, 0, true);
                moveCount++;
                break;
            }
            case ACTION: {
                Actor actor = getActor(next());
                // ACTION plays once without looping; Actor.updateAction clears acting when it
                // ends.
                actor.setAnimation(next(), 0, false);
                actor.acting = true;
                actionCount++;
                break;
            }
            case WAIT:
                // The world runs until the moves and actions are done, then state 16 again
                blocking = true;
                // With nothing pending, WAIT does nothing and the script continues immediately.
                if (moveCount > 0 || actionCount > 0) {
                    GameCanvas.setState(4);
                }
                break;
            case SET: {
                int index = next();
                variables[index] = next();
                break;
            }
            case IF_VAR: {
                int index = next();
                int value = next();
                int target = next();
                // Variables and quest states are compared by equality only.
                if (variables[index] == value) {
                    pc = target;
                }
                break;
            }
            case JUMP:
                pc = next();
                break;
            case GOLD: {
                int gold = next();
                player.addGold(gold);
                player.showBubble(0, "\u91d1\u94b1+" + gold, (byte) 1);
                break;
            }
            case EXP:
                player.gainExp(next());
                break;
            case ITEM: {
                short type = (short) next();
                short id = (short) next();
                // A count of 0 or less adds nothing.
                for (int n = next(); n > 0; n--) {
                    player.addItem(Item.create(type, id));
                }
                break;
            }
            case ATTR: {
                int index = next();
                int amount = next();
                // Attribute 19 goes through setLevel, 35 through gainExp and 14 through addGold;
                // any other index is added to directly.
                if (index == 19) {
                    player.setLevel(player.attrs[19] + amount);
                } else if (index == 35) {
                    player.gainExp(amount);
                } else if (index == 14) {
                    player.addGold(amount);
                } else {
                    player.attrs[index] += amount;
                }
                break;
            }
            case QUEST: {
                int quest = next();
                Quest.all[quest].state = next();
                break;
            }
            case IF_QUEST: {
                int quest = next();
                int state = next();
                int target = next();
                if (Quest.all[quest].state == state) {
                    pc = target;
                }
                break;
            }
            case MAP: {
                int map = next();
                int x = next();
                int y = next();
                int direction = next();
                // Every script, including suspended ones, is dropped before the map changes.
                current = null;
                suspended.removeAllElements();
                Npc.frozen = false;
                GameCanvas.enterMap(map, x, y, direction, false);
                break;
            }
            case FEE: {
                byte item = (byte) next();
                // Only fee item 4 sets returnToMap.
                Flags.returnToMap = item == 4;
                SmsGameMenu.beginSend(item, false);
                break;
            }
            case COUNTDOWN:
                // The argument is in seconds, while Effects.start takes milliseconds.
                Effects.start(next() * 1000);
                break;
            case SAVE:
                // The non-short-circuit & makes both records get created even when the first
                // fails.
                boolean saved = RecordData.create("CL_GAME_TL", 1) & RecordData.create("CL_GAME_RL", 1);
                player.showBubble(0, saved ? "\u5df2\u5b58\u6863" : "\u5b58\u6863\u5931\u8d25", (byte) 2);
                break;
            default:
                // An unknown opcode ends only the current script; suspended scripts stay
                // suspended, and the state is not changed.
                System.out.println("Battle: unknown command " + op);
                current = null;
                break;
        }
    }
}

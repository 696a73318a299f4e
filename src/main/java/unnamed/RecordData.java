/*
 * Saves and loads game progress in two MIDP record stores, writing with DataOutputStream and
 * reading back in the same field order with DataInputStream. "CL_GAME_TL" holds the map id, the
 * position, the Battle variables and the quest states. Any other store name gets the player's
 * attributes, facing, bag counts, item lists and equipped ids. "CL_GAME_TL" must be loaded before
 * "CL_GAME_RL", because the second load copies the position kept by the first into savedPlayer.
 * hasSave looks only for "CL_GAME_TL".
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class RecordData {
    // The items a new game starts with, given by Player.resetStats
    public static Item[] startItems = new Item[2];
    // The player as "CL_GAME_RL" holds it, read by load
    public static Player savedPlayer;
    // The position saved with the map id in "CL_GAME_TL": a purchase, which writes "CL_GAME_RL" anywhere, cannot move it
    private static int savedX, savedY;

    // "CL_GAME_TL": map id, the player's position, variables, quest states; "CL_GAME_RL": the player;
    // false when nothing was written
    public static boolean create(String store, int record) {
        Player player = GameCanvas.player;
        if (player == null) {
            return false;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Any store name other than "CL_GAME_TL" takes the player branch.
            if (store.equals("CL_GAME_TL")) {
                out.writeShort(GameCanvas.mapId);
                out.writeInt(player.posX);
                out.writeInt(player.posY);
                // Each array is preceded by its count so load knows how many values follow. load
                // writes into the existing arrays, so a saved count larger than the current array
                // throws there and load returns false.
                out.writeShort(Battle.variables.length);
                for (int i = 0; i < Battle.variables.length; i++) {
                    out.writeInt(Battle.variables[i]);
                }
                out.writeShort(Quest.all.length);
                for (int i = 0; i < Quest.all.length; i++) {
                    // writeByte keeps only the low 8 bits, and load reads them back unsigned, so
                    // states 0 to 255 come back intact, e.g. 100 stays 100.
                    out.writeByte(Quest.all[i].state);
                }
            } else {
                for (int i = 0; i < player.attrs.length; i++) {
                    out.writeInt(player.attrs[i]);
                }
                out.writeByte(player.facing);
                // No count is written for Bag.counts or equipped, so load relies on both arrays
                // having the same length as when saving.
                for (int i = 0; i < Bag.counts.length; i++) {
                    out.writeShort(Bag.counts[i]);
                }
                writeItems(out, player.equipment);
                writeItems(out, player.others);
                for (int i = 0; i < player.equipped.length; i++) {
                    // An empty slot is stored as -1, which load turns back into null.
                    out.writeShort(player.equipped[i] == null ? -1 : player.equipped[i].id);
                }
            }
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                // With record 1 and a new store, getNumRecords is 0, so addRecord creates the
                // record. After that setRecord overwrites it.
                if (rs.getNumRecords() < record) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(record, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void writeItems(DataOutputStream out, Vector items) throws java.io.IOException {
        out.writeShort(items.size());
        for (int i = 0; i < items.size(); i++) {
            Item item = (Item) items.elementAt(i);
            out.writeShort(item.type);
            out.writeShort(item.id);
        }
    }

    private static Vector readItems(DataInputStream in) throws java.io.IOException {
        Vector items = new Vector();
        // A zero or negative count skips the loop and yields an empty Vector.
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the type is read before the id, matching
            // writeItems.
            items.addElement(Item.create(in.readShort(), in.readShort()));
        }
        return items;
    }

    // false when the store has no such record
    public static boolean load(String store, int record) {
        try {
            // With false, a missing store throws, and the catch turns that into a false return.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] data;
            try {
                data = rs.getRecord(record);
            } finally {
                rs.closeRecordStore();
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (store.equals("CL_GAME_TL")) {
                GameCanvas.mapId = in.readShort();
                // The position goes into savedX and savedY rather than onto a player. It is
                // applied only when "CL_GAME_RL" is loaded next.
                savedX = in.readInt();
                savedY = in.readInt();
                int count = in.readShort();
                for (int i = 0; i < count; i++) {
                    Battle.variables[i] = in.readInt();
                }
                count = in.readShort();
                for (int i = 0; i < count; i++) {
                    // & 0xff undoes the sign of the byte read, so a saved 200 comes back as 200
                    // rather than -56.
                    Quest.all[i].state = in.readByte() & 0xff;
                }
            } else {
                savedPlayer = new Player();
                for (int i = 0; i < savedPlayer.attrs.length; i++) {
                    savedPlayer.attrs[i] = in.readInt();
                }
                // This is the position from the last "CL_GAME_TL" load. Without one it is 0 or
                // left over from an earlier load.
                savedPlayer.posX = savedX;
                savedPlayer.posY = savedY;
                savedPlayer.facing = in.readByte();
                for (int i = 0; i < Bag.counts.length; i++) {
                    // The bag counts go straight into the shared Bag.counts, not into savedPlayer.
                    Bag.counts[i] = in.readShort();
                }
                savedPlayer.equipment = readItems(in);
                savedPlayer.others = readItems(in);
                for (int i = 0; i < savedPlayer.equipped.length; i++) {
                    short id = in.readShort();
                    // Equipped items are recreated with type 0 and the saved id.
                    savedPlayer.equipped[i] = id < 0 ? null : Item.create((short) 0, id);
                }
            }
            return true;
        } catch (Exception e) {
            // Any failure, such as a missing store or record or a stream that ends early, returns
            // false without printing.
            return false;
        }
    }

    public static boolean hasSave() {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when the MIDlet has no stores, and the loop condition
        // treats that as no save.
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals("CL_GAME_TL")) {
                return true;
            }
        }
        return false;
    }
}

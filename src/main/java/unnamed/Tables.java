package unnamed;

import java.io.DataInputStream;

public class Tables {
    // values.bin rows: [0] exp for the next level by level, [1] new-game values (HP, MP, attack, start item,
    // defence, start item, gold, HP potions, MP potions), [2] consumables (HP, MP, price) by id,
    // [3] equipment (slot, attack, defence, price) by id, [4] the portable shop's goods (type, id)
    public static short[][] values;

    public static void load() {
        try {
            DataInputStream in = GameData.open("/bin/values.bin");
            // A byte for the table count, then each table as a short length and that many shorts.
            // On failure, values stays null or partly filled.
            values = new short[in.readByte()][];
            for (int i = 0; i < values.length; i++) {
                values[i] = GameData.readShorts(in, in.readShort());
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

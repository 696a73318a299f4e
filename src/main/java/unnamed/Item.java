/*
 * Holds a type and an id, and looks up the name and stats in shared tables. Consumables use
 * records of three shorts in Tables.values[2]: hp, mp and price. Equipment uses records of four in
 * Tables.values[3]: slot, attack, defence and price.
 */
package unnamed;

public class Item {
    // Names by type: 0 equipment, 1 consumable, 2 other
    public static String[][] names;
    public short type;
    public short id;

    public static Item create(short type, short id) {
        Item item = new Item();
        item.type = type;
        item.id = id;
        return item;
    }

    public String getName() {
        return names[type][id];
    }

    public int price() {
        if (type == 1) {
            return Tables.values[2][id * 3 + 2];
        }
        // Items of type 2 have a price of 0.
        return type == 0 ? Tables.values[3][id * 4 + 3] : 0;
    }

    public int hp() {
        return type == 1 ? Tables.values[2][id * 3] : 0;
    }

    public int mp() {
        return type == 1 ? Tables.values[2][id * 3 + 1] : 0;
    }

    public int slot() {
        return Tables.values[3][id * 4];
    }

    public int attack() {
        return type == 0 ? Tables.values[3][id * 4 + 1] : 0;
    }

    public int defence() {
        return type == 0 ? Tables.values[3][id * 4 + 2] : 0;
    }
}

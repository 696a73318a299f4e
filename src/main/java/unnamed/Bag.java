package unnamed;

public class Bag {
    // The consumables carried, by id
    public static int[] counts = new int[16];

    public static void consume(byte type, int id, int n) {
        // A count stays at zero when n is larger than it.
        counts[id] = Math.max(0, counts[id] - n);
    }
}

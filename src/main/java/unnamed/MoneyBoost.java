package unnamed;

/**
 * Multiplies the gold paid for each monster killed; 1 leaves rewards unchanged.
 */
public class MoneyBoost {
    // Gold multiplier of the "three times money" purchase; saved with the fee records
    public static int multiplier = 1;
}

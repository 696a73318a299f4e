/*
 * Wraps an array of quest ids, and count is taken from that array's length when the group is
 * built.
 */
package unnamed;

public class QuestGroup {
    // By group id - 1
    public static QuestGroup[] groups;
    public int count;
    public short[] questIds;

    public QuestGroup(short[] ids) {
        questIds = ids;
        count = ids.length;
    }
}

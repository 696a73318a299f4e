/*
 * Holds one quest read from a binary stream. The constructor reads a kind byte, four UTF strings
 * and eight shorts in a fixed order, so the field order must match the data. The static all array
 * is indexed by quest position, and RecordData saves and restores only the state field of each
 * entry.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Quest {
    public static Quest[] all;
    // 0 new, 1 accepted, 99 done, 100 handed in
    public int state;
    // 0 main line
    public int kind;
    public String title;
    public String summary;
    public String description;
    public String submitText;
    // attrs index and amount, -32768 none
    public short rewardType;
    public short rewardAmount;
    public short bonusType;
    public short bonusAmount;
    public short itemId;
    public short itemAmount;
    public short equipId;
    public short equipAmount;

    /**
     * The fields are read in stream order. state is not in the stream, so it starts at 0. kind
     * comes from a signed byte, so a stored value above 127 reads back negative.
     */
    public Quest(DataInputStream in) throws IOException {
        kind = in.readByte();
        title = in.readUTF();
        summary = in.readUTF();
        description = in.readUTF();
        submitText = in.readUTF();
        rewardType = in.readShort();
        rewardAmount = in.readShort();
        bonusType = in.readShort();
        bonusAmount = in.readShort();
        itemId = in.readShort();
        itemAmount = in.readShort();
        equipId = in.readShort();
        equipAmount = in.readShort();
    }
}

/**
 * One tagged value of a Packet. Kinds: 0 Integer, 3 String, 4 byte[], 5 Packet (a list: its items
 * hold the entries, each a Packet), 6 int[].
 */
public final class MessageItem {

    public int tag;

    public int kind;

    public Object value;

    public MessageItem(int tag, int kind, Object value) {
        this.tag = tag;
        this.kind = kind;
        this.value = value;
    }

    /**
     * Only for kind 0: other kinds throw ClassCastException, and a null value throws
     * NullPointerException.
     */
    public final int readInt() {
        return ((Integer)value).intValue();
    }
}

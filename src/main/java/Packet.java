import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A message: a list of tagged items. The type code is item 5. Getters give the value of the first
 * item with the tag, or null when there is none.
 *
 * On the wire a frame is an int body length, then the body: a byte flag, an int item count, and
 * per item an int tag, a byte kind and the value (int; int length and UTF-8 bytes; int length and
 * bytes; a nested body; int count and ints).
 */
public final class Packet {

    /**
     * Kept in order. Duplicate tags are allowed, and the getters see only the first.
     */
    public Vector items;

    /**
     * Written as one byte and read back signed, so only -128..127 survives a round trip unchanged.
     */
    public int flag;

    public Packet(int capacity) {
        items = new Vector(capacity);
    }

    public Packet(int capacity, int flag) {
        this(capacity);
        this.flag = flag;
    }

    public final void add(MessageItem item) {
        items.addElement(item);
    }

    private Object valueOf(int tag) {
        for (int i = 0; i < items.size(); i++) {
            MessageItem item = (MessageItem)items.elementAt(i);
            if (item.tag == tag) {
                return item.value;
            }
        }
        return null;
    }

    /**
     * A getter used on an item of another kind throws ClassCastException.
     */
    public final Integer getInteger(int tag) {
        return (Integer)valueOf(tag);
    }

    public final String getString(int tag) {
        return (String)valueOf(tag);
    }

    public final byte[] getBytes(int tag) {
        return (byte[])valueOf(tag);
    }

    public final int[] getIntArray(int tag) {
        return (int[])valueOf(tag);
    }

    public final Packet getPacket(int tag) {
        return (Packet)valueOf(tag);
    }

    /** Writes one frame and flushes. */
    public static void write(OutputStream out, Packet packet) throws IOException {
        // The body is built in memory first so its length is known for the prefix. A bad kind
        // throws before anything reaches out.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeBody(new DataOutputStream(body), packet);
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(body.size());
        data.write(body.toByteArray());
        data.flush();
    }

    /** Reads one frame; a truncated or malformed one throws IOException. */
    public static Packet read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // Rejected here so a negative length never reaches the array allocation below.
        int length = data.readInt();
        if (length < 0) {
            throw new IOException("bad frame length");
        }
        byte[] body = new byte[length];
        // Blocks until the whole body has arrived; a stream that ends early throws EOFException.
        data.readFully(body);
        ByteArrayInputStream bytes = new ByteArrayInputStream(body);
        Packet packet = readBody(new DataInputStream(bytes), bytes);
        // Bytes left over after the top-level body mean the frame length and its contents
        // disagree.
        if (bytes.available() != 0) {
            throw new IOException("bad frame");
        }
        return packet;
    }

    private static void writeBody(DataOutputStream out, Packet packet) throws IOException {
        out.writeByte(packet.flag);
        out.writeInt(packet.items.size());
        for (int i = 0; i < packet.items.size(); i++) {
            MessageItem item = (MessageItem)packet.items.elementAt(i);
            out.writeInt(item.tag);
            out.writeByte(item.kind);
            switch (item.kind) {
            case 0:
                out.writeInt(((Integer)item.value).intValue());
                break;
            case 3:
                // Standard UTF-8 with an int length, not the modified UTF of writeUTF.
                byte[] text = ((String)item.value).getBytes("UTF-8");
                out.writeInt(text.length);
                out.write(text);
                break;
            case 4:
                byte[] bytes = (byte[])item.value;
                out.writeInt(bytes.length);
                out.write(bytes);
                break;
            case 5:
                writeBody(out, (Packet)item.value);
                break;
            case 6:
                int[] ints = (int[])item.value;
                out.writeInt(ints.length);
                for (int j = 0; j < ints.length; j++) {
                    out.writeInt(ints[j]);
                }
                break;
            default:
                throw new IOException("bad item kind " + item.kind);
            }
        }
    }

    // Lengths and counts are checked against the bytes left, so a bad one fails before it
    // allocates.
    private static int readCount(DataInputStream in, ByteArrayInputStream left, int size)
            throws IOException {
        int count = in.readInt();
        // size is the fewest bytes one entry takes: 5 per item (tag and kind), 4 per int, 1 per
        // byte. With 20 bytes left, 4 items pass and 5 are rejected. A negative count is rejected
        // too.
        if (count < 0 || count > left.available() / size) {
            throw new IOException("bad frame");
        }
        return count;
    }

    private static Packet readBody(DataInputStream in, ByteArrayInputStream left) throws IOException {
        int flag = in.readByte();
        // The count is read before the check, so available covers only what the items themselves
        // can use.
        int count = readCount(in, left, 5);
        Packet packet = new Packet(count, flag);
        for (int i = 0; i < count; i++) {
            int tag = in.readInt();
            int kind = in.readByte();
            Object value;
            switch (kind) {
            case 0:
                value = new Integer(in.readInt());
                break;
            case 3:
                byte[] text = new byte[readCount(in, left, 1)];
                in.readFully(text);
                value = new String(text, "UTF-8");
                break;
            case 4:
                byte[] bytes = new byte[readCount(in, left, 1)];
                in.readFully(bytes);
                value = bytes;
                break;
            case 5:
                // A nested body reads from the same stream and is checked against the same bytes
                // left.
                value = readBody(in, left);
                break;
            case 6:
                int[] ints = new int[readCount(in, left, 4)];
                for (int j = 0; j < ints.length; j++) {
                    ints[j] = in.readInt();
                }
                value = ints;
                break;
            default:
                throw new IOException("bad item kind " + kind);
            }
            packet.add(new MessageItem(tag, kind, value));
        }
        return packet;
    }
}

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class PacketTest {

    private static byte[] frame(Packet packet) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Packet.write(out, packet);
        return out.toByteArray();
    }

    private static void refused(byte[] frame) {
        try {
            Packet.read(new ByteArrayInputStream(frame));
            // Only an IOException counts as a refusal; any other exception fails the test.
            fail("frame accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void itemsOfEveryKindSurviveAFrame() throws IOException {
        Packet entry = new Packet(1);
        // The accented letter checks that strings keep non-ASCII characters through a frame.
        entry.add(new MessageItem(8, 3, "b\u00e9a"));
        Packet list = new Packet(1);
        list.add(new MessageItem(0, 5, entry));
        Packet packet = new Packet(5, 1);
        // The negative integer, the signed byte and -1 in the int array check that signs survive
        // the encoding.
        packet.add(new MessageItem(5, 0, new Integer(-37)));
        packet.add(new MessageItem(89, 3, "http://x/"));
        packet.add(new MessageItem(61, 4, new byte[] {1, -2, 3}));
        packet.add(new MessageItem(12, 6, new int[] {0x012309, -1}));
        // A list holding a packet that holds a string checks nesting two levels deep.
        packet.add(new MessageItem(103, 5, list));

        Packet back = Packet.read(new ByteArrayInputStream(frame(packet)));

        assertEquals(1, back.flag);
        assertEquals(5, back.items.size());
        assertEquals(-37, back.getInteger(5).intValue());
        assertEquals("http://x/", back.getString(89));
        assertArrayEquals(new byte[] {1, -2, 3}, back.getBytes(61));
        assertArrayEquals(new int[] {0x012309, -1}, back.getIntArray(12));
        Packet got = (Packet)((MessageItem)back.getPacket(103).items.elementAt(0)).value;
        assertEquals("b\u00e9a", got.getString(8));
        // An absent tag reads as null rather than throwing.
        assertNull(back.getString(99));
    }

    @Test
    public void truncatedOrMalformedFramesAreRefused() throws IOException {
        Packet packet = new Packet(2);
        packet.add(new MessageItem(5, 0, new Integer(20)));
        packet.add(new MessageItem(88, 3, "0.9.26.0"));
        byte[] good = frame(packet);

        // Dropping only the last byte must be refused, not read as a shorter packet.
        byte[] cut = new byte[good.length - 1];
        System.arraycopy(good, 0, cut, 0, cut.length);
        refused(cut);

        byte[] badKind = (byte[])good.clone();
        // These offsets count bytes of the frame Packet.write produces; a change to its layout
        // moves them.
        badKind[4 + 1 + 4 + 4] = 9; // kind of the first item
        refused(badKind);

        byte[] longString = (byte[])good.clone();
        // Raises a length byte so the string would run past the end of the frame.
        longString[4 + 1 + 4 + 9 + 4 + 1] = 1; // string length beyond the frame
        refused(longString);
    }
}

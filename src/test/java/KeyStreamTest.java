import static org.junit.Assert.*;

import org.junit.Test;

public class KeyStreamTest {

    @Test
    public void matchesThePublishedRc4Vector() {
        KeyStream stream = new KeyStream("Key".getBytes());
        byte[] text = "Plaintext".getBytes();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < text.length; i++) {
            // OR-ing with 0x100 keeps two hex digits after substring(1): 0x0a becomes "10a", then
            // "0a".
            hex.append(Integer.toHexString(0x100 | ((text[i] ^ stream.next()) & 0xff)).substring(1));
        }
        assertEquals("bbf316e8d940af0ad3", hex.toString());
    }

    @Test(expected = ArithmeticException.class)
    public void anEmptyKeyIsRefused() {
        // The constructor itself must throw for a zero-length key.
        new KeyStream(new byte[0]);
    }
}

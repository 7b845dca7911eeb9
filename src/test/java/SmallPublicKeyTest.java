import static org.junit.Assert.*;

import org.junit.Test;

public class SmallPublicKeyTest {

    @Test
    public void unwrapOpensTheServersBlockAndRefusesADamagedOne() throws Exception {
        StubServer server = new StubServer(0);
        byte[] block = server.wrap(new byte[] {1, 2, 3, 4});
        // The server is never started; wrap only needs its key, so stop just closes the listener.
        server.stop();
        RelayConnection connection = new RelayConnection(null, null);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, SmallPublicKey.unwrap(block, connection));
        // Flipping one bit of the block must make unwrap give null.
        block[block.length - 1] ^= 1;
        assertNull(SmallPublicKey.unwrap(block, connection));
        // A 3-byte block also gives null.
        assertNull(SmallPublicKey.unwrap(new byte[3], connection));
    }
}

import static org.junit.Assert.*;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;

import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.junit.Test;

public class StubServerTest {

    /**
     * The public half of the stub server's key. It must match StubServer's modulus, or decoding
     * item 91 fails.
     */
    private static final BigInteger MODULUS = new BigInteger(
            "cac4a63426fbd662054baabf58e2de8e2a583827392910a94aa459a63120348f"
            + "8359e74884518fd9923a5eb6543f74e9e11c9e5e8b23c1482ac4785bc565ab05"
            + "cd344e507484d0a490ca85bac1fe0af8a338d92685e4a98d91bb9b531b0ad9b7"
            + "a78bf922784c1e4e4aa61db72587aecbf29a2e9e5398c351df48f516bafa6491", 16);

    /**
     * A registration (29) or sign-in (28) packet: empty item 61, login 8, password 64, and item
     * 65, the phone number, as "x".
     */
    private static Packet account(int type, String name, String password) {
        Packet p = new Packet(5);
        p.add(new MessageItem(5, 0, new Integer(type)));
        p.add(new MessageItem(61, 4, new byte[0]));
        p.add(new MessageItem(8, 3, name));
        p.add(new MessageItem(64, 3, password));
        p.add(new MessageItem(65, 3, "x"));
        return p;
    }

    private static Packet ask(Socket s, Packet p) throws IOException {
        Packet.write(s.getOutputStream(), p);
        return Packet.read(s.getInputStream());
    }

    @Test
    public void handshakeThenCreateAccountAndSignIn() throws Exception {
        StubServer server = new StubServer(0).start();
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), server.port())) {
            // The server speaks first: a hello (20), then the key (22), before it reads anything.
            Packet hello = Packet.read(s.getInputStream());
            assertEquals(20, hello.getInteger(5).intValue());
            assertEquals("0.9.26.0", hello.getString(88));
            Packet key = Packet.read(s.getInputStream());
            assertEquals(22, key.getInteger(5).intValue());
            PKCS1Encoding rsa = new PKCS1Encoding(new RSAEngine());
            // Exponent 65537 with the stub's modulus. Decoding item 91 must give the 16-byte
            // session key.
            rsa.init(false, new RSAKeyParameters(false, MODULUS, BigInteger.valueOf(0x10001)));
            byte[] wrapped = key.getBytes(91);
            assertEquals(16, rsa.processBlock(wrapped, 0, wrapped.length).length);
            assertNotNull(key.getBytes(78));

            assertEquals(73, ask(s, account(29, "alice.smith", "secret1")).getInteger(5).intValue());
            // A second registration of the same name on the same link gives 27 with NAME_TAKEN.
            Packet taken = ask(s, account(29, "alice.smith", "other"));
            assertEquals(27, taken.getInteger(5).intValue());
            assertEquals(StubSession.NAME_TAKEN, taken.getInteger(98).intValue());
            // Signing out (35) is answered with 74. The sign-ins below then start from a
            // connection with no account.
            Packet signOut = new Packet(1);
            signOut.add(new MessageItem(5, 0, new Integer(35)));
            assertEquals(74, ask(s, signOut).getInteger(5).intValue());

            assertEquals(StubSession.WRONG_PASSWORD,
                    ask(s, account(28, "alice.smith", "nope")).getInteger(98).intValue());
            assertEquals(StubSession.UNKNOWN_NAME,
                    ask(s, account(28, "bob.jones", "secret1")).getInteger(98).intValue());
            // The empty item 61 sent never matches the stored hash, so the reply carries a new
            // 16-byte one.
            Packet ok = ask(s, account(28, "alice.smith", "secret1"));
            assertEquals(73, ok.getInteger(5).intValue());
            assertEquals(16, ok.getBytes(61).length);
        } finally {
            server.stop();
        }
    }
}

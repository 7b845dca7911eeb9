import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The other account's client in two-client tests: it signs in to the stand-in server over its own
 * socket and speaks the protocol in the project's Packet framing.
 */
final class Peer {

    final Socket socket;

    /** Connects and creates the account (or signs in to it when it exists). */
    Peer(String name, String password) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), Phone.server.port());
        // Without a timeout, await would block forever when the wanted packet never comes; a read
        // now fails after ten seconds.
        socket.setSoTimeout(10000);
        await(22);
        // An answer of type 73 means the account was created; anything else is taken as an
        // existing account, which is then signed in to.
        send(29, 61, new byte[0], 8, name, 64, password, 66, name + "@example.com", 65, "x");
        Packet answer = Packet.read(socket.getInputStream());
        if (answer.getInteger(5).intValue() != 73) {
            send(28, 61, new byte[0], 8, name, 64, password, 65, "x");
            await(73);
        }
    }

    /** Sends a packet of the type with (tag, value) pairs: Integer, String or byte[] values. */
    void send(int type, Object... items) throws IOException {
        // One slot more than the pairs, for the type item under tag 5.
        Packet p = new Packet(items.length / 2 + 1);
        p.add(new MessageItem(5, 0, new Integer(type)));
        for (int i = 0; i < items.length; i += 2) {
            Object v = items[i + 1];
            // An Integer goes as kind 0, a String as 3, anything else as 4.
            p.add(new MessageItem(((Integer) items[i]).intValue(), v instanceof Integer ? 0 : v instanceof String ? 3 : 4, v));
        }
        Packet.write(socket.getOutputStream(), p);
    }

    /** Reads until a packet of the type comes (ten seconds at most). */
    Packet await(int type) throws IOException {
        for (;;) {
            Packet p = Packet.read(socket.getInputStream());
            // Packets without a type or of another type are dropped, not kept for a later await.
            if (p.getInteger(5) != null && p.getInteger(5).intValue() == type) {
                return p;
            }
        }
    }
}

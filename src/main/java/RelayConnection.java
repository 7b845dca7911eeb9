import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The link to the server: socket:// to the relay host when one is stored, else to the address
 * "host:port" of the MIDlet property Server-Address. A reader thread hands each packet to the
 * listener; the writer (SessionRunner) sends through send, which opens the link when it is down.
 * Timers owned here: 13 (hello or redirect due) and 19 (login window) from opening the link,
 * 12 (key due) from level 4, and 16 (reply due) from each send until a packet arrives. Timers
 * locks ConnectionLoop.thread, which holds it while it calls in here, so no Timers call is made
 * while this object is locked.
 */
public final class RelayConnection {

    /** The server's RSA public key: modulus and exponent, unsigned big-endian. */
    static final byte[] serverKeyModulus = {
        -54, -60, -90, 52, 38, -5, -42, 98, 5, 75, -86, -65,
        88, -30, -34, -114, 42, 88, 56, 39, 57, 41, 16, -87,
        74, -92, 89, -90, 49, 32, 52, -113, -125, 89, -25, 72,
        -124, 81, -113, -39, -110, 58, 94, -74, 84, 63, 116, -23,
        -31, 28, -98, 94, -117, 35, -63, 72, 42, -60, 120, 91,
        -59, 101, -85, 5, -51, 52, 78, 80, 116, -124, -48, -92,
        -112, -54, -123, -70, -63, -2, 10, -8, -93, 56, -39, 38,
        -123, -28, -87, -115, -111, -69, -101, 83, 27, 10, -39, -73,
        -89, -117, -7, 34, 120, 76, 30, 78, 74, -90, 29, -73,
        37, -121, -82, -53, -14, -102, 46, -98, 83, -104, -61, 81,
        -33, 72, -11, 22, -70, -6, 100, -111,
    };

    static final byte[] serverKeyExponent = {1, 0, 1};

    /**
     * Static, so it is shared by every RelayConnection.
     */
    private static int protocolLevel;

    private final EditorController errorHandler;

    private MessageSink listener;

    private String host = "";

    /** The user's phone number (item 65 of the sign-in); the link does not depend on it. */
    private String phoneNumber = "";

    /**
     * volatile so isConnected reads the current link without taking the lock.
     */
    private volatile StreamConnection link;

    private OutputStream out;

    public SmallPublicKey smallPublicKey = new SmallPublicKey(1024, serverKeyModulus, serverKeyExponent);

    /** Item 78 of the type 22 packet. */
    public byte[] thirdSeed;

    /** Set by the timer 16 pass while a reply is overdue; the next packet clears it. */
    public boolean replyOverdue;

    public boolean shutdownRequested;

    public boolean authenticated;

    public boolean reconnectMode;

    public RelayConnection(EditorController errorHandler, MessageQueue outbox) {
        this.errorHandler = errorHandler;
    }

    /** Levels: 0 redirected, 4 hello, 2 key, 6 logged in, 8 logged out. */
    public static void setProtocolLevel(int level) {
        protocolLevel = level;
        if (level == 4) {
            Timers.setStartTime(12, System.currentTimeMillis());
        }
    }

    public static int getProtocolLevel() {
        return protocolLevel;
    }

    public final void setListener(MessageSink listener) {
        this.listener = listener;
    }

    public final void setHost(String host) {
        this.host = host;
    }

    public final String getHost() {
        return host;
    }

    public final void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public final boolean isConnected() {
        return link != null;
    }

    /** Throws IOException when the link cannot be opened; a failed write counts as a lost link. */
    public final void send(Packet packet) throws IOException {
        StreamConnection opened;
        OutputStream stream;
        boolean opening;
        // Only opening the link and reading the fields happen under the lock. The timers and the
        // write come after it, as the rule above requires.
        synchronized (this) {
            opening = link == null;
            if (opening) {
                open();
            }
            // opened is taken together with stream so a failed write is matched to the link it
            // used. If that link was replaced in the meantime, lose stays quiet.
            opened = link;
            stream = out;
        }
        if (opening) {
            Timers.setStartTime(13, System.currentTimeMillis());
            Timers.setStartTime(19, System.currentTimeMillis());
            // Cleared so the check below restarts timer 16 at this send, not at a send on the old
            // link.
            Timers.setStartTime(16, 0L);
        }
        // Started only when it is not running, so timer 16 counts from the oldest unanswered send.
        if (Timers.getStartTime(16) == 0L) {
            Timers.setStartTime(16, System.currentTimeMillis());
        }
        try {
            Packet.write(stream, packet);
        } catch (IOException e) {
            // The failure is not thrown on: send returns normally, the packet is not resent here,
            // and the error handler gets code 2.
            lose(opened, e);
        }
    }

    private void open() throws IOException {
        final StreamConnection opened;
        try {
            // An empty host falls back to the Server-Address property.
            opened = (StreamConnection)Connector.open("socket://"
                    + (host.length() > 0 ? host : MidletHost.current.getAppProperty("Server-Address")));
        } catch (IllegalArgumentException e) {
            // an address it cannot take (no port) cannot be opened either
            throw new IOException(e.getMessage());
        }
        final InputStream in;
        try {
            in = opened.openInputStream();
            out = opened.openOutputStream();
        } catch (IOException e) {
            // Closes the half-opened link so a stream failure leaves nothing open; link stays
            // null.
            opened.close();
            throw e;
        }
        // Set only after both streams are open.
        link = opened;
        // One reader thread per link. It keeps its own link, so its end cannot drop a newer one.
        new Thread() {
            public void run() {
                read(opened, in);
            }
        }.start();
    }

    private void read(StreamConnection opened, InputStream in) {
        try {
            while (true) {
                Packet packet = Packet.read(in);
                // Any packet counts as the reply and stops timer 16.
                Timers.setStartTime(16, 0L);
                if (replyOverdue) {
                    // When replyOverdue is set, the listener must be a ConnectionLoop, or the cast
                    // below throws.
                    replyOverdue = false;
                    ((ConnectionLoop)listener).reset();
                }
                listener.handlePacket(packet);
            }
        } catch (IOException e) {
            lose(opened, e);
        }
    }

    /** Reports code 2 once per link; a link closed on purpose ends quietly. */
    private void lose(StreamConnection opened, IOException e) {
        boolean lost;
        synchronized (this) {
            // Only a failure of the current link drops it and reports. A replaced or already
            // dropped link ends quietly.
            lost = link == opened;
            if (lost) {
                drop();
            }
        }
        if (lost) {
            // Reported after the lock is released.
            errorHandler.handleError(new ProtocolException(2, 0, e.getMessage()));
        }
    }

    private void drop() {
        StreamConnection closing = link;
        // Cleared before close, so the reader's resulting IOException finds link != opened and
        // reports nothing. A failed close still leaves the fields cleared.
        link = null;
        out = null;
        try {
            closing.close();
        } catch (IOException e) {
            // Rethrown unchecked, out of disconnect or lose.
            throw new ConnectionException(e.getMessage());
        }
    }

    public final synchronized void disconnect() {
        if (link != null) {
            drop();
        }
    }

    public final void close() {
        disconnect();
    }
}

// Stand-in for the service's server (test code, not part of the client): a small server on a
// loopback port that speaks the client's protocol with the client's own Packet framing and keeps
// accounts, contacts, presence, profiles and chats in memory for its run.
//
//   java -cp target/classes:target/test-classes StubServer PORT [--version=V] [--url=U]
//        [--redirect=HOST:PORT]
//
// PORT 0 picks a free port. The same settings can be given as system properties stub.version,
// stub.url and stub.redirect. Tests start it in-process: new StubServer(0).start(), then port().

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPrivateKeySpec;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

public final class StubServer implements Runnable {

    /** The built-in contact that new accounts subscribe to; it allows every request. */
    static final String ECHO = "echo123";

    /** Item 88 of the hello: "F" and a newer version force an update, a newer one offers it. */
    public volatile String version = System.getProperty("stub.version", "0.9.26.0");
    /** Item 89 of the hello: where an update is fetched. */
    public volatile String url = System.getProperty("stub.url", "http://localhost/program.jad");
    /** When set ("host:port"), every connection gets a redirect (25) there instead of a hello. */
    public volatile String redirect = System.getProperty("stub.redirect");
    /** The access numbers of type 24: two bases and how many numbers follow each. */
    public volatile String accessBase = "+15550100000";
    public volatile int accessCount = 50;
    public volatile String dialBase = "+15550200000";
    public volatile int dialCount = 50;

    /** The private half of the key whose public half the client carries (RelayConnection). */
    private static final BigInteger MODULUS = new BigInteger(
            "cac4a63426fbd662054baabf58e2de8e2a583827392910a94aa459a63120348f"
            + "8359e74884518fd9923a5eb6543f74e9e11c9e5e8b23c1482ac4785bc565ab05"
            + "cd344e507484d0a490ca85bac1fe0af8a338d92685e4a98d91bb9b531b0ad9b7"
            + "a78bf922784c1e4e4aa61db72587aecbf29a2e9e5398c351df48f516bafa6491", 16);
    private static final BigInteger PRIVATE_EXPONENT = new BigInteger(
            "2271e77e02855374d14b7a550907792113666b1b96a5383459feb34ffd166877"
            + "5cabe0133c8f126db65e7e0a61236a7bf486c50c707c816ffdfbe42a4acd2b91"
            + "02097f00d13c61a8108c16f0e69365152df5e25559cdb485cbb47d30bde829e8"
            + "988b32be1cfb691d8d757394d37751fd28400d1324ff2295a01edeecf81534e5", 16);

    final Map<String, StubAccount> accounts = new LinkedHashMap<>();
    final Map<Integer, StubChat> chats = new LinkedHashMap<>();
    final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    /** Bumped on each status change; item 11 of type 1. */
    int presenceSeq;

    private final ServerSocket listener;
    final Set<Socket> open = new HashSet<>();
    private volatile boolean stopped;

    public StubServer(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        StubAccount echo = createAccount(ECHO, Long.toHexString(random.nextLong()), "", "");
        echo.texts.put(9, "Echo");
        setStatus(echo, 2);
    }

    public int port() {
        return listener.getLocalPort();
    }

    public StubServer start() {
        Thread thread = new Thread(this, "stub-server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** Closes the port and every open connection. */
    public void stop() {
        stopped = true;
        try {
            listener.close();
            synchronized (open) {
                for (Socket socket : open) socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    public void run() {
        while (!stopped) {
            try {
                Socket socket = listener.accept();
                synchronized (open) {
                    open.add(socket);
                }
                Thread thread = new Thread(new StubSession(this, socket), "stub-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!stopped) e.printStackTrace();
            }
        }
    }

    /** Item 91 of type 22: a PKCS#1 type 1 block made with the private key (SmallPublicKey.unwrap). */
    byte[] wrap(byte[] sessionKey) {
        try {
            // With a private key, the JDK's PKCS#1 padding makes a type 1 block.
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePrivate(new RSAPrivateKeySpec(MODULUS, PRIVATE_EXPONENT)));
            return rsa.doFinal(sessionKey);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized int newId() {
        return nextId++;
    }

    /** Called with the server locked; null when the login is taken. */
    StubAccount createAccount(String login, String password, String email, String phone) {
        if (accounts.containsKey(login)) return null;
        StubAccount account = new StubAccount(newId(), login, password, email, phone);
        accounts.put(login, account);
        return account;
    }

    StubAccount byId(int id) {
        for (StubAccount account : accounts.values()) {
            if (account.id == id) return account;
        }
        return null;
    }

    /** Called with the server locked: records a status change for the contacts' polls. */
    void setStatus(StubAccount account, int status) {
        account.status = status;
        account.statusSeq = ++presenceSeq;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StubServer PORT [--version=V] [--url=U] [--redirect=HOST:PORT]");
            System.exit(2);
        }
        StubServer server = new StubServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("--version=")) server.version = arg.substring(10);
            else if (arg.startsWith("--url=")) server.url = arg.substring(6);
            else if (arg.startsWith("--redirect=")) server.redirect = arg.substring(11);
            else throw new IllegalArgumentException("unknown option " + arg);
        }
        System.out.println("stub server on 127.0.0.1:" + server.port() + ", version " + server.version);
        server.run();
    }
}

/**
 * Receives each packet that arrives on the connection.
 */
public interface MessageSink {

    /**
     * Called on the connection's reader thread, one packet at a time, in arrival order.
     */
    void handlePacket(Packet packet);
}

import java.util.Vector;

/**
 * The outbox: packets wait here until the writer thread takes them.
 */
public final class MessageQueue {

    private final Vector packets = new Vector();

    /** Set when the outbox is given up (out of memory). */
    public boolean drained;

    public final synchronized void enqueue(Packet packet) {
        packets.addElement(packet);
        // Wakes every waiting take.
        notifyAll();
    }

    public final synchronized void clear() {
        // Drops unsent packets. Nothing waits for an empty queue, so there is no notify.
        packets.removeAllElements();
    }

    /** Waits until a packet is queued and removes it. */
    public final synchronized Packet take() throws InterruptedException {
        // A loop, not an if: wait may return early, or another taker may empty the queue first.
        while (packets.isEmpty()) {
            wait();
        }
        // First in, first out.
        Packet packet = (Packet)packets.elementAt(0);
        packets.removeElementAt(0);
        return packet;
    }
}

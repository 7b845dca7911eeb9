import java.util.Vector;

/**
 * The chats shown (items) and the chats the server listed but has not described yet (pending).
 */
public final class ChannelList extends ItemModel {

    private final Vector pending = new Vector();

    /** A shown chat by server id. */
    public final Channel find(int id) {
        // The first chat with the id wins; none found gives null.
        return findIn(items, id);
    }

    /** A listed chat not yet described, by server id. */
    public final Channel findPending(int id) {
        return findIn(pending, id);
    }

    public final Channel findByRequestId(int requestId) {
        for (int i = 0; i < items.size(); i++) {
            // Only shown chats are searched, not the pending ones.
            if (get(i).getRequestId() == requestId) {
                return get(i);
            }
        }
        return null;
    }

    private static Channel findIn(Vector channels, int id) {
        for (int i = 0; i < channels.size(); i++) {
            if (((Channel)channels.elementAt(i)).getId() == id) {
                return (Channel)channels.elementAt(i);
            }
        }
        return null;
    }

    public final Channel get(int index) {
        return (Channel)items.elementAt(index);
    }

    public final void add(Channel channel) {
        // Compared by identity, so the same Channel object is listed once.
        if (!items.contains(channel)) items.addElement(channel);
    }

    /** Lists a chat whose details are still to come. */
    public final void insert(Channel channel) {
        pending.addElement(channel);
    }

    public final void remove(Channel channel) {
        items.removeElement(channel);
        // A chat may sit in either list, so both are cleared of it.
        pending.removeElement(channel);
    }

    public final boolean isEmpty() {
        return items.isEmpty();
    }

    public final void flush() {
        items.removeAllElements();
        pending.removeAllElements();
    }
}

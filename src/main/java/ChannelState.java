/**
 * The directory search in progress (type 49 and 50): its request id and kind, the query, and
 * the result rows (HeaderInfo). searchId is -1 while a new query waits for its first reply and -2
 * once it is closed.
 */
public final class ChannelState extends ItemModel {

    public int searchId;

    public int kind;

    public String query;

    /** Drops the rows and the query. */
    public final void reset() {
        // searchId is kept, so a closed search (-2) stays closed.
        clearItems();
        kind = 0;
        query = null;
    }
}

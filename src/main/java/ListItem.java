/**
 * A contact list entry: its login, its slot (presence or list state) and its profile.
 */
public final class ListItem extends DataSource {

    /** The login (item 8). */
    public String label;

    /** The contact id (item 6). */
    public int id;

    /** The slot (item 10); negative values mark entries that are not real contacts. */
    public int type;

    /** Marked in the pick list; marked contacts join the chat. */
    public boolean autoJoin;

    /**
     * Starts non-null, so hasDetails is false only if identity is later set to null.
     */
    public Identity identity = new Identity();

    /** A phone contact (slot 10): called at its number, not chatted with. */
    public final boolean isReadOnly() {
        // Slot 10 is the only slot treated as read-only.
        return type == 10;
    }

    public final boolean hasDetails() {
        return identity != null;
    }
}

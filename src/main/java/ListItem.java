/**
 * A contact list entry: its login, its slot (presence or list state) and its profile.
 */
public final class ListItem extends DataSource {

    /** The login (item 8). */
    public String label;

    /** The contact id (item 6). */
    public int id;

    /** The slot (item 10); negative values mark entries that are not real contacts. */
    public int state;

    public boolean autoJoin;

    /** Marked in a pick list. */
    public boolean selected;

    public Identity identity = new Identity();
}

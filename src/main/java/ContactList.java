import java.util.Hashtable;
import java.util.Vector;

/**
 * The contact list (ListItem rows, type 37) and the last slot reported for each contact id
 * (type 1). A list screen sees getCount/getItem: the extra entries, then the contacts that pass
 * every filter.
 */
public final class ContactList extends ItemModel {

    /**
     * Contact id to the last slot given, kept even for ids not on the list.
     */
    private final Hashtable slots = new Hashtable();

    /** Filters: {InputHandler, value, Boolean negate}; a Channel value tests membership. */
    private final Vector filters = new Vector();

    /** Entries shown that are not contacts, such as the own login among a chat's members. */
    private final Vector extra = new Vector();

    private final Vector shown = new Vector();

    /** Set once the first full list has arrived. */
    public boolean synced;

    /**
     * Set by addEntry; nothing in this class clears it.
     */
    public boolean dirty;

    private ContactListener listener;

    public final void addListener(ContactListener listener) {
        this.listener = listener;
    }

    /** The slot last stored for the id, or -1 when none was. */
    public final int slotOf(int id) {
        Integer slot = (Integer)slots.get(new Integer(id));
        return slot == null ? -1 : slot.intValue();
    }

    public final void setSlot(int id, int slot) {
        // Stored even when no contact has the id yet; addEntry sets its own slot and does not read
        // this.
        slots.put(new Integer(id), new Integer(slot));
        ListItem item = findById(id);
        if (item != null) {
            item.type = slot;
            commit();
        }
    }

    public final ListItem findById(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (get(i).id == id) {
                return get(i);
            }
        }
        return null;
    }

    public final ListItem find(String login) {
        for (int i = 0; i < items.size(); i++) {
            // label is the login addEntry stored.
            if (get(i).label.equals(login)) {
                return get(i);
            }
        }
        return null;
    }

    public final ListItem get(int index) {
        return (ListItem)items.elementAt(index);
    }

    /** Adds the contact, or updates the entry with the same id. */
    public final void addEntry(String login, String nickname, String phoneNumber, int id, int slot,
            String statusText, String location, String about, String homepage) {
        ListItem item = findById(id);
        if (item == null) {
            item = new ListItem();
            item.id = id;
            // A new id is appended; an existing one keeps its place and has every field
            // overwritten.
            items.addElement(item);
        }
        item.label = login;
        item.type = slot;
        item.identity.registerName = login;
        item.identity.setNickname(nickname);
        item.identity.phoneNumber = phoneNumber;
        item.identity.setStatusText(statusText);
        item.identity.setLocation(location);
        item.identity.setAbout(about);
        item.identity.setHomepage(homepage);
        dirty = true;
        commit();
    }

    /** Shows an entry for the login, as a member of the chat. */
    public final void addEntry(Channel channel, String login) {
        ListItem item = new ListItem();
        item.label = login;
        item.identity.registerName = login;
        // Not checked for duplicates: adding the same login twice shows it twice.
        extra.addElement(item);
        commit();
    }

    /**
     * Shows only contacts whose slot passes the handler (negated when negate is set); replace
     * drops the filters set before.
     */
    public final void addHandler(InputHandler handler, int slot, boolean negate, boolean replace) {
        addFilter(handler, new Integer(slot), negate, replace);
    }

    /** As addHandler, for a typed text. */
    public final void addHandler(InputHandler handler, String text, boolean negate, boolean replace) {
        addFilter(handler, text, negate, replace);
    }

    /** Shows only the chat's members, or only the others when negate is set. */
    public final void addRecordHandler(InputHandler handler, Channel channel, boolean negate,
            boolean replace) {
        addFilter(handler, channel, negate, replace);
    }

    private void addFilter(InputHandler handler, Object value, boolean negate, boolean replace) {
        if (replace) {
            // The older filters go before the new one is added, so it stays alone.
            filters.removeAllElements();
        }
        filters.addElement(new Object[] {handler, value, new Boolean(negate)});
        commit();
    }

    /** Drops the filters and the extra entries. */
    public final void clear() {
        filters.removeAllElements();
        extra.removeAllElements();
        commit();
    }

    /** Applies the filters: what getCount/getItem show. */
    public final void commit() {
        // Rebuilt from scratch on every change, so each change costs a pass over the whole list.
        shown.removeAllElements();
        // Extra entries come first and pass no filter.
        for (int i = 0; i < extra.size(); i++) {
            shown.addElement(extra.elementAt(i));
        }
        for (int i = 0; i < items.size(); i++) {
            if (passes(get(i))) {
                shown.addElement(get(i));
            }
        }
    }

    private boolean passes(ListItem item) {
        // Every filter must pass; with none, every contact is shown.
        for (int i = 0; i < filters.size(); i++) {
            Object[] filter = (Object[])filters.elementAt(i);
            InputHandler handler = (InputHandler)filter[0];
            boolean negate = ((Boolean)filter[2]).booleanValue();
            boolean passed;
            if (filter[1] instanceof Channel) {
                // The handler (ItemMatcher) passes the item when told true: a member, or with
                // negate a contact who is not one.
                passed = handler.matches(item, filter[1],
                        ((Channel)filter[1]).hasMember(item.label) != negate);
            } else {
                // For other values negate goes to the handler, which inverts its own match.
                passed = handler.matches(item, filter[1], negate);
            }
            if (!passed) {
                return false;
            }
        }
        return true;
    }

    public final int getCount() {
        return shown.size();
    }

    /** null past the end: callers read item 0 of an empty list. */
    public final DataSource getItem(int index) {
        // Only the end is checked; a negative index throws.
        return index < shown.size() ? (DataSource)shown.elementAt(index) : null;
    }

    public final void clearContent() {
        items.removeAllElements();
        slots.clear();
        // Filters and extra entries are kept; only the contacts and slots go.
        commit();
    }

    public final void flush() {
        clearContent();
    }
}

import java.util.Hashtable;

/**
 * The contact list (ListItem rows, type 37) and the last slot reported for each contact id
 * (type 1).
 */
public final class ContactList extends ItemModel {

    private final Hashtable slots = new Hashtable();

    /** Set once the first full list has arrived. */
    public boolean syncing;

    public boolean modified;

    /** The slot last stored for the id, or -1 when none was. */
    public final int slotOf(int id) {
        Integer slot = (Integer)slots.get(new Integer(id));
        return slot == null ? -1 : slot.intValue();
    }

    public final void setSlot(int id, int slot) {
        slots.put(new Integer(id), new Integer(slot));
        ListItem item = findById(id);
        if (item != null) {
            item.state = slot;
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
    public final void addEntry(String login, String nickname, String phone, int id, int slot,
            String statusText, String location, String about, String homepage) {
        ListItem item = findById(id);
        if (item == null) {
            item = new ListItem();
            item.id = id;
            items.addElement(item);
        }
        item.label = login;
        item.state = slot;
        item.identity.registerName = login;
        item.identity.setNickname(nickname);
        item.identity.gateway = phone;
        item.identity.setStatusText(statusText);
        item.identity.setLocation(location);
        item.identity.setAbout(about);
        item.identity.setHomepage(homepage);
        modified = true;
    }

    public final void clearContent() {
        items.removeAllElements();
        slots.clear();
    }

    public final void flush() {
        clearContent();
    }
}

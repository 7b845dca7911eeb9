import java.util.Vector;

/**
 * Contact requests already answered in this session (ActionItem).
 */
public final class Transport {

    public final Vector items = new Vector();

    public final void addEntry(ActionItem item) {
        // Duplicates are not checked.
        items.addElement(item);
    }

    public final void removeEntry(ActionItem item) {
        // Removes only the first element that equals item.
        items.removeElement(item);
    }

    public final ActionItem get(int index) {
        // An index out of range throws.
        return (ActionItem)items.elementAt(index);
    }
}

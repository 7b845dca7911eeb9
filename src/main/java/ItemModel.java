import java.util.Vector;

/**
 * The items a list or popup shows, in order.
 */
public class ItemModel {
    /**
     * Holds DataSource elements only, because getItem casts each one.
     */
    protected Vector items = new Vector();

    public int getCount() {
        return items.size();
    }

    /** null past the end: a list reads item 0 of an empty model. */
    public DataSource getItem(int index) {
        return index < items.size() ? (DataSource) items.elementAt(index) : null;
    }

    public void addItem(DataSource item) {
        items.addElement(item);
    }

    public void clearItems() {
        items.removeAllElements();
    }
}

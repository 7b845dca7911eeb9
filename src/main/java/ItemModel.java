import java.util.Vector;

/**
 * The items a list or popup shows, in order.
 */
public class ItemModel {
    protected Vector items = new Vector();

    public int getCount() {
        return items.size();
    }

    public DataSource getItem(int index) {
        return (DataSource) items.elementAt(index);
    }

    public void addItem(DataSource item) {
        items.addElement(item);
    }

    public void clearItems() {
        items.removeAllElements();
    }
}

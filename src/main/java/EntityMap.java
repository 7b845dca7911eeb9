/**
 * The events list (ImageItem rows), kept by id.
 */
public final class EntityMap extends ItemModel {

    /** The list the screen shows; this one unless a screen sets another. */
    public EntityMap dataSource = this;

    public final ImageItem find(Integer id) {
        for (int i = 0; i < items.size(); i++) {
            ImageItem item = (ImageItem)items.elementAt(i);
            if (item.key.equals(id)) {
                return item;
            }
        }
        return null;
    }

    public final void add(ImageItem item) {
        items.addElement(item);
    }

    public final void removeEntity(Entity entity) {
        items.removeElement(entity);
    }

    public final void flush() {
        items.removeAllElements();
    }
}

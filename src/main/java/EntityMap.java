/**
 * The events list (ImageItem rows), kept by id.
 */
public final class EntityMap extends ItemModel {

    /** The list the screen shows; this one unless a screen sets another. */
    public EntityMap dataSource = this;

    /** The contact requests of the session (ActionItem), shown after the conversations. */
    public Transport requests;

    /** The conversations (Channel), shown after the events. */
    public ChannelList channels;

    public final int getCount() {
        // A missing channels or requests list counts as empty.
        return items.size() + (channels == null ? 0 : channels.getCount()) + (requests == null ? 0 : requests.items.size());
    }

    public final DataSource getItem(int index) {
        int shown = channels == null ? 0 : channels.getCount();
        if (index < items.size()) {
            return super.getItem(index);
        }
        // E.g. 2 events, 3 chats, 1 request: index 4 is chat 2, index 5 is request 0.
        index -= items.size();
        if (index < shown) {
            return channels.getItem(index);
        }
        index -= shown;
        // An index past the end gives null.
        return requests != null && index < requests.items.size() ? requests.get(index) : null;
    }

    public final ImageItem find(Integer id) {
        for (int i = 0; i < items.size(); i++) {
            ImageItem item = (ImageItem)items.elementAt(i);
            // Keys compare by value, so any Integer with the same number finds the item.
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
        // Only the events go; chats and requests stay in their own lists.
        items.removeAllElements();
    }
}

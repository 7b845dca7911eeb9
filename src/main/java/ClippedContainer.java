import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A popup list of model items painted by an ItemCursor. Up and down move the selection; right
 * sends kind 6 (open the selected entry) and left kind 7 (close). AnchorSlot clips the painting
 * to its bounds.
 */
public final class ClippedContainer extends Widget {
    /**
     * The item the popup was opened for; set by its users, cleared when the popup is hidden.
     */
    public DataSource source;
    private ItemModel model;
    private ItemCursor cursor;
    private int selectedIndex = 0;
    private int firstIndex = 0;
    private boolean changed = false;
    private final Element openAction = new Element(this, 6);
    private final Element closeAction = new Element(this, 7);

    /**
     * The model is read when the popup is laid out and painted, so items may be added after this.
     * level is 0 for an options popup, 1 for a popup over it and 2 for a choice list.
     */
    public final void buildInto(ItemModel model, ItemCursor cursor, int level) {
        this.model = model;
        this.cursor = cursor;
        // Only a choice list (level 2) paints the marking circles.
        cursor.setMode(level == 2 ? 1 : 0);
        this.selectedIndex = 0;
        this.firstIndex = 0;
        this.changed = true;
    }

    public final DataSource getSelectedItem() {
        // An empty model, or a selection past its end, gives null.
        if (model != null && selectedIndex < model.getCount()) {
            return model.getItem(selectedIndex);
        }
        return null;
    }

    public final void focusItem(int index) {
        // The index is not checked against the item count.
        selectedIndex = index;
        keepSelectionInView();
        changed = true;
    }

    public final int getItemCount() {
        return model != null ? model.getCount() : 0;
    }

    private int visibleRows() {
        // 4 pixels go to the border, 2 on each side; no cursor or a zero row height shows no rows.
        return cursor == null || cursor.getItemHeight() <= 0 ? 0 : (height - 4) / cursor.getItemHeight();
    }

    private void keepSelectionInView() {
        int rows = visibleRows();
        if (selectedIndex < firstIndex) {
            firstIndex = selectedIndex;
        } else if (rows > 0 && selectedIndex >= firstIndex + rows) {
            // E.g. 5 rows, first 0, selection moved to 7: first becomes 3, so rows 3 to 7 show.
            firstIndex = selectedIndex - rows + 1;
        }
    }

    public final void layout(int viewWidth, int viewHeight) {
        // E.g. a view 240 wide with no margins gives a popup 160 wide.
        width = viewWidth * 2 / 3 - marginLeft - marginRight;
        height = viewHeight - marginTop - marginBottom;
        if (cursor != null) {
            cursor.setWidth(width - 4);
            int rowsHeight = getItemCount() * cursor.getItemHeight() + 4;
            // The popup shrinks to fit its rows plus the border but never grows past the view.
            if (rowsHeight < height) {
                height = rowsHeight;
            }
        }
        // A shorter height may push the selection out of view, so it is checked again.
        keepSelectionInView();
    }

    protected final void paintContent(Graphics g, int x, int y) {
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, height);
        g.setColor(0xCCCCCC);
        g.drawRect(x, y, width - 1, height - 1);
        if (model == null || cursor == null) {
            return;
        }
        int rowY = y + 2;
        // A row whose top is above the bottom border is painted whole; clipping trims it.
        for (int i = firstIndex; i < model.getCount() && rowY < y + height - 2; i++) {
            cursor.paintItem(g, x + 2, rowY, model.getItem(i), i == selectedIndex, i);
            rowY += cursor.getItemHeight();
        }
    }

    /**
     * Directions as in Canvas: 1 up, 6 down, 2 left, 5 right. Returns true when the popup must be
     * repainted.
     */
    public final boolean scroll(int direction, boolean skip) {
        // Held keys repeat no faster than scrollDelay; skip bypasses the wait.
        if (!skip && System.currentTimeMillis() - lastScrollTime < scrollDelay) {
            return false;
        }
        // The time is taken even when the move then fails at either end.
        lastScrollTime = System.currentTimeMillis();
        switch (direction) {
            case Canvas.UP:
                if (selectedIndex > 0) {
                    selectedIndex--;
                    keepSelectionInView();
                    return true;
                }
                return false;
            case Canvas.DOWN:
                if (selectedIndex < getItemCount() - 1) {
                    selectedIndex++;
                    keepSelectionInView();
                    return true;
                }
                return false;
            case Canvas.RIGHT:
                // Open and close always report that a repaint is needed.
                dispatch(openAction);
                return true;
            case Canvas.LEFT:
                dispatch(closeAction);
                return true;
            default:
                return false;
        }
    }

    public final boolean isSelectable() {
        return true;
    }

    /** Called when its popup is hidden: the action chosen in it has read source by then. */
    public final void clearContent() {
        source = null;
    }

    public final boolean consumeChanged() {
        if (changed) {
            // Reports a change once, then false until the next one.
            changed = false;
            return true;
        }
        return false;
    }
}

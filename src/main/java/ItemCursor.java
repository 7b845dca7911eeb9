import javax.microedition.lcdui.Graphics;

/**
 * Paints the rows of a list. Rows share one height; the selected row may be taller.
 */
public abstract class ItemCursor {
    /**
     * getExpandedHeight returns this when the selected row is as tall as the others.
     */
    public static final int NOT_EXPANDED = 0;
    private int width;
    protected int position = 0;
    protected int mode = 0;

    public abstract void paintItem(Graphics g, int x, int y, DataSource item, boolean selected, int itemIndex);

    public abstract int getItemHeight();

    /**
     * Subclasses with a taller selected row override this. The default keeps every row at
     * getItemHeight.
     */
    public int getExpandedHeight() {
        return NOT_EXPANDED;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getWidth() {
        return width;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Only position goes back to 0; width and mode are kept.
     */
    public void reset() {
        position = 0;
    }
}

import javax.microedition.lcdui.Graphics;

public abstract class Widget {

    public int marginTop = 0;
    public int marginBottom = 0;
    public int marginLeft = 0;
    public int marginRight = 0;
    /**
     * Stays -1 until a subclass layout sets the size.
     */
    public int height = -1;
    public int width = -1;
    public short fillPercent = 0;
    public short maxValue = 0;
    public boolean focused = false;
    public boolean enabled = false;
    private static CommandMenuController handler;
    public boolean highlighted;
    public long lastScrollTime = 0L;
    /**
     * Shared by all widgets: the minimum number of ms between two scrolls that are not forced by
     * skip.
     */
    public static long scrollDelay = 150L;
    public int spacing = 4;

    /**
     * Restores spacing, margins, focus and enabled only. Size and value are kept.
     */
    public final void resetState() {
        spacing = 4;
        marginRight = marginLeft = marginBottom = marginTop = 0;
        focused = enabled = false;
    }

    public abstract void layout(int viewWidth, int viewHeight);

    public final void setMargins(final int l, final int r, final int t, final int b) {
        marginLeft = l;
        marginRight = r;
        marginTop = t;
        marginBottom = b;
    }

    public final void setSpacing(final int mode) {
        spacing = mode;
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    public final void enable() {
        enabled = true;
    }

    public final void disable() {
        enabled = false;
    }

    public void clearContent() {
    }

    /**
     * Includes the margins, so it is only meaningful after layout has set height.
     */
    public final int getTotalHeight() {
        return marginTop + height + marginBottom;
    }

    public final int getTotalWidth() {
        return marginLeft + width + marginRight;
    }

    public boolean onKey(int keyCode) {
        return false;
    }

    public boolean onCommand(int keyCode) {
        return false;
    }

    public boolean scroll(int direction, boolean skip) {
        return false;
    }

    public int getItemCount() {
        return 1;
    }

    /**
     * focused is set before onShow, so subclasses see themselves as focused there.
     */
    public final void show(final int entryDirection) {
        focused = true;
        onShow(entryDirection);
    }

    protected void onShow(final int entryDirection) {
    }

    public final void hide() {
        focused = false;
        onHide();
    }

    protected void onHide() {
    }

    /**
     * Draws the content with the margins already applied to the origin.
     */
    protected abstract void paintContent(Graphics g, int oX, int oY);

    // main rendering
    public final void render(Graphics g, int oX, int oY, final boolean highlighted) {
        this.highlighted = highlighted;
        paintContent(g, oX + marginLeft, oY + marginTop);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Without a handler set by setHandler, the action is dropped silently.
     */
    public static void dispatch(Element action) {
        if (handler != null) {
            handler.handleEvent(action);
        }
    }

    /**
     * Returns true when the widget needs to be repainted.
     */
    public boolean consumeChanged() {
        return false;
    }

    public short getFillPercent() {
        return fillPercent;
    }

    // clamps the value to 0..100
    public void setFillPercent(short value) {
        if (value > 100) {
            this.fillPercent = 100;
            return;
        }
        if (value < 0) {
            this.fillPercent = 0;
            return;
        }
        this.fillPercent = value;
    }

    public final void setMaxValue(short max) {
        maxValue = max;
    }

    public final boolean isFocused() {
        return focused;
    }

    public boolean isSelectable() {
        return false;
    }

    public static void setHandler(CommandMenuController ctrl) {
        handler = ctrl;
    }

    // percent * total / 100, computed in two parts
    public static int scalePercent(int percent, int total) {
        int rest = percent % 100 * total / 100;
        return percent / 100 * total + rest;
    }
}

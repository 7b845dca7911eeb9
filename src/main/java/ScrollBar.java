import javax.microedition.lcdui.Graphics;

/**
 * A vertical scroll indicator: position steps out of range, drawn as a thumb in a track along
 * the right edge.
 */
public final class ScrollBar extends Widget {
    private int range = 0;
    private int position = 0;

    public final void setRange(int range) {
        this.range = range;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final void layout(int viewWidth, int viewHeight) {
        width = 5;
        // The track spans the view height less this bar's own margins.
        height = viewHeight - marginTop - marginBottom;
    }

    protected final void paintContent(Graphics g, int x, int y) {
        g.setColor(0xE6E6E6);
        g.fillRect(x, y, width, height);
        // A range of 0 or less means nothing to scroll: the thumb fills the track.
        int thumb = range > 0 ? Math.max(height / (range + 1), 10) : height;
        // position is clamped to range so the thumb ends at the track bottom. Example: position 4
        // of range 4 gives top 4 * 80 / 4 = 80.
        int top = range > 0 ? Math.min(position, range) * (height - thumb) / range : 0;
        g.setColor(0x00AFF0);
        g.fillRect(x + 1, y + top, width - 2, thumb);
    }
}

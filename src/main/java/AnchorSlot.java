/*
 * Positions one widget inside a given area and paints it there. The position comes from a bit set
 * of anchor flags plus fixed offsets set at construction. paintAnchored applies the edge flags
 * first, and the centring flags then replace the matching axis. A ClippedContainer also gets a
 * clip rectangle of its own size before render.
 */
import javax.microedition.lcdui.Graphics;

public final class AnchorSlot {
    public Widget component;
    public int anchorFlags;
    private int offsetX = 0;
    private int offsetY = 0;
    public boolean visible = false;
    byte kind = 0;
    public byte kindCode = 0;

    public AnchorSlot(Widget widget, byte slotKind, int flags, int x, int y, boolean shown) {
        this.kind = slotKind;
        this.component = widget;
        this.anchorFlags = flags;
        this.offsetX = x;
        this.offsetY = y;
        this.visible = shown;
        // kindCode is 1 for a MenuPanel, 2 for a ClippedContainer, and otherwise stays 0.
        if (widget instanceof MenuPanel) {
            this.kindCode = 1;
        } else if (widget instanceof ClippedContainer) {
            this.kindCode = 2;
        }
    }

    protected final void paintAnchored(Graphics graphics, int areaWidth, int areaHeight) {
        if (!this.visible) {
            return;
        }
        int x = 0;
        int y = 0;
        // Flags: 1 centre x, 2 centre y, 4 left, 8 right, 16 top, 32 bottom
        if ((this.anchorFlags & 4) == 4) {
            x = this.offsetX;
        } else if ((this.anchorFlags & 8) == 8) {
            // When getWidth returns 0, the component stays at x 0.
            x = this.component.getWidth() == 0 ? 0 : areaWidth - this.component.getTotalWidth() - this.offsetX;
        }
        if ((this.anchorFlags & 0x10) == 16) {
            y = this.offsetY;
        } else if ((this.anchorFlags & 0x20) == 32) {
            y = this.component.getTotalHeight() == 0 ? 0 : areaHeight - this.component.getTotalHeight() - this.offsetY;
        }
        // Centring is tested after the edge flags, so with flags 4|1 the x offset is discarded.
        // For example, areaWidth 240 and total width 100 give x 70.
        if ((this.anchorFlags & 1) == 1) {
            x = areaWidth / 2 - this.component.getTotalWidth() / 2;
        }
        if ((this.anchorFlags & 2) == 2) {
            y = areaHeight / 2 - this.component.getTotalHeight() / 2;
        }
        if (this.component instanceof ClippedContainer) {
            graphics.setClip(x, y, this.component.getTotalWidth(), this.component.getTotalHeight());
        }
        this.component.render(graphics, x, y, false);
    }
}

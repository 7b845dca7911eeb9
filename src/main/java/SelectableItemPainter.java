import javax.microedition.lcdui.Graphics;

public final class SelectableItemPainter extends ItemCursor {

    /**
     * Paints only the selection background and sets the text colour: -1 (white) when selected,
     * black otherwise. A null item paints nothing.
     */
    public final void paintItem(Graphics g, int x, int y, ListElement item,
                                boolean selected, int itemIndex) {
        ContactElement element = (ContactElement) item;
        if (element != null) {
            if (selected) {
                GraphicsUtil.drawSelection(g, x, y, getWidth() - 1, getItemWidth() - 1,
                                  11593466, 45040, 1, 45040, Resources.selectionStyle);
                g.setColor(-1);
            } else {
                g.setColor(0);
            }
        }
    }

    public final int getItemWidth() {
        return Resources.fontHeight(Resources.listFont) + 4;
    }
}

import javax.microedition.lcdui.Graphics;

public final class SelectableItemPainter extends ItemCursor {

    /**
     * Paints only the selection background and sets the text colour: -1 (white) when selected,
     * black otherwise. A null item paints nothing.
     */
    public final void paintItem(Graphics g, int x, int y, DataSource item,
                                boolean selected, int itemIndex) {
        ListItem element = (ListItem) item;
        if (element != null) {
            if (selected) {
                ImageDrawer.fillGradient(g, x, y, getWidth() - 1, getItemHeight() - 1,
                                  11593466, 45040, 1, 45040, UiResources.selectionStyle);
                g.setColor(-1);
            } else {
                g.setColor(0);
            }
        }
    }

    public final int getItemHeight() {
        return UiResources.getFontHeight(UiResources.listFont) + 4;
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * Paints HeaderInfo rows (directory search results, suggested names): the login, then the name
 * in grey when there is one.
 */
public final class GroupRenderer extends ItemCursor {

    public final void paintItem(Graphics g, int x, int y, DataSource item, boolean selected, int itemIndex) {
        HeaderInfo header = (HeaderInfo) item;
        if (header == null) {
            return;
        }
        if (selected) {
            ImageDrawer.fillGradient(g, x, y, getWidth() - 1, getItemHeight() - 1,
                    11593466, 45040, 1, 45040, UiResources.selectionStyle);
        }
        g.setFont(UiResources.listFont);
        g.setColor(selected ? 0xFFFFFF : 0);
        // 3 pixels of padding above, matching the 6 that getItemHeight adds.
        int textY = y + 3;
        g.drawString(header.address, x + 4, textY, Graphics.LEFT | Graphics.TOP);
        if (header.name != null && header.name.length() > 0) {
            g.setColor(selected ? 0xFFFFFF : 0x777777);
            // The name starts 4 pixels after the end of the login.
            g.drawString(header.name, x + 8 + UiResources.listFont.stringWidth(header.address), textY, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final int getItemHeight() {
        return UiResources.getFontHeight(UiResources.listFont) + 6;
    }
}

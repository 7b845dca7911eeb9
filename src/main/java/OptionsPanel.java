import javax.microedition.lcdui.Graphics;

/**
 * Paints the rows of the events list: a conversation by its name, an image by its title and a
 * contact request by the requester's login.
 */
public final class OptionsPanel extends ItemCursor {

    public final void paintItem(Graphics g, int x, int y, DataSource item, boolean selected, int itemIndex) {
        if (item == null) {
            return;
        }
        if (selected) {
            ImageDrawer.fillGradient(g, x, y, getWidth() - 1, getItemHeight() - 1,
                    11593466, 45040, 1, 45040, UiResources.selectionStyle);
        }
        String text;
        if (item instanceof Channel) {
            text = ((Channel) item).getName();
        } else if (item instanceof ImageItem) {
            text = ((ImageItem) item).title;
        } else {
            text = ((ActionItem) item).id;
        }
        g.setFont(UiResources.listFont);
        g.setColor(selected ? 0xFFFFFF : 0);
        if (text != null) {
            g.drawString(text, x + 4, y + 3, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final int getItemHeight() {
        return UiResources.getFontHeight(UiResources.listFont) + 6;
    }
}

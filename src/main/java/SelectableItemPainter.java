import javax.microedition.lcdui.Graphics;

public final class SelectableItemPainter extends ItemCursor {

    /**
     * Paints the selection background, the presence icon (the image of the slot) and the login
     * (a phone contact's number): white when selected, black otherwise. A null item paints nothing.
     */
    public final void paintItem(Graphics g, int x, int y, DataSource item,
                                boolean selected, int itemIndex) {
        ListItem contact = (ListItem) item;
        if (contact != null) {
            if (selected) {
                ImageDrawer.fillGradient(g, x, y, getWidth() - 1, getItemHeight() - 1,
                                  11593466, 45040, 1, 45040, UiResources.selectionStyle);
                g.setColor(-1);
            } else {
                g.setColor(0);
            }
            g.drawImage(UiResources.getImage((short) contact.type), x + 2, y + getItemHeight() / 2,
                    Graphics.LEFT | Graphics.VCENTER);
            g.setFont(UiResources.listFont);
            g.drawString(contact.label.length() > 0 ? contact.label : contact.identity.phoneNumber,
                    x + getItemHeight() + 2, y + 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final int getItemHeight() {
        return UiResources.getFontHeight(UiResources.listFont) + 4;
    }
}

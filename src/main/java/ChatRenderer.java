import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the CommandPanel rows of a popup: an optional icon and the text, grey while disabled.
 * In mode 1 (a choice list) a marked row gets a filled circle, the others an empty one.
 */
public final class ChatRenderer extends ItemCursor {

    public final void paintItem(Graphics g, int x, int y, DataSource item, boolean selected, int itemIndex) {
        CommandPanel panel = (CommandPanel) item;
        if (panel == null) {
            return;
        }
        if (selected) {
            ImageDrawer.fillGradient(g, x, y, getWidth() - 1, getItemHeight() - 1,
                    11593466, 45040, 1, 45040, UiResources.selectionStyle);
        }
        // Grey for a disabled row wins over the selected white.
        g.setColor(!panel.enabled ? 0x999999 : selected ? 0xFFFFFF : 0);
        int textX = x + 4;
        int middle = y + getItemHeight() / 2;
        if (mode == 1) {
            if (panel.selected) {
                // An 8-pixel circle centred on the row's middle; the text then moves 12 pixels
                // right.
                g.fillArc(textX, middle - 4, 8, 8, 0, 360);
            } else {
                g.drawArc(textX, middle - 4, 8, 8, 0, 360);
            }
            textX += 12;
        }
        if (panel.iconId != -1) {
            Image icon = UiResources.getImage((short) panel.iconId);
            g.drawImage(icon, textX, middle, Graphics.LEFT | Graphics.VCENTER);
            // The text starts 4 pixels after the icon.
            textX += icon.getWidth() + 4;
        }
        g.setFont(UiResources.listFont);
        // A label set on the panel replaces the string id.
        String text = panel.label != null ? panel.label : UiResources.getString(panel.textId);
        // The text's top sits half a font height above the middle, centring it.
        g.drawString(text, textX, middle - UiResources.getFontHeight(UiResources.listFont) / 2, Graphics.LEFT | Graphics.TOP);
    }

    public final int getItemHeight() {
        // Three pixels of padding above and below the text.
        return UiResources.getFontHeight(UiResources.listFont) + 6;
    }
}

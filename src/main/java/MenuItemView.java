import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A button row: an optional icon, a title and an optional line of text under it, all by id (-1
 * for none). Style 1 centres the title. Fire sends kind 0.
 */
public final class MenuItemView extends Widget {
    private Image icon;
    private short titleId = -1;
    private short textId = -1;
    private byte style = 0;
    private final Element pressAction = new Element(this, 0);

    public final void configure(short iconId, short titleId, short textId, byte style) {
        // Clears earlier state first, then enables the row even if it was disabled before.
        resetState();
        this.icon = iconId == -1 ? null : UiResources.getImage(iconId);
        this.titleId = titleId;
        this.textId = textId;
        this.style = style;
        this.enabled = true;
    }

    public final void layout(int viewWidth, int viewHeight) {
        width = viewWidth - marginLeft - marginRight;
        // Title height plus 8 padding, plus the small line when there is text; an icon taller than
        // that sets the height instead. Fonts of 16 and 12 give 36; a 40-pixel icon gives 48.
        int textHeight = UiResources.getFontHeight(UiResources.labelFont) + 8;
        if (textId != -1) {
            textHeight += UiResources.getFontHeight(UiResources.smallFont);
        }
        height = icon != null && icon.getHeight() + 8 > textHeight ? icon.getHeight() + 8 : textHeight;
    }

    protected final void paintContent(Graphics g, int x, int y) {
        if (isFocused()) {
            g.setColor(0x00AFF0);
            // The fill is width-4 and the outline width-5 because drawRoundRect covers one more
            // pixel than it is given, so both end at x+width-3.
            g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 7, 7);
        }
        g.setColor(0xCCCCCC);
        g.drawRoundRect(x + 2, y + 2, width - 5, height - 5, 7, 7);
        int textX = x + 8;
        if (icon != null) {
            g.drawImage(icon, textX, y + height / 2, Graphics.LEFT | Graphics.VCENTER);
            textX += icon.getWidth() + 6;
        }
        // White on the blue focus fill, black otherwise.
        g.setColor(isFocused() ? 0xFFFFFF : 0);
        g.setFont(UiResources.labelFont);
        if (titleId != -1) {
            if (style == 1) {
                g.drawString(UiResources.getString(titleId), x + width / 2, y + 4, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(UiResources.getString(titleId), textX, y + 4, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (textId != -1) {
            g.setFont(UiResources.smallFont);
            // The small line sits right under the title and starts after the icon, even when style
            // 1 centres the title.
            g.drawString(UiResources.getString(textId), textX, y + 4 + UiResources.getFontHeight(UiResources.labelFont), Graphics.LEFT | Graphics.TOP);
        }
    }

    public final boolean onKey(int keyCode) {
        // Only -20 fires, and the key is consumed. Other keys return false so they pass on.
        if (keyCode == -20) {
            dispatch(pressAction);
            return true;
        }
        return false;
    }

    public final boolean isSelectable() {
        return true;
    }
}

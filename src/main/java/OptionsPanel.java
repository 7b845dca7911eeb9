import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

/**
 * Paints the rows of the events list: a conversation by its name (with the new-message mark when
 * it has new messages), an events entry by its login and a contact request by the requester's
 * login.
 */
public final class OptionsPanel extends ItemCursor {

    public final void paintItem(Graphics g, int x, int y, DataSource item, boolean selected, int itemIndex) {
        // An empty list asks for item 0 and gets null, so nothing is painted.
        if (item == null) {
            return;
        }
        if (selected) {
            // One pixel short in both sizes so the outline stays inside the row.
            ImageDrawer.fillGradient(g, x, y, getWidth() - 1, getItemHeight() - 1,
                    11593466, 45040, 1, 45040, UiResources.selectionStyle);
        }
        String text;
        if (item instanceof Channel) {
            text = ((Channel) item).getName();
            // a chat without a name shows its members less the user, as the conversation's label does
            if (text == null || text.length() == 0) {
                StringBuffer members = new StringBuffer();
                for (Enumeration e = ((Channel) item).getKeys(); e.hasMoreElements();) {
                    String name = (String) e.nextElement();
                    // Only the user's own login is left out; a null login leaves every member in.
                    if (!name.equals(MidletHost.current.editor.controller.getLogin())) {
                        members.append(members.length() > 0 ? ", " : "").append(name);
                    }
                }
                text = members.toString();
            }
        } else if (item instanceof ImageItem) {
            text = ((ImageItem) item).login;
        } else {
            // Anything that is neither a Channel nor an ImageItem must be an ActionItem, or the
            // cast throws.
            text = ((ActionItem) item).login;
        }
        g.setFont(UiResources.listFont);
        g.setColor(selected ? 0xFFFFFF : 0);
        // A null login draws no text, only the selection and the mark.
        if (text != null) {
            g.drawString(text, x + 4, y + 3, Graphics.LEFT | Graphics.TOP);
        }
        // a conversation with new messages gets the new-message mark (image 29) at the right
        if (item instanceof Channel && ((Channel) item).hasUnread()) {
            // Right-aligned 4 pixels in from the edge and centred on the row.
            g.drawImage(UiResources.getImage((short) 29), x + getWidth() - 4, y + getItemHeight() / 2,
                    Graphics.RIGHT | Graphics.VCENTER);
        }
    }

    public final int getItemHeight() {
        return UiResources.getFontHeight(UiResources.listFont) + 6;
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Horizontal picker: optional label lines above, the selected value with
 * left/right arrows below.
 */
public final class OptionItem extends Widget {

    private static final Image focusedImage = UiResources.getImage((short) 43);
    private static final Image unfocusedImage = UiResources.getImage((short) 42);

    private String[] optionTexts;
    private short[] optionTextIds;
    /**
     * Holds the value returned for each option, at the same index as the shown option. Only
     * String[] and byte[] are read back; getSelected returns null for any other type.
     */
    private Object values;
    private int itemHeight = 34;
    private short labelId;
    // 0: keys cycle through the values, 1: fire dispatches fireAction
    private int mode = 0;
    private int selectedIndex;
    private int[] lines;

    private boolean changed = false;

    private final Element fireAction = new Element(this, 0);
    private final Element changeAction = new Element(this, 4);

    /**
     * Clears margins and focus through resetState and selects the first option. Dropping the
     * wrapped label makes the next layout wrap labelId again.
     */
    public final void setOptions(short labelId, short[] options, Object values, int defaultIdx, int mode) {
        resetState();

        this.labelId = labelId;
        this.optionTextIds = options;
        this.optionTexts = null;
        this.selectedIndex = 0;
        this.values = values;
        this.lines = null;
        this.mode = mode;
        this.enabled = true;
    }

    public final void setOptions(short labelId, String[] options, Object values, int defaultIdx, int mode) {
        resetState();

        this.labelId = labelId;
        this.optionTexts = options;
        this.optionTextIds = null;
        this.selectedIndex = 0;
        this.values = values;
        this.lines = null;
        this.mode = mode;
        this.enabled = true;
    }

    public final String getSelectedString() {
        return ((String[]) values)[selectedIndex];
    }

    public final byte getSelectedByte() {
        return ((byte[]) values)[selectedIndex];
    }

    /**
     * Boxes a byte value as a Byte. Returns null when values is neither String[] nor byte[].
     */
    public final Object getSelected() {
        if (values instanceof String[]) {
            return ((String[]) values)[selectedIndex];
        }
        if (values instanceof byte[]) {
            return new Byte(((byte[]) values)[selectedIndex]);
        }
        return null;
    }

    /**
     * The first equal entry wins. If nothing matches, or values holds no strings, the selection
     * and the changed flag stay as they were.
     */
    public final void selectString(String s) {
        if (values instanceof String[]) {
            for (int i = 0; i < ((String[]) values).length; i++) {
                if (((String[]) values)[i].equals(s)) {
                    selectedIndex = i;
                    changed = true;
                    return;
                }
            }
        }
    }

    public final void selectByte(byte b) {
        if (values instanceof byte[]) {
            for (int i = 0; i < ((byte[]) values).length; i++) {
                if (((byte[]) values)[i] == b) {
                    selectedIndex = i;
                    changed = true;
                    return;
                }
            }
        }
    }

    public final void select(Object value) {
        if (value instanceof Byte) {
            selectByte(((Byte) value).byteValue());
        } else if (value instanceof String) {
            selectString((String) value);
        }
    }

    /**
     * Wraps from the last option to the first; with 3 options, index 2 becomes 0.
     */
    private void advance() {
        final int len = optionTextIds != null ? optionTextIds.length : (optionTexts != null ? optionTexts.length : 0);
        if (selectedIndex == len - 1) {
            selectedIndex = 0;
        } else {
            selectedIndex++;
        }

        changed = true;
    }

    /**
     * Keys -4 and -2 step forward and back with wrap-around, but only in mode 0. Returns true
     * whenever the key was consumed.
     */
    public final boolean onKey(int keyCode) {
        if (keyCode == -4 && mode == 0) {
            advance();
            dispatch(changeAction);
            return true;
        } else if (keyCode == -2 && mode == 0) {
            final int len = optionTextIds != null ? optionTextIds.length : (optionTexts != null ? optionTexts.length : 0);
            if (selectedIndex == 0) {
                selectedIndex = len - 1;
            } else {
                selectedIndex--;
            }
            changed = true;
            // Both directions dispatch the same changeAction.
            dispatch(changeAction);
            return true;
        } else if (keyCode == -20) {
            if (mode == 1) {
                dispatch(fireAction);
            } else if (mode == 0) {
                advance();
                dispatch(changeAction);
            }
            return true;
        }
        return false;
    }

    public final void paintContent(Graphics g, int x, int y) {
        final int oX = x;
        final int w = getWidth();
        g.setColor(0);
        g.setFont(UiResources.labelFont);
        if (lines != null) {
            for (int i = 0; i < lines.length; ++i) {
                UiResources.drawLine(g, x, y, Graphics.TOP | Graphics.LEFT, lines, i);
                y += UiResources.getFontHeight(UiResources.labelFont);
            }
            // The value box is indented 6 px under a label.
            x += 6;
        }
        if (isFocused()) {
            g.setColor(0xffffff);
            // w - x + oX is the width left after the indent: with w 200 and a label, it is 194.
            g.fillRoundRect(x + 4, y + 4, w - x + oX - 8, itemHeight - 8, 7, 7);
        }
        if (isFocused()) {
            ImageDrawer.drawFrame(g, focusedImage, x, y, w - x + oX, itemHeight);
        } else {
            ImageDrawer.drawFrame(g, unfocusedImage, x + 3, y + 3, w - x + oX - 6, itemHeight - 6);
        }
        g.setColor(0);
        g.setFont(UiResources.valueFont);
        if (isFocused() && mode == 0) {
            final int middleY = y + (itemHeight / 2);
            final int leftX = x + 8;
            g.fillTriangle(leftX, middleY, leftX + 6, middleY - 6, leftX + 6, middleY + 6);
            final int rightX = w - 4;
            g.fillTriangle(rightX, middleY, rightX - 6, middleY - 6, rightX - 6, middleY + 6);
        }
        final int valueX = ((w - x + oX) / 2) + 4 + 6;
        final int valueY = y + ((itemHeight / 2) - (UiResources.getFontHeight(UiResources.valueFont) / 2));
        // Keeps 14 px of frame padding, plus 20 px for the arrows when they are drawn. With w 200,
        // no label, focused in mode 0: 200 - 14 - 20 = 166.
        final int maxWidth = w - x + oX - 14 - (isFocused() ? mode == 0 ? 20 : 0 : 0);
        if (optionTextIds != null) {
            TextRenderer.drawText(UiResources.getString(optionTextIds[selectedIndex]), g, valueX, valueY, Graphics.HCENTER | Graphics.TOP, UiResources.valueFont, maxWidth);
        } else if (optionTexts != null) {
            TextRenderer.drawText(optionTexts[selectedIndex], g, valueX, valueY, Graphics.HCENTER | Graphics.TOP, UiResources.valueFont, maxWidth);
        }

        // A paint counts as consuming the pending change.
        changed = false;
    }

    public final void layout(int viewWidth, int viewHeight) {
        width = viewWidth - marginLeft - marginRight;
        height = 0;

        // Grows the box so one label-font line plus 2 px fits inside its 8 px inset; with a 30 px
        // font, itemHeight becomes 40. It never shrinks back.
        if (UiResources.getFontHeight(UiResources.labelFont) + 2 > itemHeight - 8) {
            itemHeight = UiResources.getFontHeight(UiResources.labelFont) + 2 + 8;
        }

        // The label is wrapped once per setOptions call, and never when labelId is -1.
        if (lines == null && labelId != -1) {
            lines = UiResources.wrapText(labelId, width, UiResources.labelFont, false);
        }
        if (lines != null) {
            height += lines.length * UiResources.getFontHeight(UiResources.labelFont);
        }
        height += itemHeight;
        height++;
    }

    public final boolean isSelectable() {
        return true;
    }

    /**
     * Reports each change once and then clears it.
     */
    public final boolean consumeChanged() {
        if (changed) {
            changed = false;
            return true;
        }
        return false;
    }
}

/*
 * Lays out and paints a detail panel: a header with an icon image, a pointer arrow and a rounded
 * box of wrapped label text, then either five label and value rows (layoutMode 1) or a framed
 * block of wrapped statusText (layoutMode 2). layout measures everything from the current field
 * values and the given width, storing wrap offsets, row pitch, the column decision and the total
 * height. paintContent only reads those results and draws, so any change to the text fields or
 * layoutMode needs a new layout call before the next paint. isEnabled is true only while the
 * inherited item count is above zero.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * layout() must run before paintContent(). It sets iconImage, lineBreaks, statusBreaks, width,
 * height and lineHeight, which painting reads.
 */
public final class InfoPanel extends Widget {

    /**
     * Selects the body: 1 paints the five rows, 2 paints the statusText frame, and any other value
     * leaves only the header, with a height of icon height plus 20.
     */
    public int layoutMode = 1;
    /**
     * Chosen in layout from title; when title is null the image from the previous layout is kept.
     */
    private Image iconImage = null;
    /**
     * Filled by getArrowImage on first use; read it through that method, since the field stays
     * null until then.
     */
    private Image arrowImage;

    public String title = "";
    /**
     * A text resource id, drawn and measured through UiResources as the second value row, not a
     * literal string.
     */
    public short statusTextId = 0;
    public String countText = "";
    /**
     * Private so every assignment goes through setMemberNumber and its normalize step.
     */
    private String memberNumber = "";
    public String city = "";
    public String label = "";
    public String statusText = "";

    /**
     * Wrap offsets of label at the header box width; each index passed to TextRenderer.drawLine is
     * one wrapped line.
     */
    private int[] lineBreaks = null;
    /**
     * Wrap offsets of statusText for layoutMode 2; an empty array when statusText is null, so the
     * frame still gets one line of height.
     */
    private int[] statusBreaks = null;
    /**
     * Widest of the five label texts (ids 160 to 164) in labelFont; valueWidth below is the widest
     * of the five values in valueFont. Both are rebuilt from zero on each mode 1 layout.
     */
    private int labelWidth = 0;
    private int valueWidth = 0;
    /**
     * True when values fit to the right of the label column on the same row; false stacks each
     * label above its value.
     */
    private boolean compact = false;
    /**
     * Row pitch: the taller of valueFont and labelFont plus 2, doubled by layout when not compact.
     */
    private int lineHeight = 0;

    public final boolean isEnabled() {
        return getItemCount() > 0;
    }

    public final void paintContent(Graphics g, int x, int y) {
        g.setFont(UiResources.defaultFont);
        // Two pixels of top padding; every y below is measured from here.
        int top = y + 2;

        g.setColor(13948116);
        g.drawImage(iconImage, x + 2 + 1, top, Graphics.TOP | Graphics.LEFT);
        // The box starts 5 pixels left of the arrow's right edge and ends 3 pixels before width.
        // Example with x 0, an icon 40 wide and an arrow 8 wide: left edge at 46, box width width
        // minus 49, height the icon height minus 1.
        g.drawRoundRect(x + 2 + 1 + iconImage.getWidth()
                                   + getArrowImage().getWidth() - 5, top,
                                  width
                                  - (x + 2 + 1 + iconImage.getWidth()
                                     + getArrowImage().getWidth() - 5) - 2
                                  - 1, iconImage.getHeight() - 1,
                                  5, 5);
        // The arrow begins right after the icon and is vertically centred on it.
        g.drawImage(getArrowImage(), x + 2 + 1 + iconImage.getWidth(), top
                                                + iconImage.getHeight() / 2,
                                    Graphics.LEFT | Graphics.VCENTER);

        g.setColor(0);
        g.setFont(UiResources.smallFont);
        if (label != null) {
            // How many small-font lines fit inside the box after 8 pixels of inner padding.
            // Example: an icon 48 high and a font 13 high give (48 - 1 - 8) / 13 = 3.
            int visibleLines = (iconImage.getHeight() - 1 - 8)
                                     / UiResources.getFontHeight(UiResources.smallFont);
            int textY = top + 4;
            for (int lineIndex = 0; lineIndex < lineBreaks.length; lineIndex++) {
                if (lineIndex < visibleLines - 1 ||
                        visibleLines == lineBreaks.length) {
                    // Text x is x + icon width + arrow width + 7, 9 pixels inside the box's left
                    // edge. The truncation width in the else branch equals layout's wrap width
                    // when x is 0, so the clipped line fits the same column.
                    TextRenderer.drawLine(label, g, x + 2 + 1 + iconImage.getWidth()
                               + getArrowImage().getWidth() + 4, textY, Graphics.TOP | Graphics.LEFT, lineBreaks,
                              lineIndex);
                } else {
                    // last visible line: drawn clipped to the box, remaining lines are skipped
                    TextRenderer.drawLineTruncated(label, g, x + 2 + 1 + iconImage.getWidth()
                               + getArrowImage().getWidth() + 4, textY, Graphics.TOP | Graphics.LEFT, lineBreaks,
                              lineIndex, UiResources.smallFont,
                              width - (x + 2 + 1 + iconImage.getWidth()
                                       + getArrowImage().getWidth() + 4) - 2
                              - 1 - 4);
                    break;
                }
                // Advances by the small font height only, with no extra leading, matching the
                // visibleLines division.
                textY += UiResources.getFontHeight(UiResources.smallFont);
            }
        }

        // Body rows start 15 pixels below the header image.
        int sectionY = top + iconImage.getHeight() + 15;
        Font font = UiResources.labelFont;
        // Labels are anchored TOP|RIGHT, so they end at columnX.
        int anchor = Graphics.TOP | Graphics.RIGHT;
        if (layoutMode == 1) {
            int columnX;
            // Column edge: the wider of icon width and labelWidth, 3 pixels from x; layout applies
            // the same rule when deciding compact.
            if (iconImage.getWidth() >= labelWidth) {
                columnX = x + 2 + 1 + iconImage.getWidth();
            } else {
                columnX = x + 2 + 1 + labelWidth;
            }
            // In compact mode labels are right-aligned, so their limit is the room to their left,
            // columnX.
            int limit = columnX;
            // Stacked mode: labels start at x 2, left-aligned, and may use the full width minus 2.
            if (!compact) {
                limit = width - 2;
                columnX = 2;
                anchor = Graphics.TOP | Graphics.LEFT;
            }
            g.setFont(font);
            // Label texts are resources 160 to 164, one per row, at multiples of lineHeight.
            UiResources.drawText((short) 160, g, columnX, sectionY, anchor, font, limit);
            UiResources.drawText((short) 161, g, columnX, sectionY + lineHeight, anchor, font, limit);
            UiResources.drawText((short) 162, g, columnX, sectionY + 2 * lineHeight, anchor, font, limit);
            UiResources.drawText((short) 163, g, columnX, sectionY + 3 * lineHeight, anchor, font, limit);
            UiResources.drawText((short) 164, g, columnX, sectionY + 4 * lineHeight, anchor, font, limit);
            g.setFont(UiResources.valueFont);
            // Compact values start 2 pixels right of the label column and get the rest of the
            // width minus 2.
            columnX += 2;
            font = UiResources.valueFont;
            limit = width - columnX - 2;
            // Stacked mode moves values to x 5 and half a row down, under their label; because
            // layout doubled lineHeight, half of it is the original pitch. Example: pitch 16
            // doubled to 32 puts labels at sectionY + 32k and values at sectionY + 16 + 32k.
            if (!compact) {
                limit = width - 5;
                columnX = 5;
                sectionY += lineHeight / 2;
            }
            // Row order matches labels 160 to 164: title, status text id, count, member number,
            // city.
            TextRenderer.drawText(title, g, columnX, sectionY, Graphics.TOP | Graphics.LEFT, font, limit);
            UiResources.drawText(statusTextId, g, columnX, sectionY + lineHeight, Graphics.TOP | Graphics.LEFT, font, limit);
            TextRenderer.drawText(countText, g, columnX, sectionY + 2 * lineHeight, Graphics.TOP | Graphics.LEFT, font, limit);
            TextRenderer.drawText(memberNumber, g, columnX, sectionY + 3 * lineHeight, Graphics.TOP | Graphics.LEFT, font, limit);
            TextRenderer.drawText(city, g, columnX, sectionY + 4 * lineHeight, Graphics.TOP | Graphics.LEFT, font, limit);
        } else if (layoutMode == 2) {
            g.setColor(13948116);
            // The frame starts at x + 3 and always ends at width - 3; it is one small-font line
            // taller than the wrapped text.
            g.drawRoundRect(x + 2 + 1, sectionY, width - (x + 6),
                                      (statusBreaks.length + 1) * UiResources.getFontHeight(UiResources.smallFont),
                                      5, 5);
            g.setColor(0);
            if (statusText != null) {
                // Lines start 4 pixels inside the frame top and 4 pixels in from its left side.
                int itemY = sectionY + 4;
                for (int itemIndex = 0; itemIndex < statusBreaks.length; itemIndex++) {
                    TextRenderer.drawLine(statusText, g, x + 2 + 1 + 4, itemY, Graphics.TOP | Graphics.LEFT, statusBreaks, itemIndex);
                    itemY += UiResources.getFontHeight(UiResources.smallFont);
                }
            }
        }
    }

    /**
     * Loads image 45 once and reuses it; layout and paint both call this, so they see the same
     * arrow width.
     */
    private Image getArrowImage() {
        if (arrowImage == null)
            arrowImage = UiResources.getImage((short) 45);
        return arrowImage;
    }

    public final void layout(int maxWidth, int maxHeight) {
        // A title equal to the literal echo123 chooses image 68; any other non-null title chooses
        // image 44.
        if (title != null) {
            if (title.equals("echo123")) {
                iconImage = UiResources.getImage((short) 68);
            } else {
                iconImage = UiResources.getImage((short) 44);
            }
        }
        // Content width excludes both margins; every later measurement uses it.
        width = maxWidth - marginLeft - marginRight;
        // Wrap width is the space right of the icon and arrow minus 14 pixels of padding and
        // border, passed as both width arguments. Example: width 176, icon 40, arrow 8 gives 114.
        if (label != null)
            lineBreaks = TextRenderer.wrap(label, width - (3 + iconImage.getWidth()
                                              + getArrowImage().getWidth() + 4) - 2 - 1 - 4,
                                             width
                                             - (3 + iconImage.getWidth() + getArrowImage().getWidth() + 4)
                                             - 2 - 1 - 4, UiResources.smallFont);

        // Labels and values share one row pitch, the taller font. Example: value font 14, label
        // font 12 gives 14, then 16 after the next step.
        if ((lineHeight = UiResources.getFontHeight(UiResources.valueFont)) < UiResources.getFontHeight(UiResources.labelFont))
            lineHeight = UiResources.getFontHeight(UiResources.labelFont);

        lineHeight += 2;
        // Base height covers the header image plus 20 pixels.
        height = iconImage.getHeight() + 20;
        if (layoutMode == 1) {
            height += 5 * lineHeight;
            // Reset before taking maxima so wider texts from a previous layout do not carry over.
            labelWidth = 0;
            valueWidth = 0;
            labelWidth = Math.max(UiResources.textWidth((short) 160, UiResources.labelFont), labelWidth);
            labelWidth = Math.max(UiResources.textWidth((short) 161, UiResources.labelFont), labelWidth);
            labelWidth = Math.max(UiResources.textWidth((short) 162, UiResources.labelFont), labelWidth);
            labelWidth = Math.max(UiResources.textWidth((short) 163, UiResources.labelFont), labelWidth);
            labelWidth = Math.max(UiResources.textWidth((short) 164, UiResources.labelFont), labelWidth);
            valueWidth = Math.max(UiResources.valueFont.stringWidth(title), valueWidth);
            valueWidth = Math.max(UiResources.textWidth(statusTextId, UiResources.valueFont), valueWidth);
            valueWidth = Math.max(UiResources.valueFont.stringWidth(countText), valueWidth);
            valueWidth = Math.max(UiResources.valueFont.stringWidth(memberNumber), valueWidth);
            valueWidth = Math.max(UiResources.valueFont.stringWidth(city), valueWidth);
            int labelColumn;
            // Same column rule as paintContent, with x taken as 0.
            if (iconImage.getWidth() >= labelWidth) {
                labelColumn = 3 + iconImage.getWidth();
            } else {
                labelColumn = 3 + labelWidth;
            }
            // Compact only if the widest value fits right of the label column after marginLeft and
            // 4 more pixels are removed. Example: width 176, marginLeft 2, labelColumn 60 leaves
            // 110, so a 100-pixel value is compact and a 110-pixel one is not.
            if (valueWidth < width - marginLeft - labelColumn - 2 - 2) {
                compact = true;
            } else {
                // Stacked rows need twice the space: height gains five more rows and the pitch
                // doubles, which paintContent splits into a label line and a value line.
                height += 5 * lineHeight;
                lineHeight <<= 1;
                compact = false;
            }
        } else if (layoutMode == 2) {
            // Wrap width leaves 12 pixels for the frame and its padding.
            if (statusText != null)
                statusBreaks = TextRenderer.wrap(statusText, width - 12, width - 12, UiResources.smallFont);
            else
                statusBreaks = new int[0];
            // Height grows by the same frame height paintContent draws, plus 8 pixels in total.
            height += (statusBreaks.length + 1) * UiResources.getFontHeight(UiResources.smallFont) + 4;
            height += 4;
        }
    }

    public final void setMemberNumber(String s) {
        // Stores the normalized form; the next layout measures that value.
        memberNumber = TextRenderer.normalize(s);
    }
}

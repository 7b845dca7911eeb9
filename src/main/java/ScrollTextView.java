import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrapped text, scrolled a line at a time, under an optional icon and over an optional progress
 * bar. A line holding "http://" or "www." is a link; up and down move the focus between the
 * visible links before they scroll, fire sends kind 0 and a focus change kind 4.
 */
public final class ScrollTextView extends Widget {
    public String text;
    public Font font;
    public int lineHeight;
    public boolean laidOut;
    public ScrollBar scrollBar;
    public int firstLine;
    public int lineCount;
    public boolean showProgress;
    public int scrollY;
    /**
     * 0 to 100, drawn only while showProgress is set.
     */
    public int progress;
    /**
     * The focused link's line, or -1. configure sets it to the line from which the first link is
     * focused once the text is wrapped.
     */
    public int selectedLine;
    /**
     * The line painted highlighted, or -1.
     */
    public int highlightLine;
    public Image topIcon;
    public int iconSpace;
    private String[] lines = new String[0];
    /**
     * Set by finish and prepareLines, cleared by consumeChanged, so a change is reported once.
     */
    private boolean changed;
    private final Element openAction = new Element(this, 0);
    private final Element focusAction = new Element(this, 4);

    /**
     * Resets every view field. selectedLine is kept raw until prepareLines turns it into a link
     * line. The wrapped lines stay as they were until then.
     */
    public final void configure(short textId, Font font, int selectedLine) {
        this.text = UiResources.getString(textId);
        this.font = font;
        this.lineHeight = UiResources.getFontHeight(font);
        this.laidOut = false;
        this.scrollBar = null;
        this.firstLine = 0;
        this.lineCount = 0;
        this.showProgress = false;
        this.scrollY = 0;
        this.progress = 0;
        this.selectedLine = selectedLine;
        this.highlightLine = -1;
        this.topIcon = null;
        this.iconSpace = 0;
    }

    /**
     * Ends a configuration: the next layout or prepareLines wraps the text again from the top.
     */
    public final void finish() {
        laidOut = false;
        firstLine = 0;
        scrollY = 0;
        changed = true;
    }

    /**
     * Wraps the text to the width of the last layout and finds the first link to focus. Does
     * nothing before a layout.
     */
    public final synchronized void prepareLines() {
        if (width <= 0 || font == null) {
            return;
        }
        // Leaves 6 pixels for the 5-pixel scroll bar plus a gap.
        int avail = width - (scrollBar != null ? 6 : 0);
        Vector wrapped = new Vector();
        if (text != null) {
            int start = 0;
            // Uses <= rather than < so that a text ending in '\n' yields a final empty paragraph.
            // An empty text yields one empty line.
            while (start <= text.length()) {
                int end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                wrapParagraph(text.substring(start, end), avail, wrapped);
                start = end + 1;
            }
        }
        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        lineCount = lines.length;
        if (selectedLine >= 0) {
            // Starts one line above, so selectedLine itself counts. The result is -1 when no link
            // is at or below it.
            selectedLine = nextLink(selectedLine - 1, 1);
        }
        // Holds until the next paint, which sets it only when the line is on screen.
        highlightLine = selectedLine;
        laidOut = true;
        changed = true;
    }

    private void wrapParagraph(String paragraph, int avail, Vector out) {
        String line = "";
        int pos = 0;
        while (pos < paragraph.length()) {
            int space = paragraph.indexOf(' ', pos);
            // A word keeps its trailing space, and pos moves past it.
            String word = space == -1 ? paragraph.substring(pos) : paragraph.substring(pos, space + 1);
            pos = space == -1 ? paragraph.length() : space + 1;
            // The width is measured with the word trimmed, so a trailing space never forces a
            // break. A word wider than avail still goes on an empty line: it is never cut.
            if (line.length() > 0 && font.stringWidth(line + word.trim()) > avail) {
                out.addElement(line);
                line = "";
            }
            line += word;
        }
        out.addElement(line);
    }

    private boolean isLink(int line) {
        return lines[line].indexOf("http://") != -1 || lines[line].indexOf("www.") != -1;
    }

    // the first link line after from in the given direction (1 down, -1 up), or -1
    private int nextLink(int from, int step) {
        for (int i = from + step; i >= 0 && i < lines.length; i += step) {
            if (isLink(i)) {
                return i;
            }
        }
        return -1;
    }

    private int visibleLines() {
        // The progress bar takes 8 pixels. A view shorter than icon plus bar gives zero or fewer
        // rows, and paint then draws no text.
        return lineHeight <= 0 ? 0 : (height - iconSpace - (showProgress ? 8 : 0)) / lineHeight;
    }

    public final String getFocusedText() {
        if (selectedLine < 0 || selectedLine >= lines.length) {
            return null;
        }
        String line = lines[selectedLine];
        int start = line.indexOf("http://");
        if (start == -1) {
            start = line.indexOf("www.");
        }
        // The link runs to the next space or to the end of the line.
        int end = line.indexOf(' ', start);
        return end == -1 ? line.substring(start) : line.substring(start, end);
    }

    public final void layout(int viewWidth, int viewHeight) {
        int oldWidth = width;
        width = viewWidth - marginLeft - marginRight;
        if (scrollBar != null) {
            scrollBar.layout(width, viewHeight - marginTop - marginBottom);
        }
        // Rewraps only after a reset or when the width changed, because wrapping measures every
        // word.
        if (!laidOut || oldWidth != width) {
            prepareLines();
        }
        // A fill percentage takes the whole view height. Otherwise the height fits the text, icon
        // and bar.
        if (getFillPercent() > 0) {
            height = viewHeight - marginTop - marginBottom;
        } else {
            height = iconSpace + lineCount * lineHeight + (showProgress ? 8 : 0);
        }
    }

    protected final synchronized void paintContent(Graphics g, int x, int y) {
        if (topIcon != null) {
            g.drawImage(topIcon, x + width / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
        g.setFont(font);
        int rows = visibleLines();
        int lineY = y + iconSpace;
        // Reset on every paint. It is set again only when the selected line is among the drawn
        // rows.
        highlightLine = -1;
        for (int i = firstLine; i < lines.length && i < firstLine + rows; i++) {
            if (i == selectedLine) {
                g.setColor(0x00AFF0);
                g.fillRect(x, lineY, width, lineHeight);
                g.setColor(0xFFFFFF);
                highlightLine = i;
            } else {
                g.setColor(isLink(i) ? 0x0000CC : 0);
            }
            g.drawString(lines[i], x, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += lineHeight;
        }
        if (showProgress) {
            g.setColor(0xCCCCCC);
            g.drawRect(x, lineY + 2, width - 1, 5);
            g.setColor(0x00AFF0);
            g.fillRect(x + 1, lineY + 3, (width - 2) * progress / 100, 4);
        }
        // The bar shows only when lines overflow. Its range is the number of hidden lines: 10
        // lines over 4 rows give 6.
        if (scrollBar != null && lines.length > rows) {
            scrollBar.setRange(lines.length - rows);
            scrollBar.setPosition(firstLine);
            // The bar is drawn inside width, in the 6 pixels that prepareLines left free.
            scrollBar.render(g, x + width - scrollBar.getTotalWidth(), y + iconSpace, false);
        }
    }

    /**
     * Moves the focus to the next visible link in the direction, or else scrolls one line. A
     * focused link that scrolls out of view loses the focus. Returns false at the end.
     */
    public final synchronized boolean scroll(int direction, boolean skip) {
        int step = direction == Canvas.UP ? -1 : direction == Canvas.DOWN ? 1 : 0;
        if (step == 0) {
            return false;
        }
        int rows = visibleLines();
        // With nothing focused, the search starts just outside the window, at firstLine - 1 going
        // down or firstLine + rows going up. This finds the first visible link in that direction.
        int link = nextLink(selectedLine == -1 ? (step > 0 ? firstLine - 1 : firstLine + rows) : selectedLine, step);
        // A link beyond the window is not focused. The view scrolls one line toward it instead.
        if (link != -1 && link >= firstLine && link < firstLine + rows) {
            selectedLine = link;
            dispatch(focusAction);
            return true;
        }
        if (step < 0 ? firstLine == 0 : firstLine + rows >= lines.length) {
            return false;
        }
        firstLine += step;
        // Keeps scrollY in pixels in step with firstLine.
        scrollY = -firstLine * lineHeight;
        // A focus that scrolled out is dropped and reported as a focus change to -1.
        if (selectedLine != -1 && (selectedLine < firstLine || selectedLine >= firstLine + rows)) {
            selectedLine = -1;
            dispatch(focusAction);
        }
        return true;
    }

    public final boolean onKey(int keyCode) {
        // Only acts while a link is focused. Otherwise the key is left to the caller.
        if (keyCode == -20 && selectedLine != -1) {
            dispatch(openAction);
            return true;
        }
        return false;
    }

    public final boolean isEnabled() {
        return true;
    }

    public final boolean consumeChanged() {
        if (changed) {
            changed = false;
            return true;
        }
        return false;
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A widget that displays a list of messages, possibly taller than the widget
 * itself, with an optional vertical scroll bar.
 */
public final class TimelineCanvas extends Widget {

    /**
     * The <code>Channel</code> object providing the displayed messages.
     */
    private Channel source;

    /**
     * Index of the first displayed row. A value of -1 means no rows are
     * displayed.
     */
    private int firstRow = -1;

    /**
     * Total vertical height of all rows in pixels.
     */
    private int totalHeight = 0;

    /**
     * Vertical offset in pixels of the first displayed row; zero or negative.
     */
    private int firstRowOffset = 0;

    /**
     * Vertical scroll offset of the content in pixels; zero or negative.
     */
    private int scrollOffset = 0;

    /**
     * Alternating background colors for consecutive rows.
     */
    private static int rowColors[] = new int[] { 0xb5d5ff, 0xe1e1e1, 0xdaeaff };

    /**
     * The <code>ScrollBar</code> object associated with this widget.
     */
    private ScrollBar scrollBar;

    /**
     * The width of normal items, may be smaller than the overall widget width
     * if the vertical scroll bar is present.
     */
    private int rowWidth;

    /**
     * Whether or not vertical scroll bar is needed.
     */
    private boolean scrolled;

    /**
     * Whether the layout pass has been cancelled.
     */
    private boolean stopped;

    /**
     * Monitor to let the layout pass wait until the size is known.
     */
    private Boolean lock = new Boolean(true);

    /**
     * Whether a layout pass is in progress.
     */
    private boolean busy;

    /**
     * Sets up this widget with the messages of the given
     * <code>Channel</code> instance.
     * 
     * @param channel
     *            a <code>Channel</code> instance containing the messages to
     *            be browsed
     * @param scrollBar
     *            reference to the scroll bar in the parent screen
     */
    public synchronized void attach(Channel channel, ScrollBar scrollBar) {
        stopped = false;
        // firstRow -1 and width -1 mark the widget as not laid out: paintContent draws no rows,
        // and the next relayout waits for layout.
        firstRow = -1;
        totalHeight = 0;
        firstRowOffset = 0;
        scrollOffset = 0;
        scrolled = false;
        this.source = channel;
        this.source.setTimeline(this);
        this.scrollBar = scrollBar;
        width = -1;
    }

    /**
     * Notifies this widget of its size. Used to let a waiting layout pass
     * start.
     * 
     * @param width the total width including margins, in pixels
     * @param height the total height including margins, in pixels
     */
    public void layout(int width, int height) {
        // Synchronizes on lock, not on this widget. relayout holds the widget monitor while it
        // waits, so needing that monitor here would keep the waiting pass from resuming.
        synchronized (lock) {
            this.width = width - marginLeft - marginRight;
            this.height = height - marginTop - marginBottom;

            if (scrollBar != null)
                scrollBar.layout(this.width, this.height);

            // rowWidth starts again from the full width on every call; the scroll bar's width is
            // taken off only once scrolled is set.
            rowWidth = this.width;
            if (scrolled && scrollBar != null) {
                rowWidth -= scrollBar.getTotalWidth();
            }
            lock.notify();
        }
    }

    /**
     * Measures all rows and positions them, waiting until the size is known.
     * 
     * @return whether the layout pass was cancelled
     */
    public synchronized boolean relayout() {
        // paintContent draws no rows until busy is cleared at the end of the pass.
        busy = true;

        synchronized (lock) {
            // The check and the wait share the monitor that layout takes to set width and notify,
            // so a notify cannot fall between them. attach sets width to -1 to make the next pass
            // wait.
            if (width == -1) {
                try {
                    lock.wait();
                } catch (Exception ex) {
                }
            }
        }

        // prepare row heights
        source.prepare();
        Message prev = null;
        for (int i = 0; (i < source.size()) && !stopped; i++) {
            Message msg = source.getMessage(i);
            int rowHeight = measureRow(msg, prev);
            totalHeight += rowHeight;
            prev = msg;
            // Any measured row makes the list drawable from the top; with no rows firstRow stays
            // -1.
            firstRow = 0;

            // Measuring stops at the first row that overflows. If none does, totalHeight is the
            // full height and no scroll bar is used.
            if (totalHeight > height) {
                // we have a scroll
                scrolled = true;
                break;
            }
        }

        // determine content width, take scroll bar into consideration
        if (scrolled) {
            // The scroll bar now takes room from the rows, so every row is measured again at the
            // narrower width. Wrapped text can grow by whole lines, which is why the first pass's
            // total is discarded.
            if (scrollBar != null)
                rowWidth -= scrollBar.getTotalWidth();

            // recalculate rows
            totalHeight = 0;
            prev = null;
            for (int i = 0; (i < source.size()) && !stopped; i++) {
                try {
                    // Yields briefly on each row of this full pass so other threads keep running
                    // while many rows are measured.
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                }

                Message msg = source.getMessage(i);
                int rowHeight = measureRow(msg, prev);
                totalHeight += rowHeight;
                prev = msg;
            }

            // determine first visible item and calculte heights
            int currentY = 0;
            // Walks up from the last row until the rows below fill the height, anchoring the view
            // at the bottom. Example: a height of 100 and last rows of 40, 30 and 50 pixels reach
            // 120 on the third, so that row is first with firstRowOffset -20.
            for (int i = (source.size() - 1); i >= 0; i--) {
                Message msg = source.getMessage(i);
                currentY += msg.height;
                if (currentY >= height) {
                    firstRow = i;
                    firstRowOffset = height - currentY;
                    break;
                }
            }

            // Scrolls to the bottom; 300 pixels of rows in a 100 pixel height give -200.
            scrollOffset = height - totalHeight;
        }

        updateScrollBar();
        source.finishUpdate();

        // Recorded only after the pass, so measureRow remeasures every row while the renderer or
        // mode differs, and skips unchanged rows afterwards.
        source.renderer = TextRenderer.currentRenderer;
        source.layoutMode = TextRenderer.currentLayoutMode;

        busy = false;

        return stopped;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Marks a layout pass as in progress; the argument is not used.
     */
    public void setBusy(boolean busy) {
        this.busy = true;
    }

    /**
     * Notifies the layout pass to exit.
     */
    public void cancel() {
        stopped = true;
    }

    /**
     * Scrolls the rows by up to 20 pixels.
     * 
     * @param direction
     *            1 to scroll up, 6 to scroll down
     * @param force
     *            whether to scroll even if the last scroll was too recent
     * @return whether the rows have been scrolled
     */
    public synchronized boolean scroll(int direction, boolean force) {
        // Times are in milliseconds. Each ignored event shortens the delay by 10 while it is above
        // 10, so a held key scrolls faster.
        if (!force && (System.currentTimeMillis() - lastScrollTime < scrollDelay)) {
            // ignore scroll events if they are too rapid after last scroll
            if (scrollDelay > 10)
                scrollDelay -= 10;
            return false;
        }

        lastScrollTime = System.currentTimeMillis();

        // Every path after prepare calls finishUpdate before returning.
        source.prepare();

        if (totalHeight > height) // do something only if display is filled
        {
            if ((direction == Canvas.UP) && (scrollOffset < 0)) // going up
            {
                int amount = 20;
                while (amount > 0) {
                    // The partly hidden first row still covers the step, so only the offsets move.
                    if ((firstRowOffset + amount) <= 0) {
                        firstRowOffset += amount;
                        scrollOffset += amount;

                        amount = 0;
                    } else {
                        // At the top row the view snaps to zero instead of scrolling past the
                        // content.
                        if (firstRow == 0) {
                            amount = 0;
                            scrollOffset = 0;
                            firstRowOffset = 0;
                        } else {
                            // we are on a different row now
                            firstRow--;
                            // firstRowOffset is zero or negative, so this spends the hidden part of
                            // the current first row, and the previous row then starts fully hidden
                            // above. Example: a remainder of -5 and a 30 pixel previous row spend
                            // 5, then leave firstRowOffset at -15 for the remaining 15.
                            amount += firstRowOffset;
                            scrollOffset -= firstRowOffset;

                            Message item = source.getMessage(firstRow);
                            firstRowOffset = -item.height;
                        }
                    }
                }

                source.finishUpdate();
                updateScrollBar();

                // we have scrolled
                return true;
            } else if ((direction == Canvas.DOWN) && ((totalHeight + scrollOffset) > height)) {
                // going down
                int amount = totalHeight + scrollOffset - height;

                // The step is the distance still below the bottom edge, capped at 20, so the loop
                // never moves past the last row. Example: 300 total, height 100 and offset -190
                // leave 10.
                if (amount > 20)
                    amount = 20;

                while (amount > 0) {
                    // move vertically down
                    Message item = source.getMessage(firstRow);
                    // item.height + firstRowOffset is the visible part of the first row. When the
                    // step equals it exactly, the next row becomes first, so firstRowOffset stays
                    // above -item.height.
                    if ((item.height + firstRowOffset) > amount) {
                        firstRowOffset -= amount;
                        scrollOffset -= amount;

                        amount = 0;
                    } else {
                        amount -= (item.height + firstRowOffset);
                        scrollOffset -= (item.height + firstRowOffset);

                        firstRowOffset = 0;
                        firstRow++;
                    }
                }

                source.finishUpdate();
                updateScrollBar();

                // we have scrolled
                return true;
            }
        }

        source.finishUpdate();

        // no change
        return false;
    }

    protected void paintContent(Graphics g, int rowX, int rowY) {
        // paint message content
        if ((firstRow != -1) && !busy) {
            synchronized (this) {
                // Top of the first row, above rowY when that row is partly scrolled off.
                int rowTop = rowY + firstRowOffset;
                g.setFont(UiResources.font);
                for (int i = firstRow; i < source.size(); i++) {
                    Message item = source.getMessage(i);

                    short kind = item.category;
                    if ((kind == 3) || (kind == 7)) {
                        // paint item in its row color
                        g.setColor(rowColors[item.colorIndex]);
                        // Selected rows continue the row above (same sender and category), so they
                        // get a separator line instead of a header background and show no title.
                        if (!item.selected) // paint a soft highlight
                        {
                            g.fillRoundRect(rowX, rowTop, item.width - 1,
                                    UiResources.getFontHeight(UiResources.font) - 1, 7, 7);
                        } else {
                            // paint a stronger seperator
                            g.drawLine(rowX, rowTop + UiResources.getFontHeight(UiResources.font) / 2,
                                    rowX + rowWidth, rowTop + UiResources.getFontHeight(UiResources.font) / 2);

                            if (item.rightText != null) // paint a harder
                            // highlight
                            {
                                g.fillRoundRect(rowX + rowWidth - UiResources.font.stringWidth(item.rightText) - 2,
                                        rowTop, UiResources.font.stringWidth(item.rightText) + 1, UiResources
                                                .getFontHeight(UiResources.font) - 1, 7, 7);
                            }
                        }

                        // paint the title left of the right text
                        g.setColor(0x000000);
                        if (!item.selected && (item.getTitle() != null) && (item.rightText != null)) {
                            TextRenderer.drawText(item.getTitle(), g, rowX + 1, rowTop,
                                    (Graphics.TOP | Graphics.LEFT), UiResources.font, rowWidth
                                            - UiResources.font.stringWidth(item.rightText) - 2);
                        }

                        // paint he right aligned text
                        if (item.rightText != null) {
                            UiResources.drawText(item.rightText, g, rowX + rowWidth - 1, rowTop,
                                    (Graphics.RIGHT | Graphics.TOP));
                        }

                        g.setColor(0x000000);
                        int[] lines = item.lines;
                        String text = item.body;
                        if (lines != null) {
                            int currentLine = 0;
                            // Skips lines wholly above the top edge, keeping one line less so a
                            // line crossing that edge is still drawn. Example: a line height of 12
                            // and a row top 40 pixels above give line 2, which starts 4 pixels
                            // above rowY.
                            if ((rowTop < rowY) && ((rowY - rowTop) > UiResources
                                    .getFontHeight(UiResources.font))) {
                                currentLine = (rowY - rowTop) / UiResources.getFontHeight(UiResources.font);
                                if (currentLine > 0)
                                    currentLine--;
                            }

                            if (text != null) {
                                int nextLineY;
                                // stop at the first line out of bounds
                                for (int j = currentLine; (j < lines.length)
                                        && ((nextLineY = rowTop + (j + 1)
                                                * UiResources.getFontHeight(UiResources.font)) < (rowY + height)); j++) {
                                    // Line j is drawn one line below its wrapped position because
                                    // the row's first line holds the title and right text. The
                                    // loop stops at the first line reaching the bottom edge.
                                    TextRenderer.drawLine(text, g, rowX, nextLineY, (Graphics.TOP | Graphics.LEFT),
                                            lines, j);
                                }
                            }
                        }
                    } else if ((kind == 1) || (kind == 4) || (kind == 5)) {
                        g.setColor(0xf8f5cf);
                        g.fillRoundRect(rowX, rowTop, item.width - 1, item.height - 1, 7, 7);
                        g.setColor(0x000000);
                        String text = item.wrappedText;
                        int[] lines = item.lines;
                        if ((text != null) && (lines != null)) {
                            for (int j = 0; j < lines.length; j++) {
                                TextRenderer.drawLine(text, g, rowX + item.width / 2, rowTop + j
                                        * UiResources.getFontHeight(UiResources.font), (Graphics.HCENTER | Graphics.TOP),
                                        lines, j);
                            }
                        }
                    } else if (kind == 7) {
                        // paint an separator line
                        g.setColor(0xe1e1e1);
                        g.setStrokeStyle(Graphics.DOTTED);
                        g.drawLine(rowX, rowTop, rowX + item.width - 1, rowTop);
                        g.setStrokeStyle(Graphics.SOLID);

                        // paint the text
                        g.setColor(0x000000);
                        String text = item.wrappedText;
                        int[] lines = item.lines;
                        if ((text != null) && (lines != null)) {
                            for (int j = 0; j < lines.length; j++) {
                                TextRenderer.drawLine(text, g, rowX + item.width / 2, rowTop + 2 + j
                                        * UiResources.getFontHeight(UiResources.font), (Graphics.HCENTER | Graphics.TOP),
                                        lines, j);
                            }
                        }

                    } else if (kind == 9) {
                        g.setColor(0xf8f5cf);
                        g.fillRoundRect(rowX, rowTop, item.width - 1, item.height - 1, 7, 7);
                    }

                    // Stops once the rows pass the bottom edge.
                    rowTop += item.height;
                    if ((rowTop - rowY) > height)
                        break;
                }
            }
        }

        // paint a vertical scroll bar if necessary
        if ((scrollBar != null) && scrolled) {
            // The scroll bar takes the rightmost part of the width, the room rowWidth leaves out.
            scrollBar.render(g, rowX + width - scrollBar.getTotalWidth(), rowY, false);
        }
    }

    /**
     * Retreives a color other than the given one.
     * 
     * @param current
     *            the reference index to not to be used so as to discriminate
     *            colors with the next row
     * @return a number corresponding to a new color index
     */
    private byte nextColor(byte current) {
        // Cycles through indices below both getMaxIndex() and rowColors.length, wrapping to 0.
        // Example: with 3 colors and a maximum of 5, the sequence is 0, 1, 2, 0.
        return (current < (source.getMaxIndex() - 1)) && (current < (rowColors.length - 1)) ? (byte) (current + 1) : 0;
    }

    /**
     * Measures the height and wraps text for the given item.
     * 
     * @param item
     *            the item to be measured
     * @param prev
     *            the reference to the previous item
     * @return total number of pixels consumed by the item
     */
    private int measureRow(Message item, Message prev) {
        // Rows keep their last measurement until the row width, renderer or layout mode changes;
        // item.width records the width used.
        if ((item.width != rowWidth) || (source.renderer != TextRenderer.currentRenderer)
                || (source.layoutMode != TextRenderer.currentLayoutMode)) {
            switch (item.category) {
            case 1:
                StringBuffer sb = new StringBuffer();
                Tokenizer tokenizer = new Tokenizer(" ", item.body);
                while (tokenizer.hasMoreTokens()) {
                    sb.append(tokenizer.nextToken());
                    if (tokenizer.hasMoreTokens()) {
                        sb.append(",").append(" ");
                    }
                }
                item.wrappedText = UiResources.format((short) 138, item.getTitle(), sb.toString(), null);
                // When format gives null, the row keeps its previous height and lines.
                if (item.wrappedText != null) {
                    int[] lines = TextRenderer.wrap(item.wrappedText, rowWidth, rowWidth, UiResources.font);
                    item.height = lines.length * UiResources.getFontHeight(UiResources.font);
                    item.lines = lines;
                }
                break;
            case 3:
                item.rightText = TextRenderer.abbreviate(item.nickname);
                if (item.body != null) {
                    int[] lines = TextRenderer.wrap(item.body, rowWidth, rowWidth, UiResources.font);
                    // One extra line holds the title and right text above the wrapped body.
                    // With no body the height is left as it was.
                    item.height = (lines.length + 1) * UiResources.getFontHeight(UiResources.font);
                    item.lines = lines;
                }
                // A row with the same sender and category as the one before shares its color and is
                // marked selected, drawing as one block; otherwise it takes the next color. The
                // first row keeps its color and selected state. from must not be null.
                if (prev != null) {
                    if (item.from.equals(prev.from) && (item.category == prev.category)) {
                        item.colorIndex = prev.colorIndex;
                        item.selected = true;
                    } else {
                        item.colorIndex = nextColor(prev.colorIndex);
                        item.selected = false;
                    }
                }
                break;
            case 4:
                item.wrappedText = UiResources.format((short) 139, item.getTitle(), null, null);
                if (item.wrappedText != null) {
                    int[] lines = TextRenderer.wrap(item.wrappedText, rowWidth, rowWidth, UiResources.font);
                    item.height = lines.length * UiResources.getFontHeight(UiResources.font);
                    item.lines = lines;
                }
                break;
            case 5:
                item.wrappedText = UiResources.format((short) 140, item.getTitle(), item.body, null);
                if (item.wrappedText != null) {
                    int[] lines = TextRenderer.wrap(item.wrappedText, rowWidth, rowWidth, UiResources.font);
                    item.height = lines.length * UiResources.getFontHeight(UiResources.font);
                    item.lines = lines;
                }
                break;
            case 7:
                item.rightText = TextRenderer.abbreviate(item.nickname);
                if (item.body != null) {
                    int[] lines = TextRenderer.wrap(item.body, rowWidth, rowWidth, UiResources.font);
                    item.height = (lines.length + 1) * UiResources.getFontHeight(UiResources.font);
                    item.lines = lines;
                }
                if (prev != null) {
                    if (item.from.equals(prev.from) && (item.category == prev.category)) {
                        item.colorIndex = prev.colorIndex;
                        item.selected = true;
                    } else {
                        item.colorIndex = nextColor(prev.colorIndex);
                        item.selected = false;
                    }
                }
                break;

            default:
                // Other kinds take one line.
                item.height = UiResources.getFontHeight(UiResources.font);
            }

            item.width = rowWidth;
        }

        return item.height;
    }

    /**
     * Detaches this widget from its channel and scroll bar.
     */
    public void clearContent() {
        synchronized (this) {
            source.setTimeline(null);
            // After this, attach must be called before relayout, scroll or insertRow, which all
            // use source.
            this.source = null;
            this.scrollBar = null;
        }
    }

    public short getFillPercent() {
        return 100;
    }

    public boolean isSelectable() {
        return true;
    }

    /**
     * Performs a partial re-layout by providing a freshly inserted message at
     * a given position.
     * 
     * @param item
     *            the freshly inserted message
     * @param index
     *            the position of the freshly inserted message
     */
    public synchronized void insertRow(Message item, int index) {
        // scrolled to the bottom, or the rows do not fill the frame
        if (((scrollOffset + totalHeight) == height) || (((scrollOffset == 0) && (totalHeight <= height)))) {
            // remeasure the item
            measureRow(item, source.getMessage(index - 1));

            // measure total height
            totalHeight += item.height;

            // determine first visible item and calculte heights
            int currentY = 0;
            // Re-anchors at the bottom so rows added while the view sat at the bottom stay in
            // view.
            for (int i = (source.size() - 1); i >= 0; i--) {
                Message temp = source.getMessage(i);
                currentY += temp.height;
                if (currentY >= height) {
                    firstRow = i;
                    firstRowOffset = height - currentY;
                    break;
                }
            }

            // scrollOffset stays 0 while the rows still fit.
            if (height < totalHeight) {
                scrollOffset = height - totalHeight;
            }

            // No row filled the height from the bottom, so rows are drawn from the top.
            if (firstRow == -1) {
                firstRow = 0;
            }

            // we have a scroll but it isn't displayed, we exceed a full window
            if ((!scrolled) && (totalHeight > height) && (scrollBar != null)) {
                // The scroll bar first becomes needed here. Rows are measured again at the
                // narrower width, bottom up, and the first row reaching the height becomes the
                // anchor.
                rowWidth -= scrollBar.getTotalWidth();

                // recalculate rows
                currentY = 0;
                totalHeight = 0;
                firstRow = -1;
                for (int i = (source.size() - 1); i >= 0; i--) {
                    item = source.getMessage(i);
                    int rowHeight = measureRow(item, source.getMessage(i - 1));
                    currentY += rowHeight;
                    totalHeight += rowHeight;

                    // determine first visible item and calculte heights
                    if ((currentY >= height) && (firstRow == -1)) {
                        firstRow = i;
                        firstRowOffset = height - currentY;
                    }
                }

                scrollOffset = height - totalHeight;

                scrolled = true;
            }
        }
        // scrolled up, add on top, update totals
        else {
            // remeasure the item
            totalHeight += measureRow(item, source.getMessage(index - 1));

            // The view is scrolled up, so it stays still: a row inserted at or above the first
            // visible row shifts firstRow and the offset by that row's height.
            if (index <= firstRow) {
                firstRow++;
                scrollOffset -= item.height;
            }
        }

        updateScrollBar();
    }

    /**
     * Updates the vertical scroll bar state.
     */
    private void updateScrollBar() {
        // update scroll bar
        if (scrollBar != null) {
            // Range and position count 20 pixel scroll steps, rounded up. Example: 150 pixels of
            // overflow give 8 steps, and an offset of -45 gives position 3.
            if (((totalHeight - height) % 20) == 0) {
                scrollBar.setRange((totalHeight - height) / 20);
            } else {
                scrollBar.setRange(((totalHeight - height) / 20) + 1);
            }

            if (((Math.abs(scrollOffset) % 20) == 0)) {
                scrollBar.setPosition(Math.abs(scrollOffset) / 20);
            } else {
                scrollBar.setPosition((Math.abs(scrollOffset) / 20) + 1);
            }
        }
    }

    /**
     * Positions rows so that no blank space is left at the bottom.
     */
    public synchronized void reanchor() {
        // Does nothing when the rows already end at the bottom edge, or when they fit and sit at
        // the top. Otherwise it jumps to the bottom as relayout does.
        if (((scrollOffset + totalHeight) != height) && (((scrollOffset != 0) || (totalHeight > height)))) {
            int currentY = 0;
            firstRow = -1;
            // determine first visible item and calculte heights
            for (int i = (source.size() - 1); i >= 0; i--) {
                Message temp = source.getMessage(i);
                currentY += temp.height;
                if ((currentY >= height) && (firstRow == -1)) {
                    firstRow = i;
                    firstRowOffset = height - currentY;
                    break;
                }
            }

            scrollOffset = height - totalHeight;
            updateScrollBar();
        }
    }
}

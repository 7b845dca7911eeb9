/*
 * A vertical list of fixed-height rows from an ItemModel, drawn by an ItemCursor, with one
 * selected row, an optional scrollbar and Element events sent through dispatch. scrollOffset is
 * the content's pixel shift and is zero or negative. pixelOffset is the selected row's top
 * relative to the viewport. scroll moves the selection for UP and DOWN and adjusts both offsets,
 * clampScroll rebuilds scrollOffset from pixelOffset after a selection is set in code, and
 * paintContent starts drawing at the first row scrolled into view. setModel has to come before the
 * selection methods, which read the model and cursor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollList
extends Widget {
    public ItemModel model;
    private ItemCursor itemLayout;
    private int selectedIndex = 0;
    /**
     * Not set by this class; consumeChanged reports it once and clears it.
     */
    public boolean selectionChanged = false;
    private int scrollOffset = 0;
    public ScrollBar scrollbar;
    public short emptyTextId = -1;
    /**
     * Four events: a press on key code -20, each move of the selection, and attempts to move past
     * the last or first row.
     */
    private Element pressAction = new Element(this, 0);
    private Element moveAction = new Element(this, 4);
    private Element nextEdgeAction = new Element(this, 10);
    private Element prevEdgeAction = new Element(this, 11);
    private int pixelOffset = 0;
    /**
     * While locked, scroll ignores movement but still updates its timing.
     */
    public boolean locked = false;
    /**
     * Used only to detect the move from row 0 to row 1 in setSelectedItem.
     */
    private int lastIndex = 0;

    public final short getFillPercent() {
        return 100;
    }

    /**
     * Also records the current index in lastIndex.
     */
    public final DataSource getSelectedItem() {
        if (this.model != null) {
            this.lastIndex = this.selectedIndex;
            return this.model.getItem(this.selectedIndex);
        }
        return null;
    }

    /**
     * Items are matched by identity (==). A null item, or one not found, falls back to index 0
     * with pixelOffset 0. A non-null item needs a model. Moving from row 0 to row 1 places the new
     * row one item down, so the list stays put: with item height 40, pixelOffset is 40 and
     * scrollOffset is -40+40 = 0.
     */
    public final void setSelectedItem(DataSource dataSource) {
        if (dataSource != null) {
            int index = 0;
            while (index < this.model.getCount()) {
                DataSource candidate = this.model.getItem(index);
                if (candidate == dataSource) {
                    this.selectedIndex = index;
                    if (this.selectedIndex == 1 && this.lastIndex == 0) {
                        this.pixelOffset = this.itemLayout.getItemHeight();
                    }
                    this.lastIndex = this.selectedIndex;
                    this.clampScroll();
                    return;
                }
                ++index;
            }
        }
        this.pixelOffset = 0;
        this.selectedIndex = 0;
        this.lastIndex = this.selectedIndex;
        this.clampScroll();
    }

    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
        this.pixelOffset = 0;
        this.lastIndex = this.selectedIndex;
        this.clampScroll();
    }

    public final void setModel(ItemModel itemModel, ItemCursor itemCursor) {
        this.itemLayout = itemCursor;
        this.model = itemModel;
        if (this.scrollbar != null && this.model != null) {
            this.scrollbar.setRange(this.model.getCount() - 1);
            this.scrollbar.setPosition(0);
        }
        this.scrollOffset = 0;
        this.pixelOffset = 0;
        this.selectedIndex = 0;
        this.lastIndex = 0;
        this.locked = false;
    }

    public final boolean onKey(int keyCode) {
        if (keyCode == -20) {
            this.dispatch(this.pressAction);
            return true;
        }
        return false;
    }

    /**
     * Returns true when the selection moved or the key repeat was throttled. It returns false when
     * locked, when the list is empty, at either edge, and for other game actions.
     */
    public final boolean scroll(int gameAction, boolean immediate) {
        // Held keys repeat faster and faster until the delay reaches 10 ms
        if (!immediate && System.currentTimeMillis() - this.lastScrollTime < this.scrollDelay) {
            if (this.scrollDelay > 10) {
                this.scrollDelay -= 10L;
            }
            return true;
        }
        this.lastScrollTime = System.currentTimeMillis();
        if (!this.locked && this.getItemCount() > 0) {
            if (this.model != null && this.itemLayout != null) {
                switch (gameAction) {
                    case Canvas.UP: {
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                            if (this.scrollbar != null) {
                                this.scrollbar.setRange(this.model.getCount() - 1);
                                this.scrollbar.setPosition(this.selectedIndex);
                            }
                            // If the new row's top would sit above the viewport, it is pinned to
                            // the top. With item height 40, selection 2 and scrollOffset -100,
                            // -100+80 = -20 < 0, so scrollOffset becomes -80 and pixelOffset 0.
                            // Otherwise the highlight moves up one row within the view.
                            if (this.scrollOffset + this.selectedIndex * this.itemLayout.getItemHeight() < 0) {
                                this.scrollOffset = -this.selectedIndex * this.itemLayout.getItemHeight();
                                this.pixelOffset = 0;
                            } else {
                                this.pixelOffset -= this.itemLayout.getItemHeight();
                            }
                            this.dispatch(this.moveAction);
                            return true;
                        }
                        this.dispatch(this.prevEdgeAction);
                        break;
                    }
                    case Canvas.DOWN: {
                        if (this.selectedIndex < this.getItemCount() - 1) {
                            ++this.selectedIndex;
                            if (this.scrollbar != null) {
                                this.scrollbar.setRange(this.model.getCount() - 1);
                                this.scrollbar.setPosition(this.selectedIndex);
                            }
                            // If the new row's bottom passes the viewport bottom, the content
                            // shifts so that bottom lines up with it. With item height 40, list
                            // height 200, selection 5 and scrollOffset 0: 6*40 = 240 > 200, so
                            // scrollOffset is -40 and pixelOffset is 200-40 = 160.
                            if (this.itemLayout.getExpandedHeight() == ItemCursor.NOT_EXPANDED) {
                                if (this.scrollOffset + (this.selectedIndex + 1) * this.itemLayout.getItemHeight() > this.height) {
                                    this.scrollOffset = 0 - (this.selectedIndex + 1) * this.itemLayout.getItemHeight() + this.height;
                                    this.pixelOffset = this.selectedIndex * this.itemLayout.getItemHeight() - Math.abs(this.scrollOffset);
                                } else {
                                    this.pixelOffset += this.itemLayout.getItemHeight();
                                }
                            } else if (this.scrollOffset + this.selectedIndex * this.itemLayout.getItemHeight() + this.itemLayout.getExpandedHeight() > this.height) {
                                this.scrollOffset = 0 - this.selectedIndex * this.itemLayout.getItemHeight() - this.itemLayout.getExpandedHeight() + this.height;
                                this.pixelOffset = this.selectedIndex * this.itemLayout.getItemHeight() - Math.abs(this.scrollOffset);
                            } else {
                                this.pixelOffset += this.itemLayout.getItemHeight();
                            }
                            this.dispatch(this.moveAction);
                            return true;
                        }
                        this.dispatch(this.nextEdgeAction);
                        break;
                    }
                }
            }
            return false;
        }
        return false;
    }

    public final boolean isEnabled() {
        return true;
    }

    public final void onShow(int code) {
    }

    public final int getItemCount() {
        if (this.model != null) {
            return this.model.getCount();
        }
        return 0;
    }

    public final void paintContent(Graphics graphics, int x, int y) {
        if (this.model != null && this.itemLayout != null) {
            DataSource item;
            if (this.scrollbar != null) {
                this.scrollbar.setRange(this.model.getCount() - 1);
                this.scrollbar.setPosition(this.selectedIndex);
            }
            // A selection past the end, left over after the model shrank, falls back to the first
            // row.
            if (this.selectedIndex > this.model.getCount() - 1) {
                this.selectedIndex = 0;
            }
            if (this.model.getCount() > 0) {
                // Starts at the first row whose top is at or above the viewport top, counted in
                // whole items. For example, scrollOffset -90 with item height 40 gives index 2 and
                // rowTop 80, drawn at y-10.
                int rowTop = Math.abs(this.scrollOffset) / this.itemLayout.getItemHeight() * this.itemLayout.getItemHeight();
                int index = Math.abs(this.scrollOffset) / this.itemLayout.getItemHeight();
                // Paint only the rows that fall inside the visible area
                while (index < this.model.getCount() && (item = this.model.getItem(index)) != null) {
                    if (this.scrollOffset + rowTop + this.itemLayout.getItemHeight() >= 0 && this.scrollOffset + rowTop < this.height) {
                        this.itemLayout.paintItem(graphics, x, y + this.scrollOffset + rowTop, item, index == this.selectedIndex, 0);
                    } else if (this.scrollOffset + rowTop >= this.height) break;
                    // An expanded selected row advances by its expanded height, which pushes the
                    // following rows down.
                    if (index == this.selectedIndex && this.itemLayout.getExpandedHeight() != ItemCursor.NOT_EXPANDED) {
                        rowTop += this.itemLayout.getExpandedHeight();
                    } else {
                        rowTop += this.itemLayout.getItemHeight();
                    }
                    ++index;
                }
            } else if (this.emptyTextId != -1) {
                graphics.setColor(0);
                graphics.setFont(UiResources.bodyFont);
                UiResources.drawString(this.emptyTextId, graphics, x + this.width / 2, y, Graphics.HCENTER | Graphics.TOP);
            }
            if (this.scrollbar != null) {
                // The scrollbar is drawn inside the right edge. layout narrows the item width by
                // the scrollbar's width so rows do not run under it.
                this.scrollbar.render(graphics, x + this.width - this.scrollbar.getTotalWidth(), y, false);
            }
        }
    }

    /**
     * Derives scrollOffset from the selected row's index and pixelOffset. If the rows from the
     * selection down would not reach the viewport bottom, both offsets move down to close the gap.
     * The content is then never shifted past the top: a scrollOffset of 30 takes 30 off
     * pixelOffset and becomes 0.
     */
    private void clampScroll() {
        if (this.itemLayout != null) {
            int contentBottom;
            this.scrollOffset = 0 - this.selectedIndex * this.itemLayout.getItemHeight() + this.pixelOffset;
            if ((contentBottom = this.pixelOffset + this.itemLayout.getExpandedHeight() + (this.getItemCount() - this.selectedIndex) * this.itemLayout.getItemHeight()) < this.height) {
                this.pixelOffset += this.height - contentBottom;
                this.scrollOffset += this.height - contentBottom;
            }
            if (this.scrollOffset > 0) {
                this.pixelOffset -= this.scrollOffset;
                this.scrollOffset = 0;
            }
        }
    }

    public final boolean consumeChanged() {
        if (this.selectionChanged) {
            this.selectionChanged = false;
            return true;
        }
        return false;
    }

    public final void layout(int availableWidth, int availableHeight) {
        this.width = availableWidth - this.marginLeft - this.marginRight;
        this.height = availableHeight - this.marginTop - this.marginBottom;
        if (this.scrollbar != null) {
            this.scrollbar.layout(this.width, this.height);
        }
        if (this.itemLayout != null && this.scrollbar != null) {
            // Rows are as wide as the list minus the scrollbar; with no scrollbar the cursor's
            // width is left unchanged.
            this.itemLayout.setWidth(this.width - this.scrollbar.getTotalWidth());
        }
    }

    /**
     * Keeps the model and scrollbar and does not call clampScroll.
     */
    public final void resetScroll() {
        this.scrollOffset = 0;
        this.pixelOffset = 0;
        this.lastIndex = 0;
        this.selectedIndex = 0;
    }

    public final boolean isSelectable() {
        return true;
    }

    /**
     * Resets only the cursor, leaving the model, selection and offsets untouched.
     */
    public final void clearContent() {
        if (this.itemLayout != null) {
            this.itemLayout.reset();
        }
    }

    /**
     * Captures the three values needed to return to this view; lastIndex is not included.
     */
    public final ListPosition snapshot() {
        ListPosition position = new ListPosition();
        position.selectedIndex = this.selectedIndex;
        position.scrollOffset = this.scrollOffset;
        position.pixelOffset = this.pixelOffset;
        return position;
    }

    /**
     * Values are applied as given, without clampScroll. The scrollbar catches up on the next
     * paintContent.
     */
    public final void restore(ListPosition position) {
        this.selectedIndex = position.selectedIndex;
        this.scrollOffset = position.scrollOffset;
        this.pixelOffset = position.pixelOffset;
    }
}

/*
 * A full-screen canvas that shows a vertical list of Widget items with one selected item, scrolls
 * in 15-pixel steps, stacks AnchorSlot popups above the list, and draws a sticky header plus a
 * soft-key footer. Mutating methods take the shared static lock, mark state stale (layoutValid,
 * the per-item dirty flags, popupsDirty, footerDirty, forceRedraw) and call repaint. paint lays
 * out lazily, redraws what the flags mark, and then clears them. updateAnimation steps slide
 * animations and turns each widget's consumeChanged() into dirty flags, and returns whether a
 * repaint is needed. Keys are remapped and passed to the EditorController, which also gets errors
 * and refreshCommands calls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run only invalidates; showNotify queues this object through callSerially, so a full redraw
 * follows once pending display events are handled.
 */
public final class MenuCanvas extends Canvas implements Runnable {
    /**
     * May be null; every use in this class checks it first.
     */
    private EditorController controller;
    /**
     * Ten fixed slots, of which indices 0 to itemCount-1 are in use. addItem writes at itemCount
     * without resizing, so callers keep the count at ten or below.
     */
    private Widget[] items;
    /**
     * Parallel to items. A true entry means that item is redrawn on the next paint even without a
     * full redraw, and paint sets it back to false after drawing.
     */
    private boolean[] dirty;
    private int itemCount;
    /**
     * AnchorSlot entries kept in ascending order of kind by addPopup. paint draws them in this
     * order, so later entries appear on top.
     */
    private Vector popups;
    /**
     * Set when popups must be painted again. paint clears it after drawing them.
     */
    private boolean popupsDirty;

    /**
     * Zero or negative pixel shift added to every item top. 0 shows the list from its first item,
     * and more negative values scroll further down.
     */
    private int scrollOffset;
    /**
     * Index into items of the selected widget, or -1 when nothing is selected.
     */
    private int selectedIndex;
    /**
     * Sum of all item heights from the last layout. It is compared with getListHeight() to decide
     * whether scrolling is possible.
     */
    private int contentHeight;

    /**
     * False after any structural change. layout() does its work only while this is false, and
     * paint and updateAnimation do nothing while it stays false.
     */
    private boolean layoutValid;
    /**
     * firstVisible and lastVisible form the inclusive range of items that paint walks and
     * updateAnimation polls. Both are -1 when the list is empty.
     */
    private int firstVisible;
    private int lastVisible;

    /**
     * Height of each item, taken from getTotalHeight() during layout.
     */
    private int[] itemHeights;

    /**
     * Unscrolled top of each item, cumulative from 0. Adding scrollOffset gives the on-screen
     * position inside the list area.
     */
    private int[] itemTops;
    /**
     * Painted under the list on full redraws and under selectable items when they are redrawn
     * alone.
     */
    private AnchorSlot background;
    /**
     * Its component is cast to ScrollBar wherever the range or position is set.
     */
    private AnchorSlot scrollBar;

    /**
     * Requests a full redraw of the list area. Besides invalidate, paint sets it when a paint
     * arrives without repaintRequested, and slide and scroll-into-view code set it because every
     * item moves.
     */
    private boolean forceRedraw;

    /**
     * While true, the list uses the whole screen height. Otherwise the footer strip and the header
     * are subtracted.
     */
    private boolean footerHidden;

    /**
     * Created once, twice the screen width, holding two list-sized pages side by side for the
     * slide animation.
     */
    private Image offscreen;
    /**
     * True once the translucent overlay has been drawn over the screen for the current set of open
     * popups. It keeps the dimming from being stacked again.
     */
    private boolean overlayDrawn;
    /**
     * Handshake between paint and updateAnimation: paint sets it after drawing a slide frame, and
     * the slide offset moves only once it is set.
     */
    private boolean slideStepPainted;

    /**
     * Records that showPopup disabled the selected item, so hidePopup enables it again after the
     * last popup closes.
     */
    private boolean reenableSelection;
    /**
     * Static, so every instance shares the footer labels. Read and written under the shared lock.
     */
    private static Command leftCommand;
    private static Command rightCommand;
    /**
     * An OptionRow given to addItem. It is kept out of items and drawn at the top, and its height
     * reduces getListHeight() when the footer is shown.
     */
    private Widget stickyHeader;
    /**
     * Set during selectItem so that the layout it triggers neither moves lastVisible nor
     * auto-selects an item.
     */
    private boolean selectionChanging;
    /**
     * Code of the key currently held, or Integer.MIN_VALUE when none is held. updateAnimation uses
     * it to pass a release to the controller.
     */
    private static int lastKeyCode;
    /**
     * Time of the last accepted list scroll, used with scrollDelay to throttle repeated scrolls to
     * one per 300 ms unless forced.
     */
    private static long lastScrollTime;
    private static int scrollDelay;
    /**
     * Position in popups of the highest-placed visible popup, or -1 when no popup is open. The
     * open/closed tests across the class use this field.
     */
    private int popupIndex;

    /**
     * sliding, slideOffset and slideDirection drive the horizontal page slide: paint blits
     * offscreen at slideOffset, and updateAnimation moves the offset.
     */
    private boolean sliding;

    private int slideOffset;

    private int slideDirection;

    /**
     * A quarter of the width at construction time, so a slide takes four steps from one page to
     * the other.
     */
    private final int slideStep;
    /**
     * Volatile because repaint requests and paint can run on different threads. paint treats a
     * call without this flag as externally triggered and redraws everything.
     */
    private volatile boolean repaintRequested;
    /**
     * Time of the last keyPressed, or 0 after a release. updateAnimation compares it with
     * scrollDelay to detect a held key.
     */
    private long lastKeyTime;
    private boolean footerDirty;
    /**
     * True only while prepareSlide or prepareSlideBack paints into the offscreen image. paint then
     * skips the header offset, the footer and the popups.
     */
    private boolean renderingOffscreen;
    /**
     * Set when the sticky header reports a change. paint redraws the header and clears the flag.
     */
    private boolean stickyDirty;
    /**
     * One static monitor guards the state of every instance and the static command fields. Methods
     * called while it is held can re-enter it, because Java monitors are reentrant.
     */
    public static final Object lock;

    static {
        // lastKeyCode starts at Integer.MIN_VALUE, the value that means no key is held.
        leftCommand = null;
        rightCommand = null;
        lastKeyCode = Integer.MIN_VALUE;
        lastScrollTime = 0L;
        scrollDelay = 300;
        lock = new Object();
    }

    /**
     * Starts with no items, no selection, no popup, layout invalid and the footer hidden.
     */
    public MenuCanvas() {
        // the canvas draws its own command labels, so the soft keys come to keyPressed
        setFullScreenMode(true);
        this.items = new Widget[10];
        this.dirty = new boolean[10];
        this.itemCount = 0;
        this.popups = new Vector(3);
        this.popupsDirty = false;
        this.scrollOffset = 0;
        this.selectedIndex = -1;
        this.contentHeight = 0;
        this.layoutValid = false;
        this.firstVisible = -1;
        this.lastVisible = -1;
        this.itemHeights = new int[10];
        this.itemTops = new int[10];
        this.forceRedraw = false;
        this.footerHidden = true;
        this.offscreen = null;
        this.overlayDrawn = false;
        this.slideStepPainted = false;
        this.reenableSelection = false;
        this.selectionChanging = false;
        this.popupIndex = -1;
        this.sliding = false;
        this.slideOffset = 0;
        this.slideDirection = 0;
        // Read after setFullScreenMode, so the step is a quarter of the full-screen width. A width
        // of 240 gives 60.
        this.slideStep = getWidth() / 4;
        this.repaintRequested = false;
        this.footerDirty = false;
        this.renderingOffscreen = false;
        this.stickyDirty = false;
        lastKeyCode = Integer.MIN_VALUE;
    }

    /**
     * Stored under the lock. It is laid out on the next layout() and painted on full redraws.
     */
    public final void setBackground(AnchorSlot anchorSlot) {
        synchronized (lock) {
            this.background = anchorSlot;
        }
    }

    /**
     * Lays the bar out at once against the current list height. This method does not take the
     * lock, and layout() never lays the bar out itself.
     */
    public final void setScrollBar(AnchorSlot anchorSlot) {
        this.scrollBar = anchorSlot;
        if (this.scrollBar != null) {
            this.scrollBar.component.layout(getWidth(), getListHeight());
        }
    }

    public final void setController(EditorController editorController) {
        this.controller = editorController;
    }

    /**
     * Returns null when selectedIndex is -1. Otherwise it returns whatever is stored in that slot.
     */
    public final Widget getSelectedItem() {
        synchronized (lock) {
            if (this.selectedIndex != -1) {
                return this.items[this.selectedIndex];
            }
            return null;
        }
    }

    /**
     * Moves the selection to widget and scrolls so it is in view. A null widget, or one that is
     * not in items, leaves the scroll position unchanged.
     */
    public final void selectItem(Widget widget) {
        synchronized (lock) {
            if (widget == null) {
                return;
            }
            this.selectionChanging = true;
            int previousIndex = -1;
            if (getSelectedItem() != null) {
                // The old item is hidden and selectedIndex is cleared before the search, so
                // selectedIndex stays -1 if widget is not found.
                getSelectedItem().hide();
                previousIndex = this.selectedIndex;
                this.selectedIndex = -1;
            }
            for (int i = 0; i < this.items.length; i++) {
                if (this.items[i] == widget) {
                    this.items[i].show(6);
                    this.selectedIndex = i;
                    break;
                }
            }
            // Widget not found: the previously selected item is shown again and the method returns
            // without laying out or repainting.
            if (this.selectedIndex == -1) {
                if (previousIndex != -1) {
                    this.items[previousIndex].show(6);
                    return;
                }
                return;
            }
            // Guarantees itemTops and itemHeights are current before they are used for scrolling.
            // selectionChanging keeps this layout from changing the selection.
            layout();
            // Scrolls only when the item's bottom lies below the list or its scrolled top is above
            // it. The new offset puts the item's bottom on the list's bottom edge. With a list
            // height of 200 and an item at top 250 and height 40, the offset becomes -(290-200) =
            // -90. An item at top 30 under offset -100 gives -(70-200) = 130, which is clamped to
            // 0.
            if (this.itemTops[this.selectedIndex] + this.itemHeights[this.selectedIndex] > getListHeight() || this.scrollOffset + this.itemTops[this.selectedIndex] < 0) {
                this.scrollOffset = -((this.itemTops[this.selectedIndex] + this.itemHeights[this.selectedIndex]) - getListHeight());
                if (this.scrollOffset > 0) {
                    this.scrollOffset = 0;
                }
                updateScrollBarPosition();
            }
            // Recomputes the visible range from scratch. firstVisible is the first item whose
            // scrolled bottom is not above the list, and lastVisible is the last non-null item
            // whose scrolled top is still inside the list.
            this.firstVisible = 0;
            int i3 = 0;
            while (i3 < this.items.length && this.scrollOffset + this.itemTops[i3] + this.itemHeights[i3] < 0) {
                this.firstVisible = i3 + 1;
                i3++;
            }
            this.lastVisible = this.firstVisible;
            int i4 = this.firstVisible;
            while (i4 < this.items.length && this.scrollOffset + this.itemTops[i4] < getListHeight()) {
                if (this.items[i4] != null) {
                    this.lastVisible = i4;
                }
                i4++;
            }
            // Full redraw, because the scroll position and both the old and new highlights may
            // have changed.
            invalidate();
            if (this.controller != null) {
                EditorController.refreshCommands();
            }
            this.selectionChanging = false;
        }
    }

    /**
     * An OptionRow is not added to the list. It replaces the sticky header, and the scroll bar and
     * popups are laid out again because the header changes the list height.
     */
    public final void addItem(Widget widget) {
        synchronized (lock) {
            if (widget instanceof OptionRow) {
                this.stickyHeader = widget;
                setScrollBar(this.scrollBar);
                layoutPopups();
                this.layoutValid = false;
            } else {
                // A new item starts unselected. Adding one also scrolls the list back to the top.
                widget.hide();
                this.scrollOffset = 0;
                this.items[this.itemCount] = widget;
                this.itemCount++;
                this.layoutValid = false;
            }
        }
    }

    /**
     * Removing an OptionRow only clears the header. Other widgets are found by identity, and the
     * items after them move down one slot.
     */
    public final void removeItem(Widget widget) {
        synchronized (lock) {
            if (widget instanceof OptionRow) {
                this.stickyHeader = null;
                this.layoutValid = false;
                return;
            }
            for (int i = 0; i < this.items.length; i++) {
                if (this.items[i] == widget) {
                    int i2 = i;
                    // Shifts each later slot down by one until the old count or the last slot is
                    // reached. For the last slot itself, the line after the loop clears it.
                    while (i2 < this.items.length - 1 && i2 < this.itemCount) {
                        this.items[i2] = this.items[i2 + 1];
                        i2++;
                    }
                    if (i == this.items.length - 1) {
                        this.items[i] = null;
                    }
                    this.itemCount--;
                    // A removed selection is dropped, so the next layout selects again, and the
                    // selection and visible range stay inside the shorter list.
                    if (this.selectedIndex == i) {
                        this.selectedIndex = -1;
                    } else if (this.selectedIndex > i) {
                        this.selectedIndex--;
                    }
                    // Keeps lastVisible at or below the new last index. An emptied list gives -1.
                    if (this.lastVisible >= this.itemCount) {
                        this.lastVisible = this.itemCount - 1;
                    }
                    this.layoutValid = false;
                    return;
                }
            }
        }
    }

    /**
     * Identity check over the used slots only. The sticky header is never counted.
     */
    public final boolean containsItem(Widget widget) {
        synchronized (lock) {
            for (int i = 0; i < this.itemCount; i++) {
                if (this.items[i] == widget) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Inserts before the first slot whose kind is greater than or equal to the new one, so equal
     * kinds place the newest first. Kinds [1,3] plus 2 give [1,2,3]. Adding 5 reaches the last
     * element and is appended in the else branch.
     */
    public final void addPopup(AnchorSlot anchorSlot) {
        synchronized (lock) {
            int i = 0;
            while (i < this.popups.size()) {
                if (((AnchorSlot) this.popups.elementAt(i)).kind >= anchorSlot.kind) {
                    this.popups.insertElementAt(anchorSlot, i);
                    this.layoutValid = false;
                    return;
                } else if (i != this.popups.size() - 1) {
                    i++;
                } else {
                    this.popups.addElement(anchorSlot);
                    this.layoutValid = false;
                    return;
                }
            }
            // Reached only when the vector is empty.
            this.popups.addElement(anchorSlot);
            this.layoutValid = false;
        }
    }

    /**
     * Makes an already added slot visible and raises popupIndex if needed. A slot that was never
     * added with addPopup is ignored.
     */
    public final void showPopup(AnchorSlot anchorSlot) {
        synchronized (lock) {
            int index = this.popups.indexOf(anchorSlot);
            if (index == -1) {
                return;
            }
            // Opening the slot at position 0 first closes the slots at positions 1 and 2.
            if (index == 0) {
                hidePopup((AnchorSlot) this.popups.elementAt(1), true);
                hidePopup((AnchorSlot) this.popups.elementAt(2), true);
            }
            // Popups get the full screen height minus the 30-pixel footer, ignoring the header and
            // list.
            anchorSlot.component.layout(getWidth(), super.getHeight() - 30);
            anchorSlot.visible = true;
            // The controller hears onPopupShown only when the first popup opens, while popupIndex
            // is still -1.
            if (this.popupIndex == -1 && this.controller != null) {
                this.controller.onPopupShown();
            }
            // popupIndex only rises here, so it keeps tracking the highest open position even when
            // a lower popup is shown later.
            if (this.popupIndex < index) {
                this.popupIndex = index;
            }
            Widget selectedItem = getSelectedItem();
            // The selected item is disabled while a popup is open. reenableSelection records that it
            // must be enabled again once the last popup closes.
            if (selectedItem != null && selectedItem.isEnabled()) {
                this.reenableSelection = true;
                selectedItem.disable();
            }
            if (this.controller != null) {
                EditorController.refreshCommands();
            }
            this.popupsDirty = true;
            this.repaintRequested = true;
            // The request is partial (repaintRequested set), so paint redraws the popups and dims
            // beneath the top one without a full list redraw.
            repaint();
        }
    }

    public final void hidePopup(AnchorSlot anchorSlot) {
        hidePopup(anchorSlot, true);
    }

    /**
     * Does nothing for a slot that is already hidden. Otherwise it clears the slot's content,
     * hides it, and updates popupIndex and the selection state.
     */
    public final void hidePopup(AnchorSlot anchorSlot, boolean refreshCommands) {
        synchronized (lock) {
            if (anchorSlot.visible) {
                anchorSlot.component.clearContent();
                anchorSlot.visible = false;
                int index = this.popups.indexOf(anchorSlot);
                // popupIndex moves only when the closed slot was the top one. It falls to the
                // nearest lower visible slot, and hiding a lower slot leaves it unchanged.
                if (index != -1 && this.popupIndex == index) {
                    boolean lowerVisible = false;
                    for (int i = index - 1; i >= 0; i--) {
                        if (((AnchorSlot) this.popups.elementAt(i)).visible) {
                            lowerVisible = true;
                            this.popupIndex = i;
                            break;
                        }
                    }
                    // With no lower popup open, the selected item is enabled again if showPopup
                    // disabled it, and popupIndex returns to -1.
                    if (!lowerVisible) {
                        Widget selectedItem = getSelectedItem();
                        if (selectedItem != null && this.reenableSelection) {
                            selectedItem.enable();
                            this.reenableSelection = false;
                        }
                        this.popupIndex = -1;
                    }
                }
                // A false refreshCommands skips the soft-key rebuild; showPopup passes true.
                if (refreshCommands && this.controller != null) {
                    EditorController.refreshCommands();
                }
                this.popupsDirty = true;
                // Full redraw, because the dimming overlay must be removed from the list.
                invalidate();
            }
        }
    }

    /**
     * The slot at popupIndex, or null when no popup is open.
     */
    public final AnchorSlot getCurrentPopup() {
        synchronized (lock) {
            if (this.popupIndex != -1) {
                return (AnchorSlot) this.popups.elementAt(this.popupIndex);
            }
            return null;
        }
    }

    /**
     * Runs layout() first so the returned total reflects any pending item changes.
     */
    private int getContentHeight() {
        int height;
        synchronized (lock) {
            layout();
            height = this.contentHeight;
        }
        return height;
    }

    /**
     * Empties the list and the header, and calls clearContent on each removed item. Popups,
     * background and scroll bar stay registered.
     */
    public final void clear() {
        synchronized (lock) {
            this.layoutValid = false;
            for (int i = 0; i < this.itemCount; i++) {
                this.items[i].clearContent();
                this.items[i] = null;
            }
            this.itemCount = 0;
            this.firstVisible = -1;
            this.lastVisible = -1;
            this.selectedIndex = -1;
            this.reenableSelection = false;
            this.contentHeight = 0;
            this.scrollOffset = 0;
            this.stickyHeader = null;
        }
    }

    /**
     * Handles a step in one direction. The steps are tried in order: the selected item's own
     * scroll, then a throttle check, then moving the selection, then shifting the list 15 pixels.
     * Nothing happens when the content fits the list.
     */
    public final void scroll(int direction, boolean force) {
        synchronized (lock) {
            try {
                // If the selected item consumes the scroll, only that item is redrawn, and the
                // list keeps its offset and selection.
                if (this.selectedIndex != -1 && this.items[this.selectedIndex].scroll(direction, force)) {
                    updateScrollBarPosition();
                    this.dirty[this.selectedIndex] = true;
                    this.repaintRequested = true;
                    repaint();
                    return;
                }
                // Key repeats are throttled to one move per scrollDelay milliseconds unless force
                // is set.
                if (force || System.currentTimeMillis() - lastScrollTime >= scrollDelay) {
                    // Stamped before the selection move so that both selection moves and pixel
                    // scrolls count toward the throttle.
                    lastScrollTime = System.currentTimeMillis();
                    // Moving the selection within the visible items is tried before pixel scrolling.
                    if (direction == Canvas.UP && selectPrevious(direction)) {
                        updateScrollBarPosition();
                        this.repaintRequested = true;
                        repaint();
                        if (this.controller != null) {
                            EditorController.refreshCommands();
                            return;
                        }
                        return;
                    }
                    if (direction == Canvas.DOWN && selectNext(direction)) {
                        updateScrollBarPosition();
                        this.repaintRequested = true;
                        repaint();
                        if (this.controller != null) {
                            EditorController.refreshCommands();
                            return;
                        }
                        return;
                    }
                    // Content that fits in the list cannot be scrolled, so the remaining branch is
                    // skipped.
                    if (getContentHeight() <= getListHeight()) {
                        return;
                    }
                    switch (direction) {
                        case Canvas.UP:
                            // Moves up 15 pixels and stops at 0. An offset of -20 becomes -5, and
                            // -10 becomes 0.
                            if (this.scrollOffset == 0) {
                                return;
                            }
                            if (this.scrollOffset + 15 < 0) {
                                this.scrollOffset += 15;
                            } else {
                                this.scrollOffset = 0;
                            }
                            updateVisibleRange(direction);
                            updateScrollBarPosition();
                            invalidate();
                            if (this.controller != null) {
                                EditorController.refreshCommands();
                                return;
                            }
                            return;
                        default:
                            return;
                        case Canvas.DOWN:
                            // Already at the bottom when the visible span reaches contentHeight.
                            // Otherwise it moves 15 pixels and stops exactly at listHeight -
                            // contentHeight. With list 200 and content 260, the offsets go 0, -15,
                            // -30, -45, then -60, where 200+45+15 is not below 260.
                            if ((-this.scrollOffset) + getListHeight() >= getContentHeight()) {
                                return;
                            }
                            if (getListHeight() - this.scrollOffset + 15 < getContentHeight()) {
                                this.scrollOffset -= 15;
                            } else {
                                this.scrollOffset = getListHeight() - getContentHeight();
                            }
                            updateVisibleRange(direction);
                            updateScrollBarPosition();
                            invalidate();
                            if (this.controller != null) {
                                EditorController.refreshCommands();
                                break;
                            }
                            break;
                    }
                }
            } catch (Throwable th) {
                // Any throwable from items or layout is passed to the controller, and the lock is
                // still released on exit.
                if (this.controller != null) {
                    this.controller.handleError(th);
                }
            }
        }
    }

    /**
     * Recomputes sizes only when layoutValid is false. It lays out the background, header, visible
     * popups and items, assigns tops, auto-selects, and sizes the scroll bar.
     */
    private void layout() {
        synchronized (lock) {
            if (this.layoutValid) {
                return;
            }
            // Visibility is rebuilt from index 0. The item loop sets lastVisible, while
            // scrollOffset itself is left as it was.
            this.firstVisible = 0;
            if (this.background != null) {
                this.background.component.layout(getWidth(), getListHeight());
            }
            if (this.stickyHeader != null) {
                this.stickyHeader.layout(getWidth(), super.getHeight());
            }
            layoutPopups();
            int width = getWidth();
            // Items whose getFillPercent() is 0 are laid out first, each given the height left after the
            // ones before it. If their total exceeds the view and a scroll bar exists, they are
            // laid out again, narrower by the bar's width, and the bar is made visible.
            int usedHeight = layoutItems(getWidth(), getListHeight());
            // If the fixed-height items overflow and a bar exists, they are laid out again
            // narrower by the bar's width, and the bar is made visible. If they fit, the bar is
            // hidden.
            if (this.scrollBar != null) {
                if (usedHeight > getListHeight()) {
                    width -= this.scrollBar.component.getTotalWidth();
                    usedHeight = layoutItems(width, getListHeight());
                    this.scrollBar.visible = true;
                } else {
                    this.scrollBar.visible = false;
                }
            }
            // Items with a getFillPercent() above 0 are each given the same leftover height, so
            // these items share that space rather than splitting it.
            int top = 0;
            for (int i = 0; i < this.itemCount; i++) {
                // The remaining items get only the height left over after the getFillPercent() 0 items.
                if (this.items[i].getFillPercent() > 0) {
                    this.items[i].layout(width, getListHeight() - usedHeight);
                }
                this.itemTops[i] = top;
                this.itemHeights[i] = this.items[i].getTotalHeight();
                // While selectionChanging is false, lastVisible becomes the last item whose
                // unscrolled top is inside the list. The first enabled item in that range is
                // selected when nothing is selected.
                if (top < getListHeight() && !this.selectionChanging) {
                    this.lastVisible = i;
                    if (this.selectedIndex == -1 && this.items[i].isEnabled()) {
                        this.selectedIndex = i;
                        this.items[i].show(6);
                    }
                }
                top += this.itemHeights[i];
            }
            // The sum of all item heights, compared later with getListHeight() for scroll limits
            // and the scroll-bar range.
            this.contentHeight = top;
            if (this.controller != null) {
                EditorController.refreshCommands();
            }
            // The range rounds up so the last partial step counts. Content 260 over a list of 200
            // gives 60/15 = 4. Content 265 gives 4 with remainder 5, so 5. The position is reset
            // to 0 regardless of scrollOffset.
            if (this.scrollBar != null && this.scrollBar.visible) {
                // number of 15-pixel scroll steps needed to reach the bottom
                int scrollSteps = (this.contentHeight - getListHeight()) / 15;
                // Adds the extra step for a remainder that is not a whole 15 pixels.
                if ((this.contentHeight - getListHeight()) % 15 != 0) {
                    scrollSteps++;
                }
                ((ScrollBar) this.scrollBar.component).setRange(scrollSteps);
                ((ScrollBar) this.scrollBar.component).setPosition(0);
            }
            this.layoutValid = true;
        }
    }

    /**
     * Walks from the end and lays out only visible slots, against screen height minus the footer.
     */
    private void layoutPopups() {
        synchronized (lock) {
            for (int i = this.popups.size() - 1; i > -1; i--) {
                if (((AnchorSlot) this.popups.elementAt(i)).visible) {
                    ((AnchorSlot) this.popups.elementAt(i)).component.layout(getWidth(), super.getHeight() - 30);
                }
            }
        }
    }

    /**
     * Adjusts firstVisible and lastVisible step by step after a pixel scroll, rather than
     * rescanning everything as selectItem does.
     */
    private void updateVisibleRange(int direction) {
        synchronized (lock) {
            if (direction == Canvas.UP) {
                int i2 = this.firstVisible - 1;
                // UP: item i2 is added while the top of the item after it (its bottom edge) is
                // still below the list top, meaning part of i2 is showing.
                while (i2 >= 0 && this.scrollOffset + this.itemTops[i2 + 1] > 0) {
                    this.firstVisible = i2;
                    i2--;
                }
                // UP then pulls lastVisible back to the last item whose scrolled top is still
                // above the list bottom.
                int i3 = this.lastVisible;
                while (i3 >= this.firstVisible) {
                    if (this.scrollOffset + this.itemTops[i3] < getListHeight()) {
                        this.lastVisible = i3;
                        break;
                    }
                    i3--;
                }
            } else if (direction == Canvas.DOWN) {
                int i4 = this.firstVisible + 1;
                while (i4 < this.itemCount && this.scrollOffset + this.itemTops[i4] < 0) {
                    this.firstVisible = i4;
                    i4++;
                }
                // DOWN extends lastVisible forward to each item whose scrolled top is inside the
                // list.
                int i5 = this.lastVisible;
                while (i5 < this.itemCount && this.scrollOffset + this.itemTops[i5] < getListHeight()) {
                    this.lastVisible = i5;
                    i5++;
                }
            }
            // A selection scrolled out of range is hidden and dropped. The next selectPrevious or
            // selectNext then starts from the edge item.
            if (this.selectedIndex != -1) {
                if (this.selectedIndex < this.firstVisible || this.selectedIndex > this.lastVisible) {
                    this.items[this.selectedIndex].hide();
                    this.selectedIndex = -1;
                }
            }
        }
    }

    /**
     * Called after a selection move. If the first or last visible item is enabled, focused and cut
     * off by an edge, the list scrolls to show it.
     */
    private void keepSelectionInView(int direction) {
        synchronized (lock) {
            // The first item sticks out above the list: its top is moved to 0.
            if (this.firstVisible > -1 && this.items[this.firstVisible].isEnabled() && this.items[this.firstVisible].isFocused() && this.itemTops[this.firstVisible] + this.scrollOffset < 0) {
                this.scrollOffset = -this.itemTops[this.firstVisible];
                updateVisibleRange(direction);
                this.forceRedraw = true;
            }
            // The last item sticks out below: the list moves up by the overhang. With list 200, an
            // item at top 180 with height 40 and offset 0 overhangs by 20, giving an offset of
            // -20.
            if (this.lastVisible > -1 && this.items[this.lastVisible].isEnabled() && this.items[this.lastVisible].isFocused() && (this.itemTops[this.lastVisible] + this.scrollOffset) + this.itemHeights[this.lastVisible] > getListHeight()) {
                this.scrollOffset -= ((this.itemTops[this.lastVisible] + this.scrollOffset) + this.itemHeights[this.lastVisible]) - getListHeight();
                updateVisibleRange(direction);
                this.forceRedraw = true;
            }
        }
    }

    /**
     * Moves the selection to the nearest enabled item above it, within the visible range.
     * Returning false makes scroll fall back to pixel scrolling.
     */
    private boolean selectPrevious(int direction) {
        boolean moved;
        synchronized (lock) {
            moved = false;
            // The search stops at firstVisible, so the selection never moves to an item that is
            // not in the visible range.
            if (this.selectedIndex != -1 && this.items[this.selectedIndex] != null) {
                int i2 = this.selectedIndex - 1;
                while (true) {
                    if (i2 >= this.firstVisible) {
                        if (!this.items[i2].isEnabled()) {
                            i2--;
                        } else {
                            this.items[this.selectedIndex].hide();
                            // Both old and new items are flagged highlighted and dirty, so paint
                            // redraws both with the render flag set even without a full redraw.
                            this.items[this.selectedIndex].highlighted = true;
                            this.dirty[this.selectedIndex] = true;
                            this.items[i2].show(1);
                            this.items[i2].highlighted = true;
                            this.dirty[i2] = true;
                            this.selectedIndex = i2;
                            keepSelectionInView(direction);
                            moved = true;
                            break;
                        }
                    } else {
                        break;
                    }
                }
            } else if (this.firstVisible > -1 && this.items[this.firstVisible] != null && this.items[this.firstVisible].isEnabled()) {
                this.items[this.firstVisible].show(1);
                this.items[this.firstVisible].highlighted = true;
                this.dirty[this.firstVisible] = true;
                this.selectedIndex = this.firstVisible;
                keepSelectionInView(direction);
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Mirrors selectPrevious downward, stopping at lastVisible. With nothing selected, it falls
     * back to the last visible item.
     */
    private boolean selectNext(int direction) {
        boolean moved;
        synchronized (lock) {
            moved = false;
            if (this.selectedIndex != -1 && this.items[this.selectedIndex] != null) {
                int i2 = this.selectedIndex + 1;
                while (true) {
                    if (i2 <= this.lastVisible) {
                        if (!this.items[i2].isEnabled()) {
                            i2++;
                        } else {
                            this.items[this.selectedIndex].hide();
                            this.items[this.selectedIndex].highlighted = true;
                            this.dirty[this.selectedIndex] = true;
                            this.items[i2].show(6);
                            this.items[i2].highlighted = true;
                            this.dirty[i2] = true;
                            this.selectedIndex = i2;
                            keepSelectionInView(direction);
                            moved = true;
                            break;
                        }
                    } else {
                        break;
                    }
                }
            } else if (this.lastVisible > -1 && this.items[this.lastVisible].isEnabled()) {
                this.items[this.lastVisible].show(6);
                this.items[this.lastVisible].highlighted = true;
                this.dirty[this.lastVisible] = true;
                this.selectedIndex = this.lastVisible;
                keepSelectionInView(direction);
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Lays out the items whose getFillPercent() is 0 in order, each against the height left by
     * earlier ones, and returns the total used. For a height of 200 and items of 50 and 80, the
     * second is offered 150 and the result is 130.
     */
    private int layoutItems(int width, int height) {
        int usedHeight;
        synchronized (lock) {
            usedHeight = 0;
            for (int i = 0; i < this.itemCount; i++) {
                if (this.items[i].getFillPercent() == 0) {
                    this.items[i].layout(width, height - usedHeight);
                    usedHeight += this.items[i].getTotalHeight();
                }
            }
        }
        return usedHeight;
    }

    /**
     * Converts the pixel offset into scroll-bar steps, rounding a partial step up to match the
     * range computed in layout.
     */
    private void updateScrollBarPosition() {
        synchronized (lock) {
            if (this.scrollBar != null) {
                // Integer division truncates toward zero. An offset of -40 gives 2, and the
                // remainder -10 is not zero, so the position becomes 3.
                int position = -(this.scrollOffset / 15);
                if (this.scrollOffset % 15 != 0) {
                    position++;
                }
                ((ScrollBar) this.scrollBar.component).setPosition(position);
            }
        }
    }

    /**
     * Normalises the key code and forwards it to the controller, then records it as the held key.
     */
    protected final void keyPressed(int keyCode) {
        // The timestamp lets updateAnimation detect a key held longer than scrollDelay.
        this.lastKeyTime = System.currentTimeMillis();
        // the left and right soft keys (-6 and -7 on the emulator) become -10 and -11
        if (keyCode == -6 || keyCode == -7) {
            keyCode -= 4;
        }
        // map non-digit keys to the soft/direction key codes by game action
        if (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) {
            // The soft keys were already moved to -10 and -11, so the -6 assigned for DOWN here
            // cannot be mistaken for the left soft key. Codes with no matching game action pass
            // through unchanged.
            if (getGameAction(keyCode) == Canvas.DOWN) {
                keyCode = -6;
            } else if (getGameAction(keyCode) == Canvas.UP) {
                keyCode = -1;
            } else if (getGameAction(keyCode) == Canvas.LEFT) {
                keyCode = -2;
            } else if (getGameAction(keyCode) == Canvas.RIGHT) {
                keyCode = -4;
            } else if (getGameAction(keyCode) == Canvas.FIRE) {
                keyCode = -20;
            }
        }
        if (this.controller != null) {
            this.controller.keyPressed(keyCode);
        }
        // Remains set until keyReleased. Meanwhile, each updateAnimation call after scrollDelay ms
        // passes it to controller.keyReleased.
        lastKeyCode = keyCode;
    }

    /**
     * Paints the current list into one half of the offscreen image, choosing the half from
     * direction, for a later slide. It draws with renderingOffscreen set, so no header, popups or
     * footer appear.
     */
    public final void prepareSlide(int direction) {
        synchronized (lock) {
            this.forceRedraw = true;
            if (this.offscreen == null) {
                // Sized from the list height when first created. Later height changes do not
                // resize it.
                this.offscreen = Image.createImage(getWidth() << 1, getListHeight());
            }
            Graphics graphics = this.offscreen.getGraphics();
            // LEFT moves the origin to the right half when it is at 0. Any other direction
            // moves it back to the left half. The clip keeps the paint inside one page.
            if (direction == Canvas.LEFT) {
                graphics.translate(graphics.getTranslateX() == 0 ? getWidth() : 0, 0);
            } else {
                graphics.translate(-graphics.getTranslateX(), 0);
            }
            // The clip confines the paint to a single page of width by list height.
            graphics.setClip(0, 0, getWidth(), getListHeight());
            this.repaintRequested = true;
            // paint is called directly instead of through repaint, while the lock is held.
            // repaintRequested is set so that paint does not itself force a full redraw.
            this.renderingOffscreen = true;
            paint(graphics);
            this.renderingOffscreen = false;
        }
    }

    /**
     * The same offscreen rendering as prepareSlide with the half choice reversed. LEFT resets the
     * origin to the left page, and other directions move to the right page when the origin is at
     * 0.
     */
    public final void prepareSlideBack(int direction) {
        synchronized (lock) {
            this.forceRedraw = true;
            if (this.offscreen == null) {
                this.offscreen = Image.createImage(getWidth() << 1, getListHeight());
            }
            Graphics graphics = this.offscreen.getGraphics();
            graphics.translate(direction == Canvas.LEFT ? -graphics.getTranslateX() : graphics.getTranslateX() == 0 ? getWidth() : 0, 0);
            graphics.setClip(0, 0, getWidth(), getListHeight());
            this.repaintRequested = true;
            this.renderingOffscreen = true;
            paint(graphics);
            this.renderingOffscreen = false;
        }
    }

    /**
     * LEFT starts at -width and slides toward 0; any other direction goes from 0 to -width.
     * With a width of 240 and slideStep 60, the offsets are -240, -180, -120, -60, 0.
     */
    public final void startSlide(int direction) {
        // Only sets the start state. updateAnimation advances the offset, and paint shows the
        // offscreen image while sliding is true.
        synchronized (lock) {
            if (direction == Canvas.LEFT) {
                this.slideOffset = -getWidth();
            } else {
                this.slideOffset = 0;
            }
            this.slideDirection = direction;
            this.sliding = true;
            // footerDirty makes the next paint draw the header strip once over the slide and
            // redraw the footer.
            this.footerDirty = true;
        }
    }

    /**
     * Clears the held key so updateAnimation stops passing releases.
     */
    protected final void keyReleased(int keyCode) {
        lastKeyCode = Integer.MIN_VALUE;
        this.lastKeyTime = 0L;
        // Also resets the static Widget.scrollDelay to 150 ms on every release.
        Widget.scrollDelay = 150L;
    }

    /**
     * Draws either a slide frame or the list (fully or only its dirty items), then the header,
     * scroll bar and popups, and finally the footer. The pending flags are cleared at the end.
     */
    protected final void paint(Graphics graphics) {
        // A paint that no method here asked for, such as one after the canvas was uncovered, is
        // treated as a full redraw.
        if (!this.repaintRequested) {
            this.forceRedraw = true;
        }
        try {
            // layout() takes the lock itself. The check inside the lock below skips drawing if
            // layout has not completed.
            layout();
            synchronized (lock) {
                if (this.layoutValid) {
                    boolean drawn = false;
                    // On a live slide frame, the header is drawn into its own strip and dimmed if
                    // a popup is open and the overlay is not yet on.
                    if (this.sliding && this.footerDirty && this.stickyHeader != null && !this.renderingOffscreen) {
                        graphics.setClip(0, 0, getWidth(), this.stickyHeader.getHeight());
                        this.stickyHeader.render(graphics, 0, 0, false);
                        if (this.popupIndex > -1 && !this.overlayDrawn) {
                            drawTiledOverlay(graphics, 0, 0, getWidth(), this.stickyHeader.getHeight());
                        }
                    }
                    int headerHeight = 0;
                    // On screen, list drawing is shifted below the header. Offscreen there is no
                    // shift, because the image holds only the list.
                    if (this.stickyHeader != null && !this.renderingOffscreen) {
                        headerHeight = this.stickyHeader.getHeight();
                        graphics.translate(0, headerHeight);
                        graphics.setClip(0, 0, getWidth(), getListHeight());
                    }
                    // During a slide only the offscreen image is blitted. With width 240 and
                    // offset -120, screen x 0 to 240 shows image x 120 to 360, half of each page.
                    if (this.sliding) {
                        graphics.setClip(0, 0, getWidth(), getListHeight());
                        graphics.drawImage(this.offscreen, this.slideOffset, 0, Graphics.TOP | Graphics.LEFT);
                        this.slideStepPainted = true;
                    } else {
                        // A full redraw clears the list area to white (-1 is all bits set,
                        // including alpha) and repaints the background before the items.
                        if (this.forceRedraw) {
                            graphics.setColor(-1);
                            graphics.fillRect(0, 0, getWidth(), getListHeight());
                            if (this.background != null) {
                                if (this.stickyHeader == null || !this.renderingOffscreen) {
                                    this.background.paintAnchored(graphics, getWidth(), getListHeight());
                                } else {
                                    graphics.translate(0, -graphics.getTranslateY());
                                    this.background.paintAnchored(graphics, getWidth(), getListHeight());
                                    graphics.translate(0, headerHeight);
                                }
                            }
                        }
                        // Starting y for the first visible item. It is negative when that item is
                        // partly scrolled above the list.
                        int y = this.scrollOffset + this.itemTops[this.firstVisible];
                        for (int i = this.firstVisible; i <= this.lastVisible; i++) {
                            if (this.dirty[i] || this.forceRedraw) {
                                drawn = true;
                                // The clip starts at the list top and is shortened by the hidden
                                // part. For y = -10 and a height of 40, the clip is y 0 with
                                // height 30.
                                graphics.setClip(0, Math.max(y, 0), this.items[i].getTotalWidth(), this.itemHeights[i] + Math.min(y, 0));
                                // When a selectable item is redrawn alone, its area is first
                                // cleared to white and the background is redrawn, both inside the
                                // clip.
                                if (!this.forceRedraw && this.items[i].isSelectable()) {
                                    graphics.setColor(-1);
                                    graphics.fillRect(0, y, getWidth(), getListHeight());
                                    if (this.background != null) {
                                        this.background.paintAnchored(graphics, getWidth(), getListHeight());
                                    }
                                }
                                // The render flag is true on full redraws, for highlighted items,
                                // and while the overlay is on. In that last case the item is
                                // dimmed again so it matches the dimmed area around it.
                                if (this.forceRedraw || this.items[i].highlighted || (this.popupIndex != -1 && this.overlayDrawn)) {
                                    this.items[i].render(graphics, 0, y, true);
                                    if (this.popupIndex != -1 && this.overlayDrawn) {
                                        drawTiledOverlay(graphics, 0, y, this.items[i].getTotalWidth(), this.itemHeights[i]);
                                    }
                                } else {
                                    this.items[i].render(graphics, 0, y, false);
                                }
                                // Cleared per item, so only items that changed again are redrawn
                                // next time.
                                this.dirty[i] = false;
                            }
                            y += this.itemHeights[i];
                        }
                        if (this.stickyHeader != null) {
                            // Removes all vertical translation so the header is drawn at the top
                            // of the screen.
                            graphics.translate(0, -graphics.getTranslateY());
                            if (this.stickyDirty || this.forceRedraw) {
                                graphics.setClip(0, 0, getWidth(), headerHeight);
                                this.stickyHeader.paintContent(graphics, 0, 0);
                                drawn = true;
                                this.stickyDirty = false;
                                if (this.popupIndex > -1) {
                                    drawTiledOverlay(graphics, 0, 0, getWidth(), headerHeight);
                                }
                            }
                        }
                        // The bar is repainted only if something was drawn in this pass. It is
                        // drawn in list coordinates below the header and dimmed while popups are
                        // open.
                        if (this.scrollBar != null && this.scrollBar.visible && drawn) {
                            graphics.translate(0, headerHeight);
                            graphics.setClip(0, 0, getWidth(), getListHeight());
                            this.scrollBar.paintAnchored(graphics, getWidth(), getListHeight());
                            if (this.popupIndex != -1 && this.overlayDrawn) {
                                drawTiledOverlay(graphics, getWidth() - this.scrollBar.component.getTotalWidth(), 0, getWidth(), getListHeight());
                            }
                            graphics.translate(0, -headerHeight);
                        }
                        // Popups are drawn only on the live screen, and not during a slide or an
                        // offscreen render.
                        if (!this.sliding && !this.renderingOffscreen) {
                            if ((this.popupsDirty || drawn) && this.popupIndex > -1) {
                                // Each visible popup up to popupIndex is repainted in ascending
                                // order. The overlay is drawn just before the top popup, so the
                                // popups beneath are dimmed and the top one stays clear.
                                for (int i = 0; i <= this.popupIndex; i++) {
                                    if (((AnchorSlot) this.popups.elementAt(i)).visible) {
                                        graphics.setClip(0, 0, getWidth(), super.getHeight() - 30);
                                        // The overlay is translucent, so every extra draw darkens
                                        // further. The layers beneath are dimmed once, and
                                        // overlayDrawn stays true until no popup is open.
                                        if (i == this.popupIndex && !this.overlayDrawn) {
                                            drawTiledOverlay(graphics, 0, 0, getWidth(), super.getHeight() - 30);
                                            this.overlayDrawn = true;
                                        }
                                        ((AnchorSlot) this.popups.elementAt(i)).paintAnchored(graphics, getWidth(), super.getHeight() - 30);
                                    }
                                }
                                this.popupsDirty = false;
                            } else if (this.overlayDrawn && this.popupIndex == -1) {
                                this.overlayDrawn = false;
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
            // On failure, all pending flags are cleared so the next paint starts clean. Only
            // OutOfMemoryError reaches the controller, and other throwables are dropped.
            this.forceRedraw = false;
            this.popupsDirty = false;
            for (int i = 0; i < this.dirty.length; i++) {
                this.dirty[i] = false;
            }
            if ((th instanceof OutOfMemoryError) && this.controller != null) {
                this.controller.handleError(th);
            }
        }
        synchronized (lock) {
            // The footer is drawn on a footer change or a full redraw, but only when there is a
            // header, an open popup, or controller state[0] equal to 15.
            if ((this.footerDirty || this.forceRedraw) && (this.stickyHeader != null || this.popupIndex > -1 || (this.controller != null && this.controller.state[0] == 15))) {
                if (!this.renderingOffscreen) {
                    graphics.translate(0, -graphics.getTranslateY());
                    graphics.setClip(0, super.getHeight() - 30, getWidth(), 30);
                    ImageDrawer.fillGradient(graphics, 0, super.getHeight() - 30, getWidth(), 30, 15987699, 15132390, 0, 0, new int[0]);
                    graphics.setColor(13684944);
                    graphics.drawLine(0, super.getHeight() - 30, getWidth(), super.getHeight() - 30);
                    graphics.setColor(15790320);
                    graphics.drawLine(0, (super.getHeight() - 30) + 1, getWidth(), (super.getHeight() - 30) + 1);
                    graphics.setColor(16777215);
                    // A 2-pixel white bar at the centre separates the left and right label halves.
                    graphics.fillRect((getWidth() / 2) - 1, (super.getHeight() - 30) + 2, 2, 28);
                    graphics.setColor(0);
                    graphics.setFont(UiResources.font);
                    // Centres the font in the 30-pixel strip. A footer top of 290 with a font
                    // height of 16 gives 290 + 15 - 8 = 297.
                    int labelY = ((super.getHeight() - 30) + 15) - (UiResources.getFontHeight(UiResources.font) / 2);
                    if (leftCommand != null) {
                        // The left label starts at width/20 and is limited to half the width minus
                        // that margin. A width of 240 gives x 12 and a maximum of 108.
                        TextRenderer.drawText(leftCommand.getLabel(), graphics, getWidth() / 20, labelY, Graphics.TOP | Graphics.LEFT, UiResources.font, (getWidth() / 2) - (getWidth() / 20));
                    }
                    if (rightCommand != null) {
                        // The right label ends at 19/20 of the width, anchored TOP|RIGHT. A
                        // width of 240 gives 12000 * 19 / 1000 = 228.
                        TextRenderer.drawText(rightCommand.getLabel(), graphics, ((getWidth() * 1000) / 20) * 19 / 1000, labelY, Graphics.TOP | Graphics.RIGHT, UiResources.font, (getWidth() / 2) - (getWidth() / 20));
                    }
                    this.footerDirty = false;
                }
            }
        }
        // Reset after every paint, including offscreen renders, so the next unrequested paint is
        // treated as full again.
        this.forceRedraw = false;
        this.repaintRequested = false;
    }

    /**
     * Partial repaint: popups and dirty items are redrawn, but the list is not cleared.
     */
    public final void requestRepaint() {
        synchronized (lock) {
            this.popupsDirty = true;
            this.repaintRequested = true;
            repaint();
        }
    }

    /**
     * Full repaint of the list, popups and footer conditions on the next paint.
     */
    public final void invalidate() {
        synchronized (lock) {
            this.forceRedraw = true;
            this.popupsDirty = true;
            this.repaintRequested = true;
            repaint();
        }
    }

    // dims the given area by tiling a translucent white 20x20 image over it
    private static void drawTiledOverlay(Graphics graphics, int x, int y, int width, int height) {
        // One 20 by 20 tile of 400 pixels. Integer.MAX_VALUE gives alpha 0x7F with white RGB, so
        // each draw half-covers what is beneath.
        int[] pixels = new int[400];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Integer.MAX_VALUE;
        }
        // A new tile image is built on every call.
        Image tile = Image.createRGBImage(pixels, 20, 20, true);
        // The loops use <= so that a partial tile still covers the right and bottom edges.

        for (int dy = 0; dy <= height; dy += 20) {
            // The loops step by 20 including the end value. A height of 30 draws rows at 0 and 20,
            // covering down to 40.
            for (int dx = 0; dx <= width; dx += 20) {
                graphics.drawImage(tile, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Reads sliding under the lock, so callers see the value set by startSlide or updateAnimation.
     */
    public final boolean isSliding() {
        boolean result;
        synchronized (lock) {
            result = this.sliding;
        }
        return result;
    }

    /**
     * Returns true when the caller should repaint. It only sets repaintRequested and never calls
     * repaint itself.
     */
    public final boolean updateAnimation() {
        synchronized (lock) {
            boolean changed = false;
            // While a key is recorded as held and more than scrollDelay ms (300) have passed since
            // the press, each call passes a release of that key to the controller.
            if (lastKeyCode != Integer.MIN_VALUE && this.controller != null && System.currentTimeMillis() - this.lastKeyTime > scrollDelay) {
                this.controller.keyReleased(lastKeyCode);
            }
            if (this.layoutValid) {
                try {
                    // While sliding, it returns true on every call so painting continues, but it
                    // moves the offset only after a frame was painted.
                    if (this.sliding) {
                        // The offset advances only after paint has drawn the current one and set
                        // slideStepPainted, so every step is shown at least once before the next.
                        if (this.slideStepPainted) {
                            if (this.slideDirection == Canvas.LEFT) {
                                // LEFT moves toward 0 in slideStep increments, clamped at 0, and
                                // ends on the painted call after reaching it. With width 240 and
                                // step 60: -240, -180, -120, -60, 0, then stop.
                                if (this.slideOffset == 0) {
                                    this.sliding = false;
                                } else {
                                    this.slideOffset += this.slideStep;
                                    if (this.slideOffset > 0) {
                                        this.slideOffset = 0;
                                    }
                                }
                            } else if (this.slideOffset == (-getWidth())) {
                                this.sliding = false;
                            } else {
                                this.slideOffset -= this.slideStep;
                                if (this.slideOffset <= (-getWidth())) {
                                    this.slideOffset = -getWidth();
                                }
                            }
                            // Requires another painted frame before the next step.
                            this.slideStepPainted = false;
                        }
                        this.repaintRequested = true;
                        return true;
                    }
                    // Visible popups that report a change mark all popups for repainting.
                    for (int i = 0; i < this.popups.size(); i++) {
                        AnchorSlot anchorSlot = (AnchorSlot) this.popups.elementAt(i);
                        if (anchorSlot.visible && anchorSlot.component.consumeChanged()) {
                            this.popupsDirty = true;
                            changed = true;
                        }
                    }
                    // Only items in the visible range are polled, and each one that changed gets
                    // its dirty flag.
                    if (this.firstVisible > -1) {
                        for (int i = this.firstVisible; i <= this.lastVisible; i++) {
                            if (this.items[i] != null && this.items[i].consumeChanged()) {
                                this.dirty[i] = true;
                                changed = true;
                            }
                        }
                    }
                    if (this.stickyHeader != null && this.stickyHeader.consumeChanged()) {
                        this.stickyDirty = true;
                        changed = true;
                    }
                    if (changed) {
                        this.repaintRequested = true;
                    }
                    // False means nothing changed since the last poll, so no repaint is needed.
                    return changed;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Exceptions are printed and passed to the controller, and no repaint is
                    // requested.
                    if (this.controller != null) {
                        this.controller.handleError(e);
                    }
                    return false;
                }
            }
            // While layout is pending, nothing is polled and false is returned.
            return false;
        }
    }

    /**
     * Becoming visible forces a full redraw and queues run for another after pending events.
     */
    protected final void showNotify() {
        invalidate();
        if (this.controller != null) {
            this.controller.getDisplay().callSerially(this);
        }
        // Timer 18 is restarted with a 30000 ms period only when it already has a start time.
        if (Timers.getStartTime(18) > 0) {
            Timers.setStartTime(18, System.currentTimeMillis());
            Timers.setPeriod(18, 30000L);
        }
    }

    /**
     * A key held when the canvas is hidden is treated as released. Timer 18, if started, gets a
     * period of Long.MAX_VALUE.
     */
    protected final void hideNotify() {
        keyReleased(lastKeyCode);
        if (Timers.getStartTime(18) != 0) {
            Timers.setPeriod(18, Long.MAX_VALUE);
        }
    }

    /**
     * Redraws only the selected item on the next paint. It does nothing when no item is selected.
     */
    public final void markSelectedDirty() {
        synchronized (lock) {
            if (this.selectedIndex != -1) {
                this.dirty[this.selectedIndex] = true;
                this.repaintRequested = true;
                repaint();
            }
        }
    }

    /**
     * Searches only the visible range, since items outside it are not painted. A widget that is
     * not visible is left unmarked.
     */
    public final void markItemDirty(Widget widget) {
        synchronized (lock) {
            for (int i = this.firstVisible; i <= this.lastVisible && this.firstVisible > -1; i++) {
                if (this.items[i] == widget) {
                    this.dirty[i] = true;
                    this.repaintRequested = true;
                    repaint();
                    return;
                }
            }
        }
    }

    /**
     * This is the height of the scrolling list area, not of the screen. Once the footer
     * is shown it leaves out the 30-pixel footer strip and the sticky header. For example, a
     * 320-pixel screen with a 40-pixel header gives 250. Popups and the footer use
     * super.getHeight() because they are measured against the whole screen.
     * Not an override of getHeight(): the emulator sizes repaints and places a full-screen canvas by it.
     */
    public final int getListHeight() {
        synchronized (lock) {
            if (this.footerHidden) {
                return super.getHeight();
            }
            return (super.getHeight() - 30) - (this.stickyHeader != null ? this.stickyHeader.getHeight() : 0);
        }
    }

    /**
     * Only flips the flag. layoutValid is not cleared, so heights from an earlier layout remain
     * until something else invalidates it.
     */
    public final void setFooterShown(boolean shown) {
        synchronized (lock) {
            this.footerHidden = !shown;
        }
    }

    /**
     * Commands are compared by identity, so passing the same pair again causes no repaint.
     */
    public final void setCommands(Command left, Command right) {
        synchronized (lock) {
            if (left == leftCommand && right == rightCommand) {
                return;
            }
            leftCommand = left;
            rightCommand = right;
            this.footerDirty = true;
            // repaintRequested is not set, so this paint counts as unrequested and redraws
            // everything, including the footer.
            repaint();
        }
    }

    /**
     * These static getters read the shared command fields under the lock, matching the writes in
     * setCommands.
     */
    public static Command getLeftCommand() {
        Command command;
        synchronized (lock) {
            command = leftCommand;
        }
        return command;
    }

    public static Command getRightCommand() {
        Command command;
        synchronized (lock) {
            command = rightCommand;
        }
        return command;
    }

    /**
     * Run on the display thread after callSerially from showNotify, and requests a full redraw.
     */
    public final void run() {
        invalidate();
    }
}

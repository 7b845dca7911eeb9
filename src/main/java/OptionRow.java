/*
 * A list row in two bands. A 30-pixel coloured header shows an icon or spinner and a hint. An
 * optional 30-pixel light band below it shows the label between optional arrows. configure,
 * setLabel, setFlagOn, setFlagOff and clearContent change the state and set dirty, and
 * consumeChanged tells the caller when a repaint is due. layout derives the height from whether a
 * label exists, so it has to run again after the label is added or removed. Mode 2 draws a fixed
 * title string and skips arrows and overlay images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class OptionRow
extends Widget {
    /**
     * Mode 2 is the plain default. Modes 1 and 3 draw overlay images and arrows, and mode 3 also
     * swaps in image 77 as the right arrow when a flag is set.
     */
    private int mode;
    public short labelId;
    public Image icon;
    public String label;
    public String hint;
    private Sprite spinner;
    public int iconId;
    private Image overlayImage;
    private boolean active;
    public boolean spinning;
    public boolean dirty;
    /**
     * Together with frameDelay, this limits the spinner to at most one frame step per 250 ms.
     */
    private long lastFrameTime;
    private int frameDelay;
    private int contentX;
    private Image leftArrow;
    private Image rightArrow;
    private boolean hasSecondary;
    public boolean hasPrimary;

    public OptionRow() {
        this.mode = 2;
        this.labelId = -1;
        this.label = null;
        this.icon = UiResources.getImage((short)64);
        this.hint = null;
        this.iconId = 0;
        this.active = true;
        this.spinning = false;
        this.dirty = false;
        this.frameDelay = 250;
        this.hasSecondary = false;
        this.hasPrimary = false;
        this.contentX = 0;
        Image image = UiResources.getImage((short)65);
        // The strip is cut into square frames the size of its width. The reference pixel sits at
        // the left edge, halfway down, so the spinner can be placed like icons drawn with
        // LEFT|VCENTER.
        this.spinner = new Sprite(image, image.getWidth(), image.getWidth());
        this.spinner.defineReferencePixel(0, this.spinner.getHeight() / 2);
        // 61 is two 30-pixel bands plus the one-pixel bottom line, the same value layout gives for
        // a labelled row.
        this.height = 61;
    }

    /**
     * textId is narrowed to short, and an image id of -1 clears that arrow. Modes other than 2
     * load the icon from iconId, so iconId has to be set before this call.
     */
    public final void configure(int textId, int leftImageId, int rightImageId, int newMode) {
        this.labelId = (short)textId;
        this.label = null;
        this.mode = newMode;
        if (leftImageId != -1) {
            this.leftArrow = UiResources.getImage((short)leftImageId);
        } else {
            this.leftArrow = null;
        }
        if (rightImageId != -1) {
            this.rightArrow = UiResources.getImage((short)rightImageId);
        } else {
            this.rightArrow = null;
        }
        this.dirty = true;
        if (newMode == 2) {
            this.icon = UiResources.getImage((short)64);
        } else {
            this.icon = UiResources.getImage((short)this.iconId);
        }
    }

    public final void setLabel(String text) {
        this.labelId = -1;
        this.label = text;
        this.dirty = true;
    }

    public final void paintContent(Graphics graphics, int x, int y) {
        int textOffset = 0;
        graphics.setColor(3369666);
        graphics.drawLine(x, y, this.width, y);
        ImageDrawer.fillGradient(graphics, x, y, this.width, 30, 5737437, 3897304, 1, 3700183, new int[0]);
        graphics.drawLine(x, y + 30, this.width, y + 30);
        // Width left for the hint after the icon and 10 pixels of padding.
        int hintWidth = this.width - 10 - this.icon.getWidth();
        this.contentX = x + 5;
        // An inactive or busy row shows the animated spinner instead of its icon
        if (!(this.active || this.mode == 2) || this.spinning && this.mode != 2) {
            // The frame advances only once more than frameDelay ms have passed, so repainting
            // faster does not speed up the animation. Mode 2 never shows the spinner.
            if (System.currentTimeMillis() - this.lastFrameTime > this.frameDelay) {
                this.spinner.nextFrame();
                this.lastFrameTime = System.currentTimeMillis();
            }
            this.spinner.setRefPixelPosition(this.contentX, y + 15);
            this.spinner.paint(graphics);
        } else if ((this.mode == 1 || this.mode == 3) && this.overlayImage != null) {
            graphics.drawImage(this.overlayImage, this.contentX, y + 15, Graphics.LEFT | Graphics.VCENTER);
        } else {
            graphics.drawImage(this.icon, this.contentX, y + 15, Graphics.LEFT | Graphics.VCENTER);
        }
        graphics.setColor(-1);
        // Centres the text vertically in the header band. With a font height of 20, spare is 10
        // and the text bottom sits 5 pixels above the band's lower edge.
        int spare = 30 - UiResources.getFontHeight(UiResources.titleFont);
        if (spare > 0) {
            textOffset = spare / 2;
        }
        if (this.mode == 2) {
            graphics.setFont(UiResources.titleFont);
            UiResources.drawString((short)0, graphics, x + 10 + this.icon.getWidth(), y + 30 - textOffset, Graphics.LEFT | Graphics.BOTTOM);
        } else if (this.hint != null) {
            TextRenderer.drawText(this.hint, graphics, x + 10 + this.icon.getWidth(), y + 30 - textOffset, Graphics.LEFT | Graphics.BOTTOM, UiResources.titleFont, hintWidth);
        }
        // Second line holds the label, framed by optional arrows
        if (!(this.labelId == -1 && this.label == null)) {
            y += 30;
            ImageDrawer.fillGradient(graphics, x, y, this.width, 30, 15987699, 15132390, 0, 0, new int[0]);
            graphics.setColor(13684944);
            graphics.drawLine(x, y + 30, this.width, y + 30);
            graphics.setColor(15790320);
            graphics.drawLine(x, y + 30 + 1, this.width, y + 30 + 1);
            graphics.setColor(0);
            if (this.mode == 1 || this.mode == 3) {
                if (this.leftArrow != null) {
                    graphics.fillTriangle(x + 5, y + 15, x + 5 + 6, y + 15 - 6, x + 5 + 6, y + 15 + 6);
                    graphics.drawImage(this.leftArrow, x + 10 + 6, y + 15, Graphics.LEFT | Graphics.VCENTER);
                }
                if (this.rightArrow != null) {
                    graphics.fillTriangle(this.width - 5, y + 15, this.width - 5 - 6, y + 15 - 6, this.width - 5 - 6, y + 15 + 6);
                    graphics.drawImage(this.rightArrow, this.width - 10 - 6, y + 15, Graphics.RIGHT | Graphics.VCENTER);
                }
            }
            // The label gets a 10-pixel margin without arrows and 24 pixels when either arrow is
            // set. Mode 2 never draws arrows, so it keeps the wider width.
            int labelWidth = this.leftArrow == null && this.rightArrow == null ? this.width - 10 : this.width - 24;
            if (this.mode == 2) {
                labelWidth = this.width - 10;
            }
            graphics.setFont(UiResources.labelFont);
            // labelId wins over label. setLabel and configure each clear the other one, so
            // normally only one of them is set.
            if (this.labelId != -1) {
                UiResources.drawText(this.labelId, graphics, this.width / 2, y + 15 - UiResources.getFontHeight(UiResources.labelFont) / 2, Graphics.HCENTER | Graphics.TOP, UiResources.labelFont, labelWidth);
            } else if (this.label != null) {
                TextRenderer.drawText(this.label, graphics, this.width / 2, y + 15 - UiResources.getFontHeight(UiResources.labelFont) / 2, Graphics.HCENTER | Graphics.TOP, UiResources.labelFont, labelWidth);
            }
        }
    }

    /**
     * Returns true on every call while the spinner is showing, which keeps the animation
     * repainting. Otherwise it reports dirty once and clears it.
     */
    public final boolean consumeChanged() {
        if (!this.active && this.mode != 2 || this.spinning && this.mode != 2) {
            return true;
        }
        if (this.dirty) {
            this.dirty = false;
            return true;
        }
        return false;
    }

    public final void layout(int availableWidth, int availableHeight) {
        this.width = availableWidth - this.marginLeft - this.marginRight;
        // A row with a label gives 30*2+1 = 61; a row without one gives 31.
        this.height = 30 * ((this.labelId == -1 && this.label == null ? 0 : 1) + 1) + 1;
    }

    /**
     * Only ids 29 and 54 are flags, and setting a flag that is already on returns without marking
     * dirty. The overlay becomes 27 when both flags are on, the matching image when one is on, and
     * otherwise keeps its previous image.
     */
    public final void setFlagOn(short imageId) {
        if (imageId == 29) {
            if (this.hasPrimary) {
                return;
            }
            this.hasPrimary = true;
        } else if (imageId == 54) {
            if (this.hasSecondary) {
                return;
            }
            this.hasSecondary = true;
        }
        this.overlayImage = this.hasPrimary && this.hasSecondary ? UiResources.getImage((short)27) : (this.hasPrimary ? UiResources.getImage((short)29) : (this.hasSecondary ? UiResources.getImage((short)54) : this.overlayImage));
        if (this.mode == 3 && (this.hasPrimary || this.hasSecondary)) {
            this.rightArrow = UiResources.getImage((short)77);
        }
        this.dirty = true;
    }

    public final void setFlagOff(short imageId) {
        if (imageId == 29) {
            if (!this.hasPrimary) {
                return;
            }
            this.hasPrimary = false;
        } else if (imageId == 54) {
            if (!this.hasSecondary) {
                return;
            }
            this.hasSecondary = false;
        } else if (imageId == -1) {
            this.hasSecondary = false;
            this.hasPrimary = false;
        }
        // The overlay is rebuilt from the remaining flags, preferring 29 over 54, and is null when
        // neither is on. Id -1 clears both flags.
        this.overlayImage = this.hasPrimary ? UiResources.getImage((short)29) : (this.hasSecondary ? UiResources.getImage((short)54) : null);
        // Nothing here resets the right arrow, so image 77 stays after the last flag is cleared.
        if (this.mode == 3 && (this.hasPrimary || this.hasSecondary)) {
            this.rightArrow = UiResources.getImage((short)77);
        }
        this.dirty = true;
    }

    /**
     * Only activation marks the row dirty. An inactive row outside mode 2 already makes
     * consumeChanged return true.
     */
    public final void setActive(boolean active) {
        this.active = active;
        if (this.active) {
            this.dirty = true;
        }
    }

    /**
     * Restores the mode-2 defaults but sets iconId to 1, whereas the constructor sets 0. A later
     * configure with another mode will therefore load image 1 unless iconId is changed.
     */
    public final void clearContent() {
        this.mode = 2;
        this.icon = UiResources.getImage((short)64);
        this.overlayImage = null;
        this.labelId = -1;
        this.label = null;
        this.hint = null;
        this.iconId = 1;
        this.active = true;
        this.spinning = false;
        this.leftArrow = null;
        this.rightArrow = null;
        this.hasSecondary = false;
        this.hasPrimary = false;
        this.dirty = true;
    }
}

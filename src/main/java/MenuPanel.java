import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Dialog panel: wrapped text from a resource id or a string, an optional image or animated sprite,
 * and an optional wait indicator. Lines topIndex..bottomIndex are the visible window.
 */
public final class MenuPanel extends Widget {

    // 0: text panel, 1: panel with wait indicator
    public int style;
    private boolean scrollable = false;
    /**
     * Fired 5000 ms after the first paint when autoDismiss is set.
     */
    private final Element autoAction = new Element(this, 5);
    private Sprite sprite;
    private Sprite indicatorSprite;
    private Image image;
    public int ownerState = 0;
    public Command primaryCommand;
    public Command secondaryCommand;
    public Command tertiaryCommand;
    public short textId = -1;
    private String text = null;
    private int[] lines;
    private long startTime;
    private long lastTick;
    private int tickInterval = 50;
    private int topIndex = 0;
    private int bottomIndex = 0;
    private int visibleCount = 0;
    public int timerId = -1;
    private boolean autoDismiss = false;
    private final Element pressAction = new Element(this, 0);

    public final synchronized void setImageItem(final short text, final short imageId, final int style, final Command primary, final Command secondary, final Command tertiary, final int ownerState, final int timerId) {
        setItem(text, imageId, style, false, primary, secondary, null, ownerState, timerId, false);
    }

    public final synchronized void setTextItem(final String text, final short imageId, final int style, final Command primary, final Command secondary, final Command tertiary, final int ownerState, final int timerId) {
        setTextItemFull(text, imageId, 0, false, primary, secondary, null, ownerState, -1);
    }

    public final synchronized void setSpriteItem(final short text, final short imageId, final int style, final Command primary, final Command secondary, final Command tertiary, final int ownerState, final int timerId, final boolean animated) {
        setItem(text, imageId, 0, false, primary, secondary, null, ownerState, -1, animated);
    }

    public final synchronized void setItem(final short text, final short imageId, final int style, final boolean autoDismiss, final Command primary, final Command secondary, final Command tertiary, final int ownerState, final int timerId, final boolean animated) {
        // a panel showing text 119 is not replaced
        if (textId == 119) {
            return;
        }

        // 0 means the auto-dismiss countdown has not started; paintContent starts it.
        this.startTime = 0;
        this.timerId = timerId;
        this.image = null;
        this.text = null;
        this.textId = text;
        this.style = style;
        if (style == 1) {
            final Image i = UiResources.getImage((short) 51);
            // The indicator strip holds 3 frames stacked vertically; a 48 px tall image gives 16
            // px frames.
            indicatorSprite = new Sprite(i, i.getWidth(), i.getHeight() / 3);
        } else {
            indicatorSprite = null;
        }
        this.autoDismiss = autoDismiss;
        this.primaryCommand = primary;
        this.secondaryCommand = secondary;
        this.tertiaryCommand = tertiary;
        this.ownerState = ownerState;

        if (animated) {
            this.image = null;
            final Image i = UiResources.getImage(imageId);
            // Frames are square, image width by image width: a 32 x 128 image gives 4 frames. The
            // centred reference pixel lets setRefPixelPosition centre the sprite.
            this.sprite = new Sprite(i, i.getWidth(), i.getWidth());
            sprite.defineReferencePixel(sprite.getWidth() / 2, sprite.getHeight() / 2);
        } else {
            this.sprite = null;
            this.image = UiResources.getImage(imageId);
        }
    }

    /**
     * Clears textId and the wrapped lines, so the next layout wraps the string instead of a
     * resource. No wait indicator is shown.
     */
    public final synchronized void setTextItemFull(final String text, final short imageId, final int style, final boolean autoDismiss, final Command primary, final Command secondary, final Command tertiary, final int ownerState, final int timerId) {
        if (textId == 119) {
            return;
        }

        this.startTime = 0;
        this.timerId = timerId;
        this.sprite = null;
        this.indicatorSprite = null;
        this.textId = -1;
        this.lines = null;
        this.text = text;
        this.image = UiResources.getImage(imageId);
        this.style = style;
        this.autoDismiss = autoDismiss;
        this.primaryCommand = primary;
        this.secondaryCommand = secondary;
        this.tertiaryCommand = tertiary;
        this.ownerState = ownerState;
    }

    public final synchronized void paintContent(Graphics g, int oX, int oY) {
        if (autoDismiss && startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        final int midX = oX + width / 2;
        int cY = oY + (height / 3);
        // An absolute y at three quarters of the panel, where the wait indicator is centred.
        final int indicatorY = oY + (height / 4 * 3);

        g.setColor(0xFFFFFF);
        g.fillRect(oX + 2, oY + 2, getWidth() - 1 - 4, getHeight() - 1 - 4);
        g.setColor(0xE6E6E6);
        g.drawRoundRect(oX + 1, oY + 1, getWidth() - 1 - 2, getHeight() - 1 - 2, 4, 4);
        g.drawRoundRect(oX, oY, getWidth() - 1, getHeight() - 1, 6, 6);
        g.drawRect(oX + 2, oY + 2, getWidth() - 1 - 4, getHeight() - 1 - 4);
        g.setColor(0xCCCCCC);
        g.drawRoundRect(oX + 2, oY + 2, getWidth() - 1 - 4, getHeight() - 1 - 4, 4, 4);

        g.setColor(0x000000);
        g.setFont(UiResources.textFont);

        if (indicatorSprite != null) {
            // With an indicator in styles other than 0, the text starts 10 px below the top.
            if (style != 0) {
                cY = oY + 10;
            }
        }
        switch (style) {
            case 0: {
                int textY = 0;
                int imgYOffset = 0;
                // The graphic offsets the text only when exactly one of image and sprite is set.
                if (image != null) {
                    if (sprite == null) {
                        imgYOffset = image.getHeight();
                    }
                }
                if (sprite != null) {
                    if (image == null) {
                        imgYOffset = sprite.getHeight();
                    }
                }
                if (lines != null) {
                    if (scrollable) {
                        // Centres the window, its arrows and the graphic. With height 200, graphic
                        // 40 and 5 lines of 20 px: gap = 154 - 100 - 6 = 48, so cY = oY + 24 + 20.
                        int gap = (height - 6 - imgYOffset) - (visibleCount * UiResources.getFontHeight(UiResources.textFont));
                        gap -= 6;
                        cY = oY + (gap / 2) + (imgYOffset / 2);

                        g.setColor(0xCCCCCC);
                        int py = cY + (imgYOffset / 2) + 4;
                        // draw up arrow
                        if (topIndex > 0) {
                            g.fillTriangle(midX + 8, py + 4, midX, py, midX - 8 + 1, py + 4);
                        }
                        py += 4 + visibleCount * UiResources.getFontHeight(UiResources.textFont);
                        // draw down arrow
                        if (bottomIndex < lines.length - 1) {
                            g.fillTriangle(midX + 8, py, midX, py + 4, midX - 8, py);
                        }
                        textY = cY + (imgYOffset / 2) + 8 - 1;
                    } else {

                        // Free space is split in thirds: the graphic centre sits one third down
                        // and the text starts at two thirds.
                        final int gap = (height - 6 - imgYOffset) - (lines.length * UiResources.getFontHeight(UiResources.textFont));
                        final int d = gap / 3;
                        cY = oY + (d) + (imgYOffset / 2) + 3;
                        textY = oY + (d * 2) + imgYOffset + 3;
                    }
                    // draw text
                    g.setColor(0);
                    if (textId != -1) {
                        // Draws at most visibleCount lines, from topIndex up to bottomIndex
                        // inclusive.
                        for (int i = topIndex, k = 0; i < bottomIndex + 1 && k < visibleCount; ++i, ++k) {
                            UiResources.drawLine(g, midX, textY + (k * UiResources.getFontHeight(UiResources.textFont)), Graphics.HCENTER | Graphics.TOP, lines, i);
                        }
                    } else if (text != null) {
                        for (int i = topIndex, k = 0; i < bottomIndex + 1 && k < visibleCount; ++i, ++k) {
                            TextRenderer.drawLine(text, g, midX, textY + (k * UiResources.getFontHeight(UiResources.textFont)), Graphics.HCENTER | Graphics.TOP, lines, i);
                        }
                    }

                    if (image != null) {
                        if (sprite == null) {
                            g.drawImage(image, midX, cY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    if (sprite != null) {
                        if (image == null) {
                            sprite.setRefPixelPosition(midX, cY);
                            sprite.paint(g);
                            // Advances the animation once per paint; consumeChanged paces the
                            // repaints.
                            sprite.nextFrame();
                        }
                    }
                }
                break;
            }
            default: {
                int k = 0, textY = 0;
                if (textId != -1) {
                    textY = cY;
                    if (visibleCount >= lines.length) {
                        // When every line fits, the block is centred between the text start and
                        // indicatorY.
                        textY += (indicatorY - textY - (lines.length * UiResources.getFontHeight(UiResources.textFont))) / 2;
                    }
                    for (int i = topIndex; i < bottomIndex + 1; ++i) {
                        UiResources.drawLine(g, midX, textY + (k * UiResources.getFontHeight(UiResources.textFont)), Graphics.HCENTER | Graphics.TOP, lines, i);
                        if (++k == visibleCount) {
                            break;
                        }
                    }
                } else if (text != null) {
                    textY = cY;

                    for (int i = topIndex, j = 0; i < bottomIndex + 1 && j < visibleCount; ++i, ++j) {
                        TextRenderer.drawLine(text, g, midX, textY + (j * UiResources.getFontHeight(UiResources.textFont)), Graphics.HCENTER | Graphics.TOP, lines, i);
                    }
                }

                g.setColor(0xCCCCCC);

                // Arrows appear only when lines are hidden above or below the window.
                if (topIndex > 0) {
                    g.fillTriangle(midX + 8, textY - 1, midX, textY - 1 - 4, midX - 8, textY - 1);
                }
                if (bottomIndex < lines.length - 1) {
                    g.fillTriangle(midX + 8, textY + (k * UiResources.getFontHeight(UiResources.textFont)) + 4, midX, textY + (k * UiResources.getFontHeight(UiResources.textFont)) + 4 + 4, midX - 8, textY + (k * UiResources.getFontHeight(UiResources.textFont)) + 4);
                }
                g.setColor(0);
                break;
            }
        }
        if (indicatorSprite != null) {
            if (style == 1) {
                // The indicator's reference pixel is left at its top-left, so half its size is
                // subtracted to centre it on midX and indicatorY.
                indicatorSprite.setRefPixelPosition(midX - (indicatorSprite.getWidth() / 2), indicatorY - (indicatorSprite.getHeight() / 2));
                indicatorSprite.paint(g);
                indicatorSprite.nextFrame();
            }
        }
    }

    /**
     * Fires autoAction at most once per countdown. Resetting startTime lets the next paint start a
     * new 5000 ms countdown. Style 1 always repaints for the indicator; a sprite repaints every
     * tickInterval ms.
     */
    public final synchronized boolean consumeChanged() {
        if (autoDismiss && startTime != 0) {
            if (System.currentTimeMillis() - startTime > 5000) {
                dispatch(autoAction);
                startTime = 0;
            }
        }
        if (style == 1) {
            return true;
        }
        if (sprite != null) {
            if (System.currentTimeMillis() - lastTick > tickInterval) {
                lastTick = System.currentTimeMillis();
                return true;
            }
            return false;
        }

        return false;
    }

    public final boolean onKey(int keyCode) {
        if (keyCode == -20) {
            dispatch(pressAction);
            return true;
        }

        return false;
    }

    /**
     * Unless skip is set, calls closer than scrollDelay ms are ignored. The window moves one line
     * at a time, and false means it is already at that end.
     */
    public final boolean scroll(int direction, boolean skip) {
        long time = System.currentTimeMillis();
        if (!skip) {
            if (time - lastScrollTime < scrollDelay) {
                return false;
            }
        }
        lastScrollTime = time;
        switch (direction) {
            case Canvas.UP: {
                if (topIndex == 0) {
                    return false;
                }
                topIndex--;
                if (bottomIndex != 0) {
                    bottomIndex--;
                }
                return true;
            }
            case Canvas.DOWN: {
                // Stops once the last wrapped line is inside the window.
                if (bottomIndex + 1 > lines.length - 1) {
                    return false;
                }
                topIndex++;
                bottomIndex++;
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Must run after the content setters, because it wraps the text and resets the window to the
     * top.
     */
    public final synchronized void layout(int viewWidth, int viewHeight) {
        switch (style) {
            case 0: {
                marginLeft = marginRight = 15;
                marginBottom = marginTop = 35;
                break;
            }
            default: {
                marginLeft = marginRight = 15;
                // Other styles use a quarter of the view as top and bottom margin: a 320 px view
                // leaves 160 px of height.
                marginBottom = marginTop = (viewHeight) / 4;
                break;
            }
        }

        width = viewWidth - marginLeft - marginRight;
        height = viewHeight - marginTop - marginBottom;

        if (textId != -1) {
            // Wraps 20 px narrower than the panel to leave side padding.
            lines = UiResources.wrapText(textId, width - 20, UiResources.textFont, false);
        } else if (text != null) {
            lines = TextRenderer.wrap(text, width - 20, width - 20, UiResources.textFont);
        }

        int imgYOffset = 0;
        if (lines != null) {
            if (image != null) {
                if (sprite == null) {
                    imgYOffset = image.getHeight();
                }
            }
            if (sprite != null) {
                if (image == null) {
                    imgYOffset = sprite.getHeight();
                }
            }
            switch (style) {
                case 0: {
                    int d = this.height / 3;
                    // A large third is replaced by 8 px plus half the graphic. With height 250 and
                    // no graphic, d = 8, textY = 11, and visibleCount = 236 / font height.
                    if (d > imgYOffset) {
                        d = 8 + (imgYOffset / 2);
                    }
                    final int textY = d + (imgYOffset / 2) + 3;
                    visibleCount = (this.height - textY - 3) / UiResources.getFontHeight(UiResources.textFont);
                    topIndex = 0;
                    if (visibleCount < lines.length) {
                        // leave room for the scroll arrows
                        visibleCount = (this.height - textY - 3 - 8 - 2) / UiResources.getFontHeight(UiResources.textFont);
                        scrollable = true;
                        bottomIndex = visibleCount - 1;
                    } else {
                        bottomIndex = lines.length - 1;
                        scrollable = false;
                    }
                    break;
                }
                default: {
                    // use 3/4 of dialog and count items available
                    visibleCount = ((this.height * 3 / 4) - 10 - 12) / UiResources.getFontHeight(UiResources.textFont);
                    topIndex = 0;

                    if (visibleCount > lines.length) {
                        bottomIndex = lines.length - 1;
                    } else {
                        bottomIndex = visibleCount - 1;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Drops the graphics and the string only; the wrapped lines and textId are kept.
     */
    public final synchronized void clearContent() {
        this.sprite = null;
        this.indicatorSprite = null;
        this.image = null;
        this.text = null;
    }
}

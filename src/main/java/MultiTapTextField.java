import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MultiTapTextField extends Widget implements CommandListener {
    private Image prefixIcon;
    private StringBuffer text = new StringBuffer();
    private char[] chars;
    private int viewStart = 0;
    private int viewEnd = 0;
    private static final Font textFont = UiResources.fieldFont;
    private final Element insertedAction = new Element(this, 4);
    private final Element deleteAction = new Element(this, 8);
    private final Element upAction = new Element(this, 2);
    private final Element downAction = new Element(this, 3);
    private final Element enteredFromAboveAction = new Element(this, 9);
    private int inputType;
    private int lastKey;
    private long lastKeyTime;
    private long deleteTimer;
    private long keyPressTime;
    private long blinkTime;
    private int cycleIndex;
    private int cursorPos;
    private char pendingChar;
    private int mode;
    private boolean cursorHidden = false;
    private boolean dirty = false;
    private byte displayStyle = 0;
    private int availWidth = 0;
    private short titleId = -1;
    private short hintId = -1;
    private boolean active = true;
    private int[] lines;
    private static final Image activeBg = UiResources.getImage((short) 43);
    private static final Image inactiveBg = UiResources.getImage((short) 42);
    private int lineHeight = 34;
    private long holdStartTime = 0;
    private boolean smallFont = false;
    private int maxLength = 0;
    private Image modeIcon;
    private boolean useTextBox;
    private static Display display;
    private static TextBox textBox;
    private static CommandMenuController listener;
    private Command leftCommand;
    private Command rightCommand;
    private short titleTextId = -1;

    public void initWithTitleId(short titleId, int inputType, boolean smallFont, Display display, CommandMenuController listener, Command leftCommand, Command rightCommand, int titleTextId) {
        configure(titleId, null, inputType, (short) -1, false, 0, true, display, listener, leftCommand, rightCommand, (short) titleTextId);
    }

    public void initWithHint(short titleId, int inputType, short hintId, boolean smallFont, Display display, CommandMenuController listener, Command leftCommand, Command rightCommand) {
        configure(titleId, null, inputType, hintId, false, 0, true, display, listener, leftCommand, rightCommand, (short) -1);
    }

    public void initFull(short titleId, int inputType, short hintId, boolean smallFont, boolean useTextBox, Display display, CommandMenuController listener, Command leftCommand, Command rightCommand, short titleTextId) {
        configure(titleId, null, inputType, hintId, smallFont, 0, useTextBox, display, listener, leftCommand, rightCommand, titleTextId);
    }

    public void initWithImage(Image image, int inputType, boolean smallFont, Display display, CommandMenuController listener, Command leftCommand, Command rightCommand) {
        configure((short) -1, image, TextField.ANY, (short) -1, false, 0, false, display, listener, null, null, (short) -1);
    }

    public void configure(short titleId, Image prefixIcon, int inputType, short hintId, boolean smallFont, int maxLength, boolean useTextBox, Display display, CommandMenuController listener, Command leftCommand, Command rightCommand, short titleTextId) {
        super.resetState();
        this.useTextBox = useTextBox;
        this.titleTextId = titleTextId;
        this.display = display;
        this.listener = listener;
        this.leftCommand = leftCommand;
        this.rightCommand = rightCommand;
        this.active = true;
        this.text.delete(0, this.text.length());
        this.chars = new char[0];
        this.viewStart = 0;
        this.viewEnd = 0;
        this.mode = 0;
        this.modeIcon = UiResources.getImage((short) 33);
        this.titleId = titleId;
        this.prefixIcon = prefixIcon;
        this.inputType = inputType;
        this.highlighted = true;
        if (this.inputType == TextField.PHONENUMBER) {
            this.mode = 3;
            this.modeIcon = UiResources.getImage((short) 36);
        }
        this.enabled = true;
        this.cursorPos = 0;
        this.displayStyle = 0;
        this.hintId = hintId;
        this.lines = null;
        this.smallFont = smallFont;
        this.maxLength = maxLength;
        if (this.displayStyle != 1) {
            this.active = false;
            this.cursorHidden = true;
        }
    }

    private int getInputType() {
        if (inputType == TextField.PASSWORD) {
            return TextField.ANY | TextField.PASSWORD;
        } else {
            return inputType;
        }
    }

    public boolean onKey(int keyCode) {
        synchronized (MenuCanvas.lock) {
            if (useTextBox) {
                if (keyCode < 32 && keyCode != 8 && keyCode != -20) {
                    return false;
                } else {
                    textBox = new TextBox(getTitle(), null, 255, getInputType());
                    textBox.setCommandListener(this);

                    // Set input mode based on field type
                    if (getInputType() == TextField.ANY) {
                        textBox.setConstraints(TextField.INITIAL_CAPS_SENTENCE);
                    }
                    if (getInputType() == TextField.PASSWORD) {
                        maxLength = 256;
                    } else if (titleId == 0x06 || titleId == 0x20) {
                        maxLength = 150;
                    }

                    int maxSize = maxLength == 0 ? textBox.getMaxSize() : maxLength;
                    textBox.setMaxSize(maxSize);
                    if (mode == 3 && inputType == TextField.PHONENUMBER && text.toString().length() > 0 && text.toString().startsWith("+")) {
                        if (textBox.getMaxSize() < text.length() - 1) {
                            textBox.setMaxSize(text.length() - 1);
                        }
                        textBox.setString(text.toString().substring(1));
                    } else {
                        if (textBox.getMaxSize() < text.length()) {
                            textBox.setMaxSize(text.length());
                        }
                        textBox.setString(text.toString());
                    }

                    if (leftCommand != null) {
                        textBox.addCommand(leftCommand);
                    }
                    if (rightCommand != null) {
                        textBox.addCommand(rightCommand);
                    }
                    textBox.setTitle(getTitle());
                    display.setCurrent(textBox);
                    return true;
                }
            } else if (!focused || keyCode == -20) {
                return false;
            } else {
                keyPressTime = System.currentTimeMillis();
                holdStartTime = keyPressTime;
                if (keyCode == '0' && inputType != TextField.PHONENUMBER) {
                    cycleMode(1);
                } else if (keyCode < 32) {
                    if (keyCode == 8) {
                        backspace();
                    } else {
                        return false;
                    }
                } else {
                    boolean isNewCycle;
                    blinkTime = keyPressTime + 1000;
                    cursorHidden = false;
                    char[] labels;
                    if (keyCode >= '0' && keyCode <= '9') {
                        labels = UiResources.keyLabels[keyCode - '0'];
                    } else if (keyCode == '*') {
                        labels = UiResources.keyLabels[10];
                    } else {
                        labels = UiResources.keyLabels[11];
                    }

                    // Handle key cycling
                    if (keyPressTime - lastKeyTime > 1000 || keyCode != lastKey || mode == 3) {
                        isNewCycle = false;
                        cycleIndex = 0;
                    } else {
                        isNewCycle = true;
                        if (cycleIndex < labels.length - 1) {
                            ++cycleIndex;
                        } else {
                            cycleIndex = 0;
                        }
                    }
                    if (deleteTimer != 0) {
                        dispatch(deleteAction);
                        deleteTimer = 0;
                    }

                    // Handle different input modes
                    if (mode == 2) {
                        if (labels.length == 0) {
                            if (keyCode == '*') {
                                pendingChar = '*';
                            } else if (keyCode == '#') {
                                pendingChar = '#';
                            }
                        } else {
                            pendingChar = Character.toUpperCase(labels[cycleIndex]);
                        }
                    } else if (mode == 1) {
                        boolean atWordBoundary;
                        if (!isNewCycle) {
                            atWordBoundary = cursorPos <= 0 || text.charAt(cursorPos - 1) == ' ';
                        } else {
                            atWordBoundary = cursorPos <= 1 || text.charAt(cursorPos - 2) == ' ';
                        }
                        if (atWordBoundary) {
                            if (labels.length == 0) {
                                if (keyCode == '*') {
                                    pendingChar = '*';
                                } else if (keyCode == '#') {
                                    pendingChar = '#';
                                }
                            } else {
                                pendingChar = Character.toUpperCase(labels[cycleIndex]);
                            }
                        } else if (labels.length == 0) {
                            if (keyCode == '*') {
                                pendingChar = '*';
                            } else if (keyCode == '#') {
                                pendingChar = '#';
                            }
                        } else {
                            pendingChar = labels[cycleIndex];
                        }
                    } else if (mode == 3) {
                        if (keyCode >= '0' && keyCode <= '9') {
                            pendingChar = (char) keyCode;
                        } else {
                            pendingChar = '\u0000';
                        }
                        if (inputType == TextField.PHONENUMBER && cursorPos == 0) {
                            text.insert(cursorPos, "+");
                            ++viewEnd;
                            ++cursorPos;
                            if (keyCode < '0' || keyCode > '9') {
                                // Non-numeric key: commit the inserted "+"
                                chars = new char[text.length()];
                                text.getChars(0, text.length(), chars, 0);
                                computeVisibleStart();
                            }
                        }
                    } else if (labels.length == 0) {
                        if (keyCode == '*') {
                            pendingChar = '*';
                        } else if (keyCode == '#') {
                            pendingChar = '#';
                        }
                    } else {
                        pendingChar = labels[cycleIndex];
                    }
                    if (pendingChar != 0) {
                        if (!isNewCycle) {
                            if (text.length() < maxLength || maxLength == 0) {
                                text.insert(cursorPos, pendingChar);
                                chars = new char[text.length()];
                                text.getChars(0, text.length(), chars, 0);
                                ++cursorPos;
                                if (inputType == TextField.PASSWORD) {
                                    maskText(false);
                                }
                                if (viewEnd - cursorPos < 3) {
                                    ++viewEnd;
                                    computeVisibleStart();
                                } else {
                                    computeVisibleEnd();
                                }
                            }
                        } else if (cursorPos > 0) {
                            text.setCharAt(cursorPos - 1, pendingChar);
                            chars[cursorPos - 1] = pendingChar;
                            if (inputType == TextField.PASSWORD) {
                                maskText(false);
                            }
                        }
                    }
                }
                dirty = true;
                lastKey = keyCode;
                lastKeyTime = System.currentTimeMillis();
                return true;
            }
        }
    }

    public boolean onCommand(int keyCode) {
        synchronized (MenuCanvas.lock) {
            if (holdStartTime == 0 || System.currentTimeMillis() - holdStartTime < 500) {
                return false;
            }
            if (keyCode == 8) {
                holdStartTime = System.currentTimeMillis();
            } else {
                holdStartTime = 0;
            }
            if (!isFocused()) {
                return false;
            }
            if (keyCode == 8) {
                backspace();
                return true;
            }
            if (keyCode >= 32) {
                if (mode == 3 && keyCode != '0') {
                    return false;
                }
                pendingChar = (char) keyCode;
                if (keyCode == '0' && inputType != TextField.PHONENUMBER) {
                    if (text.length() < maxLength || maxLength == 0) {
                        text.insert(cursorPos, pendingChar);
                        chars = new char[text.length()];
                        text.getChars(0, text.length(), chars, 0);
                        ++cursorPos;
                        ++viewEnd;
                        if (inputType == TextField.PASSWORD) {
                            maskText(false);
                        }
                        cycleMode(-1);
                    }
                } else if (cursorPos > 0) {
                    text.setCharAt(cursorPos - 1, pendingChar);
                    chars[cursorPos - 1] = pendingChar;
                    if (inputType == TextField.PASSWORD) {
                        maskText(false);
                    }
                }
                if (viewEnd - cursorPos < 3) {
                    computeVisibleStart();
                } else {
                    computeVisibleEnd();
                }
                lastKey = 0;
                if (inputType == TextField.PASSWORD) {
                    lastKeyTime = System.currentTimeMillis();
                }
                dispatch(insertedAction);
                return true;
            }
            return false;
        }
    }

    private void cycleMode(int step) {
        if (step > 0) {
            if (mode != 3) {
                mode += step;
            } else {
                mode = 0;
            }
        } else if (mode != 0) {
            mode += step;
        } else {
            mode = 3;
        }
        switch (mode) {
            case 0:
                modeIcon = UiResources.getImage((short) 33);
                return;
            case 1:
                modeIcon = UiResources.getImage((short) 34);
                return;
            case 2:
                modeIcon = UiResources.getImage((short) 35);
                return;
            case 3:
                modeIcon = UiResources.getImage((short) 36);
                return;
            default:
                return;
        }
    }

    public void backspace() {
        synchronized (MenuCanvas.lock) {
            if (text.length() > 0 && cursorPos > 0) {
                text.delete(cursorPos - 1, cursorPos);
                chars = new char[text.length()];
                text.getChars(0, text.length(), chars, 0);
                --cursorPos;
                if (inputType == TextField.PASSWORD) {
                    maskText(true);
                }
                if (viewEnd > 0 && viewStart > 0) {
                    --viewEnd;
                    computeVisibleStart();
                } else {
                    computeVisibleEnd();
                }
                dirty = true;
                lastKeyTime = 0;
                if (text.length() > 0) {
                    deleteTimer = System.currentTimeMillis();
                } else {
                    deleteTimer = 0;
                    dispatch(deleteAction);
                }
            }
            if (text.length() == 0) {
                dispatch(deleteAction);
            }
        }
    }

    public String getText() {
        return text.toString();
    }

    public int getLength() {
        return text.length();
    }

    public void clearText() {
        setText("");
    }

    // a configured field takes keys (configure enables it)
    public boolean isEditable() {
        return enabled;
    }

    public boolean isValid() {
        return text.toString().trim().length() > 0;
    }

    // marks the field for repaint
    public void update() {
        dirty = true;
    }

    public void setText(String s) {
        synchronized (MenuCanvas.lock) {
            text.delete(0, text.length());
            if (mode == 3 && inputType == TextField.PHONENUMBER && s.length() > 0) {
                char[] buf = s.toCharArray();
                int j = 0;
                for (int k = 0; k < buf.length; ++k) {
                    if (buf[k] >= '0' && buf[k] <= '9') {
                        buf[j] = buf[k];
                        ++j;
                    }
                }
                s = new String(buf, 0, j);
            }
            if (mode == 3 && inputType == TextField.PHONENUMBER && s.length() > 0 && !s.startsWith("+")) {
                if (s.startsWith("00")) {
                    s = s.substring(2);
                }
                text.append("+");
            }
            text.append(s);
            chars = new char[text.length()];
            text.getChars(0, text.length(), chars, 0);
            if (inputType == TextField.PASSWORD) {
                maskText(true);
            }
            cursorPos = text.length();
            viewEnd = text.length();
            computeVisibleStart();
        }
    }

    public void paintContent(Graphics g, int x, int y) {
        synchronized (MenuCanvas.lock) {
            int startX = x;
            int width = getWidth();
            // Draw optional icon
            if (prefixIcon != null) {
                if (highlighted) {
                    g.drawImage(prefixIcon, x, y + lineHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                }
                x += prefixIcon.getWidth() + 3;
            }
            g.setColor(0x000000);
            g.setFont(UiResources.bodyFont);
            if (lines != null && displayStyle == 0) {
                if (smallFont) {
                    g.setFont(Font.getFont(g.getFont().getFace(), Font.STYLE_PLAIN, g.getFont().getSize()));
                }
                for (int i = 0; i < lines.length; ++i) {
                    if (highlighted || !isFocused()) {
                        UiResources.drawLine(g, x, y, Graphics.TOP | Graphics.LEFT, lines, i);
                    }
                    y += UiResources.getFontHeight(UiResources.bodyFont);
                }
                x += 6;
            }
            if (isFocused() || displayStyle == 1) {
                g.setColor(0xFFFFFF);
                g.fillRoundRect(x + 4, y + 4, width - x + startX - 8, lineHeight - 8, 7, 7);
            }
            if (isFocused() && displayStyle != 1) {
                if (highlighted) {
                    ImageDrawer.drawFrame(g, activeBg, x, y, width - x + startX, lineHeight);
                }
            } else if (displayStyle != 1 || highlighted) {
                ImageDrawer.drawFrame(g, inactiveBg, x + 3, y + 3, width - x + startX - 6, lineHeight - 6);
            }
            if ((isFocused() || displayStyle == 1) && !useTextBox) {
                int iconX = startX + width - 4 - 3;
                int iconY = y + lineHeight / 2;
                g.drawImage(modeIcon, iconX, iconY, Graphics.VCENTER | Graphics.RIGHT);
            }
            g.setColor(0x000000);
            g.setFont(textFont);
            x += 7;
            int textY = y + (lineHeight / 2 - UiResources.getFontHeight(textFont) / 2);
            UiResources.drawChars(chars, viewStart, viewEnd, g, x, textY, Graphics.TOP | Graphics.LEFT);
            if (hintId != -1 && chars.length == 0) {
                g.setColor(0x777777);
                UiResources.drawText(hintId, g, x, textY, Graphics.TOP | spacing, textFont, availWidth);
                g.setColor(0x000000);
            }
            if ((isFocused() || displayStyle == 1) && !cursorHidden) {
                g.drawLine(x + textFont.charsWidth(chars, viewStart, cursorPos - viewStart), y + 4 + 2, x + textFont.charsWidth(chars, viewStart, cursorPos - viewStart), y + lineHeight - 4 - 3);
            }
            if (highlighted) {
                highlighted = false;
            }
        }
    }

    public boolean scroll(int dir, boolean first) {
        synchronized (MenuCanvas.lock) {
            if (dir == Canvas.DOWN) {
                dispatch(downAction);
                return false;
            }
            if (dir == Canvas.UP) {
                dispatch(upAction);
                return false;
            }
            if (!first && System.currentTimeMillis() - lastScrollTime < scrollDelay) {
                if (scrollDelay > 10) {
                    scrollDelay -= 10;
                }
                return false;
            }
            lastScrollTime = System.currentTimeMillis();
            blinkTime = System.currentTimeMillis() + 1000;
            if (displayStyle == 1) {
                cursorHidden = false;
            }
            if (dir == Canvas.LEFT && active) {
                dirty = true;
                if (keyPressTime - lastKeyTime <= 1000) {
                    lastKeyTime = 0;
                    if (inputType == TextField.PASSWORD) {
                        maskText(true);
                    }
                }
                if (cursorPos > 0) {
                    --cursorPos;
                    if (cursorPos - viewStart < 3 && viewStart > 0) {
                        --viewStart;
                        computeVisibleEnd();
                    }
                }
                return true;
            }
            if (dir == Canvas.RIGHT && active) {
                dirty = true;
                if (keyPressTime - lastKeyTime <= 1000 && (keyPressTime != 0 || lastKeyTime != 0)) {
                    lastKeyTime = 0;
                    if (inputType == TextField.PASSWORD) {
                        maskText(true);
                    }
                } else if (cursorPos < text.length()) {
                    ++cursorPos;
                    if (viewEnd - cursorPos < 3 && viewEnd < text.length()) {
                        ++viewEnd;
                        computeVisibleStart();
                    }
                }
                return true;
            }
            return false;
        }
    }

    protected void onShow(int entryDirection) {
        viewEnd = text.length();
        cursorPos = text.length();
        computeVisibleStart();
        if (entryDirection == 6) {
            dispatch(enteredFromAboveAction);
        }
    }

    public boolean consumeChanged() {
        synchronized (MenuCanvas.lock) {
            if (!enabled && displayStyle != 1) {
                return false;
            }
            if (blinkTime == 0) {
                blinkTime = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - blinkTime > 500L && isFocused()) {
                if (displayStyle == 1) {
                    cursorHidden = !cursorHidden;
                }
                blinkTime = System.currentTimeMillis();
                dirty = true;
            }
            if (inputType == TextField.PASSWORD && lastKeyTime != 0L && System.currentTimeMillis() - lastKeyTime > 1000L) {
                maskText(true);
                if (!isFocused()) {
                    highlighted = true;
                }
                computeVisibleEnd();
                dirty = true;
            }
            if (lastKeyTime != 0L && System.currentTimeMillis() - lastKeyTime > 1000L) {
                dispatch(insertedAction);
                lastKeyTime = 0L;
            }
            if (deleteTimer != 0L && System.currentTimeMillis() - deleteTimer > 1000L) {
                dispatch(deleteAction);
                deleteTimer = 0L;
            }
            if (dirty) {
                dirty = false;
                return true;
            }
            return false;
        }
    }

    public void layout(int width, int height) {
        this.width = width - marginLeft - marginRight;
        this.height = 0;
        availWidth = this.width - 15;
        availWidth -= 8;
        if (UiResources.getFontHeight(UiResources.bodyFont) + 2 > lineHeight - 8) {
            lineHeight = 8 + UiResources.getFontHeight(UiResources.bodyFont) + 2;
        }
        if (modeIcon != null && !useTextBox) {
            availWidth -= modeIcon.getWidth();
        }
        if (prefixIcon != null) {
            availWidth -= prefixIcon.getWidth() + 3;
        }
        if (lines == null && titleId != -1) {
            lines = UiResources.wrapText(titleId, this.width, UiResources.bodyFont, false);
        }
        if (lines != null && textFont != null) {
            this.height += lines.length * UiResources.getFontHeight(UiResources.bodyFont);
        }
        this.height += lineHeight;
        ++this.height;
        computeVisibleStart();
    }

    public void deactivate() {
        active = false;
    }

    public void setStyle(byte style) {
        displayStyle = style;
    }

    public boolean isSelectable() {
        if (!isFocused()) {
            return true;
        } else {
            return false;
        }
    }

    private void computeVisibleEnd() {
        synchronized (MenuCanvas.lock) {
            viewEnd = viewStart;
            int c = 5;
            if (chars.length <= 5) {
                viewEnd = chars.length;
                return;
            }
            while (viewStart + c < chars.length && textFont.charsWidth(chars, viewStart, c + 1) <= availWidth) {
                viewEnd = viewStart + ++c;
            }
        }
    }

    private void computeVisibleStart() {
        synchronized (MenuCanvas.lock) {
            viewStart = viewEnd;
            int c = 5;
            if (chars.length <= 5) {
                viewStart = 0;
                return;
            }
            while (viewStart > 0 && textFont.charsWidth(chars, viewEnd - c, c) <= availWidth) {
                viewStart = viewEnd - ++c + 1;
            }
        }
    }

    // Fills the display buffer with '*' by doubling copies; unless maskAll, the char before the cursor stays visible
    private void maskText(boolean maskAll) {
        if (chars.length > 0) {
            chars[0] = '*';
            if (chars.length > 1) {
                int copied = 1;
                int next = 1;
                do {
                    System.arraycopy(chars, 0, chars, copied, next);
                    if (copied + next == chars.length) {
                        break;
                    }
                    copied += next;
                    next <<= 1;
                    // Prevent buffer overflow
                    if (copied + next > chars.length) {
                        next = chars.length - copied;
                    }
                } while (true);
            }
            if (!maskAll) {
                chars[cursorPos - 1] = text.charAt(cursorPos - 1);
            }
        }
    }

    private String getTitle() {
        if (titleTextId != -1) {
            return UiResources.getString(titleTextId);
        } else if (titleId != -1) {
            return UiResources.getString(titleId);
        } else {
            return "";
        }
    }

    public void setMaxLength(int m) {
        this.maxLength = m;
    }

    public void commandAction(Command command, Displayable displayable) {
        listener.submitTextBox(command, this, textBox);
    }
}

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

/**
 * Routes menu commands and canvas events to step changes through pushState and popState, and
 * checks the registration input on the way.
 */
public final class EditorController implements Controller {
    public byte[] state = {0, 0, 0, 0, 0};
    private ItemListener model;
    private InputHandler idleState = new DefaultStrategy();
    private InputHandler editState = new AltStrategy();
    private InputHandler defaultHandler = new DefaultInputHandler();
    protected SessionController controller;
    protected static MenuCanvas navigator;
    private MIDlet midlet;
    protected MenuPanel menuBuilder;
    protected AnchorSlot currentScreen;
    private AnchorSlot bannerNotice;
    private ScrollBar altBuffer;
    public OptionRow inputField;
    private TimelineCanvas confirmForm;
    private MenuItemView buttonBar;
    private MenuItemView inputField2;
    private MenuItemView emailForm;
    protected MultiTapTextField currentText;
    private MultiTapTextField authorField;
    private MultiTapTextField detailField;
    private OptionItem dayNamesRow;
    private OptionItem cursor;
    protected ScrollList itemForm;
    private static CommandMenuController commandSet;
    protected AnchorSlot activeForm;
    private ItemCursor overflowCursor;
    private byte mode;
    protected HeaderInfo headerInfo;
    private boolean isEditing;
    private boolean editable;
    private String fallbackUrl;
    private boolean infoShown;

    // Handles menu commands and switches between the panels
    protected final void onMenuCommand(Command command) {
        headerInfo = null;
        // commands[2] is ignored while activeForm is visible.
        if (command == commandSet.commands[2] && !activeForm.visible) {
            if (currentScreen.visible) {
                // subscribe reads kind and value before reset() clears them, so the two calls
                // cannot swap places.
                controller.subscribe(controller.getChannelState().kind, controller.getChannelState().value);
                // The popup's textId shows which branch built it. 92 comes from the commands[47]
                // branch and clears the channel state; 106 comes from onCanvasEvent and only sets
                // kind to -2.
                if (menuBuilder.textId == 92) {
                    controller.getChannelState().reset();
                } else if (menuBuilder.textId == 106) {
                    controller.getChannelState().kind = -2;
                }
                navigator.hidePopup(currentScreen);
                return;
            } else if (itemForm.getSelectedItem() != null) {
                controller.subscribe(controller.getChannelState().kind, controller.getChannelState().value);
                controller.getChannelState().reset();
                pushState((byte) 17, false);
                return;
            } else {
                controller.subscribe(controller.getChannelState().kind, controller.getChannelState().value);
                controller.getChannelState().reset();
                pushState((byte) 6, false);
                return;
            }
        } else if (command == commandSet.commands[6]) {
            // Backspace applies only when the focused item is a multi-tap field; otherwise the
            // command does nothing.
            if (navigator.getSelectedItem() instanceof MultiTapTextField) {
                ((MultiTapTextField) navigator.getSelectedItem()).backspace();
                return;
            } else {
                return;
            }
        } else if (command == commandSet.commands[47]) {
            if (currentText.getText() != null) {
                controller.getChannelState().reset();
                controller.setChannelLabel(currentText.getText());
                menuBuilder.setImageItem((short) 92, (short) 0, 1, commandSet.commands[2], null, null, 17, -1);
                navigator.showPopup(currentScreen);
            }
            // The menu commands are rebuilt even when the text is null and no popup was shown.
            commandSet.buildMenuCommands();
            return;
        } else if (command == commandSet.commands[45]) {
            headerInfo = (HeaderInfo) itemForm.getSelectedItem();
            pushState((byte) 24, false);
            return;
        } else {
            return;
        }
    }

    protected final void onCanvasEvent(Element element) {
        if (activeForm.visible) {
            return;
        }
        // Event code 10 acts only when the list's model has kind 3.
        if (element.code == 10 && ((ChannelState) itemForm.model).kind == 3) {
            headerInfo = (HeaderInfo) itemForm.getSelectedItem();
            controller.setLevel(controller.getChannelState().value);
            menuBuilder.setImageItem((short) 106, (short) 0, 1, commandSet.commands[2], null, null, 17, -1);
            navigator.showPopup(currentScreen);
            commandSet.buildMenuCommands();
        }
    }

    protected final void onExitCommand(Command command) {
        if (command == commandSet.commands[11]) {
            popState(true);
        }
    }

    protected final void onListCommand(Command command, CommandPanel panel) {
        if (command == commandSet.commands[3]) {
            if (panel != null && panel.id == 39) {
                return;
            }
            if (mode == 0) {
                controller.sendNotice(UiResources.labels[panel.index]);
                applyUrl(UiResources.labels[panel.index]);
                if (isEditing) {
                    pushState((byte) 15, true);
                    return;
                } else {
                    pushState((byte) 5, true);
                    return;
                }
            } else if (mode == 2) {
                byte flag;
                // A flag of -1 means nothing is applied. flush() and step 22 follow in every case.
                if ((flag = UiResources.flags[panel.index]) != -1) {
                    controller.applyState(-1, flag, false);
                    controller.setReady(true);
                }
                controller.flush();
                pushState((byte) 22, true);
                return;
            } else {
                return;
            }
        } else if (command == commandSet.commands[2]) {
            menuBuilder.setImageItem((short) 135, (short) 63, 0, commandSet.commands[5], commandSet.commands[4], null, 20, -1);
            navigator.showPopup(currentScreen);
            return;
        } else if (command == commandSet.commands[5]) {
            navigator.hidePopup(currentScreen);
            // Only mode 1 flushes before step 22; every other mode goes to step 20.
            if (mode == 1) {
                controller.flush();
                pushState((byte) 22, true);
                return;
            } else {
                pushState((byte) 20, true);
                return;
            }
        } else if (command == commandSet.commands[4]) {
            navigator.hidePopup(currentScreen);
            // In mode 1, declining moves to mode 2 and step 20. Modes 0 and 2 go to checkExit
            // instead.
            if (mode == 1) {
                mode = 2;
                pushState((byte) 20, true);
                return;
            } else if (mode == 0 || mode == 2) {
                checkExit();
                return;
            } else {
                return;
            }
        } else if (command == commandSet.commands[1]) {
            controller.flush();
            navigator.hidePopup(currentScreen);
            pushState((byte) 22, true);
            return;
        } else {
            return;
        }
    }

    protected final void onRegisterCommand(Command command) {
        if (command == commandSet.commands[11]) {
            // Cancelling drops the saved input of steps 26 to 28 before leaving, so a later
            // registration starts empty.
            discardState(26);
            discardState(27);
            discardState(28);
            pushState((byte) 22, false);
            return;
        } else if (command == commandSet.commands[17]) {
            boolean valid = true;
            String name = authorField.getText();
            // A handle needs 6 to 150 characters. The first must be an ASCII letter; the rest may
            // be letters, digits, ',', '-', '.' or '_'. Only the first failing rule's message is
            // shown.
            if (name == null || name.length() < 6) {
                menuBuilder.setImageItem((short) 199, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                valid = false;
            } else if (name.length() > 150) {
                menuBuilder.setImageItem((short) 95, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                valid = false;
            } else {
                // The first character must be a letter
                char ch;
                // A character is rejected only when it is outside both 'A'..'Z' and 'a'..'z'.
                if ((ch = name.charAt(0)) < 'A' || ch > 'Z') {
                    if (ch < 'a' || ch > 'z') {
                        menuBuilder.setImageItem((short) 218, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                        valid = false;
                    }
                }
                if (valid) {
                    // Index 0 was already checked as a letter, so the scan starts at 1.
                    int i = 1;
                    for (int len = name.length(); i < len; i++) {
                        ch = name.charAt(i);
                        if ((ch >= 'A' && ch <= 'Z')
                                || (ch >= 'a' && ch <= 'z')
                                || (ch >= '0' && ch <= '9')
                                || ch == ',' || ch == '-' || ch == '.' || ch == '_') {
                            continue;
                        }
                        menuBuilder.setImageItem((short) 219, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                        valid = false;
                        break;
                    }
                }
            }
            if (valid) {
                pushState((byte) 27, true);
            } else {
                navigator.showPopup(currentScreen);
            }
            return;
        } else {
            return;
        }
    }

    // Suggests a handle built from the entered name while the handle field is still empty
    protected final void onTextChanged(Element element) {
        // Runs only while the handle field is still empty, so text the user typed there is never
        // overwritten.
        if (element.target == authorField && element.code == 9 && currentText.getLength() > 0 && authorField.getLength() == 0) {
            // Lowercasing and turning spaces into '.' keep those characters inside the allowed
            // set, but other characters pass through unchanged. The suggestion can therefore still
            // fail the character check in onRegisterCommand.
            String handle = currentText.getText().toLowerCase().replace(' ', '.');
            // Cut to 150 so the suggestion never goes over the upper limit that onRegisterCommand
            // enforces.
            if (handle.length() > 150) {
                handle = handle.substring(0, 150);
            }
            authorField.setText(handle);
        }
    }

    // Validates the entered text and its confirmation
    protected final void onSubmitCommand(Command command) {
        if (command == commandSet.commands[11]) {
            popState(true);
            return;
        } else if (command == commandSet.commands[17]) {
            boolean valid = true;
            String body = currentText.getText();
            String name = authorField.getText();
            // The checks run in order: both fields empty, text shorter than 4, text longer than
            // 256, then the two entries must be equal. Unequal entries get message 189.
            if ((body == null || body.length() == 0) && (name == null || name.length() == 0)) {
                menuBuilder.setImageItem((short) 220, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                valid = false;
            } else if (body == null || body.length() < 4) {
                // The "4" shown in the message must stay equal to the minimum length tested on
                // this line.
                menuBuilder.setTextItem(UiResources.getString((short) 28, "4", null, null), (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                valid = false;
            } else if (body.length() > 256) {
                menuBuilder.setImageItem((short) 96, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                valid = false;
            } else if (body.equals(name)) {
                // From the second character on, every character must be printable ASCII without
                // space (33 to 126).
                int i = 1;
                int j = body.length();

                while (true) {
                    if (i >= j) {
                        break;
                    }
                    char ch;
                    if ((ch = body.charAt(i)) < 33 || ch > 126) {
                        menuBuilder.setImageItem((short) 221, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                        valid = false;
                        break;
                    }
                    ++i;
                }
                Object[] regInfo;
                // Because of short-circuit evaluation, saved state 26 is read only when the
                // character scan passed. The text must differ from slot 1, which onSelectCommand
                // fills.
                if (valid && body.equals((String) (regInfo = (Object[]) takeSavedState(26, false))[1])) {
                    menuBuilder.setImageItem((short) 225, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                    valid = false;
                }
            } else {
                menuBuilder.setImageItem((short) 189, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                valid = false;
            }

            if (valid) {
                pushState((byte) 28, true);
            } else {
                navigator.showPopup(currentScreen);
            }

            return;
        } else {
            return;
        }
    }

    protected final void onAddressCommand(Command command, CommandPanel panel) {
        if (command == commandSet.commands[48]) {
            boolean valid = true;
            String email = currentText.getText();
            if (email == null || email.length() == 0) {
                menuBuilder.setImageItem((short) 222, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                valid = false;
            } else if (email != null
                    && email.length() >= 6
                    && email.length() <= 50) {
                boolean bad = false;
                // A missing '@' (-1) or one at index 0 both fail here.
                if (email.indexOf('@') < 1) {
                    bad = true;
                }
                if (email.charAt(0) == '.' || email.charAt(email.length() - 1) == '.') {
                    bad = true;
                }
                if (email.indexOf('@') + 1 >= email.lastIndexOf('.')) {
                    bad = true;
                }
                if (email.length() - email.lastIndexOf('.') - 1 < 2) {
                    bad = true;
                }

                if (bad) {
                    menuBuilder.setImageItem((short) 82, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                    valid = false;
                }
            } else {
                menuBuilder.setImageItem((short) 82, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                valid = false;
            }

            if (valid) {
                String handle = authorField.getText();
                boolean validHandle = true;
                if (handle == null || handle.length() == 0) {
                    menuBuilder.setImageItem((short) 47, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                    validHandle = false;
                } else if (handle.length() < 4 || handle.length() > 20) {
                    menuBuilder.setImageItem((short) 121, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                    validHandle = false;
                }

                if (validHandle) {
                    controller.setBusy(false);
                    controller.setPresence(true);
                    menuBuilder.setSpriteItem((short) 190, (short) 38, 0, commandSet.commands[2], null, null, 28, -1, true);
                    navigator.showPopup(currentScreen);
                    controller.setMuted(false);
                    // Saved state 26 must hold a String at index 1 and state 27 a String at index
                    // 0, or the casts below fail.
                    Object[] regInfo = (Object[]) takeSavedState(26, false);
                    Object[] regNumInfo = (Object[]) takeSavedState(27, false);
                    String password = (String)regInfo[1];
                    String phone = (String)regNumInfo[0];
                    String contact = authorField.getText();
                    String notes = currentText.getText();
                    controller.sendRegistration(password, phone, contact, notes);
                    return;
                }
            }

            navigator.showPopup(currentScreen);
            return;
        } else if (command == commandSet.commands[3] && panel.id == 1) {
            pushState((byte) 3, true);
            return;
        } else if (command == commandSet.commands[3] && panel.id == 39) {
            popState(true);
            return;
        } else if (command == commandSet.commands[2]) {
            Timers.reset(new int[]{18});
            controller.setBusy(true);
            navigator.hidePopup(currentScreen);
            controller.poll();
            return;
        } else if (command == commandSet.commands[3] && panel != null && panel.id == 8) {
            pushState((byte) 10, true);
            return;
        } else if (command == commandSet.commands[1]) {
            pushState((byte) 23, true);
            navigator.hidePopup(currentScreen);
            return;
        } else {
            return;
        }
    }

    // Handles the form's panel selection and the focused menu item
    protected final void onFormCommand(Command command, CommandPanel panel) {
        if (command == commandSet.commands[3] && panel != null && panel.id == 1) {
            pushState((byte) 3, true);
            return;
        } else if (command == commandSet.commands[3] && panel != null && panel.id == 8) {
            pushState((byte) 10, true);
            return;
        } else if (command == commandSet.commands[26]) {
            if (buttonBar.isFocused()) {
                pushState((byte) 1, true);
            } else if (inputField2.isFocused()) {
                pushState((byte) 25, true);
                return;
            } else {
                return;
            }
        } else {
            return;
        }
    }

    protected final void onFormEvent(Element element) {
        // Event code 0 on a menu item view is handled like commands[26], with no panel.
        if (element.code == 0 && element.target instanceof MenuItemView) {
            onFormCommand(commandSet.commands[26], null);
        }
    }

    protected final void onSelectCommand(Command command) {
        if (command == commandSet.commands[3]) {
            Object[] regInfo;
            (regInfo = (Object[]) takeSavedState(26, false))[1] = ((HeaderInfo) itemForm.getSelectedItem()).title;
            pushState((byte) 26, false);
            return;
        } else if (command == commandSet.commands[2]) {
            Object[] regInfo = (Object[]) takeSavedState(26, false);
            // With slot 1 set to "", the equality check in onSubmitCommand can never match,
            // because the text is at least 4 characters long.
            regInfo[1] = "";
            pushState((byte) 26, true);
            return;
        } else {
            return;
        }
    }

    protected final void onListEvent(Element element) {
        if (element.code == 0 && element.target == itemForm) {
            onSelectCommand(commandSet.commands[3]);
            return;
        }
    }

    public final void onStartup() {
        // Step 19 leaves flag 54 unset and instead rebuilds the menu commands.
        if (state[0] != 19) {
            inputField.setFlagOn((short) 54);
        }
        itemForm.selectionChanged = true;
        if (state[0] == 19) {
            commandSet.buildMenuCommands();
        }
    }

    public final void openLink(String link) {
        // Asks for confirmation first; the link is kept until the answer comes
        if (controller.isSetupComplete()) {
            // The link is held in fallbackUrl until the confirmation popup (commands[39]) is
            // answered. Before setup is complete, the link opens at once without asking.
            fallbackUrl = link;
            menuBuilder.setSpriteItem((short) 182, (short) 59, 0, commandSet.commands[39], null, null, 0, -1, false);
            navigator.showPopup(currentScreen);
        } else {
            MidletHost.current.platformRequest(link);
        }
    }

    public final void onRefresh() {
        switch (state[0]) {
            // Only step 2 clears its text on refresh.
            case 2:
                currentText.clearText();
                return;
            default:
                return;
        }
    }

    public final void onCheckConnection() {
        // A disabled slot sends the flow back to step 1 and then shows message 36 on top.
        if (!controller.isSlotEnabled()) {
            pushState((byte) 1, true);
            navigator.hidePopup(currentScreen);
            menuBuilder.setImageItem((short) 36, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
            navigator.showPopup(currentScreen);
        }
    }

    public final void sendCommand(short textId, short iconIdx) {
        // The popup is hidden, refilled, then shown again, so a popup that is already open is
        // replaced by the new message.
        navigator.hidePopup(currentScreen);
        menuBuilder.setImageItem(textId, iconIdx, 0, commandSet.commands[1], null, null, 0, -1);
        navigator.showPopup(currentScreen);
    }

    public final void openWebPage(String url) {
        if (url == null) {
            return;
        }
        if (!url.startsWith("http://")) {
            url = "http://" + url;
        }
        try {
            midlet.platformRequest(url);
            return;
        } catch (ConnectionNotFoundException e) {
            return;
        }
    }

    protected final void showWaitScreen() {
        navigator.hidePopup(activeForm);
        menuBuilder.setImageItem((short) 135, (short) 63, 0,
            commandSet.commands[31],
            commandSet.commands[32],
            null, 0, -1);
        navigator.showPopup(currentScreen);
    }

    public final ScrollList getItemList() {
        return itemForm;
    }
}

import javax.microedition.lcdui.Command;

/**
 * Routes commands from the shared command set to the session controller and to the screens shown
 * through the navigator.
 */
public final class EditorController implements Controller {

    public byte[] state = new byte[]{0, 0, 0, 0, 0};

    private ItemListener model;
    private InputHandler idleState = new DefaultStrategy();
    private InputHandler editState = new AltStrategy();
    private InputHandler defaultHandler = new DefaultInputHandler();
    protected SessionController controller;
    protected static MenuCanvas navigator;
    protected MenuPanel menuBuilder;
    protected AnchorSlot currentScreen;
    private AnchorSlot bannerNotice;
    private ScrollBar listModel;
    private ScrollBar altBuffer;
    protected static KeyBar settings;
    private ScrollTextView editorScreen;
    private MenuItemView inputField2;
    protected MultiTapTextField currentText;
    private MultiTapTextField authorField;
    private MultiTapTextField detailField;
    private OptionItem itemSelector;
    private OptionItem headerList;
    private OptionItem dayNamesRow;
    private OptionItem cursor;
    protected ScrollList confirmDialog;
    private static CommandMenuController commandSet;
    protected AnchorSlot activeForm;
    protected ClippedContainer formBuilder;
    protected ItemCursor listCursor;
    protected AnchorSlot cancelNotice;
    protected ClippedContainer dataCursor;
    private ListItem activeItem;
    private Panel currentSelection;
    private boolean busy;
    private ListItem lastEntry;
    protected DataSource dataSource;

    /**
     * Handles a command; for menu selections the panel carries the chosen item id.
     */
    protected final void processCommand(Command command, CommandPanel panel) {
        // Branches are tested in order and only the first match runs, so moving a branch can
        // change which handler a command reaches.
        DataSource selected;
        // The accept and cancel commands of the prompt built for item 15 keep the remembered item
        // unchanged while that prompt is answered.
        if (command != commandSet.commands[9] && command != commandSet.commands[10]
                && (selected = confirmDialog.getSelected()) instanceof ListItem) {
            this.activeItem = (ListItem) selected;
        }
        // busy stays set for the rest of the dispatch; only a successful commit clears it before
        // switching screens.
        this.busy = true;
        if (command == commandSet.commands[3] && panel != null && panel.itemId == 2) {
            onMenuItem2();
        } else if (command == commandSet.commands[3] && panel != null && panel.itemId == 65) {
            onMenuItem65();
        } else if (command == commandSet.commands[3] && panel != null && panel.itemId == 66) {
            onMenuItem66();
        } else if (command == commandSet.commands[6]) {
            if (navigator.isShowing(currentText)) {
                // Backspace only applies while the text field is on screen, and an emptied field
                // also triggers back.
                currentText.deleteLast();
                if (currentText.getText().length() == 0) {
                    commandSet.back();
                }
            }
        } else if (command == commandSet.commands[3] && panel.itemId == 7) {
            onMenuItem7();
        } else if (command == commandSet.commands[3] && (panel.itemId == 53 || panel.itemId == 55 || panel.itemId == 56 || panel.itemId == 61 || panel.itemId == 70)) {
            navigator.hide(this.activeForm);
            navigator.hide(cancelNotice);
            // Switching only when the target differs avoids reloading the identity already in use.
            if (controller.getCurrentIdentity().id != panel.targetId) {
                controller.switchIdentity(panel.targetId);
            }
        } else if (command != commandSet.commands[28] && (command != commandSet.commands[3] || panel.itemId != 3)) {
            if (command == commandSet.commands[3] && panel.itemId == 57) {
                // The form's own selection wins; the list selection is the fallback.
                ListItem item = (ListItem) formBuilder.selection;
                if (item == null) {
                    item = (ListItem) confirmDialog.getSelected();
                }
                navigator.hide(this.activeForm);
                navigator.hide(cancelNotice);
                if (navigator.getCurrent() instanceof ScrollList) {
                    String tokenString = null;
                    try {
                        if (item != null) {
                            // Type 10 items start a session on their address directly; other types
                            // need a target looked up by key.
                            if (item.type == 10) {
                                controller.startSession(item.details.address, true);
                                menuBuilder.showDialog((short)134, (short)0, 1, commandSet.commands[2], null, null, 2, -1);
                                navigator.show(currentScreen);
                            } else if ((tokenString = controller.lookupTarget(item.key)) != null) {
                                runDefaultAction(tokenString);
                            } else {
                                // A key with no target shows dialog 120 instead of running an
                                // action.
                                menuBuilder.showDialog((short)120, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                                navigator.show(currentScreen);
                            }
                        }
                    }
                    catch (Exception e) {
                        // tokenString is still null here when the failure came before or inside
                        // the lookup.
                        runPrimaryAction(tokenString);
                    }
                }
            } else if (command == commandSet.commands[3] && (panel.itemId == 58 || panel.itemId == 59 || panel.itemId == 60)) {
                ListItem item = (ListItem) formBuilder.selection;
                if (item == null) {
                    item = (ListItem) confirmDialog.getSelected();
                }
                navigator.hide(this.activeForm);
                navigator.hide(cancelNotice);
                if (item != null) {
                    String s1 = null;
                    // Item ids 58, 59 and 60 pick the first, second and third alternate; a null
                    // alternate starts nothing, but the form is already hidden.
                    if (panel.itemId == 58) {
                        s1 = item.details.firstAlternate;
                    }
                    if (panel.itemId == 59) {
                        s1 = item.details.secondAlternate;
                    }
                    if (panel.itemId == 60) {
                        s1 = item.details.thirdAlternate;
                    }
                    if (s1 != null) {
                        controller.startSession(s1, false);
                        menuBuilder.showDialog((short)134, (short)0, 1, commandSet.commands[2], null, null, 2, -1);
                        navigator.show(currentScreen);
                    }
                }
            } else if (command == commandSet.commands[3] && panel.itemId == 28) {
                switchScreen((byte)6, true);
            } else if (command == commandSet.commands[3] && panel.itemId == 30 && navigator.getCurrent() instanceof ScrollList) {
                // The delete prompt needs a form selection, yet the form is hidden either way;
                // commands 4 and 5 answer this prompt.
                if (formBuilder.selection != null) {
                    String s1 = Message.format((short)41, ((ListItem) formBuilder.selection).details.getLabel(), null, null);
                    menuBuilder.showPrompt(s1, (short)57, 0, commandSet.commands[5], commandSet.commands[4], null, 2, -1);
                    navigator.show(currentScreen);
                }
                navigator.hide(this.activeForm);
                navigator.hide(cancelNotice);
            } else if (command == commandSet.commands[3] && panel.itemId == 8) {
                switchScreen((byte)10, true);
            } else if (command == commandSet.commands[4]) {
                if (navigator.getCurrent() instanceof ScrollList && dataSource != null) {
                    try {
                        navigator.hide(currentScreen);
                        controller.commitEntry(((ListItem) dataSource).key);
                        // busy is cleared before switching so the new screen does not inherit the
                        // in-progress flag.
                        busy = false;
                        switchScreen((byte)2, true);
                    }
                    catch (Exception e) {
                        // Any failure while committing, including a dataSource that is not a
                        // ListItem, ends in dialog 42.
                        menuBuilder.showDialog((short)42, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                        navigator.show(currentScreen);
                    }
                }
            } else if (command == commandSet.commands[5]) {
                if (navigator.getCurrent() instanceof ScrollList) {
                    navigator.hide(currentScreen);
                }
            } else if (command != commandSet.commands[44] && (command != commandSet.commands[3] || panel.itemId != 12)) {
                if (command == commandSet.commands[3] && panel.itemId == 15) {
                    if (confirmDialog != null && formBuilder.selection != null) {
                        String s1 = Message.format((short)100, ((ListItem) formBuilder.selection).details.getLabel(), null, null);
                        // This prompt is answered by commands 9 and 10, handled further down
                        // against lastEntry.
                        menuBuilder.showPrompt(s1, (short)17, 0, commandSet.commands[9], commandSet.commands[10], null, 2, -1);
                        navigator.show(currentScreen);
                    }
                    navigator.hide(this.activeForm);
                    navigator.hide(cancelNotice);
                } else if (command == commandSet.commands[3] && panel.itemId == 36) {
                    if (confirmDialog != null && this.lastEntry != null) {
                        // Entries with details are marked by address; entries without are marked
                        // by label.
                        if (lastEntry.hasDetails()) {
                            controller.markEntry(lastEntry.details.address);
                        } else {
                            controller.markEntry(lastEntry.label);
                        }
                    }
                    navigator.hide(this.activeForm);
                    navigator.hide(cancelNotice);
                } else if (command == commandSet.commands[3] && panel.itemId == 17) {
                    navigator.hide(this.activeForm);
                    navigator.hide(cancelNotice);
                    menuBuilder.showDialog((short)60, (short)0, 1, commandSet.commands[2], null, null, 2, -1);
                    navigator.show(currentScreen);
                    // The refresh starts after dialog 60 is shown; acknowledging that dialog while
                    // no form is shown finishes the controller.
                    controller.refresh(false);
                } else if (command == commandSet.commands[3] && panel.itemId == 1) {
                    switchScreen((byte)3, true);
                } else if (command == commandSet.commands[1]) {
                    navigator.hide(currentScreen);
                } else if (command == commandSet.commands[3] && panel.itemId == 26) {
                    ListItem item = (ListItem) formBuilder.selection;
                    navigator.hide(cancelNotice);
                    navigator.hide(this.activeForm);
                    // The form selection is read before the form is hidden and passed on as it is.
                    controller.removeItem(item);
                    menuBuilder.showDialog((short)134, (short)0, 1, commandSet.commands[2], null, null, 0, 9);
                    navigator.show(currentScreen);
                } else if (command == commandSet.commands[3] && panel.itemId == 27) {
                    switchScreen((byte)16, true);
                } else if (command == commandSet.commands[21]) {
                    navigator.hide(currentScreen);
                    runDefaultAction(controller.getSelectedValue());
                } else if (command != commandSet.commands[14] && (command != commandSet.commands[3] || panel.itemId != 40)) {
                    if (command == commandSet.commands[3] && panel.itemId == 18) {
                        runSecondaryAction(controller.getSelectedValue());
                    } else if (command == commandSet.commands[3] && panel.itemId == 75) {
                        runTertiaryAction(controller.getSelectedValue());
                    } else if (command == commandSet.commands[9]) {
                        navigator.hide(currentScreen);
                        if (lastEntry.hasDetails()) {
                            controller.acceptEntry(lastEntry.details.address);
                        } else {
                            controller.acceptEntry(lastEntry.label);
                        }
                    } else if (command == commandSet.commands[10]) {
                        navigator.hide(currentScreen);
                    } else if (command == commandSet.commands[3] && panel.itemId == 31) {
                        switchScreen((byte)17, true);
                    } else if (command == commandSet.commands[3] && panel.itemId == 52) {
                        controller.markEntry(((ListItem) formBuilder.selection).label);
                        navigator.hide(this.activeForm);
                    } else if (command == commandSet.commands[22]) {
                        // Build the form's menu once, then show it
                        if (!this.activeForm.shown) {
                            controller.getMenu().clear();
                            listCursor.moveTo(0);
                            // The cursor is reset to 0 before the menu is attached, so the form
                            // opens at its first entry.
                            formBuilder.attach(controller.getMenu(), listCursor, 0);
                            controller.getMenu().add(commandSet.itemTemplates[0].create(40, (short)23, true));
                            controller.getMenu().add(commandSet.itemTemplates[1].create(18, (short)212, true));
                            controller.getMenu().add(commandSet.itemTemplates[2].create(75, (short)213, true));
                            // Setting shown first makes later requests skip the rebuild and only
                            // go back.
                            this.activeForm.shown = true;
                            navigator.show(this.activeForm);
                        }
                        commandSet.back();
                    } else if (command == commandSet.commands[2] && this.currentScreen.shown
                            && menuBuilder.dialogKind == 1 && menuBuilder.dialogId == 134) {
                        // Acknowledging dialog 134 fires timer 11 with no delay before the dialog
                        // is hidden.
                        Timers.schedule(11, 0L);
                        navigator.hide(currentScreen);
                    } else if (command == commandSet.commands[2] && menuBuilder.dialogKind == 1
                            && !this.activeForm.shown && menuBuilder.dialogId == 60) {
                        navigator.hide(currentScreen);
                        controller.finish();
                    } else if (command == commandSet.commands[2] && menuBuilder.dialogKind == 0
                            && this.activeForm.shown && menuBuilder.sourceCommand == commandSet.commands[22]) {
                        navigator.hide(this.activeForm);
                        commandSet.back();
                    } else if (command == commandSet.commands[2] && this.currentScreen.shown
                            && menuBuilder.dialogId == 20) {
                        onDialog20Confirmed();
                    } else if (command == commandSet.commands[3] && panel.itemId == 16 && dataSource != null) {
                        // The entry's value is cleared with an empty string, and the notice names
                        // its label.
                        controller.updateEntry(((ListItem) dataSource).label, "");
                        menuBuilder.showNotice(Message.format((short)144, ((ListItem) dataSource).label, null, null),
                                (short)15, 0, true, commandSet.commands[1], null, null, 0, -1);
                        navigator.show(currentScreen);
                    }
                } else {
                    runPrimaryAction(controller.getSelectedValue());
                }
            } else if (formBuilder.selection != null || confirmDialog.getSelected() != null) {
                controller.openItem(formBuilder.selection != null ? (ListItem) formBuilder.selection : (ListItem) confirmDialog.getSelected());
                currentSelection = controller.getPanel();
                switchScreen((byte)11, true);
            }
        } else if (controller.getState() == 1) {
            ListItem item = (ListItem) formBuilder.selection;
            if (item == null) {
                item = (ListItem) confirmDialog.getSelected();
            }
            if (item != null && item.details.isFlagged()) {
                onFlaggedSelection();
            } else if (item != null && navigator.getCurrent() instanceof ScrollList) {
                String tokenString = null;
                try {
                    if (item.type == 10) {
                        controller.startSession(item.details.address, true);
                        menuBuilder.showDialog((short)134, (short)0, 1, commandSet.commands[2], null, null, 2, -1);
                        navigator.show(currentScreen);
                    } else if ((tokenString = controller.lookupTarget(item.key)) != null) {
                        runDefaultAction(tokenString);
                    } else {
                        menuBuilder.showDialog((short)120, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                        navigator.show(currentScreen);
                    }
                }
                catch (Exception e) {
                    runPrimaryAction(tokenString);
                }
            }
        } else {
            menuBuilder.showDialog((short)120, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
            navigator.show(currentScreen);
        }
        // Runs after every branch, including those that matched nothing or caught an exception.
        afterCommand();
    }
}

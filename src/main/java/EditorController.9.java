import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

/**
 * Routes commands and item events for several screens. Each handler matches a command by identity
 * against entries of commandSet.commands, and often also by panel.id. It then shows or hides
 * popups through navigator and moves between states with pushState and popState.
 */
public final class EditorController implements ScreenHandler {

    private ItemListener model;
    private InputHandler idleState = new DefaultStrategy();
    private InputHandler editState = new AltStrategy();
    private InputHandler defaultHandler = new DefaultInputHandler();
    protected SessionController controller;
    protected static Navigator navigator;
    private MIDlet midlet;
    protected MenuPanel menuBuilder;
    protected AnchorSlot currentScreen;
    private AnchorSlot bannerNotice;
    private ScrollBar listModel;
    private MenuItemView emailForm;
    protected MultiTapTextField currentText;
    private MultiTapTextField authorField;
    private MultiTapTextField genreField;
    private MultiTapTextField extraList;
    private MultiTapTextField detailField;
    private OptionItem headerList;
    private OptionItem dayNamesRow;
    private OptionItem cursor;
    protected ScrollList itemForm;
    private static CommandMenuController commandSet;
    protected AnchorSlot busyIndicator;
    protected ClippedContainer formBuilder;
    protected AnchorSlot cancelNotice;
    protected ClippedContainer optionsSheet;
    private Panel detailItem;
    private ListItem fallbackItem;
    private boolean busy;
    protected ListItem activeScreen;
    private ListItem lastEntry;

    protected final void handleRecordListCommand(Command command, CommandPanel panel) {
        // Captured before any branch runs, so later edit commands (commands[2], panels 40, 18 and
        // 75 in handleEditCommand) act on the item selected at this moment. The cast requires the
        // selected item to be a Panel.
        detailItem = (Panel) itemForm.getSelectedItem();

        // Several branches share commands[3] and differ only by panel.id, so the order of this
        // chain decides which action a given panel triggers.
        if (command == commandSet.commands[11]) {
            popState(true);
        } else if (command == commandSet.commands[16]) {
            controller.setCurrentRecord((Channel) itemForm.getSelectedItem());
            pushState((byte) 11, true);
        } else if (command == commandSet.commands[3] && panel.id == 42) {
            controller.setCurrentRecord((Channel) formBuilder.content);
            pushState((byte) 11, true);
        } else if (command == commandSet.commands[3] && panel.id == 71) {
            navigator.hidePopup(busyIndicator);
            controller.resetRecords();
        } else if (command == commandSet.commands[3] && panel.id == 25) {
            navigator.hidePopup(busyIndicator);
            // Confirmation popup: commands[5] just closes it, and commands[4] closes it and
            // performs the removal below.
            menuBuilder.setImageItem((short) 98, (short) 17, 0, commandSet.commands[5], commandSet.commands[4], null, 19, -1);
            navigator.showPopup(currentScreen);
        } else if (command == commandSet.commands[5]) {
            navigator.hidePopup(currentScreen);
        } else if (command == commandSet.commands[4]) {
            navigator.hidePopup(currentScreen);
            // Removal depends on the runtime type of the selection. Any other type removes
            // nothing, but the popup is still closed and detailItem cleared.
            if (itemForm.getSelectedItem() instanceof Channel) {
                controller.removeRecord((Channel) itemForm.getSelectedItem());
            } else if (itemForm.getSelectedItem() instanceof ItemLink) {
                ItemLink link = (ItemLink) itemForm.getSelectedItem();
                controller.removeEntry(link.key);
                // The menu is rebuilt and the list flagged, so commands tied to the removed entry
                // are no longer offered.
                commandSet.buildMenuCommands();
                itemForm.selectionChanged = true;
            }
            // Cleared so a later edit command cannot act on the item just removed.
            detailItem = null;
        } else if (command == commandSet.commands[41]) {
            navigator.hidePopup(busyIndicator);
            // A number is dialled directly only when the count is exactly 1. Any other count shows
            // a message popup instead.
            if (controller.getCount() == 1) {
                ItemLink link = (ItemLink) itemForm.getSelectedItem();
                controller.dialNumber(link.key);
            } else {
                menuBuilder.setImageItem((short) 120, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                navigator.showPopup(currentScreen);
            }
        } else if (command == commandSet.commands[3] && panel.id == 64) {
            navigator.hidePopup(busyIndicator);
            menuBuilder.setImageItem((short) 172, (short) 57, 0, commandSet.commands[5], commandSet.commands[4], null, 19, -1);
            navigator.showPopup(currentScreen);
        } else if (command == commandSet.commands[3] && panel.id == 8) {
            pushState((byte) 10, true);
        } else if (command == commandSet.commands[3] && panel.id == 1) {
            pushState((byte) 3, true);
        } else if (command == commandSet.commands[3] && panel.id == 7) {
            confirmReset();
        } else if (command == commandSet.commands[3] && panel.id == 40) {
            activateItem((ActionItem) formBuilder.content);
        } else if (command == commandSet.commands[3] && panel.id == 18) {
            openItem((ActionItem) formBuilder.content);
        } else if (command == commandSet.commands[21]) {
            removeItem((ActionItem) itemForm.getSelectedItem());
        }
    }

    protected final void onItemEvent(Element element) {
        // Type 0 opens the selected item, type 4 rebuilds the menu, type 10 selects the first row
        // and type 11 the last.
        if (element.type == 0 && element.source == itemForm) {
            detailItem = (Panel) itemForm.getSelectedItem();
            navigator.hidePopup(busyIndicator);
            if (itemForm.getSelectedItem() != null) {
                if (itemForm.getSelectedItem() instanceof Channel) {
                    controller.setCurrentRecord((Channel) itemForm.getSelectedItem());
                    pushState((byte) 11, true);
                } else if (itemForm.getSelectedItem() instanceof ItemLink) {
                    // Unlike the commands[41] path, a count other than 1 does nothing here and
                    // shows no popup.
                    if (controller.getCount() == 1) {
                        ItemLink link = (ItemLink) itemForm.getSelectedItem();
                        controller.dialNumber(link.key);
                    }
                }
            }
        } else if (element.type == 4 && element.source == itemForm) {
            commandSet.buildMenuCommands();
        } else if (element.type == 10) {
            itemForm.setSelectedIndex(0);
            navigator.markItemDirty(itemForm);
        } else if (element.type == 11) {
            // An empty list gives index -1 here.
            itemForm.setSelectedIndex(itemForm.getItemCount() - 1);
            navigator.markItemDirty(itemForm);
        }
    }

    protected final void handleNavCommand(Command command) {
        if (command == commandSet.commands[23]) {
            // Without contacts the command is ignored and the screen stays.
            if (controller.getContacts() != null) {
                controller.markAllRead();
                popState(true);
            }
        } else if (command == commandSet.commands[7] || command == commandSet.commands[24]) {
            // Flips the checked flag of the selected row. The menu is rebuilt and the screen
            // invalidated even when nothing was selected.
            if (itemForm != null && (ListItem) itemForm.getSelectedItem() != null) {
                if (((ListItem) itemForm.getSelectedItem()).checked) {
                    ((ListItem) itemForm.getSelectedItem()).checked = false;
                } else {
                    ((ListItem) itemForm.getSelectedItem()).checked = true;
                }
            }
            commandSet.buildMenuCommands();
            navigator.invalidate();
        } else if (command == commandSet.commands[11]) {
            popState(true);
        }
    }

    protected final void onItemToggled(Element element) {
        // Toggling is skipped while busyIndicator is visible, so presses meant for the popup leave
        // the checks unchanged. This path does not rebuild the menu.
        if (!busyIndicator.visible && element.type == 0 && (element.source instanceof ScrollList) && itemForm != null && (ListItem) itemForm.getSelectedItem() != null) {
            if (((ListItem) itemForm.getSelectedItem()).checked) {
                ((ListItem) itemForm.getSelectedItem()).checked = false;
            } else {
                ((ListItem) itemForm.getSelectedItem()).checked = true;
            }
        }
    }

    protected final void handleDataCommand(Command command, CommandPanel panel) {
        if (command == commandSet.commands[2]) {
            // With the popup visible and timer 11 running, the first press only stops the timer
            // and closes the popup. A press with no popup or no timer leaves the state.
            if (!currentScreen.visible || Timers.getStartTime(11) == 0L) {
                popState(true);
            } else {
                Timers.setStartTime(11, 0L);
                navigator.hidePopup(currentScreen);
            }
        } else if (command == commandSet.commands[3] && panel != null && panel.id == 28) {
            ListItem item;
            if ((item = (ListItem) itemForm.getSelectedItem()) != null && item.identity.isValid()) {
                // A valid identity retries the connection. Otherwise a tel URI is built from the
                // item id.
                retryConnect();
            } else if (item != null) {
                navigator.hidePopup(busyIndicator);
                // Declared outside the try so the catch can show it. It is still null if
                // buildTelUri throws, and holds the URI if showWarningOrOpen throws.
                String str = null;

                try {
                    if ((str = controller.buildTelUri(item.id)) == null) {
                        menuBuilder.setImageItem((short) 120, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                        navigator.showPopup(currentScreen);
                    } else {
                        showWarningOrOpen(str);
                    }
                } catch (Exception ex) {
                    showMessage(str);
                }
            }
        } else if (command == commandSet.commands[3] && panel.id == 57) {
            navigator.hidePopup(busyIndicator);
            navigator.hidePopup(cancelNotice);
            // Acts only when the focused item is a list.
            if (navigator.getSelectedItem() instanceof ScrollList) {
                String str = null;

                try {
                    ListItem item;
                    if ((item = (ListItem) itemForm.getSelectedItem()) == null) {
                        // Nothing selected: the popups are already hidden and no new one is shown.
                        return;
                    }

                    if ((str = controller.buildTelUri(item.id)) == null) {
                        menuBuilder.setImageItem((short) 120, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                        navigator.showPopup(currentScreen);
                    } else {
                        showWarningOrOpen(str);
                    }
                } catch (Exception ex) {
                    showMessage(str);
                }
            }
        } else if (command == commandSet.commands[3] && (panel.id == 58 || panel.id == 59 || panel.id == 60)) {
            navigator.hidePopup(busyIndicator);
            navigator.hidePopup(cancelNotice);
            ListItem item;
            if ((item = (ListItem) itemForm.getSelectedItem()) != null) {
                String str = null;
                // Panel 58 takes the fax number, 59 the phone and 60 the mobile. A null number
                // shows no popup.
                if (panel.id == 58) {
                    str = item.identity.fax;
                }

                if (panel.id == 59) {
                    str = item.identity.phone;
                }

                if (panel.id == 60) {
                    str = item.identity.mobile;
                }

                if (str != null) {
                    controller.setLocalName(str, false);
                    menuBuilder.setImageItem((short) 134, (short) 0, 1, commandSet.commands[2], null, null, 2, -1);
                    navigator.showPopup(currentScreen);
                }
            }
        } else if (panel != null && panel.id == 12) {
            controller.setCurrentFromEntry((ListItem) itemForm.getSelectedItem());
            pushState((byte) 11, true);
        } else if (command == commandSet.commands[3] && panel != null && panel.id == 26) {
            navigator.hidePopup(busyIndicator);
            activeScreen = (ListItem) itemForm.getSelectedItem();
            // Kept separately so panel 36 in handleEditCommand removes this exact account.
            lastEntry = activeScreen;
            controller.setAccount(activeScreen);
            menuBuilder.setImageItem((short) 134, (short) 0, 1, commandSet.commands[2], null, null, 0, 9);
            navigator.showPopup(currentScreen);
        } else if (command == commandSet.commands[3] && panel != null && panel.id == 77) {
            // Stored before the state change so the pushed state 24 can use it.
            fallbackItem = (ListItem) formBuilder.content;
            navigator.hidePopup(busyIndicator);
            pushState((byte) 24, false);
        }

    }

    protected final void onSelectionChanged(Element element) {
        if (element.type == 6 && element.source == formBuilder) {
            CommandPanel panel;
            // The dispatched event only matters when the selected panel is 28.
            if ((panel = (CommandPanel) formBuilder.getSelectedItem()).id == 28) {
                retryConnect();
            }
        } else if (element.type == 7 && element.source == optionsSheet) {
            navigator.hidePopup(cancelNotice);
        }
    }

    protected final void handleEditCommand(Command command, CommandPanel panel) {
        if (command == commandSet.commands[11]) {
            popState(true);
        } else if (command == commandSet.commands[3] && panel.id == 67) {
            navigator.hidePopup(busyIndicator);
        } else if (command == commandSet.commands[3] && panel.id == 15) {
            navigator.hidePopup(busyIndicator);
            if (itemForm != null && activeScreen != null) {
                // The prompt names the account chosen through panel 26. Without one, nothing is
                // shown.
                menuBuilder.setTextItem(TextResources.getText((short) 100, activeScreen.identity.getDisplayName(), null, null), (short) 17, 0, commandSet.commands[9], commandSet.commands[10], null, 2, -1);
                navigator.showPopup(currentScreen);
            }
        } else if (command == commandSet.commands[3] && panel.id == 36) {
            navigator.hidePopup(busyIndicator);
            if (itemForm != null && lastEntry != null) {
                ListItem entry;
                controller.removeAccount((entry = lastEntry).name);
            }
        } else if (command == commandSet.commands[3] && panel.id == 28) {
            navigator.hidePopup(busyIndicator);
            HeaderInfo info;
            if ((info = (HeaderInfo) itemForm.getSelectedItem()) != null) {
                // Three outcomes: an address already present shows text 86, the user's own
                // from-address shows 93, and any other address is subscribed with an empty second
                // argument and shows 144.
                if (controller.containsEntry(info.address, 0)) {
                    menuBuilder.setTextItem(TextResources.getText((short) 86, info.address, null, null), (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                    navigator.showPopup(currentScreen);
                } else if (info.address.equals(controller.getFromAddress())) {
                    menuBuilder.setImageItem((short) 93, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                    navigator.showPopup(currentScreen);
                } else {
                    controller.subscribe(info.address, "");
                    busy = false;
                    menuBuilder.setTextItemFull(TextResources.getText((short) 144, info.address, null, null), (short) 15, 0, true, commandSet.commands[1], null, null, 0, -1);
                    navigator.showPopup(currentScreen);
                }
            }
        } else if (command == commandSet.commands[2]) {
            // commands[2] and panel 75 do the same thing: apply the edit to the captured item,
            // then leave the state.
            editItem((ActionItem) detailItem);
            popState(false);
        } else if (command == commandSet.commands[3] && panel.id == 40) {
            activateItem((ActionItem) detailItem);
        } else if (command == commandSet.commands[3] && panel.id == 18) {
            openItem((ActionItem) detailItem);
        } else if (command == commandSet.commands[3] && panel.id == 75) {
            editItem((ActionItem) detailItem);
            popState(false);
        }
    }

    protected final void handleSaveCommand(Command command) {
        if (command == commandSet.commands[19]) {
            navigator.hidePopup(busyIndicator);
            Identity identity = controller.getProfile();
            // Unchanged fields stay null so only edited values are sent
            String[] user = new String[5];
            // Values are trimmed before comparing. If a profile field is null, equals fails, so
            // even an empty field counts as changed and is sent as "".
            if (currentText.getText().trim().equals(identity.nickname)) {
                user[0] = null;
            } else {
                user[0] = currentText.getText().trim();
            }

            if (authorField.getText().trim().equals(identity.email)) {
                user[1] = null;
            } else {
                user[1] = authorField.getText().trim();
            }

            if (genreField.getText().trim().equals(identity.phone)) {
                user[2] = null;
            } else {
                user[2] = genreField.getText().trim();
            }

            if (extraList.getText().trim().equals(identity.mobile)) {
                user[3] = null;
            } else {
                user[3] = extraList.getText().trim();
            }

            if (detailField.getText().trim().equals(identity.fax)) {
                user[4] = null;
            } else {
                user[4] = detailField.getText().trim();
            }

            // When no field differs, a notice is shown and state 2 is pushed, and nothing is
            // registered.
            if (user[0] == null && user[1] == null && user[2] == null && user[3] == null && user[4] == null) {
                menuBuilder.setItem((short) 126, (short) 50, 0, true, commandSet.commands[1], null, null, 0, -1, false);
                navigator.showPopup(currentScreen);
                pushState((byte) 2, true);
            } else {
                controller.registerAccount(user);
                menuBuilder.setImageItem((short) 104, (short) 0, 1, commandSet.commands[2], null, null, 16, -1);
                navigator.showPopup(currentScreen);
            }
        } else if (command == commandSet.commands[2] && currentScreen.visible) {
            navigator.hidePopup(currentScreen);
            Timers.setStartTime(6, 0L);
        } else if (command == commandSet.commands[2]) {
            pushState((byte) 2, false);
        }

    }
}

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class EditorController implements Controller
{
    protected SessionController controller;

    protected Display display;
    /**
     * Static, so all EditorController instances share one navigator.
     */
    protected static MenuCanvas navigator;
    private MIDlet midlet; // MIDlet to which this Controller is connected
    protected MenuPanel menuBuilder;
    protected AnchorSlot currentScreen; // The main screen
    private AnchorSlot bannerNotice;
    private ScrollBar altBuffer;
    protected AnchorSlot activeForm; // The choice list form
    protected AnchorSlot cancelNotice;
    private ErrorScreen errorScreen;
    private AnchorSlot confirmForm;

    private ScrollTextView editorScreen;
    private ScrollTextView previewScreen;
    public AnchorRow title;

    /**
     * Static, so all instances share these settings.
     */
    protected static KeyBar settings;

    protected MultiTapTextField currentText;
    private MultiTapTextField authorField;
    private MultiTapTextField extraList;
    private MultiTapTextField detailField;

    // Screen state; element 0 holds the current state.
    public byte[] state = { 0, 0, 0, 0, 0 };

    protected ClippedContainer formBuilder;
    protected ItemCursor listCursor;
    private OptionRow inputField;
    private OptionItem itemSelector;

    private OptionItem dateRow;
    private OptionItem groupSelector;
    private OptionItem flagSelector;
    private OptionItem modeSelector;
    private OptionItem headerList;
    private OptionItem dayNamesRow;
    private OptionItem cursor;

    private ItemListener model;

    private InputHandler editState = new AltStrategy();
    private InputHandler defaultHandler = new DefaultInputHandler();

    /**
     * Set only when the settings are saved: true for flag value 1, false for any other value.
     */
    private boolean alertMuted;
    // Shared commands and choice panels.
    private static CommandMenuController commandSet;

    /**
     * Set elsewhere and consumed by handleDeleteCommand.
     */
    private ActionItem pendingItem;
    private boolean busy;

    /**
     * Handler for the edit screen: validates the entered name and subscribes to it.
     *
     * @param aCommand The command that was selected
     */
    protected final void handleEditCommand(Command aCommand)
    {
        // EDIT SCREEN: Cancel - return to the previous screen:
        if (aCommand == commandSet.commands[2])
        {
            popState(false);
        }
        // EDIT SCREEN: OK - validate the name and subscribe:
        else if (aCommand == commandSet.commands[45])
        {
            // No name was entered:
            if ((currentText.getText() == null)
                    || (currentText.getText().equals("")))
            {
                // Error msg. and return to edit entries.
                menuBuilder.setImageItem((short) 44, (short) 1, 0,
                        commandSet.commands[1], null, null, 24, -1);
                navigator.showPopup(currentScreen);
                return;
            }
            boolean goodname = true;
            String ID = currentText.getText();
            if (ID != null)
            {
                if (ID.length() < 1)
                {
                    goodname = false;
                    menuBuilder.setImageItem((short) 27, (short) 1, 0,
                            commandSet.commands[1], null, null, 0, -1);
                }
                else if (ID.length() > 150)
                {
                    goodname = false;
                    // Names longer than 150 characters are rejected; exactly 150 is accepted.
                    menuBuilder.setImageItem((short) 95, (short) 1, 0,
                            commandSet.commands[1], null, null, 0, -1);
                }
                else
                {
                    char first = ID.charAt(0);
                    // The first character must be a letter:
                    if ((first < 'A' || first > 'Z') && (first < 'a' || first > 'z'))
                    {
                        goodname = false;
                        menuBuilder.setImageItem((short) 97, (short) 1, 0,
                                commandSet.commands[1], null, null, 0, -1);
                    }
                    else
                    {
                        // Index 0 was already checked as a letter, so the scan starts at 1; any
                        // character outside 33..127, including a space, rejects the name.
                        for (int k = 1,  len = ID.length(); k < len; k++)
                        {
                            char ch = ID.charAt(k);
                            // The remaining characters must be in the range '!'..'\u007f':
                            if ((ch >= 33) && (ch <= 127))
                            {
                                continue;
                            }
                            else
                            {
                                goodname = false;
                                menuBuilder.setImageItem((short) 97, (short) 1, 0,
                                        commandSet.commands[1], null, null, 0, -1);
                                break;
                            }
                        }
                    }
                }
            }
            if (goodname == false)
            {
                navigator.showPopup(currentScreen);
                return;
            }
            // The name is already in the list:
            if (controller.containsEntry(currentText.getText().trim(), 0))
            {
                menuBuilder.setImageText(
                        Texts.format((short) 86, currentText.getText(), null, null), (short) 1,
                        0, commandSet.commands[1], null, null, 24, -1);
                navigator.showPopup(currentScreen);
                return;
            }
            // Don't allow the user to enter his own address:
            else if (currentText.getText().trim().equals(controller.getFromAddress()))
            {
                menuBuilder.setImageItem((short) 93, (short) 1, 0,
                        commandSet.commands[1], null, null, 24, -1);
                navigator.showPopup(currentScreen);
                return;
            }
            // The input is OK and not in the list yet, so subscribe to it.
            else
            {
                // busy is cleared before subscribe is called.
                busy = false;
                controller.subscribe(currentText.getText().trim(), (authorField.getText() != null) ? authorField.getText() : "");

                menuBuilder.setTextItem(Texts.format((short) 144, currentText.getText(), null, null),
                        (short) 15, 0, true, commandSet.commands[1], null,
                        null, 0, -1);
                // The success popup is shown first, then state 2 is pushed.
                EditorController.navigator.showPopup(currentScreen);
                pushState((byte) 2, false);
            }
        }
        else if (aCommand == commandSet.commands[3])
        {
            EditorController.navigator.hidePopup(currentScreen);
        }
        else if (aCommand == commandSet.commands[1])
        {
            EditorController.navigator.hidePopup(currentScreen);
        }
    }

    /**
     * Handler for the address screen: validates the entered address and sends an invite.
     *
     * @param aCommand The command that was selected
     */
    protected final void handleRenameCommand(Command aCommand)
    {
        // EDIT SCREEN: Cancel - return to the previous screen:
        if (aCommand == commandSet.commands[2])
        {
            popState(false);
        }
        // EDIT SCREEN: OK - validate the address and send an invite:
        else if (aCommand == commandSet.commands[45])
        {
            if (currentText != null)
            {
                boolean goodIP = true;
                String ID = currentText.getText();
                if ((ID.length() - 1 < 7) || (ID.length() > 100))
                {
                    menuBuilder.setImageItem((short) 121, (short) 1, 0,
                            commandSet.commands[1], null, null, 0, -1);
                    goodIP = false;
                }
                else
                {
                    // No spaces are allowed after the first character:
                    for (int k = 1,  len = ID.length(); k < len; k++)
                    {
                        char ch = ID.charAt(k);
                        if (ch == ' ')
                        {
                            menuBuilder.setImageItem((short) 121, (short) 1, 0,
                                    commandSet.commands[1], null, null, 0, -1);
                            goodIP = false;
                            break;
                        }
                    }
                }
                if (goodIP)
                {
                    // Index 1 selects the address list here, whereas the edit screen checks index
                    // 0.
                    if (!controller.containsEntry(currentText.getText().trim(), 1))
                    {
                        busy = false;
                        // An author text that is blank after trimming is passed as null, not as an
                        // empty string.
                        if ((authorField.getText() != null) && (authorField.getText().trim().length() > 0))
                        {
                            controller.sendInvite(currentText.getText().trim(), authorField.getText().trim());
                        }
                        else
                        {
                            controller.sendInvite(currentText.getText().trim(), null);
                        }
                        pushState((byte) 2, false);
                        return;
                    }
                    // The address is already in the list:
                    menuBuilder.setImageText(
                            Texts.format((short) 86, currentText.getText(), null, null), (short) 1,
                            0, commandSet.commands[1], null, null, 7, -1);
                    navigator.showPopup(currentScreen);
                    return;
                }
            }
            // When validation fails, or currentText is null, control falls through to here and the
            // popup text set below is the one shown: 44 for an empty field, otherwise 40.
            if (currentText != null && currentText.getSize() == 0)
            {
                menuBuilder.setImageItem((short) 44, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                EditorController.navigator.showPopup(currentScreen);
                return;
            }
            menuBuilder.setImageItem((short) 40, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
            EditorController.navigator.showPopup(currentScreen);
        }
        else if (aCommand == commandSet.commands[1])
        {
            EditorController.navigator.hidePopup(currentScreen);
        }
    }

    /**
     * Handler for the delete confirmation.
     *
     * @param aCommand The command that was selected
     */
    protected final void handleDeleteCommand(Command aCommand)
    {
        // commands[9] both sends away and removes the listener, while commands[10] only removes
        // it. Both clear pendingItem; commands[1] leaves it set.
        if (aCommand == commandSet.commands[9])
        {
            EditorController.navigator.hidePopup(currentScreen);
            if (pendingItem != null)
            {
                controller.sendAway(pendingItem.key);
                controller.removeListener(pendingItem.key);
            }
            pendingItem = null;
            showError();
        }
        else if (aCommand == commandSet.commands[10])
        {
            EditorController.navigator.hidePopup(currentScreen);
            if (pendingItem != null)
            {
                controller.removeListener(pendingItem.key);
            }
            pendingItem = null;
            showError();
        }
        else if (aCommand == commandSet.commands[1])
        {
            EditorController.navigator.hidePopup(currentScreen);
            showError();
        }
    }

    /**
     * Handler for the settings form and its choice lists.
     *
     * @param aCommand The command that was selected
     */
    protected final void handleSelectCommand(Command aCommand, CommandPanel anItem)
    {
        // Choice list closed: apply the chosen value to the selected item.
        if (aCommand == commandSet.commands[3] && anItem.id == 62)
        {
            EditorController.navigator.hidePopup(activeForm);
            ((OptionItem) EditorController.navigator.getSelectedItem()).selectValue(Texts.valueNames[anItem.index]);
            return;
        }
        if (aCommand == commandSet.commands[3] && anItem.id == 76)
        {
            EditorController.navigator.hidePopup(activeForm);
            ((OptionItem) EditorController.navigator.getSelectedItem()).selectCode(Texts.valueCodes[anItem.index]);
            return;
        }
        else if (aCommand == commandSet.commands[2])
        {
            popState(false);
        }
        // Save the settings the user selected in the form.
        else if (aCommand == commandSet.commands[19])
        {
            // Byte 1 sends the request with an empty address, and byte 2 uses the current address
            // only while active; any other value sends neither.
            if (itemSelector.getSelectedByte() == 1)
            {
                controller.sendRequest(null, "", null, itemSelector.getSelectedByte());
            }
            else if (itemSelector.getSelectedByte() == 2)
            {
                if(controller.isActive())
                {
                  controller.sendRequest(null, controller.getToAddress(), null, itemSelector.getSelectedByte());
                }
                else
                {
                  controller.sendFlag(itemSelector.getSelectedByte());
                }
            }
            controller.sendNotice(dateRow.getSelectedString());
            applyUrl(dateRow.getSelectedString());
            // Map the selected code (1..4) to a level (0..3):
            int aLevel = -1;
            // A byte outside 1..4 that is not -1 still reaches applyState below, with aLevel left
            // at -1.
            byte nbr = groupSelector.getSelectedByte();
            if (nbr != -1)
            {
                if (nbr == 1)
                {
                    aLevel = 0;
                }
                else if (nbr == 2)
                {
                    aLevel = 1;
                }
                else if (nbr == 3)
                {
                    aLevel = 2;
                }
                else if (nbr == 4)
                {
                    aLevel = 3;
                }
                // With an active profile, applyState is called only when the level actually
                // changes; otherwise the code is applied unconditionally and the controller is
                // marked ready.
                if (controller.isActive() && controller.getProfile().active)
                {
                    if (controller.getProfile().level != aLevel)
                    {
                        controller.applyState(aLevel, nbr, true);
                    }
                }
                else
                {
                    controller.applyState(-1, nbr, false);
                    controller.setReady(true);
                }
            }
            controller.sendCommand(flagSelector.getSelectedByte());
            if (flagSelector.getSelectedByte() == 1)
            {
                alertMuted = true;
            }
            else
            {
                alertMuted = false;
            }
            // Recording is switched on only when leaving mode 1 with selector value 0, and this
            // happens before setCursor stores the new selector value.
            if (controller.getMode() == 1 && modeSelector.getSelectedByte() == 0)
            {
                controller.setRecording(true);
            }
            controller.setCursor(modeSelector.getSelectedByte());
            controller.setFlags(headerList.getSelectedByte());
            controller.setLevel(dayNamesRow.getSelectedByte());
            controller.setOption(cursor.getSelectedByte());
            // Refresh all lists to reflect the changes:
            for (int i5 = 0; i5 < controller.getRecordList().items.size(); i5++)
            {
                Channel rec = (Channel) controller.getRecordList().get(i5);
                rec.refresh();
            }
            for (int i6 = 0; i6 < controller.getMessageList().items.size(); i6++)
            {
                ImageItem rec = (ImageItem) controller.getMessageList().get(i6);
                rec.layout(rec.posX, rec.posY);
            }
            for (int i7 = 0; i7 < controller.getTransport().items.size(); i7++)
            {
                controller.getTransport().get(i7);
            }
            menuBuilder.setItem((short) 145, (short) 50, 0, true,
                    commandSet.commands[1], null, null, 0, -1, false);
            // The confirmation popup is shown before the state is popped.
            EditorController.navigator.showPopup(currentScreen);
            popState(false);

        }
    }

    // Fills the choice list with the available values and shows it, focusing the selected entry.
    private void populateForm(boolean aBool)
    {
        ListBuilder elementList = controller.getOutbox();
        elementList.clear();
        // The entry matching the selected item's value is marked; if the selected item is not an
        // OptionItem, the entry matching Texts.currentValue() is marked instead.
        if (EditorController.navigator.getSelectedItem() instanceof OptionItem)
        {
            OptionItem item = (OptionItem) EditorController.navigator.getSelectedItem();
            for (int i = 0; i < Texts.labels.length; i++)
            {
                // The primaryPanels entries are reused as list items, so there must be at least as
                // many panels as Texts.labels.
                elementList.add(commandSet.primaryPanels[i].createItem(62, Texts.labels[i], i,
                        item.getSelectedString().equals(Texts.valueNames[i]), true));
            }
        }
        else
        {
            for (int i = 0; i < Texts.labels.length; i++)
            {
                elementList.add(commandSet.primaryPanels[i].createItem(62, Texts.labels[i], i,
                        Texts.currentValue().equals(Texts.valueNames[i]), true));
            }
        }
        // The flag picks both the cursor mode and the build argument: true gives mode 1 with build
        // 2, and false gives mode 0 with build 0.
        if (aBool)
        {
            listCursor.setMode(1);
            formBuilder.build(elementList, listCursor, 2);
        }
        else
        {
            listCursor.setMode(0);
            formBuilder.build(elementList, listCursor, 0);
        }
        EditorController.navigator.showPopup(activeForm);
        // Focus goes to the first panel whose selected flag is set. If none is set, focusItem is
        // not called.
        for (int i = 0; i < Texts.labels.length; i++)
        {
            CommandPanel tempPop1 = commandSet.primaryPanels[i];
            if (tempPop1.selected)
            {
                formBuilder.focusItem(i);
                break;
            }
        }
    }

    // Opens the matching choice list when one of the option items is activated.
    protected final void handleChoiceEvent(Element aChoice)
    {
        // Only kind 0 opens a list; other kinds on these rows are ignored.
        if (aChoice.source == dateRow && aChoice.kind == 0)
        {
            populateForm(true);
        }
        else if (aChoice.source == groupSelector && aChoice.kind == 0)
        {
            OptionItem item = groupSelector;
            ListBuilder elementList = controller.getOutbox();
            elementList.clear();
            for (int i = 0; i < Texts.codeLabels.length; i++)
            {
                elementList.add(commandSet.primaryPanels[i].createItem(76, Texts.codeLabels[i], i,
                        Texts.valueCodes[i] == ((Byte) item.getSelected()).byteValue(), true));
            }
            listCursor.setMode(1);
            formBuilder.build(elementList, listCursor, 2);
            EditorController.navigator.showPopup(activeForm);
            for (int i = 0; i < Texts.codeLabels.length; i++)
            {
                CommandPanel tempPop1 = commandSet.primaryPanels[i];
                if (tempPop1.selected)
                {
                    formBuilder.focusItem(i);
                    break;
                }
            }

        }
    }

    private boolean isSlotEnabled(int aField)
    {
        // A key is passed to the field only while it is editable and the current record has more
        // than one entry; otherwise false is returned and nothing is sent.
        if (currentText.isEditable() && controller.getCurrentRecord().size() > 1)
        {
            return currentText.handleKey(aField);
        }
        else
        {
            return false;
        }
    }

    // Handler for the list screen commands.
    protected final void handleListCommand(Command aCommand, CommandPanel anItem)
    {
        if (aCommand == commandSet.commands[3] && anItem.id == 40)
        {
            isSlotEnabled(48);
            return;
        }
        else if (aCommand == commandSet.commands[11])
        {
            // While the error screen is busy, the command only cancels it and shows it again;
            // saving is skipped.
            if (errorScreen.isBusy())
            {
                errorScreen.cancel();
                EditorController.navigator.showPopup(errorScreen);
                return;
            }
            if (currentScreen.visible)
            {
                EditorController.navigator.hidePopup(currentScreen);
            }
            // saveChanges acts only in state 11, so outside that state this command just hides the
            // main popup.
            saveChanges();
            return;
        }
        else if (aCommand == commandSet.commands[3] && anItem.id == 39)
        {
            // The record is dropped and state 19 is pushed only in state 11.
            if (state[0] == 11)
            {
                controller.dropCurrentRecord();
                pushState((byte) 19, true);
            }
            return;
        }
        else if (aCommand == commandSet.commands[3] && anItem.id == 20)
        {
            pushState((byte) 12, true);
            return;
        }
        else if (aCommand == commandSet.commands[3] && anItem.id == 21)
        {
            pushState((byte) 13, true);
            return;
        }
        else if (aCommand == commandSet.commands[3] && anItem.id == 22)
        {
            // The record's name is copied into the author field only when it is non-null;
            // otherwise the field keeps its previous text.
            if (controller.getCurrentRecord().getName() != null)
            {
                authorField.setText(controller.getCurrentRecord().getName());
            }
            authorField.handleKey(-20);
            return;
        }
        else if (aCommand == commandSet.commands[3] && anItem.id == 24)
        {
            // Both popups are hidden before the confirmation is shown; its commands[4] sends the
            // current record and commands[5] only closes it.
            EditorController.navigator.hidePopup(activeForm);
            EditorController.navigator.hidePopup(cancelNotice);
            menuBuilder.setImageItem((short) 157, (short) 63, 0,
                    commandSet.commands[4], commandSet.commands[5],
                    null, 11, -1);
            EditorController.navigator.showPopup(currentScreen);
            return;
        }
        // Delete the character at the cursor of the selected text field:
        else if (aCommand == commandSet.commands[6])
        {
            if (EditorController.navigator.getSelectedItem() instanceof MultiTapTextField)
            {
                ((MultiTapTextField) EditorController.navigator.getSelectedItem()).backspace();
            }
        }
        else if (aCommand == commandSet.commands[4])
        {
            EditorController.navigator.hidePopup(currentScreen);
            controller.sendCurrent();
        }
        else if (aCommand == commandSet.commands[5])
        {
            EditorController.navigator.hidePopup(currentScreen);
        }
    }

    public final void finishEdit(boolean hasItems)
    {
        if (state[0] == 11)
        {
            // The main popup is hidden only when timer 15 reads zero.
            if (Timers.get(15) == 0L)
            {
                navigator.hidePopup(currentScreen);
            }
            if (!hasItems)
            {
                menuBuilder.setImageItem((short) 171, (short) 59, 0,
                        commandSet.commands[1], null, null, 0, -1);
                navigator.showPopup(currentScreen);
            }
        }
        // The error screen is shown in every state, not only in state 11.
        navigator.showPopup(errorScreen);
    }

    // Drops the current record, closes the current screen and returns to the previous state.
    public final void saveChanges()
    {
        // Outside state 11 this method does nothing.
        if (state[0] == 11)
        {
            controller.dropCurrentRecord();
            navigator.hidePopup(currentScreen);
            popState(true);
        }
    }

    public final void closeCurrentScreen()
    {
        navigator.hidePopup(currentScreen);
    }

}

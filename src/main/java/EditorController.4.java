import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class EditorController implements Controller
{
    /**
     * Index 0 holds the state that the handlers below branch on.
     */
    public byte[] stateFlags = new byte[] { 0, 0, 0, 0, 0 };
    private ItemListener model;
    private InputHandler idleState = new DefaultStrategy();
    private InputHandler editState = new AltStrategy();
    private InputHandler defaultHandler = new DefaultInputHandler();
    protected SessionController controller;
    protected Display display;
    protected static MenuCanvas navigator;
    protected MenuPanel menuBuilder;
    protected AnchorSlot currentScreen;
    private AnchorSlot bannerNotice;
    public OptionRow inputField;
    protected static KeyBar settings;
    private MenuItemView searchMenu;
    protected MultiTapTextField currentText;
    private MultiTapTextField authorField;
    private MultiTapTextField genreField;
    private MultiTapTextField detailField;
    private RowHandler itemSelector;
    private RowHandler headerList;
    private RowHandler dayNamesRow;
    private RowHandler cursor;
    protected ScrollList confirmDialog;
    private static CommandMenuController commandSet;
    protected AnchorSlot busyIndicator;
    protected AnchorSlot cancelNotice;
    private ItemCursor overflowCursor;
    private ListItem activeItem;
    private Panel currentSelection;
    private boolean firstMove;
    public String message;
    private boolean exitRequested;
    private String editedName;
    private boolean busy2;
    private boolean infoShown;

    // Shows the dialog that matches the failure and brings the session back to a usable state.
	public final void handleError(Throwable error) {
        // Anything thrown while handling the error is only printed, so this method never throws
        // back to its caller.
        try {
            // RecordStoreFullException is a subclass of RecordStoreException, so this test must
            // stay ahead of the RecordStoreException check further down. Otherwise a full store
            // would be silently ignored. The session is released between two gc calls so that
            // memory is freed before the dialog is built.
            if (error instanceof OutOfMemoryError || error instanceof RecordStoreFullException) {
                System.gc();
                this.controller.clearSession();
                Timers.resetTimer(null);
                this.controller.loop.outbox.drained = true;
                this.controller.stopSession();
                this.controller.poll();
                System.gc();
                this.menuBuilder.setImageItem((short)119, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                navigator.showPopup(this.currentScreen);
                return;
            }

            if (error instanceof ProtocolException) {
                int code = ((ProtocolException)error).code;
                int detail = ((ProtocolException)error).detail;
                if (code == 1) {
                    Timers.resetTimer(null);
                    this.menuBuilder.setImageItem((short)36, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                    navigator.showPopup(this.currentScreen);
                    // In state 28 the dialog is shown but the state is kept. Every other state is
                    // sent back to state 1.
                    if (this.stateFlags[0] == 28) {
                        return;
                    }

                    this.pushState((byte)1, true);
                } else if (code == 2) {
                    // Once an exit has been requested, code 2 is ignored entirely.
                    if (this.exitRequested) {
                        return;
                    }

                    // When the controller is active, the user is informed and muted, and timer 17
                    // is stamped. When it is not, a quiet reset happens only if timer 2 or timer
                    // 13 has started. Otherwise nothing is done.
                    if (this.controller.isActive()) {
                        this.infoShown = true;
                        this.menuBuilder.setImageItem((short)198, (short)0, 1, (Command)commandSet.commands[33], null, null, 0, -1);
                        navigator.showPopup(this.currentScreen);
                        this.controller.setMuted(true);
                        Timers.setStartTime(17, System.currentTimeMillis());
                    } else if (Timers.getStartTime(2) != 0L) {
                        this.controller.resetSession();
                        Timers.resetTimer(null);
                        this.controller.clearPayload();
                    } else {
                        if (Timers.getStartTime(13) == 0L) {
                            return;
                        }

                        this.inputField.setFlagOff((short)-1);
                        this.controller.resetSession();
                        Timers.resetTimer(null);
                        this.controller.clearPayload();
                    }
                } else if (code == 7) {
                    this.menuBuilder.setImageItem((short)37, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                    navigator.showPopup(this.currentScreen);
                    this.controller.endActive();
                    this.controller.resumeCall();
                    this.controller.resetSession();
                    Timers.resetTimer(null);
                    this.controller.clearPayload();
                } else if (code == 4) {
                    this.controller.endActive();
                    this.menuBuilder.setImageItem((short)38, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                    navigator.showPopup(this.currentScreen);
                    Timers.resetTimer(null);
                } else if (code == 5) {
                    // These detail codes are deliberately handled as no-ops. A code removed from
                    // this list falls to the default branch and shows the generic message instead.
                    switch(detail) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                        case 7:
                        case 8:
                        case 10:
                        case 12:
                        case 13:
                        case 15:
                        case 16:
                        case 17:
                        case 39:
                        case 40:
                        case 41:
                        case 43:
                        case 49:
                        case 52:
                        case 54:
                        case 56:
                            break;
                        case 5:
                            Timers.resetTimer(null);
                            this.menuBuilder.setImageItem((short)75, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.currentScreen);
                            this.pushState((byte)1, true);
                            break;
                        case 9:
                            // In state 4 with timer 11 running, a different message is shown and
                            // timer 11 is cleared. The next detail 9 then shows the plain message.
                            if (this.stateFlags[0] == 4 && Timers.getStartTime(11) != 0L) {
                                this.menuBuilder.setImageItem((short)121, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                                navigator.showPopup(this.currentScreen);
                                Timers.setStartTime(11, 0L);
                                break;
                            }

                            this.menuBuilder.setImageItem((short)226, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.currentScreen);
                            break;
                        case 11:
                            this.menuBuilder.setImageItem((short)99, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.currentScreen);
                            break;
                        case 14:
                            this.menuBuilder.setImageItem((short)230, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.currentScreen);
                            Timers.setStartTime(10, 0L);
                            // The current record is removed before the selection is dropped and
                            // the state changes, because removal reads the current record.
                            this.controller.removeRecord(this.controller.getCurrentRecord());
                            this.currentSelection = null;
                            this.pushState((byte)19, true);
                            break;
                        case 18:
                            Timers.setStartTime(7, System.currentTimeMillis());
                            break;
                        case 19:
                            Timers.setStartTime(5, 0L);
                            this.showOptions();
                            break;
                        case 24:
                            // Detail 24 only acts in states 1, 2 and 28. In any other state it
                            // returns without a dialog.
                            if (this.stateFlags[0] == 1 || this.stateFlags[0] == 2) {
                                Timers.resetTimer(null);
                                this.menuBuilder.setImageItem((short)121, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                                navigator.showPopup(this.currentScreen);
                                this.pushState((byte)1, true);
                                break;
                            }

                            if (this.stateFlags[0] == 28) {
                                Timers.resetTimer(null);
                                this.menuBuilder.setImageItem((short)121, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                                navigator.showPopup(this.currentScreen);
                                break;
                            }

                            return;
                        case 25:
                            this.menuBuilder.setImageItem((short)105, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.currentScreen);
                            break;
                        case 26:
                            Timers.resetTimer(null);
                            this.controller.resetSession();
                            // The popup is hidden first so the same screen can be shown again with
                            // the new content.
                            navigator.hidePopup(this.currentScreen);
                            this.menuBuilder.setImageItem((short)179, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.currentScreen);
                            break;
                        case 28:
                            Timers.resetTimer(null);
                            this.menuBuilder.setImageItem((short)96, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.currentScreen);
                            this.pushState((byte)1, true);
                            break;
                        case 29:
                            Timers.resetTimer(null);
                            this.menuBuilder.setImageItem((short)232, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.currentScreen);
                            this.pushState((byte)1, true);
                            break;
                        case 42:
                            Timers.resetTimer(null);
                            this.menuBuilder.setImageItem((short)115, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.currentScreen);
                            this.pushState((byte)1, true);
                            break;
                        case 44:
                            this.menuBuilder.setImageItem((short)81, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.currentScreen);
                            // The dialog is already up at this point. The state changes only when
                            // the previous state was 6 or 7, and otherwise stays as it is.
                            if (this.getPrevState(1) == 6) {
                                this.pushState((byte)6, true);
                                break;
                            }

                            if (this.getPrevState(1) == 7) {
                                this.pushState((byte)7, true);
                                break;
                            }

                            return;
                        case 45:
                            Timers.setStartTime(19, 0L);
                            this.menuBuilder.setImageItem((short)82, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.currentScreen);
                            break;
                        case 46:
                            this.menuBuilder.setImageItem((short)83, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.currentScreen);
                            break;
                        case 47:
                            Timers.setStartTime(19, 0L);
                            this.menuBuilder.setImageItem((short)195, (short)1, 0, (Command)commandSet.commands[1], null, null, 28, -1);
                            navigator.showPopup(this.currentScreen);
                            break;
                        case 50:
                            Timers.resetTimer(null);
                            // In state 2 the name is cleared and the state returns to 1. There is
                            // no break here, so the busy check below still decides whether a
                            // dialog is shown or the method returns.
                            if (this.stateFlags[0] == 2) {
                                this.controller.sendEncrypted("");
                                this.controller.getProfile().name = "";
                                this.message = null;
                                this.controller.sendFlag((byte)1);
                                this.pushState((byte)1, true);
                            }

                            if (!this.controller.isBusy()) {
                                this.menuBuilder.setImageItem((short)84, (short)1, 0, (Command)commandSet.commands[1], null, null, 1, -1);
                                navigator.showPopup(this.currentScreen);
                                break;
                            }

                            return;
                        case 51:
                            Timers.resetTimer(null);
                            this.menuBuilder.setImageItem((short)85, (short)1, 0, (Command)commandSet.commands[1], null, null, 1, -1);
                            navigator.showPopup(this.currentScreen);
                            this.pushState((byte)1, true);
                            break;
                        case 53:
                            Timers.resetTimer(null);
                            // Both the cancel and busy popups are closed before the message is
                            // shown, so neither stays over it.
                            navigator.hidePopup(this.cancelNotice);
                            navigator.hidePopup(this.busyIndicator);
                            this.controller.clearPayload();
                            this.menuBuilder.setImageItem((short)94, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.currentScreen);
                            this.controller.sendEncrypted("");
                            this.controller.sendFlag((byte)1);
                            this.controller.resetSession();
                            break;
                        case 57:
                            // Detail 57 is handled only in state 4, where it also resets the
                            // period of timer 11.
                            if (this.stateFlags[0] == 4) {
                                this.menuBuilder.setImageItem((short)173, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                                navigator.showPopup(this.currentScreen);
                                Timers.setPeriod(11, 0L);
                                break;
                            }

                            return;
                        case 59:
                            Timers.setPeriod(11, 0L);
                            this.menuBuilder.setImageItem((short)166, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.currentScreen);
                            break;
                        case 65:
                            Timers.setStartTime(10, 0L);
                            this.clearSelection();
                            break;
                        case 68:
                            Timers.resetTimer(null);
                            this.controller.poll();
                            this.menuBuilder.setImageItem((short)71, (short)1, 0, (Command)commandSet.commands[1], null, null, 1, -1);
                            navigator.showPopup(this.currentScreen);
                            this.pushState((byte)1, true);
                            break;
                        case 69:
                            Timers.resetTimer(null);
                            this.menuBuilder.setImageItem((short)71, (short)1, 0, (Command)commandSet.commands[1], null, null, 1, -1);
                            navigator.showPopup(this.currentScreen);
                            this.pushState((byte)1, true);
                            break;
                        case 75:
                            this.menuBuilder.setImageItem((short)226, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.currentScreen);
                            Timers.setStartTime(11, 0L);
                            break;
                        // Any detail code not listed shows a generic text with command 37 rather
                        // than an image item.
                        default:
                            String text = UiResources.getString((short)39, "", "", null);
                            this.menuBuilder.setTextItem(text, (short)1, 0, (Command)commandSet.commands[37], null, null, 0, -1);
                            navigator.showPopup(this.currentScreen);
                            Timers.resetTimer(null);
                            break;
                    }
                } else {
                    // Code 8 resets the session after its dialog. All other codes not handled
                    // above, apart from 0, are ignored.
                    if (code != 0) {
                        if (code == 8) {
                            this.menuBuilder.setImageItem((short)231, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.currentScreen);
                            this.controller.resetSession();
                        }
                        return;
                    }

                    // For code 0 the session is stopped and the state returns to 1 before the
                    // connection's running flag is set.
                    this.controller.stopSession();
                    this.menuBuilder.setImageItem((short)80, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
                    navigator.showPopup(this.currentScreen);
                    Timers.resetTimer(null);
                    this.pushState((byte)1, true);
                    PersistentStore connection = this.controller.connection;
                    connection.running = true;
                }
            } else if (!(error instanceof RecordStoreException)) {
                // Plain exceptions get a generic message and the app keeps running. Any Error
                // other than OutOfMemoryError is printed and ends the app through exit().
                if (error instanceof Exception) {
                    this.menuBuilder.setTextItem(UiResources.getString((short)73, "", null, null), (short)1, 0, (Command)commandSet.commands[37], null, null, 0, -1);
                    navigator.showPopup(this.currentScreen);
                    return;
                }

                error.printStackTrace();
                this.exit();
            }
        } catch (Throwable failure) {
            failure.printStackTrace();
        }

    }

    public final void resumeTimer()
    {
        // While the navigator is hidden, only the time is recorded, so the request can be resent
        // once it is shown. While it is shown, the request is repeated every 10000 ms, that is 10
        // s.
        if (!navigator.isShown()) {
            Timers.setStartTime(17, System.currentTimeMillis());
        } else {
            Timers.setPeriod(17, 10000L);
            // retryLimit takes the profile id before the request is sent with the same profile's
            // port, name and secret.
            this.controller.retryLimit = this.controller.getProfile().id;
            this.controller.sendRequest(this.controller.getProfile().port, this.controller.getProfile().name, this.controller.getProfile().secret, true);
        }
    }

    public final void reset()
    {
        this.pushState((byte)1, true);
        this.menuBuilder.setImageItem((short)71, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);

        navigator.showPopup(currentScreen);
    }

    public final void startSession()
    {
        this.pushState((byte)26, true);
        this.menuBuilder.setImageItem((short)191, (short)1, 0, (Command)commandSet.commands[1], null, null, 0, -1);
        navigator.showPopup(currentScreen);
    }

    public final void connect()
    {
        this.editedName = null;
        // This applies only when timer 19 has started and the current state is 28. The pending
        // request is submitted from the saved data plus the author field, and timer 17 is cleared
        // afterwards.
        if (Timers.getStartTime(19) > 0L &&
            stateFlags[0] == 28)
        {
            // The saved states 26 and 27 must be read here, before the discardState calls below
            // drop them.
            Object[] popupData = (Object[])takeSavedState(26, false);
            Object[] snapshotData = (Object[])takeSavedState(27, false);
            controller.submitRequest((String)popupData[1],
                                    (String)snapshotData[0],
                                    authorField.getText(), (byte)2);

            Timers.setStartTime(17, 0L);
        }

        this.firstMove = false;
        boolean showingPopup = true;

        // In state 1 the state moves to 2 and the popup is hidden at the end. In state 28 the new
        // popup must stay visible, so showingPopup is turned off. Any other state keeps its state.
        if (stateFlags[0] == 1) {
            pushState((byte)2, true);
        } else if (stateFlags[0] == 28) {
            controller.subscribe("echo123", "");
            showingPopup = false;

            pushState((byte)2, false);
            navigator.hidePopup(currentScreen);
            menuBuilder.setImageItem((short)224, (short)50, 0,
                                        (Command)commandSet.commands[1],
                                        null, null, 0, -1);
            navigator.showPopup(currentScreen);
        }

        discardState(1);
        discardState(4);
        discardState(26);
        discardState(27);
        discardState(28);
        discardState(16);

        // Timers 4 and 14 read the clock separately, so their start times can differ by a
        // millisecond or so.
        Timers.setStartTime(4, System.currentTimeMillis());

        long currentTime = System.currentTimeMillis();
        Timers.setStartTime(14, currentTime);
        // The buddy id depends on retryLimit. The value 14 maps to 2, and any other value is used
        // as it stands. In that case the session and input flags are cleared first, unless a ring
        // is in progress.
        if (controller.retryLimit == 14) {
            controller.setBuddyId(2);
        } else {
            if (!controller.isRinging()) {
                controller.clearSession();
                inputField.setFlagOff((short)-1);
            }
            controller.setBuddyId(controller.retryLimit);
        }

        // This runs after setBuddyId so the profile is applied with the buddy id already chosen.
        applyInput(controller.getProfile());

        if (showingPopup) {
            navigator.hidePopup(currentScreen);
        }

        infoShown = false;
    }

    public final void onBack()
    {
        // States 1 and 28 are kept as they are. Every other state returns to 1.
        if (stateFlags[0] != 1 &&
            stateFlags[0] != 28)
        {
            pushState((byte)1, true);
        }

        // Only the popup with text id 180 is closed on back. Any other popup stays up.
        if (menuBuilder.textId == 180) {
             navigator.hidePopup(currentScreen);
        }
    }

    public final void checkInput()
    {
        // The prompt appears only in state 4, for a non-null text whose trimmed form is not yet an
        // entry of kind 1. The message itself shows the untrimmed text.
        if (stateFlags[0] == 4 &&
            currentText.getText() != null &&
            !controller.containsEntry(currentText.getText().trim(), 1))
        {
            String text = UiResources.getString((short)103, currentText.getText(),
                                                null, null);
            menuBuilder.setTextItem(text, (short)69, 0, (Command)commandSet.commands[4],
                                        (Command)commandSet.commands[5], null, 4, -1);
            navigator.showPopup(currentScreen);
        }
    }

    public final void updateMenu()
    {
        // The list is rebuilt only in state 2.
        if (stateFlags[0] == 2) {
            DataSource contentEditor = confirmDialog.getSelectedItem();

            if (contentEditor instanceof ListItem) {
                // The list stays locked while the contacts are rebound and the selection is set.
                // The lock is released before the list is shown.
                confirmDialog.locked = true;
                activeItem = (ListItem)contentEditor;
            }

            if (controller.getContacts() != null) {
                ChannelSet contactSet = controller.getContacts();

                contactSet.bind(idleState, 99, true, true);
                contactSet.bind(idleState, -12, true, false);
                // A text filter is bound only when the text field is on screen and non-empty.
                if (navigator.containsItem(currentText) && currentText.getLength() > 0) {
                    contactSet.bindText(editState, currentText.getText(), false, false);
                }
                contactSet.commit();
            }

            // On a repeated move the previously active item is selected again. Otherwise the first
            // contact is selected and becomes active.
            if (firstMove) {
                confirmDialog.setSelectedItem(activeItem);
            } else {
                confirmDialog.setSelectedItem(controller.getContacts().getItem(0));
                contentEditor = controller.getContacts().getItem(0);

                if (contentEditor instanceof ListItem) {
                    activeItem = (ListItem)contentEditor;
                }
            }

            confirmDialog.locked = false;
            navigator.showList(confirmDialog);
            commandSet.buildMenuCommands();
        }
    }

    public final void showError()
    {
        ListenerEntry entry = controller.getFirstListener();
        // No dialog is shown while another popup is up, so an open popup is never replaced.
        if (entry != null && navigator.getCurrentPopup() == null) {
            String text = UiResources.getString((short)87, entry.label, null, null);
            menuBuilder.setTextItem(text, (short)15, 0, (Command)commandSet.commands[21],
                                        (Command)commandSet.commands[22], null, 2, -1);
            navigator.showPopup(currentScreen);
        }
    }
}

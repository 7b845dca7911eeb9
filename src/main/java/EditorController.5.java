import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

public final class EditorController implements Controller {

    public byte state[];
    private Worker worker;
    private Strategy defaultStrategy;
    private Strategy altStrategy;
    private Strategy inputHandler;
    protected SessionController session;
    protected Display display;
    protected static MenuCanvas canvas;
    private MIDlet midlet;
    protected MessageDialog dialog;
    protected Popup messagePopup;
    private Popup auxPopup;
    public KeyBar keyBar;
    public StatusBar statusBar;
    protected static Settings settings;
    private ChannelView channelView;
    private MenuItemView menuView;
    protected InputField currentText;
    private InputField authorField;
    private InputField genreField;
    private InputField extraField;
    private ChoiceField firstChoice;
    private ChoiceField secondChoice;
    private ChoiceField thirdChoice;
    protected RecordView recordView;
    private static CommandMenuController commandSet;
    protected Popup formPopup;
    protected Popup formOverlay;
    private Popup auxOverlay;
    private Scheduler scheduler;
    private long lastAlertTime;
    private boolean silent;
    protected ListItem activeItem;
    private boolean exitRequested;
    private String editedName;
    private boolean editable;
    private String fallbackUrl;
    private boolean infoShown;

    public EditorController() {
        // Five state bytes start at zero; state[0] is the value every state check here reads.
        state = new byte[] {
            0, 0, 0, 0, 0
        };
        defaultStrategy = new DefaultStrategy();
        altStrategy = new AltStrategy();
        inputHandler = new DefaultInputHandler();
    }

    public final void setActiveScreen(ListItem listitem) {
        // The item is stored before state 14 is pushed.
        activeItem = listitem;
        canvas.hidePopup(messagePopup);
        pushState((byte)14, true);
    }
    
    public final void showMainMenu() {
        dialog.setImageItem((short)177, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
        canvas.showPopup(messagePopup);
    }

    public final void applyInput(Identity identity) {
        statusBar.hint = identity.getStatusText();
        statusBar.dirty = true;
        statusBar.iconId = identity.status;
        statusBar.icon = UiResources.getImage((short)statusBar.iconId);
        statusBar.dirty = true;
        commandSet.buildMenuCommands();
    }

    public final void showNotice(String s, int i) {
        // Any open form is closed first, and the menu commands are rebuilt to match.
        if(formPopup.visible) {
            canvas.hidePopup(formPopup);
            canvas.hidePopup(formOverlay);
            commandSet.buildMenuCommands();
        }
        // The text is updated only while the message popup is already visible; otherwise nothing
        // is shown.
        if(messagePopup.visible) {
            dialog.setTextItem(UiResources.format((short)78, TextRenderer.compose(i, s), null, null), (short)61, 0, commandSet.commands[1], null, null, 0, -1);
            canvas.showPopup(messagePopup);
        }
    }

    public final void showOptions() {
        if(formPopup.visible) {
            canvas.hidePopup(formPopup);
            canvas.hidePopup(formOverlay);
            commandSet.buildMenuCommands();
        }
        dialog.setImageItem((short)77, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
        canvas.showPopup(messagePopup);
    }
    
    public final void showInfo() {
        dialog.setTextItem(UiResources.getString((short)105), (short)1, 0, commandSet.commands[1], null, null, 0, -1);
        canvas.showPopup(messagePopup);
    }

    public final void handlePause(boolean mode) {
        // In state 16 a true mode shows the dialog and pops the state, skipping the plain hide
        // below.
        if(mode) {
            if(state[0] == 16) {
                dialog.setItem((short)126, (short)50, 0, true, commandSet.commands[1], null, null, 0, -1, false);
                canvas.showPopup(messagePopup);
                popState(true);
                return;
            }
        }
    	if(!mode)
    		showInfo();
        else
    		canvas.hidePopup(messagePopup);
    }

    public final void refreshNotice() {
        if(messagePopup.visible && (dialog.style == 1))
            canvas.hidePopup(messagePopup);
    }

    public final void showHelpScreen() {
        dialog.setImageItem((short)0x9f, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
        canvas.showPopup(messagePopup);
    }

    public final void showMessage(String s) {
        // A null message is ignored and shows nothing.
        if(s != null) {
            dialog.setTextItem(UiResources.format((short)0x8d, s, null, null), (short)1, 0, commandSet.commands[1], null, null, 0, -1);
            canvas.showPopup(messagePopup);
        }
    }

    public final void showWarning(String s) {
    	// A null text becomes "" so the warning is still shown.
    	if(s == null)
            s = "";
        dialog.setTextItem(UiResources.format((short)0x66, s, null, null), (short)0x43, 0, commandSet.commands[1], null, null, 2, -1);
        canvas.showPopup(messagePopup);
    }

    public final void showAbout() {
    	dialog.setItem((short)0x65, (short)0x42, 0, true, commandSet.commands[1], null, null, 2, -1, false);
        canvas.showPopup(messagePopup);
    }

    protected final boolean isSetupComplete() {
        // True only in state 1 with all three fields non-empty.
        if(state[0] == 1) {
        	if(currentText.getLength() > 0 && authorField.getLength() > 0 && genreField.getLength() > 0)
          		return true;
        	else
        		return false;
        }
        return false;
    }

    public final void onSelectionChanged(Channel tracklist) {
        // Pending entries raise an alert only for a channel that is not the current record.
        if(tracklist.getPendingCount() > 0) {
            if(session.getCurrentRecord() != tracklist)
                alertUser();           
        }
        if(state[0] == 11) {
        	Channel tracklist1 = session.getCurrentRecord();
            if(tracklist1 == tracklist) {
                // Viewing the current channel in state 11 clears its pending count.
                tracklist1.setPendingCount(0);
                // A null or empty label falls back to resetLabel.
                if((tracklist1.getLabel() != null) && !tracklist1.getLabel().equals(""))
                	statusBar.setLabel(tracklist1.getLabel());
                else
                    resetLabel();
                canvas.showPopup(channelView);
            }
        }
        else if(state[0] == 19 )
        {
            canvas.showPopup(recordView);
            commandSet.buildMenuCommands();
        }
    }

    public final void alertUser() {
        statusBar.setFlagOn((short)29);
        // Vibrate and beep at most once every ten seconds
        if(!silent && (System.currentTimeMillis() - lastAlertTime) >= 10000L)
        {
            Identity profile = session.getProfile();
            // lastAlertTime is updated only when an alert actually plays, so a profile with status
            // 5 does not start the ten-second window.
            if(profile.status != 5)
            {
            	display.vibrate(1000);
                // A failed or rejected tone is ignored so that the vibration and the timestamp
                // update still take effect.
                try {
                    Manager.playTone(80, 500, 100);
                }
                catch(MediaException mediaexception) { }
                catch(IllegalArgumentException illegalargumentexception) { }
                lastAlertTime = System.currentTimeMillis();
            }
        }
        if(state[0] == 19)
        {
            canvas.showPopup(recordView);
            commandSet.buildMenuCommands();
        }
    }

    public final void startSetup() {
        currentText.clear();
        pushState((byte)19, true);
    }

    public final void handleTimeout(boolean mode) {
        // Outside state 11 this does nothing; true resets timer 15 to 0 and false starts it at the
        // current time.
        if(state[0] == 11) {
            if(mode) {
                Timers.setStartTime(15, 0L);
                // The channel view replaces the message only when it is not busy.
                if(!channelView.isBusy()) {
                    canvas.hidePopup(messagePopup);
                    canvas.showPopup(channelView);
                }
            } else {
                Timers.setStartTime(15, System.currentTimeMillis());
            }
        }
    }

    public final void hideInput() {
    	statusBar.setFlagOff((short)29);
    }

    public final void checkLastResult() {
        if(state[0] == 17) {
            ItemGroup status = session.getChannelState();
            canvas.hidePopup(messagePopup);
            // An empty group with status 4 or 5 shows a notice; setting status to -1 keeps the
            // same group from matching this branch on the next call.
            if((status.getCount() == 0) && ((status.status == 5) || (status.status == 4))) {
            	dialog.setImageItem((short)116, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
            	canvas.showPopup(messagePopup);
            	status.status = -1;
            } else {
                pushState((byte)17, false);
            }
        }
    }

    public final void showConfirm(String chanDesc) {
    		// A null description becomes "" so the confirmation is still shown.
    		if(chanDesc == null)
    			chanDesc = "";
    		dialog.setTextItem(UiResources.format((short)155, chanDesc, null, null), (short)50, 0, commandSet.commands[1], null, null, 0, -1);
    		canvas.showPopup(messagePopup);
    }

    public final void showEditor() {
        dialog.setImageItem((short)156, (short)59, 0, commandSet.commands[1], null, null, 0, -1);
        canvas.showPopup(messagePopup);
    }
    
    public final void clearSelection() {
    	session.getCurrentRecord().setSelection(null);
    	canvas.hidePopup(messagePopup);
    }

    private void applyUrl(String endpoint) {
        // Loading the same source again is skipped, which also avoids rebuilding the commands.
        if(endpoint.equals(UiResources.current()))
            return;
        UiResources resources;
        resources = new UiResources();
        
        resources.load(endpoint);
        
        commandSet.createCommands();
        commandSet.buildMenuCommands();
    }

    protected final void resetIdleTimer() {
    	keyBar.reset(30000);
    }

    protected final int getSelectedIndex() {
        return session.getCount();
    }

    protected final void handleCommand(Command command, CommandPanel commandpanel) {
        if(command == null)
            return;
        // A nonzero weight hands every command to dispatchByState, so none of the branches below
        // run.
        if(dialog.weight != 0) {
        	commandSet.dispatchByState(command, commandpanel, dialog.weight);
            return;
        }
        if(command == commandSet.commands[1]) {
            // What closing the dialog does depends on which text it showed: 0x77 exits and 0xe0
            // chains to a prompt offering commands 46 and 5.
            if(dialog.textId == 0x77) {
                exit();
                return;
            }
            if(dialog.textId == 0xe0) {
                dialog.setImageItem((short)0xcd, (short)17, 0, commandSet.commands[46], commandSet.commands[5], null, 0, -1);
                canvas.showPopup(messagePopup);
                return;
            }
            canvas.hidePopup(messagePopup);
            if(state[0] == 2) {
                showError();
                return;
            }
        } else if(command == commandSet.commands[2]) {
        	Timers.setStartTime(dialog.timeoutMs, 0L);
        	canvas.hidePopup(messagePopup);
        	return;
        } else if(command == commandSet.commands[31]) {
        	exitRequested = true;
        	checkExit();
        	return;
        } else if(command == commandSet.commands[32]) {
        	canvas.hidePopup(messagePopup);
        	if(editedName != null)
        	{
        		canvas.hidePopup(messagePopup);
        		editedName = null;
        		if(!session.isBusy())
        		{
        			dialog.setSpriteItem((short)20, (short)38, 0, commandSet.commands[2], null, null, 1, -1, true);
        			canvas.showPopup(messagePopup);
        			if(editable)
        				session.restoreDefault();
        			else
        				session.startSync(true);
        		} else
        		if(!editable)
        			session.startSync(false);
        	}
        	if(infoShown)
        	{
        		dialog.setImageItem((short)0xc6, (short)0, 1, commandSet.commands[33], null, null, 0, -1);
        		canvas.showPopup(messagePopup);
        		return;
        	}
        } else if(command == commandSet.commands[33])
        {
        	dialog.setImageItem((short)0x87, (short)63, 0, commandSet.commands[31], commandSet.commands[32], null, 0, -1);
        	canvas.showPopup(messagePopup);
        	return;
        } else if(command == commandSet.commands[35]) {
        	// nothing to do for this command
        	return;
        } else  if(command == commandSet.commands[38]) {
        	// The request target is editedName; a ConnectionNotFoundException is ignored so that
        	// checkExit still runs.
        	try {
        		midlet.platformRequest(editedName);
        	}
        	catch(ConnectionNotFoundException ignored) { }
        	checkExit();
        	return;
        } else if(command == commandSet.commands[37]) {
        	checkExit();
        	return;
        } else if(command == commandSet.commands[39]) {
        	canvas.hidePopup(messagePopup);
        	// If opening the link throws, the URL is shown as text instead; either way finally
        	// clears it so it is not reused.
        	if(fallbackUrl != null)
        		try {
        			openLink(fallbackUrl);
        		}
        		catch(Exception ignored) {
        			showMessage(fallbackUrl);
        		}
        		finally {
        			fallbackUrl = null;
        		}
        	return;
        }
        else
        if(command == commandSet.commands[46])
        {
        	canvas.hidePopup(messagePopup);
            pushState((byte)17, false);
            return;
        }
        else
        if(command == commandSet.commands[5])
        {
        	canvas.hidePopup(messagePopup);
        }
    }

    protected final void handleItemAction(Element item) {
        if(item.kind == 5) {
            if((item.source == dialog) && messagePopup.visible)
                canvas.hidePopup(messagePopup);
        }
        else
        if(item.kind == 0) {
            // A dialog whose only command is commands[1] or commands[39] treats an item action as
            // pressing that command.
            if((dialog.primaryCommand == commandSet.commands[1]) &&
                    (dialog.secondaryCommand == null) && (dialog.tertiaryCommand == null))
                handleCommand(commandSet.commands[1], null);
            if((dialog.primaryCommand == commandSet.commands[39]) &&
                    (dialog.secondaryCommand == null) && (dialog.tertiaryCommand == null))
                handleCommand(commandSet.commands[39], null);
        }
    }

    protected final void handleFormCommand(final Command command, final CommandPanel commandpanel) {
        // && binds tighter than ||, so this is (commands[3] with panel 0x31) or commands[20] or
        // (commands[26] with no panel).
        if((command == commandSet.commands[3]) && (commandpanel.id == 0x31) || (command == commandSet.commands[20]) || (command == commandSet.commands[26]) && (commandpanel == null)) {
            canvas.hidePopup(formPopup);
            session.setBusy(false);
            if(!session.isVerified()) {
                String s = currentText.getText();
                String s1 = authorField.getText();
                String s2 = genreField.getText();
                // Validate the fields in order and stop at the first failure
                boolean valid = true;
                // A null field skips its checks entirely; only a non-null text must be 1 to 150
                // characters long.
                if(s != null) {
                    if(s.length() < 1) {
                    	dialog.setImageItem((short)27, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                    	valid = false;
                    } else if(s.length() > 150) {
                    	dialog.setImageItem((short)0x5f, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                    	valid = false;
                    } else {
                    	char c = s.charAt(0);
                    	// Only an ASCII letter may come first; "1abc" fails here and, because
                    	// valid is now false, the loop below never runs to overwrite this message.
                    	if(c < 'A' || c > 'Z') if(c < 'a' || c > 'z') {
                    		dialog.setImageItem((short)0x61, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                    		valid = false;
                    	}
                    	// After the first character, only ASCII letters, digits, ',', '-', '.' and
                    	// '_' are allowed, so "a1_b.c" passes and "a b" fails at the space.
                    	for(int i = 1; valid && i < s.length(); i++) {
                    		c = s.charAt(i);
                    		if((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == ',' || c == '-' || c == '.' || c == '_')
                    			continue;
                    		dialog.setImageItem((short)0x61, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                    		valid = false;
                    		break;
                    	}
                    }
                }
                if(valid && s1 != null) {
                    // The second field must be 4 to 256 characters long; a null value is not
                    // checked.
                    if(s1.length() < 4) {
                    	dialog.setTextItem(UiResources.format((short)28, "4", null, null), (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                    	valid = false;
                    } else if(s1.length() > 256) {
                    	dialog.setImageItem((short)0x60, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                    	valid = false;
                    }
                }
                // The third field only needs to be non-empty.
                if(valid && s2 != null && s2.length() < 1) {
                	dialog.setImageItem((short)0x2f, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                	valid = false;
                }
                if(valid) {
                    session.setRecording(true);
                    dialog.setSpriteItem((short)20, (short)38, 0, commandSet.commands[2], null, null, 1, -1, true);
                    canvas.showPopup(messagePopup);
                    session.setMuted(false);
                    // With status 1 the second field is sent as null with type 1; every other
                    // status sends all three fields with type 2.
                    if(session.getStatus() == 1) {
                        session.sendRequest(currentText.getText(), null, genreField.getText(), (byte)1);
                    } else {
                        session.sendRequest(currentText.getText(), authorField.getText(), genreField.getText(), (byte)2);
                    }
                // Runs after either request, but only when every check passed.
                session.startCall(currentText.getText(), authorField.getText(), genreField.getText(), false);
                } else {
                    // On failure the failing check has already set the dialog, so it only needs to
                    // be shown.
                    canvas.showPopup(messagePopup);
                }
            } else  {
                dialog.setImageItem((short)0x50, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                canvas.showPopup(messagePopup);
            }
        } else if(command == commandSet.commands[2]) {
            // If the message popup is open the state is restored; otherwise state 22 is pushed.
            if(messagePopup.visible) {
            	restoreState();
            } else {
                pushState((byte)22, true);
            }
        } else if(command == commandSet.commands[1]) {
            if(messagePopup.visible) {
                canvas.hidePopup(messagePopup);
            }
        } else if(command == commandSet.commands[3] && commandpanel.id == 0x01) {
            pushState((byte)3, true);
        } else if(command == commandSet.commands[3] && commandpanel.id == 0x08) {
            pushState((byte)10, true);
        } else if(command == commandSet.commands[3] && commandpanel.id == 0x49) {
            pushState((byte)0x1a, true);
        }
    }

    protected final void handleItemChanged(Element item)
    {
        if(!formPopup.visible && ((item.source instanceof MenuItemView)))
        {
            // The panel id 0x31 with commands[3] is the same pair that handleFormCommand accepts
            // as a submit.
            commandSet.dispatchByState(commandSet.commands[3], new CommandPanel().init(0x31, (short)5, true), 1);
        }
    }
}

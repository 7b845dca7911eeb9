/*
 * Turns LCDUI soft-key commands and widget element events into calls on the editor controller,
 * using the screen state in controller.state[0] to choose the target. commandAction drops presses
 * that come too close together and finds the selected panel in whichever popup is open. It then
 * deals with the shared cases itself (opening and closing the options popup, links, info and exit)
 * and passes everything else to dispatchByState. handleEvent routes element events in the same
 * way, and buildMenuCommands recomputes the two soft-key commands from the current popup, the
 * focused widget and the state. createCommands has to run before any of these, because they
 * compare against the commands array and fill popups from the panel arrays.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Handles commands and element events for the editor, builds the
 * option popups and picks the soft-key commands for the current state.
 */
public final class CommandMenuController
		implements CommandListener, CommandHandler
{
	// --- Fields ---
	Command[] commands;
	/**
	 * Twelve reusable panels, one per position in the options popup. The slot only picks which
	 * panel object is reused, while the id passed to createItem is what handlers later read as
	 * panel.id.
	 */
	protected CommandPanel[] primaryPanels;
	protected CommandPanel[] secondaryPanels;
	/**
	 * Scratch list that buildMenuCommands rebuilds on every call. It may hold a null used as
	 * padding, and only its first two entries are ever shown.
	 */
	Vector menuCommands;
	private EditorController controller;
	/**
	 * Time stamp in milliseconds for the 500 ms guard in commandAction. It starts at construction
	 * time, so a command arriving within 500 ms of construction is dropped.
	 */
	private long lastCommandTime;

	// --- Constructor ---
	protected CommandMenuController(EditorController controller)
	{
	    // createCommands leaves slots 12, 13, 29, 42 and 43 unassigned, so those entries stay
	    // null.
	    this.commands = new Command[49];
	    this.primaryPanels = new CommandPanel[12];
	    this.secondaryPanels = new CommandPanel[6];
	    this.menuCommands = new Vector();
	    this.lastCommandTime = System.currentTimeMillis();
		this.controller = controller;
	}

	// --- Command creation ---
	protected final void createCommands()
	{
		// Several slots share a label but differ in type, for example slot 0 (SCREEN) and slot 22
		// (OK) both use string 112. The code therefore tells commands apart by reference to their
		// slot, never by label. The type matters: buildMenuCommands moves CANCEL, BACK and EXIT
		// commands to the second soft key.
		this.commands[0] = new Command(UiResources.getString((short)112), Command.SCREEN, 1);
		this.commands[1] = new Command(UiResources.getString((short)8), Command.OK, 1);
		this.commands[2] = new Command(UiResources.getString((short)9), Command.CANCEL, 1);
		this.commands[3] = new Command(UiResources.getString((short)30), Command.OK, 1);
		this.commands[4] = new Command(UiResources.getString((short)2), Command.OK, 1);
		this.commands[5] = new Command(UiResources.getString((short)1), Command.CANCEL, 1);
		this.commands[6] = new Command(UiResources.getString((short)35), Command.CANCEL, 1);
		this.commands[7] = new Command(UiResources.getString((short)67), Command.OK, 1);
		this.commands[8] = new Command(UiResources.getString((short)74), Command.SCREEN, 1);
		this.commands[9] = new Command(UiResources.getString((short)2), Command.OK, 1);
		this.commands[10] = new Command(UiResources.getString((short)1), Command.CANCEL, 1);
		this.commands[11] = new Command(UiResources.getString((short)26), Command.BACK, 2);
		this.commands[14] = new Command(UiResources.getString((short)23), Command.SCREEN, 1);
		this.commands[15] = new Command(UiResources.getString((short)24), Command.CANCEL, 1);
		this.commands[16] = new Command(UiResources.getString((short)66), Command.CANCEL, 1);
		this.commands[17] = new Command(UiResources.getString((short)12), Command.SCREEN, 2);
		this.commands[18] = new Command(UiResources.getString((short)212), Command.SCREEN, 2);
		this.commands[19] = new Command(UiResources.getString((short)111), Command.BACK, 1);
		this.commands[20] = new Command(UiResources.getString((short)5), Command.CANCEL, 2);
		this.commands[21] = new Command(UiResources.getString((short)43), Command.CANCEL, 1);
		this.commands[22] = new Command(UiResources.getString((short)112), Command.OK, 1);
		this.commands[23] = new Command(UiResources.getString((short)113), Command.CANCEL, 1);
		this.commands[24] = new Command(UiResources.getString((short)114), Command.OK, 1);
		this.commands[25] = new Command(UiResources.getString((short)49), Command.OK, 1);
		this.commands[26] = new Command(UiResources.getString((short)30), Command.CANCEL, 1);
		this.commands[27] = new Command(UiResources.getString((short)235), Command.OK, 1);
		this.commands[28] = new Command(UiResources.getString((short)13), Command.CANCEL, 1);
		this.commands[30] = new Command(UiResources.getString((short)236), Command.CANCEL, 1);
		this.commands[31] = new Command(UiResources.getString((short)2), Command.OK, 1);
		this.commands[32] = new Command(UiResources.getString((short)1), Command.CANCEL, 1);
		this.commands[33] = new Command(UiResources.getString((short)10), Command.EXIT, 1);
		this.commands[34] = new Command(UiResources.getString((short)239), Command.CANCEL, 1);
		this.commands[35] = new Command(UiResources.getString((short)10), Command.OK, 1);
		this.commands[36] = new Command(UiResources.getString((short)66), Command.SCREEN, 2);
		this.commands[38] = new Command(UiResources.getString((short)2), Command.OK, 1);
		this.commands[37] = new Command(UiResources.getString((short)10), Command.CANCEL, 1);
		this.commands[39] = new Command(UiResources.getString((short)8), Command.OK, 1);
		this.commands[40] = new Command(UiResources.getString((short)183), Command.BACK, 1);
		this.commands[41] = new Command(UiResources.getString((short)131), Command.CANCEL, 1);
		this.commands[44] = new Command(UiResources.getString((short)48), Command.CANCEL, 1);
		this.commands[45] = new Command(UiResources.getString((short)113), Command.OK, 1);
		this.commands[46] = new Command(UiResources.getString((short)2), Command.OK, 1);
		this.commands[47] = new Command(UiResources.getString((short)109), Command.OK, 1);
		this.commands[48] = new Command(UiResources.getString((short)25), Command.OK, 1);
		
		// Panels are created once here and reused each time the options popup is rebuilt, with
		// createItem supplying the entry for that build.
		this.primaryPanels[0] = new CommandPanel(); 
		this.primaryPanels[1] = new CommandPanel(); 
		this.primaryPanels[2] = new CommandPanel();
		this.primaryPanels[3] = new CommandPanel();
		this.primaryPanels[4] = new CommandPanel();
		this.primaryPanels[5] = new CommandPanel();
		this.primaryPanels[6] = new CommandPanel();
		this.primaryPanels[7] = new CommandPanel();
		this.primaryPanels[8] = new CommandPanel();
		this.primaryPanels[9] = new CommandPanel();
		this.primaryPanels[10] = new CommandPanel();
		this.primaryPanels[11] = new CommandPanel();
		
		this.secondaryPanels[0] = new CommandPanel();
		this.secondaryPanels[1] = new CommandPanel();
		this.secondaryPanels[2] = new CommandPanel();
		this.secondaryPanels[3] = new CommandPanel();
		this.secondaryPanels[4] = new CommandPanel();
		this.secondaryPanels[5] = new CommandPanel();

	}

	// --- submitTextBox ---
	@Override
	public final void submitTextBox(Command command, MultiTapTextField field, TextBox box)
	{
		// The typed text and the originating field are passed on before the navigator is shown
		// again. This means onTextBoxCommand still runs while the TextBox is current.
		this.controller.onTextBoxCommand(box.getString(), field, command);
		// This call comes after the callback, so the navigator is the last screen requested, even
		// if onTextBoxCommand asked for another one.
		this.controller.display.setCurrent(EditorController.navigator);
	}

	// --- commandAction ---
	@Override
	public final void commandAction(Command command, Displayable displayable)
	{
		// Ignore commands arriving within 500 ms of the last handled one
		if((System.currentTimeMillis() - this.lastCommandTime) < 500L)
		{
			// Dropping the command does not restamp the time, so the block lasts only until 500 ms
			// after the last stamp, however many presses arrive in between.
			return;
		}
		// Zeroing the stamp means the 500 ms guard only blocks a command that follows a branch
		// restamping lastCommandTime with the current time. Those branches are the messagePopup
		// path and commands[16] or commands[11]. Every other command leaves the next one
		// unblocked.
		lastCommandTime = 0L;
		
		CommandPanel panel;
		panel = null;
		// The sub menu is checked first, so if both popups are visible the sub menu selection
		// wins. With neither popup visible, panel stays null.
		if(this.controller.subMenuPopup.visible)
		{
			panel = (CommandPanel)this.controller.subMenu.getSelectedItem();
		}
		else if(this.controller.optionsPopup.visible)
		{
			panel = (CommandPanel)this.controller.optionsMenu.getSelectedItem();
		}
		
		// This check comes before the idle-timer reset and the message routing, so selecting a
		// disabled entry is ignored completely. Because the stamp was already zeroed, the next
		// command is not delayed.
		if(panel != null && !panel.enabled && (command == this.commands[3]))
		{
			return;
		}
		// For panel id 0 in state 17, the itemList selection is kept as storedEntry before
		// switching. A null selection leaves any earlier storedEntry in place.
		if((command == this.commands[3]) && (panel != null) && (panel.id == 0))
		{
			if((this.controller.state[0] == 17) && ((HeaderInfo)this.controller.itemList.getSelectedItem() != null))
			{
				this.controller.storedEntry = (HeaderInfo)this.controller.itemList.getSelectedItem();
			}
			// The switch to state 18 happens whatever the state and whether or not an entry was
			// stored.
			this.controller.pushState((byte)18, true);
			return;
		}
		if((command == this.commands[3]) && (panel != null) && (panel.id == 6))
		{
			// Id 6 is the id given to the last entry added in states 1, 2, 4, 19, 22 and 28.
			this.controller.confirmExit();
			return;
		}
		if(((command != this.commands[33]) && (command != this.commands[31])))
		{
			// commands[33] and commands[31] do not restart the idle timer, while every other
			// command that reaches this point does.
			this.controller.resetIdleTimer();
		}
		// While messagePopup is visible, every command goes to onMessageCommand, and the popup and
		// state logic below is skipped.
		if(this.controller.messagePopup.visible)
		{
			this.controller.onMessageCommand(command, panel);
			this.lastCommandTime = System.currentTimeMillis();
			return;
		}
		if(command == this.commands[0])
		{
			// The selection is recorded in both places before the popup is built. Case 2 and case
			// 13 read optionsMenu.source rather than the live selection.
			this.controller.optionsMenu.source = this.controller.itemList.getSelectedItem();
			this.controller.dataSource = this.controller.itemList.getSelectedItem();
			// If the popup is already open, commands[0] does nothing, and the return below keeps
			// it from reaching dispatchByState.
			if(!this.controller.optionsPopup.visible)
			{
				// State 0 neither clears nor rebuilds the entries and has no case in the switch.
				// The popup therefore shows whatever the entry list already held, plus the link
				// entry if one applies.
				if(this.controller.state[0] != 0)
				{
					this.controller.controller.getOptionsEntries().clearItems();
					this.controller.optionsCursor.setPosition(0);
					this.controller.optionsMenu.buildInto(this.controller.controller.getOptionsEntries(), this.controller.optionsCursor, 0); 
				}
				// Captured before the switch so the link check after it uses the same focused
				// widget.
				Widget selected = EditorController.navigator.getSelectedItem();
				
				// Each case appends entries in display order. The first argument of createItem
				// becomes the panel id that commandAction and the state handlers test, and the
				// second is a string id.
				switch(this.controller.state[0])
				{
					case 1:
						{
							// The entry with id 49 appears only when not editing and the sign-in
							// data is filled in.
							if(!this.controller.isEditing && this.controller.isSignInFilled())
							{
								this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[0].createItem(49, (short)5, true));
							}
							
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[1].createItem(8, (short)45, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[2].createItem(0, (short)107, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[3].createItem(1, (short)3, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[4].createItem(6, (short)10, true));
							break;
						}
					case 2:
						{
							ListItem item = null;
							
							// An item is resolved only when the contacts list has entries, and the
							// captured source is preferred over the live selection.
							if(this.controller.controller.getContacts().getCount() > 0)
							{
								if(this.controller.optionsMenu.source != null)
								{
									item = (ListItem)this.controller.optionsMenu.source;
								}
								else
								{
									item = (ListItem)this.controller.itemList.getSelectedItem();
								}
							}
							
							// Items of type 9 or 11, or no item at all, get none of the
							// item-specific entries and only the fixed entries that follow. Types
							// 8 and 0 both get entry 16.
							if((item != null) && (item.type != 9 && item.type != 11))
							{
								if(item.type == 8)
								{
									this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[0].createItem(16, (short)223, true));
								}
								else if(item.type == 0)
								{
									this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[0].createItem(16, (short)223, true));
								}
								
								// When calls are offered, entry 3 is always added, with the extra
								// true flag when the phone number is empty. Otherwise only
								// read-only items get it.
								if(this.controller.getCallsOffered() == 1)
								{
									if(item.identity.phoneNumber.isEmpty())
									{
										this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[1].createItem(3, (short)13, true, true));
									}
									else
									{
										this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[1].createItem(3, (short)13, true));
									}
								}
								else if(item.isReadOnly())
								{
									this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[1].createItem(3, (short)13, true));
								}
								
								// Only writable items get entry 12.
								if(!item.isReadOnly())
								{
									this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[2].createItem(12, (short)185, true));
								}
							}

							// These nine entries are added in every case-2 build. Slot 7 is
							// skipped, which is harmless because the slot only selects the reused
							// panel.
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[3].createItem(2, (short)11, true, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[4].createItem(65, (short)70, true, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[5].createItem(66, (short)143, true, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[6].createItem(8, (short)45, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[8].createItem(0, (short)107, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[9].createItem(1, (short)3, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[10].createItem(7, (short)29, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[11].createItem(6, (short)10, true));
							break;
						}
					case 4:
						{
							// Any non-empty text adds entry 3. Its third argument is
							// getCallsOffered() == 1 instead of the constant true used elsewhere.
							if(this.controller.firstField.getText().compareTo("") != 0)
							{
								this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[0].createItem(3, (short)13, this.controller.getCallsOffered() == 1));
							}
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[2].createItem(8, (short)45, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[4].createItem(0, (short)107, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[5].createItem(1, (short)3, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[6].createItem(7, (short)29, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[7].createItem(6, (short)10, true));
							break;
						}
						
					case 6:
						{
							if(this.controller.firstField.getText().compareTo("") != 0)
							{
								this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[0].createItem(51, (short)113, true));
							}
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[1].createItem(39, (short)26, true));
							break;
						}
						
					case 7:
						{
							// At least 11 characters are needed. With 10 characters only entries
							// 39 and 50 appear.
							if(this.controller.firstField.getText().length() >= 11)
							{
								this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[0].createItem(51, (short)113, true));
							}
								
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[1].createItem(39, (short)26, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[2].createItem(50, (short)9, true));
							break;
						}
					case 11:
						{
							// Entry 40 needs valid text and more than one member. Entry 24 below
							// needs more than two members.
							if((this.controller.firstField.isValid()) && (this.controller.controller.getCurrentChat().count() > 1))
							{
								this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[0].createItem(40, (short)202, true));
							}
							
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[1].createItem(20, (short)61, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[2].createItem(21, (short)62, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[3].createItem(22, (short)63, true));
							if(this.controller.controller.getCurrentChat().count() > 2)
							{
								this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[4].createItem(24, (short)64, true));
							}
							break;
						}
					case 13:
						{
							ListItem source;
							// The source is read from optionsMenu.source, which was set from the
							// itemList selection when commands[0] arrived. A chat of one member or
							// fewer gets no entries in this state.
							if((this.controller.controller.getCurrentChat().count() > 1) && ((source = (ListItem)this.controller.optionsMenu.source) != null))
							{
								// The break inside this block leaves the switch, so the type -12
								// check below is reached only when the id is 0 or less or the type
								// is -12.
								if((source.id > 0) && (source.type != -12))
								{
									// The call entry needs calls offered and a type other than 9.
									// Entry 26 is added for every source with a positive id whose
									// type is not -12.
									if((this.controller.getCallsOffered() == 1) && (source.type != 9))
									{
										if(source.identity.phoneNumber.isEmpty())
										{
											this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[0].createItem(28, (short)13, true, this.controller.getCallsOffered() == 1));
										}
										else
										{
											this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[0].createItem(28, (short)13, (this.controller.getCallsOffered() == 1)));
										}
									}
									this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[1].createItem(26, (short)68, true));
									break;
								}
								if(source.type == -12)
								{
									this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[0].createItem(77, (short)227, true));
								}
							}
							break;
						}
					case 14:
						{
							// Layout mode 1 adds one entry chosen by getPrevState(1): id 28 after
							// state 17, nothing after state 4, and otherwise an entry that depends
							// on the details contact's type. Every other layout mode gets entries
							// 40, 18 and 75.
							if(this.controller.detailText.layoutMode == 1)
							{
								if((this.controller.getPrevState(1) == 17))
								{
									this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[1].createItem(28, (short)31, true));
								}
								else if((this.controller.getPrevState(1) != 4))
								{
									if((this.controller.detailsContact != null) && ((this.controller.detailsContact.type != 9 && this.controller.detailsContact.type != 11)))
									{
										this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[1].createItem(15, (short)50, true));
									}
									else if((this.controller.detailsContact != null) && (this.controller.detailsContact.type == 9))
									{
										this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[1].createItem(36, (short)110, true));
									}
								}
							}
							else
							{
								this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[1].createItem(40, (short)23, true));
								this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[2].createItem(18, (short)212, true));
								this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[3].createItem(75, (short)213, true));
							}
							break;
						}
					case 19:
						{
							if(this.controller.optionsMenu.source != null)
							{
								// The item-specific entries depend on the runtime class of the
								// live itemList selection, checked in the order Channel,
								// ImageItem, ActionItem.
								if(this.controller.itemList.getSelectedItem() instanceof Channel)
								{
									this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[0].createItem(42, (short)66, true));
									this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[1].createItem(25, (short)65, true));
								}
								else if(this.controller.itemList.getSelectedItem() instanceof ImageItem)
								{
									this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[1].createItem(64, (short)132, true));
								}
								else if(this.controller.itemList.getSelectedItem() instanceof ActionItem)
								{
									this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[0].createItem(40, (short)23, true));
									this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[1].createItem(18, (short)212, true));
								}
							}
							
							// These five entries are added in every case-19 build, whether or not
							// an item-specific entry was.
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[3].createItem(8, (short)45, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[5].createItem(0, (short)107, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[6].createItem(1, (short)3, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[7].createItem(7, (short)29, true));
							this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[8].createItem(6, (short)10, true));
							break;
						}
					case 22:
					{
						this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[2].createItem(8, (short)45, true));
						this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[3].createItem(0, (short)107, true));
						this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[4].createItem(1, (short)3, true));
						this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[5].createItem(6, (short)10, true));
						break;
					}
					
					case 28:
						this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[0].createItem(8, (short)45, true));
						this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[1].createItem(39, (short)26, true));
						this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[2].createItem(0, (short)107, true));
						this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[3].createItem(1, (short)3, true));
						this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[4].createItem(6, (short)10, true));
						break;
					default:
						break;
				}
				// Applies in every state, so the link entry is always placed after the state's own
				// entries.
				if((selected instanceof ScrollTextView) && (((ScrollTextView)selected).getFocusedText() != null ))
				{
					// The index works out to 12 - 2 = 10. The id 72 passed here is the value
					// commandAction tests on panel.id to open the focused link.
					this.controller.controller.getOptionsEntries().addItem(this.primaryPanels[this.primaryPanels.length - 2].createItem(72, (short)66, true));
				}
				// The popup is shown only after all entries are in place.
				EditorController.navigator.showPopup(this.controller.optionsPopup);
			}
			return;
		}
		// In state 20, commands[2] does not close the sub menu here and goes on to onStartCommand
		// through dispatchByState.
		if((command == this.commands[2]) && this.controller.subMenuPopup.visible && !this.controller.messagePopup.visible && (this.controller.state[0] != 20))
		{
			EditorController.navigator.hidePopup(this.controller.subMenuPopup);
			return;
		}
		if((command == this.commands[2]) && this.controller.optionsPopup.visible && !this.controller.messagePopup.visible && (this.controller.state[0] != 20))
		{
			// The selection captured when the popup opened is cleared on dismissal, so a later
			// build starts from the itemList selection again.
			this.controller.optionsMenu.source = null;
			this.controller.dataSource = null;
			EditorController.navigator.hidePopup(this.controller.optionsPopup);
			return;
		}
		// && binds tighter than ||. commands[36] alone qualifies, while commands[3] qualifies only
		// for a panel whose id is 72. There is no return, so after the link opens the command
		// still reaches dispatchByState.
		if((command == this.commands[36]) || (command == this.commands[3]) && (panel != null) && (panel.id == 72))
		{
			if( ((ScrollTextView)EditorController.navigator.getSelectedItem()) instanceof ScrollTextView)
			{
				// The popup is hidden before the page is opened, so it does not stay on screen
				// over the link.
				EditorController.navigator.hidePopup(this.controller.optionsPopup);
				this.controller.openWebPage(((ScrollTextView)EditorController.navigator.getSelectedItem()).getFocusedText());
			}
		}
		if(command == this.commands[16])
		{
			// The stamp is taken before dispatching, so the 500 ms guard counts from when the
			// command arrived, not from when its handler finishes.
			this.lastCommandTime = System.currentTimeMillis();
		}
		
		else if(command == this.commands[11])
		{
			this.lastCommandTime = System.currentTimeMillis();
		}
		
		// Every command not consumed above ends up here, including commands[3] on panels whose id
		// is not 0 or 6, and the state is read at this moment.
		dispatchByState(command, panel, this.controller.state[0]);
	}

	// --- dispatchByState ---
	protected final void dispatchByState(Command command, CommandPanel panel, int stateId)
	{
		// Exactly one handler is called for each listed state. States 0, 9 and 21, and any value
		// not listed, ignore the command. Some handlers receive only the command and not the
		// panel.
		switch(stateId)
		{
			case 1:
			{
				controller.handleFormCommand(command, panel);
				break;
			}
			case 2:
			{
				controller.onContactsCommand(command, panel);
				break;
			}
			case 3:
			{
				controller.onHelpCommand(command);
				break;
			}
			case 4:
			{
				controller.onDialCommand(command, panel);
				break;
			}
			case 5:
			{
				controller.onTermsCommand(command, panel);
				break;
			}
			case 6:
			{
				controller.onAddContactCommand(command);
				break;
			}
			case 7:
			{
				controller.onAddByNumberCommand(command);
				break;
			}
			case 8:
			{
				controller.onBlockPromptCommand(command);
				break;
			}
			case 10:
			{
				controller.onSettingsCommand(command, panel);
				break;
			}
			case 11:
			{
				controller.onChatCommand(command, panel);
				break;
			}
			case 12:
			{
				controller.onAddParticipantsCommand(command);
				break;
			}
			case 13:
			{
				controller.onParticipantsCommand(command, panel);
				break;
			}
			case 14:
			{
				controller.onDetailsCommand(command, panel);
				break;
			}
			case 15:
			{
				controller.onIntroCommand(command);
				break;
			}
			case 16:
			{
				controller.handleSaveCommand(command);
				break;
			}
			case 17:
			{
				controller.onSearchCommand(command);
				break;
			}
			case 18:
			{
				controller.onInformationCommand(command);
				break;
			}
			case 19:
			{
				controller.onEventListCommand(command, panel);
				break;
			}
			case 20:
			{
				controller.onStartCommand(command, panel);
				break;
			}
			case 22:
			{
				controller.onWelcomeCommand(command, panel);
				break;
			}
			case 23:
			{
				controller.onSelectCommand(command);
				break;
			}
			case 24:
			{
				controller.onAddByNameCommand(command);
				break;
			}

			case 25:
			{
				controller.onAccountTermsCommand(command);
				break;
			}
			case 26:
			{
				controller.onRegisterCommand(command);
				break;
			}
			case 27:
			{
				controller.onSubmitCommand(command);
				break;
			}
			case 28:
			{
				controller.onAddressCommand(command, panel);
				break;
			}
			default:
				break;
		}

	}

	// --- Event handling ---
	@Override
	public final void handleEvent(Element element)
	{
		// While messagePopup is visible, messagePanel.ownerState 2 routes to onContactsEvent and every
		// other value to onMessageEvent. State-based routing is skipped.
		if(this.controller.messagePopup.visible)
		{
			switch(this.controller.messagePanel.ownerState)
			{
				case 2:
				{
					this.controller.onContactsEvent(element);
					break;
				}
				default:
				{
					this.controller.onMessageEvent(element);
				}
			}
		}
		else
		{
			// Link handling runs before the state routing and does not replace it. Kind 0 opens
			// the focused text and kind 4 rebuilds the soft keys, and in both cases the event
			// still goes to the state handler below.
			if(element.source instanceof ScrollTextView)
			{
				if(element.kind == 0)
				{
					this.controller.openWebPage(
					((ScrollTextView)element.source).getFocusedText());
				}
				else if(element.kind == 4)
				{
					this.buildMenuCommands();
				}

			}
			// States 3 and 11 ignore events explicitly, as does every state without a case.
			switch(this.controller.state[0])
			{
				case 1:
				{
					this.controller.onSignInEvent(element);
					break;
				}
				case 2:
				{
					this.controller.onContactsEvent(element);
					break;
				}
				case 3:
				{
					break;
				}
				case 6:
				{
					this.controller.onAddContactEvent(element);
					break;
				}
				case 10:
				{
					this.controller.handleChoiceEvent(element);
					break;
				}
				case 11:
				{
					break;
				}
				case 12:
				{
					this.controller.onItemToggled(element);
					break;
				}
				case 13:
				{
					this.controller.onParticipantsEvent(element);
					break;
				}
				case 17:
				{
					this.controller.onSearchEvent(element);
					break;
				}
				case 19:
				{
					this.controller.onEventListEvent(element);
					break;
				}
				case 22:
				{
					this.controller.onWelcomeEvent(element);
					break;
				}
				case 23:
				{
					this.controller.onListEvent(element);
					break;
				}
				case 26:
				{
					this.controller.onTextChanged(element);
					break;
				}
				default:
					break;
			}
			
			
		}
		
	}

	// --- Command menu building ---
	protected final void buildMenuCommands()
	{
		// The lock is held for the whole rebuild, including setCommands, so other code that
		// synchronizes on MenuCanvas.lock never sees a half-built list.
		synchronized(MenuCanvas.lock)
		{
			// Cleared on every call, so no commands carry over from an earlier state.
			this.menuCommands.removeAllElements();
			
			AnchorSlot popup;
			
			// Popup kindCode 1 takes its commands from messagePanel, skipping null ones, and
			// kindCode 2 always shows commands[3] and commands[2]. Only without such a popup are the
			// item and state rules below used.
			if(((popup = EditorController.navigator.getCurrentPopup()) != null) && (popup.kindCode == 1))
			{
				// If all three message commands are null, the list stays empty and both soft keys
				// are set to null.
				if(this.controller.messagePanel.primaryCommand != null)
				{
					this.menuCommands.addElement(this.controller.messagePanel.primaryCommand);
				}
				
				if(this.controller.messagePanel.secondaryCommand != null)
				{
					this.menuCommands.addElement(this.controller.messagePanel.secondaryCommand);
				}
				
				if(this.controller.messagePanel.tertiaryCommand != null)
				{
					this.menuCommands.addElement(this.controller.messagePanel.tertiaryCommand);
				}
			}
			else if((popup != null) && (popup.kindCode == 2))
			{
				this.menuCommands.addElement(this.commands[3]);
				this.menuCommands.addElement(this.commands[2]);
			}
			else
			{
				
				/*Fill preferred commands for the selected item*/
				
				Widget selected;
				
				if((selected = EditorController.navigator.getSelectedItem()) instanceof MenuItemView)
				{
					// commands[26] is added here only while the options popup is hidden and the
					// state is not 1, and case 6 below takes it out again.
					if(!this.controller.optionsPopup.visible && (this.controller.state[0] != 1))
					{
						this.menuCommands.addElement(this.commands[26]);
					}
					
				}
				else if((selected instanceof ScrollTextView) && (((ScrollTextView)selected).getFocusedText() != null ))
				{
					this.menuCommands.addElement(this.commands[36]);
				}
				
				/*Fill in commands for the current state*/
				
				switch(this.controller.state[0])
				{
					case 1:
					{
						this.menuCommands.addElement(this.commands[0]);
						this.menuCommands.addElement(this.commands[2]);
						break;
					}
					case 2:
					{
						ListItem item = null;
						DataSource entry;
						if((this.controller.controller.getContacts().getCount() > 0) && ((entry = this.controller.itemList.getSelectedItem()) instanceof ListItem))
						{
							item = (ListItem)entry;
						}
						
						boolean valid = this.controller.firstField.isValid();
						
						
						// Item commands need a non-empty model and a selected ListItem whose type
						// is neither 9 nor 11. commands[0] is added in every case.
						if((this.controller.itemList.model.getCount() > 0) && ((valid || (!valid)) && (item != null) && ((item.type != 9 && item.type != 11) )))
						{
							// With alert mode 0, a read-only item or getCallsOffered() == 1 gets
							// commands[28]; otherwise a writable item gets commands[44]. Other
							// alert modes offer commands[44] only for writable items.
							if(this.controller.controller.getAlertMode() == 0)
							{
								if(this.controller.getCallsOffered() != 1 && (!item.isReadOnly()))
								{
									if((!item.isReadOnly()))
									{
										this.menuCommands.addElement(this.commands[44]);
									}
								}
								else
								{
									this.menuCommands.addElement(this.commands[28]);
								}
							}
							else
							{
								if((!item.isReadOnly()))
								{
									this.menuCommands.addElement(this.commands[44]);
								}
							}
						}
						
						// commands[0] is always added last. With an item command the list becomes,
						// for example, [commands[44] (CANCEL), commands[0] (SCREEN)], and the swap
						// below turns that into [commands[0], commands[44]]. The item command
						// therefore always ends up on the second key.
						this.menuCommands.addElement(this.commands[0]);
						
						break;
					}
					
					case 3:
					{
						this.menuCommands.addElement(commands[11]);
						break;
					}
					
					case 4:
					{
						// [commands[0] (SCREEN), commands[28] (CANCEL)] is already in order and is
						// not swapped.
						this.menuCommands.addElement(commands[0]);
						this.menuCommands.addElement(commands[28]);
						break;
					}
					
					case 5:
					{
						this.menuCommands.addElement(this.commands[14]);
						this.menuCommands.addElement(this.commands[15]);
						break;
					}
					case 6:
					{
						// With a menu item focused, the list [commands[11] (BACK), commands[3]
						// (OK)] is swapped to [commands[3], commands[11]]. Otherwise a focused
						// link gives [commands[36], commands[0]].
						if((selected instanceof MenuItemView))
						{
							this.menuCommands.removeElement(this.commands[26]);
							this.menuCommands.addElement(this.commands[11]);
							this.menuCommands.addElement(this.commands[3]);
						}
						else
						{
							this.menuCommands.addElement(this.commands[0]);
						}
						
						break;
					}
					case 7:
					{
						// OK followed by CANCEL, so there is no swap.
						this.menuCommands.addElement(commands[45]);
						this.menuCommands.addElement(commands[2]);
						break;
					}
					case 10:
					{
						this.menuCommands.addElement(this.commands[2]);
						this.menuCommands.addElement(this.commands[19]);
						break;
					}
					case 11:
					{
						this.menuCommands.addElement(this.commands[0]);
						this.menuCommands.addElement(this.commands[11]);
						break;
					}
					case 12:
					{
						// The loop stops at the first marked ListItem (autoJoin), so commands[23] is
						// added at most once. commands[11] is used only when nothing is marked.
						for(int index = 0; index < this.controller.itemList.model.getCount(); ++index)
						{
							DataSource entry;
							if(((entry = this.controller.itemList.model.getItem(index)) instanceof
							ListItem) && (((ListItem)entry).autoJoin))
							{
								// For example, with a marked entry and an unmarked entry focused,
								// the list is [commands[23] (CANCEL), commands[7] (OK)] and ends
								// as [commands[7], commands[23]].
								this.menuCommands.addElement(this.commands[23]);
								break;
							}
						}
						
						if(!(this.menuCommands.contains(this.commands[23])))
						{
							this.menuCommands.addElement(this.commands[11]);
						}
						
						DataSource current;
						// The second command depends on whether the focused entry is marked:
						// commands[24] if it is, commands[7] if not. A non-ListItem focus adds
						// nothing.
						if((current = this.controller.itemList.getSelectedItem()) instanceof ListItem)
						{
							if(((ListItem)current).autoJoin)
							{
								this.menuCommands.addElement(this.commands[24]);
								
							}
							else
							{
								this.menuCommands.addElement(this.commands[7]);
							}
							
						}
						break;
					}
					case 13:
					{
						// The list [commands[2] (CANCEL), commands[0] (SCREEN)] is swapped to
						// [commands[0], commands[2]].
						this.menuCommands.addElement(this.commands[2]);
						this.menuCommands.addElement(this.commands[0]);
						break;
					}
					case 14:
					{
						// Any layout mode other than 1 or 2 adds nothing. Unless a link is
						// focused, the list stays empty and both soft keys become null.
						if(this.controller.detailText.layoutMode == 1)
						{
							this.menuCommands.addElement(this.commands[11]);
						}
						else if(this.controller.detailText.layoutMode == 2)
						{
							this.menuCommands.addElement(this.commands[0]);
							this.menuCommands.addElement(this.commands[2]);
						}
						break;
					}
					case 15:
					{
						// In sub states 2 and 3 the single CANCEL command is padded and then
						// swapped, ending as [null, commands[30]] or [null, commands[34]]. Sub
						// states 0 and 1 need no swap.
						switch(this.controller.subState)
						{
							case 0:
								this.menuCommands.addElement(this.commands[14]);
								this.menuCommands.addElement(this.commands[18]);
								break;
							case 1:
								this.menuCommands.addElement(this.commands[27]);
								this.menuCommands.addElement(this.commands[30]);
								break;
							case 2:
								this.menuCommands.addElement(this.commands[30]);
								break;
							case 3:
								this.menuCommands.addElement(this.commands[34]);
								break;
							default:
								break;
						}
						break;
					}
					case 16:
					{
						this.menuCommands.addElement(this.commands[2]);
						this.menuCommands.addElement(this.commands[19]);
						break;
					}
					case 17:
					{
						// With nothing selected commands[47] is used, otherwise commands[45]. Both
						// are OK commands placed before the CANCEL commands[2].
						if(this.controller.itemList.getSelectedItem() == null)
						{
							this.menuCommands.addElement(this.commands[47]);
						}
						else
						{
							this.menuCommands.addElement(this.commands[45]);
						}
						this.menuCommands.addElement(this.commands[2]);
						break;
					}
					case 18:
					{
						this.menuCommands.addElement(this.commands[11]);
						break;
					}
					case 19:
					{
						DataSource entry;
						// Each item-specific command here is CANCEL-typed, so [commands[16],
						// commands[0]] ends as [commands[0], commands[16]]. With nothing selected,
						// [commands[0]] is padded to [commands[0], null].
						if(((entry = this.controller.itemList.getSelectedItem()) != null))
						{
							if(entry instanceof Channel)
							{
								this.menuCommands.addElement(this.commands[16]);
							}
							else if(entry instanceof ImageItem)
							{
								this.menuCommands.addElement(this.commands[41]);
							}
							else if(entry instanceof ActionItem)
							{
								this.menuCommands.addElement(this.commands[21]);
							}
						}
						this.menuCommands.addElement(this.commands[0]);
						break;
					}
					case 20:
					{
						this.menuCommands.addElement(this.commands[3]);
						this.menuCommands.addElement(this.commands[2]);
						break;
					}
					case 22:
					{
						this.menuCommands.addElement(this.commands[0]);
						break;
					}
					case 23:
					{
						this.menuCommands.addElement(this.commands[3]);
						this.menuCommands.addElement(this.commands[2]);
						break;
					}
					case 24:
					{
						this.menuCommands.addElement(this.commands[45]);
						this.menuCommands.addElement(this.commands[2]);
						break;
					}
					case 25:
					{
						this.menuCommands.addElement(this.commands[14]);
						this.menuCommands.addElement(this.commands[15]);
						break;
					}
					case 26:
					{
						// States 26 and 27 use the same pair: commands[17] (SCREEN) and then
						// commands[11] (BACK), with no swap.
						this.menuCommands.addElement(this.commands[17]);
						this.menuCommands.addElement(this.commands[11]);
						break;
					}
					
					case 27:
					{
						this.menuCommands.addElement(this.commands[17]);
						this.menuCommands.addElement(this.commands[11]);
						break;
					}
					
					case 28:
					{
						this.menuCommands.addElement(this.commands[0]);
						this.menuCommands.addElement(this.commands[48]);
						break;
					}
					default:
						break;

				}
			}
			
			/*Make sure two soft-key slots are filled*/

			if((this.menuCommands.size() == 1))
			{
				this.menuCommands.addElement(null);
			}

			/*Move a cancel, back or exit command to the second slot*/

			Command command;
			// When one of these lands in the first slot, it trades places with the second. For
			// example, state 10 builds [commands[2] (CANCEL), commands[19] (BACK)] and ends as
			// [commands[19], commands[2]]. State 3 builds [commands[11]], is padded to
			// [commands[11], null], and ends as [null, commands[11]].
			if((this.menuCommands.size() > 1) && ((command = (Command)this.menuCommands.elementAt(0)) != null)
					&& ((command.getCommandType() == Command.CANCEL) || (command.getCommandType() == Command.BACK) || (command.getCommandType() == Command.EXIT)))
			{
				this.menuCommands.setElementAt(this.menuCommands.elementAt(1), 0);
				this.menuCommands.setElementAt(command, 1);
			}
			
			// Only the first two entries reach the soft keys; anything after them is dropped. For
			// example, in state 1 with a focused link the list is [commands[36], commands[0],
			// commands[2]]. commands[36] is a SCREEN command, so there is no swap, and commands[2] is never
			// shown.
			EditorController.navigator.setCommands(this.menuCommands.size() > 0 ? (Command)this.menuCommands.elementAt(0) : null, this.menuCommands.size() > 1 ? (Command)this.menuCommands.elementAt(1) : null);
			
		}
		
	}
}

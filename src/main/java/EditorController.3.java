import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

public final class EditorController
implements Controller {

	public final void keyPressed(int keyCode) {
		this.resetIdleTimer();
		Command command = MenuCanvas.getLeftCommand();
		if (keyCode == -10 && command != null) {
			
			commandSet.commandAction(command, this.display.getCurrent());
			return;
		}
		Command command2 = MenuCanvas.getRightCommand();
		if (keyCode == -11 && command2 != null) {
			
			commandSet.commandAction(command2, this.display.getCurrent());
			return;
		}
		// Key 256 is ignored in state 20. Otherwise busy2 is always cleared afterwards, so when it
		// is set it swallows exactly one press. The cancel notice is closed before the form
		// beneath it.
		if (keyCode == 256) {
			
			if (this.state[0] == 20) {
				return;
			}
			if (!this.currentScreen.visible && !this.busy2) {
				
				if (this.activeForm.visible) {
					if (this.cancelNotice.visible) {
						navigator.hidePopup(this.cancelNotice);
					} else {
						navigator.hidePopup(this.activeForm);
					}
				} else {
					
					commandSet.dispatchByState(commandSet.commands[3], new CommandPanel().configure(39, (short)26, true), this.state[0]);
				}
			}
			this.busy2 = false;
			return;
		}
		
		AnchorSlot slot;
		// While a popup is shown, every key stays with the popup's component. Only -20 on a
		// visible form or notice reaches commandSet, and navigation keys never move the list.
		if ((slot = navigator.getCurrentPopup()) != null) {
			
			switch (keyCode) {
			case -20: {
				
				if (this.cancelNotice.visible || this.activeForm.visible) {
					
					commandSet.commandAction(commandSet.commands[3], this.display.getCurrent());
					return;
				}
				break;
			}
			case -2: {
				
				if (slot.component.scroll(2, true)) {
					
					navigator.requestRepaint();
				}
				return;
			}
			case -1: {
				
				if (slot.component.scroll(1, true)) {
					
					navigator.requestRepaint();
				}
				return;
			}
			case -4: {
				
				if (slot.component.scroll(5, true)) {
					
					navigator.requestRepaint();
				}
				return;
			}
			case -6: {
				
				if (slot.component.scroll(6, true)) {
					
					navigator.requestRepaint();
				}
				return;
			}
			}
			
			slot.component.onKey(keyCode);
			return;
		}
		Widget selected = navigator.getSelectedItem();
		
		switch (keyCode) {
		case -1: {
			
			// In state 2 the first up or down move over a non-empty list sets firstMove. Nothing
			// here clears it.
			if (this.state[0] == 2 && !this.firstMove && this.confirmDialog.getItemCount() > 0) {
				
				this.firstMove = true;
			}
			
			navigator.scroll(1, true);
			commandSet.buildMenuCommands();
			return;
		}
		case -2: {
			
			// The widget gets first refusal. If it declines, -2 falls through and retries with
			// direction 5, as -4 does.
			if (selected != null && selected.scroll(2, true)) {
				
				navigator.markSelectedDirty();
				return;
			}
			// falls through to the -4 handling
		}
		case -4: {
			
			if (selected != null && selected.scroll(5, true)) {
				
				navigator.markSelectedDirty();
				return;
			}
			break;
		}
		case -6: {
			
			if (this.state[0] == 2 && !this.firstMove && this.confirmDialog.getItemCount() > 0) {
				
				this.firstMove = true;
			}
			
			navigator.scroll(6, true);
			commandSet.buildMenuCommands();
			return;
		}
		}
		
		boolean handled;
		switch (this.state[0]) {
		case 4: {
			
			handled = keyCode == -4 ? this.handleAction(5, (byte) 2) : false;
			break;
		}
		case 11: {
			
			handled = this.isSlotEnabled(keyCode);
			break;
		}
		case 2: {
			
			// Both branches remember the selected item before sliding. -2 slides to state 4 only
			// when the controller count is exactly 1.
			if (keyCode == -4) {
				
				this.activeItem = (ListItem)this.confirmDialog.getSelectedItem();
				this.busy = true;
				handled = this.handleAction(5, (byte) 19);
				break;
			}
			if (keyCode == -2) {
				if (this.controller.getCount() == 1) {
					
					this.activeItem = (ListItem)this.confirmDialog.getSelectedItem();
					this.busy = true;
					handled = this.handleAction(2, (byte) 4);
					break;
				}
				handled = false;
				break;
			}
			// Printable codes (32 and up) and 8 go to the text field. The first printable key adds
			// the field to the screen and changes the list's empty-text id; 8 only edits the
			// field.
			if (keyCode >= 32 || keyCode == 8) {
				
				if (keyCode == 8) {
				} else {
					
					if (!navigator.containsItem(this.currentText)) {
						
						navigator.addItem(this.currentText);
						this.confirmDialog.emptyTextId = (short)72;
						navigator.invalidate();
					}
					
					this.currentText.setMode(8);
				}
				
				this.currentText.onKey(keyCode);
				commandSet.buildMenuCommands();
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case 16: {
			
			Widget item = navigator.getSelectedItem();
			handled = navigator.getSelectedItem() instanceof MultiTapTextField ? item.onKey(keyCode) : false;
			break;
		}
		case 19: {
			
			if (keyCode == -2) {
				
				this.currentSelection = (Panel)this.confirmDialog.getSelectedItem();
				handled = this.handleAction(2, (byte) 2);
				break;
			}
			// Key 8 opens the popup only on a non-empty list. Its text depends on the selected
			// item's type, and any other type reuses the current content.
			if (keyCode == 8 && this.confirmDialog.getItemCount() > 0) {
				
				if (this.confirmDialog.getSelectedItem() instanceof Channel) {
					
					this.menuBuilder.setImageItem((short)98, (short)17, 0, commandSet.commands[5], commandSet.commands[4], null, 19, -1);
				} else if (this.confirmDialog.getSelectedItem() instanceof ImageItem) {
					
					this.menuBuilder.setImageItem((short)172, (short)57, 0, commandSet.commands[5], commandSet.commands[4], null, 19, -1);
				} else {
					
					this.confirmDialog.getSelectedItem();
				}
				
				navigator.showPopup(this.currentScreen);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		default:
			handled = false;
			break;
		}
		// Keys no state claims, including those refused because a slide is running, go to the
		// selected widget. The menu is rebuilt and a redraw marked only when the widget consumes
		// the key.
		if (handled) {
			return;
		}
		
		if (selected != null && selected.onKey(keyCode)) {
			
			commandSet.buildMenuCommands();
			navigator.markSelectedDirty();
			return;
		}
	}

	public final void keyReleased(int keyCode) {
		this.resetIdleTimer();
		
		if (navigator.getCurrentPopup() == null) {
			
			switch (keyCode) {
			case -1: {
				
				navigator.scroll(1, false);
				return;
			}
			case -2: {
				
				navigator.scroll(2, false);
				return;
			}
			case -4: {
				
				navigator.scroll(5, false);
				return;
			}
			case -6: {
				
				navigator.scroll(6, false);
				return;
			}
			}
			
			switch (this.state[0]) {
			case 2: {
				
				if (keyCode >= 32 || keyCode == 8) {
					
					if (keyCode == 8) {
					} else {
						
						if (!navigator.containsItem(this.currentText)) {
							
							navigator.addItem(this.currentText);
							this.confirmDialog.emptyTextId = (short)72;
							navigator.invalidate();
						}
						
						this.currentText.setMode(8);
					}
					
					// Releases in state 2 go to onCommand, while presses went to onKey.
					this.currentText.onCommand(keyCode);
					commandSet.buildMenuCommands();
					return;
				}
				break;
			}
			}
			
			if (navigator.getSelectedItem() != null && navigator.getSelectedItem().onCommand(keyCode)) {
				
				navigator.markSelectedDirty();
			}
		} else {
			
			AnchorSlot slot;
			// Only -1 and -6 releases reach a popup's component; other releases fall through to
			// the menu rebuild.
			if (navigator.getCurrentPopup() != null && (slot = navigator.getCurrentPopup()).component != null) {
				
				switch (keyCode) {
				case -1: {
					
					if (slot.component.scroll(1, false)) {
						
						navigator.requestRepaint();
					}
					return;
				}
				case -6: {
					
					if (slot.component.scroll(6, false)) {
						
						navigator.requestRepaint();
					}
					return;
				}
				}
			}
		}
		
		commandSet.buildMenuCommands();
	}

	/**
	 * Element 0 holds the current state id tested by both key handlers.
	 */
	public byte[] state = {0, 0, 0, 0, 0};
	private InputHandler defaultHandler = new DefaultInputHandler();
	private InputHandler idleState = new DefaultStrategy();
	private InputHandler editState = new AltStrategy();
	protected MenuPanel menuBuilder;
	protected ScrollList confirmDialog;
	private MultiTapTextField authorField;
	private MultiTapTextField detailField;
	protected ClippedContainer dataCursor;
	private ItemListener model;
	private Panel currentSelection;
	private OptionItem cursor;
	private static CommandMenuController commandSet;
	protected SessionController controller;
	protected AnchorSlot currentScreen;
	private AnchorSlot bannerNotice;
	protected AnchorSlot activeForm;
	protected AnchorSlot cancelNotice;
	private ListItem activeItem;
	protected MultiTapTextField currentText;
	protected static MenuCanvas navigator;
	private boolean busy;
	private boolean firstMove;
	private boolean busy2;
	protected Display display;

	// Runs a slide transition into the given state unless a slide is already running.
	private boolean handleAction(final int keyAction, final byte keyRepeat) {
		// Returning false lets keyPressed hand the key to the selected widget. The state push sits
		// between the two prepare calls.
		if (!navigator.isSliding()) {
			navigator.prepareSlide(keyAction);
			this.pushState(keyRepeat, true);
			navigator.prepareSlideBack(keyAction);
			navigator.startSlide(keyAction);
			return true;
		}
		return false;
	}
}

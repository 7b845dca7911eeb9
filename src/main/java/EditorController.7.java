import java.util.Hashtable;
import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

public final class EditorController implements Controller {

   private AppContext appContext;

   // Input strategies
   private InputHandler idleState = new DefaultStrategy();
   private InputHandler editState = new AltStrategy();
   private InputHandler defaultHandler = new DefaultInputHandler();

   // Core UI
   protected SessionController controller;
   /**
    * navigator and commandSet are static, so every instance shares them.
    */
   protected static MenuCanvas navigator;
   private MIDlet midlet;

   protected MenuPanel menuBuilder;

   protected AnchorSlot currentScreen;
   private AnchorSlot bannerNotice;
   public OptionRow inputField;
   private MenuItemView buttonBar;
   private MenuItemView inputField2;
   private MenuItemView rightBar;
   private MenuItemView emailForm;

   protected MultiTapTextField currentText;
   private MultiTapTextField authorField;
   private MultiTapTextField detailField;
   private OptionItem dayNamesRow;
   private OptionItem cursor;

   protected ScrollList confirmDialog;
   private ItemCursor cursorState;

   private static CommandMenuController commandSet;
   protected AnchorSlot activeForm;
   protected ClippedContainer formBuilder;
   protected AnchorSlot cancelNotice;

   protected ClippedContainer dataCursor;
   private ItemCursor optionsRow;
   private ItemCursor spareCursor;
   private ItemCursor overflowCursor;
   private Hashtable savedStates;

   private byte mode;

   protected byte menuMode;

   private Panel currentSelection;
   private ActionItem pendingItem;
   private boolean busy;
   private long lastUpdateTime;
   protected ListItem activeScreen;
   private ListItem lastEntry;
   protected DataSource dataSource;
   public String message;
   /**
    * state[0] holds the current screen code; 14 there means the selection screen pushed by
    * applySelection is still on top, which showItem and selectItem check before popping it.
    */
   public byte[] state = new byte[] { 0, 0, 0, 0, 0 };

   private void showItem(ActionItem item) {
      // activeForm is hidden before currentScreen is shown, so only one of the two popups is up.
      navigator.hidePopup(activeForm);
      if (item != null) {
         controller.sendPresence(item.id);

         menuBuilder.setTextItemFull(UiResources.format((short) 88, item.id, null, null), (short) 50, 0, true,
         commandSet.commands[1], null, null, 2, -1);

         controller.removeListener(item.id);

         controller.getTransport().addEntry(item);
         navigator.showPopup(currentScreen);

         // close the selection screen if it is still open
         if (state[0] == 14) {
            popState(false);
         }
      }

   }

   private void selectItem(ActionItem item) {
      navigator.hidePopup(activeForm);

      if (item != null) {
         controller.clearPresence(item.id);
         // The item is kept in pendingItem. Unlike showItem, this clears presence and keeps the
         // listener registered.
         pendingItem = item;
         menuBuilder.setTextItem(UiResources.format((short) 89, item.id, null, null), (short) 32, 0,
          commandSet.commands[9], commandSet.commands[10], null, 8, -1);
         controller.getTransport().addEntry(item);
         navigator.showPopup(currentScreen);

         if (state[0] == 14) {
            popState(false);
         }
      }
   }

   private void clearItem(ActionItem item) {
      navigator.hidePopup(activeForm);
      // Both popups are hidden even when item is null.
      navigator.hidePopup(currentScreen);
      if (item != null) {
         controller.getTransport().removeEntry(item);
         controller.removeListener(item.id);
      }

   }

   private void resetMessage() {
      // The timer is cleared first, and message is set to null only after the call is resumed and
      // the flag and empty text are sent.
      Timers.set(null);
      navigator.hidePopup(activeForm);
      menuBuilder.setResourceItem((short) 180, (short) 0, 1, null, null, null,0, -1);
      navigator.showPopup(currentScreen);
      inputField.setFlagOff((short) -1);
      controller.resumeCall();
      controller.sendFlag((byte) 1);
      controller.sendEncrypted("");
      message = null;
   }

   private void populateMainMenu() {
      controller.getInbox().clear();
      int type;

      type = controller.getProfile().type;
      // Each of the four options is marked selected when the profile type matches its code: 2, 3,
      // 5 or 6.
      controller.getInbox().add(
            commandSet.secondaryPanels[0].createOption(53,
                  (short) 53, 2, type == 2, true));
      controller.getInbox().add(
         commandSet.secondaryPanels[1].createOption(70,
            (short) 54, 3,
            type == 3, true));

      controller.getInbox().add(
            commandSet.secondaryPanels[2].createOption(
                  61, (short) 56, 5, type == 5, true));
      controller.getInbox().add(
            commandSet.secondaryPanels[3].createOption(
                  56, (short) 57, 6, type == 6, true));

      dataCursor.fill(controller.getInbox(), spareCursor, 1);

      spareCursor.setPosition(0);

      navigator.showPopup(cancelNotice);

      // preselect the entry that is marked as selected
      for (int i = 0; i < dataCursor.size(); i++) {
         CommandPanel command = commandSet.secondaryPanels[i];
         if (command.selected == true) {
            dataCursor.selectIndex(i);
            return;
         }
      }
   }

   private void populateItemMenu() {

      ListItem listItem = (ListItem) formBuilder.selectedItem;
      lastEntry = (ListItem) formBuilder.selectedItem;
      controller.getInbox().clear();
      dataCursor.fill(controller.getInbox(), optionsRow, 1);
      // Kinds 9 and 11 get the panel 4 entry (36) at the top; every other non-negative kind gets
      // panel 4's entry 15 at the end, so panel 4 is never listed twice.
      if (listItem != null && listItem.kind >= 0 && (listItem.kind == 9 ||
         listItem.kind == 11)) {
         controller.getInbox().add(
            commandSet.secondaryPanels[4].createItem(36,
               (short) 110, true));
      }

      // Entry 28 is added even when nothing is selected, so the menu is never empty.
      controller.getInbox().add(
            commandSet.secondaryPanels[1].createItem(
                  28, (short) 31, true));

      if (listItem != null && listItem.kind >= 0 && listItem.isReady() == false) {
         controller.getInbox().add(
               commandSet.secondaryPanels[0].createItem(
                     26, (short) 68, true));
      }

      if (listItem != null && listItem.kind >= 0) {
         controller.getInbox().add(
               commandSet.secondaryPanels[3].createItem(
                     30, (short) 34, true));

         if (listItem.kind != 9 && listItem.kind != 11) {
            controller.getInbox().add(
               commandSet.secondaryPanels[4].createItem(15,
                     (short) 50, true));
         }

      }

      optionsRow.setPosition(0);
      navigator.showPopup(cancelNotice);
   }

   private void populateToggleMenu() {
      controller.getInbox().clear();
      dataCursor.fill(controller.getInbox(), optionsRow, 1);
      Identity identity = controller.getProfile();
      boolean enabled = identity.enabled;
      // The two branches differ only in the last argument, which follows identity.enabled.
      if (enabled == true) {
         controller.getInbox().add(
               commandSet.secondaryPanels[0].createItem(27,
                     (short) 108, true));
      } else {
         controller.getInbox().add(
               commandSet.secondaryPanels[0].createItem(27,
                     (short) 108, false));
      }
      controller.getInbox().add(
            commandSet.secondaryPanels[1].createItem(17,
                  (short) 59, true));
      optionsRow.setPosition(0);
      navigator.showPopup(cancelNotice);
   }

   private void applySelection(ActionItem item) {
      if (item != null && item.id != null) {
         controller.removeListener(item.id);
         currentSelection = item;
         // 0x0E is 14, the value showItem and selectItem look for in state[0]; currentSelection is
         // set first so it is in place when that screen is pushed.
         pushState((byte) 0x0E, false);
      }

   }

   private void populateFields() {
      ListItem item;
      item = (ListItem) confirmDialog.getSelectedItem();
      // Nothing is shown unless the identity is complete; optional rows are skipped when null or
      // empty.
      if (item != null && item.identity.isComplete()) {
         controller.getInbox().clear();
         controller.getInbox().add(
               commandSet.secondaryPanels[0].createLabeledItem(57,
                     item.label, 49, true));
         if (item.identity.primary != null && item.identity.primary.length() > 0) {
            controller.getInbox().add(
                  commandSet.secondaryPanels[1].createLabeledItem(58,
                        item.identity.primary, 47, true));
         }
         if (item.identity.secondary != null && item.identity.secondary.length() > 0) {
            controller.getInbox().add(
                  commandSet.secondaryPanels[2].createLabeledItem(59,
                        item.identity.secondary, 46, true));
         }
         if (item.identity.tertiary != null && item.identity.tertiary.length() > 0) {
            controller.getInbox().add(
                  commandSet.secondaryPanels[3].createLabeledItem(60,
                        item.identity.tertiary, 48, true));
         }

         dataCursor.fill(controller.getInbox(), overflowCursor, 1);

         overflowCursor.setPosition(0);
         navigator.showPopup(cancelNotice);
      }
   }

   protected final void onMainEvent(Element item) {

      String input;
      BandChannel controller0;

      if (item.kind == 4 && item.source == currentText) {
         // Kind 4 writes the 99 and -12 entries only while contacts are unlocked, and does nothing
         // for empty text. Kind 8 writes them unconditionally and, for empty text, removes the
         // field.
         if (currentText.getLength() > 0) {
            controller0 = this.controller.getContacts();
            if (controller0.locked == false) {
               controller0.put(idleState, 99, true, true);
               controller0.put(idleState, -12, true, false);
            }
            input = currentText.getText();
            controller0.putText(editState, input, false, false);
            confirmDialog.resetScroll();
            (navigator).showPopup(confirmDialog);
         }
      } else if (item.kind == 8 && item.source == currentText) {
         controller0 = this.controller.getContacts();
         controller0.put(idleState, 99, true, true);
         controller0.put(idleState, -12, true, false);
         if (currentText.getLength() > 0) {
            input = currentText.getText();
            controller0.putText(editState, input, false, false);
            confirmDialog.resetScroll();
            (navigator).showPopup(confirmDialog);
         } else {
            currentText.clearText();
            (navigator).removeItem(currentText);
            // -1 resets the dialog's empty-text message after the text field is removed.
            confirmDialog.emptyTextId = (short) -1;
            (navigator).markSelectedDirty();
         }
      } else if (item.kind == 0 && item.source == confirmDialog) {
         ListItem listItem;
         if ((navigator).containsItem(currentText)) {
            (navigator).removeItem(currentText);
         }
         (navigator).hidePopup(activeForm);
         (navigator).hidePopup(cancelNotice);
         listItem = (ListItem) confirmDialog.getSelectedItem();
         // Items of kind 9 or 11 are ignored here. With no flags, a count of exactly 1 takes
         // precedence over the ready check; with flags set, only items that are not ready are
         // acted on.
         if (listItem != null && listItem.kind != 9 && listItem.kind != 11) {
            if (controller.getFlags() == 0) {
               if (controller.getCount() == 1) {
                  this.handleCommand2(commandSet.commands[28], null);
               } else if (!listItem.isReady()) {
                  this.handleCommand2(commandSet.commands[44], null);
               } else {
                  (menuBuilder).setResourceItem((short) 120,
                        (short) 1, 0, commandSet.commands[1], null, null,0, -1);
                  (navigator).showPopup(currentScreen);
               }
            } else if (!listItem.isReady()) {
               this.handleCommand2(commandSet.commands[44], null);
            }
         }
      } else if (item.kind == 6 && item.source == formBuilder) {
         // The selected panel's kind chooses the submenu: 2 main, 65 item, 66 toggle, and 3
         // fields, the last only while the panel is enabled.
         if (((CommandPanel) formBuilder.getSelected()).kind == 2) {
            populateMainMenu();
         } else if (((CommandPanel) formBuilder.getSelected()).kind == 65) {
            populateItemMenu();
         } else if (((CommandPanel) formBuilder.getSelected()).kind == 66) {
            populateToggleMenu();
         } else if (((CommandPanel) formBuilder.getSelected()).kind == 3 && ((CommandPanel) formBuilder.getSelected()).enabled) {
            populateFields();
         }
      } else if (item.kind == 7 && item.source == dataCursor) {
         (navigator).hidePopup(cancelNotice);
      } else if (item.kind == 5 && item.source == menuBuilder && currentScreen.visible) {
         (navigator).hidePopup(currentScreen);
         showError();
      } else if (item.kind == 10) {
         confirmDialog.setSelectedIndex(0);
         (navigator).showPopup(confirmDialog);
      } else if (item.kind == 11) {
         // On an empty list this passes -1.
         confirmDialog.setSelectedIndex(confirmDialog.getItemCount() - 1);
         (navigator).showPopup(confirmDialog);
      }
   }

   protected final void onCloseCommand(Command command) {
      if (command == commandSet.commands[11]) {
         popState(true);
      }
   }

   protected final void onEditCommand(Command command, CommandPanel form) {
      if (command == commandSet.commands[11]) {
         popState(true);
      } else if (command == commandSet.commands[3] && form.kind == 39) {
         popState(true);
      } else if (command == commandSet.commands[28]
         || command == commandSet.commands[3] && form.kind == 3) {
         (navigator).hidePopup(activeForm);
         // An empty name is never saved; resource 40 is shown instead.
         if (currentText.getLength() < 1) {
            (menuBuilder).setResourceItem((short) 40,(short) 1, 0, commandSet.commands[1], null,null, 0, -1);
            (navigator).showPopup(currentScreen);
         } else {
            controller.setLocalName(currentText.getText(), false);
            (menuBuilder).setResourceItem((short) 134, (short) 0, 1,
                  commandSet.commands[2], null, null, 2, -1);
            (navigator).showPopup(currentScreen);
         }
      } else if (command == commandSet.commands[4]) {
         (navigator).hidePopup(currentScreen);
         // Hashtable keys must be objects, so 21 is wrapped by hand. The pair holds the current
         // text and an empty second string, and it is stored before screen 7 is pushed.
         savedStates.put(new Integer(21),new Object[] { currentText.getText(), "" });
         pushState((byte) 7, false);
      } else if (command == commandSet.commands[5]) {
         (navigator).hidePopup(currentScreen);
      } else if (command == commandSet.commands[6]) {
         // Backspace applies only when a multi-tap field has focus; otherwise the command is
         // ignored.
         if ((navigator).getSelectedItem() instanceof MultiTapTextField) {
            ((MultiTapTextField) (navigator).getSelectedItem()).backspace();
         }
      } else if (command == commandSet.commands[3] && form.kind == 8) {
         pushState((byte) 10, true);
      } else if (command == commandSet.commands[3] && form.kind == 1) {
         pushState((byte) 3, true);
      } else if (command == commandSet.commands[3] && form.kind == 7) {
         resetMessage();
      }

   }

   protected final void onEditorCommand(Command command, CommandPanel item) {
      // commands[14] and commands[3] on a kind-40 panel do the same thing. mode is set before
      // screen 20 is pushed.
      if (command == commandSet.commands[14]) {
         controller.rollback();
         mode = 1;
         pushState((byte) 20, true);
      } else if (command == commandSet.commands[3] && item != null && item.kind == 40) {
         controller.rollback();
         mode = 1;
         pushState((byte) 20, true);
      } else if (command == commandSet.commands[15]) {
         (menuBuilder).setResourceItem((short) 135, (short) 63, 0, commandSet.commands[5], commandSet.commands[4],null, 5, -1);
         (navigator).showPopup(currentScreen);

      } else if (command == commandSet.commands[5]) {
         (navigator).hidePopup(currentScreen);
         pushState((byte) 5, true);

      } else if (command == commandSet.commands[4]) {
         checkExit();
      }
   }

   protected final void onBackCommand(Command command) {

      if (command == commandSet.commands[14]) {
         controller.rollback();
         menuMode = 1;
         pushState((byte) 15, true);

      } else if (command == commandSet.commands[18]) {
         (menuBuilder).setResourceItem((short) 135, (short) 63, 0, commandSet.commands[5], commandSet.commands[4],null, 15, -1);
         (navigator).showPopup(currentScreen);

      } else if (menuMode == 1 && command == commandSet.commands[30]) {
         menuMode = 2;
         pushState((byte) 15, true);

      } else if (menuMode == 2 && command == commandSet.commands[30]) {
         menuMode = 3;
         pushState((byte) 15, true);

      } else if (command == commandSet.commands[27] || command == commandSet.commands[34]) {
         mode = 1;
         pushState((byte) 20, true);

      } else if (command == commandSet.commands[5]) {
         (navigator).hidePopup(currentScreen);

      } else if (command == commandSet.commands[4]) {
         checkExit();
      }
   }

   protected final void onSaveCommand(Command command) {
      if (command == commandSet.commands[14]) {
         // Entries 26 to 28 are cleared before screen 26 is pushed.
         clearEntry(26);
         clearEntry(27);
         clearEntry(28);
         pushState((byte) 26, true);

      } else if (command == commandSet.commands[15]) {
         pushState((byte) 22, true);
      }
   }

   protected final void onFocusCommand(Command command) {
      if (command == commandSet.commands[11]) {
         pushState((byte) 2, true);

      } else if (command == commandSet.commands[3]) {
         // A selection that matches none of the four views leaves the screen unchanged.
         if ((navigator).getSelectedItem() == buttonBar) {
            pushState((byte) 24, true);

         } else if ((navigator).getSelectedItem() == inputField2) {
            pushState((byte) 7, true);

         } else if ((navigator).getSelectedItem() == rightBar) {
            pushState((byte) 17, true);

         } else if ((navigator).getSelectedItem() == emailForm) {
            pushState((byte) 21, true);
         }
      }

   }

   protected final void onFocusEvent(Element e) {
      if (e.source == buttonBar) {
         pushState((byte) 24, true);

      } else if (e.source == inputField2) {
         pushState((byte) 7, true);

      } else if (e.source == rightBar) {
         pushState((byte) 17, true);

      } else if (e.source == emailForm) {
         // This event pushes 21 with false, while the matching command in onFocusCommand passes
         // true.
         pushState((byte) 21, false);
      }
   }

}

import java.util.Enumeration;
import java.util.Random;
import javax.microedition.lcdui.Command;

public final class EditorController implements Controller {

    private ItemListener model;
    private InputHandler idleState = new DefaultStrategy();
    private InputHandler editState = new AltStrategy();
    private InputHandler defaultHandler = new DefaultInputHandler();
    protected SessionController controller;
    protected static MenuCanvas navigator;
    protected MenuPanel menuBuilder;
    protected AnchorSlot displayRef;
    private AnchorSlot bannerNotice;
    public CursorImage cursorImage;
    public OptionRow inputField;
    protected static KeyBar settings;
    private TimelineCanvas confirmForm;
    protected MultiTapTextField currentText;
    private MultiTapTextField genreField;
    private MultiTapTextField detailField;
    private OptionItem headerList;
    private static CommandMenuController commandSet;
    protected AnchorSlot activeForm;
    private String editedName;
    private boolean editable;

    public final void showEditor(String s) {
        editedName = s;
        navigator.hide(displayRef);
        menuBuilder.configure((short) 174, (short) 79, 0, 
            commandSet.commands[38], commandSet.commands[37], null, 0, -1);
        navigator.show(displayRef);
    }

    public final void showEditorWithFlag(String s, boolean editableIn) {
        editedName = s;
        navigator.hide(displayRef);
        editable = editableIn;
        menuBuilder.configure((short) 175, (short) 79, 0, 
            commandSet.commands[38], commandSet.commands[32], null, 0, -1);
        navigator.show(displayRef);
    }

    public final short getCanvasState() {
        return menuBuilder.textId;
    }

    public final void refreshView() {
        currentText.update();
        currentText.redraw();
    }

    public final void resetSession() {
        pushState((byte) 1, true);
        navigator.hide(displayRef);
        menuBuilder.configure((short) 115, (short) 1, 0, 
            commandSet.commands[1], null, null, 0, -1);
        navigator.show(displayRef);
    }

    private final void restoreState() {
        int[] timerIds = {18};
        Timers.cancel(timerIds);
        controller.setBusy(true);
        navigator.hide(displayRef);
        pushState((byte) 1, true);
        controller.restart();
    }

    public final void resetIfReady() {
        // Does nothing unless the display is currently visible.
        if (displayRef.visible) {
            navigator.hide(displayRef);
            Timers.cancel(null);
            controller.setBusy(true);
            pushState((byte) 1, true);
            menuBuilder.configure((short) 115, (short) 1, 0, 
                commandSet.commands[1], null, null, 0, -1);
            navigator.show(displayRef);
        }
    }

    // Appends a pseudo-random number below 1000 to the given base
    private static String uniqueName(String base) {
        try {
            // Waits 0 to 99 ms so that calls made in the same millisecond are less likely to seed
            // Random with the same time.
            Thread.sleep(System.currentTimeMillis() % 100L);
        } catch (InterruptedException e) {}
        // The remainder of nextInt() by 1000 lies in -999..999, so abs gives 0..999; for example
        // -1234 % 1000 is -234, appended as 234.
        return new String(new StringBuffer().append(base)
                .append(Math.abs(new Random(System.currentTimeMillis()).nextInt() % 1000)).toString());
    }

    protected final void handleCommand(String text, MultiTapTextField field, Command cmd) {
        if (cmd == commandSet.commands[1]) {
            field.setText(text);
        } else if (cmd == commandSet.commands[11]) {
            field.setText(text);
        }
        if (cmd == commandSet.commands[25]) {
            // Send message
            navigator.hide(activeForm);
            // Blank or whitespace-only text is not sent, but the form is still closed.
            if (text.trim().length() > 0) {
                Message msg = new Message();
                msg.senderId = controller.getUser().id;
                msg.senderName = controller.getUser().name;
                msg.text = text;
                msg.type = (short) 3;
                controller.send(msg);
                confirmForm.reset();
                navigator.show(confirmForm);
                // The draft is cleared only after a message was actually sent.
                currentText.setText("");
            }
        } else if (cmd == commandSet.commands[8]) {
            navigator.hide(activeForm);
            // Renames only when the name changed; an unchanged name just closes the form.
            if (!text.equals(controller.getGroup().getName())) {
                menuBuilder.configure((short) 134, (short) 0, 1, null, null, null, 0, -1);
                navigator.show(displayRef);
                controller.renameGroup(controller.getGroup(), text);
            }
        }
    }

    private void showMemberList() {
        Enumeration members = controller.getGroup().getMembers();
        StringBuffer sb = new StringBuffer();
        boolean hasMembers = false;
        while (members.hasMoreElements()) {
            String name = (String) members.nextElement();
            // The current user's own id is left out of the list.
            if (!name.equals(controller.getUserId())) {
                String displayName;
                if (controller.getContacts().find(name) != null) {
                    displayName = controller.getContacts().find(name).identity.name;
                } else {
                    displayName = name;
                }
                // A contact with a null or empty name falls back to the raw member id.
                if (displayName == null || displayName.equals("")) {
                    displayName = name;
                }
                sb.append(displayName);
                sb.append(',').append(' ');
                hasMembers = true;
            }
        }
        if (hasMembers) {
            // Drops the trailing ", " after the last name, so "Ann, Bob, " becomes "Ann, Bob".
            // This is guarded because an empty buffer has nothing to delete.
            sb.delete(sb.length() - 2, sb.length());
        }
        inputField.setText(sb.toString());
    }
}

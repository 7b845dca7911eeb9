import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class ChatTest {

    /** Writes the text in the conversation's text box (a key opens it) and sends it. */
    private static void send(String text) throws Exception {
        // The text box only exists after the key has opened it.
        Phone.key('h');
        TextBox box = (TextBox) Phone.get(MultiTapTextField.class, "textBox");
        box.setString(text);
        // The send command is given straight to the field with the box as its source, without
        // going through a menu.
        Phone.editor.firstField.commandAction(Phone.commands.commands[25], box);
    }

    /** The body of the last line in a type 64. */
    private static String body(Packet lines) {
        Packet list = lines.getPacket(109);
        // The last item of list 109 is the newest line; item 27 of that line holds its body.
        return ((Packet) ((MessageItem) list.items.lastElement()).value).getString(27);
    }

    @Test
    public void aChatOpenedFromAContactCarriesMessagesBothWaysWithTheAlertAndActions() throws Exception {
        Phone.serve();
        synchronized (Phone.server) {
            Phone.server.createAccount("bob.jones", "secret1", "", "").contacts.put("ann.lee", true);
            Phone.server.createAccount("ann.lee", "secret2", "", "").contacts.put("bob.jones", true);
        }
        Peer ann = new Peer("ann.lee", "secret2");
        Phone.startStored(earlier -> {
            earlier.flush();
            earlier.saveSignIn("bob.jones", "secret1", "5550100", (byte) 2);
        });
        Phone.until(() -> Phone.editor.controller.getContacts().find("ann.lee") != null
                && Phone.editor.controller.getCallsOffered() == 1);
        // A notice may open shortly after sign-in; it is dismissed only if it did, so the list
        // takes the keys that follow.
        Thread.sleep(300);
        if (Phone.editor.messagePopup.visible) Phone.answer(1);
        Phone.focused(ScrollList.class);
        // the program opens the chat from the contact and writes in it
        Phone.choose(12);
        Phone.until(() -> Phone.editor.state[0] == 11 && !Phone.editor.messagePopup.visible);
        Channel chat = Phone.editor.controller.getCurrentChat();
        send("hello ann");
        Packet got = ann.await(64);
        while (!"hello ann".equals(body(got))) got = ann.await(64);
        int id = got.getInteger(19).intValue();
        // The local chat takes the server's id only after the answer comes back; later sends to
        // that id need it.
        Phone.until(() -> chat.getId() == id);
        // back to the contacts; the answer comes with the alert
        Phone.commandLater(11);
        Phone.until(() -> Phone.editor.state[0] != 11);
        ann.send(66, 19, id, 27, "hi bob");
        Phone.until(() -> chat.hasUnread() && Phone.editor.titleBar.hasPrimary);
        Phone.until(() -> Phone.editor.state[0] == 2);
        Phone.focused(ScrollList.class);
        Thread.sleep(600);
        Phone.choose(12);
        Phone.until(() -> Phone.editor.state[0] == 11 && !Phone.editor.messagePopup.visible);
        assertSame(chat, Phone.editor.controller.getCurrentChat());
        assertEquals("hi bob", chat.getMessage(chat.size() - 1).body);
        // lines keep coming: the conversation stays at the newest; an action shows as one
        for (int i = 0; i < 12; i++) ann.send(66, 19, id, 27, "line " + i);
        ann.send(66, 19, id, 27, "/me waves");
        // Lines arrive one at a time, so the wait is for the action itself, which comes as
        // category 7.
        Phone.until(() -> chat.size() > 0 && chat.getMessage(chat.size() - 1).category == 7);
        assertEquals("/me waves", chat.getMessage(chat.size() - 1).body);
        TimelineCanvas timeline = (TimelineCanvas) Phone.get(Phone.editor, "chatView");
        int height = timeline.getHeight(), total = (Integer) Phone.get(timeline, "totalHeight");
        assertTrue(total > height);
        // At the newest line the offset is height minus total; with a total of 500 and a height of
        // 300 it is -200.
        assertEquals(height, total + (Integer) Phone.get(timeline, "scrollOffset"));
        // scrolled up, a line sent takes the view and its scroll bar back to the newest
        Phone.press(Canvas.UP, 3);
        // Three presses up are enough to move the offset away from the newest line.
        assertNotEquals(height, total + (Integer) Phone.get(timeline, "scrollOffset"));
        send("back");
        Phone.until(() -> "back".equals(chat.getMessage(chat.size() - 1).body));
        ScrollBar bar = (ScrollBar) Phone.get(Phone.editor, "textScrollBar");
        // At the newest line the scroll bar's position equals its range.
        assertEquals(Phone.get(bar, "range"), Phone.get(bar, "position"));
        // the participants: the own row's options menu is empty, and a select on it does nothing
        Thread.sleep(600);
        Phone.choose(21);
        Phone.until(() -> Phone.editor.state[0] == 13);
        Phone.focused(ScrollList.class);
        // The chat has two participants, so two presses are enough to reach the own row.
        for (int i = 0; i < 2 && !"bob.jones".equals(((ListItem) Phone.editor.itemList.getSelectedItem()).label); i++) {
            Phone.press(Canvas.DOWN, 1);
        }
        Phone.command(0);
        // An empty options menu has no selected entry.
        assertNull(Phone.editor.optionsMenu.getSelectedItem());
        Phone.commandLater(3);
        // The select leaves the participants screen (state 13) open.
        assertEquals(13, Phone.editor.state[0]);
    }
}

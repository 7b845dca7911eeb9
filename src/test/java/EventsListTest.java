import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EventsListTest {

    @Test
    public void theEventsListShowsConversationsWithTheirMarkAndRequestsAndOpensEach() throws Exception {
        Phone.signedIn("bob.jones", "ann.lee");
        // ann starts a chat with a line; alice asks to be a contact and bob accepts from the popup
        new Peer("ann.lee", "pw").send(67, 29, 1, 8, "bob.jones", 27, "hi bob");
        Phone.until(() -> Phone.editor.controller.getChats().getCount() == 1
                && Phone.editor.controller.getChats().get(0).hasUnread());
        Channel chat = Phone.editor.controller.getChats().get(0);
        new Peer("alice", "pw1").send(39, 8, "bob.jones", 30, "It's Alice", 9, "", 18, "");
        Phone.until(() -> Phone.editor.messagePopup.visible && Phone.editor.messagePanel.primaryCommand == Phone.commands.commands[21]);
        Phone.commandLater(22);
        // The pause lets the options menu opened by command 22 settle before an entry is picked.
        Thread.sleep(600);
        Phone.pick(40);
        Phone.until(() -> Phone.editor.controller.getContacts().find("alice") != null);
        Phone.commandLater(1);
        // the events list: the conversation (its mark on), then the request
        Phone.press(Canvas.RIGHT, 1);
        Phone.until(() -> Phone.editor.state[0] == 19 && !EditorController.navigator.isSliding());
        // The conversation comes first, then the request.
        assertEquals(2, Phone.editor.itemList.getItemCount());
        assertSame(chat, Phone.editor.itemList.getSelectedItem());
        // Command 16 is offered while the conversation with an unread line is selected.
        assertTrue(Phone.offers(16));
        // the request opens on its details
        Phone.press(Canvas.DOWN, 1);
        assertTrue(Phone.editor.itemList.getSelectedItem() instanceof ActionItem);
        Phone.commandLater(21);
        assertEquals(14, Phone.editor.state[0]);
        assertEquals("It's Alice", Phone.editor.detailText.label);
        // closing the details ignores the request: it leaves the list
        Phone.commandLater(2);
        Phone.until(() -> Phone.editor.state[0] == 19);
        // Closing the details removes the request and leaves only the conversation.
        assertEquals(1, Phone.editor.itemList.getItemCount());
        // the conversation opens and its mark goes
        Phone.focused(ScrollList.class);
        Phone.press(Canvas.FIRE, 1);
        Phone.until(() -> Phone.editor.state[0] == 11);
        assertSame(chat, Phone.editor.controller.getCurrentChat());
        assertEquals("hi bob", chat.getMessage(chat.size() - 1).body);
        // The unread mark is cleared some time after the conversation opens, so it is waited for.
        Phone.until(() -> !chat.hasUnread());
    }
}

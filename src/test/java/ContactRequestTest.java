import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ContactRequestTest {

    @Test
    public void anAcceptedRequestJoinsBothListsAndADeclinedAndBlockedOneStaysAway() throws Exception {
        Phone.signedIn("bob.jones");
        Peer alice = new Peer("alice", "pw1");
        // The status text is sent before the request, so the request's details show it.
        alice.send(31, 46, "hello there");
        alice.send(39, 8, "bob.jones", 30, "It's Alice", 9, "", 18, "");
        // the request pops up; the user views it (details of the request), then accepts it from the options
        Phone.until(() -> Phone.editor.messagePopup.visible && Phone.editor.messagePanel.primaryCommand == Phone.commands.commands[21]);
        Phone.commandLater(21);
        assertEquals(14, Phone.editor.state[0]);
        assertEquals("It's Alice", Phone.editor.detailText.label);
        assertEquals("hello there", Phone.editor.detailText.statusText);
        // a request that comes without its text (no item 46) still lays out
        InfoPanel bare = new InfoPanel();
        bare.layoutMode = 2;
        bare.statusText = null;
        bare.layout(176, 208);
        // A null status text must not stop the panel from getting a height.
        assertTrue(bare.getHeight() > 0);
        Phone.commandLater(0);
        Phone.pick(40);
        Phone.until(() -> Phone.editor.controller.getContacts().find("alice") != null);
        synchronized (Phone.server) {
            assertEquals(Boolean.TRUE, Phone.server.accounts.get("bob.jones").contacts.get("alice"));
            assertEquals(Boolean.TRUE, Phone.server.accounts.get("alice").contacts.get("bob.jones"));
        }
        // the answered request stays in the events list
        Phone.commandLater(1);
        Phone.press(Canvas.RIGHT, 1);
        Phone.until(() -> Phone.editor.state[0] == 19);
        assertTrue(Phone.editor.itemList.getSelectedItem() instanceof ActionItem);
        // LEFT is pressed only after the slide has ended.
        Phone.until(() -> !EditorController.navigator.isSliding());
        Phone.press(Canvas.LEFT, 1);
        Phone.until(() -> Phone.editor.state[0] == 2);

        // carol's request: declined from the popup's options, and blocked when the program asks
        Peer carol = new Peer("carol", "pw2");
        carol.send(39, 8, "bob.jones", 30, "", 9, "", 18, "");
        Phone.until(() -> Phone.editor.messagePopup.visible && Phone.editor.messagePanel.primaryCommand == Phone.commands.commands[21]);
        Phone.commandLater(22);
        Phone.press(Canvas.DOWN, 1);
        // The second entry of the options menu is panel 18.
        assertEquals(18, ((CommandPanel) Phone.editor.optionsMenu.getSelectedItem()).id);
        Phone.commandLater(3);
        // The popup owned by state 8 is the question that leads to the block.
        Phone.until(() -> Phone.editor.messagePopup.visible && Phone.editor.messagePanel.ownerState == 8);
        Phone.commandLater(9);
        Phone.until(() -> Phone.server.accounts.get("bob.jones").blocked.contains("carol"));
        carol.send(39, 8, "bob.jones", 30, "again", 9, "", 18, "");
        // The 36/37 round trip makes sure the server has handled carol's second request before the
        // checks below.
        carol.send(36);
        carol.await(37);
        synchronized (Phone.server) {
            assertNull(Phone.server.accounts.get("bob.jones").contacts.get("carol"));
            assertTrue(Phone.server.accounts.get("bob.jones").requests.isEmpty());
        }
        assertNull(Phone.editor.controller.getContacts().find("carol"));
        // The blocked request leaves no pending contact request.
        assertNull(Phone.editor.controller.getFirstContactRequest());
    }
}

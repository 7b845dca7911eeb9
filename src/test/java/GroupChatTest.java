import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class GroupChatTest {

    /** The next chat line of that kind (item 111) the peer gets. */
    private static Packet line(Peer peer, int kind) throws Exception {
        // Lines of other kinds are skipped; the call blocks until a line of the asked kind comes.
        for (;;) {
            Packet got = peer.await(64);
            Packet line = (Packet) ((MessageItem) got.getPacket(109).items.lastElement()).value;
            if (line.getInteger(111).intValue() == kind) return line;
        }
    }

    @Test
    public void participantsAddedTheTopicChangedAndTheChatLeftAreSeenByTheOtherMembers() throws Exception {
        Phone.serve();
        synchronized (Phone.server) {
            Phone.server.createAccount("alice", "secret1", "", "");
            Phone.server.createAccount("bob", "secret2", "", "");
            Phone.server.createAccount("carol", "secret3", "", "");
            Phone.server.accounts.get("alice").contacts.put("bob", true);
            Phone.server.accounts.get("alice").contacts.put("carol", true);
            Phone.server.accounts.get("bob").contacts.put("alice", true);
            Phone.server.accounts.get("carol").contacts.put("alice", true);
        }
        Peer bob = new Peer("bob", "secret2");
        // Each peer sets itself to slot 2 before alice starts, so both are signed in when her list
        // arrives.
        bob.send(2, 10, 2);
        Peer carol = new Peer("carol", "secret3");
        carol.send(2, 10, 2);
        Phone.startStored(earlier -> {
            earlier.flush();
            earlier.saveSignIn("alice", "secret1", "5550100", (byte) 2);
        });
        Phone.until(() -> Phone.editor.controller.getCallsOffered() == 1 && Phone.editor.controller.getContacts().getCount() == 2);
        Phone.until(() -> Phone.editor.messagePopup.visible && Phone.editor.messagePanel.textId == 184);
        Thread.sleep(600);
        Phone.answer(1);
        // alice opens a chat from her contact bob and adds carol (state 12, type 69)
        for (int i = 0; i < 4 && !"bob".equals(((ListItem) Phone.editor.itemList.getSelectedItem()).label); i++) {
            Phone.press(Canvas.DOWN, 1);
        }
        Phone.choose(12);
        Phone.until(() -> Phone.editor.state[0] == 11 && !Phone.editor.messagePopup.visible);
        Channel chat = Phone.editor.controller.getCurrentChat();
        Phone.choose(20);
        assertEquals(12, Phone.editor.state[0]);
        Phone.focused(ScrollList.class);
        // only the contacts not in the chat are offered
        assertEquals(1, Phone.editor.itemList.getItemCount());
        assertEquals("carol", ((ListItem) Phone.editor.itemList.getSelectedItem()).label);
        Phone.press(Canvas.FIRE, 1);
        Phone.commandLater(23);
        assertEquals("bob", line(bob, 1).getString(27));
        // Bob gets one kind 1 line for each participant added: himself first, then carol.
        assertEquals("carol", line(bob, 1).getString(27));
        // Three members: alice, bob and carol.
        Phone.until(() -> chat.count() == 3 && !Phone.editor.messagePopup.visible);
        // the topic (71)
        Thread.sleep(600);
        Phone.choose(22);
        TextBox box = (TextBox) Phone.get(MultiTapTextField.class, "textBox");
        box.setString("Plans");
        ((MultiTapTextField) Phone.get(Phone.editor, "secondField")).commandAction(Phone.commands.commands[8], box);
        assertEquals("Plans", line(carol, 5).getString(27));
        // bob changes it: alice's conversation shows it
        bob.send(71, 19, chat.getId(), 26, "Lunch");
        Phone.until(() -> "Lunch".equals(chat.getName()) && !Phone.editor.messagePopup.visible);
        // leaving (70) after its confirm
        Thread.sleep(600);
        Phone.choose(24);
        assertEquals(157, Phone.editor.messagePanel.textId);
        Phone.answer(4);
        // The kind 4 line carries the leaver's login in item 8.
        assertEquals("alice", line(carol, 4).getString(8));
        Phone.until(() -> Phone.editor.state[0] == 19);
        // the server tells the leaving line to all, the leaver too, before it drops the leaver
        StubChat held = Phone.server.chats.get(chat.getId());
        // Alice is dropped after the leaving line has gone out; the remaining members are listed
        // in this order.
        Phone.until(() -> { synchronized (Phone.server) { return "[bob, carol]".equals(held.members.toString()); } });
        synchronized (Phone.server) {
            // the topic went out once: no 62 sends it again
            assertEquals(2, held.lines.stream().filter(l -> l.kind == 5).count());
        }
        assertFalse(Phone.editor.messagePopup.visible);
    }
}

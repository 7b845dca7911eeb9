import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CallTest {

    /** Moves down the contact list to the entry of that login. */
    private static void select(String login) {
        // The loop stops after 8 presses, so a login that is not listed fails the assertion below
        // instead of looping for ever.
        for (int i = 0; i < 8 && !login.equals(((ListItem) Phone.editor.itemList.getSelectedItem()).label); i++) {
            Phone.press(Canvas.DOWN, 1);
        }
        assertEquals(login, ((ListItem) Phone.editor.itemList.getSelectedItem()).label);
    }

    @Test
    public void aContactANumberContactAndADialledNumberAreCalledThroughTheAccessNumbersWhateverContactTheMenuActedOnBefore() throws Exception {
        Phone.serve();
        int bob;
        // The server answers on its own threads, so its accounts are only changed under its lock.
        synchronized (Phone.server) {
            Phone.server.createAccount("alice", "secret1", "", "");
            bob = Phone.server.createAccount("bob", "secret2", "", "").id;
            Phone.server.accounts.get("alice").contacts.put("bob", true);
            Phone.server.accounts.get("bob").contacts.put("alice", true);
            Phone.server.accounts.get("alice").phones.put(Phone.server.newId(), "+4930111");
        }
        Phone.startStored(earlier -> {
            earlier.flush();
            earlier.saveSignIn("alice", "secret1", "5550100", (byte) 2);
        });
        Phone.until(() -> Phone.editor.controller.getCallsOffered() == 1 && Phone.editor.controller.getContacts().getCount() == 2);
        // Requests are captured from here on, so the first Call below is request 0.
        Phone.captureRequests();
        // the access numbers (type 24) came: their notice is acknowledged
        Phone.until(() -> Phone.editor.messagePopup.visible && Phone.editor.messagePanel.textId == 184);
        Phone.commandLater(1);
        // a contact: the access number for its id
        select("bob");
        Phone.commandLater(28);
        Phone.until(() -> Phone.requests.size() == 1);
        // Bob's access number is the base 15550100000 plus his account id; id 7 would give
        // tel:+15550100007.
        assertEquals("tel:+" + (15550100000L + bob), Phone.requests.elementAt(0));
        // an options-menu action on bob (his details, then back) leaves Call to the contact selected next
        Phone.commandLater(0);
        Phone.pick(65);
        Phone.pick(26);
        // Back is sent only once bob's details are on screen, so it returns from them to the list.
        Phone.until(() -> Phone.editor.state[0] == 14 && "bob".equals(Phone.editor.detailText.title));
        Phone.commandLater(11);
        Phone.until(() -> Phone.editor.state[0] == 2);
        // a number contact: the access number the server hands out for it (12 -> 75)
        select("");
        Phone.commandLater(28);
        Phone.until(() -> Phone.requests.size() == 2);
        assertEquals("tel:+15550100001", Phone.requests.elementAt(1));
        // a number typed on the dial screen
        Phone.press(Canvas.LEFT, 1);
        Phone.until(() -> Phone.editor.state[0] == 4);
        Phone.focused(MultiTapTextField.class);
        Phone.type("+4930222");
        Phone.commandLater(28);
        Phone.until(() -> Phone.requests.size() == 3);
        assertEquals("tel:+15550100002", Phone.requests.elementAt(2));
        synchronized (Phone.server) {
            // The dialled number is stored with 2, the same index as the last digits of the access
            // number asserted above (...0002).
            assertEquals(Integer.valueOf(2), Phone.server.accounts.get("alice").dialled.get("+4930222"));
        }
    }
}

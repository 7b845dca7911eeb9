import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class AddContactTest {

    /** Contacts, Add contact, then the button of the way to add. */
    private static void addBy(String button) throws Exception {
        Thread.sleep(600);
        Phone.choose(65);
        Phone.command(3);
        Phone.focused(MenuItemView.class);
        Object target = Phone.get(Phone.editor, button);
        // Presses up, then down, at most three times each, stopping as soon as the wanted button
        // is selected. This reaches it wherever the focus starts within three rows.
        for (int i = 0; i < 3 && EditorController.navigator.getSelectedItem() != target; i++) Phone.press(Canvas.UP, 1);
        for (int i = 0; i < 3 && EditorController.navigator.getSelectedItem() != target; i++) Phone.press(Canvas.DOWN, 1);
        Phone.press(Canvas.FIRE, 1);
        Phone.focused(MultiTapTextField.class);
    }

    @Test
    public void aContactIsAddedByNameByPhoneNumberAndFromTheDirectoryWhereAnUnknownNameFindsNothing() throws Exception {
        Phone.serve();
        // The stub server is shared with its own thread, so every access holds its lock.
        synchronized (Phone.server) {
            Phone.server.createAccount("bob.jones", "secret1", "", "");
            Phone.server.createAccount("amy", "secret2", "", "");
            Phone.server.createAccount("carl.smith", "secret3", "carl@example.com", "");
        }
        // Starts with a stored sign-in, so the app comes up signed in as bob.jones.
        Phone.startStored(earlier -> {
            earlier.flush();
            earlier.saveSignIn("bob.jones", "secret1", "5550100", (byte) 2);
            earlier.store.setSession();
        });
        Phone.until(() -> Phone.editor.state[0] == 2 && Phone.editor.controller.isActive());
        ContactList contacts = Phone.editor.controller.getContacts();
        StubAccount bob = Phone.server.accounts.get("bob.jones");

        addBy("firstButton");
        assertEquals(24, Phone.editor.state[0]);
        Phone.type("amy");
        Phone.command(45);
        Phone.until(() -> contacts.find("amy") != null);
        synchronized (Phone.server) {
            // A request is recorded on the receiving account and keyed by the sender.
            assertTrue(Phone.server.accounts.get("amy").requests.containsKey("bob.jones"));
        }

        Phone.commandLater(1);
        addBy("lastButton");
        assertEquals(7, Phone.editor.state[0]);
        Phone.type("Dad");
        Phone.press(Canvas.DOWN, 1);
        Phone.type("+15551234567");
        Phone.command(45);
        Phone.until(() -> contacts.getCount() == 2);
        // A contact added by phone number is of type 10.
        assertEquals(10, contacts.get(1).type);
        assertEquals("+15551234567", contacts.get(1).identity.phoneNumber);
        assertEquals("Dad", contacts.get(1).identity.getDisplayName());
        synchronized (Phone.server) {
            assertTrue(bob.phones.containsValue("+15551234567"));
        }

        addBy("searchButton");
        assertEquals(17, Phone.editor.state[0]);
        Phone.type("zoe");
        Phone.command(47);
        // An unknown directory name ends in message 116 while the search screen stays open.
        Phone.until(() -> Phone.editor.messagePopup.visible && Phone.editor.messagePanel.textId == 116);
        Phone.commandLater(1);
        Phone.type("carl");
        Phone.commandLater(47);
        ScrollList results = Phone.editor.itemList;
        // Only carl.smith matches "carl".
        Phone.until(() -> Phone.editor.state[0] == 17 && results.getItemCount() == 1);
        assertTrue(Phone.offers(45));
        Phone.command(45);
        Phone.until(() -> Phone.editor.state[0] == 24);
        Phone.command(45);
        Phone.until(() -> contacts.find("carl.smith") != null);
        synchronized (Phone.server) {
            assertTrue(Phone.server.accounts.get("carl.smith").requests.containsKey("bob.jones"));
        }

        Phone.commandLater(1);
        addBy("firstButton");
        Phone.type("nobody");
        Phone.command(45);
        // An unknown name given directly ends in message 81.
        Phone.until(() -> Phone.editor.messagePanel.textId == 81);
    }
}

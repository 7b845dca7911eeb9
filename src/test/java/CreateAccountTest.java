import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CreateAccountTest {

    @Test
    public void aTakenNameOffersSuggestionsAndTheNewAccountLandsOnTheContactListWithEchoAndItsNameAndNumber() throws Exception {
        Phone.serve();
        synchronized (Phone.server) {
            Phone.server.createAccount("annsmith", "other", "", "");
        }
        // Only a flush is stored, with no sign-in, so the program starts on the welcome screen
        // (state 22).
        Phone.startStored(earlier -> earlier.flush());
        assertEquals(22, Phone.editor.state[0]);
        Phone.focused(MenuItemView.class);
        Phone.press(Canvas.DOWN, 1);
        Phone.command(26);
        Phone.command(14);
        Phone.focused(MultiTapTextField.class);
        assertEquals(26, Phone.editor.state[0]);
        Phone.type("Ann Smith");
        Phone.press(Canvas.DOWN, 1);
        Phone.type("annsmith");
        Phone.command(17);
        Phone.focused(MultiTapTextField.class);
        Phone.type("secret1");
        Phone.press(Canvas.DOWN, 1);
        Phone.type("secret1");
        Phone.command(17);
        assertEquals(28, Phone.editor.state[0]);
        Phone.focused(MultiTapTextField.class);
        Phone.type("ann@example.com");
        Phone.press(Canvas.DOWN, 1);
        Phone.type("5550101");
        Phone.command(48);
        // Notice 195 comes because "annsmith" is already taken.
        Phone.until(() -> Phone.editor.messagePanel.textId == 195);
        Phone.commandLater(1);
        assertEquals(23, Phone.editor.state[0]);
        String suggestion = ((HeaderInfo) Phone.editor.itemList.getSelectedItem()).address;
        // A suggestion starts with the taken name and is longer than its 8 characters.
        assertTrue(suggestion.startsWith("annsmith") && suggestion.length() > 8);
        Phone.commandLater(3);
        // The earlier screens keep what was typed, so each one is just confirmed again.
        Phone.command(17);
        Phone.command(17);
        Phone.command(48);
        Phone.until(() -> Phone.editor.state[0] == 2);
        Phone.until(() -> Phone.editor.controller.getContacts().getCount() == 1);
        // A new account has only the echo account as a contact.
        assertEquals(StubServer.ECHO, Phone.editor.controller.getContacts().get(0).label);
        synchronized (Phone.server) {
            StubAccount created = Phone.server.accounts.get(suggestion);
            assertEquals("secret1", created.password);
            assertEquals("ann@example.com", created.email);
            // The phone number is stored with a "+" in front: "5550101" becomes "+5550101".
            assertEquals("+5550101", created.phone);
            assertEquals(Boolean.TRUE, created.contacts.get(StubServer.ECHO));
        }
        // the query sent while creating (kind 4) is answered once the account exists: no timeout
        String result = "Result: " + suggestion + " (" + Phone.server.accounts.get(suggestion).id + ")";
        // Text id -1 marks a popup that shows free text instead of a text id.
        Phone.until(() -> Phone.editor.messagePopup.visible && Phone.editor.messagePanel.textId == -1);
        assertEquals(result, Phone.get(Phone.editor.messagePanel, "text"));
        assertEquals(0L, Timers.getStartTime(5));
        // the profile submenu's second entry (panel 17) asks again
        Phone.commandLater(1);
        Phone.commandLater(0);
        Phone.pick(66);
        Phone.pick(17);
        Phone.until(() -> Phone.editor.messagePopup.visible && Phone.editor.messagePanel.textId == -1);
        assertEquals(result, Phone.get(Phone.editor.messagePanel, "text"));
    }
}

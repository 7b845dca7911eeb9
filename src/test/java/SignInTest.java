import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SignInTest {

    /** Goes down to the form's sign-in button (a press may scroll instead) and presses it. */
    static void submit() {
        // At most six presses; it stops once the sign-in button is focused.
        for (int i = 0; i < 6 && !(EditorController.navigator.getSelectedItem() instanceof MenuItemView); i++) {
            Phone.press(Canvas.DOWN, 1);
        }
        Phone.press(Canvas.FIRE, 1);
    }

    /** Goes up to the form's field of that name (a press may scroll instead). */
    private static void upTo(String field) throws Exception {
        for (int i = 0; i < 6 && EditorController.navigator.getSelectedItem() != Phone.get(Phone.editor, field); i++) {
            Phone.press(Canvas.UP, 1);
        }
    }

    @Test
    public void theFormRefusesAnEmptyNameAShortPasswordAndAnEmptyPhoneNumberAndShowsTheServersWrongPassword() throws Exception {
        Phone.serve();
        synchronized (Phone.server) {
            Phone.server.createAccount("bob.jones", "secret1", "", "");
        }
        // The setup only flushes, so no earlier sign-in is stored.
        Phone.startStored(earlier -> earlier.flush());
        Phone.commandLater(26);
        assertEquals(1, Phone.editor.state[0]);
        Phone.focused(MultiTapTextField.class);
        // Submitting with an empty name shows message 27.
        submit();
        Phone.until(() -> Phone.editor.messagePopup.visible);
        assertEquals(27, Phone.editor.messagePanel.textId);
        Phone.commandLater(1);
        upTo("firstField");
        Phone.type("bob.jones");
        Phone.press(Canvas.DOWN, 1);
        // A three-character password is refused by the form itself, with 4 in the message.
        Phone.type("abc");
        submit();
        Phone.until(() -> Phone.editor.messagePopup.visible);
        assertEquals(UiResources.format((short) 28, "4", null, null), Phone.get(Phone.editor.messagePanel, "text"));
        Phone.commandLater(1);
        upTo("secondField");
        Phone.type("wrong1");
        submit();
        // Message 47 is the server's answer to the wrong password.
        Phone.until(() -> Phone.editor.messagePanel.textId == 47);
        Phone.commandLater(1);
        upTo("thirdField");
        Phone.type("5550100");
        submit();
        Phone.until(() -> Phone.editor.messagePanel.textId == 84);
        // After message 84 the program is still on state 1.
        assertEquals(1, Phone.editor.state[0]);
        Phone.commandLater(1);
        upTo("secondField");
        Phone.type("secret1");
        submit();
        Phone.until(() -> Phone.editor.state[0] == 2 && Phone.editor.controller.isActive());
        synchronized (Phone.server) {
            // A successful sign-in leaves exactly one session for the account on the server.
            assertEquals(1, Phone.server.accounts.get("bob.jones").sessions.size());
        }
    }
}

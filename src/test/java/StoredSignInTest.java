import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StoredSignInTest {

    @Test
    public void aStartWithStoredCredentialsSignsInByItselfAndSigningOutReturnsToTheSignInForm() throws Exception {
        Phone.serve();
        // The stub's createAccount expects the server lock, which its session threads hold while
        // handling packets.
        synchronized (Phone.server) {
            Phone.server.createAccount("bob.jones", "secret1", "", "");
        }
        // an earlier run signed in and kept the password (login mode 2)
        Phone.startStored(earlier -> {
            earlier.flush();
            earlier.saveSignIn("bob.jones", "secret1", "5550100", (byte) 2);
        });
        Phone.until(() -> Phone.editor.controller.isActive());
        assertEquals(2, Phone.editor.state[0]);
        assertEquals(1, Phone.server.accounts.get("bob.jones").sessions.size());
        Phone.commandLater(0);
        // Steps down the options menu until the entry with id 7 is selected. The 12-press cap ends
        // the loop if that entry is never reached.
        for (int i = 0; i < 12 && ((CommandPanel) Phone.editor.optionsMenu.getSelectedItem()).id != 7; i++) {
            Phone.press(Canvas.DOWN, 1);
        }
        Phone.command(3);
        Phone.until(() -> Phone.editor.state[0] == 1 && Phone.server.accounts.get("bob.jones").sessions.isEmpty());
        assertFalse(Phone.editor.controller.isActive());
    }
}

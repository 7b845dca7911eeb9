import static org.junit.Assert.*;

import org.junit.Test;

public class UpdatePromptTest {

    @Test
    public void aForcedUpdateOffersOnlyTheUpdateOrExitAndTheUpdateOpensItsAddress() throws Exception {
        Phone.serve();
        // An "F" prefix with a newer version forces the update, as StubServer's comment on version
        // describes.
        Phone.server.version = "F9.0.0.0";
        Phone.server.url = "http://localhost/new.jad";
        synchronized (Phone.server) {
            Phone.server.createAccount("bob.jones", "secret1", "", "");
        }
        Phone.startStored(earlier -> {
            earlier.flush();
            earlier.saveSignIn("bob.jones", "secret1", "5550100", (byte) 2);
        });
        // The forced prompt appears without a sign-in, although a password is stored.
        Phone.until(() -> Phone.editor.messagePanel.textId == 174);
        assertFalse(Phone.editor.controller.isActive());
        assertSame(Phone.commands.commands[38], Phone.editor.messagePanel.primaryCommand);
        assertSame(Phone.commands.commands[37], Phone.editor.messagePanel.secondaryCommand);
        // Requests are captured so that opening the update address can be checked.
        Phone.captureRequests();
        Phone.commandLater(38);
        assertEquals("http://localhost/new.jad", Phone.requests.lastElement());
        assertTrue(Phone.exited());
    }
}

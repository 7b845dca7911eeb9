import static org.junit.Assert.*;

import org.junit.Test;

public class SignedInExitTest {

    @Test
    public void exitWhileSignedInSignsOutFirst() throws Exception {
        // The account must be signed in before the exit command, so the empty session list below
        // shows that exiting signed out.
        Phone.signedIn("bob.jones");
        Thread.sleep(600);
        Phone.choose(6);
        Phone.command(31);
        assertEquals(180, Phone.editor.messagePanel.textId);
        Phone.until(() -> Phone.exited());
        assertTrue(Phone.server.accounts.get("bob.jones").sessions.isEmpty());
    }
}

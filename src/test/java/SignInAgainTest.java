import static org.junit.Assert.*;

import org.junit.Test;

public class SignInAgainTest {

    @Test
    public void aSignInAfterSigningOutWithTheServerStoppedShowsItsFailureAndOpensANewLinkOnceItRuns() throws Exception {
        Phone.signedIn("bob.jones", "amy");
        // Kept so the new server listens where the program's setting points.
        int port = Phone.server.port();
        // Lets the 500 ms after the last dialog command pass, or the menu command would be
        // dropped.
        Thread.sleep(600);
        Phone.choose(7);
        // signed out on both sides: the server has ended the session and the client has closed its link
        Phone.until(() -> Phone.editor.state[0] == 1 && Phone.server.accounts.get("bob.jones").sessions.isEmpty()
                && !Phone.editor.controller.loop.connection.isConnected());
        // Stopped only after both sides signed out, so the next sign-in must open a new link.
        Phone.server.stop();
        SignInTest.submit();
        Phone.until(() -> Phone.editor.messagePanel.textId == 36 && Phone.editor.messagePopup.visible);
        assertEquals(1, Phone.editor.state[0]);
        assertFalse(Phone.editor.controller.isActive());
        assertEquals(0, Phone.editor.controller.getContacts().getCount());
        Phone.commandLater(1);
        // A new server starts without accounts, so the account is created again.
        Phone.server = new StubServer(port).start();
        synchronized (Phone.server) {
            Phone.server.createAccount("bob.jones", "secret1", "", "");
        }
        SignInTest.submit();
        Phone.until(() -> Phone.editor.state[0] == 2 && Phone.editor.controller.isActive());
        // the header shows the image of the status a sign-out left: without it the screen does not paint
        assertNotNull(UiResources.getImage((short) Phone.editor.controller.getProfile().status));
    }
}

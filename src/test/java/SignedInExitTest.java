import static org.junit.Assert.*;

import org.junit.Test;

public class SignedInExitTest {

    @Test
    public void exitWhileSignedInSignsOutFirst() throws Exception {
        String address = Phone.serve();
        synchronized (Phone.server) {
            Phone.server.createAccount("bob.jones", "secret1", "", "");
        }
        Phone.startStored(earlier -> {
            earlier.flush();
            earlier.sendRequest("bob.jones", "secret1", address, (byte) 2);
        });
        Phone.until(() -> Phone.editor.controller.isActive());
        Thread.sleep(600);
        Phone.choose(6);
        Phone.command(31);
        assertEquals(180, Phone.editor.menuBuilder.textId);
        Phone.until(() -> Phone.exited());
        assertTrue(Phone.server.accounts.get("bob.jones").sessions.isEmpty());
    }
}

import static org.junit.Assert.*;

import org.junit.Test;

public class ContactDetailsTest {

    @Test
    public void theDetailsShowTheProfileTheServerHolds() throws Exception {
        Phone.signedIn("bob.jones", "alice");
        StubAccount alice;
        // The texts are set before the details are asked for, so the server's answer already
        // carries them.
        synchronized (Phone.server) {
            alice = Phone.server.accounts.get("alice");
            alice.texts.put(9, "Alice Smith");
            alice.texts.put(46, "At work");
            alice.texts.put(40, "Berlin");
        }
        Phone.commandLater(0);
        Phone.pick(65);
        Phone.pick(26);
        // the details come with the server's answer (46) after the screen opens
        Phone.until(() -> Phone.editor.state[0] == 14 && "alice".equals(Phone.editor.detailText.title));
        assertEquals("At work", Phone.editor.detailText.label);
        assertEquals("Berlin", Phone.editor.detailText.city);
        // rows 162 and 163: alice's contacts (bob) and her member number
        assertEquals("1", Phone.editor.detailText.countText);
        assertEquals(String.valueOf(alice.id), Phone.get(Phone.editor.detailText, "memberNumber"));
        // The title bar shows the nickname (text 9), not the login.
        assertEquals("Alice Smith", Phone.get(Phone.editor.titleBar, "label"));
    }
}

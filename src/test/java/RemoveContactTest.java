import static org.junit.Assert.*;

import org.junit.Test;

public class RemoveContactTest {

    @Test
    public void aRemovedContactLeavesTheListAndTheServersList() throws Exception {
        Phone.signedIn("bob.jones", "alice", "carol");
        Phone.commandLater(0);
        Phone.pick(65);
        Phone.pick(30);
        // the confirm names the selected contact; Yes removes it
        Phone.until(() -> Phone.editor.messagePopup.visible);
        // The contact removed is whichever is selected, read from the confirm's data source.
        String removed = ((ListItem) Phone.editor.dataSource).label;
        Phone.commandLater(4);
        Phone.until(() -> Phone.editor.controller.getContacts().getCount() == 1);
        assertNotEquals(removed, ((ListItem) Phone.editor.controller.getContacts().getItem(0)).label);
        // The server's accounts are read only under its lock.
        synchronized (Phone.server) {
            assertFalse(Phone.server.accounts.get("bob.jones").contacts.containsKey(removed));
            assertEquals(1, Phone.server.accounts.get("bob.jones").contacts.size());
        }
    }
}

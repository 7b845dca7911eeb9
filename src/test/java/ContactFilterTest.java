import static org.junit.Assert.*;

import org.junit.Test;

public class ContactFilterTest {

    @Test
    public void aTypedFilterHoldsWhenTheServerUpdatesTheListAndClearingItShowsAll() throws Exception {
        Phone.serve();
        synchronized (Phone.server) {
            StubAccount bob = Phone.server.createAccount("bob.jones", "secret1", "", "");
            for (String name : new String[] {"amy", "anna"}) {
                Phone.server.createAccount(name, "secret2", "", "").contacts.put("bob.jones", true);
                bob.contacts.put(name, true);
            }
            bob.contacts.put(StubServer.ECHO, true);
        }
        Phone.startStored(earlier -> {
            earlier.flush();
            earlier.saveSignIn("bob.jones", "secret1", "5550100", (byte) 2);
            earlier.store.setSession();
        });
        ScrollList list = Phone.editor.itemList;
        // The three contacts are amy, anna and the echo account.
        Phone.until(() -> Phone.editor.state[0] == 2 && list.getItemCount() == 3);
        // The typed key leaves two of the three contacts showing.
        Phone.key('2');
        Phone.until(() -> list.getItemCount() == 2);

        // amy signs in: the presence update rebuilds the list with the typed text
        Timers.setPeriod(1, 200);
        new Peer("amy", "secret2").send(2, 10, 2);
        Phone.until(() -> ((ListItem) list.model.getItem(0)).type == 2);
        // The pause lets any later rebuild of the list happen before the count is checked.
        Thread.sleep(300);
        assertEquals(2, list.getItemCount());

        // Key code 8 erases the typed text, so the full list of three comes back.
        Phone.key(8);
        Phone.until(() -> list.getItemCount() == 3);
    }
}

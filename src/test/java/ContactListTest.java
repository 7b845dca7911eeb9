import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ContactListTest {

    @Test
    public void eachContactShowsWithItsIconWhichFollowsTheOtherAccountsSignInStatusAndSignOut() throws Exception {
        Phone.serve();
        synchronized (Phone.server) {
            StubAccount bob = Phone.server.createAccount("bob.jones", "secret1", "", "");
            StubAccount amy = Phone.server.createAccount("amy", "secret2", "", "");
            bob.contacts.put("amy", true);
            amy.contacts.put("bob.jones", true);
            bob.contacts.put(StubServer.ECHO, true);
        }
        Phone.startStored(earlier -> {
            earlier.flush();
            earlier.saveSignIn("bob.jones", "secret1", "5550100", (byte) 2);
        });
        ScrollList list = Phone.editor.itemList;
        // The two rows are amy and the echo account.
        Phone.until(() -> Phone.editor.state[0] == 2 && list.getItemCount() == 2);
        ListItem amy = (ListItem) list.model.getItem(0);
        assertEquals("amy", amy.label);
        // Amy has not signed in yet, so she is in slot 0; the echo account is in slot 2.
        assertEquals(0, amy.type);
        assertEquals(2, ((ListItem) list.model.getItem(1)).type);
        // the row paints the name beside the icon
        int height = new SelectableItemPainter().getItemHeight();
        Image rows = Image.createImage(list.width, 2 * height);
        list.paintContent(rows.getGraphics(), 0, 0);
        int[] row = new int[height * height];
        // This reads a height-by-height square of the second row, starting 2 pixels to the right
        // of a square icon area; with a height of 20 that is x 22 to 41, y 20 to 39.
        rows.getRGB(row, 0, height, height + 2, height, height, height);
        boolean text = false;
        // Any fully black pixel counts as painted text.
        for (int i = 0; i < row.length; i++) text |= (row[i] & 0xffffff) == 0;
        assertTrue(text);

        // the program polls presence every 50 s; the test does not wait that long
        Timers.setPeriod(1, 200);
        Peer peer = new Peer("amy", "secret2");
        peer.send(2, 10, 2);
        Phone.until(() -> amy.type == 2);
        peer.send(2, 10, 3);
        Phone.until(() -> amy.type == 3);
        peer.socket.close();
        // Closing amy's socket signs her out, and her slot goes back to 0.
        Phone.until(() -> amy.type == 0);
    }
}

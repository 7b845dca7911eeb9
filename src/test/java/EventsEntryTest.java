import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EventsEntryTest {

    @Test
    public void aCallToTheNumberIsAnEventsEntryThatIsCalledBackAndRemoved() throws Exception {
        Phone.signedIn("bob");
        Phone.captureRequests();
        // ann asks for an access number to bob's phone number, twice: one entry, updated
        Peer ann = new Peer("ann", "pw");
        ann.send(12, 18, "5550100");
        // The same request twice gives one entry whose number counts up to 2.
        ann.send(12, 18, "5550100");
        Phone.until(() -> Phone.editor.controller.getEvents().items.size() == 1
                && ((ImageItem) Phone.editor.controller.getEvents().items.elementAt(0)).number.intValue() == 2);
        ImageItem entry = (ImageItem) Phone.editor.controller.getEvents().items.elementAt(0);
        assertEquals("ann", entry.login);
        Phone.press(Canvas.RIGHT, 1);
        Phone.until(() -> Phone.editor.state[0] == 19 && !EditorController.navigator.isSliding());
        assertSame(entry, Phone.editor.itemList.getSelectedItem());
        // Call: the second access-number base plus the entry's id
        Phone.commandLater(41);
        Phone.until(() -> Phone.requests.size() == 1);
        // Calls back use the base 15550200000 plus the entry's key; key 3 would give
        // tel:+15550200003.
        assertEquals("tel:+" + (15550200000L + entry.key.intValue()), Phone.requests.elementAt(0));
        Phone.commandLater(0);
        Phone.pick(64);
        Phone.commandLater(4);
        // The entry leaves the list at once; the server's calls list is only cleared later, so it
        // is waited for.
        assertEquals(0, Phone.editor.itemList.getItemCount());
        Phone.until(() -> {
            synchronized (Phone.server) {
                return Phone.server.accounts.get("bob").calls.isEmpty();
            }
        });
    }
}

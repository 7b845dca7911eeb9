import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ProfileAndStatusTest {

    @Test
    public void anEditedProfileAndANewStatusReachTheOtherSignedInClient() throws Exception {
        Phone.signedIn("bob.jones", "alice");
        Peer alice = new Peer("alice", "pw");
        Phone.commandLater(0);
        Phone.pick(66);
        Phone.pick(27);
        Phone.until(() -> Phone.editor.state[0] == 16);
        Phone.focused(MultiTapTextField.class);
        Phone.type("Bobby Jones");
        Phone.press(Canvas.DOWN, 1);
        Phone.type("Busy day");
        Phone.commandLater(19);
        Phone.until(() -> "Busy day".equals(Phone.editor.controller.getProfile().moodText));
        alice.send(36);
        // Type 36 is answered with type 37, whose tag 103 list holds the profile entry.
        Packet entry = (Packet) ((MessageItem) alice.await(37).getPacket(103).items.elementAt(0)).value;
        assertEquals("Bobby Jones", entry.getString(9));
        assertEquals("Busy day", entry.getString(46));

        // After saving, a notice with text 126 shows; command 1 closes it.
        assertEquals(126, Phone.editor.messagePanel.textId);
        Phone.commandLater(1);
        Phone.commandLater(0);
        Phone.pick(2);
        Phone.pick(70);
        int bob = Phone.server.accounts.get("bob.jones").id;
        // The server must hold the new status before alice asks for changes.
        Phone.until(() -> Phone.server.accounts.get("bob.jones").status == 3);
        alice.send(0, 11, 0);
        int[] changes = alice.await(1).getIntArray(12);
        boolean seen = false;
        // A change holds the account id above the low byte and the status in it: id 7 with status
        // 3 gives 7 << 8 | 3 = 1795.
        for (int change : changes) seen |= change == (bob << 8 | 3);
        assertTrue(seen);
    }
}

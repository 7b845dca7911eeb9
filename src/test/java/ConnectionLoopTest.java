import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Packets built as the stub server builds them, handed to the program's ConnectionLoop. */
public class ConnectionLoopTest {

    static SessionController session;

    @BeforeClass
    public static void signedIn() throws Exception {
        Phone.start();
        session = Phone.editor.controller;
        // Every test here hands packets to this one session, so entries from one test stay for the
        // next.
        session.store.sessionActive = true;
    }

    /** A list entry: tag, value, tag, value... (Integer or String values). */
    private static Packet entry(Object... tagsAndValues) {
        // Each tag and value pair makes one item; 4 arguments give a packet of 2.
        Packet entry = new Packet(tagsAndValues.length / 2);
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            Object value = tagsAndValues[i + 1];
            // Strings are stored as item type 3 and anything else as type 0; a tag that is not an
            // Integer makes the cast throw.
            entry.add(new MessageItem((Integer) tagsAndValues[i], value instanceof String ? 3 : 0, value));
        }
        return entry;
    }

    @Test
    public void contactListAddsTheContacts() {
        Packet p = StubSession.packet(37);
        p.add(new MessageItem(13, 0, 1));
        p.add(new MessageItem(103, 5, StubSession.list(Arrays.asList(
                entry(6, 21, 10, 2, 8, "ann", 18, "", 9, "Ann", 46, "out", 40, "", 42, "", 41, ""),
                entry(6, 22, 10, 0, 8, "", 18, "+15550100", 9, "", 46, "", 40, "", 42, "", 41, "")))));
        session.loop.handlePacket(p);
        ListItem ann = session.getContacts().find("ann");
        assertEquals(21, ann.id);
        assertEquals(2, ann.type);
        assertEquals("Ann", ann.identity.getNickname());
        assertEquals("out", ann.identity.getStatusText());
        // a phone number without a login gets slot 10
        assertEquals(10, session.getContacts().findById(22).type);
    }

    @Test
    public void statusListSetsTheSlotOfEachId() {
        // Bob starts in slot 2, so the packet has to change it.
        session.getContacts().addEntry("bob", "", "", 0x123, 2, "", "", "", "");
        Packet p = StubSession.packet(1);
        // The id sits above the low 8 bits and the slot in them: 0x123 << 8 | 3 is 0x12303,
        // meaning id 0x123 and slot 3.
        p.add(new MessageItem(12, 6, new int[] {0x123 << 8 | 3}));
        session.loop.handlePacket(p);
        assertEquals(3, session.getContacts().find("bob").type);
    }

    @Test
    public void messageBatchOpensTheChatWithItsLines() {
        Packet p = StubSession.packet(64);
        p.add(new MessageItem(13, 0, 1));
        p.add(new MessageItem(19, 0, 7));
        p.add(new MessageItem(11, 0, 2));
        p.add(new MessageItem(109, 5, StubSession.list(Arrays.asList(
                entry(8, "bob", 9, "Bob", 111, 1, 27, "hi", 7, 1, 112, 0, 28, 100),
                entry(8, "bob", 9, "Bob", 111, 7, 27, "waves", 7, 2, 112, 0, 28, 101)))));
        session.loop.handlePacket(p);
        Channel chat = session.store.chats.find(7);
        assertTrue(chat.hasMember("bob"));
        assertEquals(2, chat.size());
        assertEquals("hi", chat.getMessage(0).body);
        // A kind 7 line is stored with "/me " in front of its body.
        assertEquals("/me waves", chat.getMessage(1).body);
    }
}

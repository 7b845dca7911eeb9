import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class SessionControllerTest {

    @Test
    public void storedPasswordIsKeptEncryptedAndReadBackAfterReopening() throws Exception {
        Phone.start();
        SessionController session = Phone.editor.controller;
        // the sign-in form stores name, password and phone number this way
        session.saveSignIn("ann", "s3cret", "5550100", (byte) 2);
        session.store.records.close();
        // Reopening reads from the record store instead of any cached value.
        session.store.records = new RecordStorage("settings");
        // Slot 1 holds the password, and not as its plain bytes.
        assertFalse(Arrays.equals("s3cret".getBytes(), session.store.records.getBytes((byte) 1)));
        assertEquals("s3cret", session.loadPassword());
        assertEquals("ann", session.getUserName());
        // without the name it was kept under, no stored password is offered
        session.setUserName("");
        assertEquals("", session.loadPassword());
    }
}

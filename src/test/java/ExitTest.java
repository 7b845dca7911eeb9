import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitFromTheMenuAfterItsConfirm() throws Exception {
        Phone.welcome();
        Phone.choose(6);
        assertEquals(135, Phone.editor.messagePanel.textId);
        // Answer 32 leaves the program running; command 31 on the same confirm exits it.
        Phone.answer(32);
        assertFalse(Phone.exited());
        Phone.choose(6);
        Phone.command(31);
        assertTrue(Phone.exited());
    }
}

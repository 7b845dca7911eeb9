import static org.junit.Assert.*;

import org.junit.Test;

public class FirstStartTest {

    @Test
    public void languageThenTermsUntilAcceptedThenWelcome() throws Exception {
        Phone.start();
        assertEquals(20, Phone.editor.state[0]);
        Phone.until(() -> Phone.editor.optionsPopup.visible);
        Phone.command(3);
        assertEquals(5, Phone.editor.state[0]);
        Phone.answer(15);
        assertEquals(135, Phone.editor.messagePanel.textId);
        // Declining the terms exits the program.
        Phone.command(4);
        assertTrue(Phone.exited());

        // The terms were not accepted, so a restart begins at the first screen again.
        Phone.restart();
        assertEquals(20, Phone.editor.state[0]);
        Phone.until(() -> Phone.editor.optionsPopup.visible);
        Phone.command(3);
        Phone.answer(15);
        Phone.answer(5);
        assertEquals(5, Phone.editor.state[0]);
        Phone.command(14);
        assertEquals(136, Phone.editor.messagePanel.textId);
        Phone.answer(5);
        assertEquals(22, Phone.editor.state[0]);

        Phone.editor.exit();
        // Once the terms are accepted, a restart goes straight to the welcome screen.
        Phone.restart();
        assertEquals(22, Phone.editor.state[0]);
    }
}

import static org.junit.Assert.*;

import org.junit.Test;

public class HelpAndInformationTest {

    @Test
    public void helpThenInformationWhoseLinkGoesToTheBrowser() throws Exception {
        Phone.welcome();
        // Installed before the link is followed, so platformRequest is recorded here instead of
        // reaching the host.
        Phone.captureRequests();
        Phone.choose(1);
        assertEquals(3, Phone.editor.state[0]);
        Phone.answer(11);
        assertEquals(22, Phone.editor.state[0]);
        Phone.choose(0);
        assertEquals(18, Phone.editor.state[0]);
        ScrollTextView text = (ScrollTextView) Phone.get(Phone.editor, "textView");
        // The link can only be followed once the popup has closed and the text view has a focused
        // link.
        Phone.until(() -> !Phone.editor.messagePopup.visible && text.getFocusedText() != null);
        Phone.commandLater(36);
        Phone.until(() -> !Phone.requests.isEmpty());
        assertEquals("http://www.example.com", Phone.requests.firstElement());
    }
}

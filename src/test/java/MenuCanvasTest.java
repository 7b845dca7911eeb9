import static org.junit.Assert.*;

import org.junit.Test;

public class MenuCanvasTest {

    @Test
    public void softKeysRunTheCommandsShownAboveThem() throws Exception {
        Phone.start();
        // The start message is closed first, so the soft keys reach the contact list screen and
        // not the popup.
        EditorController.navigator.hidePopup(Phone.editor.messagePopup);
        Phone.editor.pushState((byte) 2, true);
        // MicroEmulator's left soft key (-6): Options
        Phone.key(-6);
        assertTrue(Phone.editor.optionsPopup.visible);
        // the right one (-7): the menu's Cancel
        Phone.key(-7);
        assertFalse(Phone.editor.optionsPopup.visible);
    }
}

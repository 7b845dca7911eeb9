import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The contact list's search field: the field typed in place, as the keys of screen 2 reach it. */
public class MultiTapTextFieldTest {

    @BeforeClass
    public static void start() throws Exception {
        // One program serves every test in this class; each test only reopens screen 2.
        Phone.start();
    }

    @Before
    public void contactList() {
        EditorController.navigator.hidePopup(Phone.editor.messagePopup);
        Phone.editor.pushState((byte) 2, true);
    }

    @Test
    public void pressesOfOneKeyCycleAndAPauseOrAnotherKeyCommits() throws Exception {
        Phone.key('2');
        Phone.key('2');
        // A different key commits the pending letter: two 2s give "b", then 3 starts "d".
        Phone.key('3');
        assertEquals("bd", Phone.editor.firstField.getText());
        // A pause of 1100 ms commits the "d", so the next 3 adds a letter instead of cycling on.
        Thread.sleep(1100);
        Phone.key('3');
        assertEquals("bdd", Phone.editor.firstField.getText());
    }

    @Test
    public void zeroSwitchesModeAndBackspaceDeletes() {
        // lower case, then capital at a word start, upper case, digits, and back to lower case
        int[] keys = {'0', '4', '6', '0', '2', '0', '5', '0', '2'};
        for (int i = 0; i < keys.length; i++) {
            Phone.key(keys[i]);
        }
        assertEquals("GmA5a", Phone.editor.firstField.getText());
        // Key code 8 deletes the last character.
        Phone.key(8);
        assertEquals("GmA5", Phone.editor.firstField.getText());
    }
}

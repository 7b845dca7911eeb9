import static org.junit.Assert.*;

import org.junit.Test;

public class ScrollListTest {

    @Test
    public void typingFiltersTheContactListAndDownMovesTheSelection() throws Exception {
        Phone.start();
        final EditorController editor = Phone.editor;
        ContactList contacts = editor.controller.getContacts();
        String[] logins = {"amy", "bob", "bea", "carl"};
        for (int i = 0; i < logins.length; i++) {
            // Entries go straight into the list, so no server is needed.
            contacts.addEntry(logins[i], "", "", i + 1, 2, "", "", "", "");
        }
        EditorController.navigator.hidePopup(editor.messagePopup);
        editor.pushState((byte) 2, true);
        final ScrollList list = editor.itemList;
        assertEquals(4, list.getItemCount());

        Phone.key('2');
        // Two presses of 2 type "b"; only bob and bea match it.
        Phone.key('2');
        // The filter applies on another thread, so the count is waited for.
        Phone.until(() -> list.getItemCount() == 2);
        assertEquals("bob", ((ListItem) list.getSelectedItem()).label);
        Phone.key(-2);
        assertEquals("bea", ((ListItem) list.getSelectedItem()).label);
        // past the list's end the filter field is selected; when it goes, the list is selected again
        Phone.key(-2);
        assertSame(editor.firstField, EditorController.navigator.getSelectedItem());

        // Key code 8 deletes the "b", which empties the field and takes it off the screen.
        Phone.key(8);
        Phone.until(() -> list.getItemCount() == 4);
        assertFalse(EditorController.navigator.containsItem(editor.firstField));
        Phone.until(() -> EditorController.navigator.getSelectedItem() == list);
    }
}

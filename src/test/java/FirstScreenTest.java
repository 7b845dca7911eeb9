import static org.junit.Assert.*;

import org.junit.Test;

public class FirstScreenTest {

    @Test
    public void firstStartShowsTheStartScreenWithItsQuestionAndCommands() throws Exception {
        Phone.start();
        assertEquals(20, Phone.editor.state[0]);
        // The options popup opens some time after start, so it is waited for.
        Phone.until(() -> Phone.editor.optionsPopup.visible);
        assertTrue(Phone.offers(3));
        assertTrue(Phone.offers(2));
    }
}

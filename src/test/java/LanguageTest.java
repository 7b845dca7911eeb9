import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void aLanguageChosenInTheSettingsReloadsTheTextsAndCommandsAndIsKept() throws Exception {
        Phone.welcome();
        Phone.choose(8);
        OptionItem language = (OptionItem) Phone.get(Phone.editor, "languageSelector");
        EditorController.navigator.selectItem(language);
        // FIRE on the language item opens its choices in the options popup; DOWN then moves to the
        // second one.
        Phone.press(Canvas.FIRE, 1);
        Phone.until(() -> Phone.editor.optionsPopup.visible);
        Phone.press(Canvas.DOWN, 1);
        Phone.command(3);
        assertEquals("de", language.getSelectedString());
        Phone.command(19);
        assertEquals("de", UiResources.current());
        assertEquals("Optionen", Phone.commands.commands[0].getLabel());
        assertTrue(Phone.menu().contains(Phone.commands.commands[1]));

        Phone.editor.exit();
        // Resets the language in memory, so after the restart "de" can only come from the stored
        // setting.
        new UiResources().load("en");
        Phone.restart();
        assertEquals("de", UiResources.current());
        assertEquals("Optionen", Phone.commands.commands[0].getLabel());
    }
}

import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void optionsAreSavedKeptAfterARestartAndTakeEffect() throws Exception {
        Phone.welcome();
        Phone.choose(8);
        assertEquals(10, Phone.editor.state[0]);
        OptionItem alerts = (OptionItem) Phone.get(Phone.editor, "alertSelector");
        OptionItem dates = (OptionItem) Phone.get(Phone.editor, "dateFormatSelector");
        EditorController.navigator.selectItem(alerts);
        while (alerts.getSelectedByte() != 1) Phone.key(-4);
        EditorController.navigator.selectItem(dates);
        Phone.key(-4);
        byte date = dates.getSelectedByte();
        Phone.command(19);
        assertEquals(145, Phone.editor.messagePanel.textId);
        Phone.editor.alertUser();
        // With the alert option at 1, alertUser leaves lastAlertTime at 0, so the setting took
        // effect at once.
        assertEquals(0L, Phone.get(Phone.editor, "lastAlertTime"));

        Phone.editor.exit();
        // The restart keeps the memory record stores, so the values checked below come from them.
        Phone.restart();
        Phone.editor.alertUser();
        assertEquals(0L, Phone.get(Phone.editor, "lastAlertTime"));
        Phone.choose(8);
        assertEquals(date, ((OptionItem) Phone.get(Phone.editor, "dateFormatSelector")).getSelectedByte());
        assertEquals(1, ((OptionItem) Phone.get(Phone.editor, "alertSelector")).getSelectedByte());
    }
}

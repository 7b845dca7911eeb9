import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

/**
 * Receives the text typed in a native TextBox and the events the widgets dispatch.
 */
public interface CommandHandler {

    /**
     * Gets the command pressed, the text field and the box that held the typing.
     */
    void submitTextBox(Command command, MultiTapTextField field, TextBox box);

    void handleEvent(Element element);
}

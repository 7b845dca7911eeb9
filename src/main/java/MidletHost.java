import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the editor and its canvas, then shows the first screen.
 */
public final class MidletHost extends MIDlet {

    public static MidletHost current;

    EditorController editor;

    protected void startApp() {
        // startApp runs again after each pause. The null check builds the editor only on the first
        // start.
        if (editor == null) {
            current = this;
            editor = new EditorController(this);
            EditorController.navigator = new MenuCanvas();
            editor.startUp();
            editor.show();
            editor.start();
        }
    }

    protected void pauseApp() {
        editor.pause();
    }

    protected void destroyApp(boolean unconditional) {
        editor.exit();
    }
}

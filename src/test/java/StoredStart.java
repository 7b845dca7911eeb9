import java.util.function.Consumer;

import javax.microedition.midlet.MIDlet;

/**
 * Test start: writes the record store through the program's own SessionController and
 * PersistentStore (as an earlier run would have left it), then starts the program's MIDlet.
 */
public final class StoredStart extends MIDlet {

    /**
     * Static because the runtime, not the test, makes this MIDlet; it must be set before the
     * start.
     */
    static Consumer<SessionController> setup;

    protected void startApp() {
        try {
            SessionController earlier = new SessionController(null);
            earlier.store = new PersistentStore(earlier);
            earlier.store.records = new RecordStorage("settings");
            // A null setup, like any failure here, ends the start with IllegalStateException.
            setup.accept(earlier);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The program starts only after the record store is written, so it reads these values.
        new MidletHost().startApp();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}

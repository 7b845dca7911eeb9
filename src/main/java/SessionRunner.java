import java.io.IOException;

/**
 * The writer thread: takes each packet from the outbox and sends it over the connection. A link
 * that cannot be opened is reported as error code 1.
 */
public final class SessionRunner implements Runnable {

    private final EditorController errorHandler;

    public RelayConnection connection;

    public MessageQueue outbox;

    /**
     * connection and outbox must be set before the thread starts.
     */
    public SessionRunner(EditorController errorHandler, SessionController session) {
        this.errorHandler = errorHandler;
    }

    public final void run() {
        // Only an interrupt ends the loop. A failed send is reported and that packet is dropped,
        // and the loop takes the next one.
        while (true) {
            try {
                connection.send(outbox.take());
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                errorHandler.handleError(new ProtocolException(1, 0, e.getMessage()));
            } catch (RuntimeException e) {
                errorHandler.handleError(e);
            }
        }
    }
}

/**
 * Thrown by the connection when the link fails.
 */
public final class ConnectionException extends RuntimeException {

    public ConnectionException(String text) {
        // Unchecked, so callers need not declare or catch it.
        super(text);
    }
}

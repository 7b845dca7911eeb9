/**
 * An error reported to the error handler; code 5 carries a server error (type 27) whose code is
 * in detail.
 */
public final class ProtocolException extends RuntimeException {

    public int code;

    public int detail;

    /**
     * Unchecked, so it passes through methods that declare no exceptions.
     */
    public ProtocolException(int code, int detail, String text) {
        super(text);
        this.code = code;
        this.detail = detail;
    }
}

/**
 * A row of a name list: a directory search result (type 50) or a suggested login name.
 */
public final class HeaderInfo extends DataSource {

    /** The login. */
    public String address;

    /**
     * May be null or empty; GroupRenderer then shows only the login.
     */
    public String name;

    public String label;

    public HeaderInfo() {
    }

    public HeaderInfo(String address) {
        this.address = address;
    }
}

/**
 * A row of a name list: a directory search result (type 50) or a suggested login name.
 */
public final class HeaderInfo extends DataSource {

    /** The login. */
    public String title;

    public String name;

    public String label;

    public HeaderInfo() {
    }

    public HeaderInfo(String title) {
        this.title = title;
    }
}

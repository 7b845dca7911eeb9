/**
 * A contact request waiting for an answer (type 41).
 */
public final class ActionItem extends DataSource {

    /** The login (item 8). */
    public String login;

    /**
     * Each field stays null until set; nothing in this class checks it.
     */
    public String text;

    public String statusText;

    public String name;
}

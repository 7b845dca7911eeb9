/**
 * A contact request waiting for an answer (type 41).
 */
public final class ActionItem extends DataSource {

    public String login;

    public String text;

    public String statusText;

    public String name;
}

/**
 * A chat message (type 64 item) and its row on the timeline. category is the kind (item 111: 1
 * members, 3 text, 4 left, 5 topic, 7 action); state is item 112 (1 and 2 are receipts, 2 also
 * marks a sent message).
 */
public final class Message {

    /** The sender's login (item 8). */
    public String from;

    /** The sender's nickname (item 9). */
    public String nickname;

    public short category;

    /** The text, or the space-separated members of a kind 1 message (item 27). */
    public String body;

    /** The message number (item 7). */
    public int number;

    public short state;

    /** Item 25. */
    public String subject;

    /** Item 28. */
    public int timestamp;

    // Set by the timeline when it lays the row out.
    public String rightText;

    public String wrappedText;

    public int[] lines;

    public int width;

    public int height;

    public boolean selected;

    public byte colorIndex;

    /** The sender's login: the row's header shows it left of the nickname. */
    public final String getTitle() {
        // Returns the login even when a nickname is set.
        return from;
    }
}

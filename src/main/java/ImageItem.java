/**
 * An events list entry (type 16): its id, login, nickname, text and two numbers (items 7, 74).
 */
public final class ImageItem extends Entity {

    /** The id (item 72). */
    public Integer key;

    public String login;

    public String nickname;

    public String text;

    public Integer number;

    public Integer time;

    public int posX;

    public int posY;

    /**
     * The id is stored in key.
     */
    public ImageItem(Integer id, String login, String nickname, String text, Integer number,
            Integer time) {
        this.key = id;
        this.login = login;
        this.nickname = nickname;
        this.text = text;
        this.number = number;
        this.time = time;
    }

    public final void layout(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Replaces both numbers together; the id, login, nickname and text stay.
     */
    public final void update(int number, int time) {
        this.number = new Integer(number);
        this.time = new Integer(time);
    }
}

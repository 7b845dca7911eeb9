import java.util.Hashtable;

/**
 * Phone numbers of contacts that are not on the list (type 37 entries in slot 99), by login.
 */
public final class Cache {

    private final Hashtable numbers = new Hashtable();

    public final void put(String login, String number) {
        // A later put for the same login replaces the number; Hashtable rejects a null login or
        // number.
        numbers.put(login, number);
    }
}

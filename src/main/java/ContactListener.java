/**
 * Listens to the contact list.
 */
public interface ContactListener {
}

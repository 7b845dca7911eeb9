/**
 * A row of the events list.
 */
public abstract class Entity extends DataSource {
}

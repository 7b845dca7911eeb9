/**
 * Base of the items a list model holds and a list shows.
 */
public abstract class DataSource {
}

/**
 * A list of rows that a screen fills and a popup shows.
 */
public final class Queue extends ItemModel {
}

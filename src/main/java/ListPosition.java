/**
 * A list's selection and scroll position, kept while rows are inserted.
 */
public final class ListPosition {

    /**
     * Plain holder: the list reads and writes these fields directly.
     */
    public int selectedIndex;

    public int scrollOffset;

    public int pixelOffset;
}

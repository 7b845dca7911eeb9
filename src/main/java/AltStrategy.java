/**
 * Matches a contact whose label starts with the typed text (a String), ignoring case.
 */
public final class AltStrategy extends InputHandler {

    public final boolean matches(Object item, Object value, boolean negate) {
        String label = ((ListItem) item).label;
        // A contact without a label never matches, so with negate set it passes.
        boolean matched = label != null && label.toLowerCase().startsWith(((String) value).toLowerCase());
        return matched != negate;
    }
}

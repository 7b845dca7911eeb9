/**
 * Matches a contact whose state code equals the value (an Integer).
 */
public final class DefaultStrategy extends InputHandler {

    public final boolean matches(Object item, Object value, boolean negate) {
        // The value must be an Integer; negate inverts the comparison.
        boolean matched = ((ListItem) item).type == ((Integer) value).intValue();
        return matched != negate;
    }
}

/**
 * Lets every item pass, or none when negated.
 */
public final class DefaultInputHandler extends InputHandler {

    public final boolean matches(Object item, Object value, boolean negate) {
        return !negate;
    }
}

/**
 * A filter over list items: matches tells whether item passes for the given value, inverted when
 * negate is set.
 */
public abstract class InputHandler {

    /**
     * With negate set, the result is the opposite of the plain match.
     */
    public abstract boolean matches(Object item, Object value, boolean negate);
}

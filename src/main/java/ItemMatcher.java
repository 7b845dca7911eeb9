public final class ItemMatcher extends InputHandler {

    public final boolean matches(Object item, Object other, boolean negate) {
        boolean matched = false;
        // Throws ClassCastException when item is not a ListItem; null passes the cast.
        ListItem element = (ListItem) item;
        if (negate) {
            if (!matched)
                return true;
        } else {
            return matched;
        }
        return false;
    }

}

/**
 * Splits text at any of the delimiter characters; runs of delimiters give no empty tokens.
 * nextToken returns null when no token is left.
 */
public final class Tokenizer {

    private final String delimiters;

    private final String text;

    private int position;

    public Tokenizer(String delimiters, String text) {
        this.delimiters = delimiters;
        this.text = text;
    }

    public final boolean hasMoreTokens() {
        // Skips delimiters, so calling it moves position. Repeated calls are harmless.
        while (position < text.length() && delimiters.indexOf(text.charAt(position)) >= 0) {
            position++;
        }
        return position < text.length();
    }

    public final String nextToken() {
        if (!hasMoreTokens()) {
            return null;
        }
        int start = position;
        // The delimiter that ends a token stays for the next call to skip. Example: delimiters ","
        // and text "a,,b" give "a", "b", then null.
        while (position < text.length() && delimiters.indexOf(text.charAt(position)) < 0) {
            position++;
        }
        return text.substring(start, position);
    }
}

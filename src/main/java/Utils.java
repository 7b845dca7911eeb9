/**
 * Byte helpers for the protocol code.
 */
public final class Utils {

    private Utils() {
    }

    public static boolean sameBytes(byte[] a, byte[] b) {
        // Neither array may be null.
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /** The bytes as UTF-8 text. */
    public static String toText(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding when UTF-8 is unsupported.
            return new String(bytes);
        }
    }
}

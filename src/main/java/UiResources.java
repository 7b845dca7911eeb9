import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The texts, fonts and images of the screens. Texts come from /lang/<language>.txt, one
 * "id=text" line per string id ("\n" in a text is a line break, {0} to {2} are parameters);
 * images from /images/<id>.png.
 */
public final class UiResources {
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font valueFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font fieldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font defaultFont = Font.getDefaultFont();
    public static final Font listFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Multi-tap letters of the keys 0-9, * and #.
    public static final char[][] keyLabels = {
        " 0".toCharArray(), ".,?!'\"1-()@/:_".toCharArray(), "abc2".toCharArray(), "def3".toCharArray(),
        "ghi4".toCharArray(), "jkl5".toCharArray(), "mno6".toCharArray(), "pqrs7".toCharArray(),
        "tuv8".toCharArray(), "wxyz9".toCharArray(), "*+#=&%".toCharArray(), "#".toCharArray()
    };

    // The languages that ship: name (string id), code, and the signal setting applied with it (-1: none).
    public static final short[] languageNames = {240, 248};
    public static final String[] languageCodes = {"en", "de"};
    public static final byte[] languageSignals = {-1, -1};

    // Settings choices: label string ids and their values.
    public static final short[] signInModeOptions = {241, 242, 243};
    public static final byte[] signInModeValues = {0, 1, 2};
    public static final short[] signalOptions = {244, 245, 246, 247};
    public static final byte[] signalValues = {1, 2, 3, 4};
    public static final short[] alertOptions = {242, 241};
    public static final byte[] alertValues = {0, 1};
    public static final short[] sortOptions = {241, 242};
    public static final byte[] sortValues = {0, 1};
    public static final short[] volumeOptions = {241, 244, 246};
    public static final byte[] volumeValues = {0, 1, 2};
    public static final byte[] dayCodes = {0, 1, 2};
    public static final byte[] monthCodes = {0, 1};

    // Rounded corners of a selected row, as ImageDrawer.fillGradient takes them.
    public static final int[] selectionStyle = {2, 1};
    public static final int messageBackground = 0xF0F0F0;

    // String ids of the status codes 0 to 6 (2, 3, 5 and 6 as the profile menu names them).
    private static final short[] statusTexts = {250, 250, 53, 54, 250, 56, 57};

    private static Hashtable strings = new Hashtable();
    private static String language;

    /**
     * Reads the texts of lang, or of the first language that ships when lang has none.
     */
    public final void load(String lang) {
        // Falls back to languageCodes[0] when lang has no file.
        InputStream in = getClass().getResourceAsStream("/lang/" + lang + ".txt");
        if (in == null) {
            lang = languageCodes[0];
            in = getClass().getResourceAsStream("/lang/" + lang + ".txt");
        }
        Hashtable table = new Hashtable();
        StringBuffer line = new StringBuffer();
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            do {
                c = reader.read();
                // Reaching -1 stores the last line even without a final line feed. '\r' is skipped
                // so that CRLF files read the same.
                if (c == '\n' || c == -1) {
                    int eq = indexOf(line, '=');
                    // Lines without '=' or starting with it are skipped. The key must be a decimal
                    // number and is trimmed, while the text keeps its spaces.
                    if (eq > 0) {
                        table.put(new Integer(Integer.parseInt(line.toString().substring(0, eq).trim())),
                                unescape(line.toString().substring(eq + 1)));
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (IOException e) {
            // A read error leaves the previous table and language in place.
            return;
        }
        // Both are replaced only after the whole file was read.
        strings = table;
        language = lang;
    }

    private static int indexOf(StringBuffer sb, char c) {
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }

    private static String unescape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only "\n" is an escape. Any other backslash is copied as is.
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The language loaded last.
     */
    public static String current() {
        return language;
    }

    /**
     * The text of id, null when the table has none.
     */
    public static String getString(short id) {
        return (String) strings.get(new Integer(id));
    }

    /**
     * The text of id with {0}, {1} and {2} replaced by a, b and c (a null one by nothing); null
     * when the table has no text for id.
     */
    public static String format(short id, String a, String b, String c) {
        String s = getString(id);
        if (s == null) {
            return null;
        }
        String[] params = {a, b, c};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Only {0}, {1} and {2} are replaced, and "{3}" stays literal. Example: "a {0}" with x
            // for a gives "a x".
            if (ch == '{' && i + 2 < s.length() && s.charAt(i + 2) == '}' && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '2') {
                String p = params[s.charAt(i + 1) - '0'];
                if (p != null) {
                    sb.append(p);
                }
                i += 2;
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * The string id of a contact status code; unknown codes give the first.
     */
    public static short statusTextId(short code) {
        // Codes outside 0 to 6 fall back to the first entry.
        return code >= 0 && code < statusTexts.length ? statusTexts[code] : statusTexts[0];
    }

    public static int getFontHeight(Font f) {
        return f.getHeight();
    }

    /**
     * The image of id, null when there is none.
     */
    public static Image getImage(short id) {
        try {
            return Image.createImage("/images/" + id + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    public static int textWidth(short id, Font f) {
        return f.stringWidth(getString(id));
    }

    public static void drawString(short id, Graphics g, int x, int y, int anchor) {
        g.drawString(getString(id), x, y, anchor);
    }

    /**
     * Draws the text of id, truncated to maxWidth.
     */
    public static void drawText(short id, Graphics g, int x, int y, int anchor, Font f, int maxWidth) {
        TextRenderer.drawText(getString(id), g, x, y, anchor, f, maxWidth);
    }

    public static void drawText(String s, Graphics g, int x, int y, int anchor) {
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws chars from up to (not including) to.
     */
    public static void drawChars(char[] chars, int from, int to, Graphics g, int x, int y, int anchor) {
        g.drawChars(chars, from, to - from, x, y, anchor);
    }

    /**
     * Wraps the text of id to width; each entry also carries id, for drawLine. Every caller
     * passes false for the last argument, which is not read.
     */
    public static int[] wrapText(short id, int width, Font f, boolean unused) {
        // The first line gets the same width as the others.
        int[] lines = TextRenderer.wrap(getString(id), width, width, f);
        for (int i = 0; i < lines.length; i++) {
            // Packs the id above the offset. Example: id 240 and offset 5 give 0x00F00005.
            lines[i] |= id << 16;
        }
        return lines;
    }

    /**
     * Draws line i of a text that wrapText wrapped.
     */
    public static void drawLine(Graphics g, int x, int y, int anchor, int[] lines, int i) {
        // >>> 16 and the short cast recover the id, negative ones included.
        TextRenderer.drawLine(getString((short) (lines[i] >>> 16)), g, x, y, anchor, lines, i);
    }
}

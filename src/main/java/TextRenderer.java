import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws, truncates and wraps plain strings. A wrapped text is an int[] holding the start offset
 * of each line in its low 16 bits (UiResources keeps the string id in the high 16 bits).
 */
public final class TextRenderer {
    // Changing either makes the timelines measure their rows again.
    public static int currentRenderer;
    public static int currentLayoutMode;
    // The date and month format codes chosen in the settings.
    public static byte dateFormat;
    public static byte monthFormat;

    private TextRenderer() {
    }

    /**
     * Draws s, cut and ended with ".." when it is wider than maxWidth.
     */
    public static void drawText(String s, Graphics g, int x, int y, int anchor, Font font, int maxWidth) {
        g.setFont(font);
        if (font.stringWidth(s) > maxWidth) {
            int n = s.length();
            int dots = font.stringWidth("..");
            // Drops characters until the prefix plus ".." fits. If nothing fits, n reaches 0 and
            // only ".." is drawn.
            while (n > 0 && font.substringWidth(s, 0, n) + dots > maxWidth) {
                n--;
            }
            s = s.substring(0, n) + "..";
        }
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws line i of s as wrap broke it.
     */
    public static void drawLine(String s, Graphics g, int x, int y, int anchor, int[] lines, int i) {
        // The mask drops the string id that wrapText puts in the high bits. Offsets must therefore
        // stay below 65536.
        int start = lines[i] & 0xFFFF;
        int end = lineEnd(s, lines, i);
        g.drawSubstring(s, start, end - start, x, y, anchor);
    }

    /**
     * Draws line i and the text after it on one line, truncated to maxWidth.
     */
    public static void drawLineTruncated(String s, Graphics g, int x, int y, int anchor, int[] lines, int i, Font font, int maxWidth) {
        // Covers line i through the end of the last line, as one string.
        drawText(s.substring(lines[i] & 0xFFFF, lineEnd(s, lines, lines.length - 1)), g, x, y, anchor, font, maxWidth);
    }

    private static int lineEnd(String s, int[] lines, int i) {
        int start = lines[i] & 0xFFFF;
        int end = i + 1 < lines.length ? lines[i + 1] & 0xFFFF : s.length();
        // Drops the spaces and line feed at the break, so they are neither drawn nor measured.
        while (end > start && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\n')) {
            end--;
        }
        return end;
    }

    /**
     * Breaks s at spaces and line feeds so that the first line fits firstWidth and the others
     * width; a word wider than a line is cut. Returns the start offset of each line.
     */
    public static int[] wrap(String s, int firstWidth, int width, Font font) {
        Vector starts = new Vector();
        int len = s.length();
        int start = 0;
        int w = firstWidth;
        while (true) {
            starts.addElement(new Integer(start));
            int lineWidth = 0;
            int lastSpace = -1;
            int i = start;
            while (i < len && s.charAt(i) != '\n') {
                char c = s.charAt(i);
                lineWidth += font.charWidth(c);
                if (c == ' ') {
                    lastSpace = i;
                } else if (lineWidth > w && i > start) {
                    break;
                }
                i++;
            }
            // An empty string gives one line at 0. A text ending in '\n' gives a last, empty line.
            if (i >= len) {
                break;
            }
            if (s.charAt(i) == '\n') {
                start = i + 1;
            } else if (lastSpace > start) {
                start = lastSpace + 1;
            } else {
                start = i;
            }
            w = width;
        }
        int[] lines = new int[starts.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = ((Integer) starts.elementAt(i)).intValue();
        }
        return lines;
    }

    /**
     * Shortens s to 12 characters at most, ending a cut one with "..".
     */
    public static String abbreviate(String s) {
        if (s == null || s.length() <= 12) {
            return s;
        }
        // Example: 10 characters plus ".." is exactly the 12-character limit.
        return s.substring(0, 10) + "..";
    }

    /**
     * Puts s on one line: line feeds, returns and tabs become spaces.
     */
    public static String normalize(String s) {
        if (s == null) {
            return null;
        }
        return s.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
    }

    /**
     * The date of time in format code: 0 d.m.yyyy, 1 m/d/yyyy, 2 yyyy-mm-dd.
     */
    public static String formatDay(long time, byte code) {
        // Uses the device's default time zone.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        int d = c.get(Calendar.DAY_OF_MONTH);
        // Calendar counts months from 0.
        int m = c.get(Calendar.MONTH) + 1;
        int y = c.get(Calendar.YEAR);
        if (code == 1) {
            return m + "/" + d + "/" + y;
        }
        if (code == 2) {
            return y + "-" + twoDigits(m) + "-" + twoDigits(d);
        }
        return d + "." + m + "." + y;
    }

    /**
     * The month of time in format code: 0 its number, 1 its short name.
     */
    public static String formatMonth(long time, byte code) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        int m = c.get(Calendar.MONTH);
        if (code == 1) {
            // Each name is 3 letters at offset m * 3. Example: m 2 gives offset 6.
            return "JanFebMarAprMayJunJulAugSepOctNovDec".substring(m * 3, m * 3 + 3);
        }
        return twoDigits(m + 1);
    }

    private static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    public static String format(int n) {
        return String.valueOf(n);
    }

    /**
     * A server result: its text followed by its code.
     */
    public static String compose(int code, String text) {
        // Example: code 3 with "text" gives "text (3)".
        return text + " (" + code + ")";
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.microedition.lcdui.Font;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;

public class TextRendererTest {
    // Font widths come from MicroEmulator's device; a device whose fonts are 6 px a character
    // stands in for it.
    @BeforeClass
    public static void fixedWidthFonts() {
        // Every character is 6 px wide. Every other font query gives 10.
        final FontManager fonts = (FontManager) Proxy.newProxyInstance(FontManager.class.getClassLoader(),
                new Class[] {FontManager.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        if (m.getName().equals("charWidth")) return new Integer(6);
                        if (m.getName().equals("stringWidth")) return new Integer(6 * ((String) a[1]).length());
                        // a[3] is taken as the character count.
                        if (m.getName().equals("charsWidth")) return new Integer(6 * ((Integer) a[3]).intValue());
                        return new Integer(10);
                    }
                });
        // The device answers only getFontManager; every other query gives null.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        return m.getName().equals("getFontManager") ? fonts : null;
                    }
                }));
    }

    @Test
    public void wrapBreaksLongLinesAtSpacesWithinTheWidth() {
        Font f = UiResources.font;
        String s = "one two three four";
        int[] lines = TextRenderer.wrap(s, 60, 60, f);
        // 60 px hold 10 characters: "one two " / "three four"
        assertArrayEquals(new int[] {0, 8}, lines);
        for (int i = 0; i < lines.length; i++) {
            int end = i + 1 < lines.length ? lines[i + 1] : s.length();
            // The trailing space of a line is not counted against the width, hence trim.
            assertTrue(f.stringWidth(s.substring(lines[i], end).trim()) <= 60);
        }
        assertArrayEquals(new int[] {0}, TextRenderer.wrap("short", 60, 60, f));
    }

    @Test
    public void wrapCutsAWordWiderThanALineAndBreaksAtLineFeeds() {
        // 30 px hold 5 characters. "abcdefg" is cut after "abcde", "fg" ends at the line feed
        // (index 7), and "hi" starts at 8.
        assertArrayEquals(new int[] {0, 5, 8}, TextRenderer.wrap("abcdefg\nhi", 30, 30, UiResources.font));
    }
}

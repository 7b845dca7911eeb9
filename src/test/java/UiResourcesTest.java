import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.BeforeClass;
import org.junit.Test;

public class UiResourcesTest {
    @BeforeClass
    public static void loadEnglish() {
        // UiResources keeps its strings in static state, so every test reads what was loaded last.
        new UiResources().load("en");
    }

    @Test
    public void formatFillsParametersAndGivesNullForAMissingId() {
        assertEquals("Bob added Ann, Joe.", UiResources.format((short) 138, "Bob", "Ann, Joe", null));
        assertEquals("Use at least 4 characters.", UiResources.format((short) 28, "4", null, null));
        assertNull(UiResources.format((short) 9999, "a", null, null));
        assertNull(UiResources.getString((short) 9999));
    }

    @Test
    public void anUnknownLanguageLoadsTheFirstThatShips() {
        new UiResources().load("xx-YY");
        assertEquals(UiResources.languageCodes[0], UiResources.current());
        assertEquals("Cancel", UiResources.getString((short) 9));
    }

    // Which arguments of a call name a string id (S) or an image id (I).
    private static final String[][] RULES = {
        {"getString format textOf getText drawText drawString textWidth drawStringWrapped drawHint wrapText wrapLines"
            + " setOptions setSubtitleId", "0S"},
        {"initWithTitleId", "0S 7S"},
        {"initWithHint initFull", "0S 2S"},
        {"setImageItem setItem setSpriteItem setResourceItem showDialog setMessage showMessage", "0S 1I"},
        {"setTextItem setTextItemFull showPrompt", "1I"},
        {"createItem createEntry create createOption", "1S"},
        {"getImage loadImage imageAt loadModeIcon getIcon setFlagOn setFlagOff setImageId", "0I"},
    };

    @Test
    public void everyIdTheSourcesNameShips() throws Exception {
        TreeSet<Integer> strings = new TreeSet<Integer>();
        TreeSet<Integer> images = new TreeSet<Integer>();
        // State 15's pages are picked by a switch.
        strings.add(233); strings.add(234); strings.add(237); strings.add(238);
        Pattern call = Pattern.compile("\\b([A-Za-z]+)\\s*\\(");
        Pattern empty = Pattern.compile("emptyTextId\\s*=\\s*(\\d+)");
        for (File f : new File("src/main/java").listFiles()) {
            String src = new String(Files.readAllBytes(f.toPath()), "UTF-8");
            Matcher m = call.matcher(src);
            while (m.find()) {
                // Declarations and if/while headers match the call pattern too. Their arguments
                // are rarely plain numbers, so they add little.
                List<String> args = args(src, m.end());
                String spec = spec(m.group(1), args);
                for (String s : spec.split(" ")) {
                    // An empty spec splits into one empty entry. Setting at to args.size() skips
                    // it, as it skips an index past the last argument.
                    int at = s.length() < 2 ? args.size() : Integer.parseInt(s.substring(0, s.length() - 1));
                    if (at < args.size()) {
                        Integer id = literal(args.get(at));
                        // Only literal numbers count, so ids passed through variables or arrays
                        // must be added by hand, as below.
                        if (id != null) (s.endsWith("S") ? strings : images).add(id);
                    }
                }
            }
            Matcher e = empty.matcher(src);
            while (e.find()) strings.add(Integer.valueOf(e.group(1)));
        }
        for (short[] a : new short[][] {UiResources.languageNames, UiResources.signInModeOptions, UiResources.signalOptions,
                UiResources.alertOptions, UiResources.sortOptions, UiResources.volumeOptions}) {
            for (short id : a) strings.add((int) id);
        }
        // The status texts for codes 0 to 6.
        for (short code = 0; code < 7; code++) strings.add((int) UiResources.statusTextId(code));
        // A lower bound, so a scan that finds almost nothing fails here instead of passing with
        // nothing checked.
        assertTrue(strings.size() > 200 && images.size() > 30);
        // Every language must carry every string. Images are checked once, since they do not
        // depend on the language.
        for (String language : UiResources.languageCodes) {
            new UiResources().load(language);
            for (int id : strings) assertNotNull(language + " string " + id, UiResources.getString((short) id));
        }
        // English is reloaded so that tests run after this one see it.
        new UiResources().load("en");
        for (int id : images) assertNotNull("image " + id, getClass().getResource("/images/" + id + ".png"));
    }

    private static String spec(String name, List<String> args) {
        if (name.equals("configure")) {
            boolean shortFirst = args.size() > 0 && args.get(0).replace(" ", "").startsWith("(short)");
            switch (args.size()) {
                // The overloads of configure are told apart by argument count and by the casts
                // written in the call.
                case 4: return !shortFirst ? "0S 1I 2I" : args.get(3).contains("(byte)") ? "0I 1S 2S" : "0S";
                case 3: return args.get(1).contains("(short)") ? "1S" : "0S";
                case 12: return "0S 3S 11S";
                case 8: return "0S 1I";
                default: return "";
            }
        }
        for (String[] r : RULES) {
            // Padding with spaces matches whole names only, so "get" never matches "getString".
            if ((" " + r[0] + " ").contains(" " + name + " ")) {
                // showMessage takes (text, image) only in its two-argument form.
                return name.equals("showMessage") && args.size() != 2 ? "" : r[1];
            }
        }
        return "";
    }

    private static Integer literal(String arg) {
        // Accepts "12", "0x1F", "(short) 12" and "(int)0x1F"; Integer.decode reads the hex form.
        Matcher m = Pattern.compile("^\\s*(?:\\((?:short|int)\\)\\s*)?(0x[0-9a-fA-F]+|\\d+)\\s*$").matcher(arg);
        return m.find() ? Integer.decode(m.group(1)) : null;
    }

    // The top-level arguments of the call whose "(" ends just before i.
    private static List<String> args(String src, int i) {
        List<String> out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        for (int depth = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            // A ")" at depth 0 closes the call. Nested parentheses stay inside the argument.
            if (c == ')' && depth == 0) break;
            if (c == '(') depth++;
            if (c == ')') depth--;
            if (c == ',' && depth == 0) {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        // The last argument is always added, so "f()" gives one empty argument.
        out.add(cur.toString());
        return out;
    }
}

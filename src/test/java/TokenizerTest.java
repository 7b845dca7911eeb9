import static org.junit.Assert.*;

import org.junit.Test;

public class TokenizerTest {

    @Test
    public void skipsRunsOfDelimitersAndEndsWithNull() {
        Tokenizer tokens = new Tokenizer(" ", " ann  bob ");
        assertEquals("ann", tokens.nextToken());
        assertTrue(tokens.hasMoreTokens());
        assertEquals("bob", tokens.nextToken());
        assertFalse(tokens.hasMoreTokens());
        // After the last token nextToken gives null, where java.util.StringTokenizer throws.
        assertNull(tokens.nextToken());
    }
}

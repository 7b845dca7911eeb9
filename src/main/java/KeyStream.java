/**
 * RC4 key stream. An empty key throws ArithmeticException.
 */
public final class KeyStream {

    private final byte[] state = new byte[256];

    /**
     * x and y start at 0 and wrap at 256.
     */
    private int x;

    private int y;

    public KeyStream(byte[] key) {
        for (int i = 0; i < 256; i++) {
            state[i] = (byte)i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // Bytes are signed here, but masking to 0..255 keeps every sum equal to the unsigned
            // one mod 256.
            j = (j + state[i] + key[i % key.length]) & 0xff;
            byte t = state[i];
            state[i] = state[j];
            state[j] = t;
        }
    }

    public final int next() {
        x = (x + 1) & 0xff;
        y = (y + state[x]) & 0xff;
        byte t = state[x];
        state[x] = state[y];
        state[y] = t;
        // The output is masked to 0..255, so callers get the unsigned byte.
        return state[(state[x] + state[y]) & 0xff] & 0xff;
    }
}

/**
 * The session key that the type 22 step unwraps.
 */
public final class KeyMaterial {

    /**
     * The array is kept as passed, not copied, so changes made by the caller show here.
     */
    public final byte[] key;

    public KeyMaterial(byte[] key) {
        this.key = key;
    }
}

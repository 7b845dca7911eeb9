import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * SHA-1, 20 bytes of output.
 */
public final class MessageHasher extends SHA1Digest {
}

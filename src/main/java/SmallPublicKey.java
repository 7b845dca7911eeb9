import java.math.BigInteger;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * The server's RSA public key (modulus and exponent as unsigned big-endian bytes). unwrap opens
 * the PKCS#1 block that the server made with its private key.
 */
public final class SmallPublicKey {

    private final PKCS1Encoding cipher = new PKCS1Encoding(new RSAEngine());

    /** The unwrapped session key, once the type 22 step has it. */
    public KeyMaterial keyMaterial;

    public SmallPublicKey(int bits, byte[] modulus, byte[] exponent) {
        // The signum 1 reads the bytes as unsigned, so a high first bit does not make a negative
        // number. Decrypting with the public key opens blocks made with the private key, and the
        // PKCS#1 padding is checked.
        cipher.init(false, new RSAKeyParameters(false, new BigInteger(1, modulus),
                new BigInteger(1, exponent)));
    }

    /** Returns null when the data is not a well-formed block for the connection's key. */
    public static byte[] unwrap(byte[] data, RelayConnection connection) {
        try {
            // Uses the key held by the connection. A bad padding, and any other failure in the
            // engine, gives null rather than an exception.
            return connection.smallPublicKey.cipher.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}

package cl.pelnorex.web;

import java.security.SecureRandom;

/**
 * Holds random Base64-encoded opaque and secret tokens, generated once when
 * the class is initialized.
 */
public final class RandomTokens {

    /**
     * A securely generated opaque token represented in Base64 format. Sent as
     * the opaque value of Digest challenges.
     */
    private static final String opaque;

    static {
        final SecureRandom random = new SecureRandom();

        // Both tokens use 14 random bytes, and the buffer is refilled between them, so the two
        // values are independent.
        final byte[] buffer = new byte[14];
        random.nextBytes(buffer);
        // secret is declared below, but a static final field may be assigned in an earlier static
        // block.
        secret = Base64Codec.encode(buffer);

        random.nextBytes(buffer);
        opaque = Base64Codec.encode(buffer);
    }

    /**
     * A securely generated secret token represented in Base64 format. Used for
     * nonce generation.
     */
    private static final String secret;

    /**
     * Returns the generated opaque token. This is a Base64-encoded, securely
     * random string.
     *
     * @return The opaque token as a Base64 string.
     */
    public static String getOpaque() {
        return opaque;
    }

    /**
     * Returns the generated secret token. This is a Base64-encoded, securely
     * random string used for nonce generation.
     *
     * @return The secret key as a Base64 string.
     */
    public static String getSecret() {
        return secret;
    }
}

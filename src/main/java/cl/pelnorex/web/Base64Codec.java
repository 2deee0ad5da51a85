package cl.pelnorex.web;

import java.util.Base64;

/**
 * Provides Base64 encoding and decoding on {@link java.util.Base64}.
 *
 * Values such as digests, nonces and encrypted passwords use the standard
 * alphabet with padding; the token of a DesktopToken Authorization header
 * uses the URL-safe alphabet, with optional padding.
 */
public final class Base64Codec {

    /**
     * Only static methods are offered.
     */
    private Base64Codec() {}

    /**
     * Encodes bytes in the standard Base64 alphabet with padding.
     *
     * @param bytes the bytes to encode
     * @return the Base64 text
     */
    public static String encode(final byte[] bytes) {
        // Padding is always added: 8 bytes give 12 characters ending in one "=", and 16 bytes give
        // 24 characters ending in "==".
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Decodes text in the standard Base64 alphabet.
     *
     * @param text the Base64 text
     * @return the decoded bytes
     * @throws IllegalArgumentException if the text is not valid Base64
     */
    public static byte[] decode(final String text) {
        // Accepts only '+' and '/'. A URL-safe '-' or '_' makes this throw
        // IllegalArgumentException.
        return Base64.getDecoder().decode(text);
    }

    /**
     * Decodes the token of a DesktopToken Authorization header, in the
     * URL-safe Base64 alphabet with optional padding.
     *
     * @param token the encoded token
     * @return the decoded bytes
     * @throws IllegalArgumentException if the token is not valid URL-safe Base64
     */
    public static byte[] decodeToken(final String token) {
        // Accepts '-' and '_' with or without trailing "=". A '+' or '/' makes this throw
        // IllegalArgumentException.
        return Base64.getUrlDecoder().decode(token);
    }
}

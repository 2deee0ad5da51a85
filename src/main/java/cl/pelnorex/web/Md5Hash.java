package cl.pelnorex.web;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Provides thread-safe access to MD5 message digests using a shared pool
 * of reusable {@link java.security.MessageDigest} instances.
 *
 * By reusing {@code MessageDigest} objects, it reduces the overhead of object
 * creation while ensuring thread safety through a lock-free
 * {@link java.util.concurrent.ConcurrentLinkedQueue}.
 *
 * Usage:
 * <pre>{@code
 * byte[] hash = Md5Hash.md5("example");
 * }</pre>
 */
public final class Md5Hash {

    /**
     * Only the static md5 and toHex entry points reach the shared instance, so all callers draw
     * from one digest pool.
     */
    private Md5Hash() {}

    /**
     * Thread-safe pool of MessageDigest instances configured for MD5.
     */
    private final ConcurrentLinkedQueue<MessageDigest> digestPool = new ConcurrentLinkedQueue<>();

    /**
     * Acquires a MessageDigest instance from the internal pool.
     * If none available, creates a new one.
     *
     * @return a MessageDigest instance for MD5
     */
    private MessageDigest acquireDigest() {
        // The pool never shrinks; it holds at most as many digests as were in use at the same
        // moment.
        MessageDigest digest = digestPool.poll();
        if (digest == null) {
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (Throwable t) {
                throw new InternalError("MD5 digest is not available");
            }
        }
        return digest;
    }

    /**
     * Computes the MD5 hash of the given byte array.
     * Uses a reused MessageDigest from the internal pool.
     *
     * @param bytes the input byte array (must not be null)
     * @return the MD5 hash as a byte array
     * @throws NullPointerException if the input is null
     */
    private byte[] computeDigest(final byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        }
        final MessageDigest md = acquireDigest();
        try {
            // Reset clears any state left by a caller whose hashing failed partway, before this
            // digest is reused.
            md.reset();
            return md.digest(bytes);
        } finally {
            // The digest goes back to the pool even when hashing throws, so a failure does not
            // shrink the pool.
            digestPool.add(md); // return digest to pool
        }
    }

    private static final Md5Hash instance = new Md5Hash();

    /**
     * Computes the MD5 hash of the given string using UTF-8 charset.
     *
     * @param text the input string (must not be null)
     * @return the MD5 hash as a byte array
     * @throws NullPointerException if the input string is null
     */
    public static byte[] md5(final String text) {
        if (text == null) {
            throw new NullPointerException("text is null");
        }
        return instance.computeDigest(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Hexadecimal digits used for encoding.
     */
    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    /**
     * Computes the MD5 hash of the given string and returns the result
     * as a lowercase hexadecimal string representation.
     *
     * @param text the input to hash (must not be null)
     * @return the MD5 hash encoded as a hexadecimal string
     */
    static String toHex(String text) {
        final byte[] hash = md5(text);
        if (hash == null) {
            throw new NullPointerException("bytes is null");
        }
        final int length = hash.length;
        // Each byte becomes two hex characters, so a 16-byte MD5 hash gives 32 characters.
        final char[] result = new char[length << 1];
        int cursor = 0;
        for (int i = 0; i < length; i++) {
            // Masking with 0xFF turns the signed byte into 0 to 255; for example byte -1 gives
            // 255, written as "ff".
            final int value = hash[i] & 0xFF;
            result[cursor++] = hexDigits[value >>> 4];
            result[cursor++] = hexDigits[value & 0x0F];
        }
        return new String(result);
    }
}

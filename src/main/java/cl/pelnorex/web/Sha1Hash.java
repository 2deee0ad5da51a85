package cl.pelnorex.web;

import java.security.MessageDigest;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Provides thread-safe access to SHA-1 message digests using a shared pool
 * of reusable {@link java.security.MessageDigest} instances.
 *
 * This utility avoids the overhead of repeated instantiation of
 * {@code MessageDigest} objects. A {@link java.util.concurrent.ConcurrentLinkedQueue}
 * is used for thread-safe reuse.
 *
 * Usage:
 * <pre>{@code
 * byte[] data = "example".getBytes(StandardCharsets.UTF_8);
 * byte[] hash = Sha1Hash.sha1(data);
 * }</pre>
 *
 * It does not expose raw {@code MessageDigest} instances.
 */
final class Sha1Hash {

    /**
     * Only the static sha1 method reaches the shared instance, so all callers draw from one digest
     * pool.
     */
    private Sha1Hash() {}

    /**
     * Thread-safe pool of MessageDigest instances configured for SHA-1.
     * Helps avoid repeated instantiation and improves hashing performance.
     */
    private final ConcurrentLinkedQueue<MessageDigest> digestPool = new ConcurrentLinkedQueue<>();

    /**
     * Acquires a MessageDigest instance from the internal pool.
     * If none available, creates a new one.
     *
     * @return a MessageDigest instance for SHA-1
     */
    private MessageDigest acquireDigest() {
        // The pool never shrinks; it holds at most as many digests as were in use at the same
        // moment.
        MessageDigest digest = digestPool.poll();
        if (digest == null) {
            try {
                digest = MessageDigest.getInstance("SHA-1");
            } catch (Throwable t) {
                throw new InternalError("SHA-1 digest is not available");
            }
        }
        return digest;
    }

     /**
     * Computes the SHA-1 hash of the given byte array.
     * Uses a reused MessageDigest from the internal pool.
     *
     * @param bytes the input byte array
     * @return the SHA-1 hash as a byte array
     */
    private byte[] hash(final byte[] bytes) {
        final MessageDigest digest = acquireDigest();
        try {
            // Reset clears any state left by an earlier use, so one hash cannot leak into the
            // next.
            digest.reset();
            digest.update(bytes);
            return digest.digest();
        } finally {
            // The digest goes back to the pool even when hashing throws, so a failure does not
            // shrink the pool.
            digestPool.add(digest); // return digest to pool
        }
    }

    private static final Sha1Hash instance = new Sha1Hash();

    /**
     * Computes the SHA-1 hash of the given byte array and returns the result.
     *
     * @param bytes the input byte array to hash (must not be null)
     * @return the SHA-1 hash
     */
    static byte[] sha1(final byte[] bytes) {
        // A null is checked here, before a digest is taken from the pool.
        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        }
        return instance.hash(bytes);
    }
}

package cl.pelnorex.web;

import java.security.MessageDigest;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Provides thread-safe access to SHA-256 message digests using a pool of
 * reusable {@link java.security.MessageDigest} instances.
 * 
 * It uses a {@link java.util.concurrent.ConcurrentLinkedQueue} to maintain a
 * lock-free pool of {@code MessageDigest} objects, reducing the overhead of
 * repeated digest creation.
 * 
 * Usage:
 * <pre>{@code
 * byte[] data = "example".getBytes(StandardCharsets.UTF_8);
 * byte[] hash = Sha256Hash.sha256(data);
 * }</pre>
 * 
 * This class avoids exposing raw digest instances and is safe for use in
 * multithreaded scenarios.
 */
final class Sha256Hash {

    /**
     * Only the static sha256 method reaches the shared instance, so all callers draw from one
     * digest pool.
     */
    private Sha256Hash() {}

    /**
     * A pool of reusable MessageDigest instances.
     * Helps avoid repeated instantiation and improves hashing performance.
     */
    private final ConcurrentLinkedQueue<MessageDigest> digestPool = new ConcurrentLinkedQueue<>();

    /**
     * Acquires a MessageDigest instance from the pool, or creates a new one if
     * none are available.
     *
     * @return a MessageDigest instance for generating SHA-256 hashes
     */
    private MessageDigest acquireDigest() {
        // The pool never shrinks; it holds at most as many digests as were in use at the same
        // moment.
        MessageDigest digest = digestPool.poll();
        if (digest == null) {
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (Throwable t) {
                throw new InternalError("SHA-256 digest is not available");
            }
        }
        return digest;
    }

    /**
     * Generates a SHA-256 hash from the given byte array using a pooled
     * MessageDigest instance.
     *
     * @param bytes the byte array to hash
     * @return the SHA-256 hash of the input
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

    private static final Sha256Hash instance = new Sha256Hash();

    /**
     * Computes a SHA-256 hash for the given byte array.
     *
     * @param bytes the input data to hash
     * @return the computed SHA-256 hash
     * @throws NullPointerException if {@code bytes} is null
     */
    static byte[] sha256(final byte[] bytes) {
        // A null is checked here, before a digest is taken from the pool.
        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        }
        return instance.hash(bytes);
    }
}

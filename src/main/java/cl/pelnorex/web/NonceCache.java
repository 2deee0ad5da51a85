package cl.pelnorex.web;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * NonceCache is a bounded cache of issued Digest nonces, keyed by nonce, each
 * with its nonce counter window. It evicts the oldest entries when the maximum
 * size is exceeded.
 */
final class NonceCache extends LinkedHashMap<String, NonceWindow> {

    private NonceCache() {
        // The capacity is sized so maxCacheSize+1 entries fit under the 0.75 load factor without a
        // rehash. The false argument keeps insertion order, so the eldest entry is the oldest
        // issued nonce.
        super((int) ((SecurityConfig.maxCacheSize + 5) / .75F), 0.75F);
    }
    /**
     * Timestamp used to suppress repetitive warning logs.
     */
    private long nextWarningAt = 0;

    /**
     * Determines whether the eldest entry should be removed when the map
     * exceeds its capacity. Logs a warning if the removed entry is still
     * within its valid time window and no warning was logged recently.
     *
     * @param eldest The eldest entry in the map.
     * @return true if the entry should be removed, false otherwise.
     */
    @Override
    protected final boolean removeEldestEntry(final Map.Entry<String, NonceWindow> eldest) {
        // Called after each insert, so the size can go over the limit by at most one before
        // eviction.
        if (size() <= SecurityConfig.maxCacheSize) {
            return false;
        }
        final long now = System.currentTimeMillis();
        // Warnings are rate-limited to one per logSuppressTimeMs; evictions still happen every
        // time.
        if (nextWarningAt < now) {
            final NonceWindow entry = eldest.getValue();
            if (now - entry.timestamp < SecurityConfig.maxNonceAgeMs) {
                SecurityConfig.log.warning("Removing nonce that is still valid");
                nextWarningAt = now + SecurityConfig.logSuppressTimeMs;
            }
        }
        return true;
    }

    /**
     * A global synchronized cache of issued nonces.
     */
    private static final Map<String, NonceWindow> cache = Collections.synchronizedMap(new NonceCache());

    /**
     * Returns the global synchronized nonce cache.
     *
     * @return The nonce cache map.
     */
    static Map<String, NonceWindow> getCache() {
        return cache;
    }
}

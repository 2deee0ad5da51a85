package cl.pelnorex.web;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * NonceReplayGuard is a lightweight in-memory cache that stores used nonces to
 * detect and prevent replay attacks. It enforces an upper bound on the number
 * of entries and evicts the oldest ones when space is needed. When valid
 * (non-expired) entries are removed, a warning is logged at configured
 * intervals.
 *
 * This implementation extends {@link LinkedHashMap} to keep insertion order
 * for eviction; nonces are stored through a synchronized method.
 */
public final class NonceReplayGuard extends LinkedHashMap<ByteArrayKey, Long> {

    /**
     * Minimum interval in milliseconds between 2 log entries. Used to suppress
     * repeated warnings related to eviction of valid nonces.
     */
    private final long logIntervalMillis;
    /**
     * Validity duration of each nonce in milliseconds. After this period, nonce
     * is considered expired.
     */
    private final long validityMillis;
    /**
     * Maximum number of entries allowed in the map. When exceeded, the eldest
     * entry is evicted.
     */
    private final int maxSize;
    /**
     * Tracks how many valid nonces were forcibly evicted since the last log
     * entry.
     */
    private int droppedCount;
    /**
     * Timestamp in milliseconds after which the next log entry is allowed. Used
     * to rate-limit warnings.
     */
    private long nextLogAt;

    private NonceReplayGuard(final int maxSize, final long validityMillis, final long logIntervalMillis) {
        // The capacity is sized so maxSize+1 entries fit under the 0.75 load factor without a
        // rehash. Insertion order makes the eldest entry the first nonce stored.
        super((int) ((maxSize + 5) / .75F), 0.75F);
        this.maxSize = maxSize;
        this.validityMillis = validityMillis;
        this.logIntervalMillis = logIntervalMillis;
        this.droppedCount = 0;
        this.nextLogAt = 0;
    }

    /**
     * Determines whether the eldest entry should be evicted when the map
     * exceeds its maximum size. It also logs a warning periodically if valid
     * nonces are being evicted.
     */
    @Override
    protected final boolean removeEldestEntry(final Map.Entry<ByteArrayKey, Long> eldest) {
        if (size() <= this.maxSize) {
            return false;
        }
        final long now = System.currentTimeMillis();
        // Only entries still inside their validity window are counted as dropped; expired ones are
        // evicted silently.
        if (now - eldest.getValue() < this.validityMillis) {
            ++droppedCount;
            // The count builds up across suppressed intervals and is reported as a total when the
            // next log is allowed.
            if (nextLogAt <= now) {
                SecurityConfig.log.warning("Removed " + droppedCount + " valid nonces");
                this.nextLogAt = now + this.logIntervalMillis;
                this.droppedCount = 0;
            }
        }
        return true;
    }

    /**
     * Attempts to store a nonce in the replay map.
     *
     * @param nonce The nonce to store.
     * @return false if the nonce was newly added, true if it was already
     * present (its original timestamp is kept).
     */
    private synchronized boolean storeNonce(final byte[] nonce) {
        final ByteArrayKey nonceKey = new ByteArrayKey(nonce);
        final Long current;
        // The first put can itself evict the eldest entry. If the key was already there, it
        // overwrites the stored time with the current one.
        if ((current = this.put(nonceKey, System.currentTimeMillis())) == null) {
            return false;
        }
        // Restore the original timestamp; re-putting a key keeps its position
        this.put(nonceKey, current);
        return true;
    }

    private static final NonceReplayGuard instance = new NonceReplayGuard(SecurityConfig.maxCacheSize, SecurityConfig.maxNonceAgeMs, SecurityConfig.logSuppressTimeMs);

    /**
     * Determines whether the given nonce has already been used (replay
     * attack).
     *
     * @param nonce The nonce to check.
     * @return true if the nonce is a replay or the nonce was already seen,
     * false if it is new.
     */
    public static boolean isReplay(final byte[] nonce) {
        // Every call records the nonce, so a first check counts as use, and checking twice reports
        // a replay.
        return instance.storeNonce(nonce);
    }
}

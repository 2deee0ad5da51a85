package cl.pelnorex.web;

public final class NonceWindow {

    /**
     * A sliding bitmap window to track nonce counters within a fixed offset
     * range. Used to detect replayed or duplicate nonce counters.
     */
    private final boolean[] seen;
    /**
     * The timestamp when this window was created. Used for expiration checks.
     */
    final long timestamp;
    /**
     * Offset of the accepted counter range below the head (half the bitmap
     * length).
     */
    private final int offset;
    /**
     * The head of the current nonce counter window.
     */
    private int head;

    /**
     * Constructs a new NonceWindow with a specified size and creation
     * timestamp.
     *
     * @param timestamp The timestamp when this window was created.
     * @param windowSize The size of the bitmap window to track nonce counters.
     */
    NonceWindow(final long timestamp, final int windowSize) {
        // The bitmap has windowSize slots, and the offset is half of it; for example size 64
        // accepts counters from head-31 to head+32.
        this.seen = new boolean[windowSize];
        this.offset = windowSize / 2;
        this.timestamp = timestamp;
        this.head = 0;
    }

    /**
     * Validates whether a given nonce counter is acceptable within the current
     * window. Tracks seen counters to prevent replay attacks and ensures the
     * window progresses monotonically.
     *
     * @param nc The nonce counter value to check.
     * @return true if the nonce is valid and hasn't been seen yet; false
     * otherwise.
     */
    public final synchronized boolean accept(final long nc) {
        int min = head - offset;                     // Oldest acceptable counter
        // Counters must be above head-offset and no more than seen.length past that point.
        if (nc <= min) {                             // Too old
            return false;
        } else if (nc > min + seen.length) {         // Too far in future
            return false;
        }
        // Maps an in-range counter to its slot; counters that differ by seen.length share a slot,
        // which the range check keeps apart.
        int index = (int) ((nc + offset) % seen.length);
        if (seen[index]) {                           // Duplicate
            return false;
        }
        seen[index] = true;   // Mark current
        // Clears the slot that falls out of range as head advances, so it can be reused by a
        // future counter.
        seen[(head + 1) % seen.length] = false; // Clear slot of the counter leaving the range
        ++head;
        return true;
    }
}

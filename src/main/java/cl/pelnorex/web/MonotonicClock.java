package cl.pelnorex.web;

/**
 * A thread-safe clock that generates strictly increasing timestamps (in
 * milliseconds). It is used to prevent timestamp collisions in nonce
 * generation.
 */
final class MonotonicClock {

    /**
     * The last time generated (in milliseconds). Ensures strict monotonicity.
     * Static to maintain a shared state across all calls.
     */
    private static long lastTime = 0L;

    /**
     * Returns the next timestamp in milliseconds, ensuring strict monotonic
     * behavior by incrementing if the system time does not advance.
     *
     * This method is thread-safe and ensures that new timestamps are always
     * unique and greater than previously returned values.
     *
     * @return The next unique and strictly increasing timestamp.
     */
    static synchronized long nextTimestamp() {
        final long now = System.currentTimeMillis();
        if (now > lastTime) {
            lastTime = now;
        } else {
            // When the clock stands still or moves backward, incrementing keeps results strictly
            // increasing, at the cost of running ahead of real time.
            lastTime++;
        }
        return lastTime;
    }
}

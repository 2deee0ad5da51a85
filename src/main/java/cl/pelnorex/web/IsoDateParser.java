package cl.pelnorex.web;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Provides thread-safe parsing of ISO 8601-formatted date strings using a
 * shared pool of {@link java.text.SimpleDateFormat} instances.
 *
 * This utility class wraps reusable {@code SimpleDateFormat} instances
 * for parsing date strings in the format {@code "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"}.
 * A {@link java.util.concurrent.ConcurrentLinkedQueue} is used to minimize
 * contention and ensure safe concurrent access to {@code SimpleDateFormat}.
 *
 * Usage:
 * <pre>{@code
 * Date date = IsoDateParser.parseDate(created);
 * }</pre>
 *
 * Note: {@code SimpleDateFormat} is not thread-safe by itself, so each
 * instance is used by one thread at a time through the pool.
 */
final class IsoDateParser {

    /**
     * Only parseDate reaches the shared instance, so all callers draw from one formatter pool.
     */
    private IsoDateParser() {}

    /**
     * Pool of reusable SimpleDateFormat instances to reduce instantiation
     * overhead and improve performance in multithreaded contexts.
     */
    private final ConcurrentLinkedQueue<SimpleDateFormat> formatPool = new ConcurrentLinkedQueue<>();

    /**
     * Parses a date string in the format {@code "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"}
     * using a SimpleDateFormat retrieved from the pool.
     *
     * @param dateString the date string to parse
     * @return the parsed date
     * @throws ParseException if parsing fails due to incorrect format
     */
    private Date parse(final String dateString) throws ParseException {
        // Each formatter is held by one thread between poll and add, and SimpleDateFormat needs
        // that because it is not thread-safe.
        SimpleDateFormat formatter = formatPool.poll();
        if (formatter == null) {
            formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        }
        try {
            // Parsing is lenient by default and parse may ignore trailing text after a valid date.
            return formatter.parse(dateString);
        } finally {
            // Return instance to pool after use
            formatPool.add(formatter);
        }
    }

    private static final IsoDateParser instance = new IsoDateParser();

    /**
     * Parses a date string in ISO 8601 format using a reusable
     * SimpleDateFormat instance from the pool.
     *
     * @param dateString the ISO 8601-formatted date string
     * @return the parsed {@link Date} object
     * @throws ParseException if parsing fails
     * @throws NullPointerException if the input string is null or empty
     */
    static Date parseDate(final String dateString) throws ParseException {
        if (dateString == null || dateString.isEmpty()) {
            // An empty string is rejected here with NullPointerException, not ParseException, so
            // callers must handle both.
            throw new NullPointerException("created is null or empty");
        }
        return instance.parse(dateString);
    }
}

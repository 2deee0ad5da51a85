package cl.pelnorex.web;

/**
 * Checked exception; the no-argument constructor is package-private, so code outside this package
 * must give a message.
 */
public final class DigestAuthException extends Exception {

    /**
     * Creates a new instance of <code>DigestAuthException</code> without
     * detail message.
     */
    DigestAuthException() {
    }

    /**
     * Constructs an instance of <code>DigestAuthException</code> with the
     * specified detail message.
     *
     * @param message the detail message.
     */
    public DigestAuthException(final String message) {
        super(message);
    }
}

package cl.pelnorex.web;

/**
 * Checked exception for token handling; the no-argument constructor is package-private, so code
 * outside this package must give a message.
 */
public final class AuthTokenException  extends Exception {

    /**
     * Creates a new instance of <code>AuthTokenException</code> without detail
     * message.
     */
    AuthTokenException() {
    }

    /**
     * Constructs an instance of <code>AuthTokenException</code> with the
     * specified detail message.
     *
     * @param msg the detail message.
     */
    public AuthTokenException(final String msg) {
        super(msg);
    }
}

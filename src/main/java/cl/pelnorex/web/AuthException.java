package cl.pelnorex.web;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Authentication failure carrying the HTTP status code to return to the client.
 */
@SuppressWarnings("serial")
public final class AuthException extends Exception {

  /**
   * Public and final so a caller can send it directly as the response status. The (message, cause)
   * constructor always sets 400.
   */
  public final int httpStatus;

  /**
   * Constructor with HTTP status code
   *
   * @param httpStatus HTTP status code to return to client
   * @param message error message
   */
  public AuthException(int httpStatus, String message) {
    super(message);
    this.httpStatus = httpStatus;
  }

  /**
   * Constructor with default HTTP status code 400 (bad request)
   *
   * @param message error message
   * @param cause original error
   */
  public AuthException(String message, Throwable cause) {
    super(message, cause);
    this.httpStatus = HttpServletResponse.SC_BAD_REQUEST;
  }
}

package cl.pelnorex.web;

/**
 * Values of an authorization token that this package uses to authenticate the user.
 */
public abstract class AuthToken {

  // package-private: only classes in this package may extend
  AuthToken() {
    // NOP
  }

  /**
   * Returns the creation time, terminal, user and profile, for log messages.
   *
   * @return summary of the token
   */
  public abstract String getSummary();

  /**
   * Returns the nonce that makes this token unique.
   *
   * @return nonce bytes
   */
  public abstract byte[] getNonce();

  /**
   * Returns the creation time.
   *
   * @return creation time in ISO 8601 format
   */
  public abstract String getCreated();

  /**
   * Returns the semicolon-separated payload.
   *
   * @return payload
   */
  abstract String getPayload();

  /**
   * Returns the terminal name.
   *
   * @return terminal name
   */
  public abstract String getTermName();

  /**
   * Returns the user code.
   *
   * @return user code
   */
  public abstract String getUserCode();

  /**
   * Returns the profile number.
   *
   * @return profile number
   */
  public abstract int getProfCode();

  /**
   * Returns the BASE64 encoded encrypted password.
   *
   * @return BASE64 encoded encrypted password
   */
  public abstract String getEncryptedPassword();

  /**
   * Returns the raw bytes of the signature.
   *
   * @return raw byte array of signature
   */
  public abstract byte[] getSignature();

  /**
   * Parses an integer from a string, without throwing exceptions
   *
   * @param value string with an integer
   * @return integer, or -1 if parsing fails for whatever reason
   */
  static final int parseIntSafe(String value) {
    // Any failure yields -1 instead of an exception. This covers null (NumberFormatException),
    // non-digits, and out-of-range text such as "2147483648".
    try {
      return Integer.parseInt(value);
    } catch (Throwable t) {
      // Callers cannot tell a malformed value from a literal "-1", so -1 must not be a valid code
      // wherever this is used.
      return -1;
    }
  }
}

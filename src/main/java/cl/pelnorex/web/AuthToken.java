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
   * Returns the user`s name.
   *
   * @return name of user
   */
  public abstract String getUserName();

  /**
   * Returns the encryption key for this session.
   *
   * @return encryption key
   */
  public abstract byte[] getKey();

  /**
   * Returns the cryptographic nonce.
   *
   * @return cryptographic nonce
   */
  public abstract String getNonce();

  /**
   * Returns the domain.
   *
   * @return domain
   */
  abstract String getDomain();

  /**
   * Returns the secret response.
   *
   * @return secret response code
   */
  public abstract String getSecret();

  /**
   * Returns the user.
   *
   * @return user
   */
  public abstract String getUser();

  /**
   * Returns the sequence number.
   *
   * @return sequence number
   */
  public abstract int getSequence();

  /**
   * Returns the BASE64 encoded encrypted token.
   *
   * @return BASE64 encoded encrypted token
   */
  public abstract String getEncryptedToken();

  /**
   * Returns the raw bytes of the IV.
   *
   * @return raw byte array of IV
   */
  public abstract byte[] getIv();

  /**
   * Parses an integer from a string, without throwing exceptions
   *
   * @param value string with an integer
   * @return integer, or -1 if parsing fails for whatever reason
   */
  static final int parseIntSafe(String value) {
    try {
      return Integer.parseInt(value);
    } catch (Throwable t) {
      return -1;
    }
  }
}

package cl.pelnorex.web;

import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.sql.DataSource;

/**
 * Helper methods for authentication.
 */
public abstract class AuthSupport {

  private DataSource dataSource = null;

  /**
   * Returns a password word from the database.
   *
   * @param userCode user code
   * @param profCode profile number
   * @param termName terminal name
   * @return the found word, or null
   */
  protected final String getWord(String userCode, int profCode, String termName)
      throws NamingException, SQLException {
    try (Connection con = getDataSource().getConnection(); //
        CallableStatement stmt = con.prepareCall("{call securityfx$word_get(?,?,?,?)}")) {
      stmt.setString(1, userCode);
      stmt.setInt(2, profCode);
      stmt.setString(3, termName);
      stmt.registerOutParameter(4, java.sql.Types.VARCHAR);
      stmt.execute();
      String word = stmt.getString(4);
      return ((word != null) ? word.trim() : null);
    }
  }

  private DataSource getDataSource() throws NamingException, SQLException {
    if (dataSource == null) {
      InitialContext ctx = new InitialContext();
      try {
        dataSource = (DataSource)ctx.lookup(SecurityConfig.dataSourceJndiName);
      } finally {
        ctx.close();
      }
    }
    return dataSource;
  }

  /**
   * Returns a Date offset the specified number of milliseconds from now
   * 
   * @param offsetInMilliseconds number of milliseconds in the future
   * @return new Date object with the calculated time
   */
  protected static final Date futureDate(long offsetInMilliseconds) {
    return new Date(System.currentTimeMillis() + offsetInMilliseconds);
  }

  /**
   * Parses an ISO Date string
   * 
   * @param source string date in ISO format
   * @return a new Date object (may contain time), or null if could not parse
   */
  protected static final Date parseDate(String source) {
    try {
      return IsoDateParser.parseDate(source);
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Computes a SHA-1 digest of the token nonce, creation time, payload and the given word
   * 
   * @param token token from client
   * @param word user word that signs the token
   * @return raw bytes of computed digest
   */
  public static final byte[] computeSignature(AuthToken token, String word) {

    byte[] tokenKey = token.getNonce();
    int tokenKeySize = tokenKey.length;
    StringBuilder buf = new StringBuilder();
    buf.append(token.getCreated());
    buf.append(token.getPayload());
    buf.append(word);

    // convert data to bytes
    byte[] data = buf.toString().getBytes(StandardCharsets.UTF_8);
    int dataSize = data.length;

    // copy into single array
    byte[] raw = new byte[tokenKeySize + dataSize];
    System.arraycopy(tokenKey, 0, raw, 0, tokenKeySize);
    System.arraycopy(data, 0, raw, tokenKeySize, dataSize);

    return Sha1Hash.sha1(raw);
  }

  /**
   * Computes a fingerprint for an AuthToken from its user, sequence and secret. The fingerprint is
   * used as the key for decrypting the token.
   *
   * @param token AuthToken from client
   * @return fingerprint for token
   */
  protected static final String fingerprint(AuthToken token) {
    StringBuilder fp = new StringBuilder();
    fp.append('\t');
    fp.append(token.getUserCode());
    fp.append('\n');
    fp.append(token.getProfCode());
    fp.append('\f');
    fp.append(token.getTermName());
    fp.append('\r');
    String plain = fp.toString();
    // keep a fixed length by taking the first 25 characters of the BASE64 digest
    return Base64Codec.encode(Sha1Hash.sha1(plain.getBytes(StandardCharsets.UTF_8))).substring(0,
        25);
  }

  /**
   * Decrypts the password inside the given AuthToken
   *
   * @param token AuthToken to process
   * @return clear text password
   */
  public static final char[] decryptToken(AuthToken token) throws AuthException {
    try {
      byte[] encrypted = Base64Codec.decode(token.getEncryptedPassword());
      byte[] key = fingerprint(token).getBytes(StandardCharsets.UTF_8);
      return new String(AesDecryptor.decrypt(encrypted, key, key), StandardCharsets.UTF_8)
          .toCharArray();
    } catch (Throwable e) {
      throw new AuthException("Invalid Authorization token", e);
    }
  }

  /**
   * Computes the MAC(message authentication code) of this message
   * 
   * @param message message to protect from tampering
   * @param secret password to use as key
   * @return SHA-256 signature in BASE64 encoding
   */
  public static final String computeMac(String message, char[] secret) {
    StringBuilder buf = new StringBuilder(message.length() + secret.length + 3);
    buf.append('\u0002');
    buf.append(secret);
    buf.append('\t');
    buf.append(message);
    buf.append('\u0003');
    return Base64Codec.encode(Sha256Hash.sha256(buf.toString().getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * This method should succeed without exceptions, if the user and password given are correct.
   *
   * @param user authenticating user
   * @param pwd password to be checked
   * @throws javax.naming.NamingException if something went wrong
   */
  public static final void verifyLdapLogin(String user, char[] pwd) throws NamingException {
    // a simple bind without a password is an unauthenticated bind, which proves nothing
    if (pwd.length == 0)
      throw new AuthenticationException("Empty password");
    // Set up the environment for creating the initial context
    Hashtable<String, Object> env;
    String principal;
    String domain = SecurityConfig.ldapDomainName;
    if (domain != null && !domain.isEmpty())
      principal = user + "@" + domain;
    else
      principal = user;
    env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, SecurityConfig.ldapContextFactory);
    env.put(Context.PROVIDER_URL, SecurityConfig.ldapProviderUrl);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, principal);
    env.put(Context.SECURITY_CREDENTIALS, pwd);
    new InitialDirContext(env).close();
  }

  /**
   * Returns a SQLException formatted nicely on one line.
   *
   * @param ex SQLException to format
   * @return error message
   */
  protected static final String formatSqlException(SQLException ex) {
    StringBuilder buf = new StringBuilder(128);
    // show full database exception
    Iterator<Throwable> exceptionIterator = ex.iterator();
    while (exceptionIterator.hasNext()) {
      if (buf.length() > 0)
        buf.append(": ");
      buf.append(exceptionIterator.next());
    }
    return buf.toString();
  }

  /**
   * Returns a NamingException formatted nicely on one line.
   *
   * @param ne NamingException to format
   * @return error message
   */
  public static final String formatNamingException(NamingException ne) {
    StringBuilder buf = new StringBuilder(64);
    for (Throwable current = ne; current != null; current = current.getCause()) {
      buf.append(": ").append(current.toString());
    }
    return buf.toString();
  }
}

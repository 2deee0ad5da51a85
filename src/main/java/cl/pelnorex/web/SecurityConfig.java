package cl.pelnorex.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Retrieves and groups the processing parameters from a configuration file named
 * "pelnorex-web-security.properties"(or as specified with property "cl.pelnorex.web.security.props.file")
 * in the server config directory obtained either from the "jboss.server.config.dir" system property
 * in JBOSS applications, or from the $DOMAIN_HOME/config path in ORACLE WebLogic Server
 * applications.
 */
public final class SecurityConfig {

  public static final Logger log;

  // JNDI name of the DataSource
  public static final String dataSourceJndiName;

  // maximum clock skew in milliseconds
  public static final long maxClockSkewMs;

  // time a logon stays locked, in milliseconds
  public static final long logonLockTimeMs;

  // maximum number of logon errors
  public static final int maxLogonErrors;

  // authentication realm name
  public static final String realmName;

  // maximum nonce age in milliseconds
  public static final long maxNonceAgeMs;

  // maximum cache size
  public static final int maxCacheSize;

  // size of the nonce count window
  public static final int ncWindowSize;

  // time in milliseconds during which repeated log messages are suppressed
  public static final long logSuppressTimeMs;

  // LDAP initial context factory class
  public static final String ldapContextFactory;

  // LDAP provider URL
  public static final String ldapProviderUrl;

  // domain appended to LDAP user names, if not empty
  public static final String ldapDomainName;

  // number of checks skipped before the password is checked again
  public static final int pwdCheckSkip;

  // maximum time in milliseconds between password checks
  public static final long pwdCheckTimeMs;

  // context paths that allow anonymous access
  private static final String[] anonymousContexts;

  /**
   * Exact, case-sensitive match. Null or empty paths are never anonymous.
   */
  public static boolean isAnonymousContext(final String basePath) {
    if (basePath == null || basePath.isEmpty())
      return false;
    for (String uri : anonymousContexts)
      if (uri.equals(basePath))
        return true;
    return false;
  }

  private static String[] parseAnonymousContexts(final String strData) {
    List<String> uriList = new ArrayList<>();
    if (strData != null && !strData.isEmpty()) {
      // Entries are trimmed and get a leading '/'. For example, " app1, /app2 ," gives [/app1,
      // /app2].
      for (String uri : strData.split(",")) {
        uri = uri.trim();
        if (!uri.isEmpty())
          uriList.add(((uri.charAt(0) == '/') ? uri : ("/" + uri)));
      }
    }
    // An empty or blank setting falls back to these defaults, so the property cannot turn
    // anonymous access off entirely.
    if (uriList.size() == 0) {
      uriList.add("/desktopfx");
      uriList.add("/bootapp");
    }
    return (uriList.toArray(new String[uriList.size()]));
  }

  private static Properties loadProperties(final StringBuilder buf) {
    String propsFilePath = System.getProperty("cl.pelnorex.web.security.props.file");
    // Lookup order: explicit system property, then jboss.server.config.dir, then
    // $DOMAIN_HOME/config, then the working directory.
    if (propsFilePath == null || propsFilePath.isEmpty()) {
      String jbossPropsDir = System.getProperty("jboss.server.config.dir");
      if (jbossPropsDir != null && !jbossPropsDir.isEmpty()) {
        propsFilePath = jbossPropsDir + File.separator + "pelnorex-web-security.properties";
      } else {
        String domainHome = System.getenv("DOMAIN_HOME");
        if (domainHome != null && !domainHome.isEmpty()) {
          propsFilePath =
              domainHome + File.separator + "config" + File.separator + "pelnorex-web-security.properties";
        } else {
          propsFilePath = (new File("pelnorex-web-security.properties").getAbsolutePath());
        }
      }
    }
    // The path is logged even when no file exists there.
    buf.append(' ').append("cl.pelnorex.web.security.props.file=[").append(propsFilePath).append(']');
    Properties props = new Properties();
    File propsFile = new File(propsFilePath);
    // A missing or unreadable file leaves props empty, so every setting takes its default. After
    // an IOException, entries loaded before the error are kept.
    if (propsFile.canRead()) {
      try (FileInputStream fis = new FileInputStream(propsFile)) {
        props.load(fis);
      } catch (IOException ioe) {
        log.log(Level.SEVERE, "Could not load file: " + propsFile, ioe);
      }
    }
    return props;
  }

  static {
    TimeZone.getTimeZone("UTC");
    // Must be assigned before loadProperties(), which logs on IOException. Moving it later makes
    // log null there.
    log = Logger.getLogger("cl.pelnorex.web.security");
    StringBuilder buf = new StringBuilder(128);

    // log the package version
    String version = SecurityConfig.class.getPackage().getImplementationVersion();
    // Null when the jar manifest has no Implementation-Version, which logs as [null].
    buf.append("version=[").append(version).append(']');

    Properties props = null;
    String str = null;
    Long val = null;
    Integer opt = null;

    props = loadProperties(buf);

    // datasource.jndi
    str = props.getProperty("datasource.jndi");
    // The default applies only when the key is absent. An empty value is kept as an empty string,
    // here and for the other string settings.
    dataSourceJndiName = ((str != null) ? str : "jdbc/pelnorexDesktopFxDataSource");
    buf.append(" datasource.jndi=[").append(dataSourceJndiName).append(']');

    // anonymous.contexts
    str = props.getProperty("anonymous.contexts");
    anonymousContexts = parseAnonymousContexts(str);
    buf.append(" anonymous.contexts=").append(Arrays.toString(anonymousContexts));

    // max.clock.skew.ms(default 10 minutes)
    str = props.getProperty("max.clock.skew.ms");
    // A non-numeric value such as "10m" throws NumberFormatException here. That fails the static
    // initializer and makes the class unusable.
    val = ((str != null) ? Long.parseLong(str) : null);
    // Negative values fall back to 600000 (10 minutes); 0 is accepted.
    maxClockSkewMs = ((val != null && val >= 0) ? val : 10L * 60L * 1000L);
    buf.append(" max.clock.skew.ms=[").append(maxClockSkewMs).append(']');

    // logon.lock.time.ms (default 5 minutes)
    str = props.getProperty("logon.lock.time.ms");
    val = ((str != null) ? Long.parseLong(str) : null);
    // Values below 5000 are replaced by the default 300000, not raised to 5000. For example, 1000
    // becomes 300000.
    logonLockTimeMs = ((val != null && val >= 5_000L) ? val : 5L * 60L * 1000L);
    buf.append(" logon.lock.time.ms=[").append(logonLockTimeMs).append(']');

    // logon.max.errors
    str = props.getProperty("logon.max.errors");
    opt = ((str != null) ? Integer.parseInt(str) : null);
    // Zero or negative falls back to 4.
    maxLogonErrors = ((opt != null && opt > 0) ? opt : 4);
    buf.append(" logon.max.errors=[").append(maxLogonErrors).append(']');

    // realm.name
    str = props.getProperty("realm.name");
    realmName = ((str != null) ? str : "PELNOREX DesktopFX");
    buf.append(" realm.name=[").append(realmName).append(']');

    // max.nonce.age.ms(default 10 minutes)
    str = props.getProperty("max.nonce.age.ms");
    val = ((str != null) ? Long.parseLong(str) : null);
    // Below 30000 falls back to 600000, not to 30000.
    maxNonceAgeMs = ((val != null && val >= 30_000L) ? val : 10L * 60L * 1000L);
    buf.append(" max.nonce.age.ms=[").append(maxNonceAgeMs).append(']');

    // max.cache.size (default 2500)
    str = props.getProperty("max.cache.size");
    opt = ((str != null) ? Integer.parseInt(str) : null);
    // Below 100 falls back to 2500.
    maxCacheSize = ((opt != null && opt >= 100) ? opt : 2500);
    buf.append(" max.cache.size=[").append(maxCacheSize).append(']');

    // nc.window.size (default 100)
    str = props.getProperty("nc.window.size");
    opt = ((str != null) ? Integer.parseInt(str) : null);
    // Below 4 falls back to 100.
    ncWindowSize = ((opt != null && opt >= 4) ? opt : 100);
    buf.append(" nc.window.size=[").append(ncWindowSize).append(']');

    // log.suppress.time.ms
    str = props.getProperty("log.suppress.time.ms");
    val = ((str != null) ? Long.parseLong(str) : null);
    logSuppressTimeMs = ((val != null && val >= 30_000L) ? val : 5L * 60L * 1000L);
    buf.append(" log.suppress.time.ms=[").append(logSuppressTimeMs).append(']');

    // ldap.context.factory
    str = props.getProperty("ldap.context.factory");
    ldapContextFactory =
        ((str != null) ? str : "com.sun.jndi.ldap.LdapCtxFactory");
    buf.append(" ldap.context.factory=[").append(ldapContextFactory).append(']');

    // ldap.provider.url
    str = props.getProperty("ldap.provider.url");
    ldapProviderUrl = ((str != null) ? str : "ldap://127.0.0.1:389/");
    buf.append(" ldap.provider.url=[").append(ldapProviderUrl).append(']');

    // ldap.domain.name
    str = props.getProperty("ldap.domain.name");
    // Empty means verifyLdapLogin binds with the bare user name.
    ldapDomainName = ((str != null) ? str : "");
    buf.append(" ldap.domain.name=[").append(ldapDomainName).append(']');

    // pwd.check.skip
    str = props.getProperty("pwd.check.skip");
    opt = ((str != null) ? Integer.parseInt(str) : null);
    // With 0, every isPasswordCheckDue() call returns true.
    pwdCheckSkip = ((opt != null && opt >= 0) ? opt : 10);
    buf.append(" pwd.check.skip=[").append(pwdCheckSkip).append(']');

    // pwd.check.time (default 5 minutes)
    str = props.getProperty("pwd.check.time");
    val = ((str != null) ? Long.parseLong(str) : null);
    // With 0, any elapsed millisecond makes the check due.
    pwdCheckTimeMs = ((val != null && val >= 0) ? val : 5L * 60L * 1000L);
    buf.append(" pwd.check.time=[").append(pwdCheckTimeMs).append(']');

    // show configuration
    log.info(buf.toString());
  }

  private SecurityConfig() {
    // NOP
  }
}

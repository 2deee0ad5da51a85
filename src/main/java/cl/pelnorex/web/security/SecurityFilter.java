/*
 * Authenticates web service requests that carry a "DesktopToken" Authorization header, and lets
 * requests without that header through only as GET requests for WSDL or XSD documents. doFilter
 * decodes the token and checks its terminal, profile range, creation time against the allowed
 * clock skew, and nonce reuse. It then checks the signature in one of four ways: the anonymous
 * user, a '$' station, a user whose password is stored in the database with ClientStateRegistry
 * caching and lockout, or a token carrying an encrypted password, which authenticate checks and
 * sometimes confirms with an LDAP login. Rejections are logged by logRejection and answered with
 * the AuthException status plus a DesktopToken challenge; other errors produce 500.
 */
package cl.pelnorex.web.security;

import cl.pelnorex.web.DecodedAuthToken;
import cl.pelnorex.web.NonceReplayGuard;
import cl.pelnorex.web.AuthSupport;
import cl.pelnorex.web.AuthToken;
import cl.pelnorex.web.AuthException;
import cl.pelnorex.web.SecurityConfig;
import cl.pelnorex.web.ClientStateRegistry;
import cl.pelnorex.web.ClientState;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;

/**
 * Servlet filter for DesktopToken authentication.
 * Parses the Authorization header token and validates its profile, creation time,
 * nonce and digest. Requests without such header are only accepted when they ask
 * for the WSDL or XSD documents of a web service. This filter does not use the
 * HttpSession object.
 *
 * Upon successful authentication, the following request attributes are set:
 *     cl.pelnorex.web.security.version    Security protocol version
 *     cl.pelnorex.web.security.nonce      Authorization nonce
 *     cl.pelnorex.web.security.termname   Authenticated terminal name
 *     cl.pelnorex.web.security.usercode   Authenticated user name
 *     cl.pelnorex.web.security.profcode   Authenticated profile number
 *     cl.pelnorex.web.security.userword   Authenticated master password
 */
public final class SecurityFilter extends AuthSupport implements Filter {
    /**
     * Takes note of this filter being placed into service.
     *
     * @param config the filter configuration object.
     * @throws ServletException if an exception occurs.
     */
    public final void init(final FilterConfig config) throws ServletException {
        // do nothing
    }

    /**
     * Takes note of this filter being taken out of service.
     */
    public final void destroy() {
        // do nothing
    }

    /**
     * Conditionally applies security checks and invokes next
     * filter in the chain.
     *
     * @param request the servlet request being processed.
     * @param response the servlet response.
     * @param chain the filter chain.
     * @throws IOException if an I/O exception occurs.
     * @throws ServletException if a processing exception occurs.
     */
    public final void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
        throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;
        try {
            String headerValue = httpRequest.getHeader("Authorization");
            // With no header, the request must pass three checks in order (method, URI suffix,
            // query), and each failure is logged with describeRequest and answered with 401.
            if (headerValue == null) {
                String method = httpRequest.getMethod();
                String uri = httpRequest.getRequestURI();
                String query = httpRequest.getQueryString();
                if (!"GET".equals(method)) {
                    SecurityConfig.log.warning(new StringBuilder("Invalid request method [").append(describeRequest(method, uri, query)).append("]").toString());
                    throw new AuthException(HttpServletResponse.SC_UNAUTHORIZED, "Missing Authorization header");
                }
                if (!uri.endsWith("WebService")) {
                    SecurityConfig.log.warning(new StringBuilder("Invalid request URI [").append(describeRequest(method, uri, query)).append("]").toString());
                    throw new AuthException(HttpServletResponse.SC_UNAUTHORIZED, "Missing Authorization header");
                }
                // without credentials only WSDL and XSD documents may be requested
                boolean schemaRequest = false;
                if (query != null && !query.isEmpty()) {
                    String queryLower = query.toLowerCase();
                    // The prefix match ignores case: "WSDL", "wsdl=1" and "xsd=2" are accepted,
                    // while "other" or an empty query is not.
                    schemaRequest = queryLower.startsWith("wsdl") || queryLower.startsWith("xsd");
                }
                if (!schemaRequest) {
                    SecurityConfig.log.warning(new StringBuilder("Invalid request query [").append(describeRequest(method, uri, query)).append("]").toString());
                    throw new AuthException(HttpServletResponse.SC_UNAUTHORIZED, "Missing Authorization header");
                }
            }
            // A header-less request that got this far reaches the chain with none of the security
            // attributes set.
            if (headerValue != null) {
                // The header must be exactly scheme and token separated by one space.
                // "DesktopToken abc" splits into two parts, while a double space or an extra word
                // gives more parts and a 400.
                String[] token = headerValue.split(" ");
                if (token.length != 2) {
                    logRejection(new StringBuilder("Invalid Authorization header: [")
                                    .append(headerValue).append("]").toString(), httpRequest, null);
                    throw new AuthException(HttpServletResponse.SC_BAD_REQUEST, "Invalid Authorization header");
                }
                String authScheme = token[0];
                if ( ! "DesktopToken".equals(authScheme)) {
                    logRejection(new StringBuilder("Invalid Authorization scheme: [")
                                    .append(headerValue).append("]").toString(), httpRequest, null);
                    throw new AuthException(HttpServletResponse.SC_UNAUTHORIZED, "Invalid Authorization scheme");
                }
                AuthToken authToken;
                try {
                    // Any decoding failure is logged and rethrown with its cause, so it goes
                    // through the AuthException handler.
                    authToken = new DecodedAuthToken(token[1]);
                } catch(final Throwable e) {
                    logRejection(new StringBuilder("Invalid Authorization token: [")
                                    .append(headerValue).append("]").toString(), httpRequest, null);
                    throw new AuthException("Invalid Authorization token", e);
                }
                String termName = authToken.getTermName();
                if (termName == null) {
                    logRejection(new StringBuilder("Invalid Authorization token: [")
                                    .append(headerValue).append("]").toString(), httpRequest, null);
                    throw new AuthException(HttpServletResponse.SC_BAD_REQUEST, "Invalid security parameters");
                }
                int profCode = authToken.getProfCode();
                // Profiles run from 0 to 9999999, the same range the Digest filter allows, and the
                // top value marks the anonymous user below.
                if (profCode < 0 || profCode > 9999999) {
                    logRejection("Invalid Authorization profile", httpRequest, authToken);
                    throw new AuthException(HttpServletResponse.SC_BAD_REQUEST, "Invalid Authorization profile");
                }
                Date created = parseDate(authToken.getCreated());
                if (created == null) {
                    logRejection("Invalid Authorization creation", httpRequest, authToken);
                    throw new AuthException(HttpServletResponse.SC_BAD_REQUEST, "Invalid Authorization creation");
                }
                // When maxClockSkewMs is positive, the creation time must lie between
                // futureDate(-skew) and futureDate(skew). Values equal to a bound are accepted
                // because before is strict. Either violation is answered with 402. A zero or
                // negative skew turns the check off.
                if (SecurityConfig.maxClockSkewMs > 0) {
                    if (created.before(futureDate(-SecurityConfig.maxClockSkewMs))) {
                        logRejection("The time of the workstation is delayed", httpRequest, authToken);
                        throw new AuthException(HttpServletResponse.SC_PAYMENT_REQUIRED, "The time of the workstation is delayed");
                    }
                    if (futureDate(SecurityConfig.maxClockSkewMs).before(created)) {
                        logRejection("The time of the workstation is ahead", httpRequest, authToken);
                        throw new AuthException(HttpServletResponse.SC_PAYMENT_REQUIRED, "The time of the workstation is ahead");
                    }
                }
                byte[] nonce = authToken.getNonce();
                // A nonce that NonceReplayGuard reports as already seen is rejected with 400
                // before any credentials are checked.
                if (NonceReplayGuard.isReplay(nonce)) {
                    logRejection("Duplicate Authorization nonce", httpRequest, authToken);
                    throw new AuthException(HttpServletResponse.SC_BAD_REQUEST, "Duplicate Authorization nonce");
                }
                String userName = authToken.getUserCode(), userWord;
                // The anonymous user passes if the signature matches the word computed from the
                // token fingerprint or the built-in word.
                if (profCode == 9999999 && "ANONYMOUS".equals(userName)) {
                    byte[] digest = authToken.getSignature();
                    if (!Arrays.equals(digest, computeSignature(authToken, fingerprint(authToken)))
                            && !Arrays.equals(digest, computeSignature(authToken, "293959088552190553080301269086729732440206622733088"))) {
                        logRejection("Invalid anonymous user credentials", httpRequest, authToken);
                        throw new AuthException(HttpServletResponse.SC_UNAUTHORIZED, "Invalid user name and/or password");
                    }
                    // Anonymous access, here and for stations below, is allowed only in contexts
                    // that SecurityConfig.isAnonymousContext accepts, and returns the placeholder
                    // word "ANONYMOUS".
                    if (!SecurityConfig.isAnonymousContext(httpRequest.getContextPath())) {
                        logRejection("Anonymous request for invalid context", httpRequest, authToken);
                        throw new AuthException(HttpServletResponse.SC_BAD_REQUEST, "Request for invalid context");
                    }
                    userWord = "ANONYMOUS";
                } else if (userName.charAt(0) == '$') {
                    String stationWord = fingerprint(authToken);
                    if (!Arrays.equals(authToken.getSignature(), computeSignature(authToken, stationWord))) {
                        logRejection("Invalid anonymous station credentials", httpRequest, authToken);
                        throw new AuthException(HttpServletResponse.SC_UNAUTHORIZED, "Invalid user name and/or password");
                    }
                    if (!SecurityConfig.isAnonymousContext(httpRequest.getContextPath())) {
                        logRejection("Anonymous station request for invalid context", httpRequest, authToken);
                        throw new AuthException(HttpServletResponse.SC_BAD_REQUEST, "Request for invalid context");
                    }
                    userWord = "ANONYMOUS";
                } else if (authToken.getEncryptedPassword() == null) {
                    String userCode = authToken.getUserCode();
                    int userProfile = authToken.getProfCode();
                    String userTerm = authToken.getTermName();
                    ClientState state = ClientStateRegistry.find(userCode);
                    if (state == null) {
                        // A user missing from the cache is loaded and registered first, so the
                        // lockout check below also covers new entries.
                        String storedWord = getWord(userCode, userProfile, userTerm);
                        if (storedWord == null || storedWord.isEmpty()) {
                            logRejection("User does not exist in database", httpRequest, authToken);
                            throw new AuthException(HttpServletResponse.SC_UNAUTHORIZED, "Invalid user name and/or password");
                        }
                        state = ClientStateRegistry.register(userCode, storedWord);
                    }
                    // At maxLogonErrors or more failures and less than logonLockTimeMs since the
                    // last one, the request gets 423. Once that time has passed, the counters are
                    // reset and checking goes on.
                    if (state.failureCount >= SecurityConfig.maxLogonErrors) {
                        long lapse = System.currentTimeMillis() - state.lastFailureTime;
                        if (lapse < SecurityConfig.logonLockTimeMs) {
                            logRejection("Too many failed login attempts", httpRequest, authToken);
                            throw new AuthException(423, "Account locked due to too many failed login attempts");
                        }
                        state.reset();
                    }
                    userWord = state.userWord;
                    byte[] digest = authToken.getSignature();
                    if (!Arrays.equals(digest, computeSignature(authToken, userWord))) {
                        // the cached password may be outdated, so reload it from the database
                        userWord = getWord(userCode, userProfile, userTerm);
                        if (userWord == null || userWord.isEmpty()) {
                            logRejection("User does not exist in database", httpRequest, authToken);
                            throw new AuthException(HttpServletResponse.SC_UNAUTHORIZED, "Invalid user name and/or password");
                        }
                        state = ClientStateRegistry.register(userCode, userWord);
                        if (!Arrays.equals(digest, computeSignature(authToken, userWord))) {
                            // Only a mismatch against the freshly loaded password counts toward
                            // the lockout.
                            state.recordFailure();
                            logRejection("Invalid username and/or password", httpRequest, authToken);
                            throw new AuthException(HttpServletResponse.SC_UNAUTHORIZED, "Invalid user name and/or password");
                        }
                    }
                    // Success clears the failure count, so the lockout counts only consecutive
                    // failures.
                    state.reset();
                } else {
                    userWord = authenticate(httpRequest, authToken);
                }
                // Unlike the Digest filter, the raw nonce bytes are also published, and usercode
                // holds the code exactly as the token carries it.
                httpRequest.setAttribute("cl.pelnorex.web.security.version", 116);
                httpRequest.setAttribute("cl.pelnorex.web.security.termname", termName);
                httpRequest.setAttribute("cl.pelnorex.web.security.usercode", userName);
                httpRequest.setAttribute("cl.pelnorex.web.security.profcode", profCode);
                httpRequest.setAttribute("cl.pelnorex.web.security.userword", userWord);
                httpRequest.setAttribute("cl.pelnorex.web.security.nonce", nonce);
            }
            chain.doFilter(request, response);
            return;
        } catch(final AuthException e) {
            // Every AuthException is answered with a DesktopToken challenge for the configured
            // realm, even when its status is not 401.
            httpResponse.setHeader("WWW-Authenticate", new StringBuilder("DesktopToken realm=\"").append(SecurityConfig.realmName).append("\"").toString());
            httpResponse.sendError(e.httpStatus); return;
        } catch(final SQLException e) {
            // SQL errors from the password lookups are logged in the form built by
            // formatSqlException and answered with 500.
            SecurityConfig.log.log(Level.SEVERE, formatSqlException(e));
            httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); return;
        } catch(final Throwable e) {
            SecurityConfig.log.log(Level.SEVERE, e.toString(), e);
            httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); return;
        }
    }
    
    /**
     * Authenticates a token that carries the user password, checking it against
     * the directory on login requests or when a new check is due.
     */
    private static String authenticate(final HttpServletRequest httpRequest, final AuthToken authToken)
        throws AuthException {
        // The password is decrypted before the try, so a decryption failure leaves nothing to
        // blank.
        char[] password = decryptToken(authToken);
        try {
            String userCode = authToken.getUserCode();
            // The master password is derived with computeMac from the user code and password, and
            // registering it replaces any cached password for this user.
            String userWord = computeMac(userCode, password);
            ClientState state = ClientStateRegistry.register(userCode, userWord);
            // Because register runs first, a locked account is refused even when the new password
            // is correct.
            if (state.failureCount >= SecurityConfig.maxLogonErrors) {
                long lapse = System.currentTimeMillis() - state.lastFailureTime;
                if (lapse < SecurityConfig.logonLockTimeMs) {
                    logRejection("Too many failed login attempts", httpRequest, authToken);
                    throw new AuthException(423, "Account locked due to too many failed login attempts");
                }
                state.reset();
            }
            byte[] signature = authToken.getSignature();
            byte[] digest = computeSignature(authToken, userWord);
            if (!Arrays.equals(signature, digest)) {
                state.recordFailure(); 
                logRejection("Invalid authentication digest", httpRequest, authToken);
                throw new AuthException(HttpServletResponse.SC_UNAUTHORIZED, "Invalid user name and/or password");
            }
            // An LDAP login is required on the login SOAP action and whenever the state reports a
            // password check as due; otherwise the signature check alone suffices.
            if ("\"http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/loginRequest\"".equals(httpRequest.getHeader("SOAPAction"))
                    || state.isPasswordCheckDue()) {
                try {
                    verifyLdapLogin(userCode, password);
                } catch(final AuthenticationException e) {
                    state.recordFailure();
                    logRejection("Invalid username and/or password", httpRequest, authToken);
                    throw new AuthException(HttpServletResponse.SC_UNAUTHORIZED, "Invalid user name and/or password");
                } catch(final NamingException e) {
                    state.recordFailure();
                    logRejection(new StringBuilder("LDAP connection error").append(formatNamingException(e)).toString(), httpRequest, authToken);
                    throw new AuthException(HttpServletResponse.SC_UNAUTHORIZED, "Invalid user name and/or password");
                }
                // Marks the check as done so that isPasswordCheckDue can skip LDAP on later
                // requests.
                state.markPasswordChecked();
            }
            state.reset();
            return userWord;
        } finally {
            // The decrypted password is overwritten on every exit, including thrown rejections.
            Arrays.fill(password, ' ');
        }
    }
    
    private static void logRejection(final String reason, final HttpServletRequest httpRequest, final AuthToken authToken) {
        StringBuilder sb = new StringBuilder(reason);
        if (httpRequest != null) {
            // The forwarded client address is preferred when present; otherwise the remote host of
            // the connection is logged.
            String remoteAddr = httpRequest.getHeader("X-Forwarded-For");
            if (remoteAddr == null || remoteAddr.isEmpty()) remoteAddr = httpRequest.getRemoteHost();
            sb.append(" Remote=["); sb.append(remoteAddr); sb.append(']');
            sb.append(" URI=["); sb.append(httpRequest.getRequestURI()); sb.append(']');
        }
        if (authToken != null) {
            // Only the token summary is logged, never the full header.
            sb.append(" Header=["); sb.append(authToken.getSummary()); sb.append(']');
        }
        SecurityConfig.log.warning(sb.toString());
    }
    
    /**
     * For example, "GET", "/app/OrderWebService" and "wsdl" give "GET:/app/OrderWebService?wsdl".
     */
    private static CharSequence describeRequest(final String method, final String uri, final String query) {
        StringBuilder sb = new StringBuilder(100);
        sb.append(method); sb.append(':'); sb.append(uri);
        if (query != null) { sb.append('?'); sb.append(query); }
        return sb;
    }
}

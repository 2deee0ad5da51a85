/*
 * Authenticates HTTP requests with Digest credentials before passing them down the filter chain.
 * doFilter hands the Authorization header to a per-request DigestAuthenticator and then checks the
 * realm, URI, cnonce, opaque, qop, nonce-count, the three-part username and the server-issued
 * nonce. Its last check compares the client response with one computed from the user's stored
 * password. That password comes from ClientStateRegistry or, through lookupUser and fetchUserWord,
 * from a stored procedure reached by a JNDI DataSource. Check failures become a new challenge, a
 * locked account gets status 423, and any other error gets status 500.
 */
package cl.pelnorex.web.digest;

import cl.pelnorex.web.Md5Hash;
import cl.pelnorex.web.AuthTokenException;
import cl.pelnorex.web.DigestAuthenticator;
import cl.pelnorex.web.DigestAuthException;
import cl.pelnorex.web.NonceWindow;
import cl.pelnorex.web.RandomTokens;
import cl.pelnorex.web.Base64Codec;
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
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.logging.Level;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Servlet filter for HTTP Digest authentication.
 * Requests without an Authorization header receive a Digest challenge; requests whose
 * Authorization header is malformed or invalid are logged and challenged again. This
 * filter does not use the HttpSession object.
 *
 * Upon successful authentication, the following request attributes are set:
 *     cl.pelnorex.web.security.version    Security protocol version
 *     cl.pelnorex.web.security.termname   Authenticated terminal name
 *     cl.pelnorex.web.security.usercode   Authenticated user name
 *     cl.pelnorex.web.security.profcode   Authenticated profile number
 *     cl.pelnorex.web.security.userword   Authenticated master password
 */
public final class DigestFilter implements Filter {
    /**
     * Null until the first database access; getDataSource then stores the DataSource found by JNDI
     * and every later call reuses it.
     */
    private DataSource dataSource = null;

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
     * Applies Digest authorization security checks and invokes next filter
     * in the chain.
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
        // The authenticator holds the parsed header fields and the stale flag for this one
        // request, and gets this filter so that it can later reach lookupUser through its filter
        // field.
        DigestAuthenticator authorization = new DigestAuthenticator(this);
        try {
            String header = httpRequest.getHeader("Authorization");
            // A request with no credentials gets a challenge without a log entry, while every
            // header that fails a check below is logged by the AuthTokenException handler before
            // it is challenged.
            if (header == null) {
                authorization.sendChallenge(httpRequest, httpResponse);
                return;
            }
            if (!header.startsWith("Digest ")) {
                throw new AuthTokenException(new StringBuilder("Invalid Authorization Header [").append(header).append("]").toString());
            }
            // parseHeader receives the header from the space after the scheme name onwards and
            // fills realm, uri, nonce, cnonce, nc, qop, opaque, username and response.
            authorization.parseHeader(header.substring(6));
            if (!authorization.defaultRealm.equals(authorization.realm)) {
                throw new AuthTokenException(String.format("Invalid Authorization Digest realm: header[%s] != server[%s]",
                    authorization.realm, authorization.defaultRealm));
            }
            // The Digest uri must name the same target as this request, including the query, for
            // example "/app/list?page=2".
            String requestUri = httpRequest.getRequestURI();
            String pathElements = requestUri;
            String queryString = httpRequest.getQueryString();
            if (queryString != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(pathElements);
                sb.append("?"); sb.append(queryString);
                pathElements = sb.toString();
            }
            boolean valid = authorization.uri.equals(pathElements);
            if (!valid) {
                // the header may also carry the absolute form of the request URI
                String hostName = httpRequest.getHeader("host");
                if (hostName != null) {
                    String protocolName = httpRequest.getScheme();
                    if (!pathElements.startsWith(protocolName)) {
                        StringBuilder sb = new StringBuilder(100);
                        sb.append(protocolName); sb.append("://");
                        sb.append(hostName);
                        sb.append(pathElements);
                        valid = authorization.uri.equals(sb.toString());
                    }
                }
            }
            if (!valid) {
                // The message shows the request URI without its query, even though the comparison
                // above included it.
                throw new AuthTokenException(String.format("Invalid Authorization Digest uri: header[%s] != request[%s]",  authorization.uri, requestUri));
            }
            // Since qop must be "auth", the client nonce is required, because it takes part in the
            // response hash.
            if (authorization.clientNonce == null|| authorization.clientNonce.isEmpty()) {
                throw new AuthTokenException("Missing Authorization Digest cnonce");
            }
            // The opaque value must equal the one RandomTokens currently holds; a mismatch gets a
            // new challenge.
            String recordedOpaque = RandomTokens.getOpaque();
            if (!recordedOpaque.equals(authorization.opaque)) {
                throw new AuthTokenException(String.format("Invalid Authorization Digest opaque: header[%s] != server[%s]", authorization.opaque, recordedOpaque));
            }
            if (! "auth".equals(authorization.qop)) {
                throw new AuthTokenException(String.format("Invalid Authorization Digest qop [%s]", authorization.qop));
            }
            // nc must be 6 to 8 hex digits. "00000001" parses to 1 and "0000001f" to 31, while
            // "0001" is too short and "zzzzzz" fails parsing.
            if (authorization.nonceCount == null || authorization.nonceCount.length() < 6 ||  authorization.nonceCount.length() > 8) {
                throw new AuthTokenException(String.format("Invalid Authorization Digest nonce-count [%s]", authorization.nonceCount));
            }
            long nonceCount;
            try {
                nonceCount = Long.parseLong(authorization.nonceCount, 16);
            } catch(final NumberFormatException e) {
                throw new AuthTokenException(String.format("Invalid Authorization Digest nonce-count [%s]", authorization.nonceCount));
            }
            if (authorization.username == null || authorization.username.isEmpty()) {
                throw new AuthTokenException("Missing Authorization Digest username");
            }
            // The username has the form terminal:user:profile. "T7:abc:42" gives termName "T7",
            // userCode "ABC" and profCode 42. split drops trailing empty strings, so "T7:abc:"
            // yields two parts and is rejected.
            String[] nameComponents = authorization.username.split(":");
            if (nameComponents == null || nameComponents.length != 3) {
                throw new AuthTokenException(String.format("Invalid Authorization Digest username [%s]", authorization.username));
            }
            String termName = nameComponents[0];
            if (termName == null || termName.isEmpty()) {
                throw new AuthTokenException(String.format("Invalid Authorization Digest termname [%s]", authorization.username));
            }
            String userCode = nameComponents[1].toUpperCase();
            if (userCode == null || userCode.isEmpty()) {
                throw new AuthTokenException(String.format("Invalid Authorization Digest usercode [%s]", authorization.username));
            }
            int profCode;
            try {
                profCode = Integer.parseInt(nameComponents[2]);
            } catch(final NumberFormatException e) {
                throw new AuthTokenException(String.format("Invalid Authorization Digest profcode [%s]", authorization.username));
            }
            // Profiles run from 0 to 9999999; the top value together with user ANONYMOUS makes
            // lookupUser use a built-in password instead of the database.
            if (profCode < 0 || profCode > 9999999) {
                throw new AuthTokenException(String.format("Invalid Authorization Digest profcode [%s]", authorization.username));
            }
            if (authorization.nonce == null || authorization.nonce.isEmpty()) {
                throw new AuthTokenException("Missing Authorization Digest nonce");
            }
            // Any decoding failure, not only a formatting one, becomes AuthTokenException, so the
            // client receives a new challenge and no 500.
            byte[] nonceData;
            try {
                nonceData = Base64Codec.decode(authorization.nonce);
            } catch(final Throwable e) {
                throw new AuthTokenException(String.format("Invalid Authorization Digest nonce [%s]", authorization.nonce));
            }
            if (nonceData.length != 24) {
                throw new AuthTokenException(String.format("Invalid Authorization Digest nonce [%s]", authorization.nonce));
            }
            // the nonce holds an 8 byte timestamp followed by a 16 byte server key
            long timestamp = ((long)nonceData[0] << 56) +
                ((long)(nonceData[1] & 0xFF) << 48) +
                ((long)(nonceData[2] & 0xFF) << 40) +
                ((long)(nonceData[3] & 0xFF) << 32) +
                ((long)(nonceData[4] & 0xFF) << 24) +
                ((nonceData[5] & 0xFF) << 16) +
                ((nonceData[6] & 0xFF) << 8) +
                (nonceData[7] & 0xFF);
            // The timestamp above is read big-endian from bytes 0 to 7 and treated as epoch
            // milliseconds; bytes 8 to 23 hold the 16-byte MD5 key checked below.
            byte[] serverKey = new byte[16];
            System.arraycopy(nonceData, 8, serverKey, 0, 16);
            // An expired nonce is dropped from the nonce table and marked stale, but processing
            // goes on. The removal makes the table lookup further down return null, so the request
            // ends with a stale challenge after the key check.
            long nonceAge = System.currentTimeMillis() - timestamp;
            if (nonceAge > SecurityConfig.maxNonceAgeMs) {
                authorization.nonces.remove(authorization.nonce);
                authorization.stale = true;
            }
            String secret = RandomTokens.getSecret();
            String userHost = httpRequest.getRemoteAddr();
            // The key is rebuilt as "<remote address>:<timestamp>:<secret>" and hashed with MD5. A
            // nonce therefore validates only from the client address it was issued to and only
            // while the same secret is in use.
            String rawKey = new StringBuilder().append(userHost).append(":")
                .append(timestamp).append(":")
                .append(secret).toString();
            byte[] nonceKeyHash = Md5Hash.md5(rawKey);
            if (!Arrays.equals(serverKey, nonceKeyHash)) {
                throw new AuthTokenException(String.format("Invalid Authorization Digest nonce [%s]", authorization.nonce));
            }
            // An unknown nonce sets stale before throwing, because the catch block sends its
            // challenge from this same authenticator. A known nonce must pass its window's accept
            // check for this nonce-count.
            NonceWindow window = authorization.nonces.get(authorization.nonce);
            if (window == null) {
                 authorization.stale = true;
                 throw new AuthTokenException(String.format("Stale Authorization Digest nonce [%s]", authorization.nonce));
            } else if (!window.accept(nonceCount)) {
            	throw new AuthTokenException(String.format("Invalid Authorization Digest nonce-count [%s]", nonceCount));
            }
            String method = httpRequest.getMethod();
            // A cached user is checked for lockout: at maxLogonErrors or more failures and less
            // than logonLockTimeMs since the last one it gets 423. After that time the counters
            // are reset. A user loaded fresh from the database skips this check.
            ClientState state = ClientStateRegistry.find(userCode);
            if (state == null) {
                state = authorization.filter.lookupUser(userCode, profCode, termName);
            } else if (state.failureCount >= SecurityConfig.maxLogonErrors) {
                long lapse = System.currentTimeMillis() - state.lastFailureTime;
                if (lapse < SecurityConfig.logonLockTimeMs) {
                    throw new DigestAuthException(new StringBuilder("User account is locked: ").append(userCode).toString());
                }
                state.reset();
            }
            // The expected response uses the request method, the uri taken from the header and the
            // cached master password.
            String expected = authorization.computeResponse(method, authorization.uri, state.userWord);
            if (! expected.equals(authorization.response) ) {
                // the cached password may be outdated, so reload it from the database
                state = authorization.filter.lookupUser(userCode, profCode, termName);
                expected = authorization.computeResponse(method, authorization.uri, state.userWord);
                if (! expected.equals(authorization.response) ) {
                    // Only the second mismatch, made with the freshly loaded password, counts as a
                    // failure toward the lockout.
                    state.recordFailure();
                    throw new AuthTokenException(String.format("Invalid Authorization Digest response [%s]", authorization.response));
                }
            }
            // A successful check clears the failure count, so lockout counts only consecutive
            // failures.
            state.reset();
            // Downstream code reads the identity from these attributes; 116 is the protocol
            // version constant this filter reports.
            httpRequest.setAttribute("cl.pelnorex.web.security.version", 116);
            httpRequest.setAttribute("cl.pelnorex.web.security.termname", termName);
            httpRequest.setAttribute("cl.pelnorex.web.security.usercode", userCode);
            httpRequest.setAttribute("cl.pelnorex.web.security.profcode", profCode);
            httpRequest.setAttribute("cl.pelnorex.web.security.userword", state.userWord);
            chain.doFilter(request, response);
            return;
        } catch(final AuthTokenException e) {
            SecurityConfig.log.warning(e.getMessage());
            authorization.sendChallenge(httpRequest, httpResponse); return;
        } catch(final DigestAuthException e) {
            SecurityConfig.log.warning(e.getMessage());
            // A lockout gets status 423 and no challenge, so the client cannot retry right away.
            httpResponse.sendError(423, "Account Locked"); return;  // 423 Locked
        } catch(final Throwable e) {
            // Everything else, including the SQLException for a user missing from the database and
            // any JNDI failure, is logged with its stack trace and answered with 500.
            SecurityConfig.log.log(Level.SEVERE, e.toString(), e);
            httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); return;
        }
    }

    /**
     * Obtains the master password of a user and registers its client state.
     */
    private ClientState lookupUser(final String userCode, final int profCode, final String termName)
        throws NamingException, SQLException {
        String userWord;
        // Anonymous profile 9999999 uses the built-in password and never touches the database.
        if (profCode == 9999999 && "ANONYMOUS".equals(userCode)) {
            userWord = "293959088552190553080301269086729732440206622733088";
        } else {
            userWord = fetchUserWord(userCode, profCode, termName);
            if (userWord == null || userWord.isEmpty()) {
                throw new SQLException(new StringBuilder("User does not exist in database: ").append(userCode).toString());
            }
        }
        // The registry returns the client state for this user, carrying the password just
        // obtained, and the caller keeps using it for failure counting.
        return ClientStateRegistry.register(userCode, userWord);
    }

    private String fetchUserWord(final String userCode, final int profCode, final String termName)
        throws NamingException, SQLException {
        String outParam;
        // try-with-resources closes the statement and then the connection, even when execute
        // throws.
        try (Connection connection = getDataSource().getConnection();
                CallableStatement statement = connection.prepareCall("{call securityfx$word_get(?,?,?,?)}");) {
            statement.setString(1, userCode);
            statement.setInt(2, profCode);
            statement.setString(3, termName);
            statement.registerOutParameter(4, Types.VARCHAR);
            statement.execute();
            // getString returns null for an SQL NULL output, which lookupUser treats as an unknown
            // user.
            outParam = statement.getString(4);
        }
        return outParam;
    }

    private DataSource getDataSource() throws NamingException, SQLException {
        // If the lookup fails, the context is still closed and the field stays null, so the next
        // call tries again.
        if (dataSource == null) {
            InitialContext context = new InitialContext();
            try {
                dataSource = (DataSource)context.lookup(SecurityConfig.dataSourceJndiName);
            } finally {
                context.close();
            }
        }
        return dataSource;
    }
}

/*
 * Exercises SecurityFilter on /desktopfx and /ws through the shared example host, with
 * DesktopToken headers from TestHost.token. Each test asserts the status the filter returns: 200
 * to pass, 400 for an undecodable, reused or wrong-context token, 401 with a challenge for missing
 * or bad credentials, 402 for a creation time an hour off, and 423 after four failures. Database
 * users are stored with putWord; the directory test starts an in-memory LDAP server on the host
 * and port of SecurityConfig.ldapProviderUrl.
 */
package cl.pelnorex.web;

import static cl.pelnorex.web.TestHost.now;
import static cl.pelnorex.web.TestHost.send;
import static cl.pelnorex.web.TestHost.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class SecurityFilterTest {

    /**
     * Exact WWW-Authenticate value expected on a 401.
     */
    private static final String REALM = "DesktopToken realm=\"PELNOREX DesktopFX\"";
    /**
     * SOAPAction value, with its quotes; only the directory test sends it.
     */
    private static final String LOGIN = "\"http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/loginRequest\"";

    private static int status(final String path, final String authorization) throws Exception {
        return send("GET", path, "Authorization", authorization).statusCode();
    }

    @Test
    void schemaDocumentsPassWithoutAuthorization() throws Exception {
        // GET requests for ?wsdl and ?xsd=1 pass with no Authorization header.
        assertEquals(200, send("GET", "/desktopfx/SomeWebService?wsdl").statusCode());
        assertEquals(200, send("GET", "/desktopfx/SomeWebService?xsd=1").statusCode());
    }

    @Test
    void requestsWithoutValidHeaderAreRejected() throws Exception {
        // The same ?wsdl query sent by POST still needs a token.
        final HttpResponse<String> post = send("POST", "/desktopfx/SomeWebService?wsdl");
        assertEquals(401, post.statusCode());
        assertEquals(REALM, post.headers().firstValue("WWW-Authenticate").orElse(null));
        assertEquals(401, send("GET", "/desktopfx/SomeWebService").statusCode());
        // An Authorization header with another scheme gets 401, like a missing one.
        assertEquals(401, status("/ws/x", "Basic dXNlcjpwd2Q="));
        // A DesktopToken value that does not decode to a full token gets 400 and not 401.
        assertEquals(400, status("/ws/x", "DesktopToken AAAA"));
    }

    @Test
    void databaseUserPassesOnceWithItsWord() throws Exception {
        TestHost.putWord("DBUSER", 5, "word-1");
        // The word function ignores the token and returns the stored word, so the signature
        // matches the database row.
        final String header = token(now(0), "T1;DBUSER;5", t -> "word-1");
        final HttpResponse<String> ok = send("GET", "/ws/x", "Authorization", header);
        assertEquals(200, ok.statusCode());
        // "nonce=" only checks that the attribute is present, since the nonce is random.
        for (String line : new String[] {"version=116", "termname=T1", "usercode=DBUSER", "profcode=5", "userword=word-1", "nonce="}) {
            assertTrue(ok.body().contains("cl.pelnorex.web.security." + line), ok.body());
        }
        // The same header again carries the same nonce and is refused with 400.
        assertEquals(400, status("/ws/x", header));
    }

    @Test
    void wrongWordLocksDatabaseUser() throws Exception {
        TestHost.putWord("LOCKUSER", 5, "word-2");
        // Four wrong words get 401 each; the fifth attempt, though correct, gets 423.
        for (int i = 0; i < 4; i++) {
            assertEquals(401, status("/ws/x", token(now(0), "T1;LOCKUSER;5", t -> "wrong")));
        }
        assertEquals(423, status("/ws/x", token(now(0), "T1;LOCKUSER;5", t -> "word-2")));
    }

    @Test
    void unknownUserAndSkewedClockAreRejected() throws Exception {
        assertEquals(401, status("/ws/x", token(now(0), "T1;NOSUCHUSER;5", t -> "word")));
        TestHost.putWord("SKEWUSER", 5, "word-3");
        // The word is right, so only the creation time, one hour behind and then one hour ahead,
        // gives 402.
        assertEquals(402, status("/ws/x", token(now(-3_600_000), "T1;SKEWUSER;5", t -> "word-3")));
        assertEquals(402, status("/ws/x", token(now(3_600_000), "T1;SKEWUSER;5", t -> "word-3")));
    }

    @Test
    void anonymousUserPassesOnlyInAnonymousContext() throws Exception {
        final String payload = "T1;ANONYMOUS;9999999";
        // For ANONYMOUS the signing word is the token's own fingerprint and not a stored word.
        final HttpResponse<String> ok = send("GET", "/desktopfx/x", "Authorization", token(now(0), payload, AuthSupport::fingerprint));
        assertEquals(200, ok.statusCode());
        assertTrue(ok.body().contains("cl.pelnorex.web.security.userword=ANONYMOUS"), ok.body());
        // The same kind of token on /ws, which is not an anonymous context, gets 400.
        assertEquals(400, status("/ws/x", token(now(0), payload, AuthSupport::fingerprint)));
        // A bad signature still gets 401 in the anonymous context.
        assertEquals(401, status("/desktopfx/x", token(now(0), payload, t -> "wrong")));
    }

    @Test
    void anonymousStationPassesOnlyInAnonymousContext() throws Exception {
        final String payload = "T1;$STATION;5";
        assertEquals(200, status("/desktopfx/x", token(now(0), payload, AuthSupport::fingerprint)));
        assertEquals(400, status("/ws/x", token(now(0), payload, AuthSupport::fingerprint)));
    }

    /**
     * A token of a directory user: it is signed with the MAC of user and password.
     */
    private static String directoryToken(final String user, final String password) throws Exception {
        // The password travels encrypted in the payload, while the signing word is the MAC of user
        // and password.
        return token(now(0), TestHost.withPassword("T1;" + user + ";5", password), t -> AuthSupport.computeMac(user, password.toCharArray()));
    }

    @Test
    void directoryUserIsCheckedByLdapBind() throws Exception {
        final String user = "uid=alice,dc=example,dc=com";
        // The in-memory server listens on the host and port of the configured provider URL, so the
        // filter's bind reaches it.
        final URI ldap = URI.create(SecurityConfig.ldapProviderUrl);
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Only this DN with "secret" can bind.
        config.addAdditionalBindCredentials(user, "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName(ldap.getHost()), ldap.getPort(), null));
        final InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.startListening();
        try {
            final HttpResponse<String> ok = send("GET", "/ws/x", "SOAPAction", LOGIN, "Authorization", directoryToken(user, "secret"));
            assertEquals(200, ok.statusCode());
            // The userword attribute holds the MAC and not the password.
            assertTrue(ok.body().contains("cl.pelnorex.web.security.userword=" + AuthSupport.computeMac(user, "secret".toCharArray())), ok.body());
            for (int i = 0; i < 4; i++) {
                // Four wrong passwords get 401, and then the right one gets 423.
                assertEquals(401, send("GET", "/ws/x", "SOAPAction", LOGIN, "Authorization", directoryToken(user, "wrong")).statusCode());
            }
            assertEquals(423, send("GET", "/ws/x", "SOAPAction", LOGIN, "Authorization", directoryToken(user, "secret")).statusCode());
        } finally {
            // Runs in finally so the listener closes and its port is freed even when an assertion
            // fails.
            directory.shutDown(true);
        }
    }
}

/*
 * Drives DigestFilter at /digest on the shared example host. challenge fetches a 401 challenge,
 * answer computes an RFC 2617 qop=auth response for it, and each test checks the statuses that
 * follow. The tests cover the JDK client answering by itself, refusal of a reused nonce counter
 * and of a nonce taken out of NonceCache, and lockout after wrong passwords. Each test first
 * stores its own user's word with TestHost.putWord, so the credentials come from the database.
 */
package cl.pelnorex.web;

import static cl.pelnorex.web.TestHost.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class DigestFilterTest {

    /**
     * matches() needs the whole header, so the filter must keep this exact order and wording;
     * group 1 is the nonce and group 2 the opaque.
     */
    private static final Pattern CHALLENGE = Pattern.compile(
        "Digest realm=\"PELNOREX DesktopFX\", qop=\"auth\", nonce=\"([^\"]+)\", opaque=\"([^\"]+)\"");

    private static String md5(final String text) throws Exception {
        // BigInteger drops leading zeros, so %032x restores them: a digest whose first byte is
        // 0x0a prints as "0a…" and not "a…", giving the 32 lower-case hex digits RFC 2617 needs.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    /** Fetches a challenge and returns its nonce and opaque. */
    private static Matcher challenge() throws Exception {
        final HttpResponse<String> response = send("GET", "/digest/x");
        assertEquals(401, response.statusCode());
        final Matcher matcher = CHALLENGE.matcher(response.headers().firstValue("WWW-Authenticate").orElse(""));
        assertTrue(matcher.matches(), matcher.toString());
        return matcher;
    }

    /** Answers a challenge as RFC 2617 says for qop=auth, for GET /digest/x. */
    private static int answer(final Matcher challenge, final String user, final String password, final String nc) throws Exception {
        // HA1 is md5(user:realm:password) and HA2 is md5("GET:/digest/x"); the cnonce is fixed as
        // "c1", so among calls on one challenge only nc changes the response.
        final String response = md5(md5(user + ":PELNOREX DesktopFX:" + password) + ':' + challenge.group(1) + ':' + nc + ":c1:auth:" + md5("GET:/digest/x"));
        return send("GET", "/digest/x", "Authorization", "Digest username=\"" + user + "\", realm=\"PELNOREX DesktopFX\", nonce=\""
            + challenge.group(1) + "\", uri=\"/digest/x\", qop=auth, nc=" + nc + ", cnonce=\"c1\", response=\"" + response
            + "\", opaque=\"" + challenge.group(2) + '"').statusCode();
    }

    @Test
    void jdkClientPassesWithDatabaseWord() throws Exception {
        // The client below sends "dgalice" in lower case while the word is stored under DGALICE,
        // and the body must show usercode=DGALICE.
        TestHost.putWord("DGALICE", 5, "digest-word");
        // The second path checks that a request URI with a query string is accepted as well.
        for (String path : new String[] {"/digest/x", "/digest/x?a=1"}) {
            final HttpURLConnection con = (HttpURLConnection) new URL(TestHost.url(path)).openConnection();
            // HttpURLConnection answers the 401 challenge itself through this authenticator and
            // repeats the request.
            con.setAuthenticator(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication("T1:dgalice:5", "digest-word".toCharArray());
                }
            });
            assertEquals(200, con.getResponseCode(), path);
            try (InputStream in = con.getInputStream()) {
                final String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                for (String line : new String[] {"version=116", "termname=T1", "usercode=DGALICE", "profcode=5", "userword=digest-word"}) {
                    assertTrue(body.contains("cl.pelnorex.web.security." + line), body);
                }
            }
        }
    }

    @Test
    void replayedNonceIsChallenged() throws Exception {
        TestHost.putWord("DGBOB", 5, "bob-word");
        final Matcher challenge = challenge();
        // The first use of counter 00000001 passes; sending the same counter again on the same
        // nonce is refused.
        assertEquals(200, answer(challenge, "T1:DGBOB:5", "bob-word", "00000001"));
        assertEquals(401, answer(challenge, "T1:DGBOB:5", "bob-word", "00000001"));
        // the highest counter of the window (nc.window.size 100 from head 1), twice
        assertEquals(200, answer(challenge, "T1:DGBOB:5", "bob-word", "00000033"));
        assertEquals(401, answer(challenge, "T1:DGBOB:5", "bob-word", "00000033"));
        // a nonce the server no longer holds, as after its eviction
        NonceCache.getCache().remove(challenge.group(1));
        // Counter 00000002 has not been used yet, so this 401 comes only from the missing nonce.
        assertEquals(401, answer(challenge, "T1:DGBOB:5", "bob-word", "00000002"));
    }

    @Test
    void wrongPasswordIsChallengedUntilLocked() throws Exception {
        TestHost.putWord("DGCAROL", 5, "carol-word");
        final Matcher challenge = challenge();
        // "0000000" + nc gives the eight-digit counters 00000001 to 00000004; each is fresh, so
        // each 401 comes from the wrong password and not from a replay.
        for (int nc = 1; nc <= 4; nc++) {
            assertEquals(401, answer(challenge, "T1:DGCAROL:5", "wrong", "0000000" + nc));
        }
        // After four failures even the right password gets 423; counter 00000005 is fresh, so the
        // lock alone explains the status.
        assertEquals(423, answer(challenge, "T1:DGCAROL:5", "carol-word", "00000005"));
    }
}

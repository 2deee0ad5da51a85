package cl.pelnorex.web;

import cl.pelnorex.web.digest.DigestFilter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

public final class DigestAuthenticator {

    /**
     * This is the process-wide map from NonceCache, shared by every authenticator; it is not a
     * per-request copy.
     */
    public final Map<String, NonceWindow> nonces;
    public final DigestFilter filter;
    public final String defaultRealm;
    /**
     * The parsed fields below belong to a single request, so one instance should not be shared
     * across threads.
     */
    public String username;
    public String realm;
    public String nonce;
    public String uri;
    public String response;
    public String opaque;
    public String qop;
    public String nonceCount;
    public String clientNonce;
    public boolean stale;

    public DigestAuthenticator(DigestFilter filter) {
        this.filter = filter;
        this.nonces = NonceCache.getCache();
        this.defaultRealm = SecurityConfig.realmName;
    }

    /**
     * Parses a Digest Authentication parameter list and extracts the standard
     * Digest parameters: username, realm, nonce, uri, qop, nc, cnonce,
     * response, and opaque.
     *
     * The method handles both quoted and unquoted values, as well as escaped
     * quotes.
     *
     * @param header the comma-separated Digest parameters
     */
    public final void parseHeader(final String header) {
        final StringBuilder sb = new StringBuilder(50);
        final char[] chars = header.toCharArray();
        int cursor = 0;
        final int end = chars.length;

        // Unknown keys are ignored, and a key that appears twice keeps its last value.
        while (cursor < end) {
            // Skip leading spaces
            while (cursor < end && chars[cursor] == ' ') {
                cursor++;
            }

            // Parse key
            int keyStart = cursor;
            while (cursor < end && chars[cursor] != '=' && chars[cursor] != ' ') {
                cursor++;
            }
            final String key = new String(chars, keyStart, cursor - keyStart);

            // Skip to '='
            while (cursor < end && chars[cursor] != '=') {
                cursor++;
            }

            char c = '\0';
            // Skip whitespace after '='
            while (++cursor < end && (c = chars[cursor]) == ' ');

            // Parse value
            sb.setLength(0);
            if (c == '"') {
                // Quoted value
                while (++cursor < end && (c = chars[cursor]) != '"') {
                    if (c != '\\') {
                        sb.append(c);
                    } else {
                        // A backslash escapes the next character, so \" adds a quote; a trailing
                        // backslash at the end of input is dropped.
                        if (++cursor < end) {
                            sb.append(chars[cursor]);
                        }
                    }
                }
            } else {
                // Unquoted value
                while (cursor < end && (c = chars[cursor]) != ',' && c != ' ') {
                    sb.append(c);
                    cursor++;
                }
            }

            // Skip to next comma or end
            final String value = sb.toString();
            // Anything after the closing quote is discarded up to the next comma.
            while (cursor < end && chars[cursor] != ',') {
                cursor++;
            }

            // Assign known Digest parameters
            switch (key) {
                case "username":
                    this.username = value;
                    break;
                case "realm":
                    this.realm = value;
                    break;
                case "nonce":
                    this.nonce = value;
                    break;
                case "uri":
                    this.uri = value;
                    break;
                case "response":
                    this.response = value;
                    break;
                case "opaque":
                    this.opaque = value;
                    break;
                case "qop":
                    this.qop = value;
                    break;
                case "nc":
                    this.nonceCount = value;
                    break;
                case "cnonce":
                    this.clientNonce = value;
                    break;
            }

            // Step past the comma
            cursor++;
        }
    }

    /**
     * Computes the expected digest response according to RFC 2617.
     *
     * @param method   HTTP method (e.g., "POST")
     * @param uri      The request URI
     * @param password The user's password
     * @return The hex-encoded expected response digest
     */
    public final String computeResponse(final String method, final String uri, final String password) {
        final String ha1Input = this.username + ':' + this.realm + ':' + password;
        final String ha1Hash = Md5Hash.toHex(ha1Input);
        final String ha2Input = method + ":" + uri;
        final String ha2Hash = Md5Hash.toHex(ha2Input);
        // This follows the qop=auth form: MD5(HA1:nonce:nc:cnonce:qop:HA2). Any field left unset
        // becomes the text "null".
        final String finalInput = ha1Hash + ":" + this.nonce + ":" + this.nonceCount + ":" + this.clientNonce + ":" + this.qop + ":" + ha2Hash;
        return Md5Hash.toHex(finalInput);
    }

    /**
     * Sends a 401 response carrying a new Digest challenge. The nonce is the
     * issue time followed by the MD5 of client address, time and secret,
     * Base64-encoded, and is registered in the nonce cache.
     */
    public final void sendChallenge(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final String clientIp = request.getRemoteAddr();
        // Timestamps that strictly increase make each nonce unique even when two challenges fall
        // in the same millisecond.
        final long now = MonotonicClock.nextTimestamp();
        final String secret = RandomTokens.getSecret();
        final String opaqueData = RandomTokens.getOpaque();
        final String nonceInput = clientIp + ":" + now + ":" + secret;
        final byte[] nonceBytes = Md5Hash.md5(nonceInput);
        // Layout is the 8-byte big-endian issue time, then the 16-byte MD5, which is 24 bytes
        // before Base64.
        final byte[] nonceData = new byte[8 + nonceBytes.length];
        writeLong(nonceData, now);
        System.arraycopy(nonceBytes, 0, nonceData, 8, nonceBytes.length);
        final String nonce = Base64Codec.encode(nonceData);
        // The nonce is stored before the challenge is sent, so a client that answers at once will
        // find it.
        nonces.put(nonce, new NonceWindow(now, SecurityConfig.ncWindowSize));
        StringBuilder authHeader = new StringBuilder(150);
        authHeader.append("Digest realm=\"").append(this.defaultRealm).append('"');
        authHeader.append(", qop=\"auth\", nonce=\"").append(nonce).append('"');
        authHeader.append(", opaque=\"").append(opaqueData).append('"');
        if (this.stale) {
            authHeader.append(", stale=true");
        }
        response.setHeader("WWW-Authenticate", authHeader.toString());
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    /**
     * Writes value big-endian into dst[0..7]; dst must hold at least 8 bytes.
     */
    private static void writeLong(final byte[] dst, final long value) {
        dst[0] = (byte) (value >>> 56);
        dst[1] = (byte) (value >>> 48);
        dst[2] = (byte) (value >>> 40);
        dst[3] = (byte) (value >>> 32);
        dst[4] = (byte) (value >>> 24);
        dst[5] = (byte) (value >>> 16);
        dst[6] = (byte) (value >>> 8);
        dst[7] = (byte) value;
    }
}

package cl.pelnorex.web;

import java.nio.charset.StandardCharsets;

/**
 * Represents a decoded Authorization token.
 * 
 * This class de-obfuscates and parses the binary layout of the token: a
 * length-prefixed nonce block, creation time, payload and signature block. The payload is a
 * semicolon-separated list of three or four fields.
 */
public final class DecodedAuthToken extends AuthToken {

    /**
     * String representation of the token. It is constructed as:
     * created;termName;userCode;profile.
     */
    private final String tokenString;
    /**
     * The nonce bytes read from the token.
     */
    private final byte[] nonce;
    /**
     * The creation time read from the token, in ISO 8601 format.
     */
    private final String created;
    /**
     * The raw semicolon-separated payload.
     */
    private final String payload;
    /**
     * The first payload field, the terminal name.
     */
    private final String termName;
    /**
     * The second payload field, the user code.
     */
    private final String userCode;
    /**
     * The third payload field, the profile number.
     */
    private final String profile;
    /**
     * Optional fourth payload field, the encrypted password.
     */
    private final String encryptedPassword;
    /**
     * The signature bytes read from the end of the token.
     */
    private final byte[] signature;
    /**
     * The integer value of the third payload field, or -1 if the payload has
     * an unexpected number of fields.
     */
    private final int profCode;

    /**
     * Constructs a DecodedAuthToken by parsing and de-obfuscating a raw token.
     *
     * @param authorization The encoded token string.
     * @throws Exception If decoding or parsing fails.
     */
    public DecodedAuthToken(final String authorization) throws Exception {
        final byte[] tokenData = Base64Codec.decodeToken(authorization);
        // De-obfuscate bytes using a simple XOR transformation
        byte previous = tokenData[0];
        // Each byte is XORed with the original value of the byte before it, so current is saved
        // before it is overwritten. Byte 0 is left unchanged and acts as the seed.
        for (int i = 0, length = tokenData.length; ++i < length;) {
            final byte current = tokenData[i];
            tokenData[i] ^= previous;
            previous = current;
        }
        // Extract nonce
        int cursor = 1;
        // The four blocks each have a one-byte length prefix (0 to 255). A length that runs past
        // the data makes arraycopy throw.
        int length = tokenData[cursor++] & 0xFF;
        this.nonce = new byte[length];
        System.arraycopy(tokenData, cursor, this.nonce, 0, length);
        // Extract created
        cursor += length;
        length = tokenData[cursor++] & 0xFF;
        final byte[] createdBytes = new byte[length];
        System.arraycopy(tokenData, cursor, createdBytes, 0, length);
        cursor += length;
        this.created = new String(createdBytes, StandardCharsets.UTF_8);
        // Extract payload
        length = tokenData[cursor++] & 0xFF;
        final byte[] payloadBytes = new byte[length];
        System.arraycopy(tokenData, cursor, payloadBytes, 0, length);
        cursor += length;
        this.payload = new String(payloadBytes, StandardCharsets.UTF_8);
        // Extract signature
        length = tokenData[cursor++] & 0xFF;
        this.signature = new byte[length];
        System.arraycopy(tokenData, cursor, this.signature, 0, length);
        cursor += length;
        // Validate end offset
        if (cursor != tokenData.length) {
            throw new IllegalArgumentException("Invalid Authorization token");
        }
        // Parse payload fields
        final String[] parts = this.payload.split(";");
        length = parts.length;
        if (length == 3) {
            this.termName = parts[0];
            this.userCode = parts[1];
            this.profile = parts[2];
            // The field parsed as profCode is the same third field that is stored as profile.
            this.profCode = parseIntSafe(this.profile);
            this.encryptedPassword = null;
        } else if (length == 4) {
            this.termName = parts[0];
            this.userCode = parts[1];
            this.profile = parts[2];
            this.profCode = parseIntSafe(this.profile);
            this.encryptedPassword = parts[3];
        } else {
            this.termName = null;
            this.userCode = null;
            this.profile = null;
            this.profCode = -1;
            this.encryptedPassword = null;
        }
        // Build composite string
        this.tokenString = this.created + ';'
                + this.termName + ';'
                + this.userCode + ';'
                + this.profile;
    }

    @Override
    public final String getSummary() {
        return tokenString;
    }

    @Override
    public final byte[] getNonce() {
        return this.nonce;
    }

    @Override
    public final String getCreated() {
        return this.created;
    }

    @Override
    final String getPayload() {
        return this.payload;
    }

    @Override
    public final String getTermName() {
        return this.termName;
    }

    @Override
    public final String getUserCode() {
        return this.userCode;
    }

    @Override
    public final int getProfCode() {
        return this.profCode;
    }

    @Override
    public final String getEncryptedPassword() {
        return this.encryptedPassword;
    }

    @Override
    public final byte[] getSignature() {
        return this.signature;
    }
}

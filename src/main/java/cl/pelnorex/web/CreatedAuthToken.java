package cl.pelnorex.web;

/**
 * Represents a token built from its separate encoded parts rather than parsed
 * from a single Authorization value.
 * 
 * It extracts optional metadata fields from the semicolon-separated payload,
 * such as terminal name, user code and profile number.
 */
public final class CreatedAuthToken extends AuthToken {

    /**
     * The decoded nonce bytes, or null if decoding failed.
     */
    private final byte[] nonce;
    /**
     * The creation time of the token, in ISO 8601 format.
     */
    private final String created;
    /**
     * The original unparsed payload string (semicolon-delimited).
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
     * The integer value of the third payload field, or -1 if the payload has
     * an unexpected number of fields.
     */
    private final int profCode;
    /**
     * Optional fourth payload field, the encrypted password.
     */
    private final String encryptedPassword;
    /**
     * The decoded signature, or null if decoding failed.
     */
    private final byte[] signature;
    /**
     * Token metadata string in the format: created;termName;userCode;profile
     */
    private final String tokenString;

    /**
     * Constructs a new immutable token instance.
     *
     * @param nonce Encoded nonce bytes.
     * @param created The creation time of the token.
     * @param payload The raw payload string containing metadata (semicolon
     * separated).
     * @param signature Encoded signature.
     */
    public CreatedAuthToken(final String nonce, final String created, final String payload, final String signature) {
        this.created = created;
        this.payload = payload;
        this.nonce = decodeOrNull(nonce);
        this.signature = decodeOrNull(signature);
        // A null payload throws NullPointerException here, while a bad nonce or signature only
        // becomes null.
        final String[] parts = this.payload.split(";");
        final int length = parts.length;
        // Fields are assigned in the same way as DecodedAuthToken, so both kinds of token answer
        // the accessors the same.
        if (length == 3) {
            this.termName = parts[0];
            this.userCode = parts[1];
            this.profile = parts[2];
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
        // Missing fields appear as the text "null"; for example "u;null;null;null".
        this.tokenString = created + ';' + termName + ';' + userCode + ';' + profile;
    }

    @Override
    public final String getSummary() {
        return this.tokenString;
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

    /**
     * Attempts to decode an encoded string. Returns null if decoding fails.
     *
     * @param encoded The encoded string.
     * @return Decoded byte array or null if invalid.
     */
    private static byte[] decodeOrNull(final String encoded) {
        try {
            // Any decoding failure, including a null input, becomes null, so callers must check
            // getKey and getIv.
            return Base64Codec.decode(encoded);
        } catch (Throwable ignored) {
        }
        return null;
    }
}

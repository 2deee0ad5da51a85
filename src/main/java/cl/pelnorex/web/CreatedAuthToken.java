package cl.pelnorex.web;

/**
 * Represents a token built from its separate encoded parts rather than parsed
 * from a single Authorization value.
 * 
 * It extracts optional metadata fields from the semicolon-separated payload,
 * such as nonce, client address and creation field.
 */
public final class CreatedAuthToken extends AuthToken {

    /**
     * The decoded key bytes, or null if decoding failed.
     */
    private final byte[] salt;
    /**
     * The user ID associated with the token.
     */
    private final String userId;
    /**
     * The original unparsed payload string (semicolon-delimited).
     */
    private final String payload;
    /**
     * The first payload field.
     */
    private final String nonce;
    /**
     * The second payload field, the client address.
     */
    private final String clientAddress;
    /**
     * The third payload field.
     */
    private final String created;
    /**
     * The integer value of the third payload field, or -1 if the payload has
     * an unexpected number of fields.
     */
    private final int expiry;
    /**
     * Optional fourth payload field.
     */
    private final String extra;
    /**
     * The decoded initialization vector (IV), or null if decoding failed.
     */
    private final byte[] signature;
    /**
     * Token metadata string in the format: userId;nonce;clientAddress;created
     */
    private final String tokenString;

    /**
     * Constructs a new immutable token instance.
     *
     * @param salt Encoded key bytes.
     * @param userId The user ID associated with the token.
     * @param payload The raw payload string containing metadata (semicolon
     * separated).
     * @param iv Encoded initialization vector.
     */
    public CreatedAuthToken(final String salt, final String userId, final String payload, final String iv) {
        this.userId = userId;
        this.payload = payload;
        this.salt = decodeOrNull(salt);
        this.signature = decodeOrNull(iv);
        // A null payload throws NullPointerException here, while a bad salt or IV only becomes
        // null.
        final String[] parts = this.payload.split(";");
        final int length = parts.length;
        // Fields are assigned in the same way as DecodedAuthToken, so both kinds of token answer
        // the accessors the same.
        if (length == 3) {
            this.nonce = parts[0];
            this.clientAddress = parts[1];
            this.created = parts[2];
            this.expiry = parseIntSafe(this.created);
            this.extra = null;
        } else if (length == 4) {
            this.nonce = parts[0];
            this.clientAddress = parts[1];
            this.created = parts[2];
            this.expiry = parseIntSafe(this.created);
            this.extra = parts[3];
        } else {
            this.nonce = null;
            this.clientAddress = null;
            this.created = null;
            this.expiry = -1;
            this.extra = null;
        }
        // Missing fields appear as the text "null"; for example "u;null;null;null".
        this.tokenString = userId + ';' + nonce + ';' + clientAddress + ';' + created;
    }

    @Override
    public final String getUserName() {
        return this.tokenString;
    }

    @Override
    public final byte[] getKey() {
        return this.salt;
    }

    @Override
    public final String getNonce() {
        // Accessor names differ from the fields they return; this mapping matches
        // DecodedAuthToken.
        return this.userId;
    }

    @Override
    final String getDomain() {
        return this.payload;
    }

    @Override
    public final String getSecret() {
        return this.nonce;
    }

    @Override
    public final String getUser() {
        return this.clientAddress;
    }

    @Override
    public final int getSequence() {
        return this.expiry;
    }

    @Override
    public final String getEncryptedToken() {
        return this.extra;
    }

    @Override
    public final byte[] getIv() {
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

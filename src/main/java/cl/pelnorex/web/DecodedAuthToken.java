package cl.pelnorex.web;

import java.nio.charset.StandardCharsets;

/**
 * Represents a decoded Authorization token.
 * 
 * This class de-obfuscates and parses the binary layout of the token: a
 * length-prefixed key block, user ID, payload and IV block. The payload is a
 * semicolon-separated list of three or four fields.
 */
public final class DecodedAuthToken extends AuthToken {

    /**
     * String representation of the token. It is constructed as:
     * userId;nonce;clientAddress;created.
     */
    private final String tokenString;
    /**
     * The key bytes read from the token.
     */
    private final byte[] salt;
    /**
     * The user ID read from the token.
     */
    private final String userId;
    /**
     * The raw semicolon-separated payload.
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
     * Optional fourth payload field.
     */
    private final String extra;
    /**
     * The IV bytes read from the end of the token.
     */
    private final byte[] signature;
    /**
     * The integer value of the third payload field, or -1 if the payload has
     * an unexpected number of fields.
     */
    private final int expiry;

    /**
     * Constructs a DecodedAuthToken by parsing and de-obfuscating a raw token.
     *
     * @param authorization The encoded token string.
     * @throws Exception If decoding or parsing fails.
     */
    public DecodedAuthToken(final String authorization) throws Exception {
        final byte[] tokenData = Base64Codec.decodeToken(authorization);
        // De-obfuscate bytes using a simple XOR transformation
        byte salt = tokenData[0];
        // Each byte is XORed with the original value of the byte before it, so current is saved
        // before it is overwritten. Byte 0 is left unchanged and acts as the seed.
        for (int i = 0, length = tokenData.length; ++i < length;) {
            final byte current = tokenData[i];
            tokenData[i] ^= salt;
            salt = current;
        }
        // Extract salt
        int cursor = 1;
        // The four blocks each have a one-byte length prefix (0 to 255). A length that runs past
        // the data makes arraycopy throw.
        int length = tokenData[cursor++] & 0xFF;
        this.salt = new byte[length];
        System.arraycopy(tokenData, cursor, this.salt, 0, length);
        // Extract userId
        cursor += length;
        length = tokenData[cursor++] & 0xFF;
        final byte[] userBytes = new byte[length];
        System.arraycopy(tokenData, cursor, userBytes, 0, length);
        cursor += length;
        this.userId = new String(userBytes, StandardCharsets.UTF_8);
        // Extract payload
        length = tokenData[cursor++] & 0xFF;
        final byte[] payloadBytes = new byte[length];
        System.arraycopy(tokenData, cursor, payloadBytes, 0, length);
        cursor += length;
        this.payload = new String(payloadBytes, StandardCharsets.UTF_8);
        // Extract IV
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
            this.nonce = parts[0];
            this.clientAddress = parts[1];
            this.created = parts[2];
            // The field parsed as expiry is the same third field that is stored as created.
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
        // Build composite string
        this.tokenString = this.userId + ';'
                + this.nonce + ';'
                + this.clientAddress + ';'
                + this.created;
    }

    @Override
    public final String getUserName() {
        return tokenString;
    }

    @Override
    public final byte[] getKey() {
        return this.salt;
    }

    @Override
    public final String getNonce() {
        // Accessor names differ from the fields they return; for example this one returns userId.
        // Callers depend on this mapping.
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
}

/*
 * Checks that a token built from its parts and one parsed from the chained, length-prefixed form
 * that TestHost.encode writes give the same signature under one word and the same decrypted
 * password.
 */
package cl.pelnorex.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class AuthTokenTest {

    @Test
    void createdTokenAnswersAsDecodedToken() throws Exception {
        // The payload gets a fourth field, the password encrypted with a key taken from the
        // fingerprint of the three fields, so decryption can recover "pa55".
        final String payload = TestHost.withPassword("T1;BOB;7", "pa55");
        final byte[] nonce = {1, 2, 3, 4, 5, 6, 7, 8};
        final byte[] signature = {9, 10, 11, 12};
        final String created = TestHost.now(0);
        final AuthToken createdToken = new CreatedAuthToken(Base64Codec.encode(nonce), created, payload, Base64Codec.encode(signature));
        final AuthToken decodedToken = new DecodedAuthToken(TestHost.encode(nonce, created, payload, signature));
        assertArrayEquals(AuthSupport.computeSignature(decodedToken, "word"), AuthSupport.computeSignature(createdToken, "word"));
        // Reading the password back from the payload shows that decryption reverses
        // TestHost.withPassword.
        assertArrayEquals("pa55".toCharArray(), AuthSupport.decryptToken(createdToken));
        assertArrayEquals(AuthSupport.decryptToken(decodedToken), AuthSupport.decryptToken(createdToken));
    }
}

package cl.pelnorex.web;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides thread-safe access to AES/CBC/PKCS5Padding decryption using pooled
 * {@link javax.crypto.Cipher} instances.
 *
 * This utility class allows decryption of data previously encrypted using
 * AES in CBC mode with PKCS5 padding. It reuses Cipher objects, avoiding
 * repeated instantiation, and ensures thread safety through a
 * {@link java.util.concurrent.ConcurrentLinkedQueue}.
 *
 * Usage:
 * <pre>{@code
 * byte[] decrypted = AesDecryptor.decrypt(encryptedBytes, aesKey, ivBytes);
 * }</pre>
 *
 * Only the first 16 bytes of the key and IV are used.
 */
final class AesDecryptor {

    /**
     * Only the static decrypt method reaches the shared instance, so all callers draw from one
     * cipher pool.
     */
    private AesDecryptor() {}

    /**
     * Thread-safe pool of Cipher instances.
     */
    private final ConcurrentLinkedQueue<Cipher> cipherPool = new ConcurrentLinkedQueue<>();

    /**
     * Acquires a Cipher instance from the pool or creates a new one.
     *
     * @return a Cipher instance for AES/CBC/PKCS5Padding
     */
    private Cipher acquireCipher() {
        // The pool never shrinks; it holds at most as many ciphers as were in use at the same
        // moment.
        Cipher cipher = cipherPool.poll();
        if (cipher == null) {
            try {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } catch (Throwable t) {
                throw new InternalError("AES cipher is not available");
            }
        }
        return cipher;
    }

    /**
     * Performs decryption using a pooled Cipher configured with AES/CBC/PKCS5Padding.
     *
     * @param encryptedBytes the encrypted data to decrypt
     * @param key the AES secret key
     * @param iv the initialization vector
     * @return decrypted plaintext as a byte array
     * @throws Exception if decryption fails
     */
    private byte[] decryptBlock(final byte[] encryptedBytes, final byte[] key, final byte[] iv) throws Exception {
        final Cipher cipher = acquireCipher();
        try {
            // Only bytes 0 to 15 are used, so AES-128 is always used, whatever the key length.
            // decrypt checks beforehand that at least 16 bytes exist.
            final SecretKeySpec keySpec = new SecretKeySpec(key, 0, 16, "AES");
            final IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, 16);
            // init resets the cipher, so state left by an earlier failed doFinal does not carry
            // over.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(encryptedBytes);
        } finally {
            // The cipher goes back to the pool even when doFinal throws, for example on bad
            // padding.
            cipherPool.add(cipher);
        }
    }

    /** Singleton instance of this class. */
    private static final AesDecryptor instance = new AesDecryptor();

    /**
     * Decrypts the given encrypted byte array using AES/CBC/PKCS5Padding
     * with the provided key and IV, using a pooled Cipher instance.
     *
     * @param encryptedBytes the bytes to decrypt (must not be null)
     * @param key the AES key bytes (at least 16 bytes)
     * @param iv the AES IV bytes (at least 16 bytes)
     * @return decrypted plaintext
     * @throws Exception if decryption fails
     * @throws NullPointerException if the encrypted bytes are null
     * @throws IllegalArgumentException if key or IV is null or too short
     */
    static byte[] decrypt(final byte[] encryptedBytes, final byte[] key, final byte[] iv) throws Exception {
        if (encryptedBytes == null) {
            throw new NullPointerException("bytes is null");
        }
        if (key == null || key.length < 16) {
            throw new IllegalArgumentException("key is null or too short");
        }
        if (iv == null || iv.length < 16) {
            throw new IllegalArgumentException("iv is null or too short");
        }
        return instance.decryptBlock(encryptedBytes, key, iv);
    }
}

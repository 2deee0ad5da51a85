/*
 * Wraps a private copy of a byte array so that equal contents give equal keys, with the content
 * hash computed once at construction.
 */
package cl.pelnorex.web;

import java.util.Arrays;

final class ByteArrayKey {

    private final byte[] bytes;
    private final int hash;

    ByteArrayKey(final byte[] bytes) {
        final int length = bytes.length;
        this.bytes = new byte[length];
        // Copying keeps later writes to the caller's array from changing this key's equality or
        // its cached hash.
        System.arraycopy(bytes, 0, this.bytes, 0, length);
        this.hash = Arrays.hashCode(this.bytes);
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof ByteArrayKey) {
            return Arrays.equals(this.bytes, ((ByteArrayKey) other).bytes);
        }
        return false;
    }
}

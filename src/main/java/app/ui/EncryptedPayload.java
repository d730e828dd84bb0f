/*
 * Holds an IV string, ciphertext bytes and a second ciphertext string. It implements equals,
 * hashCode and toString field by field, in the order iv, bytes, string, much like a data class.
 */
package app.ui;

import java.util.Arrays;

import runtime.Checks;

public final class EncryptedPayload {
    public final String iv;
    public final byte[] ciphertext;
    public final String ciphertextBase64;

    public EncryptedPayload(byte[] ciphertext, String iv, String ciphertextBase64) {
        this.iv = iv;
        this.ciphertext = ciphertext;
        this.ciphertextBase64 = ciphertextBase64;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EncryptedPayload)) {
            return false;
        }
        if (!Checks.areEqual(this.iv, ((EncryptedPayload) obj).iv)) {
            return false;
        }
        if (!Checks.areEqual(this.ciphertext, ((EncryptedPayload) obj).ciphertext)) {
            return false;
        }
        return Checks.areEqual(this.ciphertextBase64, ((EncryptedPayload) obj).ciphertextBase64);
    }

    @Override
    public int hashCode() {
        // Computes (ivHash*31 + arrayHash)*31 + stringHash. For example, hashes 1, 2 and 3 give
        // (31+2)*31+3 = 1026. Arrays.hashCode uses the byte contents, and a null iv or string
        // throws NullPointerException here.
        return this.ciphertextBase64.hashCode() + ((Arrays.hashCode(this.ciphertext) + (this.iv.hashCode() * 31)) * 31);
    }

    @Override
    public String toString() {
        // Prints every byte of the array, so the output grows with the ciphertext length; toString
        // labels the two strings as Base64.
        return "EncryptedPayload(ivB64=" + this.iv + ", ciphertext=" + Arrays.toString(this.ciphertext) + ", ciphertextB64=" + this.ciphertextBase64 + ")";
    }
}

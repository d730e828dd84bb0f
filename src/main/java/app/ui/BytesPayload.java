/*
 * Payload variant that carries a raw byte array, kept by reference.
 */
package app.ui;

public final class BytesPayload extends Payload {
    public final byte[] bytes;

    public BytesPayload(byte[] bArr) {
        this.bytes = bArr;
    }
}

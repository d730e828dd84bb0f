/*
 * Payload variant whose content is the byte array passed in.
 */
package app.ui;

public final class ByteArrayPayload extends Payload {
    public final byte[] bytes;

    public ByteArrayPayload(byte[] bytes) {
        super();
        this.bytes = bytes;
    }
}

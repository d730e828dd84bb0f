/*
 * Holds a byte array and a length count, both fixed at construction.
 */
package app.ui;

public final class AudioChunk extends Payload {
    public final byte[] data;
    public final int length;

    public AudioChunk(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }
}

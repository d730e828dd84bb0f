/*
 * Describes the outcome of a streamed playback: whether it completed, how many bytes were played
 * and at what sample rate. Equality and hashing use all three fields.
 */
package app.ui;

public final class StreamPlaybackOutcome {
    public final boolean completed;
    public final int bytesPlayed;
    public final int sampleRate;

    public StreamPlaybackOutcome(boolean completed, int bytesPlayed, int sampleRate) {
        this.completed = completed;
        this.bytesPlayed = bytesPlayed;
        this.sampleRate = sampleRate;
    }

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof StreamPlaybackOutcome)) return false;
        StreamPlaybackOutcome e = (StreamPlaybackOutcome) obj;
        if (this.completed != e.completed) return false;
        if (this.bytesPlayed != e.bytesPlayed) return false;
        return this.sampleRate == e.sampleRate;
    }

    /**
     * Folds the fields as (completed * 31 + bytesPlayed) * 31 + sampleRate, using their hashes.
     * For example, completed true (hash 1231), 0 bytes and 16000 Hz give 1231 * 961 + 16000 =
     * 1198991.
     */
    public final int hashCode() {
        return Integer.hashCode(this.sampleRate)
                + ((Integer.hashCode(this.bytesPlayed)
                                + (Boolean.hashCode(this.completed) * 31))
                        * 31);
    }

    public final String toString() {
        return "StreamPlaybackOutcome(completed="
                + this.completed
                + ", bytesPlayed="
                + this.bytesPlayed
                + ", sampleRate="
                + this.sampleRate
                + ")";
    }
}

/*
 * Runs one of three static ProgressiveMediaPeriod helpers on the stored period, chosen by kind: 0
 * picks d, 1 picks b and every other value picks c.
 */
package androidx.media3.exoplayer.source;

public final class j_2 implements Runnable {
    public final int a;
    public final ProgressiveMediaPeriod b;

    public j_2(ProgressiveMediaPeriod period, int kind) {
        this.a = kind;
        this.b = period;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (a) {
            case 0:
                ProgressiveMediaPeriod.d(this.b);
                return;
            case 1:
                ProgressiveMediaPeriod.b(this.b);
                return;
            default:
                ProgressiveMediaPeriod.c(this.b);
                return;
        }
    }
}

/*
 * Wraps one load event in a Runnable so it can be delivered later on whatever thread runs it.
 * run() passes the stored dispatcher, listener, LoadEventInfo and MediaLoadData unchanged to one
 * of three static EventDispatcher helpers.
 */
package androidx.media3.exoplayer.source;

public final class f_2 implements Runnable {
    public final int a;
    public final MediaSourceEventListener.EventDispatcher b;
    public final MediaSourceEventListener c;
    public final LoadEventInfo d;
    public final MediaLoadData e;

    public f_2(MediaSourceEventListener.EventDispatcher dispatcher, MediaSourceEventListener listener, LoadEventInfo loadInfo, MediaLoadData mediaLoadData, int kind) {
        this.a = kind;
        this.b = dispatcher;
        this.c = listener;
        this.d = loadInfo;
        this.e = mediaLoadData;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kinds 0 and 1 select helpers c and d. Every other kind, not only 2, falls through to
        // helper a.
        switch (a) {
            case 0:
                MediaSourceEventListener.EventDispatcher.c(this.b, this.c, this.d, this.e);
                return;
            case 1:
                MediaSourceEventListener.EventDispatcher.d(this.b, this.c, this.d, this.e);
                return;
            default:
                MediaSourceEventListener.EventDispatcher.a(this.b, this.c, this.d, this.e);
                return;
        }
    }
}

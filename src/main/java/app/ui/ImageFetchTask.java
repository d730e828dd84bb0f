/*
 * Fetches one TTS audio clip on a worker, stores it in AppState.audioCache, and removes its id
 * from AppState.pendingAudioIds when done. The generation and serial pair is checked with
 * AppState.isSessionCurrent both before the request and after it returns, so a clip that arrives
 * after its session moved on is not cached. During the fetch, the AtomicReference passed to
 * fetchTtsAudio sits in the shared AppState.activeConnections set. Afterwards it is read back as
 * an HttpURLConnection and disconnected.
 */
package app.ui;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import runtime.Checks;

public final class ImageFetchTask implements Runnable {

    public final int generation;
    public final int serial;
    public final Context context;
    public final int audioId;

    public ImageFetchTask(int i, int i2, Context context, int i3) {
        this.generation = i;
        this.serial = i2;
        this.context = context;
        this.audioId = i3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int generation = this.generation;
        int serial = this.serial;
        Context context = this.context;
        int audioId = this.audioId;
        ConcurrentHashMap.KeySetView pendingIds = AppState.pendingAudioIds;
        AtomicReference atomicReference = new AtomicReference(null);
        Set activeConnections = AppState.activeConnections;
        activeConnections.add(atomicReference);
        try {
            AppState appState = AppState.INSTANCE;
            if (AppState.isSessionCurrent(generation, serial)) {
                DaniApiClient daniApiClient = DaniApiClient.INSTANCE;
                byte[] bytesFetchTtsAudio = DaniApiClient.fetchTtsAudio(context, audioId, atomicReference);
                // Null results and bodies of 44 bytes or fewer are not cached.
                if (bytesFetchTtsAudio != null && bytesFetchTtsAudio.length > 44 && AppState.isSessionCurrent(generation, serial)) {
                    ChatStore chatStore = ChatStore.INSTANCE;
                    ConcurrentHashMap concurrentHashMap = AppState.audioCache;
                    // Once four entries are cached, drop the first key before adding a new one
                    if (concurrentHashMap.size() >= 4) {
                        Iterable iterable = concurrentHashMap.keySet();
                        Checks.checkNotNullValue("<get-keys>(...)", iterable);
                        Object first;
                        if (iterable instanceof List) {
                            List list = (List) iterable;
                            first = !list.isEmpty() ? list.get(0) : null;
                        } else {
                            Iterator iterator = iterable.iterator();
                            first = iterator.hasNext() ? iterator.next() : null;
                        }
                        Integer oldestKey = (Integer) first;
                        if (oldestKey != null) {
                            concurrentHashMap.remove(oldestKey);
                        }
                    }
                    // A new id arriving at four cached entries ends with four again: one was
                    // removed above and this one is added.
                    concurrentHashMap.put(Integer.valueOf(audioId), bytesFetchTtsAudio);
                }
            }
        } catch (Throwable th) {
        }
        activeConnections.remove(atomicReference);
        // getAndSet(null) takes the connection and empties the reference in one step, so this task
        // disconnects only a connection still held there.
        HttpURLConnection httpURLConnection = (HttpURLConnection) atomicReference.getAndSet(null);
        if (httpURLConnection != null) {
            try {
                httpURLConnection.disconnect();
            } catch (Throwable th2) {
            }
        }
        // The id is removed last, so it stays marked pending until the cache and connection work
        // are done.
        pendingIds.remove(Integer.valueOf(audioId));
    }
}

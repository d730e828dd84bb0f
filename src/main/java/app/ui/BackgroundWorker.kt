/*
 * Runs one of several background jobs on the calling thread, chosen by kind, and shares state
 * through AppState, ChatStore and ChatStateStore. Kind 0 is a polling loop that repeats while
 * AppState.running is set. It waits on AppState.lock when the app is not ready or a poll fails,
 * and otherwise applies each server payload. Kind 2 refreshes the conversation list, reconciles
 * pinned ids and posts a StateUpdater, repeating while fetchAgain is set, then clears
 * AppState.busy. Kind 1 restores state, kind 3 stops the voice service, and any other kind plays a
 * short vibration.
 */
package app.ui

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.os.Vibrator
import android.os.VibratorManager
import androidx.media3.common.SharedHelpers
import collections.ListUtils
import math.MathUtils
import org.json.JSONObject
import text.StringChecks
import text.StringUtils

class BackgroundWorker(val context: Context, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // Conversation refresh. Any Throwable is swallowed and busy.set(false) comes after the
            // catch, so a failed fetch still clears busy.
            2 -> {
                val b = context
                try {
                    do {
                        // Cleared before each request, so a new refresh asked for while this
                        // request is in flight makes the do-while run once more.
                        AppState.fetchAgain = false
                        AppState.lastFetchMs = SystemClock.elapsedRealtime()
                        var obj: JSONObject? = null
                        var l: Long
                        // The limit is clamped to 1..200, so 60 passes unchanged. A null result or
                        // ok=false skips all processing for this round.
                        obj = DaniApiClient.requestJson(b, "GET", 
                            "/api/dani/conversations?limit=" + MathUtils.coerceIn(60, 1, 200),
                            null, true, 5500, 10000)
                        if (obj != null && obj.optBoolean("ok", false)) {
                            val list = DaniApiClient.parseConversations(obj)
                            // Only a non-negative sessions_seq updates AppState.sessionsSeq. The
                            // raw value still goes into the StateUpdater, and that value is -1
                            // when the key is absent.
                            val optInt = obj.optInt("sessions_seq", -1)
                            if (optInt >= 0) {
                                AppState.sessionsSeq = optInt
                            }
                            val elapsedRealtime = SystemClock.elapsedRealtime()
                            val z = ChatStore.isPinnedSyncDirty(b)
                            // i is 1 when local pins are marked dirty, or when lastLinkMs lies
                            // 0..6000 ms in the past. In that case server pin data must not
                            // overwrite the stored pins. For example, lastLinkMs 4000 ms ago gives
                            // i=1. A negative elapsed time counts as stale and gives 0.
                            val i: Int
                            if (!z) {
                                if (AppState.lastLinkMs > 0L) {
                                    l = elapsedRealtime - AppState.lastLinkMs
                                    if (0L <= l && l < 6001L) {
                                        i = 1
                                    } else {
                                        i = 0
                                    }
                                } else {
                                    i = 0
                                }
                            } else {
                                i = 1
                            }
                            val list1 = DaniApiClient.parsePinnedCids(obj)
                            // With no hold, server pins win. An explicit pinned_cids list is saved
                            // as is. Without one, the pinned flags on items are merged, keeping
                            // the existing local order first.
                            if (i == 0) {
                                if (list1 != null) {
                                    ChatStore.savePinnedConversationIds(b, list1)
                                } else if (list.any { it.pinned }) {
                                    val list2 = ChatStore.getPinnedConversationIds(b)
                                    val list3 = ArrayList(list.filter { it.pinned })
                                    // set holds server-pinned ids not yet placed, and remove()
                                    // both tests and consumes an id, so each id is added once.
                                    // Example: local [b,x,a] and server-pinned items [a,c,b] give
                                    // [b,a,c].
                                    val set = HashSet<String>()
                                    for (a in list3) {
                                        set.add(a.conversationId)
                                    }
                                    val list4 = ArrayList<String>(set.size)
                                    for (s in list2) {
                                        if (set.remove(s)) {
                                            list4.add(s as String)
                                        }
                                    }
                                    for (a in list) {
                                        if (a.pinned && set.remove(a.conversationId)) {
                                            list4.add(a.conversationId)
                                        }
                                    }
                                    ChatStore.savePinnedConversationIds(b, list4)
                                }
                            } else if (z) {
                                AppState.applyPinnedList(b, list1)
                            }
                            // Re-read after any save above, so the membership set matches what was
                            // just stored.
                            val list2 = ChatStore.getPinnedConversationIds(b)
                            val set = ListUtils.toSet(list2)
                            val i1: Int
                            // The same kind of guard as above, with a window of 0..3000 ms after
                            // lastAutoRouteMs. Inside that window the server's auto_route_pinned
                            // does not overwrite the stored setting.
                            if (AppState.lastAutoRouteMs > 0L) {
                                l = elapsedRealtime - AppState.lastAutoRouteMs
                                if (0L <= l && l < 3001L) {
                                    i1 = 1
                                } else {
                                    i1 = 0
                                }
                            } else {
                                i1 = 0
                            }
                            if (obj.has("auto_route_pinned") && i1 == 0) {
                                val optBoolean = obj.optBoolean("auto_route_pinned", true)
                                if (optBoolean != ChatStore.isAutoRoutePinned(b)) {
                                    ChatStore.setAutoRoutePinned(b, optBoolean)
                                }
                            }
                            val z1 = ChatStore.isAutoRoutePinned(b)
                            // The server's active conversation is adopted only when no active id
                            // is set locally. Its title is taken only if it is non-empty after
                            // trimming; otherwise the existing activeTitle is kept.
                            if (AppState.activeCid.isEmpty()) {
                                val s1 = obj.optString("active_cid", "")
                                val s2 = StringUtils.trim(s1).toString()
                                val s3 = obj.optString("active_conv_title", "")
                                val s4 = StringUtils.trim(s3).toString()
                                if (s2.length > 0) {
                                    AppState.activeCid = s2
                                    if (s4.length > 0) {
                                        AppState.activeTitle = s4
                                    }
                                    ChatStore.setActiveConversation(b, s2, AppState.activeTitle)
                                }
                            }
                            val s = AppState.activeCid
                            val list3 = ArrayList<DaniConversationItem>(list.size)
                            for (a2 in list) {
                                // Each item is copied with a recomputed state. The active
                                // conversation gets an unread count of 0. z3 is true if the id is
                                // in the stored pin set, or if server pins apply, no pinned_cids
                                // key came, and the server flagged the item pinned.
                                val z2 = s.length > 0 && a2.conversationId == s
                                val z3: Boolean
                                if (set.contains(a2.conversationId) || (i == 0) && !obj.has("pinned_cids") && a2.pinned) {
                                    z3 = true
                                } else {
                                    z3 = false
                                }
                                list3.add(DaniConversationItem.copy(a2, false, null, if (z2) 0 else a2.unreadCount, z3, z2, 0xC0))
                            }
                            // For a real conversation id, activeTitle follows the matching list
                            // entry's trimmed title. The "new" sentinel only gets a localized
                            // default title when its title is blank, and that title is English
                            // when Localizer has no context.
                            if (s.length > 0 && s != "new") {
                                val a2 = list3.firstOrNull { it.conversationId == s }
                                val s2 = a2?.title?.let { StringUtils.trim(it).toString() } ?: ""
                                if (s2.length > 0 && s2 != AppState.activeTitle) {
                                    AppState.activeTitle = s2
                                    ChatStore.setActiveConversation(b, s, s2)
                                }
                            } else if (s == "new" && StringChecks.isBlank(AppState.activeTitle)) {
                                val a2 = Localizer.languages
                                val c = Localizer.appContext
                                AppState.activeTitle = if (c == null) "New conversation" else Localizer.localize(c, "Cu\u1ed9c tr\u00f2 chuy\u1ec7n m\u1edbi", "New conversation")
                            }
                            // The unread sum skips the active conversation and floors negative
                            // counts at 0. For example, counts 3, -1 and 2, where the 2 is the
                            // active conversation, sum to 3.
                            var i2 = 0
                            for (a2 in list3) {
                                val j = if (a2.conversationId == s) 0 else a2.unreadCount.coerceAtLeast(0)
                                i2 += j
                            }
                            // The server's unread_total replaces the local sum only when its
                            // active_cid matches the local active id. It is also floored at 0.
                            if (obj.has("unread_total")) {
                                val s2 = obj.optString("active_cid", "")
                                if (s == StringUtils.trim(s2).toString()) {
                                    i2 = obj.optInt("unread_total", i2)
                                    if (i2 < 0) {
                                        i2 = 0
                                    }
                                }
                            }
                            // Ids of conversations flagged running, kept in list order without
                            // duplicates.
                            val set1 = LinkedHashSet<String>()
                            for (a2 in list3) {
                                if (a2.running && a2.conversationId.length > 0) {
                                    set1.add(a2.conversationId)
                                }
                            }
                            // The cache is written before the state update is posted, so both see
                            // the same list.
                            ChatStore.saveConversationsCache(b, list3)
                            ChatStateStore.updateState(StateUpdater(list3, list2, z1, i2, set1, optInt))
                        }
                    } while (AppState.fetchAgain && AppState.running.get())
                } catch (e: Throwable) {
                }
                AppState.busy.set(false)
            }
            3 -> {
                val b = context
                AppState.stopVoiceService(b, 126)
            }
            1 -> {
                val b = context
                AppState.restoreState(b)
            }
            // Polling loop. running is checked before each pass and again right after the blocking
            // poll, so a stop takes effect without applying a late response.
            0 -> {
                val b = context
                android.os.Process.setThreadPriority(10)
                AppState.loadState(b)
                AppState.updateNotification(b, true)
                // The first poll starts from sequence 0 and, per the wait rule below, passes a
                // wait argument of 0.
                AppState.lastSeq = 0
                var l = 0L
                while (true) {
                    val c = AppState.running
                    if (!c.get()) {
                        return@run
                    }
                    AppState.checkNetwork(b)
                    // Not ready: it waits up to 30000 ms on AppState.lock and re-checks the
                    // condition under the lock first, so a change made before taking the lock
                    // causes no needless wait. Then it loops back to the network check.
                    if (!AppState.isReady(b)) {
                        val lock = AppState.lock
                        synchronized(lock) {
                            if (c.get() && !AppState.isReady(b)) {
                                try {
                                    (lock as java.lang.Object).wait(30000L)
                                } catch (e: InterruptedException) {
                                }
                            }
                        }
                        continue
                    }
                    val elapsedRealtime = SystemClock.elapsedRealtime()
                    // Runs every 180000 ms of elapsed time. Because l starts at 0, it normally
                    // runs on the first ready pass as well.
                    if (elapsedRealtime - l > 180000L) {
                        UpdateChecker.startBackgroundCheck(b, false, null)
                        LivePatchManager.fetchPatch(b, false, null)
                        AppState.updateNotification(b, false)
                        l = elapsedRealtime
                    }
                    // The counter snapshot lets another thread invalidate this poll. If
                    // requestCounter changed while pollState blocked, the response is dropped and
                    // the loop polls again with current state.
                    val wCounter = AppState.requestCounter
                    val get = wCounter.get()
                    val s = AppState.activeCid
                    var v0 = AppState.lastSeq
                    // The wait argument is 0 for the first poll, 10 when not awake and 20 when
                    // awake. For example, lastSeq 57 with awake false passes 10.
                    val i = if (v0 == 0) 0 else if (!AppState.awake) 10 else 20
                    val obj = DaniApiClient.pollState(b, v0, i, s, AppState.stateRef)
                    if (!c.get()) {
                        return@run
                    }
                    if (wCounter.get() != get) {
                        continue
                    }
                    // Failed poll: state is cleared through StateCallback.clearAll, then the loop
                    // backs off up to 2200 ms unless it was stopped or the counter moved.
                    if (obj == null) {
                        if (wCounter.get() == get) {
                            val a1 = ChatStateStore.mainHandler
                            ChatStateStore.updateState(StateCallback.clearAll)
                        }
                        val lock = AppState.lock
                        synchronized(lock) {
                            if (c.get() && wCounter.get() == get) {
                                try {
                                    (lock as java.lang.Object).wait(2200L)
                                } catch (e: InterruptedException) {
                                }
                            }
                        }
                        continue
                    }
                    // When not awake, a non-reference-counted wake lock is created once and cached
                    // in AppState.wakeLock. It is re-acquired with a 5500 ms timeout on each
                    // response so it lapses on its own, and any error is ignored.
                    if (!AppState.awake) {
                        synchronized(AppState.wakeLockLock) {
                            try {
                                val pm = b.applicationContext.getSystemService("power") as PowerManager
                                var o0 = AppState.wakeLock
                                if (o0 == null) {
                                    o0 = pm.newWakeLock(1, "CysaRel:TurnAudioLock")
                                    o0.setReferenceCounted(false)
                                    AppState.wakeLock = o0
                                }
                                o0.acquire(5500L)
                            } catch (e0: Throwable) {
                            }
                        }
                    }
                    // A changed, non-negative sessions_seq also refreshes the notification.
                    val optInt = obj.optInt("sessions_seq", -1)
                    if (optInt >= 0 && optInt != AppState.sessionsSeq) {
                        AppState.sessionsSeq = optInt
                        AppState.updateNotification(b, true)
                    }
                    val s1 = SharedHelpers.optStringOrAlt(obj, "active_cid", "", "cid", "optString(...)")
                    val optBoolean = obj.optBoolean("promoted_from_new", false)
                    val optBoolean1 = obj.optBoolean("auto_routed", false)
                    // applyPayload runs when the local or active id is the "new" sentinel, or the
                    // server sent promoted_from_new or auto_routed, and s1 is a concrete id (not
                    // empty, "new" or "*"). Otherwise it runs only when no conversation is active
                    // and s1 is non-empty and not "*".
                    if (!((s == "new") || AppState.activeCid == "new" || optBoolean || optBoolean1) || s1.length <= 0 || s1 == "new" || s1 == "*") {
                        if (AppState.activeCid.isEmpty() && s1.length > 0 && s1 != "*") {
                            AppState.applyPayload(b, s, obj)
                        }
                    } else {
                        AppState.applyPayload(b, s, obj)
                    }
                    // activeCid is read again after any applyPayload. A payload naming a different
                    // conversation goes no further, while empty and "*" ids pass.
                    if (AppState.activeCid.length > 0 && s1.length > 0 && s1 != "*" && s1 != AppState.activeCid) {
                        continue
                    }
                    val optInt1 = obj.optInt("seq", 0)
                    // A seq lower than the one sent resets lastSeq and the cursors, so the next
                    // poll starts from 0. For example, sending 120 and receiving 5 triggers the
                    // reset.
                    if (optInt1 > 0 && optInt1 < v0) {
                        AppState.lastSeq = 0
                        AppState.cursorW = 0
                        AppState.cursorX = -1
                        AppState.cursorY = -1
                        continue
                    }
                    // same=true on a non-first poll posts only the sessions update and skips
                    // applyResult.
                    if (obj.optBoolean("same", false) && v0 > 0) {
                        ChatStateStore.updateState(SessionStateUpdate(optInt, 1))
                        continue
                    }
                    // lastSeq only moves forward, and it is updated before the result is applied.
                    if (optInt1 > AppState.lastSeq) {
                        AppState.lastSeq = optInt1
                    }
                    AppState.applyResult(b, obj)
                }
            }
            else -> {
                // Short haptic tick. The default vibrator comes from VibratorManager on API 31+
                // and from the legacy service below that. Devices below API 26 get an 18 ms pulse,
                // and any failure is swallowed.
                val i = Build.VERSION.SDK_INT
                val b = context
                try {
                    var defaultVibrator: Vibrator? = null
                    if (i >= 31) {
                        val manager = b.getSystemService("vibrator_manager") as? VibratorManager
                        defaultVibrator = manager?.getDefaultVibrator()
                    } else {
                        defaultVibrator = b.getSystemService("vibrator") as? Vibrator
                    }
                    if (i >= 29) {
                        defaultVibrator?.vibrate(androidx.media3.exoplayer.source.mediaparser.a_2.i())
                    } else if (i >= 26) {
                        defaultVibrator?.vibrate(NotificationHelper.tickVibration())
                    } else {
                        defaultVibrator?.vibrate(18L)
                    }
                } catch (e: Throwable) {
                }
            }
        }
    }
}

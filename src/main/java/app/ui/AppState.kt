package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioFocusRequest
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import com.cysarel.standalone.DaniVoiceService
import functions.AcceptCallback
import org.json.JSONObject
import runtime.BitmapHolder
import runtime.CompositionState
import java.io.File
import java.net.HttpURLConnection
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Process-wide state of the chat and voice engine, kept between screens: the active conversation,
 * the poll loop and conversation-list sync (BackgroundWorker), replies from the server and their
 * generation guards, uploads, media staged for the next question, the speech queue and the
 * listen/countdown state.
 *
 * The UI snapshot itself lives in ChatStateStore.currentState and changes only through
 * ChatStateStore.updateState with the existing reducers. Voice work (microphone, WebSocket,
 * playback) is done by VoiceSession; the voice members here hand on to its functions of the same
 * name.
 */
object AppState {
    @JvmField val instance: AppState = this

    @JvmField val currentState: AppState = this

    // ---------------------------------------------------------------------------------------
    // Context and threads

    @JvmField @Volatile var appContext: Context? = null

    /** Context of the assist surface (overlay session or AssistActivity) that owns the engine. */
    @JvmField @Volatile var activeContext: Context? = null

    @JvmField val handler = Handler(Looper.getMainLooper())

    /** Guards the speech queue; the poll loop waits on it, so readiness changes notify it. */
    @JvmField val lock = Any()

    @JvmField val ioExecutor: ExecutorService = Executors.newCachedThreadPool(NamedThreadFactory(4))

    private val settingsExecutor = Executors.newSingleThreadExecutor(NamedThreadFactory(1))
    private val sessionExecutor = Executors.newSingleThreadExecutor(NamedThreadFactory(2))
    private val listExecutor = Executors.newSingleThreadExecutor(NamedThreadFactory(3))

    init {
        // An assist surface appearing (true) or the last one going away (false).
        ChatStateStore.stateListener = StateCallback.stopServices
    }

    @JvmStatic fun attachContext(ctx: Context) {
        activeContext = ctx
        if (appContext == null) appContext = ctx.applicationContext ?: ctx
    }

    /** Drops the owner context only while it is still [ctx]. */
    @JvmStatic fun releaseContext(ctx: Context) {
        if (activeContext === ctx) activeContext = null
    }

    /** Runs a settings push (StatusUpdateTask / ActionTask) off the main thread, in order. */
    @JvmStatic fun enqueue(ctx: Context, task: AcceptCallback) {
        if (appContext == null) appContext = ctx.applicationContext ?: ctx
        settingsExecutor.execute {
            try {
                task.invoke()
            } catch (_: Throwable) {
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Poll loop and conversation-list sync (BackgroundWorker kinds 0, 1 and 2)

    @JvmField val running = AtomicBoolean(false)

    /** A conversation-list sync is in flight. */
    @JvmField val busy = AtomicBoolean(false)

    @JvmField @Volatile var fetchAgain = false
    @JvmField @Volatile var lastFetchMs = 0L
    @JvmField @Volatile var sessionsSeq = -1
    @JvmField @Volatile var lastSeq = 0
    @JvmField @Volatile var cursorW = 0
    @JvmField @Volatile var cursorX = -1
    @JvmField @Volatile var cursorY = -1

    /** Last local pin change (elapsedRealtime); for 6 s the local pins win over the server's. */
    @JvmField @Volatile var lastLinkMs = 0L

    /** Last local auto-route change; for 3 s the server's auto_route_pinned is ignored. */
    @JvmField @Volatile var lastAutoRouteMs = 0L

    /** Moved by anything that makes the poll in flight stale; its reply is then dropped. */
    @JvmField val requestCounter = AtomicInteger(0)

    /** Connection of the poll in flight, so a conversation or network switch can abort it. */
    @JvmField val stateRef = AtomicReference<HttpURLConnection?>(null)

    @JvmField var wakeLock: PowerManager.WakeLock? = null
    @JvmField val wakeLockLock = Any()

    @Volatile private var networkOk = true

    /** The poll holds longer while the assistant is awake. */
    val awake: Boolean
        get() = isAwake(SystemClock.elapsedRealtime())

    private fun startPollLoop(ctx: Context) {
        val app = ctx.applicationContext ?: ctx
        if (appContext == null) appContext = app
        if (running.compareAndSet(false, true)) {
            Thread(BackgroundWorker(app, 0), "CysaRel-Poll").apply { isDaemon = true }.start()
        } else {
            wakePoll()
        }
    }

    private fun wakePoll() {
        synchronized(lock) {
            (lock as java.lang.Object).notifyAll()
        }
    }

    /** The poll in flight is dropped and a new one starts at once. */
    private fun kickPoll() {
        requestCounter.incrementAndGet()
        stateRef.getAndSet(null)?.let {
            try {
                it.disconnect()
            } catch (_: Throwable) {
            }
        }
        wakePoll()
    }

    @JvmStatic fun checkNetwork(ctx: Context) {
        // Without a default network the poll waits; a network that cannot reach the PC just fails the poll.
        networkOk = try {
            (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetwork != null
        } catch (_: Throwable) {
            true
        }
        if (!networkOk) ChatStateStore.updateState(StateCallback.clearAll)
    }

    /** Polling runs only when paired, online and something shows the state (a screen or the service). */
    @JvmStatic fun isReady(ctx: Context): Boolean =
        networkOk && ChatStore.isPaired(ctx) && !ChatStateStore.listeners.isEmpty()

    /** Start of the poll loop: the stored conversation and preferences, and the cached chats. */
    @JvmStatic fun loadState(ctx: Context) {
        val app = ctx.applicationContext ?: ctx
        if (activeCid.isEmpty()) {
            activeCid = ChatStore.getActiveConversationId(app)
            activeTitle = ChatStore.getActiveConversationTitle(app)
        }
        reloadPrefs(app)
        if (app is ContextWrapper) ChatStore.publishState(app)
    }

    /**
     * Brings the service notification and the conversation list it shows up to date. With [force]
     * the list is synced; otherwise only when the last sync is over a minute old.
     */
    @JvmStatic fun updateNotification(ctx: Context, force: Boolean) {
        DaniVoiceService.activeService?.let { svc -> ChatStateStore.mainHandler.post { svc.refreshNotificationIfNeeded() } }
        val last = lastFetchMs
        if (force || last <= 0L || SystemClock.elapsedRealtime() - last >= 60_000L) syncConversations(ctx)
    }

    /** Syncs the conversation list (BackgroundWorker kind 2); a request during a sync runs one more pass. */
    @JvmStatic fun syncConversations(ctx: Context) {
        val app = ctx.applicationContext ?: ctx
        if (busy.compareAndSet(false, true)) {
            listExecutor.execute(BackgroundWorker(app, 2))
        } else {
            fetchAgain = true
        }
    }

    /** BackgroundWorker kind 1: shows the saved history of the active conversation. */
    @JvmStatic fun restoreState(ctx: Context) {
        val cid = activeCid
        val title = activeTitle
        val messages = ChatStore.loadChatHistory(ctx, cid)
        // A newer switch made this load stale.
        if (cid != activeCid) return
        ChatStateStore.updateState(ChatStateReducer2(cid, title, messages))
    }

    /** BackgroundWorker kind 3; [mask] is the leftover default-argument mask of its caller. */
    @JvmStatic fun stopVoiceService(ctx: Context, mask: Int) {
        try {
            ctx.stopService(Intent(ctx, DaniVoiceService::class.java))
        } catch (_: Throwable) {
        }
    }

    /**
     * List sync while local pins are not yet on the server. When the server's pins match the
     * stored ones the sync is done; otherwise the stored pins are sent again (at most every 6 s).
     */
    @JvmStatic fun applyPinnedList(ctx: Context, serverPins: List<String>?) {
        val local = ChatStore.getPinnedConversationIds(ctx).map { it.toString() }
        if (serverPins != null && serverPins.toSet() == local.toSet()) {
            ChatStore.setPinnedSyncDirty(ctx, false)
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (lastLinkMs > 0L && now - lastLinkMs in 0L..6000L) return
        lastLinkMs = now
        ioExecutor.execute(
            ShareSyncTask(ctx, local, local.firstOrNull() ?: "", local.isNotEmpty(), pinRequestSeq.get(), local.toSet()),
        )
    }

    /** A poll reply that switches to (or promotes into) the conversation it names. */
    @JvmStatic fun applyPayload(ctx: Context, cidAtRequest: String, reply: JSONObject) {
        val cid = replyCid(reply)
        if (cid.isEmpty() || cid == "new" || cid == "*" || cid == activeCid) return
        val previous = activeCid
        activeCid = cid
        val title = reply.optString("active_conv_title", reply.optString("title", "")).trim()
        if (title.isNotEmpty() || previous != "new") activeTitle = title
        ChatStore.setActiveConversation(ctx, cid, activeTitle)
        val messages = parseMessages(reply, cid) ?: emptyList<ChatMessage>()
        // Local messages of the previous (or "new") conversation move along.
        ChatStateStore.updateState(StateReducer(messages, cid, cidAtRequest, previous))
    }

    /** An ordinary poll reply. */
    @JvmStatic fun applyResult(ctx: Context, reply: JSONObject) {
        val hasMessages = reply.has("messages") || reply.has("recent_tts_ids")
        applyResponse(ctx, reply, false, !hasMessages, true, 0)
    }

    // ---------------------------------------------------------------------------------------
    // Active conversation

    /** "" = none, "new" = a chat not yet created on the server. */
    @JvmField @Volatile var activeCid = ""

    /** "" = unknown; readers fall back to the snapshot's title. */
    @JvmField @Volatile var activeTitle = ""

    /** Opens [cid] (also "new" for a new chat): replies of the previous one are dropped from now on. */
    @JvmStatic fun startConversation(ctx: Context, cid: String, title: String) {
        val app = ctx.applicationContext ?: ctx
        persist(app)
        activeCid = cid.trim()
        activeTitle = title.trim()
        ChatStore.setActiveConversation(app, activeCid, activeTitle)
        chatGeneration.incrementAndGet()
        pendingSend = false
        holdUntilMs = 0L
        lastSeq = 0
        cursorW = 0
        cursorX = -1
        cursorY = -1
        startPollLoop(app)
        kickPoll()
        sessionExecutor.execute(BackgroundWorker(app, 1))
    }

    /**
     * Adopts the conversation the server reports for a send to [targetCid] (a send to "new" or to
     * nothing creates or routes one) and returns the id the reply belongs to.
     */
    @JvmStatic fun applyConversationResult(ctx: Context, targetCid: String, reply: JSONObject): String {
        val target = targetCid.trim()
        val resolved = replyCid(reply)
        if (resolved.isEmpty() || resolved == "new" || resolved == "*") return target
        if (resolved == target) return resolved
        val moved = reply.optBoolean("promoted_from_new", false) || reply.optBoolean("auto_routed", false)
        val local = activeCid
        if ((target.isEmpty() || target == "new" || moved) && (local.isEmpty() || local == "new" || local == target)) {
            activeCid = resolved
            val title = reply.optString("active_conv_title", reply.optString("title", "")).trim()
            if (title.isNotEmpty()) activeTitle = title
            ChatStore.setActiveConversation(ctx, resolved, activeTitle)
            // Messages and uploads still tagged "new" move to the adopted conversation.
            ChatStateStore.updateState(UiStateReducer(resolved, 4))
            lastSeq = 0
            kickPoll()
        }
        return resolved
    }

    private fun replyCid(reply: JSONObject): String {
        val c = reply.optString("active_cid", "").trim()
        return if (c.isNotEmpty()) c else reply.optString("cid", "").trim()
    }

    // ---------------------------------------------------------------------------------------
    // Server replies and generation guards

    /** A reply is applied only if this is unchanged since its request began. */
    @JvmField val chatGeneration = AtomicInteger(0)

    /** Latest sleep / wake request; an older one's reply is ignored. */
    @JvmField val sleepGeneration = AtomicInteger(0)
    @JvmField val wakeGeneration = AtomicInteger(0)

    /** Latest local pin change; ShareSyncTask applies the server's pins only for the latest. */
    @JvmField val pinRequestSeq = AtomicLong(0L)

    /** Connection of the edit request in flight (EditMessageTask). */
    @JvmField val activeRequest = AtomicReference<HttpURLConnection?>(null)

    /** elapsedRealtime at the time of the latest reply build (ChatListState's countdown). */
    @JvmField @Volatile var nowMillis = 0L

    /** Epoch seconds of the latest local send; snapshot messages stamped near it are kept. */
    @Volatile private var sendAnchorTs = 0.0

    /** tts ids already seen in replies; the first reply after start only records them. */
    private val seenTtsIds = ConcurrentHashMap.newKeySet<Int>()
    @Volatile private var ttsPrimed = false

    /**
     * Applies a state / conversation reply. [keepVoice]: the local voice state wins (wake reply);
     * [statusOnly]: the reply carries no messages, so the list is kept; [fromPoll]: the reply comes
     * from the state poll. Mask bits 4, 8 and 16 stand for "use the default (false)" of the three
     * flags, as in the compiled default-argument bridge.
     */
    @JvmStatic fun applyResponse(
        context: Context,
        reply: JSONObject,
        keepVoice: Boolean,
        statusOnly: Boolean,
        fromPoll: Boolean,
        mask: Int,
    ) {
        val ctx = context.applicationContext ?: context
        val keep = (mask and 4) == 0 && keepVoice
        val noMessages = (mask and 8) == 0 && statusOnly
        val poll = (mask and 16) == 0 && fromPoll
        if (reply.has("ok") && !reply.optBoolean("ok", true)) return
        if (reply.optBoolean("auth_error", false)) return
        val rc = replyCid(reply)
        // The server created or routed the conversation of a "new" chat (e.g. a voice turn's reply).
        if (activeCid == "new" && (reply.optBoolean("promoted_from_new", false) || reply.optBoolean("auto_routed", false))) {
            applyConversationResult(ctx, "new", reply)
        }
        var view = activeCid
        if (view.isEmpty() && rc.isNotEmpty() && rc != "*") view = rc
        val other = rc.isNotEmpty() && rc != "*" && view.isNotEmpty() && rc != view
        val hasTotal = reply.has("unread_total")
        val total = reply.optInt("unread_total", 0)
        val running = parseRunningCids(reply)
        if (other) {
            // A reply for another conversation updates only the list side.
            val holder = BitmapHolder(0)
            val messages = if (noMessages) null else parseMessages(reply, rc)
            holder.value = messages
            ChatStateStore.updateState(
                ChatListFilter(reply, running, rc, hasTotal, total, holder, reply.has("sessions_seq"), reply.optInt("sessions_seq", -1), rc),
            )
            if (messages != null && rc != "new") ChatStore.saveChatHistory(ctx, rc, messages)
            return
        }
        val messages = if (noMessages) null else parseMessages(reply, view)
        val cur = ChatStateStore.currentState
        val now = SystemClock.elapsedRealtime()
        nowMillis = now
        val serverState = reply.optString("state", "")
        val canCancel = reply.optBoolean("can_cancel", false)
        val speaking = isSpeakingReply || processing
        val awakeNow = isAwake(now)
        val phase = when {
            speaking -> "speaking"
            VoiceSession.isListening() -> "listening"
            keep && awakeNow -> "awake"
            serverState == "thinking" || pendingSend -> "thinking"
            serverState == "speaking" -> "speaking"
            awakeNow -> "awake"
            else -> "idle"
        }
        // The answer is in: the send no longer holds the engine busy.
        if (serverState != "thinking" && !canCancel && !pendingSend) holdUntilMs = 0L
        val countdown = countdownEndMs
        val remaining = if (countdown > now) ((countdown - now + 999L) / 1000L).toInt().coerceIn(1, 15) else 0
        val pins = ChatStore.getPinnedConversationIds(ctx)
        val inHolder = CompositionState()
        inHolder.value = messages
        val outHolder = CompositionState()
        ChatStateStore.updateState(
            ChatListState(
                inHolder, outHolder, reply,
                reply.optString("dani_task", ""), !noMessages, serverState,
                reply.optBoolean("ag_running", false), reply.optString("ag_task", ""),
                parseActiveTasks(reply, view), canCancel,
                view, reply, running,
                rc, hasTotal, total,
                remaining, awakeNow, listenStartedAt,
                false, speaking, phase, cur.liveTranscript,
                0, true, "",
                reply.optString("agent_name", ""), reply.has("ide_connected"), reply.optBoolean("ide_connected", false),
                pins.map { it.toString() }.toSet(),
                reply.has("sessions_seq"), reply.optInt("sessions_seq", -1),
                ChatStore.isPlayOnPhone(ctx), if (speaking) activeItemId else 0,
                reply.optString("subtitle", cur.subtitle), ChatStore.getChatTargetMode(ctx),
                ChatStore.isNarrateIdeTasks(ctx), ChatStore.isPassiveHotwordEnabled(ctx), ChatStore.isPlayOnPc(ctx),
                ChatStore.getAppThemeMode(ctx), ChatStore.getAppLanguage(ctx),
                pins, ChatStore.isAutoRoutePinned(ctx), sendAnchorTs,
            ),
        )
        if (messages != null && view != "new") {
            ChatStore.saveChatHistory(ctx, view, ChatStateStore.currentState.messages)
        }
        speakNewReplies(ctx, reply, messages ?: ChatStateStore.currentState.messages)
        // The poll loop follows sessions_seq itself.
        if (!poll) syncListIfStale(ctx)
    }

    /** A reply whose list version moved on also refreshes the conversation list. */
    private fun syncListIfStale(ctx: Context) {
        val seq = ChatStateStore.currentState.sessionsSeq
        if (seq >= 0 && seq != sessionsSeq) {
            sessionsSeq = seq
            syncConversations(ctx)
        }
    }

    /** recent_tts_ids not seen before are spoken on the phone (IDE narration only when enabled). */
    private fun speakNewReplies(ctx: Context, reply: JSONObject, messages: List<*>) {
        val ids = reply.optJSONArray("recent_tts_ids") ?: return
        val fresh = ArrayList<Int>()
        for (i in 0 until ids.length()) {
            val id = ids.optInt(i, 0)
            if (id > 0 && seenTtsIds.add(id)) fresh.add(id)
        }
        val primed = ttsPrimed
        ttsPrimed = true
        if (!primed || fresh.isEmpty() || !ChatStore.isPlayOnPhone(ctx)) return
        val narrate = ChatStore.isNarrateIdeTasks(ctx)
        val items = ArrayList<ModeConfig>()
        for (id in fresh) {
            val msg = messages.firstOrNull { it is ChatMessage && it.ttsId == id } as ChatMessage?
            val ide = msg != null && msg.role.equals("ide", ignoreCase = true)
            // IDE narration opens no follow-up listening.
            if (narrate || !ide) items.add(ModeConfig(id, !ide, null))
        }
        if (items.isNotEmpty()) applyModeAsync(ctx, items, false)
    }

    private fun parseMessages(reply: JSONObject, cid: String): List<ChatMessage>? {
        val arr = reply.optJSONArray("messages") ?: return null
        return try {
            ChatStore.parseChatHistory(arr.toString(), cid).filterIsInstance<ChatMessage>()
        } catch (_: Throwable) {
            null
        }
    }

    private fun parseRunningCids(reply: JSONObject): LinkedHashSet<String>? {
        val arr = reply.optJSONArray("running_cids") ?: return null
        val out = LinkedHashSet<String>()
        for (i in 0 until arr.length()) {
            val id = arr.optString(i, "").trim()
            if (id.isNotEmpty()) out.add(id)
        }
        return out
    }

    private fun parseActiveTasks(reply: JSONObject, cid: String): ArrayList<ActiveTaskItem>? {
        val arr = reply.optJSONArray("active_tasks") ?: return null
        val out = ArrayList<ActiveTaskItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id", "").trim()
            if (id.isEmpty()) continue
            out.add(
                ActiveTaskItem(
                    id, o.optString("kind", "dani"), o.optString("cid", cid), o.optString("text", ""),
                    o.optString("upload_local_id", ""), o.optString("agent_name", ""),
                ),
            )
        }
        return out
    }

    /**
     * Conversation rows for a reply: the reply's own list when it has one, else the current rows.
     * The row of [cid] is active with no unread count and, when given, takes [agRunning] and
     * [agTask]; the others' running flags follow [runningCids] when it is given.
     */
    @JvmStatic fun buildConversations(
        conversations: List<*>,
        cid: String,
        payload: JSONObject?,
        runningCids: Set<*>?,
        agRunning: Boolean?,
        agTask: String?,
    ): List<DaniConversationItem> {
        val base: List<DaniConversationItem> =
            if (payload != null && payload.optJSONArray("conversations") != null) {
                DaniApiClient.parseConversations(payload)
            } else {
                conversations.filterIsInstance<DaniConversationItem>()
            }
        return base.map { item ->
            val isCid = cid.isNotEmpty() && item.conversationId == cid
            val running = when {
                isCid && agRunning != null -> agRunning || (runningCids?.contains(item.conversationId) ?: false)
                runningCids != null -> runningCids.contains(item.conversationId)
                else -> item.running
            }
            val task = if (isCid && agTask != null) agTask else if (running) item.taskText else ""
            DaniConversationItem.copy(item, running, task, if (isCid) 0 else item.unreadCount, false, isCid, 0x400)
        }
    }

    /**
     * Unread total: the server's unread_total when it counts for [cid], else the sum over
     * [conversations] without [cid] (negative counts as 0), else [previousTotal].
     */
    @JvmStatic fun unreadCount(
        cid: String,
        replyCid: String,
        hasTotal: Boolean,
        total: Int,
        payload: JSONObject?,
        conversations: List<*>,
        previousTotal: Int,
    ): Int {
        if (hasTotal && (replyCid.isEmpty() || replyCid == "*" || replyCid == cid)) return total.coerceAtLeast(0)
        if (conversations.isEmpty()) return previousTotal
        var sum = 0
        for (o in conversations) {
            val item = o as? DaniConversationItem ?: continue
            if (item.conversationId != cid) sum += item.unreadCount.coerceAtLeast(0)
        }
        return sum
    }

    /** After an apply: the cancel flag is recomputed. */
    @JvmStatic fun refreshState() {
        ChatStateStore.updateState(StateCallback.syncListening)
    }

    /** After a change: the service notification shows the new state. */
    @JvmStatic fun notifyStateChanged() {
        val svc = DaniVoiceService.activeService ?: return
        ChatStateStore.mainHandler.post { svc.refreshNotificationIfNeeded() }
    }

    /** Clears the local tasks (and uploads) of the active conversation, or of all with [all]. */
    @JvmStatic fun clearActiveTasks(ctx: Context, all: Boolean) {
        val holder = BitmapHolder(0)
        ChatStateStore.updateState(DaniSnapshotReducer(holder, if (all) "" else activeCid, 0))
        pendingSend = false
        holdUntilMs = 0L
        val kept = ChatStateStore.currentState.pendingUploads.mapNotNull { (it as? PendingMediaUpload)?.localId }.toSet()
        for (id in activeUploads.keys.toList()) {
            if (id !in kept) activeUploads.remove(id)?.cancel()
        }
        deleteFiles(holder.value as? List<*>)
    }

    // ---------------------------------------------------------------------------------------
    // Uploads

    /** localId -> canceller of the upload in flight; removed with (id, token). */
    @JvmField val activeUploads = ConcurrentHashMap<String, DaniConnectionCanceller>()

    private val localSeq = AtomicInteger(0)

    /** The video to send (compressed when possible) and the plan's limit; VideoTranscoder does it. */
    @JvmStatic fun prepareVideoForUpload(
        ctx: Context,
        localId: String,
        file: File,
        mime: String,
        canceller: DaniConnectionCanceller?,
    ): PreparedVideoUploadResult = VideoTranscoder.prepareForUpload(ctx, localId, file, mime, canceller)

    /** Progress of upload [localId] (already throttled by the callers). */
    @JvmStatic fun setProgress(pct: Int, localId: String) {
        ChatStateStore.updateState(StatusTransform(localId, pct, 1))
    }

    /** Compression step 1..5 of video [localId] (VideoTranscoder through UiStateReducer kind 2). */
    @JvmStatic fun submitRating(step: Int, localId: String) {
        setProgress(step, localId)
    }

    @JvmStatic fun markUploadFailed(localId: String, text: String) {
        ChatStateStore.updateState(ChatStateUpdater(localId, text, 4))
    }

    /** The upload is over the plan's limit: it is marked failed with both sizes. */
    @JvmStatic fun markUploadTooLarge(ctx: Context, localId: String, fileBytes: Long, limitBytes: Long, isFile: Boolean) {
        val size = megabytes(fileBytes)
        val limit = megabytes(limitBytes)
        val text = if (isFile) {
            Localizer.localize(ctx, "Tệp quá lớn ($size > giới hạn $limit) — Chạm để xóa", "File too large ($size > $limit limit) — Tap to remove")
        } else {
            Localizer.localize(ctx, "Video quá lớn ($size > giới hạn $limit) — Chạm để xóa", "Video too large ($size > $limit limit) — Tap to remove")
        }
        markUploadFailed(localId, text)
    }

    private fun megabytes(bytes: Long): String = String.format(Locale.US, "%.1f MB", bytes / 1048576.0)

    /** A size refusal (HTTP 413, video_limit_exceeded or file_limit_exceeded). Null is not one. */
    @JvmStatic fun isTierLimitResponse(reply: JSONObject?): Boolean {
        if (reply == null) return false
        val error = reply.optString("error", "")
        return reply.optInt("http_code", 0) == 413 || error == "video_limit_exceeded" || error == "file_limit_exceeded"
    }

    /** A sent photo / video upload becomes a "processing" message with the server's ids. */
    @JvmStatic fun applyUploadResponse(
        ctx: Context,
        localId: String,
        targetCid: String,
        isVideo: Boolean,
        caption: String,
        reply: JSONObject,
        replyTo: QuotedReply?,
    ): String = applyUploadResponse(ctx, localId, targetCid, isVideo, caption, reply, replyTo, false, "", 0L, "")

    /** As above; [isFile] with the file's name, size and mime for a file upload. */
    @JvmStatic fun applyUploadResponse(
        ctx: Context,
        localId: String,
        targetCid: String,
        isVideo: Boolean,
        caption: String,
        reply: JSONObject,
        replyTo: QuotedReply?,
        isFile: Boolean,
        fileName: String,
        fileBytes: Long,
        mime: String,
    ): String {
        val resolved = applyConversationResult(ctx, targetCid, reply)
        val imageIds = ArrayList<String>()
        reply.optJSONArray("image_ids")?.let { arr ->
            for (i in 0 until arr.length()) {
                val id = arr.optString(i, "").trim()
                if (id.isNotEmpty() && id !in imageIds) imageIds.add(id)
            }
        }
        var imageId = reply.optString("image_id", "").trim()
        if (imageId.isEmpty()) imageId = imageIds.firstOrNull() ?: ""
        if (imageId.isNotEmpty() && imageIds.isEmpty()) imageIds.add(imageId)
        val fileId = reply.optString("file_id", "").trim()
        val files = ArrayList<Any>()
        if (isFile && fileId.isNotEmpty()) files.add(FileAttachment(fileId, fileName, fileBytes, mime))
        val placeholder = BitmapHolder(0)
        val shown = BitmapHolder(0)
        @Suppress("UNCHECKED_CAST")
        ChatStateStore.updateState(
            ProcessingStateUpdater(
                resolved, true, reply.optInt("message_id", 0), isFile, imageId,
                imageIds, isVideo, reply.optString("video_id", "").trim(), fileId, fileName,
                fileBytes, mime, files as ArrayList<String>, System.currentTimeMillis() / 1000.0, caption,
                "", false, replyTo?.msgId ?: 0, replyTo?.senderName ?: "", replyTo?.text ?: "",
                replyTo?.isIde ?: false, shown, placeholder,
                localId,
            ),
        )
        val shownCid = if (activeCid.isNotEmpty()) activeCid else resolved
        (shown.value as? List<*>)?.let { if (shownCid != "new") ChatStore.saveChatHistory(ctx, shownCid, it) }
        // A message for a conversation not on screen goes into that conversation's saved history.
        (placeholder.value as? ChatMessage)?.let { msg ->
            if (resolved.isNotEmpty() && resolved != "new") {
                ChatStore.saveChatHistory(ctx, resolved, ChatStore.loadChatHistory(ctx, resolved) + msg)
            }
        }
        return resolved
    }

    /** A spoken question was answered; returns the conversation the reply belongs to. */
    @JvmStatic fun handleVoiceResult(ctx: Context, targetCid: String, reply: JSONObject): String =
        applyConversationResult(ctx, targetCid, reply)

    /** Last step of every upload: the busy state is recomputed and the chat saved. */
    @JvmStatic fun onUploadFinished(ctx: Context) {
        ChatStateStore.updateState(UiStateReducer(activeCid, 8))
        persist(ctx)
    }

    /** The upload [localId] is cancelled and its row removed (its tap-to-remove). */
    @JvmStatic fun setLocalId(ctx: Context, localId: String) {
        activeUploads.remove(localId)?.cancel()
        val holder = BitmapHolder(0)
        ChatStateStore.updateState(DaniSnapshotReducer(holder, localId, 1))
        deleteFiles(listOf(holder.value))
    }

    private fun deleteFiles(files: List<*>?) {
        if (files.isNullOrEmpty()) return
        ioExecutor.execute {
            for (f in files) {
                try {
                    if (f is File && f.exists()) f.delete()
                } catch (_: Throwable) {
                }
            }
        }
    }

    private fun newLocalId(): String = "local_" + System.currentTimeMillis() + "_" + localSeq.incrementAndGet()

    /** The quoted reply is used by one send only. */
    private fun takeQuote(): QuotedReply? {
        val quote = currentRequest()
        if (quote != null) ChatStateStore.updateState(ChatStateReducer(null, 3))
        return quote
    }

    private fun register(localId: String): DaniConnectionCanceller {
        val token = DaniConnectionCanceller()
        activeUploads[localId] = token
        return token
    }

    private fun newUpload(
        localId: String,
        isVideo: Boolean,
        previews: List<Bitmap?>,
        caption: String,
        bytes: Long,
        cid: String,
        quote: QuotedReply?,
        video: File?,
        file: PreparedFile?,
    ): PendingMediaUpload {
        val now = System.currentTimeMillis() / 1000.0
        sendAnchorTs = now
        return PendingMediaUpload(
            localId, now, isVideo, previews.firstOrNull(), ArrayList(previews), video, caption, bytes, cid,
            quote?.msgId ?: 0, quote?.senderName ?: "", quote?.text ?: "", quote?.isIde ?: false,
            file != null, file?.fileName ?: "", file?.mime ?: "", file?.tempFile, 0,
        )
    }

    /** Photos with a caption (ImageUploadTask mode 0). */
    private fun sendPhotos(ctx: Context, jpegs: List<ByteArray>, previews: List<Bitmap?>, caption: String) {
        val app = ctx.applicationContext ?: ctx
        startPollLoop(app)
        val localId = newLocalId()
        val cid = activeCid
        val quote = takeQuote()
        val row = newUpload(localId, false, previews, caption, jpegs.sumOf { it.size.toLong() }, cid, quote, null, null)
        val status = Localizer.localize(app, "Đang tải ảnh lên Dani...", "Uploading photos to Dani...")
        ChatStateStore.updateState(ChatStateReducer2(cid, row, status, 1))
        val token = register(localId)
        ioExecutor.execute(
            ImageUploadTask(app, jpegs, caption, quote, cid, token, chatGeneration.get(), ArrayList(previews), localId),
        )
    }

    /**
     * A recorded question ([audio], 16-bit PCM or WAV) goes out with the media staged for it
     * (MainActionTask mode 6), or alone (UploadTask). Returns false when there is nothing to send.
     */
    @JvmStatic fun sendPendingMedia(ctx: Context, audio: ByteArray?): Boolean {
        val app = ctx.applicationContext ?: ctx
        val video = pendingVideo
        val file = pendingFile
        val photos = pendingPhotoJpegs.filter { it.isNotEmpty() }
        val withMedia = hasPendingMedia()
        if (!withMedia && (audio == null || audio.isEmpty())) {
            return false
        }
        startPollLoop(app)
        val cid = activeCid
        val quote = takeQuote()
        val tag = BitmapHolder(0)
        val callback = BitmapHolder(0)
        val bitmaps = BitmapHolder(0)
        var sendVideo: PreparedVideo? = null
        var sendFile: PreparedFile? = null
        var batch = false
        if (withMedia) {
            val localId = newLocalId()
            tag.value = localId
            callback.value = register(localId)
            when {
                video != null -> {
                    sendVideo = video
                    val row = newUpload(localId, true, listOf(video.previewBitmap), "", video.tempFile.length(), cid, quote, video.tempFile, null)
                    ChatStateStore.updateState(StatusUpdateLambda(cid, row, 0))
                }
                file != null -> {
                    sendFile = file
                    val row = newUpload(localId, false, emptyList(), "", Math.max(file.tempFile.length(), file.sizeBytes), cid, quote, null, file)
                    ChatStateStore.updateState(StatusUpdateLambda(cid, row, 1))
                }
                else -> {
                    batch = true
                    val previews = pendingPhotoPreviews.takeLast(photos.size)
                    bitmaps.value = previews
                    val row = newUpload(localId, false, previews, "", photos.sumOf { it.size.toLong() }, cid, quote, null, null)
                    ChatStateStore.updateState(
                        StatusUpdateLambda(row, Localizer.localize(app, "Đang tải ảnh & giọng nói lên Dani...", "Uploading photos & voice to Dani...")),
                    )
                }
            }
        } else {
            sendAnchorTs = System.currentTimeMillis() / 1000.0
            ChatStateStore.updateState(StateCallback.startRecognizing)
        }
        // The staged media now belongs to the upload, which deletes its temp files.
        pendingVideo = null
        pendingFile = null
        clearPendingMedia()
        pendingSend = true
        ioExecutor.execute(
            UploadTask(
                sendVideo, tag, app, callback, chatGeneration.get(), audio, quote, cid, sendFile, batch,
                if (batch) photos else null, ChatStore.getChatTargetMode(app), quote, bitmaps, true,
            ),
        )
        return true
    }

    // Media staged for the next voice question (MainActionTask mode 6)

    @JvmField @Volatile var pendingVideo: PreparedVideo? = null
    @JvmField @Volatile var pendingFile: PreparedFile? = null
    @JvmField @Volatile var pendingJpegBytes: ByteArray? = null
    @JvmField @Volatile var pendingPreviewBitmap: Bitmap? = null
    @JvmField @Volatile var pendingPhotoJpegs: List<ByteArray> = emptyList()
    @JvmField @Volatile var pendingPhotoPreviews: List<Bitmap?> = emptyList()
    @Volatile private var mediaPending = false
    @Volatile private var questionPending = false

    @JvmStatic fun setMediaPending(pending: Boolean) {
        mediaPending = pending
    }

    @JvmStatic fun setQuestionPending(pending: Boolean) {
        questionPending = pending
    }

    /** Media waits for the next spoken question (VoiceSession records that question for it). */
    @JvmStatic fun hasPendingMedia(): Boolean =
        (mediaPending || questionPending) && (pendingVideo != null || pendingFile != null || pendingPhotoJpegs.any { it.isNotEmpty() })

    /** Clears the staged photos and flags; the staged video and file are replaced by the caller. */
    @JvmStatic fun clearPendingMedia() {
        pendingJpegBytes = null
        pendingPreviewBitmap = null
        pendingPhotoJpegs = emptyList()
        pendingPhotoPreviews = emptyList()
        mediaPending = false
        questionPending = false
    }

    // The screenshot staged from the assistant overlay for the next question

    @Volatile private var stagedShot: ByteArray? = null

    @JvmStatic fun storeScreenshot(bytes: ByteArray?) {
        stagedShot = bytes
    }

    /** Takes the staged screenshot (the slot is emptied). */
    @JvmStatic fun pendingBytes(): ByteArray? {
        val bytes = stagedShot
        stagedShot = null
        return bytes
    }

    /** The staged screenshot, left in place (resetAttachState empties it). */
    @JvmStatic fun takeAudio(): ByteArray? = stagedShot

    @JvmStatic fun resetAttachState() {
        stagedShot = null
    }

    // ---------------------------------------------------------------------------------------
    // Sending

    /** A send is waiting for its reply; the chat stays busy and cancellable. */
    @JvmField @Volatile var pendingSend = false

    /** A send keeps the engine busy until its answer arrives, at most until then (elapsedRealtime). */
    @JvmField @Volatile var holdUntilMs = 0L

    @JvmField @Volatile var stopping = false

    /** The server is put to sleep once this passes without activity (elapsedRealtime). */
    @JvmField @Volatile var sleepUntilMs = 0L

    @JvmField @Volatile var lastActivityAt = 0L

    /** Connection of the voice upload in flight. */
    @JvmField val voiceRef = AtomicReference<HttpURLConnection?>(null)

    /** The message the composer quotes, if any. */
    @JvmStatic fun currentRequest(): QuotedReply? = ChatStateStore.currentState.quotedReply

    /** The conversation the next typed message goes to (AppendMessageTransform stores it as the message's cid). */
    val currentRole: String
        get() = activeCid

    /** Sends a typed message (VoiceControl.sendText, on a daemon thread). */
    @JvmStatic fun deliverText(context: Context, text: String, replyTo: QuotedReply?, targetCid: String, requestGen: Int) {
        val ctx = context.applicationContext ?: context
        startPollLoop(ctx)
        pendingSend = true
        sendAnchorTs = System.currentTimeMillis() / 1000.0
        var reply: JSONObject? = null
        try {
            val body = JSONObject()
                .put("text", text)
                .put("target_mode", ChatStore.getChatTargetMode(ctx))
                .put("play_on_pc", ChatStore.isPlayOnPc(ctx))
            val cid = targetCid.trim()
            if (cid.isNotEmpty()) body.put("cid", cid)
            if (replyTo != null) {
                body.put("reply_to_id", replyTo.msgId).put("reply_to_sender", replyTo.senderName)
                    .put("reply_to_text", replyTo.text).put("reply_to_is_ide", replyTo.isIde)
            }
            reply = DaniApiClient.requestJson(ctx, "POST", "/api/dani/send", body, true, 6000, 30000)
        } catch (_: Throwable) {
        }
        pendingSend = false
        if (chatGeneration.get() != requestGen || reply == null || !reply.optBoolean("ok", false) ||
            reply.optBoolean("auth_error", false)
        ) {
            // A failed or outdated send only ends the busy state.
            if (chatGeneration.get() == requestGen) {
                holdUntilMs = 0L
                // The "thinking" and placeholder task that the typed message set end with it.
                ChatStateStore.updateState(StateCallback.resetWithText)
                refreshState()
            }
            ChatStateStore.updateState(UiStateReducer(activeCid, 8))
            notifyStateChanged()
            return
        }
        applyConversationResult(ctx, targetCid, reply)
        val hasMessages = reply.has("messages") || reply.has("recent_tts_ids")
        applyResponse(ctx, reply, false, !hasMessages, false, 20)
        refreshState()
        notifyStateChanged()
        // The answer comes with the next poll.
        kickPoll()
    }

    /** The typed question of the assist window with the attached screen; text alone without it. */
    @JvmStatic fun sendVoice(ctx: Context, images: List<*>, text: String, previews: List<*>) {
        val jpegs = images.filterIsInstance<ByteArray>().filter { it.isNotEmpty() }
        if (jpegs.isEmpty()) {
            VoiceControl.sendText(ctx, text)
            return
        }
        sendPhotos(ctx, jpegs, previews.map { it as? Bitmap }, text)
    }

    /** The quoted message of a spoken question was used: the composer no longer quotes it. */
    @JvmStatic fun handleTranscript(replyTo: QuotedReply?) {
        if (replyTo != null && ChatStateStore.currentState.quotedReply == replyTo) {
            ChatStateStore.updateState(ChatStateReducer(null, 3))
        }
    }

    private val sleepCheck: Runnable = object : Runnable {
        override fun run() {
            val ctx = appContext ?: return
            val until = sleepUntilMs
            if (until <= 0L) return
            val now = SystemClock.elapsedRealtime()
            if (now < until) {
                handler.postDelayed(this, until - now)
                return
            }
            if (isInConversation()) {
                sleepUntilMs = now + 45_000L
                handler.postDelayed(this, 45_000L)
                return
            }
            sleepUntilMs = 0L
            ioExecutor.execute(SleepStopTask(ctx, sleepGeneration.incrementAndGet(), true))
        }
    }

    /** The server is put to sleep at sleepUntilMs unless a conversation is still going on. */
    @JvmStatic fun scheduleSleep() {
        handler.removeCallbacks(sleepCheck)
        val until = sleepUntilMs
        if (until > 0L) handler.postDelayed(sleepCheck, Math.max(0L, until - SystemClock.elapsedRealtime()))
    }

    @JvmStatic fun finishSession() {
        notifyStateChanged()
    }

    @JvmStatic fun updateState(ctx: Context) {
        VoiceSession.syncState(ctx)
    }

    /** With false the item being spoken stops; the queue goes on. */
    @JvmStatic fun setPending(pending: Boolean) {
        if (!pending) VoiceSession.skipCurrentItem()
    }

    @JvmStatic fun isBusy(): Boolean = pendingSend || SystemClock.elapsedRealtime() < holdUntilMs

    @JvmField @Volatile var startPending = false
    @JvmField @Volatile var cooldownUntilMs = 0L

    // ---------------------------------------------------------------------------------------
    // Speech queue, wake, listening (VoiceSession does the work)

    @JvmField val pendingItems = java.util.ArrayDeque<ModeConfig>()

    /** tts id of the item being spoken, 0 when none. */
    @JvmField @Volatile var activeItemId = 0
    @JvmField @Volatile var itemActive = false

    /** The speech queue loop (h_2 case 2) is running. */
    @JvmField @Volatile var processing = false

    @JvmField @Volatile var keepAwakeUntil = 0L
    @JvmField @Volatile var keepAwake = false
    @JvmField @Volatile var lastItemFinishedAt = 0L
    @JvmField @Volatile var listeningDisabled = false
    @JvmField @Volatile var listenUntil = 0L
    @JvmField @Volatile var listenWindowOpen = false
    @JvmField @Volatile var listenStartedAt = 0L
    @JvmField @Volatile var followUpPending = false

    /** Posted when listening opens; ends the conversation when the countdown runs out. */
    @JvmField val listenTimeout: Runnable = CountdownTicker()

    @JvmField @Volatile var countdownEndMs = 0L
    @JvmField @Volatile var pausedByUser = false
    @JvmField @Volatile var holdActive = false
    @JvmField @Volatile var graceUntilMs = 0L
    @JvmField @Volatile var pendingGraceMs = 0L
    @JvmField @Volatile var wakePending = false
    @JvmField @Volatile var pendingUtterance: String? = null

    /** WAV audio of replies, at most 4. */
    @JvmField val audioCache = ConcurrentHashMap<Int, ByteArray>()
    @JvmField val pendingAudioIds: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet()
    @JvmField val activeConnections: MutableSet<AtomicReference<HttpURLConnection?>> = ConcurrentHashMap.newKeySet()

    /** Replies are spoken on the phone; playing reports need it. */
    @JvmField @Volatile var ttsEnabled = true
    @JvmField val activeTtsId = AtomicInteger(0)

    @JvmField val active = AtomicBoolean(false)
    @JvmField val focusLock = Any()

    /** Set while the audio focus is held (AudioFocusListener sets it on GAIN). */
    @JvmField @Volatile var focusLost = false
    @JvmField @Volatile var focusLostTransient = false
    @JvmField @Volatile var focusRequest: AudioFocusRequest? = null
    @JvmField @Volatile var isPaused = false
    @JvmField @Volatile var resumeOnFocus = false
    @JvmField @Volatile var isListening = false
    @JvmField @Volatile var isSpeakingReply = false
    @JvmField @Volatile var speechBusy = false
    @JvmField @Volatile var suppressUntilMs = 0L
    @JvmField @Volatile var lastWakeAt = 0L

    /** The streamed reply being played; WebSocketClient queues its audio frames here. */
    val state: AtomicReference<AudioQueue?>
        get() = VoiceSession.stream

    @JvmStatic fun canPlayAudio(sessionId: Int, generation: Int): Boolean = VoiceSession.canPlayAudio(sessionId, generation)

    @JvmStatic fun setActiveItem(ctx: Context, id: Int, active: Boolean) = VoiceSession.setActiveItem(ctx, id, active)

    @JvmStatic fun setBusy(ctx: Context, busy: Boolean) = VoiceSession.setBusy(ctx, busy)

    @JvmStatic fun syncState(ctx: Context) = VoiceSession.syncState(ctx)

    @JvmStatic fun processItem(ctx: Context, item: ModeConfig, session: Int, turn: Int) =
        VoiceSession.processItem(ctx, item, session, turn)

    @JvmStatic fun isSessionCurrent(session: Int, turn: Int): Boolean = VoiceSession.isSessionCurrent(session, turn)

    @JvmStatic fun startListening() = VoiceSession.startListening()

    @JvmStatic fun isAwake(now: Long): Boolean = VoiceSession.isAwake(now)

    /** Chooses "awake" over "idle". */
    @JvmStatic fun isAwake(state: AppState): Boolean = VoiceSession.isAwake(SystemClock.elapsedRealtime())

    @JvmStatic fun applyModeAsync(ctx: Context, items: List<ModeConfig>, explicit: Boolean) =
        VoiceSession.applyModeAsync(ctx, items, explicit)

    @JvmStatic fun stopTts(report: Boolean) = VoiceSession.stopTts(report)

    @JvmStatic fun stopRecognizer(cancel: Boolean) = VoiceSession.stopRecognizer(cancel)

    /** Stops speaking; with [relisten] the conversation goes on with a new question. */
    @JvmStatic fun stopSpeaking(ctx: Context, relisten: Boolean) = VoiceSession.stopSpeaking(ctx, relisten)

    /** A conversation window is open but nothing is being said. */
    @JvmStatic fun isSpeechIdle(): Boolean = listenWindowOpen && !isListening

    @JvmStatic fun isListening(state: AppState): Boolean = VoiceSession.isListening()

    @JvmStatic fun isListeningActive(): Boolean = VoiceSession.isListeningActive()

    @JvmStatic fun resumeListening() = VoiceSession.resumeListening()

    @JvmStatic fun stopListening(ctx: Context, notifyServer: Boolean) = VoiceSession.stopListening(ctx, notifyServer)

    @JvmStatic fun prepareSession(ctx: Context) = VoiceSession.prepareSession(ctx)

    @JvmStatic fun resetState() = VoiceSession.resetState()

    @JvmStatic fun setVoiceActive(ctx: Context, on: Boolean) = VoiceSession.setVoiceActive(ctx, on)

    @JvmStatic fun prepareVoiceInput(ctx: Context) = VoiceSession.prepareVoiceInput(ctx)

    @JvmStatic fun refreshNotification(ctx: Context?) = VoiceSession.refreshNotification(ctx)

    @JvmStatic fun endSession(ctx: Context) = VoiceSession.endSession(ctx)

    @JvmStatic fun finishCountdown() = VoiceSession.finishCountdown()

    @JvmStatic fun pauseVoice(ctx: Context, playDeactivate: Boolean) = VoiceSession.pauseVoice(ctx, playDeactivate)

    // ---------------------------------------------------------------------------------------
    // Service, device, lifecycle

    /** A voice session starts (VoiceControl.startVoiceSession); polling runs with it. */
    @JvmStatic fun ensureStarted(ctx: Context) {
        startPollLoop(ctx)
        VoiceSession.ensureStarted(ctx)
    }

    /** A screen shows the chat: polling runs. */
    @JvmStatic fun bindActivity(activity: Activity) {
        startPollLoop(activity)
    }

    /** Refresh of the session (drawer): the list is synced and, with [force], the poll restarts. */
    @JvmStatic fun startSession(ctx: Context, force: Boolean) {
        startPollLoop(ctx)
        updateNotification(ctx, force)
        if (force) kickPoll()
    }

    @JvmStatic fun reloadPrefs(ctx: Context) {
        ttsEnabled = ChatStore.isPlayOnPhone(ctx)
        val theme = ChatStore.getAppThemeMode(ctx)
        if (theme == "light" || theme == "dark") themeMode = theme
        VoiceSession.refreshServiceState(ctx)
    }

    /** Saves the active conversation's messages before acting on a user change. */
    @JvmStatic fun persist(ctx: Context) {
        val app = ctx.applicationContext ?: ctx
        val cid = activeCid
        val messages = ChatStateStore.currentState.messages
        if (cid == "new" || messages.isEmpty()) return
        ioExecutor.execute {
            try {
                ChatStore.saveChatHistory(app, cid, messages)
            } catch (_: Throwable) {
            }
        }
    }

    /** Pushes the IDE-narration setting to the server (on ioExecutor). */
    @JvmStatic fun syncNarrateIdeTasks(ctx: Context, on: Boolean) {
        try {
            val body = JSONObject().put("action", "set_settings").put("narrate_ide_tasks", on)
            DaniApiClient.requestJson(ctx, "POST", "/api/dani/settings", body, true, 5000, 10000)
        } catch (_: Throwable) {
        }
    }

    @JvmStatic fun isInConversation(): Boolean = VoiceSession.isInConversation()

    @JvmStatic fun updateDeviceState(interactive: Boolean, powerSave: Boolean, batteryPct: Int, charging: Boolean) =
        VoiceSession.updateDeviceState(interactive, powerSave, batteryPct, charging)

    /** The service started, changed or stopped; a running service keeps polling going. */
    @JvmStatic fun refreshServiceState(ctx: Context) {
        VoiceSession.refreshServiceState(ctx)
        if (DaniVoiceService.activeService != null) startPollLoop(ctx)
    }

    @JvmStatic fun wakeNow(ctx: Context) = VoiceSession.wakeNow(ctx)

    @JvmStatic fun requestWake() = VoiceSession.requestWake()

    @JvmStatic fun onMicPromoted() = VoiceSession.onMicPromoted()

    /** A network switch: the socket reconnects and the poll restarts on the new network. */
    @JvmStatic fun onNetworkChanged(ctx: Context) {
        VoiceSession.onNetworkChanged(ctx)
        kickPoll()
    }

    @JvmStatic fun releaseResources() {
        synchronized(wakeLockLock) {
            try {
                wakeLock?.let { if (it.isHeld) it.release() }
            } catch (_: Throwable) {
            }
        }
    }

    /** An assist surface came up: a pending wake is served now. */
    @JvmStatic fun flushPending() {
        if (wakePending) VoiceSession.requestWake()
    }

    private val placeholderTexts = setOf(
        "Đang xử lý tin nhắn...", "Processing message...",
        "Đang nhận diện giọng nói...", "Recognizing speech...",
        "Đang tải tệp lên Dani...", "Uploading file to Dani...",
        "Đang tải video lên Dani...", "Uploading video to Dani...",
        "Đang tải ảnh lên Dani...", "Uploading photos to Dani...",
        "Đang tải video & giọng nói lên Dani...", "Uploading video & voice to Dani...",
        "Đang tải tệp & giọng nói lên Dani...", "Uploading file & voice to Dani...",
        "Đang tải ảnh & giọng nói lên Dani...", "Uploading photos & voice to Dani...",
        "Đang xử lý tệp...", "Processing file...",
        "Đang phân tích video...", "Analyzing video...",
        "Đang phân tích hình ảnh...", "Analyzing photo...",
        "Đang thực hiện lại yêu cầu đã sửa...", "Re-running edited request...",
    )

    /** A status text the app shows itself while waiting, not a task text from the server. */
    @JvmStatic fun isPlaceholderText(text: String?): Boolean = text != null && text in placeholderTexts

    // Settings stamps (elapsedRealtime of the latest local change; a server echo older than that is stale)

    @JvmField @Volatile var lastTargetModeMs = 0L
    @JvmField @Volatile var lastPlayOnPhoneMs = 0L
    @JvmField @Volatile var lastPassiveMs = 0L
    @JvmField @Volatile var lastPlayOnPcMs = 0L
    @JvmField @Volatile var lastNarrateMs = 0L
    @JvmField @Volatile var lastThemeMs = 0L
    @JvmField @Volatile var lastSwitchMs = 0L
    @JvmField @Volatile var lastLanguage = ""
    @JvmField @Volatile var themeMode = "system"
}

package app.ui

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.os.Vibrator
import com.cysarel.standalone.AssistActivity
import com.cysarel.standalone.DaniVoiceService
import com.cysarel.standalone.R
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import runtime.IntHolder

/**
 * The voice engine: microphone capture, the voice WebSocket, spoken replies and the listening
 * states. Its state that other classes read (listen window, countdown, focus, speech queue) lives
 * in AppState; AppState's voice members hand on to the functions of the same name here.
 *
 * Microphone: AudioRecord, 16 kHz mono 16-bit PCM read in 100 ms chunks (1600 samples). The last
 * 400 ms (4 chunks) are kept as pre-roll and sent first when a turn or a hotword burst opens, so
 * the start of speech is not lost. Audio goes to the server as binary frames over /api/dani/ws.
 *
 * Messages on /api/dani/ws (text frames are JSON, E2EE-wrapped when a key is stored):
 * - client to server
 *   - {"type":"hello","hotword":b,"lang":..,"target":"dani"|"ide","play_on_phone":b,
 *     "play_on_pc":b,"sample_rate":16000} once per connection;
 *   - {"type":"hotword","enabled":b} when passive "Hey Dani" detection starts or stops. Binary
 *     audio outside a turn is hotword audio (sent in bursts: pre-roll, the loud part, 1.5 s after);
 *   - {"type":"listen_start","turn":n,"cid":..,"target":..,"play_on_phone":b,"play_on_pc":b,
 *     "lang":..,"follow_up":b,"sample_rate":16000,"preroll_ms":400,"media":b}: the binary audio
 *     that follows is the user's question for turn n, until
 *   - {"type":"listen_end","turn":n} (finish it with what was heard) or
 *     {"type":"listen_cancel","turn":n} (drop it);
 *   - {"type":"ping"} after 22 s without traffic (WebSocketClient).
 * - server to client
 *   - {"type":"pong"} (dropped by WebSocketClient);
 *   - {"type":"wake"}: the wake word was heard in hotword audio; the phone opens a turn;
 *   - {"type":"speech_start","turn":n}: speech is being heard in the turn;
 *   - {"type":"transcript","turn":n,"text":..}: live transcript;
 *   - {"type":"thinking","turn":n,"transcript":..}: the question ended and is being answered;
 *     the phone stops sending the turn's audio. With "media" the server does not answer: the phone
 *     uploads the question's audio with the staged media;
 *   - {"type":"no_speech","turn":n}: the turn ended without speech;
 *   - {"type":"reply","turn":n,"tts_id":id,"tts_stream":b, ...}: the answer, with the state
 *     payload of the conversation (messages, ...) applied like any server reply. When tts_id > 0
 *     and the phone plays replies, its audio follows as a stream (tts_stream true) or is fetched as
 *     WAV by id; a streamed tts_id should not also be listed in recent_tts_ids;
 *   - {"type":"tts_start","tts_id":id,"sample_rate":16000,"follow_up":b}, then binary frames of
 *     16-bit little-endian mono PCM, then {"type":"tts_end","tts_id":id};
 *   - {"type":"error","message":..}: the turn failed.
 */
object VoiceSession {
    private const val SAMPLE_RATE = 16000
    private const val CHUNK_SAMPLES = 1600
    private const val PREROLL_CHUNKS = 4

    /** Listening time of a turn, also after a spoken reply (follow-up). */
    private const val LISTEN_WINDOW_MS = 10_400L

    /** RMS of a chunk that opens a hotword burst; 15 quieter chunks (1.5 s) close it. */
    private const val HOTWORD_RMS = 700.0
    private const val HOTWORD_TAIL_CHUNKS = 15

    internal val client = WebSocketClient(this)

    /** Stream playback state; WebSocketClient reaches it as VoiceController.state. */
    @JvmField val stream = AtomicReference<AudioQueue?>(null)

    /** Bumped by every stop of speech; h_2 loops and streams of an older value are stale. */
    @JvmField val speechGeneration = AtomicInteger(0)

    private val mainHandler = Handler(Looper.getMainLooper())
    private val ttsNotify = Executors.newSingleThreadExecutor(NamedThreadFactory(0))

    @Volatile private var context: Context? = null

    private val micLock = Any()
    @Volatile private var micThread: Thread? = null

    private val turnSeq = AtomicInteger(0)
    @Volatile private var turnOpen = false
    @Volatile private var turnId = 0
    @Volatile private var turnFollowUp = false
    @Volatile private var turnAnnounced = false

    /** The current question's PCM when media waits for it (see "media" in listen_start). */
    @Volatile private var turnAudio: ByteArrayOutputStream? = null

    @Volatile private var hotwordAnnounced = false
    @Volatile private var helloSocket: Any? = null
    @Volatile private var lastConnectAttempt = 0L

    @Volatile private var screenInteractive = true
    @Volatile private var powerSave = false
    @Volatile private var batteryPct = 100
    @Volatile private var charging = false

    @Volatile private var skipItem = false
    @Volatile private var activeTrack: AudioTrack? = null

    /** tts id -> when it was last spoken, so a reply reported twice is not spoken twice. */
    private val spokenIds = ConcurrentHashMap<Int, Long>()

    // ---------------------------------------------------------------------------------------
    // WebSocket (VoiceSession owns the client)

    @JvmStatic fun startConnect(ctx: Context) {
        lastConnectAttempt = SystemClock.elapsedRealtime()
        client.startConnect(ctx)
    }

    @JvmStatic fun reconnect(ctx: Context, preferFastStart: Boolean) {
        helloSocket = null
        client.reconnect(ctx, preferFastStart)
    }

    @JvmStatic fun disconnect() {
        helloSocket = null
        client.disconnect()
    }

    @JvmStatic fun sendShorts(pcm: ShortArray, count: Int): Boolean = client.sendShorts(pcm, count)

    /** Text events are wrapped with the pairing's E2EE key when one is stored. */
    @JvmStatic fun sendJson(obj: JSONObject): Boolean {
        val ctx = context
        val out = try {
            val key = if (ctx != null) ChatStore.getE2eeKey(ctx) else ""
            if (key.isNotEmpty()) E2eeCrypto.encryptPayload(obj, key) else obj
        } catch (_: Throwable) {
            obj
        }
        return client.sendJson(out)
    }

    /** The socket dropped: the streamed reply ends with what arrived, and an open turn is announced again on the next connection. */
    @JvmStatic fun resetVoiceSession(reason: String) {
        helloSocket = null
        hotwordAnnounced = false
        stream.getAndSet(null)?.ended = true
        if (turnOpen) {
            turnAnnounced = false
        }
        // A question or stream already under way can no longer finish over this socket; the
        // countdown runs again and the poll loop brings the reply.
        if (!AppState.isSpeakingReply) {
            AppState.holdActive = false
        }
    }

    /** Every inbound JSON event except "pong". Runs on the socket's reader thread. */
    @JvmStatic fun handleVoiceEvent(json: JSONObject) {
        val ctx = context ?: AppState.appContext ?: return
        val turn = json.optInt("turn", 0)
        when (json.optString("type")) {
            "wake" -> mainHandler.post {
                if (!isInConversation()) {
                    vibrateTick(ctx)
                    wakeNow(ctx)
                }
            }
            "speech_start" -> mainHandler.post {
                if (turnOpen && (turn == 0 || turn == turnId)) {
                    // While the user speaks, the countdown waits.
                    AppState.holdActive = true
                    ChatStateStore.updateState(StateCallback.setListening)
                }
            }
            "transcript" -> {
                val text = json.optString("text", "")
                if (turn == 0 || turn == turnId) ChatStateStore.updateState(transcriptUpdate(text))
            }
            "thinking" -> mainHandler.post {
                if (turn == 0 || turn == turnId) {
                    closeTurn(null)
                    AppState.holdActive = true
                    ChatStateStore.updateState(StateCallback.startRecognizing)
                    val text = json.optString("transcript", "")
                    if (text.isNotEmpty()) ChatStateStore.updateState(transcriptUpdate(text))
                    // A question about staged media is not answered here: it goes up with the media.
                    val audio = turnAudio
                    turnAudio = null
                    if (audio != null) AppState.sendPendingMedia(ctx, audio.toByteArray())
                    syncService()
                }
            }
            "no_speech" -> mainHandler.post {
                if (turn == 0 || turn == turnId) {
                    closeTurn(null)
                    AppState.holdActive = false
                    ChatStateStore.updateState(StateCallback.resetIdleText)
                    // Nothing was heard: listening goes on while the window lasts.
                    if (AppState.listenWindowOpen && SystemClock.elapsedRealtime() < AppState.listenUntil) {
                        openTurn(ctx, turnFollowUp)
                    }
                    syncService()
                }
            }
            "reply" -> {
                val hasMessages = json.has("messages") || json.has("recent_tts_ids")
                AppState.applyResponse(ctx, json, false, !hasMessages, false, 20)
                AppState.notifyStateChanged()
                val ttsId = json.optInt("tts_id", 0)
                val phonePlays = ttsId > 0 && ChatStore.isPlayOnPhone(ctx)
                if (phonePlays && !json.optBoolean("tts_stream", false)) {
                    applyModeAsync(ctx, listOf(ModeConfig(ttsId, true, null)), false)
                }
                if (!phonePlays) {
                    // No spoken reply on the phone: the follow-up question can be asked at once.
                    mainHandler.post {
                        AppState.holdActive = false
                        ChatStateStore.updateState(StateCallback.resetIdleText)
                        if (AppState.listenWindowOpen) openListening(ctx, true)
                    }
                }
            }
            "tts_start" -> {
                val ttsId = json.optInt("tts_id", 0)
                if (ttsId > 0 && ChatStore.isPlayOnPhone(ctx)) {
                    val queue = AudioQueue(ttsId, speechGeneration.get(), json.optInt("sample_rate", SAMPLE_RATE))
                    stream.getAndSet(queue)?.ended = true
                    applyModeAsync(ctx, listOf(ModeConfig(ttsId, json.optBoolean("follow_up", true), queue)), false)
                }
            }
            "tts_end" -> {
                val queue = stream.get()
                if (queue != null && queue.sessionId == json.optInt("tts_id", 0)) queue.ended = true
            }
            "error" -> mainHandler.post {
                closeTurn(null)
                AppState.holdActive = false
                ChatStateStore.updateState(StateCallback.resetIdleText)
                syncService()
            }
        }
    }

    /** Binary audio is queued only for the stream of the current speech generation. */
    @JvmStatic fun canPlayAudio(sessionId: Int, generation: Int): Boolean {
        val queue = stream.get() ?: return false
        return queue.sessionId == sessionId && queue.generation == generation &&
            generation == speechGeneration.get()
    }

    // ---------------------------------------------------------------------------------------
    // Wake and listening

    private fun attach(ctx: Context): Context {
        val app = ctx.applicationContext ?: ctx
        context = app
        if (AppState.appContext == null) AppState.appContext = app
        return app
    }

    /** A voice session is being started (VoiceControl.startVoiceSession): the service's requestWake serves it. */
    @JvmStatic fun ensureStarted(ctx: Context) {
        val app = attach(ctx)
        AppState.wakePending = true
        startConnect(app)
    }

    @JvmStatic fun prepareVoiceInput(ctx: Context) {
        ensureStarted(ctx)
    }

    /** The assistant overlay is showing: voice starts or is notified right after. */
    @JvmStatic fun prepareSession(ctx: Context) {
        val app = attach(ctx)
        AppState.isPaused = false
        AppState.wakePending = true
        startConnect(app)
    }

    /** Clears what a previous overlay left behind; speech and an open turn go on. */
    @JvmStatic fun resetState() {
        AppState.wakePending = false
        AppState.pausedByUser = false
        AppState.isPaused = false
        AppState.resumeOnFocus = false
    }

    @JvmStatic fun setVoiceActive(ctx: Context, on: Boolean) {
        attach(ctx)
        AppState.active.set(on)
        if (!on) stopListening(ctx, false)
    }

    /**
     * The service has the microphone (or was asked to wake). A pending wake is served, unless a
     * conversation already goes on (a reply being answered or spoken is not cut off); otherwise
     * only the capture is brought in line with the listening state.
     */
    @JvmStatic fun requestWake() {
        val ctx = context ?: AppState.appContext ?: return
        if (AppState.wakePending) {
            AppState.wakePending = false
            if (turnOpen) extendListening() else if (!isInConversation()) wakeNow(ctx) else updateMic(ctx)
        } else {
            updateMic(ctx)
        }
    }

    @JvmStatic fun onMicPromoted() {
        val ctx = context ?: AppState.appContext ?: return
        updateMic(ctx)
    }

    /** Start of a conversation: the server is woken and a listening turn opens. */
    @JvmStatic fun wakeNow(ctx: Context) {
        val app = attach(ctx)
        AppState.wakePending = false
        AppState.isPaused = false
        AppState.lastWakeAt = SystemClock.elapsedRealtime()
        // A question asked while Dani speaks interrupts the reply.
        if (AppState.isSpeakingReply || AppState.processing) stopTts(true)
        val gen = AppState.wakeGeneration.incrementAndGet()
        AppState.ioExecutor.execute(WakeRunnable(app, gen))
        // The conversation counts from here: a temporary service checks it on the state change below.
        AppState.listenWindowOpen = hasMicPermission(app)
        ChatStateStore.updateState(StateCallback.setAwakeListening)
        openListening(app, false)
    }

    /** Follow-up listening after a spoken reply (h_2). */
    @JvmStatic fun startListening() {
        val ctx = context ?: AppState.appContext ?: return
        mainHandler.post {
            AppState.followUpPending = false
            openListening(ctx, true)
        }
    }

    /** The user attached something while listening: listening starts over. */
    @JvmStatic fun resumeListening() {
        val ctx = context ?: AppState.appContext ?: return
        AppState.isPaused = false
        if (turnOpen) extendListening() else openListening(ctx, true)
    }

    private fun extendListening() {
        val now = SystemClock.elapsedRealtime()
        AppState.listenUntil = now + LISTEN_WINDOW_MS
        AppState.countdownEndMs = AppState.listenUntil
    }

    private fun openListening(ctx: Context, followUp: Boolean) {
        if (!hasMicPermission(ctx)) {
            AppState.listeningDisabled = true
            return
        }
        AppState.listeningDisabled = false
        val now = SystemClock.elapsedRealtime()
        AppState.listenStartedAt = now
        AppState.lastActivityAt = now
        AppState.listenUntil = Math.max(AppState.listenUntil, now + LISTEN_WINDOW_MS)
        AppState.listenWindowOpen = true
        AppState.isListening = true
        AppState.active.set(true)
        AppState.holdActive = false
        // The countdown (CountdownTicker) ends the conversation when nobody speaks.
        AppState.countdownEndMs = AppState.listenUntil
        AppState.handler.removeCallbacks(AppState.listenTimeout)
        AppState.handler.post(AppState.listenTimeout)
        requestFocus(ctx)
        ChatStateStore.updateState(StateCallback.setListening)
        openTurn(ctx, followUp)
        syncService()
    }

    private fun openTurn(ctx: Context, followUp: Boolean) {
        // A turn still open on the server is dropped before the new one starts.
        if (turnOpen && turnAnnounced) sendJson(JSONObject().put("type", "listen_cancel").put("turn", turnId))
        turnId = turnSeq.incrementAndGet()
        turnFollowUp = followUp
        turnAnnounced = false
        turnOpen = true
        startConnect(ctx)
        updateMic(ctx)
    }

    /** Ends the current turn: "listen_end" sends it for an answer, "listen_cancel" drops it, null only stops sending. */
    private fun closeTurn(message: String?) {
        if (!turnOpen) return
        turnOpen = false
        AppState.isListening = false
        if (message != null && turnAnnounced) sendJson(JSONObject().put("type", message).put("turn", turnId))
        turnAnnounced = false
        context?.let { updateMic(it) }
    }

    /** Stops the recognizer: [cancel] drops what was said, otherwise it is sent for an answer. */
    @JvmStatic fun stopRecognizer(cancel: Boolean) {
        closeTurn(if (cancel) "listen_cancel" else "listen_end")
    }

    /** Listening is stopped and the conversation ends; [notifyServer] also puts the server to sleep. */
    @JvmStatic fun stopListening(ctx: Context, notifyServer: Boolean) {
        val app = attach(ctx)
        AppState.wakePending = false
        closeTurn("listen_cancel")
        AppState.listenWindowOpen = false
        AppState.listenUntil = 0L
        AppState.countdownEndMs = 0L
        AppState.holdActive = false
        AppState.handler.removeCallbacks(AppState.listenTimeout)
        if (!AppState.isSpeakingReply) abandonFocus(app)
        ChatStateStore.updateState(StateCallback.setIdleUnlessThinking)
        if (notifyServer) {
            AppState.ioExecutor.execute(SleepStopTask(app, AppState.sleepGeneration.incrementAndGet(), true))
        }
        updateMic(app)
        syncService()
    }

    /** The countdown ran out (CountdownTicker, after stopRecognizer and stopTts). */
    @JvmStatic fun endSession(ctx: Context) {
        val app = attach(ctx)
        AppState.listenWindowOpen = false
        AppState.listenUntil = 0L
        AppState.isListening = false
        AppState.holdActive = false
        AppState.keepAwakeUntil = 0L
        AppState.active.set(false)
        abandonFocus(app)
        AppState.ioExecutor.execute(SleepStopTask(app, AppState.sleepGeneration.incrementAndGet(), true))
        updateMic(app)
    }

    @JvmStatic fun finishCountdown() {
        AppState.countdownEndMs = 0L
        AppState.handler.removeCallbacks(AppState.listenTimeout)
        AppState.notifyStateChanged()
        syncService()
    }

    /** Focus came back while nothing was going on: voice pauses (AudioFocusListener). */
    @JvmStatic fun pauseVoice(ctx: Context, playDeactivate: Boolean) {
        val app = attach(ctx)
        AppState.isPaused = true
        AppState.resumeOnFocus = false
        closeTurn("listen_cancel")
        stopTts(true)
        abandonFocus(app)
        if (playDeactivate) playCue()
        ChatStateStore.updateState(StateCallback.setIdleUnlessThinking)
        updateMic(app)
    }

    /** Listening is wanted or going on; DaniVoiceService then holds the microphone type. */
    @JvmStatic fun isListeningActive(): Boolean =
        AppState.wakePending || turnOpen || (AppState.listenWindowOpen && AppState.isListening)

    @JvmStatic fun isListening(): Boolean = turnOpen || AppState.isListening

    @JvmStatic fun isInConversation(): Boolean =
        turnOpen || AppState.listenWindowOpen || AppState.processing || AppState.isSpeakingReply ||
            ChatStateStore.currentState.state == "thinking"

    @JvmStatic fun isAwake(now: Long): Boolean =
        AppState.keepAwake || now < AppState.keepAwakeUntil || AppState.listenWindowOpen

    // ---------------------------------------------------------------------------------------
    // Device and service state

    @JvmStatic fun updateDeviceState(interactive: Boolean, powerSaveMode: Boolean, battery: Int, isCharging: Boolean) {
        screenInteractive = interactive
        powerSave = powerSaveMode
        batteryPct = battery
        charging = isCharging
        val ctx = context ?: AppState.appContext
        val state = if (ctx != null) listeningState(ctx) else ListeningState.ACTIVE
        ChatStateStore.updateState(
            ToggleFlagsTransform(state == ListeningState.SCREEN_OFF_HIBERNATE, state == ListeningState.BATTERY_SAVER_PAUSED),
        )
        if (ctx != null) updateMic(ctx)
    }

    @JvmStatic fun refreshServiceState(ctx: Context) {
        updateMic(attach(ctx))
    }

    /** Network switch: the socket is dropped and, while voice needs it, opened again at once. */
    @JvmStatic fun onNetworkChanged(ctx: Context) {
        val app = attach(ctx)
        reconnect(app, micThread != null || isInConversation())
    }

    @JvmStatic fun listeningState(ctx: Context): ListeningState {
        if (!hasMicPermission(ctx)) return ListeningState.NO_PERMISSION
        if (inCall(ctx)) return ListeningState.IN_CALL_YIELD
        // A conversation goes on whatever the screen or battery do.
        if (turnOpen || AppState.listenWindowOpen) return ListeningState.ACTIVE
        if (!ChatStore.isPassiveHotwordEnabled(ctx)) return ListeningState.DISABLED_PASSIVE
        if (!screenInteractive && !charging) return ListeningState.SCREEN_OFF_HIBERNATE
        if (!charging && (powerSave || batteryPct <= 15)) return ListeningState.BATTERY_SAVER_PAUSED
        return ListeningState.ACTIVE
    }

    /** Passive "Hey Dani" detection needs the background service and an ACTIVE listening state. */
    private fun hotwordActive(ctx: Context): Boolean =
        DaniVoiceService.activeService != null && ChatStore.isPassiveHotwordEnabled(ctx) &&
            listeningState(ctx) == ListeningState.ACTIVE

    private fun wantMic(ctx: Context): Boolean {
        if (!hasMicPermission(ctx) || inCall(ctx)) return false
        return turnOpen || hotwordActive(ctx)
    }

    private fun hasMicPermission(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun inCall(ctx: Context): Boolean = try {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.mode == AudioManager.MODE_IN_CALL || am.mode == AudioManager.MODE_IN_COMMUNICATION
    } catch (_: Throwable) {
        false
    }

    private fun syncService() {
        DaniVoiceService.activeService?.let {
            it.refreshNotificationIfNeeded()
            it.checkTempSessionAutoStop()
        }
    }

    @JvmStatic fun syncState(ctx: Context) {
        attach(ctx)
        syncService()
    }

    @JvmStatic fun refreshNotification(ctx: Context?) {
        DaniVoiceService.activeService?.refreshNotificationIfNeeded()
    }

    // ---------------------------------------------------------------------------------------
    // Microphone

    /** Starts or stops the capture thread to match the listening state. */
    @JvmStatic fun updateMic(ctx: Context) {
        val want = wantMic(ctx)
        synchronized(micLock) {
            val running = micThread
            if (want && running == null) {
                val t = Thread({ micLoop(ctx) }, "CysaRel-Mic")
                t.isDaemon = true
                micThread = t
                t.start()
            } else if (!want && running != null) {
                micThread = null
            }
        }
        val hotword = want && !turnOpen && hotwordActive(ctx)
        if (hotword != hotwordAnnounced && client.isConnected()) {
            hotwordAnnounced = hotword
            sendJson(JSONObject().put("type", "hotword").put("enabled", hotword))
        }
    }

    private fun micLoop(ctx: Context) {
        val self = Thread.currentThread()
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        } catch (_: Throwable) {}
        var record: AudioRecord? = null
        try {
            val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            record = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, CHUNK_SAMPLES * 2 * PREROLL_CHUNKS),
            )
            if (record.state != AudioRecord.STATE_INITIALIZED) return
            record.startRecording()
            val ring = Array(PREROLL_CHUNKS) { ShortArray(CHUNK_SAMPLES) }
            val ringLen = IntArray(PREROLL_CHUNKS)
            var ringPos = 0
            var burstOpen = false
            var quietChunks = 0
            var lastLevelAt = 0L
            val buf = ShortArray(CHUNK_SAMPLES)
            while (micThread === self) {
                var n = 0
                while (n < CHUNK_SAMPLES && micThread === self) {
                    val r = record.read(buf, n, CHUNK_SAMPLES - n)
                    if (r <= 0) break
                    n += r
                }
                if (n <= 0) {
                    Thread.sleep(20)
                    continue
                }
                val rms = rms(buf, n)
                ensureConnected(ctx)
                if (turnOpen) {
                    burstOpen = false
                    if (!turnAnnounced && client.isConnected()) {
                        turnAudio = if (AppState.hasPendingMedia()) ByteArrayOutputStream() else null
                        turnAnnounced = sendJson(listenStart(ctx))
                        if (turnAnnounced) flushPreroll(ring, ringLen, ringPos)
                    }
                    if (turnAnnounced) sendTurnAudio(buf, n)
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastLevelAt >= 100L) {
                        lastLevelAt = now
                        ChatStateStore.updateState(StateOrCameraMapper(levelOf(rms), 1))
                    }
                } else if (client.isConnected() && hotwordAnnounced) {
                    val loud = rms >= HOTWORD_RMS
                    if (!burstOpen && loud) {
                        burstOpen = true
                        flushPreroll(ring, ringLen, ringPos)
                    }
                    if (burstOpen) {
                        sendShorts(buf, n)
                        quietChunks = if (loud) 0 else quietChunks + 1
                        if (quietChunks >= HOTWORD_TAIL_CHUNKS) {
                            burstOpen = false
                            quietChunks = 0
                        }
                    }
                }
                System.arraycopy(buf, 0, ring[ringPos], 0, n)
                ringLen[ringPos] = n
                ringPos = (ringPos + 1) % PREROLL_CHUNKS
            }
        } catch (_: Throwable) {
        } finally {
            try { record?.stop() } catch (_: Throwable) {}
            try { record?.release() } catch (_: Throwable) {}
            synchronized(micLock) {
                if (micThread === self) micThread = null
            }
        }
    }

    /** The 400 ms before now, oldest first. */
    private fun flushPreroll(ring: Array<ShortArray>, ringLen: IntArray, ringPos: Int) {
        for (i in 0 until PREROLL_CHUNKS) {
            val idx = (ringPos + i) % PREROLL_CHUNKS
            if (ringLen[idx] > 0) sendTurnAudio(ring[idx], ringLen[idx])
        }
    }

    /** Sends audio; a question for staged media is also kept, to go up with the media. */
    private fun sendTurnAudio(pcm: ShortArray, n: Int) {
        sendShorts(pcm, n)
        val out = turnAudio
        if (!turnOpen || out == null) return
        for (i in 0 until n) {
            out.write(pcm[i].toInt() and 0xff)
            out.write(pcm[i].toInt() shr 8 and 0xff)
        }
    }

    private fun listenStart(ctx: Context): JSONObject = JSONObject()
        .put("type", "listen_start")
        .put("turn", turnId)
        .put("cid", ChatStateStore.currentState.activeCid)
        .put("target", ChatStore.getChatTargetMode(ctx))
        .put("play_on_phone", ChatStore.isPlayOnPhone(ctx))
        .put("play_on_pc", ChatStore.isPlayOnPc(ctx))
        .put("lang", ChatStore.getAppLanguage(ctx))
        .put("follow_up", turnFollowUp)
        .put("sample_rate", SAMPLE_RATE)
        .put("preroll_ms", PREROLL_CHUNKS * CHUNK_SAMPLES * 1000 / SAMPLE_RATE)
        .put("media", turnAudio != null)

    /** Opens the socket when needed (every 3 s at most) and greets each new connection once. */
    private fun ensureConnected(ctx: Context) {
        if (!client.isConnected()) {
            if (lastConnectAttempt == 0L || SystemClock.elapsedRealtime() - lastConnectAttempt >= 3000L) startConnect(ctx)
            return
        }
        val socket = client.socket
        if (socket != null && socket !== helloSocket) {
            helloSocket = socket
            val hotword = !turnOpen && hotwordActive(ctx)
            hotwordAnnounced = hotword
            sendJson(
                JSONObject().put("type", "hello").put("hotword", hotword)
                    .put("lang", ChatStore.getAppLanguage(ctx)).put("target", ChatStore.getChatTargetMode(ctx))
                    .put("play_on_phone", ChatStore.isPlayOnPhone(ctx)).put("play_on_pc", ChatStore.isPlayOnPc(ctx))
                    .put("sample_rate", SAMPLE_RATE),
            )
        }
    }

    private fun rms(buf: ShortArray, n: Int): Double {
        var sum = 0.0
        for (i in 0 until n) {
            val v = buf[i].toDouble()
            sum += v * v
        }
        return if (n > 0) Math.sqrt(sum / n) else 0.0
    }

    /** 0..1 for the orb: about -60 dBFS to full scale. */
    private fun levelOf(rms: Double): Float {
        if (rms <= 0.0) return 0f
        val db = 20.0 * Math.log10(rms / 32768.0)
        return ((db + 60.0) / 60.0).coerceIn(0.0, 1.0).toFloat()
    }

    // ---------------------------------------------------------------------------------------
    // Speech queue and playback

    /**
     * Queues replies to speak. [explicit] (the user asked for this message) interrupts what is
     * spoken and replays even a message already heard; otherwise a message spoken in the last two
     * minutes is skipped.
     */
    @JvmStatic fun applyModeAsync(ctx: Context, items: List<ModeConfig>, explicit: Boolean) {
        val app = attach(ctx)
        val now = SystemClock.elapsedRealtime()
        val fresh = items.filter { item ->
            explicit || item.mode <= 0 || (spokenIds[item.mode]?.let { now - it > 120_000L } ?: true)
        }
        if (fresh.isEmpty()) return
        if (explicit) stopTts(true)
        val first: ModeConfig
        synchronized(AppState.lock) {
            for (item in fresh) {
                if (item.mode > 0) spokenIds[item.mode] = now
            }
            AppState.pendingItems.addAll(fresh)
            // A running loop takes the new items in order.
            if (AppState.processing) {
                prefetch(app, fresh)
                return
            }
            first = AppState.pendingItems.pollFirst() ?: return
            AppState.processing = true
            AppState.activeItemId = first.mode
            AppState.itemActive = true
        }
        prefetch(app, fresh)
        val session = IntHolder().also { it.value = speechGeneration.get() }
        val turn = IntHolder().also { it.value = AppState.wakeGeneration.get() }
        Thread(androidx.media3.exoplayer.source.h_2(app, session, turn, first, 2), "CysaRel-Speech").apply {
            isDaemon = true
        }.start()
    }

    /** WAV audio of queued replies is fetched ahead (ImageFetchTask) while earlier ones play. */
    private fun prefetch(ctx: Context, items: List<ModeConfig>) {
        for (item in items) {
            if (item.options != null || item.mode <= 0 || AppState.audioCache.containsKey(item.mode)) continue
            if (AppState.pendingAudioIds.add(item.mode)) {
                AppState.ioExecutor.execute(ImageFetchTask(speechGeneration.get(), AppState.wakeGeneration.get(), ctx, item.mode))
            }
        }
    }

    @JvmStatic fun isSessionCurrent(session: Int, turn: Int): Boolean =
        session == speechGeneration.get() && turn == AppState.wakeGeneration.get()

    /** h_2 marks the item being spoken; 0/false when the queue is done. */
    @JvmStatic fun setActiveItem(ctx: Context, id: Int, active: Boolean) {
        if (!active) {
            // The countdown runs again once nothing is left to say.
            AppState.holdActive = false
            AppState.speechBusy = false
            ChatStateStore.updateState(StateCallback.clearPending)
            if (!turnOpen) abandonFocus(ctx)
        }
    }

    @JvmStatic fun setBusy(ctx: Context, busy: Boolean) {
        AppState.speechBusy = busy
        // A stopped queue has wound down (h_2): a poll applied meanwhile may still show Dani speaking.
        if (!busy && !AppState.processing && ChatStateStore.currentState.state == "speaking") {
            ChatStateStore.updateState(StateCallback.clearPending)
            ChatStateStore.updateState(StateCallback.resetIdleText)
        }
        syncService()
    }

    /** Speaks one reply and returns when it has been played or stopped (h_2 case 2). */
    @JvmStatic fun processItem(ctx: Context, item: ModeConfig, session: Int, turn: Int) {
        if (!isSessionCurrent(session, turn)) return
        val ttsId = item.mode
        skipItem = false
        // Speaking keeps the countdown from running out under the reply.
        AppState.holdActive = true
        requestFocus(ctx)
        AppState.isSpeakingReply = true
        AppState.activeTtsId.set(session)
        ttsNotify.execute(TtsStateReporter(true, session, ctx, ttsId))
        notifyLockscreenReply(ctx)
        try {
            val queue = item.options
            var outcome: StreamPlaybackOutcome? = null
            if (queue != null) outcome = playStream(queue, session, turn)
            // A stream that delivered nothing (socket lost) falls back to the WAV of the reply.
            if ((outcome == null || (!outcome.completed && outcome.bytesPlayed == 0)) && ttsId > 0 &&
                isSessionCurrent(session, turn) && !skipItem
            ) {
                playWav(ctx, ttsId, session, turn)
            }
        } finally {
            item.options?.let { stream.compareAndSet(it, null) }
            AppState.isSpeakingReply = false
            ttsNotify.execute(TtsStateReporter(false, session, ctx, ttsId))
        }
    }

    private fun playStream(queue: AudioQueue, session: Int, turn: Int): StreamPlaybackOutcome {
        val track = newTrack(queue.sampleRate, 1) ?: return StreamPlaybackOutcome(false, 0, queue.sampleRate)
        var played = 0
        var completed = false
        var lastChunkAt = SystemClock.elapsedRealtime()
        try {
            track.play()
            while (isSessionCurrent(session, turn) && !skipItem) {
                val chunk = queue.chunks.poll(200L, TimeUnit.MILLISECONDS)
                if (chunk == null) {
                    if (queue.ended) {
                        completed = true
                        break
                    }
                    // Nothing for 10 s: the server is gone.
                    if (SystemClock.elapsedRealtime() - lastChunkAt > 10_000L) break
                    continue
                }
                lastChunkAt = SystemClock.elapsedRealtime()
                if (!writeFully(track, chunk, chunk.size, session, turn)) break
                played += chunk.size
                ChatStateStore.updateState(StateOrCameraMapper(levelOf(rms16(chunk, chunk.size)), 0))
            }
            if (completed) drain(track, played / 2, queue.sampleRate, session, turn)
        } catch (_: Throwable) {
        } finally {
            releaseTrack(track)
        }
        return StreamPlaybackOutcome(completed, played, queue.sampleRate)
    }

    private fun playWav(ctx: Context, ttsId: Int, session: Int, turn: Int): StreamPlaybackOutcome? {
        var wav: ByteArray? = AppState.audioCache[ttsId]
        if (wav == null) {
            if (AppState.pendingAudioIds.add(ttsId)) {
                ImageFetchTask(session, turn, ctx, ttsId).run()
            } else {
                // A prefetch is under way: wait for it.
                val until = SystemClock.elapsedRealtime() + 20_000L
                while (AppState.pendingAudioIds.contains(ttsId) && SystemClock.elapsedRealtime() < until &&
                    isSessionCurrent(session, turn) && !skipItem
                ) {
                    Thread.sleep(50L)
                }
            }
            wav = AppState.audioCache[ttsId]
        }
        if (wav == null || !isSessionCurrent(session, turn) || skipItem) return null
        return playWavBytes(wav, session, turn)
    }

    /** Plays a 16-bit PCM WAV (the fmt and data chunks are looked up; a bare 44-byte header is assumed otherwise). */
    private fun playWavBytes(wav: ByteArray, session: Int, turn: Int): StreamPlaybackOutcome {
        var rate = SAMPLE_RATE
        var channels = 1
        var dataOff = 44
        var dataLen = wav.size - 44
        var p = 12
        while (p + 8 <= wav.size) {
            val id = String(wav, p, 4, Charsets.US_ASCII)
            val size = le32(wav, p + 4)
            if (id == "fmt " && p + 16 <= wav.size) {
                channels = le16(wav, p + 10).coerceIn(1, 2)
                rate = le32(wav, p + 12)
            } else if (id == "data") {
                dataOff = p + 8
                dataLen = Math.min(size, wav.size - dataOff)
                break
            }
            if (size < 0) break
            p += 8 + size + (size and 1)
        }
        if (dataLen <= 0 || rate <= 0) return StreamPlaybackOutcome(false, 0, rate)
        val track = newTrack(rate, channels) ?: return StreamPlaybackOutcome(false, 0, rate)
        var played = 0
        var completed = false
        try {
            track.play()
            val step = rate / 10 * 2 * channels
            while (played < dataLen && isSessionCurrent(session, turn) && !skipItem) {
                val n = Math.min(step, dataLen - played)
                val part = wav.copyOfRange(dataOff + played, dataOff + played + n)
                if (!writeFully(track, part, n, session, turn)) break
                played += n
                ChatStateStore.updateState(StateOrCameraMapper(levelOf(rms16(part, n)), 0))
            }
            completed = played >= dataLen
            if (completed) drain(track, played / (2 * channels), rate, session, turn)
        } catch (_: Throwable) {
        } finally {
            releaseTrack(track)
        }
        return StreamPlaybackOutcome(completed, played, rate)
    }

    private fun newTrack(rate: Int, channels: Int): AudioTrack? = try {
        val mask = if (channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        val minBuf = AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT)
        val usage = if (Build.VERSION.SDK_INT >= 26) AudioAttributes.USAGE_ASSISTANT else AudioAttributes.USAGE_MEDIA
        val builder = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
            )
            .setAudioFormat(
                AudioFormat.Builder().setSampleRate(rate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(mask).build(),
            )
            .setBufferSizeInBytes(Math.max(minBuf, rate / 5 * 2 * channels))
            .setTransferMode(AudioTrack.MODE_STREAM)
        if (Build.VERSION.SDK_INT >= 26) NotificationHelper.setDefaultPerformanceMode(builder)
        builder.build().also { activeTrack = it }
    } catch (_: Throwable) {
        null
    }

    private fun writeFully(track: AudioTrack, data: ByteArray, len: Int, session: Int, turn: Int): Boolean {
        var off = 0
        while (off < len) {
            if (!isSessionCurrent(session, turn) || skipItem) return false
            val w = track.write(data, off, len - off)
            if (w < 0) return false
            if (w == 0) Thread.sleep(10L)
            off += w
        }
        return true
    }

    /** Waits until the track has played [frames] frames, or as long as they last plus a margin. */
    private fun drain(track: AudioTrack, frames: Int, rate: Int, session: Int, turn: Int) {
        val start = SystemClock.elapsedRealtime()
        val maxWait = frames * 1000L / Math.max(rate, 1) + 300L
        while (isSessionCurrent(session, turn) && !skipItem) {
            val head = try { track.playbackHeadPosition } catch (_: Throwable) { frames }
            if (head >= frames || SystemClock.elapsedRealtime() - start >= maxWait) break
            Thread.sleep(20L)
        }
    }

    private fun releaseTrack(track: AudioTrack) {
        if (activeTrack === track) activeTrack = null
        try { track.pause() } catch (_: Throwable) {}
        try { track.flush() } catch (_: Throwable) {}
        try { track.stop() } catch (_: Throwable) {}
        try { track.release() } catch (_: Throwable) {}
    }

    private fun rms16(data: ByteArray, len: Int): Double {
        var sum = 0.0
        var n = 0
        var i = 0
        while (i + 1 < len) {
            val v = ((data[i].toInt() and 0xff) or (data[i + 1].toInt() shl 8)).toShort().toDouble()
            sum += v * v
            n++
            i += 2
        }
        return if (n > 0) Math.sqrt(sum / n) else 0.0
    }

    private fun le16(b: ByteArray, o: Int): Int = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8)

    private fun le32(b: ByteArray, o: Int): Int = le16(b, o) or (le16(b, o + 2) shl 16)

    /** Only the item being spoken ends; the queue goes on (VoiceControl: AppState.setPending(false)). */
    @JvmStatic fun skipCurrentItem() {
        skipItem = true
    }

    /**
     * Stops speaking: the running queue becomes stale and is dropped, the stream ends and the
     * stop is reported ([report]) while this speech is still the active one.
     */
    @JvmStatic fun stopTts(report: Boolean) {
        val ctx = context ?: AppState.appContext
        val speaking = AppState.isSpeakingReply
        if (report && speaking && ctx != null) {
            ttsNotify.execute(TtsStateReporter(false, AppState.activeTtsId.get(), ctx, AppState.activeItemId))
        }
        speechGeneration.incrementAndGet()
        synchronized(AppState.lock) {
            AppState.pendingItems.clear()
        }
        stream.getAndSet(null)?.ended = true
        activeTrack?.let { try { it.pause(); it.flush() } catch (_: Throwable) {} }
        // Nothing is said any more, so the countdown may run out again (not while an answer is awaited).
        if (ChatStateStore.currentState.state != "thinking") AppState.holdActive = false
        ChatStateStore.updateState(StateCallback.clearPending)
    }

    /**
     * Stop Dani speaking (notification action, the message being spoken tapped again, the mic
     * tapped while Dani speaks). With [relisten] the conversation goes on with a new question.
     */
    @JvmStatic fun stopSpeaking(ctx: Context, relisten: Boolean) {
        val app = attach(ctx)
        stopTts(true)
        ChatStateStore.updateState(StateCallback.resetIdleText)
        try {
            (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(DaniVoiceService.NOTIF_LOCK_WAKE_ID)
        } catch (_: Throwable) {}
        if (relisten) {
            if (turnOpen) extendListening() else openListening(app, true)
        } else if (!turnOpen) {
            abandonFocus(app)
        }
        syncService()
    }

    // ---------------------------------------------------------------------------------------
    // Audio focus, cue, haptics, lock screen

    private fun requestFocus(ctx: Context) {
        synchronized(AppState.focusLock) {
            if (AppState.focusLost) return
            try {
                val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val granted = if (Build.VERSION.SDK_INT >= 26) {
                    val req = AppState.focusRequest ?: NotificationHelper.disableDelayedFocusGain(NotificationHelper.newFocusRequestBuilder())
                        .setAudioAttributes(
                            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                        )
                        .setOnAudioFocusChangeListener(focusListener, mainHandler)
                        .build()
                        .also { AppState.focusRequest = it }
                    am.requestAudioFocus(req)
                } else {
                    @Suppress("DEPRECATION")
                    am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                }
                // focusLost is true while the focus is held (AudioFocusListener sets it on GAIN).
                AppState.focusLost = granted == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                AppState.focusLostTransient = false
            } catch (_: Throwable) {}
        }
    }

    private val focusListener = AudioFocusListener()

    private fun abandonFocus(ctx: Context) {
        synchronized(AppState.focusLock) {
            if (!AppState.focusLost) return
            AppState.focusLost = false
            try {
                val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                if (Build.VERSION.SDK_INT >= 26) {
                    AppState.focusRequest?.let { am.abandonAudioFocusRequest(it) }
                } else {
                    @Suppress("DEPRECATION") am.abandonAudioFocus(focusListener)
                }
            } catch (_: Throwable) {}
        }
    }

    /** Short falling two-tone cue played when voice is switched off. */
    private fun playCue() {
        Thread({
            val rate = SAMPLE_RATE
            val pcm = ByteArray(rate / 1000 * 240 * 2)
            val half = pcm.size / 4
            for (i in 0 until pcm.size / 2) {
                val freq = if (i < half) 660.0 else 440.0
                val env = Math.min(1.0, Math.min(i, pcm.size / 2 - i) / 160.0)
                val v = (0.25 * env * Math.sin(2 * Math.PI * freq * i / rate) * 32767).toInt()
                pcm[2 * i] = (v and 0xff).toByte()
                pcm[2 * i + 1] = ((v shr 8) and 0xff).toByte()
            }
            val track = newTrack(rate, 1) ?: return@Thread
            activeTrack = null
            try {
                track.play()
                track.write(pcm, 0, pcm.size)
                Thread.sleep(pcm.size / 2 * 1000L / rate + 50L)
            } catch (_: Throwable) {
            } finally {
                try { track.stop() } catch (_: Throwable) {}
                try { track.release() } catch (_: Throwable) {}
            }
        }, "CysaRel-Cue").apply { isDaemon = true }.start()
    }

    private fun vibrateTick(ctx: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        try {
            (ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?)?.vibrate(NotificationHelper.tickVibration())
        } catch (_: Throwable) {}
    }

    /**
     * A reply spoken while the phone is locked brings up the floating chat over the lock screen:
     * through the voice-interaction service when it is the assistant, otherwise through the
     * full-screen intent of the lock-screen notification (4202, gone after 8 s, "Stop" stops
     * speaking). AssistActivity cancels it when it shows.
     */
    private fun notifyLockscreenReply(ctx: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        try {
            val km = ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            if (!km.isKeyguardLocked) return
            val shown = VoiceOverlayLauncher.showWakeOverlay(true)
            val open = Intent(ctx, AssistActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra("lockscreen_chat_wake", true)
            val openPending = PendingIntent.getActivity(
                ctx, 103, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val stopPending = PendingIntent.getService(
                ctx, 104,
                Intent(ctx, DaniVoiceService::class.java).setAction(DaniVoiceService.ACTION_STOP_SPEAKING),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val builder = NotificationHelper.newLockscreenWakeBuilder(ctx)
                .setSmallIcon(R.drawable.ic_qs_dani)
                .setContentTitle("Hey Dani")
                .setContentText(Localizer.localize(ctx, "Dani đang trả lời", "Dani is replying"))
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(0xFFFB923C.toInt())
                .setAutoCancel(true)
                .setContentIntent(openPending)
                .addAction(
                    Notification.Action.Builder(null, Localizer.localize(ctx, "Dừng nói", "Stop speaking"), stopPending).build(),
                )
            if (!shown) builder.setFullScreenIntent(openPending, true)
            NotificationHelper.setTimeout(builder)
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(DaniVoiceService.NOTIF_LOCK_WAKE_ID, builder.build())
        } catch (_: Throwable) {}
    }

    /** Live transcript of the current turn. */
    private fun transcriptUpdate(text: String): (Any?) -> Any? = { value ->
        val it = value as DaniUiSnapshot
        if (it.liveTranscript == text) it
        else DaniUiSnapshot.copy(
            it, false, false, false, false, false, false, false, null, false, false, 0, 0, null, text, 0.0f, 0,
            null, null, null, null, false, null, false, null, null, false, false, false, null, null, false, null,
            null, null, null, false, 0, null, 0, null, null, null, null, -8193, 8191,
        )
    }
}

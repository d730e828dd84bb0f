/*
 * Keeps the voice assistant running as a foreground service with one silent ongoing notification
 * whose title follows the chat state. The microphone foreground type is claimed only while
 * recording is allowed and listening or passive hotword detection is on. onCreate creates the
 * channels, goes foreground, registers the screen/battery receiver and default network callback,
 * and subscribes to ChatStateStore. Each published snapshot then runs handleBusSnapshot, which
 * resyncs the foreground type, notification, wake lock and temporary-session stop. onStartCommand
 * handles intent actions and uses tempSessionOnly, shared with the snapshot path, to pick sticky
 * or non-sticky restarts.
 */
package com.cysarel.standalone

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

import androidx.media3.common.util.e_2
import androidx.media3.exoplayer.audio.a_2

import app.ui.AppState
import app.ui.ChatStateReducer
import app.ui.ChatStateStore
import app.ui.ChatStore
import app.ui.ClearFlagTask
import app.ui.DaniUiSnapshot
import app.ui.ForegroundNotifier
import app.ui.Localizer
import app.ui.MainUiTask
import app.ui.MicPromoteRetry
import app.ui.NetworkChangeCallback
import app.ui.NotificationHelper
import app.ui.ScreenBatteryReceiver
import app.ui.ScreenWakeHelper
import app.ui.ServiceStartTask
import app.ui.ServiceStateUpdates
import app.ui.SnapshotListener
import app.ui.StateListener
import app.ui.TileServiceHelper

import math.MathUtils

/**
 * activeService is set to this instance in onCreate and cleared in onDestroy only while it still
 * points here.
 */
class DaniVoiceService : Service() {

  /**
   * Created lazily by manageConversationWakeLock and not reference counted, so a single release
   * drops it however often it was acquired.
   */
  private var wakeLock: PowerManager.WakeLock? = null

  private lateinit var audioManager: AudioManager

  lateinit var powerManager: PowerManager

  /**
   * Public volatile fields that start at -1; this class never writes them, so they are filled from
   * elsewhere and read across threads.
   */
  @JvmField @Volatile var lastDefaultNetHandle: Long = -1L
  @JvmField @Volatile var lastDefaultTransportMask: Int = -1

  /**
   * Guards that make register and unregister idempotent; each becomes true only after its
   * registration succeeded.
   */
  private var networkCallbackRegistered = false
  private var receiverRegistered = false

  /**
   * Seeded from the sticky battery broadcast in registerDynamicReceivers and passed to
   * AppState.updateDeviceState; until then they assume a full, unplugged battery.
   */
  @JvmField @Volatile var isCharging: Boolean = false
  @JvmField @Volatile var batteryPct: Int = 100

  /**
   * True while the service runs only for a temporary conversation; it selects START_NOT_STICKY and
   * lets checkTempSessionAutoStop stop the service once the conversation is idle.
   */
  @Volatile var tempSessionOnly = false
  /**
   * Title of the last posted notification; refreshNotificationIfNeeded skips notify when the new
   * status line equals it, so unchanged snapshots do not repost.
   */
  @Volatile private var lastNotifText: String = ""

  /**
   * Whether the last successful foreground start included the microphone type;
   * syncForegroundTypeForState compares it with shouldIncludeMicFgsType to decide whether to
   * restart foreground.
   */
  @JvmField @Volatile var micFgsPromoted = false
  @JvmField var micPromoteRetryCount = 0
  /**
   * Runs the delayed mic promotion retry on the main thread; onDestroy removes any pending retry.
   */
  @JvmField val serviceMainHandler = android.os.Handler(Looper.getMainLooper())
  private val micPromoteRetryRunnable = MicPromoteRetry(this)

  private val screenBatteryReceiver = ScreenBatteryReceiver(this)

  companion object {
    private const val SAMPLE_RATE = 16000
    private const val CHUNK_SAMPLES = 1600

    private const val PREROLL_CHUNKS = 4

    private const val CHANNEL_ID = "cysarel_minimal_v2"
    private const val LEGACY_CHANNEL_ID = "cysarel_bg_channel"
    private const val NOTIF_ID = 18765

    const val ACTION_WAKE_NOW = "com.cysarel.standalone.ACTION_WAKE_NOW"
    const val ACTION_STOP_SPEAKING = "com.cysarel.standalone.ACTION_STOP_SPEAKING"

    const val ACTION_REFRESH_PREFS = "com.cysarel.standalone.ACTION_REFRESH_PREFS"

    const val ACTION_STOP_SERVICE = "com.cysarel.standalone.ACTION_STOP_SERVICE"
    const val ACTION_START_BG = "com.cysarel.standalone.ACTION_START_BG"
    const val ACTION_TEMP_CONVO = "com.cysarel.standalone.ACTION_TEMP_CONVO"

    const val LOCK_WAKE_CHANNEL_ID = "cysarel_lockscreen_wake_v1"
    const val NOTIF_LOCK_WAKE_ID = 4202

    @JvmField @Volatile var activeService: DaniVoiceService? = null

    // Static entry so listeners outside the class can hand a snapshot to the private handler.
    @JvmStatic fun onBusSnapshot(svc: DaniVoiceService, snap: DaniUiSnapshot) {
      svc.handleBusSnapshot(snap)
    }
  }

  private lateinit var notifManager: NotificationManager

  private val defaultNetworkCallback: NetworkChangeCallback = NetworkChangeCallback(this)

  override fun onBind(intent: Intent?): IBinder? = null

  private val busNotifListener: StateListener = SnapshotListener(this, 2)

  /**
   * Order matters: the foreground type is synced before the notification is refreshed, and the
   * temporary-session check runs last because it may stop the service.
   */
  private inline fun handleBusSnapshot(snap: DaniUiSnapshot) {
    syncForegroundTypeForState()
    refreshNotificationIfNeeded()
    manageConversationWakeLock()
    val ctx = applicationContext
    ScreenWakeHelper.appContext = ctx
    ScreenWakeHelper.runOnMainThread(MainUiTask(ctx, snap, 2))
    checkTempSessionAutoStop()
  }

  /**
   * Only on API 26+ channels exist; a failed delete of the old channel is ignored so creation
   * still runs, and each label falls back to English when Localizer has no context.
   */
  private fun ensureNotificationChannel() {
    if (Build.VERSION.SDK_INT >= 26) {
      try {
        NotificationHelper.deleteBackgroundChannel(notifManager)
      } catch (_: Throwable) {}

      e_2.q()
      val ch = NotificationHelper.newMinimalChannel()
      ch.description = Localizer.appContext?.let {
        Localizer.localize(it, "Chạy ngầm tối giản", "Minimal background service")
      } ?: "Minimal background service"
      NotificationHelper.disableVibration(ch)
      NotificationHelper.clearSound(ch)
      NotificationHelper.hideBadge(ch)
      notifManager.createNotificationChannel(ch)

      e_2.q()
      val wakeCh = NotificationHelper.newLockscreenWakeChannel(
        Localizer.appContext?.let {
          Localizer.localize(it, "Đánh thức màn hình khóa", "Lock screen wake")
        } ?: "Lock screen wake"
      )
      wakeCh.description =
        Localizer.appContext?.let {
          Localizer.localize(
            it,
            "Mở khung chat Hey Dani trên màn hình khóa khi Dani phản hồi",
            "Open Hey Dani floating chat on lock screen when Dani replies",
          )
        } ?: "Open Hey Dani floating chat on lock screen when Dani replies"
      NotificationHelper.disableVibration(wakeCh)
      NotificationHelper.clearSound(wakeCh)
      NotificationHelper.setPublicOnLockscreen(wakeCh)
      NotificationHelper.hideBadge(wakeCh)
      notifManager.createNotificationChannel(wakeCh)
    }
  }

  /**
   * An unknown screen state counts as interactive, so manageConversationWakeLock releases the lock
   * rather than holding it.
   */
  fun isScreenInteractive(): Boolean = try {
    powerManager.isInteractive
  } catch (_: Throwable) {
    true
  }

  /**
   * Holds the lock only while the screen is off during a conversation. It is acquired for 45 s
   * only when not held, so later snapshots do not extend it: acquired at t=0, a snapshot at t=10 s
   * does nothing, one at t=50 s acquires again.
   */
  private fun manageConversationWakeLock() {
    val screenOn = isScreenInteractive()

    val inConversation = AppState.isInConversation()

    if (!screenOn && inConversation) {
      try {
        val lock = wakeLock ?: powerManager.newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK,
          "CysaRel:ConvoGuard"
        ).apply { setReferenceCounted(false) }
          .also { wakeLock = it }

        if (!lock.isHeld) {
          lock.acquire(45_000L)
        }
      } catch (_: Throwable) {}
    } else {
      releaseWakeLockSafe()
    }
  }

  /**
   * Listens for screen on/off, power-save changes and battery changes; does nothing if already
   * registered.
   */
  private fun registerDynamicReceivers() {
    if (receiverRegistered) return
    val filter = IntentFilter().apply {
      addAction(Intent.ACTION_SCREEN_ON)
      addAction(Intent.ACTION_SCREEN_OFF)
      addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
      addAction(Intent.ACTION_BATTERY_CHANGED)
    }
    try {
      val sticky = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        NotificationHelper.registerReceiver(this, screenBatteryReceiver, filter)
      } else {
        registerReceiver(screenBatteryReceiver, filter)
      }
      // The battery broadcast is sticky, so registering returns its latest state.
      sticky?.let { intent ->
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val pluggedFlags = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        // Negative level or zero scale keeps the previous value; integer division truncates, e.g.
        // level 3 of scale 4 gives 75, level 57 of 100 gives 57.
        if (level >= 0 && scale > 0) {
          batteryPct = MathUtils.clamp(level * 100 / scale, 0, 100)
        }
        // Any nonzero plug source counts as charging; 0 means unplugged.
        isCharging = pluggedFlags != 0
      }
      // Reached only when registration and parsing did not throw, so a failure leaves the flag
      // false and a later call tries again.
      receiverRegistered = true
    } catch (_: Throwable) {}
  }

  private fun unregisterDynamicReceivers() {
    if (!receiverRegistered) return
    // Cleared before unregistering so a throwing unregister is not attempted again.
    receiverRegistered = false
    try { unregisterReceiver(screenBatteryReceiver) } catch (_: Throwable) {}
  }

  /**
   * Returns quietly when ConnectivityManager is unavailable; the flag is set only after
   * registration succeeds.
   */
  private fun registerNetworkSwitchCallback() {
    if (networkCallbackRegistered) return
    try {
      val cm = getSystemService(ConnectivityManager::class.java) ?: return
      cm.registerDefaultNetworkCallback(defaultNetworkCallback)
      networkCallbackRegistered = true
    } catch (_: Throwable) {}
  }

  private fun unregisterNetworkSwitchCallback() {
    if (!networkCallbackRegistered) return
    networkCallbackRegistered = false
    try {
      val cm = getSystemService(ConnectivityManager::class.java) ?: return
      cm.unregisterNetworkCallback(defaultNetworkCallback)
    } catch (_: Throwable) {}
  }

  /**
   * Handles a lock that was never created and releases only a held one; errors are swallowed so
   * teardown continues.
   */
  private fun releaseWakeLockSafe() {
    try {
      val lock = wakeLock
      if (lock != null && lock.isHeld) lock.release()
    } catch (_: Throwable) {}
  }

  /**
   * System services are fetched before the channels are made, and the channels before going
   * foreground, since the notification posts to them. firstStart=true lets a failed foreground
   * start still show the notification. Receivers register before updateDeviceState so it gets the
   * sticky battery values.
   */
  override fun onCreate() {
    super.onCreate()
    activeService = this

    powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
    audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    notifManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    ensureNotificationChannel()

    startOrPromoteForeground(true)

    registerDynamicReceivers()
    registerNetworkSwitchCallback()

    ChatStore.publishState(this)

    ChatStateStore.updateState(ChatStateReducer(this, 5))

    // From here on, every published snapshot reaches handleBusSnapshot through this listener.
    ChatStateStore.addListener(busNotifListener)

    val interactive = isScreenInteractive()
    val powerSave = powerManager.isPowerSaveMode
    AppState.updateDeviceState(interactive, powerSave, batteryPct, isCharging)

    val pluggedCtx = applicationContext
    AppState.refreshServiceState(pluggedCtx)

    val appCtx = applicationContext
    ScreenWakeHelper.appContext = appCtx
    ScreenWakeHelper.runOnMainThread(ServiceStartTask(appCtx, 0))

    TileServiceHelper.requestListening(this)
  }

  /**
   * The pending mic retry is cancelled and the listener removed first, so neither can touch the
   * service while it tears down; activeService is cleared only if no newer instance replaced it.
   */
  override fun onDestroy() {
    serviceMainHandler.removeCallbacks(micPromoteRetryRunnable)
    ChatStateStore.removeListener(busNotifListener)
    ScreenWakeHelper.runOnMainThread(ClearFlagTask.INSTANCE)
    unregisterNetworkSwitchCallback()
    unregisterDynamicReceivers()
    releaseWakeLockSafe()
    if (activeService === this) activeService = null

    ChatStateStore.updateState(ServiceStateUpdates.ON_DESTROY)

    val destroyCtx = applicationContext
    AppState.refreshServiceState(destroyCtx)

    TileServiceHelper.requestListening(this)
    super.onDestroy()
  }

  /**
   * Also reached through ACTION_REFRESH_PREFS; it re-reads device state and reposts the UI task
   * with the current snapshot rather than waiting for the next published one.
   */
  fun onPrefsUpdated() {
    syncForegroundTypeForState()
    AppState.updateDeviceState(isScreenInteractive(), powerManager.isPowerSaveMode, batteryPct, isCharging)
    val snap = ChatStateStore.currentState
    val uiCtx = applicationContext
    ScreenWakeHelper.appContext = uiCtx
    ScreenWakeHelper.runOnMainThread(MainUiTask(uiCtx, snap, 2))
    refreshNotificationIfNeeded()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val action = intent?.action

    // Handled before reading preferences so a stop always wins, and returns non-sticky so the
    // system does not restart it.
    if (action == ACTION_STOP_SERVICE) {
      shutdownCompletely()
      return Service.START_NOT_STICKY
    }

    // Persistent background mode preference; when it is on, the service is never a temporary
    // session.
    val keepForeverRaw = ChatStore.isVoiceNotifyServiceEnabled(this)

    when (action) {
      // A temporary conversation request marks the session temporary only when persistent mode is
      // off.
      ACTION_TEMP_CONVO -> {
        tempSessionOnly = !keepForeverRaw
      }
      else -> {
        // For other actions, persistent mode clears the temporary flag; with persistent off and no
        // temporary session running, e.g. a bare ACTION_WAKE_NOW, the service stops without going
        // foreground.
        if (keepForeverRaw) {
          tempSessionOnly = false
        } else if (!tempSessionOnly) {

          stopTempServiceCleanly()
          return Service.START_NOT_STICKY
        }
      }
    }

    startOrPromoteForeground(false)

    promoteIfEligible()

    AppState.refreshServiceState(applicationContext)

    when (action) {
      ACTION_WAKE_NOW,
      ACTION_TEMP_CONVO -> {
        // Skip a repeated wake that arrives within 900 ms of the previous one.
        val last = AppState.lastWakeAt
        // With no previous wake (last <= 0) it wakes at once. Last wake at 10,000 ms and now
        // 10,500 gives delta 500, which is skipped; now 11,000 gives delta 1,000, which wakes; a
        // negative delta also wakes.
        val delta = if (last <= 0L) 0L else SystemClock.elapsedRealtime() - last
        if (last <= 0L || delta !in 0L..900L) {
          val stampCtx = applicationContext
          AppState.wakeNow(stampCtx)
        }
      }
      ACTION_REFRESH_PREFS -> {
        onPrefsUpdated()
        refreshNotificationIfNeeded()
        // These actions return early and refresh the notification themselves, skipping the shared
        // refresh below.
        return if (tempSessionOnly) Service.START_NOT_STICKY else Service.START_STICKY
      }
      ACTION_STOP_SPEAKING -> {
        val stopCtx = applicationContext
        AppState.stopSpeaking(stopCtx, false)
        refreshNotificationIfNeeded()
        return if (tempSessionOnly) Service.START_NOT_STICKY else Service.START_STICKY
      }
      else -> { }
    }

    refreshNotificationIfNeeded()

    // Temporary sessions are not restarted after the system kills the service; persistent ones
    // are.
    return if (tempSessionOnly) Service.START_NOT_STICKY else Service.START_STICKY
  }

  /**
   * Does nothing unless the service should be running, and restarts foreground only when the
   * wanted mic type differs from the one in effect.
   */
  private fun syncForegroundTypeForState() {
    val persistentService = ChatStore.isVoiceNotifyServiceEnabled(this)
    val serviceActive = persistentService || tempSessionOnly
    if (!serviceActive) return
    val want = shouldIncludeMicFgsType()
    if (want != micFgsPromoted) {
      startOrPromoteForeground(false)
    }
  }

  /**
   * The temporary flag is cleared first, so later notification refreshes no longer treat the
   * service as active, and the notification is removed before stopSelf.
   */
  private fun stopTempServiceCleanly() {
    tempSessionOnly = false
    releaseWakeLockSafe()
    try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
    stopSelf()
  }

  /**
   * If persistent mode was turned on during the session, the service is kept and becomes
   * persistent instead of stopping.
   */
  fun checkTempSessionAutoStop() {
    if (!tempSessionOnly) return
    val keep = ChatStore.isVoiceNotifyServiceEnabled(this)
    if (keep) {
      tempSessionOnly = false
      return
    }
    val busy = AppState.isInConversation() || ChatStateStore.isBusy()
    if (!busy) stopTempServiceCleanly()
  }

  /**
   * Checks run in priority order, e.g. isSpeaking true with state "thinking" gives Speaking, not
   * Processing.
   */
  private fun computeNotifStatusLine(): String {
    val snap = ChatStateStore.currentState
    return when {
      snap.isSpeaking -> Localizer.text("Đang phản hồi", "Speaking")
      snap.state == "thinking" -> Localizer.text("Đang xử lý", "Processing")
      snap.isAwake || snap.state == "listening" -> Localizer.text("Đang lắng nghe", "Listening")
      else -> Localizer.text("Đang hoạt động", "Active")
    }
  }

  /**
   * Request codes 100 and 102 keep the open and stop PendingIntents distinct. Before API 26 the
   * builder falls back to minimum priority because there are no channels.
   */
  private fun buildForegroundNotification(statusLine: String): Notification {
    val openIntent = Intent(this, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    val openPending = PendingIntent.getActivity(
      this, 100, openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val stopIntent = Intent(this, DaniVoiceService::class.java).apply { action = ACTION_STOP_SERVICE }
    val stopPending = PendingIntent.getService(
      this, 102, stopIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationHelper.newMinimalBuilder(this)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(this).setPriority(Notification.PRIORITY_MIN)
    }

    builder
      .setSmallIcon(R.drawable.ic_qs_dani)
      .setContentTitle(statusLine)
      .setShowWhen(false)
      .setContentIntent(openPending)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setColor(0xFFFB923C.toInt())
      .addAction(
        Notification.Action.Builder(
          null,
          Localizer.appContext?.let {
            Localizer.localize(it, "Tắt chạy ngầm", "Stop service")
          } ?: "Stop service",
          stopPending,
        ).build(),
      )

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      a_2.j(builder)
    }
    return builder.build()
  }

  /**
   * Posts only while persistent or temporary mode is active. lastNotifText is updated before
   * notify, so the same text is not posted again even if that notify threw.
   */
  fun refreshNotificationIfNeeded() {
    val persistentService = ChatStore.isVoiceNotifyServiceEnabled(this)
    val shouldShow = persistentService || tempSessionOnly
    if (!shouldShow) return

    val text = computeNotifStatusLine()
    if (text == lastNotifText) return
    lastNotifText = text
    try {
      notifManager.notify(NOTIF_ID, buildForegroundNotification(text))
    } catch (_: Throwable) {}
  }

  /**
   * Without RECORD_AUDIO the microphone type is never claimed; otherwise active listening or the
   * passive hotword preference turns it on.
   */
  fun shouldIncludeMicFgsType(): Boolean {

    if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) !=
      android.content.pm.PackageManager.PERMISSION_GRANTED) return false

    if (AppState.isListeningActive()) return true
    return ChatStore.isPassiveHotwordEnabled(this)
  }

  /**
   * Clears the retry state when the mic is not wanted or already promoted. Otherwise, unless
   * skipRetry is set, it replaces any pending retry with a single one 120 ms later on the main
   * thread.
   */
  private fun scheduleMicFgsPromoteRetryIfNeeded(want: Boolean, skipRetry: Boolean) {
    if (!want || micFgsPromoted) {
      micPromoteRetryCount = 0
      serviceMainHandler.removeCallbacks(micPromoteRetryRunnable)
      return
    }
    if (skipRetry) return
    micPromoteRetryCount = 1
    serviceMainHandler.removeCallbacks(micPromoteRetryRunnable)
    serviceMainHandler.postDelayed(micPromoteRetryRunnable, 120L)
  }

  /**
   * On R and newer it tries a start with explicit types. On API 34+ a failure falls back to an
   * untyped start with micFgsPromoted false. On 30–33 a failure drops to the plain startForeground
   * below, which is the only path before R.
   */
  fun startOrPromoteForeground(firstStart: Boolean, skipRetry: Boolean = false) {
    val text = computeNotifStatusLine()
    val notif = buildForegroundNotification(text)
    // Recorded here so the next refreshNotificationIfNeeded does not repost the same title.
    lastNotifText = text

    val wantMicType = shouldIncludeMicFgsType()

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      try {
        // Data sync and media playback are always claimed; microphone is added only when wanted,
        // e.g. wantMicType false gives DATA_SYNC or MEDIA_PLAYBACK.
        val type = if (wantMicType) {
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        }
        ForegroundNotifier.startServiceForegroundOfType(this, notif, type)
        micFgsPromoted = wantMicType
        scheduleMicFgsPromoteRetryIfNeeded(wantMicType, skipRetry)
        return
      } catch (t: Throwable) {
        try {
          ForegroundNotifier.startServiceForeground(this, notif)
          micFgsPromoted = false
          scheduleMicFgsPromoteRetryIfNeeded(wantMicType, skipRetry)
          return
        } catch (_: Throwable) { }
      }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        val type = if (wantMicType) {
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        }
        ForegroundNotifier.startServiceForegroundOfType(this, notif, type)
        micFgsPromoted = wantMicType
        scheduleMicFgsPromoteRetryIfNeeded(wantMicType, skipRetry)
        return
      } catch (_: Throwable) {
        scheduleMicFgsPromoteRetryIfNeeded(wantMicType, skipRetry)
      }
    }

    try {
      startForeground(NOTIF_ID, notif)
      // Records the wanted mic type once the plain start succeeds.
      micFgsPromoted = wantMicType
      scheduleMicFgsPromoteRetryIfNeeded(wantMicType, skipRetry)
    } catch (t: Throwable) {
      scheduleMicFgsPromoteRetryIfNeeded(wantMicType, skipRetry)
      // If even the plain start fails on the first start, the notification is still posted as an
      // ordinary one so it appears.
      if (firstStart) {
        try { notifManager.notify(NOTIF_ID, notif) } catch (_: Throwable) { }
      }
    }
  }

  /**
   * Returns without waking when the mic type is not allowed; otherwise it promotes if needed
   * before requesting a wake.
   */
  fun promoteIfEligible() {
    if (!shouldIncludeMicFgsType()) return
    if (!micFgsPromoted) startOrPromoteForeground(true)
    AppState.requestWake()
  }

  /**
   * Writing the preference off means later plain start commands stop the service and notifications
   * stop being posted. The state update and lock release come before the notification is removed
   * and the service stopped.
   */
  fun shutdownCompletely() {
    tempSessionOnly = false

    val persist = ChatStore.getPrefs(this)
    persist.edit().putBoolean("voice_notify_service_v2", false).apply()

    ChatStateStore.updateState(ServiceStateUpdates.ON_SHUTDOWN)
    releaseWakeLockSafe()

    try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) { }
    stopSelf()
    val shutdownCtx = applicationContext
    AppState.refreshServiceState(shutdownCtx)
    TileServiceHelper.requestListening(this)
  }

}

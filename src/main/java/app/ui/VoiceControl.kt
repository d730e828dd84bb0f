/*
 * Static entry points that turn UI actions into changes of voice and chat settings, session
 * control and message sending. Most setters use the same order: persist the value through
 * ChatStore or its preferences, record an elapsedRealtime stamp on AppState, push a reducer into
 * ChatStateStore so screens update at once, then hand follow-up work to AppState's queue or
 * executor. The background voice service is reached through its static activeService field, and a
 * null there means no instance is running. Each method swaps the given context for the application
 * context before storing or passing it on.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.cysarel.standalone.DaniVoiceService
import java.util.Locale

object VoiceControl {

    /**
     * Returns null whenever no service instance is registered.
     */
    @JvmStatic fun getBackgroundServiceRef(): DaniVoiceService? = DaniVoiceService.activeService

    @JvmStatic fun setTargetMode(context: Context, mode: String) {
        val appContext = context.applicationContext
        // Any value other than "ide" after trimming and lower-casing becomes "dani": " IDE " gives
        // "ide", while "pc" gives "dani".
        val target = mode.trim().lowercase(Locale.ROOT).let { if (it == "ide") "ide" else "dani" }
        ChatStore.setChatTargetMode(appContext, target)
        AppState.lastTargetModeMs = SystemClock.elapsedRealtime()
        // The in-memory UI state changes before the status task is queued, so screens do not wait
        // for the queue.
        ChatStateStore.updateState(UiStateReducer(target, 12))
        
        AppState.enqueue(appContext, StatusUpdateTask(1, appContext, target))
    }

    @JvmStatic fun startVoiceSession(context: Context) {
        val appContext = context.applicationContext
        // Only an Activity is bound, so a call from a service or another plain Context skips this
        // step.
        if (context is Activity) {
            AppState.bindActivity(context)
        }
        AppState.ensureStarted(appContext)
        val service = DaniVoiceService.activeService
        // A running service is reused, and no new start intent is sent.
        if (service != null) {
            if (ChatStore.isVoiceNotifyServiceEnabled(appContext)) {
                // With the notification service enabled, the running session stops being temporary
                // before it is promoted.
                service.tempSessionOnly = false
            }
            service.promoteIfEligible()
            return
        }
        val keepAwake = ChatStore.isVoiceNotifyServiceEnabled(appContext)
        // The start action follows the same preference: wake-now when it is on, a temporary
        // conversation when it is off.
        val action = if (keepAwake) "com.cysarel.standalone.ACTION_WAKE_NOW" else "com.cysarel.standalone.ACTION_TEMP_CONVO"
        val i = Intent(appContext, DaniVoiceService::class.java).apply {
            this.action = action
        }
        try {
            // From API 26 the foreground-service helper is used. If it throws, a plain
            // startService is tried, and a second failure is dropped, so callers never see an
            // exception.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationHelper.startForegroundService(appContext, i)
            } else {
                appContext.startService(i)
            }
        } catch (_: Throwable) {
            try {
                appContext.startService(i)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Pins auto-routing on or off. setPlayOnPhone, setPassiveHotword and setPlayOnPc follow the
     * same persist, stamp, reducer and enqueue order, each with its own numeric codes.
     */
    @JvmStatic fun setTempFlag(context: Context, on: Boolean) {
        val appContext = context.applicationContext
        ChatStore.setAutoRoutePinned(appContext, on)
        AppState.lastAutoRouteMs = SystemClock.elapsedRealtime()
        ChatStateStore.updateState(AwakeStateReducer(on, 3))
        AppState.enqueue(appContext, ActionTask(appContext, 0, on))
    }

    @JvmStatic fun setVoiceNotify(context: Context, on: Boolean) {
        val appContext = context.applicationContext
        // The preference is written before startBackgroundService runs, because that method
        // returns early unless ChatStore reports the service enabled.
        ChatStore.getPrefs(appContext).edit().putBoolean("voice_notify_service_v2", on).apply()
        ChatStateStore.updateState(AwakeStateReducer(on, 8))
        if (on) {
            DaniVoiceService.activeService?.tempSessionOnly = false
            startBackgroundService(appContext)
        } else {
            // A live instance shuts itself down. When no instance is registered, a stopService
            // intent is sent instead and any failure is ignored.
            DaniVoiceService.activeService?.shutdownCompletely() ?: run {
                try {
                    appContext.stopService(Intent(appContext, DaniVoiceService::class.java))
                } catch (_: Throwable) {
                }
            }
        }
        // Both branches refresh the tile and persist AppState.
        TileServiceHelper.requestListening(appContext)
        AppState.persist(appContext)
    }

    @JvmStatic fun setPlayOnPhone(context: Context, on: Boolean) {
        val appContext = context.applicationContext
        ChatStore.getPrefs(appContext).edit().putBoolean("play_on_phone", on).apply()
        AppState.lastPlayOnPhoneMs = SystemClock.elapsedRealtime()
        // Turning playback off also cuts any speech already in progress.
        if (!on) {
            AppState.stopSpeaking(appContext, false)
        }
        ChatStateStore.updateState(AwakeStateReducer(on, 4))
        AppState.enqueue(appContext, ActionTask(appContext, 1, on))
    }

    @JvmStatic fun setPassiveHotword(context: Context, on: Boolean) {
        val appContext = context.applicationContext
        // The auto-on flag is set to true on every call, whichever way on goes.
        ChatStore.getPrefs(appContext).edit().putBoolean("passive_hotword_auto_on_v17", true).putBoolean("passive_hotword_v2", on).apply()
        AppState.lastPassiveMs = SystemClock.elapsedRealtime()
        ChatStateStore.updateState(AwakeStateReducer(on, 6))
        AppState.enqueue(appContext, ActionTask(appContext, 2, on))
    }

    @JvmStatic fun setPlayOnPc(context: Context, on: Boolean) {
        val appContext = context.applicationContext
        ChatStore.getPrefs(appContext).edit().putBoolean("play_on_pc", on).apply()
        AppState.lastPlayOnPcMs = SystemClock.elapsedRealtime()
        ChatStateStore.updateState(AwakeStateReducer(on, 7))
        AppState.enqueue(appContext, ActionTask(appContext, 3, on))
    }

    @JvmStatic fun setNarrateIdeTasks(context: Context, on: Boolean) {
        val appContext = context.applicationContext
        ChatStore.getPrefs(appContext).edit().putBoolean("narrate_ide_tasks", on).apply()
        AppState.lastNarrateMs = SystemClock.elapsedRealtime()
        
        // Pruning runs only when narration is turned off. Turning it on leaves queued items alone.
        if (!on) {
            // Drop queued narrations whose message is no longer shown
            val activeTtsId = AppState.activeItemId
            // Each message is cast to ChatMessage, and null ttsIds are skipped.
            val displayedIds = ChatStateStore.currentState.messages.mapNotNull { (it as ChatMessage).ttsId }.toSet()
            
            // The walk holds AppState.lock and removes through the iterator, so the pending list
            // can be edited while it is traversed.
            synchronized(AppState.lock) {
                val iterator = AppState.pendingItems.iterator()
                while (iterator.hasNext()) {
                    val pending = iterator.next()
                    // The pending item's mode is treated as its tts id, and ids of 0 or below are
                    // always kept. With displayed ids {5, 7}, pending modes 3, 7 and 0 leave 7 and
                    // 0.
                    val ttsId = pending.mode
                    if (ttsId > 0 && !displayedIds.contains(ttsId)) {
                        iterator.remove()
                    }
                }
            }
            
            // The item now playing gets the same test: if its id is positive and not on screen,
            // setPending(false) is called.
            if (activeTtsId > 0 && !displayedIds.contains(activeTtsId)) {
                AppState.setPending(false)
            }
        }
        
        ChatStateStore.updateState(AwakeStateReducer(on, 5))
        AppState.persist(appContext)
        // The sync runs on the I/O executor, so this method returns without waiting for it.
        AppState.ioExecutor.execute { 
            AppState.syncNarrateIdeTasks(appContext, on)
        }
    }

    @JvmStatic fun setTheme(context: Activity, theme: String) {
        val appContext = context.applicationContext
        // Only "light" and "dark" survive normalisation. "Dark " becomes "dark", and "auto" or an
        // empty string becomes "system".
        val newTheme = theme.trim().lowercase(Locale.ROOT).let { if (it == "light" || it == "dark") it else "system" }
        ChatStore.setAppThemeMode(appContext, newTheme)
        AppState.lastThemeMs = SystemClock.elapsedRealtime()
        // For "system", AppState.themeMode keeps its previous value and only the stored mode and
        // UI state change.
        if (newTheme == "light" || newTheme == "dark") {
            AppState.themeMode = newTheme
        }
        ChatStateStore.updateState(UiStateReducer(newTheme, 13))
        
        AppState.enqueue(appContext, StatusUpdateTask(2, appContext, newTheme))
    }

    /**
     * Acts as a stop button when requestId is the item being spoken, and otherwise persists state
     * and applies requestId as a mode asynchronously. Ids of 0 or below do nothing.
     */
    @JvmStatic fun setStepCount(context: Activity, requestId: Int) {
        if (requestId <= 0) return
        val appContext = context.applicationContext
        // activeItemId counts only while itemActive is true. Otherwise it is 0, and the store's
        // speaking id decides instead.
        val activeTtsId = if (AppState.itemActive) AppState.activeItemId else 0
        val speakingTtsId = ChatStateStore.currentState.speakingTtsId
        
        // With itemActive false, speakingTtsId 9 and isSpeaking true, requestId 9 stops speech,
        // while requestId 4 goes on to the mode apply.
        if (activeTtsId == requestId || (activeTtsId == 0 && speakingTtsId == requestId && ChatStateStore.currentState.isSpeaking)) {
            AppState.stopSpeaking(appContext, false)
            return
        }
        
        if (requestId > 0) {
            val finalAppContext = appContext.applicationContext
            AppState.persist(finalAppContext)
            AppState.applyModeAsync(finalAppContext, listOf(ModeConfig(requestId, false, null)), true)
        }
    }

    /**
     * Blank or whitespace-only text returns before any state changes. Otherwise the message is
     * shown at once, and delivery runs on its own thread.
     */
    @JvmStatic fun sendText(context: Context, text: String) {
        val appContext = context.applicationContext
        val message = text.trim()
        if (message.isEmpty()) {
            return
        }
        
        // The request id, role and generation are all read before any work starts, and the same
        // values go into the shown message and the delivery.
        val capturedPhotoId = AppState.currentRequest()
        val finalAppContext = appContext.applicationContext
        
        AppState.persist(finalAppContext)
        AppState.setPending(false)
        
        val targetMode = AppState.currentRole
        val requestGen = AppState.chatGeneration.get()
        val now = SystemClock.elapsedRealtime()
        // Wall-clock time in seconds as a Double: 1500 ms past a whole second adds 1.5.
        val ttsTime = System.currentTimeMillis() / 1000.0
        
        // Sets a hold that ends 35000 ms after the current monotonic time.
        AppState.holdUntilMs = now + 35000
        
        ChatStateStore.updateState(AppendMessageTransform(capturedPhotoId, ttsTime, message, targetMode))
        AppState.notifyStateChanged()
        
        val sendTextTask = Runnable {
            AppState.deliverText(finalAppContext, message, capturedPhotoId, targetMode, requestGen)
        }
        val sendTextThread = Thread(sendTextTask)
        // Daemon, so a slow delivery does not keep the process's JVM alive.
        sendTextThread.isDaemon = true
        sendTextThread.start()
    }

    /**
     * Starts the service only while its preference is on, using the same foreground start with a
     * plain-start fallback as startVoiceSession.
     */
    @JvmStatic fun startBackgroundService(context: Context) {
        val appContext = context.applicationContext
        if (!ChatStore.isVoiceNotifyServiceEnabled(appContext)) {
            return
        }
        val i = Intent(appContext, DaniVoiceService::class.java).apply {
            action = "com.cysarel.standalone.ACTION_START_BG"
        }
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationHelper.startForegroundService(appContext, i)
            } else {
                appContext.startService(i)
            }
        } catch (_: Throwable) {
            try {
                appContext.startService(i)
            } catch (_: Throwable) {
            }
        }
    }

    @JvmStatic fun isServiceActive(): Boolean = DaniVoiceService.activeService != null

    @JvmStatic fun promoteService() {
        DaniVoiceService.activeService?.promoteIfEligible()
    }

    @JvmStatic fun cancelNotification(context: Activity) {
        try {
            val nm = context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            // Cancels the notification posted under id 4202. Any failure, including a missing
            // manager, is ignored.
            nm.cancel(4202)
        } catch (_: Throwable) {
        }
    }

    @JvmStatic fun refreshLocalId(context: Context, localId: String) {
        val appContext = context.applicationContext
        AppState.setLocalId(appContext, localId)
    }

    @JvmStatic fun refreshSession(k: Any?, context: Context) {
        val appContext = context.applicationContext
        AppState.startSession(appContext, true)
    }

    /**
     * The pairing was cleared: the voice socket, which still carries the old token, is closed and
     * the background service shut down (its preference goes off, as with "Stop service").
     */
    @JvmStatic fun stop(context: Activity) {
        val appContext = context.applicationContext
        VoiceSession.disconnect()
        // With the preference off, a later startBackgroundService returns early instead of
        // bringing the service back.
        ChatStore.getPrefs(appContext).edit().putBoolean("voice_notify_service_v2", false).apply()
        DaniVoiceService.activeService?.shutdownCompletely() ?: run {
            try {
                appContext.stopService(Intent(appContext, DaniVoiceService::class.java))
            } catch (_: Throwable) {
            }
        }
        TileServiceHelper.requestListening(appContext)
        // No PC any more: the screens show it offline (and the pairing prompt) at once.
        ChatStateStore.updateState(StateCallback.clearAll)
    }

    @JvmStatic fun checkTempSession() {
        DaniVoiceService.activeService?.checkTempSessionAutoStop()
    }

    /**
     * Listeners are notified last, after the UI state, the service and AppState have all taken in
     * the new preferences.
     */
    @JvmStatic fun onPrefsChanged(context: Context) {
        val appContext = context.applicationContext
        ChatStateStore.updateState(StateCopier(appContext, 1))
        DaniVoiceService.activeService?.onPrefsUpdated()
        AppState.reloadPrefs(appContext)
        AppState.notifyStateChanged()
    }

    @JvmStatic fun wakeIfNeeded(context: Context) {
        val appContext = context.applicationContext
        val state = ChatStateStore.currentState
        // Acts as a toggle: if speech, an active item, an awake or listening state, busy work, a
        // pending start or an unexpired cooldown is present, it stops instead of starting. A
        // cooldownUntilMs of 10000 at time 9500 takes this branch.
        if (state.isSpeaking || 
            AppState.itemActive || 
            state.isAwake || 
            state.state == "listening" || 
            state.state == "awake" || 
            AppState.isBusy() || 
            AppState.startPending || 
            AppState.cooldownUntilMs > SystemClock.elapsedRealtime()) {
            // The stop uses true here, while the setters above pass false.
            AppState.stopSpeaking(appContext, true)
            return
        }
        startVoiceSession(context)
    }
}

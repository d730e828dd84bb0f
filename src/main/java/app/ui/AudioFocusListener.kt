/*
 * Tracks audio focus changes in AppState flags under focusLock. A permanent loss clears focusLost,
 * sets focusLostTransient and gives focus back. A transient or duckable loss only clears
 * focusLost. A gain sets focusLost and pauses voice unless something still needs the audio.
 */
package app.ui

import android.content.Context
import android.media.AudioManager
import android.os.Build

internal class AudioFocusListener : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                val ctx = AppState.appContext
                synchronized(AppState.focusLock) {
                    AppState.focusLost = false
                    AppState.focusLostTransient = true
                    if (ctx != null) {
                        try {
                            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            // API 26 and later abandon through the stored request object. Older
                            // versions use the deprecated call keyed by this same listener
                            // instance.
                            if (Build.VERSION.SDK_INT >= 26) {
                                AppState.focusRequest?.let { am.abandonAudioFocusRequest(it) }
                            } else {
                                @Suppress("DEPRECATION") am.abandonAudioFocus(this)
                            }
                        } catch (_: Throwable) {}
                    }
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                synchronized(AppState.focusLock) { AppState.focusLost = false }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                val ctx = AppState.appContext
                val activeNow = AppState.active.get()
                // Example: active is true, isPaused is true and resumeOnFocus is false, with
                // nothing listening or speaking. That gives false, so voice is paused without the
                // deactivate sound.
                val shouldResume = activeNow && (AppState.isListening || AppState.isSpeakingReply ||
                    (AppState.isPaused && AppState.resumeOnFocus))
                if (shouldResume) {
                    synchronized(AppState.focusLock) { AppState.focusLost = true }
                } else {
                    // Without an application context, a gain that does not resume changes no flag
                    // and pauses nothing.
                    if (ctx != null) {
                        synchronized(AppState.focusLock) { AppState.focusLost = true }
                        AppState.pauseVoice(ctx, playDeactivate = false)
                    }
                }
            }
        }
    }
}

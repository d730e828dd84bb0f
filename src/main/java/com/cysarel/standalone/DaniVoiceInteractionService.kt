package com.cysarel.standalone

import android.service.voice.VoiceInteractionService

/**
 * The app's assistant service. The system binds it while the app is the default assistant and
 * starts a DaniAssistSessionService session when the user invokes the assistant (long-press of
 * power or home). While it is ready, [activeService] lets app code open the same session itself:
 * VoiceOverlayLauncher.showWakeOverlay calls showSession on it for "Hey Dani" and lock-screen
 * wakes. It runs in the app's main process, because that field is read there.
 */
class DaniVoiceInteractionService : VoiceInteractionService() {

    override fun onReady() {
        super.onReady()
        activeService = this
    }

    override fun onShutdown() {
        // Cleared only if it still points at this instance, so a newer service is kept.
        if (activeService === this) {
            activeService = null
        }
        super.onShutdown()
    }

    override fun onDestroy() {
        if (activeService === this) {
            activeService = null
        }
        super.onDestroy()
    }

    companion object {
        /** The ready service, or null while the system has not bound it (or has shut it down). */
        @JvmField
        @Volatile
        var activeService: DaniVoiceInteractionService? = null
    }
}

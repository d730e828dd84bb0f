package com.cysarel.standalone

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService
import app.ui.AssistantOverlaySession

/**
 * Session service named by the voice-interaction XML. Each assistant invocation gets an
 * AssistantOverlaySession, which hands over to AssistActivity or shows its own capsule overlay.
 * It runs in the app's process, since the session works on the app's shared voice state.
 */
class DaniAssistSessionService : VoiceInteractionSessionService() {

    override fun onNewSession(args: Bundle?): VoiceInteractionSession = AssistantOverlaySession(this)
}

package com.cysarel.standalone

import android.content.Intent
import android.os.RemoteException
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

/**
 * The recognition service that Android requires beside a voice-interaction service. Dani's speech
 * is recognised by the server from the streamed microphone audio, so there is no on-device
 * recognizer to offer other apps: every request is answered with a client error.
 */
class DaniRecognitionService : RecognitionService() {

    override fun onStartListening(recognizerIntent: Intent?, listener: Callback?) {
        try {
            listener?.error(SpeechRecognizer.ERROR_CLIENT)
        } catch (e: RemoteException) {
        }
    }

    override fun onCancel(listener: Callback?) {
    }

    override fun onStopListening(listener: Callback?) {
    }
}

/*
 * Runs activity actions chosen by an integer code: media pickers, a pairing dialog, the composer's
 * mic button, voice session refreshes, a new conversation and redraws. The pairing dialog's four
 * choices are themselves instances of this class with codes 0 to 3. Code 6 moves staged media from
 * the activity into AppState before starting voice capture. Codes 11 and 12 return a Boolean, and
 * every other code returns Unit.
 */
package app.ui

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.cysarel.standalone.DaniVoiceService
import com.cysarel.standalone.MainActivity
import kotlin.jvm.internal.Lambda

/** Click actions of the main screen; [mode] selects the action to run. */
class MainActionTask(val activity: MainActivity, val mode: Int) :
    Lambda<Any?>(0),
    Function0<Any?>,
    functions.AcceptCallback {
    /**
     * Codes 15 to 17 repeat 0 to 2. Any code not listed, including 3 and anything negative or
     * above 17, falls through to the file picker.
     */
    override fun invoke(): Any? {
        when (mode) {
            0 -> activity.launchCameraCapture()
            1 -> activity.launchGalleryPicker()
            2 -> activity.launchVideoPicker()
            3 -> activity.launchFilePicker()
            // The keyboard is dismissed through the composer field's window token before the
            // dialog opens, and only when the composer is open and the field exists.
            4 -> {
                if (activity.composerOpen && activity.etComposerInput != null) {
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(activity.etComposerInput.windowToken, 0)
                }
                AccountPlanDialog.showPairingDialog(activity, MainActionTask(activity, 0), MainActionTask(activity, 1), MainActionTask(activity, 2), MainActionTask(activity, 3))
            }
            5 -> activity.setInlineComposerVisible(true, true)
            6 -> {
                // Staged media are checked in a fixed order: video, then file, then photos. Only
                // the first kind found is handed over; with none, the mic starts or the voice
                // session is woken.
                if (activity.composerOpen) {
                    val pVideo = activity.stagedVideo
                    val pFile = activity.stagedFile
                    if (pVideo != null) {
                        // A video question replaces any pending photos, so the single-photo and
                        // multi-photo slots are emptied before the video is set.
                        AppState.pendingJpegBytes = null
                        AppState.pendingPreviewBitmap = null
                        AppState.pendingPhotoJpegs = emptyList()
                        AppState.pendingPhotoPreviews = emptyList()
                        AppState.setMediaPending(true)
                        val old = AppState.pendingVideo
                        AppState.pendingVideo = pVideo
                        // The previous pending video's temp file is deleted only when it is a
                        // different object, so setting the same video again keeps its file.
                        // Deletion failures are swallowed.
                        if (old != null && old != pVideo) {
                            try {
                                if (old.tempFile.exists())
                                    old.tempFile.delete()
                            } catch (_: Throwable) {}
                        }
                        // cleanVideoTemp is false so the temp file now referenced by
                        // AppState.pendingVideo is not cleaned up here.
                        activity.clearStagedMedia(clearComposer = false, cleanVideoTemp = false)
                        activity.setInlineComposerVisible(false)
                        val appContext = Localizer.appContext
                        Toast.makeText(activity, if (appContext != null) Localizer.localize(appContext, "Đang nghe câu hỏi của bạn cho video này...", "Listening to your question for this video...") else "Listening to your question for this video...", Toast.LENGTH_SHORT).show()
                        activity.triggerMicWithPermission(bypassSCheck = true)
                    } else if (pFile != null) {
                        // Unlike the video branch, this one clears pending media and marks a
                        // question pending rather than media pending.
                        AppState.clearPendingMedia()
                        AppState.setQuestionPending(true)
                        val old = AppState.pendingFile
                        AppState.pendingFile = pFile
                        if (old != null && old != pFile) {
                            try {
                                if (old.tempFile.exists()) old.tempFile.delete()
                            } catch (_: Throwable) {}
                        }
                        // Here the video temp may be cleaned, but cleanFileTemp is false so the
                        // file just stored in AppState.pendingFile is kept.
                        activity.clearStagedMedia(clearComposer = false, cleanVideoTemp = true, cleanFileTemp = false)
                        activity.setInlineComposerVisible(false)
                        val appContext = Localizer.appContext
                        Toast.makeText(activity, if (appContext != null) Localizer.localize(appContext, "Đang nghe câu hỏi của bạn cho tệp này...", "Listening to your question for this file...") else "Listening to your question for this file...", Toast.LENGTH_SHORT).show()
                        activity.triggerMicWithPermission(bypassSCheck = true)
                    } else if (activity.stagedPhotos.isNotEmpty()) {
                        // The toast count uses all staged photos, but only photos with non-empty
                        // JPEG bytes are kept, and only the last 10 of those. For example, 12
                        // staged photos with one empty give 11 usable, the last 10 are kept, and
                        // the toast still says 12.
                        val payloadCount = activity.stagedPhotos.size
                        val keptPhotos = activity.stagedPhotos.filter { it.jpegBytes.isNotEmpty() }.takeLast(10)
                        val nextJpegs = keptPhotos.map { it.jpegBytes }
                        val nextPreviews = keptPhotos.map { it.previewBitmap }
                        // The pending flags are raised only if some photo survived the filter. The
                        // lists and first-item slots are written either way, becoming empty and
                        // null when none survived.
                        if (nextJpegs.isNotEmpty()) {
                            AppState.setQuestionPending(true)
                            AppState.setMediaPending(true)
                        }
                        AppState.pendingPhotoJpegs = nextJpegs
                        AppState.pendingPhotoPreviews = nextPreviews
                        AppState.pendingJpegBytes = nextJpegs.firstOrNull()
                        AppState.pendingPreviewBitmap = nextPreviews.firstOrNull()
                        activity.clearStagedMedia(clearComposer = false, cleanVideoTemp = true)
                        activity.setInlineComposerVisible(false)
                        val appContext = Localizer.appContext
                        val voiceHint = if (payloadCount > 1) Localizer.format("Đang nghe câu hỏi của bạn cho {0} ảnh này...", "Listening to your question for these {0} photos...", payloadCount) else if (appContext == null) "Listening to your question for this photo..." else Localizer.localize(appContext, "Đang nghe câu hỏi của bạn cho bức ảnh này...", "Listening to your question for this photo...")
                        Toast.makeText(activity, voiceHint, Toast.LENGTH_SHORT).show()
                        activity.triggerMicWithPermission(bypassSCheck = true)
                    } else {
                        val state = ChatStateStore.currentState
                        // If the voice side is awake, listening, speaking, idle, busy, or still
                        // inside a suppression window on the elapsedRealtime clock, the session is
                        // woken instead of starting a new mic capture.
                        if (state.isAwake || state.state == "listening" || state.state == "awake" || state.isSpeaking || AppState.isSpeechIdle() || AppState.speechBusy || AppState.suppressUntilMs > SystemClock.elapsedRealtime()) VoiceControl.wakeIfNeeded(activity) else {
                            activity.setInlineComposerVisible(false)
                            activity.triggerMicWithPermission(false)
                        }
                    }
                } else {
                    activity.triggerMicWithPermission()
                }
            }
            7 -> {
                activity.hideKeyboard()
                VoiceControl.refreshSession(DaniVoiceService, activity)
            }
            8 -> {
                VoiceControl.refreshSession(DaniVoiceService, activity)
            }
            9 -> {
                val app = activity.applicationContext
                val appContext = Localizer.appContext
                AppState.startConversation(app, "new", if (appContext != null) Localizer.localize(appContext, "Cuộc trò chuyện mới", "New conversation") else "New conversation")
            }
            10 -> activity.syncChatTargetModeUi()
            11 -> {
                // Reports whether the message list exists and is visible; the early return skips
                // the Unit at the end.
                return activity.scrollMessages != null && (activity.scrollMessages.visibility == View.VISIBLE)
            }
            12 -> return activity.activityResumed
            13 -> {
                if (activity.centerContentFrame != null) {
                    activity.centerContentFrame.invalidate()
                }
            }
            14 -> {
                // Nothing is redrawn once the activity is finishing; otherwise the capsule is
                // repainted and the current chat state is rendered.
                if (!activity.isFinishing) {
                    if (activity.capsuleView != null) {
                        activity.capsuleView.invalidate()
                    }
                    activity.renderSnapshot(ChatStateStore.currentState)
                }
            }
            15 -> activity.launchCameraCapture()
            16 -> activity.launchGalleryPicker()
            17 -> activity.launchVideoPicker()
            else -> activity.launchFilePicker()
        }
        return Unit
    }
}

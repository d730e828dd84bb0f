/*
 * Casts two untyped arguments according to the code and runs one UI step for AssistActivity or
 * MainActivity. The steps are closing a sheet, dropping HTTP connections, waking the screen,
 * finishing the launch intro, submitting or closing the composer, and restoring a row background.
 * Each code expects specific argument types, and a mismatch throws ClassCastException at the cast.
 * Every code returns Unit.
 */
package app.ui

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import com.cysarel.standalone.AssistActivity
import com.cysarel.standalone.MainActivity
import java.net.HttpURLConnection
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

/** UI callbacks shared by several screens; [mode] selects the action to run. */
class MainUiTask(
    val first: Any?,
    val second: Any?,
    val mode: Int
) : Lambda<Any?>(0), Function0<Any?>, functions.AcceptCallback {
    override fun invoke(): Any? {
        when (mode) {
            0 -> {
                val activity = first as AssistActivity
                activity.isSheetOrDialogOpen = false
                activity.showStartUptimeMs = SystemClock.uptimeMillis()
                // The uptime stamp is always recorded, but the auto-fold is posted 650 ms later
                // only when the shared flag is false.
                if (!(second as runtime.BooleanRef).value) {
                    activity.mainHandler.postDelayed(activity.autoFoldRunnable, 650L)
                }
            }

            1 -> {
                // Each disconnect runs inside runCatching, so one failing connection does not stop
                // the rest. A null first argument is skipped.
                runCatching { (first as HttpURLConnection?)?.disconnect() }
                (second as ArrayList<HttpURLConnection>).forEach { conn ->
                    runCatching { conn.disconnect() }
                }
            }

            2 -> {
                ScreenWakeHelper.wakeScreenIfIdle(first as Context, second as DaniUiSnapshot)
            }

            3 -> {
                val activity = first as MainActivity
                // Forces every intro-animated view to its final alpha and position. The wordmark's
                // running animation is cancelled first so it cannot overwrite the alpha.
                activity.launchIntroCompleted = true
                activity.btnDrawerMenu.alpha = 1f
                activity.brandWordmarkView.animate().cancel()
                activity.brandWordmarkView.alpha = 1f
                activity.topEdgeScrimView.alpha = 1f
                activity.bottomEdgeScrimView.alpha = 1f
                activity.centerContentFrame.alpha = 1f
                activity.centerContentFrame.translationY = 0f
                activity.emptyStateBox.alpha = 1f
                activity.emptyStateBox.translationY = 0f
                activity.sereneOrbView.visibility = View.GONE
                // Message rows left part-way through an animation are reset too.
                for (i in 0 until activity.listMessages.childCount) {
                    activity.listMessages.getChildAt(i).apply {
                        alpha = 1f
                        translationY = 0f
                    }
                }
                activity.centerContentFrame.invalidate()
                activity.capsuleView.alpha = 1f
                activity.capsuleView.translationY = 0f
                val overlay = (second as Ref.ObjectRef<*>).element as IntroOverlayView?
                if (activity.introOverlayView === overlay) {
                    activity.introOverlayView = null
                }
                overlay?.let { view ->
                    view.visibility = View.GONE
                    // The view is hidden at once, but it is detached from its parent in a later
                    // post on the root frame rather than inside this callback.
                    activity.mainRootFrame.post {
                        (view.parent as? ViewGroup)?.removeView(view)
                    }
                }
                activity.updateHeaderSessionUi(ChatStateStore.currentState)
                activity.syncPairingOverlayState()
            }

            4 -> {
                val activity = first as MainActivity
                // Acts only when the composer is open or the capsule reports agRunning. With
                // sendable content it submits; otherwise it discards staged media, including video
                // temp files, and hides the composer.
                if (activity.composerOpen || (second as CapsuleView).agRunning) {
                    if (activity.hasSendableComposerContent()) {
                        activity.submitComposerMessage()
                    } else {
                        activity.clearStagedMedia(clearComposer = true, cleanVideoTemp = true)
                        activity.setInlineComposerVisible(false)
                    }
                }
            }

            else -> {
                // The saved background is restored only when the item is disabled and its
                // container still shows the animator drawable; the center frame is then redrawn if
                // it exists.
                if (!(first as ItemHolder).enabled && first.container.background === first.animator) {
                    first.container.background = first.background
                    if ((second as MainActivity).centerContentFrame != null) {
                        second.centerContentFrame.invalidate()
                    }
                }
            }
        }
        return Unit
    }
}

/*
 * Runs one of two jobs chosen by the constructor that built it, and the same fields hold different
 * types for each kind. Kind 0 builds a JSON body from contact, topic, message and app language and
 * posts it through DaniApiClient, doing blocking network I/O on the calling thread. If that post
 * does not succeed, it falls back to a direct HTTP POST, then posts the result, label, listener
 * and dialog to the activity's UI thread. Kind 1 forwards its stored file, views and dialog to
 * MainActivity.showMediaPreview.
 */
package app.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.cysarel.standalone.MainActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import text.StringChecks
import text.StringUtils

/**
 * Kind 0 sends the feedback form and reports the result on the UI thread;
 * kind 1 hands a media file to the activity's preview.
 */
class FeedbackTask : Runnable {
    /**
     * Set only by the constructors: 0 for the feedback form, 1 for the media preview.
     */
    val kind: Int
    val context: Context
    /**
     * contact holds the contact String for kind 0 and the File for kind 1. videoOrTopic, payload
     * and view are reused the same way, so each must be cast to the type its kind stored.
     */
    val contact: Any
    val videoOrTopic: Any
    val payload: Any
    val view: KeyEvent.Callback
    val listener: runtime.BooleanRef
    val label: TextView
    val dialog: Dialog

    constructor(
        context: Context,
        contact: String,
        videoOrTopic: runtime.BitmapHolder,
        payload: String,
        view: Activity,
        listener: runtime.BooleanRef,
        label: TextView,
        dialog: Dialog
    ) {
        kind = 0
        this.context = context
        this.contact = contact
        this.videoOrTopic = videoOrTopic
        this.payload = payload
        this.view = view
        this.listener = listener
        this.label = label
        this.dialog = dialog
    }

    constructor(
        listener: runtime.BooleanRef,
        dialog: Dialog,
        context: MainActivity,
        file: File,
        layout: FrameLayout,
        videoView: VideoView,
        label: TextView,
        imageView: ImageView
    ) {
        kind = 1
        this.listener = listener
        this.dialog = dialog
        this.context = context
        contact = file
        payload = layout
        videoOrTopic = videoView
        this.label = label
        view = imageView
    }

    override fun run() {
        when (kind) {
            0 -> {
                val activity = view as Activity
                val e = context
                // The topic is read from the holder when the task runs, not when it is built.
                val topic = (videoOrTopic as runtime.BitmapHolder).value as String
                val s2 = ChatStore.getAppLanguage(e)
                val body0 = JSONObject().put("contact", StringUtils.trim(contact as String).toString())
                val s3 = StringUtils.trim(topic).toString()
                // All fields are trimmed. A blank topic becomes "other", and a blank language
                // below becomes "vi".
                val body1 = body0.put("topic", if (s3.length == 0) "other" else s3)
                    .put("message", StringUtils.trim(payload as String).toString())
                val s4 = StringUtils.trim(s2).toString()
                val body2 = body1.put("lang", if (s4.length == 0) "vi" else s4)
                val result = sendFeedback(e, body2)
                activity.runOnUiThread(androidx.media3.exoplayer.audio.j_2(activity, listener, label, result, dialog, 3))
            }
            else -> {
                MainActivity.showMediaPreview(
                    listener, dialog, context as MainActivity, contact as File,
                    payload as FrameLayout, videoOrTopic as VideoView, label, view as ImageView
                )
            }
        }
    }

    private fun sendFeedback(e: Context, body: JSONObject): JSONObject? {
        // When buildBaseUrlOrder returns no entries, the API call is skipped. Any result other
        // than an object with ok=true, including null, falls through to the direct POST.
        val primary = if (DaniApiClient.buildBaseUrlOrder(e).isEmpty()) null
        else DaniApiClient.requestJson(e, "POST", "/api/feedback", body, true, 2500, 6000)
        if (primary != null && primary.optBoolean("ok", false)) {
            return primary
        }
        return sendDirect(body)
    }

    private fun sendDirect(body: JSONObject): JSONObject? {
        val bytes: ByteArray
        val connection: HttpURLConnection
        // Any failure while building the request returns null, and sendFeedback passes that null
        // on as the result.
        try {
            val s5 = body.toString()
            bytes = s5.toByteArray(StandardCharsets.UTF_8)
            connection = URL("https://feedback.example/api/feedback").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 6000
            connection.readTimeout = 12000
            connection.useCaches = false
            connection.instanceFollowRedirects = true
            connection.doOutput = true
            // The fixed-length mode uses the UTF-8 byte count, not the string length.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        } catch (e1: Throwable) {
            return null
        }
        try {
            connection.outputStream.use { out ->
                out.write(bytes)
                out.flush()
            }
            val responseCode = connection.responseCode
            // Non-2xx responses read the error stream, which can be null and then gives an empty
            // body. Reading is capped at 8388608 bytes.
            val inputStream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            val s5 = if (inputStream == null) "" else inputStream.use { stream ->
                String(DaniApiClient.readCapped(stream, 8388608), StandardCharsets.UTF_8)
            }
            // A non-blank body whose C.f_2.N0 form starts with "{" is parsed as JSON whatever the
            // status code, and a parse error lands in the catch and returns null. Otherwise a 2xx
            // gives {ok:true}, and any other code gives ok false with http_code.
            if (!StringChecks.isBlank(s5) && StringChecks.startsWith(C.f_2.N0(s5).toString(), "{", false)) {
                return JSONObject(s5)
            }
            if (responseCode in 200..299) {
                return JSONObject().put("ok", true)
            }
            return JSONObject().put("ok", false).put("http_code", responseCode)
        } catch (e2: Throwable) {
            return null
        } finally {
            try {
                connection.disconnect()
            } catch (e3: Throwable) {
            }
        }
    }
}

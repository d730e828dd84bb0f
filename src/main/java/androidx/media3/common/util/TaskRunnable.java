/*
 * Runs one of fourteen jobs chosen by type, reading first, second and third as that job's
 * arguments. Types 0 to 4 forward to Util and to media event dispatchers. Types 5 and 6 are the
 * writer and reader loops of a WebSocket connection; they share the client's outgoing queue, so a
 * ping read by the reader is answered through the writer. Both loops stop once the client's socket
 * is no longer the one they captured. Types 7 to 12 update UI or call MainActivity, and any other
 * type builds an update download URL and posts it to the main thread.
 */
package androidx.media3.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import com.cysarel.standalone.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import async.ThreadHandler;
import async.SessionState;
import async.UtilCallback;

import app.ui.SessionDrawer;
import app.ui.DaniApiClient;
import app.ui.UpdateChecker;
import app.ui.AudioChunk;
import app.ui.CloseFrame;
import app.ui.BytesPayload;
import app.ui.ByteArrayPayload;
import app.ui.Payload;
import app.ui.ChatStateStore;
import app.ui.WebSocketClient;
import app.ui.ChatStore;
import app.ui.Localizer;
import app.ui.BrainSourceSectionHolder;
import app.ui.ActivityActionTask;

import org.json.JSONObject;

import runtime.Checks;
import runtime.BooleanRef;
import runtime.BitmapHolder;

import core.BitmapTarget;

import text.StringUtils;

public final class TaskRunnable implements Runnable {
    /**
     * Picks the branch in run and decides how first, second and third are cast, so arguments in
     * the wrong slots fail with ClassCastException only when run executes.
     */
    public final int type;
    public final Object first;
    public final Object second;
    public final Object third;

    public TaskRunnable(Object first, Object second, Object third, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        // Used only by type 10 as a yes/no flag: it becomes 1 once the response reports ok,
        // otherwise it stays 0.
        int pingOk = 0;
        switch (this.type) {
            case 0:
                Util.runCallback((UtilCallback) this.first, (ThreadHandler) this.second, (SessionState) this.third);
                return;
            case 1:
                Util.runAndComplete((ThreadHandler) this.second, (Runnable) this.first, this.third);
                return;
            case 2:
                AudioRendererEventListener.EventDispatcher.dispatchInputFormatChanged((AudioRendererEventListener.EventDispatcher) this.first, (Format) this.second, (DecoderReuseEvaluation) this.third);
                return;
            case 3:
                DrmSessionEventListener.EventDispatcher.dispatchDrmSessionManagerError((DrmSessionEventListener.EventDispatcher) this.first, (DrmSessionEventListener) this.second, (Exception) this.third);
                return;
            case 4:
                MediaSourceEventListener.EventDispatcher.dispatchMediaLoadData((MediaSourceEventListener.EventDispatcher) this.first, (MediaSourceEventListener) this.second, (MediaLoadData) this.third);
                return;
            case 5: {
                // Writer loop: sends queued frames and a text ping when the queue stays idle.
                WebSocketClient client = (WebSocketClient) this.first;
                // The holder's value is the socket this writer was started for; comparing it with
                // client.socket on each pass ends the loop after the client moves to another
                // socket.
                BitmapHolder writerSocketHolder = (BitmapHolder) this.second;
                BufferedOutputStream output = (BufferedOutputStream) this.third;
                Checks.checkParameter("this$0", client);
                Socket writerSocket = (Socket) writerSocketHolder.value;
                // Both buffers are allocated once and reused by every writeFrame call; 14 bytes is
                // the largest WebSocket frame header: 2 bytes, plus an 8-byte length, plus a
                // 4-byte mask.
                byte[] maskKey = new byte[4];
                byte[] header = new byte[14];
                try {
                    while (client.connected.get() && client.socket == writerSocket && !writerSocket.isClosed()) {
                        // Waiting at most 22 seconds means an idle connection still sends
                        // something about every 22 seconds.
                        Payload payload = (Payload) client.outgoing.poll(22L, TimeUnit.SECONDS);
                        if (payload == null) {
                            Charset charset = StandardCharsets.UTF_8;
                            Checks.checkValue("UTF_8", charset);
                            // The keepalive goes out as a text frame (opcode 1) carrying a JSON
                            // ping, not as a protocol ping control frame.
                            byte[] ping = "{\"type\":\"ping\"}".getBytes(charset);
                            Checks.checkValue("getBytes(...)", ping);
                            client.writeFrame(output, 1, ping, ping.length, maskKey, header);
                        } else if (payload instanceof ByteArrayPayload) {
                            client.writeFrame(output, 1, ((ByteArrayPayload) payload).bytes, ((ByteArrayPayload) payload).bytes.length, maskKey, header);
                        } else if (payload instanceof AudioChunk) {
                            // Audio goes out as a binary frame (opcode 2) using the chunk's own
                            // length, so only the first length bytes of data are sent.
                            client.writeFrame(output, 2, ((AudioChunk) payload).data, ((AudioChunk) payload).length, maskKey, header);
                        } else if (payload instanceof BytesPayload) {
                            // BytesPayload is written as a pong frame (opcode 10); the reader loop
                            // queues these when a ping arrives.
                            client.writeFrame(output, 10, ((BytesPayload) payload).bytes, ((BytesPayload) payload).bytes.length, maskKey, header);
                        } else if (payload instanceof CloseFrame) {
                            // A CloseFrame writes an empty close frame (opcode 8) and ends the
                            // loop; payload types not matched above are taken off the queue
                            // without writing anything.
                            client.writeFrame(output, 8, new byte[0], 0, maskKey, header);
                            break;
                        }
                    }
                } catch (Throwable ignored) {
                }
                // Reached both on a normal exit and on any exception; closeIfCurrent gets this
                // loop's socket and writer_end as the reason.
                client.closeIfCurrent(writerSocket, "writer_end");
                return;
            }
            case 6:
                // Reader loop: parses incoming frames and reassembles fragmented messages.
                final WebSocketClient webSocketClient = (WebSocketClient) this.first;
                Object socketHolder = this.second;
                BufferedInputStream bufferedInputStream = (BufferedInputStream) this.third;
                Checks.checkParameter("this$0", webSocketClient);
                Socket socket = (Socket) ((BitmapHolder) socketHolder).value;
                // Scratch space for the 2- or 8-byte extended length; message, messageOpcode and
                // messageLength carry a fragmented message across loop passes.
                byte[] lengthBytes = new byte[8];
                byte[] message = null;
                int messageOpcode = 0;
                int messageLength = 0;
                try {
                    while (webSocketClient.connected.get() && webSocketClient.socket == socket && !socket.isClosed()) {
                        // A result of -1 at either header byte means the stream has ended, and the
                        // loop stops.
                        int firstByte = bufferedInputStream.read();
                        if (firstByte < 0) break;
                        int secondByte = bufferedInputStream.read();
                        if (secondByte < 0) break;
                        // Byte one holds the final-fragment bit (128) and the opcode (low 4 bits);
                        // byte two holds the mask bit (128) and a 7-bit length.
                        boolean fin = (firstByte & 128) != 0;
                        int opcode = firstByte & 15;
                        boolean masked = (secondByte & 128) != 0;
                        long payloadLength = secondByte & 127;
                        // A value of 126 means the real length follows in 2 big-endian bytes, so
                        // 0x01 0x00 gives 256; 127 means 8 bytes follow.
                        if (payloadLength == 126) {
                            WebSocketClient.readFully(bufferedInputStream, lengthBytes, 2);
                            payloadLength = (lengthBytes[1] & 255) | ((lengthBytes[0] & 255) << 8);
                        } else if (payloadLength == 127) {
                            WebSocketClient.readFully(bufferedInputStream, lengthBytes, 8);
                            payloadLength = 0;
                            for (int i = 0; i < 8; i++) {
                                payloadLength = (payloadLength << 8) | (lengthBytes[i] & 255);
                            }
                        }
                        // Caps a frame at 4,194,304 bytes (4 MiB). An 8-byte length with its top
                        // bit set shifts into a negative long, so it is rejected here too, and the
                        // loop ends.
                        if (payloadLength < 0 || payloadLength > 4194304) {
                            break;
                        }
                        byte[] mask = null;
                        if (masked) {
                            mask = new byte[4];
                            WebSocketClient.readFully(bufferedInputStream, mask, 4);
                        }
                        byte[] payload = new byte[(int) payloadLength];
                        int length = payload.length;
                        if (length > 0) {
                            WebSocketClient.readFully(bufferedInputStream, payload, length);
                            if (mask != null) {
                                for (int i = 0; i < length; i++) {
                                    // Unmasks by XORing each byte with mask byte i & 3, which
                                    // cycles through 0 to 3.
                                    payload[i] = (byte) (payload[i] ^ mask[i & 3]);
                                }
                            }
                        }
                        // Opcode 0 marks a continuation. Other opcodes besides 1, 2, 8 and 9, such
                        // as an incoming pong, fall through this branch unhandled.
                        if (opcode != 0) {
                            if (opcode == 8) {
                                break;
                            } else if (opcode == 9) {
                                // A ping is answered by queuing its payload as a BytesPayload,
                                // which the writer loop sends back as a pong.
                                webSocketClient.outgoing.offer(new BytesPayload(payload));
                            } else if (opcode == 1 || opcode == 2) {
                                if (fin) {
                                    // A complete text or binary frame is delivered at once with
                                    // its length.
                                    webSocketClient.onFrame(payload, opcode, length);
                                } else {
                                    // Starts a fragmented message and replaces any unfinished one;
                                    // the buffer is at least 4096 bytes, so a 1000-byte first
                                    // fragment gets a 4096-byte buffer.
                                    int capacity = length;
                                    if (length < 4096) {
                                        capacity = 4096;
                                    }
                                    message = Arrays.copyOf(payload, capacity);
                                    Checks.checkValue("copyOf(...)", message);
                                    messageLength = length;
                                    messageOpcode = opcode;
                                }
                            }
                        } else if (message != null && messageOpcode != 0) {
                            int totalLength = messageLength + length;
                            // Growth takes the larger of the needed size and double the buffer:
                            // 1000 buffered bytes plus a 5000-byte fragment need 6000, so 4096
                            // grows to max(6000, 8192) = 8192. A fragment that would pass 4 MiB is
                            // skipped, but a final fragment still delivers what was gathered.
                            if (totalLength <= 4194304) {
                                if (message.length < totalLength) {
                                    message = Arrays.copyOf(message, Math.max(totalLength, message.length * 2));
                                    Checks.checkValue("copyOf(...)", message);
                                }
                                System.arraycopy(payload, 0, message, messageLength, length);
                                messageLength = totalLength;
                            }
                            // The final fragment sends the joined message with the first
                            // fragment's opcode, then resets the state for the next message.
                            if (fin) {
                                webSocketClient.onFrame(message, messageOpcode, messageLength);
                                message = null;
                                messageLength = 0;
                                messageOpcode = 0;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                webSocketClient.closeIfCurrent(socket, "reader_end");
                return;
            case 7:
                View view = (View) this.first;
                SessionDrawer sessionDrawer = (SessionDrawer) this.second;
                String targetCid = (String) this.third;
                Checks.checkParameter("this$0", sessionDrawer);
                Checks.checkParameter("$targetCid", targetCid);
                // Returns the view to normal scale and offset, records targetCid as the pending
                // focus key and passes it to the pin toggle callback, then renders the store's
                // current state with lastRenderKey blanked.
                view.setScaleX(1.0f);
                view.setScaleY(1.0f);
                view.setTranslationY(0.0f);
                sessionDrawer.pendingFocusKey = targetCid;
                sessionDrawer.lastRenderKey = "";
                sessionDrawer.pinToggleCallback.invoke(targetCid);
                Handler handler = ChatStateStore.mainHandler;
                sessionDrawer.render(ChatStateStore.currentState);
                return;
            case 8:
                Dialog dialog = (Dialog) this.first;
                Activity activity = (Activity) this.second;
                Checks.checkParameter("$activity", activity);
                BrainSourceSectionHolder brainSourceSectionHolder = (BrainSourceSectionHolder) this.third;
                // Syncs only while the dialog is still showing and the activity is not finishing,
                // so a task that runs late does not touch a closed screen.
                if (dialog.isShowing() && !activity.isFinishing()) {
                    brainSourceSectionHolder.syncFromServerIfUntouched.invoke();
                }
                return;
            case 9:
                Dialog mainDialog = (Dialog) this.first;
                MainActivity mainActivity = (MainActivity) this.second;
                Checks.checkParameter("$activity", mainActivity);
                BrainSourceSectionHolder mainSectionHolder = (BrainSourceSectionHolder) this.third;
                // Same guard as type 8, with the activity typed as MainActivity.
                if (mainDialog.isShowing() && !mainActivity.isFinishing()) {
                    mainSectionHolder.syncFromServerIfUntouched.invoke();
                }
                return;
            case 10:
                Activity settingsActivity = (Activity) this.first;
                Checks.checkParameter("$activity", settingsActivity);
                Dialog settingsDialog = (Dialog) this.third;
                if (!settingsActivity.isFinishing()) {
                    JSONObject response = (JSONObject) this.second;
                    // A null response counts as a failed ping, the same as a missing or false ok
                    // field.
                    if (response != null && response.optBoolean("ok", false)) {
                        pingOk = 1;
                    }
                    // Shows a long toast (duration 1) whose success or failure text Localizer
                    // picks from a Vietnamese and an English version; after a failure the dialog
                    // stays open.
                    Toast.makeText(settingsActivity, pingOk != 0 ? Localizer.localize(settingsActivity, "Kết nối Hey Dani Server thành công!", "Connected to Hey Dani Server!") : Localizer.localize(settingsActivity, "Đã lưu. Chưa ping được máy chủ – hãy kiểm tra IP/Token.", "Saved, but server ping failed – check IP/Token."), 1).show();
                    if (pingOk != 0 && settingsDialog.isShowing()) {
                        settingsDialog.dismiss();
                    }
                }
                return;
            case 11:
                MainActivity.showBitmap((MainActivity) this.first, (BitmapTarget) this.second, (Bitmap) this.third);
                return;
            case 12:
                MainActivity.handleFullScreenVideoClick((BooleanRef) this.first, (Dialog) this.second, (TextView) this.third);
                return;
            default: {
                Context context = (Context) this.first;
                String version = (String) this.second;
                Activity hostActivity = (Activity) this.third;
                Checks.checkParameter("$activity", hostActivity);
                // Builds an update download URL from the best known server base URL and hands it
                // to the main thread as an ActivityActionTask.
                DaniApiClient daniApiClient = DaniApiClient.INSTANCE;
                Checks.checkNotNull(context);
                String activeUrl = DaniApiClient.activeBaseUrl;
                // Trims whitespace and trailing slashes from the active base URL; null becomes
                // empty, which sends the code down the fallback chain below.
                String baseUrl = activeUrl != null ? StringUtils.trimEnd(StringUtils.trim(activeUrl).toString(), '/') : null;
                if (baseUrl == null) {
                    baseUrl = "";
                }
                resolve:
                {
                    if (baseUrl.length() > 0) {
                        // When an active URL is set and is a LAN host, it is replaced by the
                        // stored discovered LAN URL if one exists; any other active URL is kept as
                        // is.
                        if (DaniApiClient.isLanHost(baseUrl)) {
                            String discoveredLanUrl = ChatStore.getDiscoveredLanUrl(context);
                            if (discoveredLanUrl.length() != 0) {
                                baseUrl = discoveredLanUrl;
                            }
                        }
                    } else {
                        // With no active URL and Wi-Fi connected, the discovered LAN URL is tried
                        // first; once it is nonempty it is used whether or not the ping below
                        // succeeds.
                        if (DaniApiClient.isWifiConnected(context)) {
                            baseUrl = StringUtils.trimEnd(StringUtils.trim(ChatStore.getDiscoveredLanUrl(context)).toString(), '/');
                            if (baseUrl.length() > 0) {
                                String lastLanUrl = DaniApiClient.lastLanUrl;
                                String trimmedLastLanUrl = lastLanUrl != null ? StringUtils.trimEnd(StringUtils.trim(lastLanUrl).toString(), '/') : null;
                                if (DaniApiClient.isLanHost(trimmedLastLanUrl != null ? trimmedLastLanUrl : "")) {
                                    long sinceLastCheck = SystemClock.elapsedRealtime() - DaniApiClient.lastLanCheckAt;
                                    // A LAN address confirmed within the last 25 seconds is not pinged again.
                                    if (0L <= sinceLastCheck && sinceLastCheck < 25001L) {
                                        break resolve;
                                    }
                                }
                                // The ping (argument 450) runs only off the main thread, and only
                                // a success refreshes lastLanUrl and lastLanCheckAt, which start
                                // the 25-second skip window.
                                if (Looper.myLooper() != Looper.getMainLooper() && DaniApiClient.ping(baseUrl, null, 450)) {
                                    DaniApiClient.lastLanUrl = baseUrl;
                                    DaniApiClient.lastLanCheckAt = SystemClock.elapsedRealtime();
                                }
                                break resolve;
                            }
                        }
                        // Without Wi-Fi or a LAN URL, the fallback order is the discovered TS URL,
                        // then the discovered Ext URL, then the primary URL.
                        baseUrl = ChatStore.getDiscoveredTsUrl(context);
                        if (baseUrl.length() == 0) {
                            baseUrl = ChatStore.getDiscoveredExtUrl(context);
                        }
                        if (baseUrl.length() == 0) {
                            baseUrl = ChatStore.getPrimaryUrl(context);
                        }
                    }
                }
                // Adds the download path with the version URI-encoded, so "1 2" becomes "1%202",
                // and the current time in milliseconds as t, which makes each request's query
                // distinct.
                String downloadUrl = StringUtils.trimEnd(baseUrl, '/') + "/download/cysarel?v=" + Uri.encode(version) + "&t=" + System.currentTimeMillis();
                // The navigation is posted to UpdateChecker.mainHandler instead of running here,
                // so it runs on that handler's thread.
                UpdateChecker.mainHandler.post(new ActivityActionTask(hostActivity, downloadUrl, 1));
                return;
            }
        }
    }

    /**
     * Shortcut for type 1, the same as the four-argument constructor with the runnable first and
     * the handler second.
     */
    public TaskRunnable(ThreadHandler threadHandler, Runnable runnable, Object obj) {
        this.type = 1;
        this.second = threadHandler;
        this.first = runnable;
        this.third = obj;
    }
}

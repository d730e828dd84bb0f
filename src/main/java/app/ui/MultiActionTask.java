/*
 * Runnable that runs one of several unrelated jobs chosen by kind, where first, second and enabled
 * mean different things for each kind. Kinds 0 to 2 and 7 forward to AssistActivity or
 * MainActivity helpers. Kinds 3 and 4 work as a pair: 3 prepares a screenshot bitmap and posts
 * kind 4 to the overlay session's main handler to attach it. Kind 5 fetches a live patch and
 * reports whether it is newer, kind 6 shows the pairing result posted by ActivityActionTask, and
 * the default branch checks the server version and posts an update prompt or status.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cysarel.standalone.AssistActivity;
import com.cysarel.standalone.DaniVoiceService;
import com.cysarel.standalone.MainActivity;

import org.json.JSONObject;

import core.BitmapTarget;
import functions.FloatListener;
import functions.ResultCallback;
import runtime.Checks;
import runtime.IntRef;

public final class MultiActionTask implements Runnable {
    public final int kind;
    /**
     * Untyped slots, cast per kind. For kind 4, first is the AssistantOverlaySession and second
     * the prepared image; for kind 6, first is the activity and second the pc name.
     */
    public final Object first;
    public final boolean enabled;
    public final Object second;

    public MultiActionTask(Context context, boolean enabled, Object second, int kind) {
        this.kind = kind;
        this.first = context;
        this.enabled = enabled;
        this.second = second;
    }

    /**
     * Always builds kind 2, with the bitmap in second and the activity in first, to match the
     * casts in run().
     */
    public MultiActionTask(Bitmap bitmap, AssistActivity activity, boolean enabled) {
        this.kind = 2;
        this.second = bitmap;
        this.first = activity;
        this.enabled = enabled;
    }

    /**
     * Unlike the context constructor, enabled is the third argument here and kind the fourth.
     */
    public MultiActionTask(Object first, Object second, boolean enabled, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        // str holds the version chosen in the default branch. z is kind 5's result and stays true
        // until a check turns it false.
        String str = null;
        boolean z = true;
        switch (this.kind) {
            case 0:
                AssistActivity.onCaptureReady((AssistActivity) this.first, (BitmapTarget) this.second, this.enabled);
                return;
            case 1:
                AssistActivity.showCapturePreview((AssistActivity) this.first, (ImageView) this.second, this.enabled);
                return;
            case 2:
                AssistActivity.onBitmapReady((Bitmap) this.second, (AssistActivity) this.first, this.enabled);
                return;
            case 3: {
                Object bmp = this.first;
                Checks.checkNotNullParameter("$bmp", bmp);
                Object overlay = this.second;
                Checks.checkNotNullParameter("this$0", overlay);
                // The image is prepared on the current thread. Only its result is posted, as kind
                // 4, to the session's main handler, where the views are changed.
                MultiActionTask attachTask = new MultiActionTask(overlay, ChatMediaCache.prepareImage((Bitmap) bmp, 1600, 84), this.enabled, 4);
                AssistantOverlaySession session = (AssistantOverlaySession) overlay;
                session.mainHandler.post(attachTask);
                return;
            }
            case 4: {
                AssistantOverlaySession session = (AssistantOverlaySession) this.first;
                Checks.checkNotNullParameter("this$0", session);
                // hasScreenshot is cleared whether or not capture worked, and nothing else happens
                // once the session is dismissing.
                session.hasScreenshot = false;
                if (!session.dismissing) {
                    Object captured = this.second;
                    // A null image means capture failed, so only the failure text is shown.
                    if (captured != null) {
                        AppState appState = AppState.INSTANCE;
                        AppState.storeScreenshot((byte[]) ((BitmapTarget) captured).first);
                        session.screenshotProcessed = true;
                        View view = session.attachButton;
                        if (view != null) {
                            view.setBackground(session.createBackground(true));
                        }
                        TextView label = session.attachLabel;
                        if (label != null) {
                            Context localeContext = Localizer.appContext;
                            label.setText(localeContext != null
                                    ? Localizer.localize(localeContext, "Đã đính kèm màn hình ✓", "Screen attached ✓")
                                    : "Screen attached ✓");
                            // enabled chooses between the two label colours.
                            label.setTextColor(Color.parseColor(this.enabled ? "#7DD3FC" : "#0284C7"));
                        }
                        // With microphone permission granted, listening resumes if AppState is
                        // already listening, and otherwise a new voice session starts. Without
                        // permission nothing more happens.
                        if (session.getContext().checkSelfPermission("android.permission.RECORD_AUDIO") == 0) {
                            if (AppState.isListening(appState)) {
                                appState.resumeListening();
                                return;
                            }
                            Context svcContext = session.getContext();
                            Checks.checkNotNullExpressionValue("getContext(...)", svcContext);
                            VoiceControl.startVoiceSession(svcContext);
                            return;
                        }
                        return;
                    }
                    TextView label = session.attachLabel;
                    if (label != null) {
                        Context localeContext = Localizer.appContext;
                        label.setText(localeContext != null
                                ? Localizer.localize(localeContext, "Không chụp được màn hình này", "Could not capture this screen")
                                : "Could not capture this screen");
                        return;
                    }
                    return;
                }
                return;
            }
            case 5: {
                Context context = (Context) this.first;
                boolean z2 = this.enabled;
                ResultCallback onDone = (ResultCallback) this.second;
                IntRef oldSeq = new IntRef(0);
                // oldSeq starts at the current patch sequence and ends as the fetched one; either
                // value goes to the callback.
                oldSeq.value = LivePatchManager.currentPatch.patchSeq;
                // what the callback reports if the fetch fails part-way
                boolean newerSoFar = false;
                try {
                    DaniApiClient apiClient = DaniApiClient.INSTANCE;
                    Checks.checkNotNull(context);
                    JSONObject daniApiClient = DaniApiClient.requestJson(apiClient, context, "GET", "/api/patch?app=cysarel", null, false, 5000, 7500, null, null, 392);
                    // A missing ok counts as success, while a null reply sets the result to false.
                    if (daniApiClient != null && daniApiClient.optBoolean("ok", true)) {
                        OrbState orbState = LivePatchManager.currentPatch;
                        OrbState parsePatch = LivePatchManager.parsePatch(daniApiClient);
                        oldSeq.value = parsePatch.patchSeq;
                        // The patch counts as newer only if its sequence is strictly higher, e.g.
                        // 12 over 11. An equal sequence reports false.
                        if (oldSeq.value <= orbState.patchSeq) {
                            z = false;
                        }
                        newerSoFar = z;
                        // The patch is replaced, its raw JSON saved and a DispatchTask posted only
                        // when the parsed patch differs from the current one. A failed save is
                        // ignored.
                        if (!parsePatch.equals(orbState)) {
                            LivePatchManager.currentPatch = parsePatch;
                            try {
                                SharedPreferences prefs = context.getSharedPreferences("cysarel_live_patch", 0);
                                prefs.edit().putString("raw_patch_json", daniApiClient.toString()).apply();
                            } catch (Throwable th) {
                            }
                            LivePatchManager.mainHandler.post(new DispatchTask(2));
                        }
                        // The extra notice is posted only when enabled is true, the patch is newer
                        // and its sequence is positive.
                        if (z2 && z && oldSeq.value > 0) {
                            LivePatchManager.mainHandler.post(new androidx.media3.common.p_2(context, oldSeq, 11));
                        }
                    } else {
                        z = false;
                    }
                } catch (Throwable th2) {
                    z = newerSoFar;
                } finally {
                    LivePatchManager.fetchInFlight.set(false);
                    if (onDone != null) {
                        LivePatchManager.mainHandler.post(new SleepStopTask(onDone, z, oldSeq.value));
                    }
                }
                return;
            }
            case 6: {
                Activity activity = (Activity) this.first;
                String pcName = (String) this.second;
                boolean success = this.enabled;
                Checks.checkNotNullParameter("$activity", activity);
                Checks.checkNotNullParameter("$pcName", pcName);
                // For a finishing or destroyed activity nothing is shown, and the
                // AccountPlanDialog callback is neither invoked nor cleared.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    String message = success 
                        ? Localizer.localize(activity, "Đã ghép đôi thành công với ".concat(pcName), "Paired successfully with ".concat(pcName))
                        : Localizer.localize(activity, "Đã lưu cấu hình ghép đôi ".concat(pcName).concat(" (kiểm tra kết nối Wi-Fi/Tailscale)"), "Saved pairing for ".concat(pcName).concat(" (check Wi-Fi/Tailscale connection)"));
                    // Shows a long toast. The callback gets the same success flag and is cleared
                    // after one use.
                    Toast.makeText(activity, message, 1).show();
                    FloatListener callback = AccountPlanDialog.instance;
                    if (callback != null) {
                        callback.invoke(success);
                    }
                    AccountPlanDialog.instance = null;
                }
                return;
            }
            case 7: {
                MainActivity activity1 = (MainActivity) this.second;
                MainActivity.bindImageView((ImageView) this.first, activity1, this.enabled);
                return;
            }
            default: {
                DaniApiClient apiClient2 = DaniApiClient.INSTANCE;
                Context context2 = (Context) this.first;
                Checks.checkNotNull(context2);
                // A non-blank cysarel_version wins, then the trimmed version field, then the empty
                // string. For example, a reply with cysarel_version " " and version " 2.1 " yields
                // "2.1".
                JSONObject daniApiClient2 = apiClient2.pingAndDiscover(context2);
                String rawVersion = "";
                if (daniApiClient2 != null) {
                    String cysarelVersion = daniApiClient2.optString("cysarel_version", "");
                    if (cysarelVersion != null) {
                        String trimmedVersion = TextUtils2.StringUtils.trim(cysarelVersion).toString();
                        if (trimmedVersion != null) {
                            // A blank cysarel_version becomes null so the "version" fallback below
                            // runs.
                            rawVersion = trimmedVersion.length() > 0 ? trimmedVersion : null;
                            if (rawVersion != null) {
                                str = rawVersion;
                                rawVersion = str;
                            }
                        }
                    }
                }
                // the generic "version" field is only used when "cysarel_version" is missing or blank
                if (str == null && daniApiClient2 != null) {
                    String rawVersion2 = daniApiClient2.optString("version", "");
                    if (rawVersion2 != null) {
                        str = TextUtils2.StringUtils.trim(rawVersion2).toString();
                        rawVersion = str;
                    }
                }
                // A null reply leaves the version empty.
                String finalVersion = rawVersion != null ? rawVersion : "";
                boolean isNew = UpdateChecker.isNewerVersion(finalVersion);
                // The check result is written to chat state before any UI is posted.
                BubbleActionHandler updateState = new BubbleActionHandler(daniApiClient2, isNew, finalVersion);
                ChatStateStore.updateState(updateState);
                Handler mainHandler = UpdateChecker.mainHandler;
                // A newer version with a live activity posts an ActivityActionTask of kind 2,
                // whose default branch calls UpdateChecker.promptUpdate, and the status runnable
                // is skipped.
                if (isNew) {
                    Activity activityRef = (Activity) this.second;
                    if (activityRef != null && !activityRef.isFinishing()) {
                        mainHandler.post(new ActivityActionTask(activityRef, finalVersion, 2));
                        return;
                    }
                }
                // In every other case the status runnable is posted only when enabled is true.
                if (this.enabled) {
                    mainHandler.post(new UpdateStatusRunnable(daniApiClient2, isNew, finalVersion, context2));
                }
                return;
            }
        }
    }
}

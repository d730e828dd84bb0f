/*
 * Runnable with two modes that share one set of loosely typed fields. Mode 0, from the first
 * constructor, closes an open dialog and shows a terms dialog whose callback carries pairing
 * strings. Mode 1, from the second constructor, forwards the stored views and video path to
 * MainActivity.showFullScreenVideoDialog2. The constructor used fixes opCode, and run casts each
 * field back to the type that constructor stored, so each field layout must stay matched to its
 * constructor.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.cysarel.standalone.MainActivity;

import java.io.Serializable;
import runtime.BooleanRef;
import runtime.Checks;

public final class DialogTask implements Runnable {
    public final /* synthetic */ int opCode;
    public final /* synthetic */ Context context;
    public final /* synthetic */ Dialog dialog;
    public final /* synthetic */ String pcName;
    public final /* synthetic */ Object lan;
    public final /* synthetic */ Serializable ts;
    public final /* synthetic */ Object ext;
    public final /* synthetic */ Object tok;
    public final /* synthetic */ Object pcId;
    public final /* synthetic */ Object ek;

    /**
     * Pairing mode: every string is stored as given, and the activity is kept as the context that
     * run later casts back to Activity.
     */
    public /* synthetic */ DialogTask(Activity activity, Dialog dialog, String pcName, String lan, String ts, String ext, String tok, String pcId, String ek) {
        this.opCode = 0;
        this.context = activity;
        this.dialog = dialog;
        this.pcName = pcName;
        this.lan = lan;
        this.ts = ts;
        this.ext = ext;
        this.tok = tok;
        this.pcId = pcId;
        this.ek = ek;
    }

    /**
     * Video mode: opCode 1 sends run down the forwarding branch and skips the string casts and
     * checks.
     */
    public /* synthetic */ DialogTask(Context context, String videoPath, MainActivity mainActivity, BooleanRef booleanRef, Dialog dialog, TextView textView, FrameLayout frameLayout, VideoView videoView, ImageView imageView) {
        this.opCode = 1;
        this.context = context;
        // The fields are reused here: pcName holds the video path, lan the activity, ts the BooleanRef
        // ref, ext the TextView, tok the FrameLayout, pcId the VideoView and ek the ImageView.
        this.pcName = videoPath;
        this.lan = mainActivity;
        this.ts = booleanRef;
        this.dialog = dialog;
        this.ext = textView;
        this.tok = frameLayout;
        this.pcId = videoView;
        this.ek = imageView;
    }

    @Override
    public final void run() {
        // Any opCode other than 0 takes the video branch, so the casts below only ever see the
        // string layout of the first constructor.
        if (this.opCode != 0) {
            MainActivity.showFullScreenVideoDialog2(this.context, this.pcName, (MainActivity) this.lan, (BooleanRef) this.ts, this.dialog, (TextView) this.ext, (FrameLayout) this.tok, (VideoView) this.pcId, (ImageView) this.ek);
            return;
        }
        // Each field is cast back to String and passed through Checks.checkNotNullParameter before
        // any UI work starts.
        Activity activity = (Activity) this.context;
        Checks.checkNotNullParameter("$activity", activity);
        String pcName = this.pcName;
        Checks.checkNotNullParameter("$pcName", pcName);
        String lan = (String) this.lan;
        Checks.checkNotNullParameter("$lan", lan);
        String ts = (String) this.ts;
        Checks.checkNotNullParameter("$ts", ts);
        String ext = (String) this.ext;
        Checks.checkNotNullParameter("$ext", ext);
        String tok = (String) this.tok;
        Checks.checkNotNullParameter("$tok", tok);
        String pcId = (String) this.pcId;
        Checks.checkNotNullParameter("$pcId", pcId);
        String ek = (String) this.ek;
        Checks.checkNotNullParameter("$ek", ek);
        // A finishing or destroyed activity cannot host a new dialog, so the task does nothing in
        // that case.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Dialog dialog = this.dialog;
        // The old dialog is dismissed only if it exists and is still showing, so a null or already
        // closed dialog is skipped.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The pairing values travel on inside a PairingCallback that is handed to the terms
        // dialog.
        AccountPlanDialog.showTermsDialog(activity, new PairingCallback(activity, pcName, lan, ts, ext, tok, pcId, ek));
    }
}

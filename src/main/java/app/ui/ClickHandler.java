/*
 * Serves as one click listener for several unrelated views: label chooses the action, and the two
 * Object fields carry its inputs, whose types differ by label. Labels 0 to 2 drive a session
 * drawer by toggling the hide-unpinned preference, opening a session, or switching the filter.
 * Label 3 dismisses a dialog and then runs an action, and labels 4 to 6 hand off to static
 * MainActivity handlers. Any higher label cancels a pending upload.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.cysarel.standalone.MainActivity;

import functions.AcceptCallback;
import runtime.Checks;
import text.StringUtils;

public final class ClickHandler implements View.OnClickListener {
    public final int label;
    /**
     * Holds the first input, whose type depends on label: an ImageView, a SessionEntry, a filter
     * key, a Dialog, an EditText, a DonateViewHolder array, a MainActivity or a
     * PendingUploadHolder.
     */
    public final Object tmpDir;
    /**
     * Holds the second input, usually the object that owns the action, such as the drawer, the
     * callback or the upload item.
     */
    public final Object payload;

    public ClickHandler(Object tmpDir, Object payload, int label) {
        this.label = label;
        this.tmpDir = tmpDir;
        this.payload = payload;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.label) {
            case 0:
                ImageView it = (ImageView) this.tmpDir;
                SessionDrawer this$0 = (SessionDrawer) this.payload;
                Checks.requireParam("this$0", this$0);
                try {
                    // A failure in haptic feedback is caught and ignored, so the preference toggle
                    // still happens.
                    view.performHapticFeedback(3);
                } catch (Throwable th) {
                }
                Context context = it.getContext();
                Checks.requireValue("getContext(...)", context);
                // Reads the stored flag, which defaults to false when absent, and inverts it, so
                // the first tap stores true.
                boolean newValue = !ChatStore.getPrefs(context).getBoolean("hide_unpinned_sessions", false);
                Context context2 = it.getContext();
                Checks.requireValue("getContext(...)", context2);
                ChatStore.getPrefs(context2).edit().putBoolean("hide_unpinned_sessions", newValue).apply();
                // The render key is cleared and the cached snapshot is rendered again. When no
                // snapshot is cached, the preference is saved but nothing is redrawn.
                this$0.lastRenderKey = "";
                DaniUiSnapshot $this$render = this$0.snapshot;
                if ($this$render != null) {
                    this$0.render($this$render);
                    return;
                }
                return;
            case 1:
                SessionEntry item = (SessionEntry) this.tmpDir;
                SessionDrawer this$02 = (SessionDrawer) this.payload;
                Checks.requireParam("this$0", this$02);
                String id = item.sessionId;
                // A blank session id ends the click silently, with no haptic, callback or panel
                // close.
                if (!StringUtils.isBlank(id)) {
                    try {
                        view.performHapticFeedback(3);
                    } catch (Throwable th2) {
                    }
                    String ag = item.displayTitle;
                    this$02.sessionCallback.invoke(id, ag);
                    // The callback receives the id and display title before the panel is closed.
                    this$02.closePanel(true);
                    return;
                }
                return;
            case 2:
                SessionDrawer this$03 = (SessionDrawer) this.payload;
                Checks.requireParam("this$0", this$03);
                String $key = (String) this.tmpDir;
                Checks.requireParam("$key", $key);
                // Tapping the filter that is already selected does nothing. A new key resets both
                // cached keys to empty before the render.
                if (!Checks.equal(this$03.selectedFilter, $key)) {
                    this$03.selectedFilter = $key;
                    this$03.lastFilterKey = "";
                    this$03.lastRenderKey = "";
                    DaniUiSnapshot it2 = this$03.snapshot;
                    if (it2 != null) {
                        this$03.render(it2);
                        return;
                    }
                    return;
                }
                return;
            case 3:
                Dialog dialog = (Dialog) this.tmpDir;
                AcceptCallback $act = (AcceptCallback) this.payload;
                Checks.requireParam("$act", $act);
                // The dialog is dismissed before the action runs.
                dialog.dismiss();
                $act.accept();
                return;
            case 4:
                MainActivity.onEditMessageDialogClick((EditText) this.tmpDir, (String) this.payload, view);
                return;
            case 5:
                DonateViewHolder[] tvViews = (DonateViewHolder[]) this.tmpDir;
                MainActivity this$04 = (MainActivity) this.payload;
                MainActivity.onDonateRowClick(tvViews, this$04, view);
                return;
            case 6:
                MainActivity this$05 = (MainActivity) this.tmpDir;
                DaniUiSnapshot snapshot = (DaniUiSnapshot) this.payload;
                MainActivity.onStateRowClick(this$05, snapshot, view);
                return;
            default:
                PendingUploadHolder this$06 = (PendingUploadHolder) this.tmpDir;
                Checks.requireParam("this$0", this$06);
                PendingMediaUpload item2 = (PendingMediaUpload) this.payload;
                Checks.requireParam("$item", item2);
                // Cancellation is reported through onCancel with only the upload's localId.
                this$06.onCancel.invoke(item2.localId);
                return;
        }
    }

    /**
     * Builds a filter-chip listener with label fixed at 2. The drawer comes first here but is
     * stored as payload, and the key string goes to tmpDir.
     */
    public ClickHandler(SessionDrawer payload, String tmpDir) {
        this.label = 2;
        this.payload = payload;
        this.tmpDir = tmpDir;
    }
}

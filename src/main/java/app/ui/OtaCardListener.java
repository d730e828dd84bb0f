/*
 * Listens to chat state changes for a settings dialog. It holds the dialog's narrate and
 * auto-route toggles, the update card views and a flag. On every state change it posts an
 * UpdateDialogRunnable carrying those views and the new snapshot to the activity's UI thread. This
 * lets changes arrive on any thread while the views are touched only on the main thread.
 * DismissListener kind 0 removes this listener from ChatStateStore.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class OtaCardListener implements StateListener {
	public final Activity activity;
	public final Dialog dialog;
	public final ToggleSwitchView toggleNarrateTasks;
	public final ToggleSwitchView toggleAutoRoute;
	public final TextView tvOtaCardTitle;
	public final LinearLayout otaUpdateCard;
	public final TextView tvUpdateBtn;
	public final boolean flag;
	public final ImageView ivUpdateIcon;
	public final LinearLayout btnUpdate;

	public OtaCardListener(Activity activity, Dialog dialog, ToggleSwitchView toggleNarrateTasks,
			ToggleSwitchView toggleAutoRoute, TextView tvOtaCardTitle, LinearLayout otaUpdateCard,
			TextView tvUpdateBtn, boolean flag, ImageView ivUpdateIcon, LinearLayout btnUpdate) {
		this.activity = activity;
		this.dialog = dialog;
		this.toggleNarrateTasks = toggleNarrateTasks;
		this.toggleAutoRoute = toggleAutoRoute;
		this.tvOtaCardTitle = tvOtaCardTitle;
		this.otaUpdateCard = otaUpdateCard;
		this.tvUpdateBtn = tvUpdateBtn;
		this.flag = flag;
		this.ivUpdateIcon = ivUpdateIcon;
		this.btnUpdate = btnUpdate;
	}

	@Override
	public final void onStateChanged(DaniUiSnapshot snap) {
		Activity activity = this.activity;
		// A new runnable is built per change, so each update applies the snapshot it was created
		// with. runOnUiThread runs it at once when already on the UI thread and posts it
		// otherwise.
		activity.runOnUiThread(new UpdateDialogRunnable(dialog, activity, toggleNarrateTasks, snap, toggleAutoRoute,
				tvOtaCardTitle, otaUpdateCard, tvUpdateBtn, flag, ivUpdateIcon, btnUpdate));
	}
}

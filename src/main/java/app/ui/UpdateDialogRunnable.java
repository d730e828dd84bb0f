/*
 * Refreshes an open settings dialog from a DaniUiSnapshot. It syncs two toggles to the snapshot's
 * flags. When the snapshot names a newer APK version, it shows an update message and restyles the
 * update button, its download icon and its rounded background for the theme. Nothing is touched
 * once the dialog is closed or the activity is finishing, so a late run has no effect.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import math.MathUtils;

import runtime.Checks;

public final class UpdateDialogRunnable implements Runnable {
    public final Dialog dialog;
    public final Activity activity;
    public final ToggleSwitchView primaryToggle;
    public final DaniUiSnapshot snapshot;
    public final ToggleSwitchView secondaryToggle;
    public final TextView messageView;
    public final LinearLayout messageContainer;
    public final TextView updateButton;
    public final boolean darkTheme;
    public final ImageView iconView;
    public final LinearLayout updateContainer;

    public UpdateDialogRunnable(Dialog dialog, Activity activity, ToggleSwitchView toggleSwitchView, DaniUiSnapshot daniUiSnapshot, ToggleSwitchView toggleSwitchView2, TextView textView, LinearLayout linearLayout, TextView textView2, boolean darkTheme, ImageView imageView, LinearLayout linearLayout2) {
        this.dialog = dialog;
        this.activity = activity;
        this.primaryToggle = toggleSwitchView;
        this.snapshot = daniUiSnapshot;
        this.secondaryToggle = toggleSwitchView2;
        this.messageView = textView;
        this.messageContainer = linearLayout;
        this.updateButton = textView2;
        this.darkTheme = darkTheme;
        this.iconView = imageView;
        this.updateContainer = linearLayout2;
    }

    @Override
    public final void run() {
        // The captured activity, snapshot, button, icon and container are checked up front, before
        // any view is changed.
        Dialog dlg = this.dialog;
        Activity act = this.activity;
        Checks.checkNotNullParameter("$activity", act);
        ToggleSwitchView primaryToggle = this.primaryToggle;
        DaniUiSnapshot snap = this.snapshot;
        Checks.checkNotNullParameter("$snap", snap);
        ToggleSwitchView secondaryToggle = this.secondaryToggle;
        TextView messageView = this.messageView;
        View messageContainer = this.messageContainer;
        TextView updateButton = this.updateButton;
        Checks.checkNotNullParameter("$tvUpdateBtn", updateButton);
        ImageView iconView = this.iconView;
        Checks.checkNotNullParameter("$ivUpdateIcon", iconView);
        View updateContainer = this.updateContainer;
        Checks.checkNotNullParameter("$btnUpdate", updateContainer);
        // Stops here if the dialog was dismissed or the activity began finishing after this
        // runnable was queued.
        if (dlg.isShowing() && !act.isFinishing()) {
            // Only a toggle that differs from the snapshot is set, so a toggle already in sync is
            // left untouched.
            if (primaryToggle.checked != snap.narrateIdeTasks) {
                primaryToggle.setChecked(snap.narrateIdeTasks, false);
            }
            if (secondaryToggle.checked != snap.autoRoutePinned) {
                secondaryToggle.setChecked(snap.autoRoutePinned, false);
            }
            // An empty version string means no version is known, and the update views keep what
            // they already show.
            String version = snap.latestApkVersion;
            if (version.length() > 0) {
                Handler handler = UpdateChecker.mainHandler;
                ChatStore store = ChatStore.INSTANCE;
                // If the version is not newer, nothing here hides an update message shown by an
                // earlier run.
                if (UpdateChecker.isNewerVersion(version)) {
                    messageView.setText(Localizer.format("Bản cập nhật v{0} mới", "New update v{0}", version));
                    // Visibility 0 is View.VISIBLE.
                    messageContainer.setVisibility(0);
                    updateButton.setText(Localizer.format("Cập nhật v{0}", "Update v{0}", version));
                    int color;
                    if (this.darkTheme) {
                        color = Color.parseColor("#FAF5F2");
                    } else {
                        color = -1;
                    }
                    // The same color tints both the button text and the icon below, so they stay
                    // matched in either theme.
                    updateButton.setTextColor(color);
                    IconName iconName = IconName.DOWNLOAD;
                    // Icon size is 14.5 dp converted to pixels and rounded, with 1 px as the
                    // floor; at density 2.0 it is 29 px.
                    int size = MathUtils.roundToInt(act.getResources().getDisplayMetrics().density * 14.5f);
                    if (size < 1) {
                        size = 1;
                    }
                    // Stroke width is 1.85 dp in pixels, kept at 1.0 or more; at density 0.5 it
                    // would be 0.925 and becomes 1.0.
                    float strokeWidth = MathUtils.coerceAtLeast(act.getResources().getDisplayMetrics().density * 1.85f, 1.0f);
                    iconView.setImageDrawable(new IconDrawable(iconName, color, size, strokeWidth));
                    GradientDrawable shape = new GradientDrawable();
                    // Shape 0 is GradientDrawable.RECTANGLE, here with 12 dp corners; at density
                    // 3.0 the radius is 36 px.
                    shape.setShape(0);
                    shape.setCornerRadius(act.getResources().getDisplayMetrics().density * 12.0f);
                    shape.setColor(this.darkTheme ? Color.parseColor("#22FFFFFF") : -15788246);
                    // A new drawable is built on every run, so each update replaces the
                    // container's background instead of changing a shared one.
                    updateContainer.setBackground(shape);
                }
            }
        }
    }
}

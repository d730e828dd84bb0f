/*
 * Handles clicks for an assistant overlay session. Kind 0 dismisses the session; any other kind
 * toggles attaching the session's screenshot. If a screenshot is already processed, the click
 * detaches it: it resets the shared attach state and restores the button background, label and
 * label color. Otherwise it marks the session as attaching and passes the bitmap, session and
 * theme flag to a background daemon thread. The dark flag is resolved on every click from the
 * stored theme mode.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

public final class AttachScreenClickListener implements View.OnClickListener {
	public final int kind;
	public final AssistantOverlaySession owner;

	public AttachScreenClickListener(AssistantOverlaySession owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		switch (kind) {
			case 0: {
				this.owner.dismiss();
				return;
			}
			default: {
				AssistantOverlaySession owner = this.owner;
				// A set hasScreenshot makes the click do nothing; it is set when an attach starts,
				// so further clicks during that attach are ignored.
				if (owner.hasScreenshot) {
					return;
				}
				Context context = owner.getContext();
				String themeMode = ChatStore.getAppThemeMode(context);
				boolean dark;
				// "dark" forces dark and "light" forces light; any other value follows the system
				// night bits of uiMode (mask 48 equal to 32).
				if (themeMode.equals("dark") || !themeMode.equals("light")
						&& (context.getResources().getConfiguration().uiMode & 48) == 32) {
					dark = true;
				} else {
					dark = false;
				}

				// A processed screenshot means the screen is already attached, so this click
				// removes it instead of attaching again.
				if (owner.screenshotProcessed) {
					owner.screenshotProcessed = false;
					AppState.resetAttachState();
					View attachButton = owner.attachButton;
					if (attachButton != null) {
						attachButton.setBackground(owner.createBackground(false));
					}

					TextView attachLabel = owner.attachLabel;
					if (attachLabel != null) {
						Context appContext = Localizer.appContext;
						attachLabel.setText(appContext != null
								? Localizer.localize(appContext, "Đính kèm màn hình hiện tại", "Attach current screen")
								: "Attach current screen");
						attachLabel.setTextColor(dark ? -460036 : -15788246);
					}
				} else {
					Bitmap screenshot = owner.screenshot;
					// Without a captured bitmap the click changes nothing.
					if (screenshot != null) {
						owner.hasScreenshot = true;
						TextView attachLabel = owner.attachLabel;
						if (attachLabel != null) {
							Context appContext = Localizer.appContext;
							attachLabel.setText(appContext != null
									? Localizer.localize(appContext, "Đang đính kèm màn hình...", "Attaching screen...")
									: "Attaching screen...");
						}

						Thread thread = new Thread(new MultiActionTask(screenshot, owner, dark, 3),
								"CysaRel-AssistScreen");
						// A daemon thread does not keep the JVM alive once other threads finish.
						thread.setDaemon(true);
						thread.start();
					}
				}
				return;
			}
		}
	}
}

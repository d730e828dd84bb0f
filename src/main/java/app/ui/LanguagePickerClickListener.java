/*
 * Opens a language list dialog over the given activity. On each click it reads the current app
 * language and builds one label per entry of Localizer.languages. It then shows an AlertDialog
 * whose item clicks go to a LanguageDialogListener. That listener gets the same language list, the
 * current code, the parent dialog, all five callbacks and the presenter. This listener only holds
 * those references and builds labels; choosing and applying a language happen in
 * LanguageDialogListener.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import collections.ListUtils3;
import functions.AcceptCallback;

public final class LanguagePickerClickListener implements View.OnClickListener {
	public final Activity activity;
	public final Dialog dialog;
	public final AcceptCallback onRefresh;
	public final AcceptCallback onDismissAction;
	public final AcceptCallback onSwitch;
	public final AcceptCallback onReset;
	public final AcceptCallback onApply;
	public final AssistCallback presenter;

	public LanguagePickerClickListener(Activity activity, Dialog dialog, AcceptCallback onRefresh,
			AcceptCallback onDismissAction, AcceptCallback onSwitch, AcceptCallback onReset, AcceptCallback onApply,
			AssistCallback presenter) {
		this.activity = activity;
		this.dialog = dialog;
		this.onRefresh = onRefresh;
		this.onDismissAction = onDismissAction;
		this.onSwitch = onSwitch;
		this.onReset = onReset;
		this.onApply = onApply;
		this.presenter = presenter;
	}

	@Override
	public final void onClick(View v) {
		Activity activity = this.activity;
		// The language is read on every click, so the check mark reflects any switch made since
		// this listener was created.
		String currentLanguage = ChatStore.getAppLanguage(activity);
		List languages = Localizer.languages;
		ArrayList labels = new ArrayList<>(ListUtils3.sizeOf(languages));
		for (LangSpec option : (List<LangSpec>) languages) {
			// The current language gets a check mark and two spaces, the others five spaces. Each
			// label reads "mark nativeName  (shortCode)".
			labels.add(new StringBuilder().append(option.code.equals(currentLanguage) ? "\u2713  " : "     ")
					.append(option.nativeName).append("  (").append(option.shortCode).append(')').toString());
		}
		// Items keep the order of languages, so the index the dialog reports points to the same
		// entry in the list given to LanguageDialogListener.
		String[] items = (String[]) labels.toArray(new String[0]);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(Localizer.localize(activity, "Ng\u00f4n ng\u1eef", "Language"));
		builder.setItems((CharSequence[]) items, new LanguageDialogListener(languages, currentLanguage, activity,
				dialog, onRefresh, onDismissAction, onSwitch, onReset, onApply, presenter)).show();
	}
}

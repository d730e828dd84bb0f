/*
 * Handles a pick in the language list dialog by applying the chosen language, showing a
 * confirmation toast, refreshing the activity and reopening the settings dialog. Choosing the
 * language already in use only dismisses the list. When a different one is chosen, the normalized
 * code is saved through ChatStore, recorded in AppState with a monotonic timestamp, pushed into
 * ChatStateStore and handed to a queued StatusUpdateTask. Afterwards the outer dialog is closed
 * and AccountPlanDialog.showSettings is called again with the same five callbacks and config this
 * listener was built with.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.media3.common.SharedHelpers;

import com.cysarel.standalone.DaniVoiceService;
import com.cysarel.standalone.MainActivity;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import TextUtils2.StringUtils;
import functions.AcceptCallback;
import runtime.Checks;

public final class LanguageDialogListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    /**
     * The five callbacks and config are not used here; they are only forwarded to showSettings so
     * the reopened settings dialog gets the same handlers as the one being closed.
     */
    public final AcceptCallback callbackE;
    public final AcceptCallback callbackF;
    public final AcceptCallback callbackG;
    public final AcceptCallback callbackH;
    public final AcceptCallback callbackI;
    public final AssistCallback config;
    public final String currentLocale;
    public final Dialog dialog;
    public final List specs;

    public LanguageDialogListener(final List list, final String currentLocale, final Activity activity, final Dialog dialog, final AcceptCallback callbackE, final AcceptCallback callbackF, final AcceptCallback callbackG, final AcceptCallback callbackH, final AcceptCallback callbackI, final AssistCallback config) {
        this.specs = list;
        this.currentLocale = currentLocale;
        this.activity = activity;
        this.dialog = dialog;
        this.callbackE = callbackE;
        this.callbackF = callbackF;
        this.callbackG = callbackG;
        this.callbackH = callbackH;
        this.callbackI = callbackI;
        this.config = config;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        Checks.checkNotNullParameter("$specs", this.specs);
        Checks.checkNotNullParameter("$activity", this.activity);
        dialogInterface.dismiss();
        // which indexes specs directly, so specs must list the languages in the order the dialog
        // shows them.
        final String code = ((LangSpec) this.specs.get(which)).code;
        if (code.equals(this.currentLocale)) {
            return;
        }
        DaniVoiceService.Companion.getClass();
        final AppState appState = AppState.instance;
        final Context applicationContext = this.activity.getApplicationContext();
        Checks.checkNotNullExpressionValue("getApplicationContext(...)", applicationContext);
        final Context appContext = applicationContext.getApplicationContext();
        final String trimmed = StringUtils.trim(code).toString();
        final Locale locale = Locale.ROOT;
        // Lowercasing with Locale.ROOT avoids the device locale's case rules; for example, " PT-BR
        // " is trimmed and becomes "pt-br".
        final String normalized = SharedHelpers.lowercase(locale, "ROOT", trimmed, locale, "toLowerCase(...)");
        // A blank code skips the save and state updates, but the toast, refresh and reopen below
        // still run.
        if (normalized.length() != 0) {
            final ChatStore chatStore = ChatStore.INSTANCE;
            Checks.checkNotNull(appContext);
            ChatStore.setAppLanguage(appContext, normalized);
            AppState.lastSwitchMs = SystemClock.elapsedRealtime();
            AppState.lastLanguage = normalized;
            ChatStateStore.updateState(new UiStateReducer(normalized, 11));
            AppState.enqueue(appContext, new StatusUpdateTask(0, appContext, normalized));
        }
        final StringBuilder builder = new StringBuilder("\u2713 ");
        // The toast looks up the raw code through resolveLanguage rather than the normalized one,
        // and falls back to English when no language matches.
        final String resolved = Localizer.resolveLanguage(code);
        final Iterator iterator = Localizer.languages.iterator();
        LangSpec match = null;
        while (iterator.hasNext()) {
            final Object candidate = iterator.next();
            if (((LangSpec) candidate).code.equals(resolved)) {
                match = (LangSpec) candidate;
                break;
            }
        }
        Toast.makeText(this.activity, builder.append(match != null ? match.nativeName : "English").toString(), Toast.LENGTH_SHORT).show();
        // Refreshing the visible UI is best-effort.
        try {
            final MainActivity mainActivity = this.activity instanceof MainActivity ? (MainActivity) this.activity : null;
            if (mainActivity != null) {
                mainActivity.refreshLocalizedUi();
            }
        } catch (Throwable t) {
        }
        // The outer settings dialog is closed before showSettings opens a new one.
        this.dialog.dismiss();
        AccountPlanDialog.Companion.showSettings(this.activity, this.callbackE, this.callbackF, this.callbackG, this.callbackH, this.callbackI, this.config);
    }
}

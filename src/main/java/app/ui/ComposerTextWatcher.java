/*
 * Forwards each completed edit to MainActivity.syncUnifiedCapsuleComposerState, so that state
 * follows the typed text. The two earlier change hooks do nothing.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.cysarel.standalone.MainActivity;

public final class ComposerTextWatcher implements TextWatcher {
    public final MainActivity activity;

    public ComposerTextWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        this.activity.syncUnifiedCapsuleComposerState();
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}
}

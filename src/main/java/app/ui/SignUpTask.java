/*
 * Reads the sign-up fields when the accept callback fires, checks them, and either shows an error
 * in the status view or starts account creation on a new thread. The fields, status view,
 * container and dismiss flag are handed on unchanged to AuthTask.
 */
package app.ui;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import functions.AcceptCallback;

import internal.AbstractTask;
import kotlin.Unit;

public final class SignUpTask extends AbstractTask implements AcceptCallback {
    public final EditText emailField;
    public final EditText passwordField;
    public final EditText confirmField;
    public final TextView statusView;
    public final Activity activity;
    public final LinearLayout container;
    public final boolean dismissOnDone;

    public SignUpTask(EditText editText, EditText editText2, EditText editText3, TextView textView, Activity activity, LinearLayout linearLayout, boolean z) {
        this.emailField = editText;
        this.passwordField = editText2;
        this.confirmField = editText3;
        this.statusView = textView;
        this.activity = activity;
        this.container = linearLayout;
        this.dismissOnDone = z;
    }

    @Override
    public final Object accept() {
        String emailText = null;
        Editable content = this.emailField.getText();
        if (content != null) {
            // Email and confirmation text are trimmed. The password is not, so leading or trailing
            // spaces count toward its length.
            String retorno = content.toString();
            if (retorno != null) {
                emailText = TextUtils2.StringUtils.trim(retorno).toString();
            }
        }
        // A null field text becomes an empty string, so the checks below never see null.
        if (emailText == null) {
            emailText = "";
        }
        String passwordText = null;
        Editable content2 = this.passwordField.getText();
        if (content2 != null) {
            passwordText = content2.toString();
        }
        if (passwordText == null) {
            passwordText = "";
        }
        String confirmText = null;
        Editable content3 = this.confirmField.getText();
        if (content3 != null) {
            String retorno = content3.toString();
            if (retorno != null) {
                confirmText = TextUtils2.StringUtils.trim(retorno).toString();
            }
        }
        if (confirmText == null) {
            confirmText = "";
        }
        // Requires a non-empty email and a password of at least 6 characters; for example "abc12"
        // (5) is rejected. The confirmation is not compared here but is passed on to AuthTask.
        if (emailText.length() == 0 || passwordText.length() < 6) {
            this.statusView.setText(Localizer.localize(this.activity, "Nhập email và mật khẩu tối thiểu 6 ký tự.", "Enter email and a password of at least 6 characters."));
            this.statusView.setVisibility(View.VISIBLE);
        } else {
            this.statusView.setText(Localizer.localize(this.activity, "Đang tạo tài khoản...", "Creating account..."));
            this.statusView.setVisibility(View.VISIBLE);
            // AuthTask runs on a new thread so the caller is not blocked, and the progress text
            // stays visible until that task updates the status view.
            new Thread(new AuthTask(this.activity, emailText, passwordText, confirmText, this.statusView, this.container, this.dismissOnDone)).start();
        }
        // Returns Unit.INSTANCE because the callback contract expects a Kotlin Unit result.
        return Unit.INSTANCE;
    }
}

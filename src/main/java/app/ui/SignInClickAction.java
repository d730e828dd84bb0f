/*
 * Sign-in button action. It reads the email and password fields and checks them locally. On
 * failure it shows a prompt in errorView; otherwise it shows a signing-in status and starts a new
 * thread with the entered values plus the activity, root and compact flag.
 */
package app.ui;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.source.g_2;

import functions.AcceptCallback;
import kotlin.Unit;
import runtime.LambdaBase;
import text.StringUtils;

public final class SignInClickAction extends LambdaBase implements AcceptCallback {

    public final EditText emailField;
    public final EditText passwordField;
    public final TextView errorView;
    public final Activity activity;
    public final LinearLayout root;
    public final boolean compact;

    public SignInClickAction(EditText editText, EditText editText2, TextView textView, Activity activity, LinearLayout linearLayout, boolean z) {

        this.emailField = editText;
        this.passwordField = editText2;
        this.errorView = textView;
        this.activity = activity;
        this.root = linearLayout;
        this.compact = z;
    }

    @Override // functions.AcceptCallback
    public final Object execute() {
        String email;
        String password = null;
        String rawEmail;
        Editable text = emailField.getText();
        // A missing Editable or text becomes an empty string. Only the email is trimmed; the
        // password is kept as typed.
        if (text != null && (rawEmail = text.toString()) != null) {
            email = StringUtils.trim(rawEmail).toString();
        } else {
            email = null;
        }
        if (email == null) {
            email = "";
        }
        Editable passwordObj = passwordField.getText();
        if (passwordObj != null) {
            password = passwordObj.toString();
        }
        if (password == null) {
            password = "";
        }
        // Input is rejected when the trimmed email is empty or the password has fewer than 4
        // characters, so "abc" fails and "abcd" passes.
        if (email.length() == 0 || password.length() < 4) {
            errorView.setText(Localizer.localize(this.activity, "Vui lòng nhập email và mật khẩu.", "Please enter email and password."));
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setText(Localizer.localize(this.activity, "Đang đăng nhập...", "Signing in..."));
            errorView.setVisibility(View.VISIBLE);
            // errorView, root and compact go to the thread's task along with the credentials.
            Thread thread = new Thread(new g_2(this.activity, email, password, errorView, this.root, this.compact, 3));
            thread.start();
        }
        return Unit.INSTANCE;
    }
}

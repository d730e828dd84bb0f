/*
 * Runs one of fifteen actions chosen by opCode. Codes 0 and 1 show short localized toasts about an
 * unreadable image or a missing QR code. The remaining codes call static MainActivity methods with
 * the stored activity.
 */
package app.ui;

import android.widget.Toast;

import com.cysarel.standalone.MainActivity;

public final /* synthetic */ class MainActivityTask implements Runnable {
    public final /* synthetic */ int opCode;
    public final /* synthetic */ MainActivity activity;

    public /* synthetic */ MainActivityTask(MainActivity activity, int opCode) {
        this.opCode = opCode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Each code selects exactly one action; 14 and any other unlisted value run the
        // quoted-reply handler.
        switch (this.opCode) {
            case 0: {
                // The two strings are Vietnamese and English, and Localizer.localize chooses between
                // them. Passing 0 as the duration is Toast.LENGTH_SHORT.
                Toast.makeText(this.activity, Localizer.localize(this.activity, "Không đọc được ảnh", "Unable to read image"), 0).show();
                break;
            }
            case 1: {
                // Same short toast as case 0, with the message for an image that holds no valid QR
                // code.
                Toast.makeText(this.activity, Localizer.localize(this.activity, "Không tìm thấy mã QR hợp lệ trong ảnh", "No valid QR code found in image"), 0).show();
                break;
            }
            // The opCode numbers are fixed by this switch, so any code that builds these tasks
            // with a number depends on this exact mapping.
            case 2: MainActivity.runClearStagedMedia(this.activity); break;
            case 3: MainActivity.runSmoothScrollMessagesToBottom(this.activity); break;
            case 4: MainActivity.runStageFileFromUri(this.activity); break;
            case 5: MainActivity.runRefreshConversations(this.activity); break;
            case 6: MainActivity.runAppendStagedPhotos(this.activity); break;
            case 7: MainActivity.runLoadHistory(this.activity); break;
            case 8: MainActivity.runResetComposer(this.activity); break;
            case 9: MainActivity.runShowPairingSheet(this.activity); break;
            case 10: MainActivity.runRefreshUi(this.activity); break;
            case 11: MainActivity.applyInlineComposerVisible(this.activity); break;
            case 12: MainActivity.runDeferredStartSetup(this.activity); break;
            case 13: MainActivity.triggerHeaderSessionWhisper2(this.activity); break;
            default: MainActivity.handleQuotedReplyBarClick(this.activity); break;
        }
    }
}

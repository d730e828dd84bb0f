/*
 * A Runnable that stages a picked Uri through MainActivity using the stored context, uri and
 * activity. Kind 0 calls stageVideoFromUri, and any other kind falls through to stageFileFromUri.
 */
package app.ui;

import android.content.Context;
import android.net.Uri;

import com.cysarel.standalone.MainActivity;

public final class UriLaunchRunnable implements Runnable {
    public final int kind;

    public UriLaunchRunnable(Context context, Uri uri, MainActivity activity, int kind) {
        this.kind = kind;
        this.context = context;
        this.uri = uri;
        this.activity = activity;
    }

    public final Context context;
    public final Uri uri;
    public final MainActivity activity;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Context context = this.context;
                Uri uri = this.uri;
                MainActivity activity = this.activity;
                MainActivity.stageVideoFromUri(context, uri, activity);
                return;
            }
        }
        // This is reached for every kind except 0.
        Context context = this.context;
        Uri uri = this.uri;
        MainActivity activity = this.activity;
        MainActivity.stageFileFromUri(context, uri, activity);
    }
}

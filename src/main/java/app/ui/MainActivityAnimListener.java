/*
 * Animator update listener that forwards each frame, with its host MainActivity, to one of five
 * static MainActivity handlers picked by an action code set at construction.
 */
package app.ui;

import android.animation.ValueAnimator;

import com.cysarel.standalone.MainActivity;

public final class MainActivityAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final int action;
    public final MainActivity host;

    public MainActivityAnimListener(MainActivity mainActivity, int action) {
        this.action = action;
        this.host = mainActivity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        // Codes 0 to 3 map to the quoted-reply bar, quoted reply, assistant bubble and message
        // fade handlers; any other code gets message slide.
        switch (this.action) {
            case 0:
                MainActivity.onQuotedReplyBarAnimate(this.host, animator);
                return;
            case 1:
                MainActivity.onQuotedReplyAnimationUpdate(this.host, animator);
                return;
            case 2:
                MainActivity.onAssistantBubbleAnimationUpdate(this.host, animator);
                return;
            case 3:
                MainActivity.onMessageFadeUpdate(this.host, animator);
                return;
            default:
                MainActivity.onMessageSlideUpdate(this.host, animator);
                return;
        }
    }
}

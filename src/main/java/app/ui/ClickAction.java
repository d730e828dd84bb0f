/*
 * Click handler for two option cards and for a row of topic tabs, selected by mode. Modes 0 and 1
 * switch the chat target mode to "dani" or "ide" only when it is not already that mode. They then
 * give haptic feedback and rebind the option cards through AccountPlanDialog with the three text
 * views. Mode 2, set only by the second constructor, stores the tapped topic id in the shared
 * holder and restyles the tab buttons. The Object fields are cast back by mode, so each
 * constructor must be paired with the branch that reads its types.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cysarel.standalone.DaniVoiceService;

import java.util.LinkedHashMap;

import runtime.BitmapHolder;
import runtime.Checks;

public final class ClickAction implements View.OnClickListener {
    public final int mode;
    public final Activity activity;
    /**
     * Holds the first TextView in modes 0 and 1 and the selected-topic BitmapHolder in mode 2;
     * secondary and tertiary likewise hold TextViews, or the topic id and the topic button map.
     */
    public final Object primary;
    public final boolean flag;
    public final Object secondary;
    public final Object tertiary;

    public ClickAction(Activity activity, TextView textView, boolean flag, TextView textView2, TextView textView3, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.primary = textView;
        this.flag = flag;
        this.secondary = textView2;
        this.tertiary = textView3;
    }

    public ClickAction(BitmapHolder bitmapHolder, String topicId, LinkedHashMap linkedHashMap, boolean flag, Activity activity) {
        this.mode = 2;
        this.primary = bitmapHolder;
        this.secondary = topicId;
        this.tertiary = linkedHashMap;
        this.flag = flag;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        boolean flag = this.flag;
        Activity activity = this.activity;
        Object tertiary = this.tertiary;
        Object secondary = this.secondary;
        Object primary = this.primary;
        switch (this.mode) {
            case 0:
                Checks.checkParam("$activity", activity);
                TextView textView = (TextView) primary;
                TextView textView2 = (TextView) secondary;
                TextView textView3 = (TextView) tertiary;
                ChatStore companion = ChatStore.INSTANCE;
                // Acts only when the target is currently "ide", so tapping the card that is
                // already selected does nothing.
                if (ChatStore.isIdeTargetMode(activity)) {
                    DaniVoiceService.Companion.getClass();
                    VoiceControl.setTargetMode(activity, "dani");
                    // Haptic failures are ignored so the mode switch and card rebinding still
                    // happen.
                    try {
                        view.performHapticFeedback(3);
                    } catch (Throwable unused) {
                    }
                    AccountPlanDialog.bindOptionCards(activity, textView, flag, textView2, textView3);
                    return;
                }
                return;
            case 1:
                Checks.checkParam("$activity", activity);
                TextView textView4 = (TextView) primary;
                TextView textView5 = (TextView) secondary;
                TextView textView6 = (TextView) tertiary;
                ChatStore companion3 = ChatStore.INSTANCE;
                // Mirror of mode 0: acts only when the target is not yet "ide".
                if (!ChatStore.isIdeTargetMode(activity)) {
                    DaniVoiceService.Companion.getClass();
                    VoiceControl.setTargetMode(activity, "ide");
                    try {
                        view.performHapticFeedback(3);
                    } catch (Throwable unused2) {
                    }
                    AccountPlanDialog.bindOptionCards(activity, textView4, flag, textView5, textView6);
                    return;
                }
                return;
            default:
                BitmapHolder bitmapHolder = (BitmapHolder) primary;
                Checks.checkParam("$selectedTopic", bitmapHolder);
                String topicId = (String) secondary;
                Checks.checkParam("$topicId", topicId);
                LinkedHashMap linkedHashMap = (LinkedHashMap) tertiary;
                Checks.checkParam("$topicButtons", linkedHashMap);
                Checks.checkParam("$activity", activity);
                try {
                    view.performHapticFeedback(3);
                } catch (Throwable unused3) {
                }
                // The holder is updated before updateTabStyles so the restyle sees the new
                // selection.
                bitmapHolder.value = topicId;
                AccountPlanDialog.updateTabStyles(linkedHashMap, bitmapHolder, flag, activity);
                return;
        }
    }
}

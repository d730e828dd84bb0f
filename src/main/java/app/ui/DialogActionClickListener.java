/*
 * One click listener class serves two dialogs, and the constructor decides which. The first
 * constructor builds mode 0, an agreement checkbox toggle. The second builds mode 1, an action on
 * one device entry. The generic fields hold different types in each mode, and onClick casts them
 * back by mode. So a field's meaning depends on which constructor made the object, and a
 * mismatched cast would throw ClassCastException.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.source.g_2;

import java.io.Serializable;

import runtime.BooleanRef;

import runtime.Checks;

public final class DialogActionClickListener implements View.OnClickListener {
    /**
     * A BooleanRef in mode 0 and the id string in mode 1; Serializable is the common type both
     * fit.
     */
    public final Serializable payload;
    public final ViewGroup container;
    /**
     * The check icon in mode 0 and the device id string in mode 1.
     */
    public final Object first;
    /**
     * The agree button in mode 0 and the device name string in mode 1.
     */
    public final Object second;
    public final Activity activity;
    public final boolean flag;
    public final int mode;

    public DialogActionClickListener(Activity activity, FrameLayout checkBoxFrame, ImageView checkIcon, TextView btnAgree, BooleanRef agreedChecked, boolean flag) {
        this.mode = 0;
        this.payload = agreedChecked;
        this.container = checkBoxFrame;
        this.first = checkIcon;
        this.second = btnAgree;
        this.activity = activity;
        this.flag = flag;
    }

    public DialogActionClickListener(Activity activity, LinearLayout devicesListContainer, String id, String devId, String devName, boolean flag) {
        this.mode = 1;
        this.activity = activity;
        this.payload = id;
        this.container = devicesListContainer;
        this.flag = flag;
        this.first = devId;
        this.second = devName;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                BooleanRef agreedChecked = (BooleanRef) this.payload;
                Checks.checkNotNullParameter("$agreedChecked", agreedChecked);
                FrameLayout checkBoxFrame = (FrameLayout) this.container;
                Checks.checkNotNullParameter("$checkBoxFrame", checkBoxFrame);
                ImageView checkIcon = (ImageView) this.first;
                Checks.checkNotNullParameter("$checkIcon", checkIcon);
                TextView btnAgree = (TextView) this.second;
                Checks.checkNotNullParameter("$btnAgree", btnAgree);
                Activity activity = this.activity;
                Checks.checkNotNullParameter("$activity", activity);
                // Any failure of the haptic call is swallowed so the toggle below still happens.
                try {
                    v.performHapticFeedback(3);
                } catch (Throwable ignored) {
                }
                // The flip comes before updateToggleState so the redraw reads the new value; each
                // click alternates between true and false.
                agreedChecked.value = !agreedChecked.value;
                AccountPlanDialog.updateToggleState(activity, checkBoxFrame, checkIcon, btnAgree, agreedChecked, this.flag);
                break;
            default:
                Activity activity2 = this.activity;
                Checks.checkNotNullParameter("$activity", activity2);
                String id = (String) this.payload;
                Checks.checkNotNullParameter("$id", id);
                LinearLayout devicesListContainer = (LinearLayout) this.container;
                Checks.checkNotNullParameter("$devicesListContainer", devicesListContainer);
                String devId = (String) this.first;
                Checks.checkNotNullParameter("$devId", devId);
                String devName = (String) this.second;
                Checks.checkNotNullParameter("$devName", devName);
                // The device work runs on a new thread so the click returns at once; the thread
                // receives the activity, container, id, device id, device name and flag.
                new Thread(new g_2(activity2, devicesListContainer, id, devId, devName, this.flag)).start();
                break;
        }
    }
}

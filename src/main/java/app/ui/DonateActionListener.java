/*
 * Click handler shared by several donation and feedback controls; the integer mode fixed at
 * construction chooses the action. Mode 0 copies the bank account number to the clipboard and
 * confirms with a toast. Mode 1 opens the donation web page. Mode 2 builds and shows a
 * bottom-sheet feedback form. Any other mode copies the contact email and then tries to open a
 * mail composer. Texts come from Localizer and fall back to the English string when its
 * application context is not set.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.SharedHelpers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import collections.ListUtils2;
import core.BitmapTarget;
import runtime.BitmapHolder;
import runtime.BooleanRef;
import runtime.Checks;
import common.ThemeColors;

/**
 * Both fields are final, so an instance runs the same action against the same activity on every
 * click.
 */
public final class DonateActionListener implements View.OnClickListener {
    public final int mode;
    public final Activity activity;

    public DonateActionListener(Activity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        final Activity activity = this.activity;
        switch (this.mode) {
            case 0:
                Checks.checkNotNullParameter("$activity", activity);
                // A failing haptic call is swallowed so the copy and the toast below still happen.
                try {
                    view.performHapticFeedback(3);
                } catch (Throwable unused) {
                }
                // getSystemService can return null or an object of another type; the instanceof
                // test turns both into null, and then the copy is skipped but the toast still
                // shows.
                Object systemService = activity.getSystemService("clipboard");
                ClipboardManager clipboardManager = systemService instanceof ClipboardManager ? (ClipboardManager) systemService : null;
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("Techcombank", "0123456789"));
                }
                // Localizer.format fills the {0} slot with the copied number in the active
                // language; duration 0 means a short toast.
                Toast.makeText(activity, Localizer.format("Đã sao chép số tài khoản: {0}", "Copied account number: {0}", "0123456789"), 0).show();
                return;
            case 1:
                Checks.checkNotNullParameter("$activity", activity);
                // Any failure to start the view intent, for example when no installed app can open
                // the link, falls through to an error toast instead of escaping the click handler.
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://app.example/#donate")));
                    return;
                } catch (Throwable unused2) {
                    // appContext may be null before localization is set up; in that case the
                    // English text is used directly.
                    Context localeContext = Localizer.appContext;
                    Toast.makeText(activity, localeContext != null ? Localizer.localize(localeContext, "Không thể mở trình duyệt", "Could not open browser") : "Could not open browser", 0).show();
                    return;
                }
            case 2:
                Checks.checkNotNullParameter("$activity", activity);
                // A finishing activity gets no dialog, because a window attached to it could not
                // be shown.
                if (activity.isFinishing()) {
                    return;
                }
                // The theme flag is read once and then drives every colour choice below and the
                // window dim amount.
                boolean dark = ThemeColors.isDark(activity);
                final Dialog dialog = new Dialog(activity);
                // Feature 1 removes the default title bar, since the sheet draws its own header.
                dialog.requestWindowFeature(1);
                // Tapping outside the sheet dismisses it.
                dialog.setCanceledOnTouchOutside(true);
                // The rounded panel is the root of the sheet: it receives the header now and the
                // scrollable body near the end.
                LinearLayout top_rounded_panel = AccountPlanDialog.buildTopRoundedPanel(activity, 0.0f, 0.0f);
                LinearLayout header = SharedHelpers.newLinearLayout(activity, 1);
                // The 18 dp side padding is shared with the body, so the title lines up with the
                // form fields.
                header.setPadding(AccountPlanDialog.dpToPixels(activity, 18.0f), 0, AccountPlanDialog.dpToPixels(activity, 18.0f), AccountPlanDialog.dpToPixels(activity, 10.0f));
                AccountPlanDialog.addDragHandle(activity, header, 12.0f);
                // In the title row the title takes the remaining width (weight 1) and the close
                // button takes a fixed 34 dp square.
                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(0);
                linearLayout.setGravity(16);
                TextView textView = new TextView(activity);
                Context context = Localizer.appContext;
                textView.setText(context != null ? Localizer.localize(context, "Gửi góp ý", "Send Feedback") : "Send Feedback");
                textView.setTextSize(17.0f);
                textView.setTypeface(textView.getTypeface(), 1);
                textView.setTextColor(ThemeColors.titleColor(dark));
                textView.setSingleLine(true);
                linearLayout.addView(textView, new LinearLayout.LayoutParams(0, -2, 1.0f));
                linearLayout.addView(AccountPlanDialog.createCloseButton(activity, dialog), new LinearLayout.LayoutParams(AccountPlanDialog.dpToPixels(activity, 34.0f), AccountPlanDialog.dpToPixels(activity, 34.0f)));
                header.addView(linearLayout);
                top_rounded_panel.addView(header);
                // This body column holds the form. It later goes inside a height-capped scroll
                // view, so the form scrolls when it is taller than the cap.
                LinearLayout linearLayout2 = new LinearLayout(activity);
                linearLayout2.setOrientation(1);
                linearLayout2.setPadding(AccountPlanDialog.dpToPixels(activity, 18.0f), AccountPlanDialog.dpToPixels(activity, 2.0f), AccountPlanDialog.dpToPixels(activity, 18.0f), AccountPlanDialog.dpToPixels(activity, 20.0f));
                TextView textView2 = new TextView(activity);
                Context context2 = Localizer.appContext;
                textView2.setText(context2 != null ? Localizer.localize(context2, "Góp ý của bạn giúp định hình các bản cập nhật sắp tới của Hey Dani.", "Your feedback helps shape upcoming releases of Hey Dani.") : "Your feedback helps shape upcoming releases of Hey Dani.");
                textView2.setTextSize(12.2f);
                textView2.setTextColor(ThemeColors.subtitleColor(dark));
                textView2.setPadding(0, 0, 0, AccountPlanDialog.dpToPixels(activity, 12.0f));
                linearLayout2.addView(textView2);
                TextView textView3 = new TextView(activity);
                Context context3 = Localizer.appContext;
                textView3.setText(context3 != null ? Localizer.localize(context3, "Chủ đề", "Topic") : "Topic");
                textView3.setTextSize(11.4f);
                textView3.setTextColor(ThemeColors.labelColor(dark));
                textView3.setPadding(0, 0, 0, AccountPlanDialog.dpToPixels(activity, 6.0f));
                linearLayout2.addView(textView3);
                // Mutable holder for the selected topic key, starting at feature. The chip click
                // listeners and the Send listener all receive this same object.
                BitmapHolder votePayload = new BitmapHolder(0);
                votePayload.value = "feature";
                // Maps each topic key to its chip view in insertion order. It is filled while the
                // grid is built and is later used to wire listeners and to restyle the chips.
                LinkedHashMap linkedHashMap = new LinkedHashMap();
                Context context4 = Localizer.appContext;
                String featureLabel = context4 != null ? Localizer.localize(context4, "Góp ý tính năng", "Feature suggestion") : "Feature suggestion";
                BitmapTarget bitmapTarget = new BitmapTarget("feature", featureLabel);
                Context context5 = Localizer.appContext;
                String bugLabel = context5 != null ? Localizer.localize(context5, "Báo lỗi", "Bug report") : "Bug report";
                BitmapTarget bitmapTarget2 = new BitmapTarget("bug", bugLabel);
                Context context6 = Localizer.appContext;
                String uiLabel = context6 != null ? Localizer.localize(context6, "Giao diện & trải nghiệm", "UI & experience") : "UI & experience";
                BitmapTarget bitmapTarget3 = new BitmapTarget("ui", uiLabel);
                Context context7 = Localizer.appContext;
                String otherLabel = context7 != null ? Localizer.localize(context7, "Khác", "Other") : "Other";
                // There are exactly four topics, ordered to match the grid indexing below; with
                // fewer, topics.get would fail.
                List topics = ListUtils2.listOf(new BitmapTarget[]{bitmapTarget, bitmapTarget2, bitmapTarget3, new BitmapTarget("other", otherLabel)});
                // Topic chips laid out as a 2x2 grid
                LinearLayout topicGrid = SharedHelpers.newLinearLayout(activity, 1);
                // Row i3 and column i5 map to list position i3*2+i5, so row 0 holds feature and
                // bug and row 1 holds ui and other.
                int i3 = 0;
                while (i3 < 2) {
                    LinearLayout topicRow = SharedHelpers.newLinearLayout(activity, 0);
                    for (int i5 = 0; i5 < 2; i5++) {
                        BitmapTarget bitmapTarget4 = (BitmapTarget) topics.get((i3 * 2) + i5);
                        String key = (String) bitmapTarget4.first;
                        String label = (String) bitmapTarget4.second;
                        TextView textView4 = new TextView(activity);
                        textView4.setText(label);
                        textView4.setTextSize(11.8f);
                        textView4.setTypeface(Typeface.create("sans-serif-medium", 0));
                        textView4.setGravity(17);
                        // Labels stay on one line and are cut with an ellipsis, so long
                        // translations cannot make one chip taller than the others.
                        textView4.setMaxLines(1);
                        textView4.setEllipsize(TextUtils.TruncateAt.END);
                        textView4.setPadding(AccountPlanDialog.dpToPixels(activity, 8.0f), AccountPlanDialog.dpToPixels(activity, 8.5f), AccountPlanDialog.dpToPixels(activity, 8.0f), AccountPlanDialog.dpToPixels(activity, 8.5f));
                        textView4.setClickable(true);
                        textView4.setFocusable(true);
                        InterpolatorUtils.attachPressScale(textView4, 0.96f);
                        // A duplicate key would replace the earlier chip in the map and leave that
                        // chip without a click listener.
                        linkedHashMap.put(key, textView4);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                        // Only the first column gets an end margin, which gives a 6 dp gap between
                        // the two chips of a row.
                        if (i5 == 0) {
                            layoutParams.setMarginEnd(AccountPlanDialog.dpToPixels(activity, 6.0f));
                        }
                        topicRow.addView(textView4, layoutParams);
                    }
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
                    // This leaves 6 dp between the two rows and 10 dp below the grid before the
                    // next field.
                    layoutParams2.bottomMargin = AccountPlanDialog.dpToPixels(activity, i3 == 0 ? 6.0f : 10.0f);
                    topicGrid.addView(topicRow, layoutParams2);
                    i3++;
                }
                linearLayout2.addView(topicGrid);
                // Listeners are attached only after the map is complete, because each ClickAction
                // is handed the whole map together with the shared selection holder.
                for (Map.Entry entry : (java.util.Set<Map.Entry>) linkedHashMap.entrySet()) {
                    ((TextView) entry.getValue()).setOnClickListener(new ClickAction(votePayload, (String) entry.getKey(), linkedHashMap, dark, activity));
                }
                // Styles the chips once against the initial selection, before any tap.
                AccountPlanDialog.updateTabStyles(linkedHashMap, votePayload, dark, activity);
                // Optional contact field: a single line with e-mail input type (33), and its
                // keyboard action moves to the next field (IME option 5).
                EditText editText = new EditText(activity);
                Context context8 = Localizer.appContext;
                editText.setHint(context8 != null ? Localizer.localize(context8, "Tên hoặc Email (không bắt buộc – để Dani gửi thư cảm ơn)", "Name or Email (optional – so Dani can send a thank-you email)") : "Name or Email (optional – so Dani can send a thank-you email)");
                editText.setTextColor(dark ? -460036 : -15788246);
                editText.setHintTextColor(-10193781);
                editText.setTextSize(13.2f);
                editText.setSingleLine(true);
                editText.setInputType(33);
                editText.setImeOptions(5);
                editText.setPadding(AccountPlanDialog.dpToPixels(activity, 12.0f), AccountPlanDialog.dpToPixels(activity, 9.5f), AccountPlanDialog.dpToPixels(activity, 12.0f), AccountPlanDialog.dpToPixels(activity, 9.5f));
                // Rounded background with an 11 dp corner radius and a thin border; the message
                // field below repeats the same recipe.
                GradientDrawable gradientDrawable = new GradientDrawable();
                SharedHelpers.setShapeAndCornerRadius(gradientDrawable, 0, activity, 11.0f);
                gradientDrawable.setColor(dark ? Color.parseColor("#130E11") : -920071);
                int dpToPixels = AccountPlanDialog.dpToPixels(activity, 1.0f);
                // Keeps the border at least one pixel wide when the 1 dp conversion comes out
                // below 1 on a low-density screen.
                if (dpToPixels < 1) {
                    dpToPixels = 1;
                }
                gradientDrawable.setStroke(dpToPixels, dark ? 641252856 : -1906448);
                editText.setBackground(gradientDrawable);
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -2);
                layoutParams3.bottomMargin = AccountPlanDialog.dpToPixels(activity, 9.0f);
                linearLayout2.addView(editText, layoutParams3);
                // Message field: multi-line text with sentence capitalisation (input type 147457),
                // anchored top-start, growing from 4 to 7 visible lines.
                EditText editText2 = new EditText(activity);
                Context context9 = Localizer.appContext;
                editText2.setHint(context9 != null ? Localizer.localize(context9, "Nhập nội dung góp ý, lỗi gặp phải hoặc tính năng mong muốn...", "Enter your feedback, bug report, or feature request...") : "Enter your feedback, bug report, or feature request...");
                editText2.setTextColor(dark ? -460036 : -15788246);
                editText2.setHintTextColor(-10193781);
                editText2.setTextSize(13.4f);
                editText2.setGravity(8388659);
                editText2.setMinLines(4);
                editText2.setMaxLines(7);
                editText2.setInputType(147457);
                editText2.setPadding(AccountPlanDialog.dpToPixels(activity, 12.0f), AccountPlanDialog.dpToPixels(activity, 10.0f), AccountPlanDialog.dpToPixels(activity, 12.0f), AccountPlanDialog.dpToPixels(activity, 10.0f));
                GradientDrawable gradientDrawable2 = new GradientDrawable();
                SharedHelpers.setShapeAndCornerRadius(gradientDrawable2, 0, activity, 11.0f);
                gradientDrawable2.setColor(dark ? Color.parseColor("#130E11") : -920071);
                int dpToPixels2 = AccountPlanDialog.dpToPixels(activity, 1.0f);
                if (dpToPixels2 < 1) {
                    dpToPixels2 = 1;
                }
                gradientDrawable2.setStroke(dpToPixels2, dark ? 641252856 : -1906448);
                editText2.setBackground(gradientDrawable2);
                LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-1, -2);
                layoutParams4.bottomMargin = AccountPlanDialog.dpToPixels(activity, 12.0f);
                linearLayout2.addView(editText2, layoutParams4);
                // Button row: Cancel and Send split the width by weights 1 and 1.5, so Send gets
                // 60% of the space left after the 8 dp margin.
                LinearLayout linearLayout3 = new LinearLayout(activity);
                linearLayout3.setOrientation(0);
                linearLayout3.setGravity(16);
                TextView textView5 = new TextView(activity);
                Context context10 = Localizer.appContext;
                textView5.setText(context10 != null ? Localizer.localize(context10, "Hủy", "Cancel") : "Cancel");
                textView5.setTextSize(13.2f);
                textView5.setGravity(17);
                textView5.setTypeface(Typeface.create("sans-serif-medium", 0));
                textView5.setTextColor(dark ? -460036 : -15788246);
                GradientDrawable cancelBackground = SharedHelpers.padAndNewDrawable(textView5, AccountPlanDialog.dpToPixels(activity, 14.0f), AccountPlanDialog.dpToPixels(activity, 10.5f), AccountPlanDialog.dpToPixels(activity, 14.0f), AccountPlanDialog.dpToPixels(activity, 10.5f));
                SharedHelpers.setShapeAndCornerRadius(cancelBackground, 0, activity, 11.0f);
                cancelBackground.setColor(dark ? Color.parseColor("#1B171D") : -920071);
                // Only the light theme gives Cancel a border; in dark mode its fill alone sets it
                // apart.
                if (!dark) {
                    int dpToPixels3 = AccountPlanDialog.dpToPixels(activity, 1.0f);
                    cancelBackground.setStroke(dpToPixels3 >= 1 ? dpToPixels3 : 1, -1906448);
                }
                textView5.setBackground(cancelBackground);
                textView5.setClickable(true);
                textView5.setFocusable(true);
                textView5.setOnClickListener(new DialogActionClickListener2(dialog, 5));
                TextView textView6 = new TextView(activity);
                Context context11 = Localizer.appContext;
                textView6.setText(context11 != null ? Localizer.localize(context11, "Gửi", "Send") : "Send");
                textView6.setTextSize(13.2f);
                textView6.setGravity(17);
                textView6.setTypeface(Typeface.create("sans-serif-medium", 0));
                textView6.setTextColor(dark ? -16316403 : -1);
                GradientDrawable sendBackground = SharedHelpers.padAndNewDrawable(textView6, AccountPlanDialog.dpToPixels(activity, 14.0f), AccountPlanDialog.dpToPixels(activity, 10.5f), AccountPlanDialog.dpToPixels(activity, 14.0f), AccountPlanDialog.dpToPixels(activity, 10.5f));
                SharedHelpers.setShapeAndCornerRadius(sendBackground, 0, activity, 11.0f);
                sendBackground.setColor(dark ? -13058568 : -15788246);
                textView6.setBackground(sendBackground);
                textView6.setClickable(true);
                textView6.setFocusable(true);
                InterpolatorUtils.attachPressScale(textView5, 0.96f);
                InterpolatorUtils.attachPressScale(textView6, 0.96f);
                LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(0, -2, 1.0f);
                layoutParams5.setMarginEnd(AccountPlanDialog.dpToPixels(activity, 8.0f));
                linearLayout3.addView(textView5, layoutParams5);
                linearLayout3.addView(textView6, new LinearLayout.LayoutParams(0, -2, 1.5f));
                linearLayout2.addView(linearLayout3);
                linearLayout2.addView(AccountPlanDialog.createContactText(activity, dark), new LinearLayout.LayoutParams(-1, -2));
                // A fresh BooleanRef is made for each opened sheet, so whatever the Send listener
                // keeps in it never carries over to the next sheet.
                BooleanRef booleanRef = new BooleanRef(0);
                // Send gets its listener only now, once both input fields, the topic holder and
                // the dialog exist, because the listener is given all of them.
                textView6.setOnClickListener(new ActionClickListener5(booleanRef, editText2, activity, editText, textView6, votePayload, dialog));
                // The dim amount is 0.62 in the dark theme and 0.36 in the light one; the sliding
                // layout and the window both use this value.
                float f = dark ? 0.62f : 0.36f;
                // This is measured while the panel holds only the header. The second value caps
                // the scroll view's height and the first is passed to the sliding layout.
                BitmapTarget measureContentSize = AccountPlanDialog.measureContentSize(activity, top_rounded_panel);
                int intValue = ((Number) measureContentSize.first).intValue();
                int intValue2 = ((Number) measureContentSize.second).intValue();
                MaxHeightScrollView maxHeightScrollView = new MaxHeightScrollView(activity, intValue2);
                maxHeightScrollView.addView(linearLayout2);
                top_rounded_panel.addView(maxHeightScrollView);
                dialog.setContentView(new SlidingSheetLayout(activity, dialog, top_rounded_panel, maxHeightScrollView, f, intValue));
                Window window = dialog.getWindow();
                // getWindow can return null; the sheet then shows with default window settings.
                if (window != null) {
                    // A transparent window background lets only the rounded panel show. The window
                    // spans the full width at content height, sits at the bottom (gravity 80),
                    // resizes for the soft keyboard (mode 16) and dims what is behind it.
                    window.setBackgroundDrawable(new ColorDrawable(0));
                    window.setLayout(-1, -2);
                    window.setGravity(80);
                    window.setSoftInputMode(16);
                    window.setDimAmount(f);
                }
                // The slide-in animation starts after show, over a 44 dp distance converted to
                // pixels.
                dialog.show();
                AccountPlanDialog.animateSlideIn(top_rounded_panel, AccountPlanDialog.dpToPxFloat(activity, 44.0f));
                return;
            // Copies the contact email, confirms it with a toast, then tries a mailto SENDTO
            // intent. Because the copy comes first, the address is on the clipboard even when no
            // app takes the intent, and that failure is silently ignored.
            default:
                Checks.checkNotNullParameter("$activity", activity);
                try {
                    view.performHapticFeedback(3);
                } catch (Throwable unused3) {
                }
                Object systemService2 = activity.getSystemService("clipboard");
                ClipboardManager clipboardManager2 = systemService2 instanceof ClipboardManager ? (ClipboardManager) systemService2 : null;
                if (clipboardManager2 != null) {
                    clipboardManager2.setPrimaryClip(ClipData.newPlainText("Partnerships & Direct Inquiries", "contact@mail.example"));
                }
                Toast.makeText(activity, Localizer.format("Đã sao chép email: {0}", "Copied email: {0}", "contact@mail.example"), 0).show();
                try {
                    activity.startActivity(new Intent("android.intent.action.SENDTO", Uri.parse("mailto:" + "contact@mail.example")));
                    return;
                } catch (Throwable unused4) {
                    return;
                }
        }
    }
}

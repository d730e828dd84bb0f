/*
 * A single click listener class serves two screens, chosen by kind. Kinds 0 and 1 switch a donate
 * dialog to its VietQR or PayPal tab. Any other kind, and always the first constructor's kind 2,
 * selects a markup tool in the crop editor. The untyped fields primary, secondary and extra are
 * shared slots whose contents depend on the constructor, and each branch casts them back. The tab
 * branches store the choice and refresh through AccountPlanDialog.updatePaymentMethod. The tool
 * branch updates the active tool, resets the crop overlay and rebinds the tool items.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysarel.standalone.MainActivity;

import java.util.ArrayList;
import runtime.BitmapHolder;
import runtime.Checks;

public final class DonateTabClickListener implements View.OnClickListener {
    /**
     * 0 selects VietQR and 1 selects PayPal. Any other value runs the tool branch, which casts the
     * slots to ToolSpec, BitmapHolder and ArrayList.
     */
    public final int kind;

    /**
     * Tool mode puts the ToolSpec in primary, the crop canvas holder in secondary and the tool
     * item list in extra.
     */
    public DonateTabClickListener(BitmapHolder activeTool, ToolSpec spec, BitmapHolder cropCanvas, ArrayList toolItems, boolean isDark, MainActivity activity, LinearLayout parent) {
        this.kind = 2;
        this.activeRef = activeTool;
        this.primary = spec;
        this.secondary = cropCanvas;
        this.extra = toolItems;
        this.isDark = isDark;
        this.activity = activity;
        this.container = parent;
    }

    /**
     * Tab mode puts the two tab buttons in primary and secondary, the VietQR panel in container
     * and the PayPal panel in extra.
     */
    public DonateTabClickListener(BitmapHolder activeDonateTab, boolean isDark, TextView btnTabQr, TextView btnTabPaypal, LinearLayout vietQrPanel, LinearLayout paypalPanel, Activity activity, int kind) {
        this.kind = kind;
        this.activeRef = activeDonateTab;
        this.isDark = isDark;
        this.primary = btnTabQr;
        this.secondary = btnTabPaypal;
        this.container = vietQrPanel;
        this.extra = paypalPanel;
        this.activity = activity;
    }

    public final BitmapHolder activeRef;
    public final Object primary;
    public final Object secondary;
    public final Object extra;
    public final boolean isDark;
    public final Activity activity;
    public final LinearLayout container;

    @Override
    public final void onClick(android.view.View view) {
        switch (this.kind) {
            case 0: {
                BitmapHolder activeDonateTab = this.activeRef;
                Checks.checkNotNullParameter("$activeDonateTab", activeDonateTab);
                TextView btnTabQr = (TextView) this.primary;
                Checks.checkNotNullParameter("$btnTabQr", btnTabQr);
                TextView btnTabPaypal = (TextView) this.secondary;
                Checks.checkNotNullParameter("$btnTabPaypal", btnTabPaypal);
                LinearLayout vietQrPanel = this.container;
                Checks.checkNotNullParameter("$vietQrPanel", vietQrPanel);
                LinearLayout paypalPanel = (LinearLayout) this.extra;
                Checks.checkNotNullParameter("$paypalPanel", paypalPanel);
                Activity activity = this.activity;
                Checks.checkNotNullParameter("$activity", activity);
                // The selection is written into the holder before the refresh call, which receives
                // that same holder along with both buttons and panels.
                activeDonateTab.value = "vietqr";
                AccountPlanDialog.updatePaymentMethod(activeDonateTab, isDark, btnTabQr, btnTabPaypal, vietQrPanel, paypalPanel, activity);
                return;
            }
            case 1: {
                BitmapHolder activeDonateTab = this.activeRef;
                Checks.checkNotNullParameter("$activeDonateTab", activeDonateTab);
                TextView btnTabQr = (TextView) this.primary;
                Checks.checkNotNullParameter("$btnTabQr", btnTabQr);
                TextView btnTabPaypal = (TextView) this.secondary;
                Checks.checkNotNullParameter("$btnTabPaypal", btnTabPaypal);
                LinearLayout vietQrPanel = this.container;
                Checks.checkNotNullParameter("$vietQrPanel", vietQrPanel);
                LinearLayout paypalPanel = (LinearLayout) this.extra;
                Checks.checkNotNullParameter("$paypalPanel", paypalPanel);
                Activity activity = this.activity;
                Checks.checkNotNullParameter("$activity", activity);
                activeDonateTab.value = "paypal";
                AccountPlanDialog.updatePaymentMethod(activeDonateTab, isDark, btnTabQr, btnTabPaypal, vietQrPanel, paypalPanel, activity);
                return;
            }
            default: {
                boolean isDark = this.isDark;
                BitmapHolder activeTool = this.activeRef;
                Object oTool = this.primary;
                Object oCanvas = this.secondary;
                Object oPanel = this.extra;
                Object oCtx = this.activity;
                Object oParent = this.container;
                ToolSpec spec = (ToolSpec) oTool;
                BitmapHolder cropCanvasHolder = (BitmapHolder) oCanvas;
                ArrayList panel = (ArrayList) oPanel;
                MainActivity ctx = (MainActivity) oCtx;
                LinearLayout parent = (LinearLayout) oParent;
                Object currentTool = activeTool.value;
                MarkupTool nextTool = spec.tool;
                // Clicking the tool that is already active does nothing: there is no haptic
                // feedback, no overlay reset and no rebind.
                if (currentTool == nextTool) return;
                
                try {
                    // A failure of haptic feedback is swallowed so that the tool switch still goes
                    // ahead.
                    view.performHapticFeedback(3);
                } catch (Throwable ignored) {}
                
                activeTool.value = nextTool;
                CropOverlayView cropView = (CropOverlayView) cropCanvasHolder.value;
                // The active tool has already been changed at this point, so an empty cropCanvas
                // holder throws after activeTool was updated.
                if (cropView == null) {
                    Checks.throwUninitializedPropertyAccessException("cropCanvas");
                    throw null;
                }
                // The overlay is reset only on a real mode change: the drag handle, the touch flag
                // and the in-progress points are cleared and it redraws, so the old tool's partial
                // input is dropped.
                if (cropView.mode != nextTool) {
                    cropView.mode = nextTool;
                    cropView.dragHandle = CropMode.NONE;
                    cropView.touching = false;
                    cropView.currentPoints.clear();
                    cropView.invalidate();
                }
                // The tool item views are rebuilt against the updated activeTool holder.
                CanvasToolUtils.bindToolItems(panel, activeTool, isDark, ctx, parent);
                return;
            }
        }
    }
}

package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import functions.AcceptCallback;
import math.MathUtils;
import runtime.BitmapHolder;
import runtime.BooleanRef;
import runtime.ObjectRef;

/**
 * Small builders shared by the drawer and the sheets: icon drawables and icon buttons, and the
 * styling and saving of the AI brain source picker.
 */
public final class ClientEvents {

    private ClientEvents() {
    }

    /** An IconDrawable of sizeDp with a strokeDp stroke; both are at least 1 px. */
    public static IconDrawable iconDrawable(Context context, IconName icon, int color, float sizeDp, float strokeDp) {
        float density = context.getResources().getDisplayMetrics().density;
        int size = MathUtils.round(sizeDp * density);
        return new IconDrawable(icon, color, size < 1 ? 1 : size, MathUtils.atLeast(strokeDp * density, 1.0f));
    }

    /**
     * A clickable, focusable square button showing the icon with its word underneath. The caller
     * sets the content description, the listener and the layout size.
     */
    public static ImageView iconButton(Context context, IconName icon, int color, float iconDp, float widthDp, float heightDp) {
        return strokedIconButton(context, icon, color, iconDp, widthDp, heightDp, 1.8f);
    }

    /** The same as iconButton with an explicit stroke. */
    public static ImageView strokedIconButton(Context context, IconName icon, int color, float iconDp, float widthDp, float heightDp, float strokeDp) {
        WordIconView button = new WordIconView(context, buttonWord(icon), color);
        button.setImageDrawable(iconDrawable(context, icon, color, iconDp, strokeDp));
        float density = context.getResources().getDisplayMetrics().density;
        button.setMinimumWidth(MathUtils.round(widthDp * density));
        button.setMinimumHeight(MathUtils.round(heightDp * density));
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    /**
     * An ImageView that writes a word under its drawable, so a button whose icon is only a plain
     * shape still says what it does. The word takes the colour of the current IconDrawable and
     * shrinks to fit the width.
     */
    public static final class WordIconView extends ImageView {
        /** Set again where the button's icon changes (the composer's send/close). */
        public String word;
        public final Paint wordPaint;
        public final float wordSizePx;
        public final int fallbackColor;

        public WordIconView(Context context, String word, int color) {
            super(context);
            this.word = word;
            this.fallbackColor = color;
            float density = context.getResources().getDisplayMetrics().density;
            float scaled = context.getResources().getDisplayMetrics().scaledDensity;
            this.wordSizePx = 8.0f * scaled;
            this.wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.wordPaint.setTextAlign(Paint.Align.CENTER);
            this.wordPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            setScaleType(ImageView.ScaleType.CENTER);
            // The drawable is centred in the space above the word.
            setPadding(0, 0, 0, MathUtils.round(this.wordSizePx * 1.15f + density));
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            if (width <= 0 || getHeight() <= 0) {
                return;
            }
            Drawable drawable = getDrawable();
            int color = drawable instanceof IconDrawable ? ((IconDrawable) drawable).color : this.fallbackColor;
            Paint paint = this.wordPaint;
            paint.setColor(color);
            paint.setTextSize(this.wordSizePx);
            float available = width - 2.0f * getResources().getDisplayMetrics().density;
            float measured = paint.measureText(this.word);
            if (measured > available && available > 0.0f) {
                paint.setTextSize(this.wordSizePx * available / measured);
            }
            float baseline = getHeight() - paint.descent() - getResources().getDisplayMetrics().density;
            canvas.drawText(this.word, width * 0.5f, baseline, paint);
        }
    }

    /**
     * The word shown next to the shape on a button that would otherwise show the icon alone.
     */
    public static String buttonWord(IconName icon) {
        switch (icon) {
            case CLOSE:
                return Localizer.text("\u0110\u00f3ng", "Close");
            case CAMERA:
                return Localizer.text("M\u00e1y \u1ea3nh", "Camera");
            case GALLERY:
                return Localizer.text("\u1ea2nh", "Photos");
            case VIDEO:
                return "Video";
            case MIC:
                return Localizer.text("N\u00f3i", "Mic");
            case ARROW_UP:
                return Localizer.text("G\u1eedi", "Send");
            case PLAY_SMALL:
                return Localizer.text("Ph\u00e1t", "Play");
            case SETTINGS:
                return Localizer.text("C\u00e0i \u0111\u1eb7t", "Settings");
            case BOLT:
                return Localizer.text("Nhanh", "Quick");
            case SERVER:
                return Localizer.text("M\u00e1y ch\u1ee7", "Server");
            case DOWNLOAD:
                return Localizer.text("T\u1ea3i", "Download");
            case CHEVRON_RIGHT:
                return Localizer.text("M\u1edf", "Open");
            case CHECK:
                return Localizer.text("Xong", "Done");
            case TRASH:
                return Localizer.text("Xo\u00e1", "Delete");
            case REFRESH:
                return Localizer.text("L\u00e0m m\u1edbi", "Refresh");
            case POWER:
                return Localizer.text("Ngu\u1ed3n", "Power");
            case SPEAKER:
                return Localizer.text("Loa", "Sound");
            case SPEAKER_OFF:
                return Localizer.text("T\u1eaft loa", "Mute");
            case REPLY:
                return Localizer.text("Tr\u1ea3 l\u1eddi", "Reply");
            case MENU:
                return "Menu";
            case PLUS:
                return Localizer.text("Th\u00eam", "Add");
            case EYE:
                return Localizer.text("Hi\u1ec7n", "Show");
            case EYE_OFF:
                return Localizer.text("\u1ea8n", "Hide");
            case ARROW_LEFT:
                return Localizer.text("Quay l\u1ea1i", "Back");
            case CROP:
                return Localizer.text("C\u1eaft", "Crop");
            case ROTATE:
                return Localizer.text("Xoay", "Rotate");
            case COPY:
                return Localizer.text("Ch\u00e9p", "Copy");
            case PEN:
                return Localizer.text("B\u00fat", "Pen");
            case ARROW_DIAG:
                return Localizer.text("M\u0169i t\u00ean", "Arrow");
            case RECT_SHAPE:
                return Localizer.text("Khung", "Box");
            case CIRCLE_SHAPE:
                return Localizer.text("Tr\u00f2n", "Circle");
            case UNDO:
                return Localizer.text("Ho\u00e0n t\u00e1c", "Undo");
            case PIN:
            case PIN_FILLED:
                return Localizer.text("Ghim", "Pinned");
            default:
                return Localizer.text("T\u1ec7p", "File");
        }
    }

    /** The name shown for a stored provider id. */
    public static String providerLabel(String provider) {
        String normalized = ChatStore.normalizeProvider(provider);
        if (normalized.equals("openai")) {
            return "OpenAI";
        }
        if (normalized.equals("anthropic")) {
            return "Anthropic (Claude)";
        }
        return "Gemini";
    }

    /**
     * Styles a selectable chip or option: the selected one gets a light fill and an accent
     * outline, the others a plain outline and secondary text.
     */
    public static void styleChoice(Context context, TextView view, boolean selected, boolean dark) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(10.0f * density);
        int stroke = Math.max(1, MathUtils.round(density));
        if (selected) {
            background.setColor(dark ? Color.parseColor("#24FFFFFF") : Color.parseColor("#F0F9FF"));
            background.setStroke(stroke, Color.parseColor(dark ? "#38BDF8" : "#0284C7"));
            view.setTextColor(dark ? -460036 : -15788246);
        } else {
            background.setColor(dark ? Color.parseColor("#0CFFFFFF") : -1);
            background.setStroke(stroke, dark ? Color.parseColor("#24FFFFFF") : -1906448);
            view.setTextColor(dark ? -7035976 : -10193781);
        }
        view.setBackground(background);
        view.setTypeface(Typeface.create("sans-serif-medium", selected ? Typeface.BOLD : Typeface.NORMAL));
    }

    /**
     * Restyles the brain source picker from the two refs: the source options ("agent" or "api"),
     * the API panel (shown only for "api"), the selected provider chip, the hints of the key and
     * model fields, and the status line.
     */
    public static void applyProviderStyles(ObjectRef sourceRef, boolean dark, TextView agentOption, TextView apiOption, LinearLayout apiPanel,
            LinkedHashMap providerViews, ObjectRef providerRef, Activity activity, TextView statusView, EditText apiKeyInput,
            EditText modelInput) {
        boolean api = ChatStore.normalizeBrainSource((String) sourceRef.value).equals("api");
        String provider = ChatStore.normalizeProvider((String) providerRef.value);
        styleChoice(activity, agentOption, !api, dark);
        styleChoice(activity, apiOption, api, dark);
        apiPanel.setVisibility(api ? 0 : 8);
        for (Map.Entry entry : (Iterable<Map.Entry>) providerViews.entrySet()) {
            styleChoice(activity, (TextView) entry.getValue(), provider.equals(entry.getKey()), dark);
        }
        modelInput.setHint(Localizer.format("M\u00f4 h\u00ecnh (m\u1eb7c \u0111\u1ecbnh {0})", "Model (default {0})", ChatStore.defaultModelFor(provider)));
        // A key stored on the server is never shown; the hint only says that one exists.
        apiKeyInput.setHint(ChatStore.isDaniApiKeySetRemote(activity)
                ? Localizer.localize(activity, "\u0110\u00e3 l\u01b0u API Key \u2013 \u0111\u1ec3 tr\u1ed1ng \u0111\u1ec3 gi\u1eef nguy\u00ean", "API Key saved \u2013 leave blank to keep it")
                : Localizer.localize(activity, "D\u00e1n API Key c\u1ee7a b\u1ea1n", "Paste your API Key"));
        statusView.setText(api
                ? Localizer.format("\u0110ang d\u00f9ng API ri\u00eang \u00b7 {0}", "Using custom API \u00b7 {0}", providerLabel(provider))
                : Localizer.localize(activity, "\u0110ang d\u00f9ng Agent tr\u1ef1c ti\u1ebfp tr\u00ean PC", "Using the Agent directly on your PC"));
    }

    /**
     * Sends the brain settings to the server on a new thread. SaveSettingsTask then posts
     * SaveConfigRunnable, which re-enables button, clears busy, restyles the picker with the same
     * views and shows the message.
     */
    public static void runAsync(Activity activity, BooleanRef busy, TextView button, AcceptCallback onSaved, BitmapHolder sourceRef, boolean dark,
            TextView agentOption, TextView apiOption, LinearLayout apiPanel, LinkedHashMap providerViews, BitmapHolder providerRef,
            TextView statusView, EditText apiKeyInput, EditText modelInput, String brainSource, String provider, String model,
            String apiKey, String successMessage) {
        new Thread(new SaveSettingsTask(activity.getApplicationContext(), brainSource, provider, model, apiKey, activity, busy, button, onSaved,
                successMessage, sourceRef, dark, agentOption, apiOption, apiPanel, providerViews, providerRef, statusView, apiKeyInput,
                modelInput)).start();
    }
}

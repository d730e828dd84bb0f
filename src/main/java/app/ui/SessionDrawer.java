/*
 * Builds and drives a slide-in side panel of chat sessions and app settings, layered over a
 * full-screen scrim inside this FrameLayout. The constructor creates every view in code and stacks
 * a session page and a settings page in one frame, so closeSettings can cross-fade between them.
 * How open the panel is lives in one progress value from 0 to 1: animateProgress animates toward a
 * target, applyProgress places the panel and scrim and fires openCallback on opening, and the
 * touch methods let a leftward drag move it directly. render takes each DaniUiSnapshot and
 * refreshes PC chips, workspace filter chips and pinned and recent rows, skipping parts whose
 * cached key is unchanged.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.SharedHelpers;

import com.cysarel.standalone.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import functions.AcceptCallback;
import functions.FloatListener;
import text.StringUtils;
import common.ThemeColors;
import lists.IndexOps;
import lists.ListOps;
import lists.SizeOps;
import core.BitmapTarget;
import runtime.BooleanRef;
import runtime.LambdaBase;
import math.MathUtils;

/**
 * Touch flow runs in three steps. onInterceptTouchEvent decides whether a gesture becomes a drag,
 * onTouchEvent turns the drag into progress, and on release animateProgress settles the panel at 0
 * or 1. Every view is styled from isDark at construction, so a theme change is applied by
 * recreating the activity, not by restyling these views.
 */
public final class SessionDrawer extends FrameLayout {
   /**
    * True while the settings page is shown instead of the session page. closeSettings clears it,
    * applyProgress calls closeSettings when the panel fully closes, and render reapplies
    * applyTheme only while it is set.
    */
   public boolean settingsOpen;
   /**
    * Latest snapshot handed to render.
    */
   public DaniUiSnapshot snapshot;
   public Toast toast;
   /**
    * Current openness, clamped to 0..1 by applyProgress. Every method here treats a value at or
    * below 0.001 as closed: the panel and scrim are hidden and touch handling backs off.
    */
   public float progress;
   /**
    * Clamped target of the most recent animateProgress call, stored before any animation starts.
    */
   public float targetProgress;
   /**
    * Set on the first applyProgress above the closed threshold and cleared when progress returns
    * to closed, so openCallback runs once per opening rather than on every animation frame.
    */
   public boolean opened;
   /**
    * The running slide animation, or null. animateProgress cancels it before starting another, and
    * the start of a drag cancels it so the finger takes over from the current position.
    */
   public ValueAnimator slideAnimator;
   public boolean pendingOpen;
   public boolean pendingClose;
   public float initialX;
   public float initialY;
   /**
    * Set in onInterceptTouchEvent once a leftward swipe passes the slop. From then on onTouchEvent
    * maps finger movement to progress until the gesture ends.
    */
   public boolean dragging;
   /**
    * Set once a gesture's vertical movement exceeds both the slop and its horizontal movement. It
    * stops further drag detection for that gesture and lets children block interception again.
    */
   public boolean scrollingVertically;
   /**
    * Position of the latest ACTION_DOWN seen by onInterceptTouchEvent; the slop tests measure
    * movement from here.
    */
   public float downX;
   public float downY;
   /**
    * Finger x and progress at the moment dragging began. onTouchEvent offsets progress from these
    * values so the panel follows the finger without jumping.
    */
   public float dragStartX;
   public float dragStartProgress;
   /**
    * Created lazily by obtainVelocityTracker and recycled at every gesture start and on release,
    * so each gesture measures only its own movement.
    */
   public VelocityTracker velocityTracker;
   public final MainActivity activity;
   /**
    * Invoked by applyProgress each time the panel goes from closed to open.
    */
   public final MainActionTask openCallback;
   public final MainActionTask pinCallback;
   public final MainActionTask refreshCallback;
   public final VoiceSessionAction sessionCallback;
   public final VoiceSessionAction pinToggleCallback;
   /**
    * Invoked by closeSettings whenever the settings page is dismissed.
    */
   public final MainActionTask settingsCallback;
   public final VoiceSessionAction themeCallback;
   /**
    * Turns a conversation's updatedTs into the short text shown at the end of each row. Its output
    * also feeds render's cache key, so a change in that text alone is enough to make render rebind
    * the rows.
    */
   public final ValueFormatter costFormatter;
   public final float density;
   /**
    * Read once at construction. Every color choice in this class branches on it, and switchTheme
    * recreates the activity instead of restyling existing views.
    */
   public final boolean isDark;
   /**
    * Cleared and refilled with the trimmed pinned conversation ids on each render, before the
    * render key check.
    */
   public final HashSet<String> knownKeys;
   /**
    * Cache keys for render: lastRenderKey covers the session rows, lastListKey the PC chip row and
    * lastFilterKey the filter chips. Each part is rebuilt only when its freshly built key differs
    * from the stored one.
    */
   public String lastRenderKey;
   public String lastListKey;
   public String lastFilterKey;
   /**
    * Current workspace filter. Empty means all sessions, "__NONE__" means sessions without a
    * workspace, and anything else is a trimmed workspace name. render resets it when its workspace
    * or the unassigned group disappears.
    */
   public String selectedFilter;
   /**
    * Conversation id whose row gets a short pop animation the next time bindSessionRow binds it.
    * It is cleared once used, so the animation plays only once.
    */
   public String pendingFocusKey;
   /**
    * Pools of reusable row views for the pinned and recent lists. ensureRowCount keeps each pool
    * the same length as the rows to show, and entry i of a pool is child i of its list.
    */
   public final ArrayList<SessionEntry> pinnedRows;
   public final ArrayList<SessionEntry> recentRows;
   /**
    * Drag thresholds, taken from ViewConfiguration at construction and raised to minimums given in
    * dp; the constructor works through the numbers.
    */
   public final int touchSlop;
   public final float minFlingVelocity;
   public final float maxFlingVelocity;
   /**
    * Panel width in pixels. onMeasure updates it, together with the panel's layout width, when the
    * screen size changes.
    */
   public int panelWidth;
   /**
    * Full-screen dimming layer under the panel. Its alpha follows progress, and it is GONE while
    * the panel is closed.
    */
   public final View scrim;
   public final LinearLayout panel;
   public final LinearLayout mainPage;
   public final ImageView pinButton;
   public final LinearLayout sessionChips;
   /**
    * Background of the new-conversation row. render tints it when the snapshot's activeCid is
    * "new" and clears it otherwise.
    */
   public final GradientDrawable chipBackground;
   public final LinearLayout filterChips;
   public final HorizontalScrollView filterScroll;
   public final TextView emptyText;
   public final LinearLayout pinnedSection;
   public final TextView pinnedLabel;
   public final LinearLayout pinnedList;
   public final TextView recentLabel;
   public final LinearLayout recentList;
   public final LinearLayout settingsPage;
   public final LinearLayout updateRow;
   public final TextView updateText;
   public final TextView accountSubtitle;
   public final TextView chatModeSubtitle;
   public final TextView talkToDaniButton;
   public final TextView directAgentButton;
   public final TextView agentLabel;
   public final TextView lightButton;
   public final TextView darkButton;
   public final TextView systemButton;
   /**
    * Settings switches created by createToggleRow. applyTheme re-reads each one from ChatStore so
    * they match stored values.
    */
   public final ToggleSwitchView2 autoRouteToggle;
   public final ToggleSwitchView2 autoSpeakToggle;
   public final ToggleSwitchView2 narrateToggle;
   public final ToggleSwitchView2 speakScreenOffToggle;
   public final ToggleSwitchView2 wakeWordToggle;
   public final ToggleSwitchView2 pcSpeakerToggle;
   /**
    * Status text on the power button row, set by applyTheme to either an enabled label or a set-up
    * label.
    */
   public final TextView powerHint;
   /**
    * Icon and label of the check-for-updates row. applyTheme swaps them between a refresh action
    * and an install action when a newer version is known.
    */
   public final ImageView updateIcon;
   public final TextView updateLabel;

   /**
    * Builds the whole view tree in code: a scrim, then a panel holding one frame with the session
    * page and the settings page. Everything starts hidden or offset off-screen, so nothing shows
    * until progress rises above zero. The final applyTheme(null) syncs the settings controls with
    * ChatStore and leaves the update banner hidden, because no snapshot exists yet.
    */
   public SessionDrawer(MainActivity activity, MainActionTask openCallback, MainActionTask pinCallback, MainActionTask refreshCallback, VoiceSessionAction sessionCallback, VoiceSessionAction pinToggleCallback, MainActionTask settingsCallback, VoiceSessionAction themeCallback, ValueFormatter costFormatter) {
      super(activity);
      this.activity = activity;
      this.openCallback = openCallback;
      this.pinCallback = pinCallback;
      this.refreshCallback = refreshCallback;
      this.sessionCallback = sessionCallback;
      this.pinToggleCallback = pinToggleCallback;
      this.settingsCallback = settingsCallback;
      this.themeCallback = themeCallback;
      this.costFormatter = costFormatter;
      this.density = getContext().getResources().getDisplayMetrics().density;
      boolean dark = ThemeColors.isDark(activity);
      isDark = dark;
      knownKeys = new HashSet<>();
      lastRenderKey = "";
      lastListKey = "";
      lastFilterKey = "";
      selectedFilter = "";
      pendingFocusKey = "";
      pinnedRows = new ArrayList<>();
      recentRows = new ArrayList<>();
      int lightBorder = ThemeColors.borderColor(false);
      int lightSegment = ThemeColors.segmentColor(false);
      int lightIcon = ThemeColors.iconColor(false);
      // The drawer itself neither clicks nor focuses, and onTouchEvent returns false while the
      // panel is closed, so while scrim and panel are GONE the drawer does not consume taps meant
      // for views underneath.
      setClipChildren(false);
      setClipToPadding(false);
      setClickable(false);
      setFocusable(false);
      ViewConfiguration configuration = ViewConfiguration.get(getContext());
      // Slop is at least 6 dp. At density 3 that floor is 18 px, so a platform slop below 18 px is
      // raised to 18.
      touchSlop = MathUtils.atLeastInt(configuration.getScaledTouchSlop(), dp(6.0F));
      // Flings need at least 360 dp/s, which is 1080 px/s at density 3. MathUtils.atLeast raises
      // the velocity cap to at least four times that minimum.
      minFlingVelocity = Math.max((float) configuration.getScaledMinimumFlingVelocity(), (float) dp(360.0F));
      maxFlingVelocity = MathUtils.atLeast(configuration.getScaledMaximumFlingVelocity(), minFlingVelocity * 4.0F);
      panelWidth = computePanelWidth();
      View scrimView = new View(getContext());
      scrimView.setBackgroundColor(ThemeColors.scrimColor(dark));
      // Starts transparent and GONE; applyProgress sets its alpha equal to progress and switches
      // its visibility.
      scrimView.setAlpha(0.0F);
      scrimView.setVisibility(8);
      // Clickable, so a tap on the dimmed area is taken by the scrim and its listener and does not
      // reach the views below.
      scrimView.setClickable(true);
      scrimView.setFocusable(false);
      scrimView.setOnClickListener(new ButtonClickListener(this, 13));
      scrim = scrimView;
      // Added before the panel, so FrameLayout draws the panel above the scrim and offers it
      // touches first.
      addView(scrim, new FrameLayout.LayoutParams(-1, -1));
      LinearLayout panelLayout = new LinearLayout(getContext());
      panelLayout.setOrientation(1);
      // Hidden and shifted one full panel width to the left. applyProgress later moves it by (1 -
      // progress) times the width.
      panelLayout.setVisibility(8);
      panelLayout.setClickable(true);
      panelLayout.setFocusable(true);
      panelLayout.setClipChildren(true);
      panelLayout.setClipToPadding(true);
      panelLayout.setTranslationX(-(float) panelWidth);
      // Initial padding only; applyInsets replaces it with 12 dp on each side plus the window
      // insets.
      panelLayout.setPadding(dp(14.0F), dp(46.0F), dp(14.0F), dp(16.0F));
      panelLayout.setBackground(new GradientStrokeDrawable(this));
      this.panel = panelLayout;
      // Both pages fill this frame. Only one is visible at a time, and closeSettings animates
      // between them.
      ViewGroup pages = new FrameLayout(getContext());
      pages.setClipChildren(true);
      pages.setClipToPadding(true);
      LinearLayout mainLayout = new LinearLayout(getContext());
      mainLayout.setOrientation(1);
      mainLayout.setClipChildren(true);
      mainLayout.setClipToPadding(true);
      this.mainPage = mainLayout;
      LinearLayout header = new LinearLayout(getContext());
      header.setOrientation(0);
      header.setGravity(16);
      header.setPadding(dp(8.0F), 0, 0, dp(8.0F));
      TextView headerTitle = new TextView(getContext());
      headerTitle.setText(Localizer.text("Phi\u00ean l\u00e0m vi\u1ec7c", "Session"));
      headerTitle.setTextSize(15.5F);
      headerTitle.setTypeface(Typeface.create("sans-serif-medium", 0));
      headerTitle.setTextColor(ThemeColors.primaryText(dark));
      headerTitle.setSingleLine(true);
      TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
      headerTitle.setEllipsize(end);
      header.addView(headerTitle, new LinearLayout.LayoutParams(0, -2, 1.0F));
      // The pin button follows the hide_unpinned_sessions preference, using the filled icon and a
      // stronger color when it is set. render redraws the icon whenever the preference changes.
      boolean hidePinned = ChatStore.getPrefs(getContext()).getBoolean("hide_unpinned_sessions", false);
      ImageView pinView = ClientEvents.strokedIconButton(getContext(), hidePinned ? IconName.PIN_FILLED : IconName.PIN,
              dark ? Color.parseColor(hidePinned ? "#F4EFF1" : "#B0A8AC") : Color.parseColor(hidePinned ? "#0F172A" : "#64748B"), 16.5F,
              34.0F, 34.0F, 1.8F);
      pinView.setContentDescription(Localizer.text("Ch\u1ec9 hi\u1ec7n c\u00e1c phi\u00ean \u0111\u00e3 ghim",
              "Show pinned sessions only"));
      pinView.setOnClickListener(new ClickHandler(pinView, this, 0));
      this.pinButton = pinView;
      ViewGroup.MarginLayoutParams pinParams = new LinearLayout.LayoutParams(dp(34.0F), dp(34.0F));
      pinParams.setMarginEnd(dp(2.0F));
      header.addView(this.pinButton, pinParams);
      View refreshView = ClientEvents.iconButton(getContext(), IconName.REFRESH, dark ? Color.parseColor("#B8B0B4") : lightIcon, 16.0F, 34.0F, 34.0F);
      refreshView.setContentDescription(Localizer.text("L\u00e0m m\u1edbi danh s\u00e1ch phi\u00ean", "Refresh sessions"));
      refreshView.setOnClickListener(new ButtonClickListener(this, 5));
      ViewGroup.MarginLayoutParams refreshParams = new LinearLayout.LayoutParams(dp(34.0F), dp(34.0F));
      refreshParams.setMarginEnd(dp(2.0F));
      header.addView(refreshView, refreshParams);
      View closeView = ClientEvents.iconButton(getContext(), IconName.CLOSE, dark ? Color.parseColor("#CFC7CB") : lightIcon, 16.0F, 34.0F, 34.0F);
      closeView.setContentDescription(Localizer.text("\u0110\u00f3ng", "Close"));
      closeView.setOnClickListener(new ButtonClickListener(this, 6));
      header.addView(closeView, new LinearLayout.LayoutParams(dp(34.0F), dp(34.0F)));
      this.mainPage.addView(header, new LinearLayout.LayoutParams(-1, -2));
      LinearLayout pcChipRow = new LinearLayout(getContext());
      pcChipRow.setOrientation(0);
      pcChipRow.setGravity(16);
      pcChipRow.setPadding(dp(2.0F), 0, dp(2.0F), 0);
      this.sessionChips = pcChipRow;
      // PC chips sit in a horizontal scroller with no scrollbar and no overscroll effect. render
      // fills it through addSessionChip.
      HorizontalScrollView pcChipScroll = new HorizontalScrollView(getContext());
      pcChipScroll.setHorizontalScrollBarEnabled(false);
      pcChipScroll.setOverScrollMode(2);
      pcChipScroll.addView(this.sessionChips, new ViewGroup.LayoutParams(-2, -2));
      LinearLayout.LayoutParams pcChipScrollParams = new LinearLayout.LayoutParams(-1, -2);
      pcChipScrollParams.bottomMargin = dp(8.0F);
      this.mainPage.addView(pcChipScroll, pcChipScrollParams);
      GradientDrawable newChatBackground = new GradientDrawable();
      newChatBackground.setShape(0);
      newChatBackground.setCornerRadius(dpFloat(10.0F));
      // Transparent until render marks the new-conversation row as active.
      newChatBackground.setColor(0);
      chipBackground = newChatBackground;
      LinearLayout newChatRow = new LinearLayout(getContext());
      newChatRow.setOrientation(0);
      newChatRow.setGravity(16);
      newChatRow.setClickable(true);
      newChatRow.setFocusable(true);
      newChatRow.setBackground(chipBackground);
      newChatRow.setPadding(dp(10.0F), dp(10.0F), dp(10.0F), dp(10.0F));
      newChatRow.setOnClickListener(new ButtonClickListener(this, 7));
      ImageView newChatIcon = new ImageView(getContext());
      ImageView.ScaleType center = ImageView.ScaleType.CENTER;
      newChatIcon.setScaleType(center);
      newChatIcon.setImageDrawable(ClientEvents.iconDrawable(newChatIcon.getContext(), IconName.PLUS, dark ? Color.parseColor("#B8B0B4") : lightIcon, 16.0F, 1.85F));
      newChatRow.addView(newChatIcon, new LinearLayout.LayoutParams(dp(18.0F), dp(18.0F)));
      TextView newChatText = new TextView(getContext());
      newChatText.setText(Localizer.text("Cu\u1ed9c tr\u00f2 chuy\u1ec7n m\u1edbi", "New conversation"));
      newChatText.setTextSize(14.0F);
      newChatText.setTypeface(Typeface.create("sans-serif-medium", 0));
      newChatText.setTextColor(ThemeColors.primaryText(dark));
      newChatText.setSingleLine(true);
      newChatText.setEllipsize(end);
      ViewGroup.MarginLayoutParams newChatTextParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
      newChatTextParams.setMarginStart(dp(10.0F));
      newChatRow.addView(newChatText, newChatTextParams);
      // Press-scale feedback; the same helper is applied to every tappable row in the panel.
      InterpolatorUtils.attachPressScale(newChatRow, 0.98F);
      LinearLayout.LayoutParams newChatParams = new LinearLayout.LayoutParams(-1, -2);
      newChatParams.bottomMargin = dp(6.0F);
      this.mainPage.addView(newChatRow, newChatParams);
      LinearLayout filterRow = new LinearLayout(getContext());
      filterRow.setOrientation(0);
      filterRow.setGravity(16);
      filterRow.setPadding(dp(2.0F), 0, dp(2.0F), 0);
      filterChips = filterRow;
      HorizontalScrollView filterScrollView = new HorizontalScrollView(getContext());
      filterScrollView.setHorizontalScrollBarEnabled(false);
      filterScrollView.setOverScrollMode(2);
      // The filter chip row stays GONE until render finds at least one conversation with a
      // workspace.
      filterScrollView.setVisibility(8);
      filterScrollView.addView(filterChips, new ViewGroup.LayoutParams(-2, -2));
      filterScroll = filterScrollView;
      LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(-1, -2);
      filterParams.bottomMargin = dp(6.0F);
      this.mainPage.addView(filterScroll, filterParams);
      // Vertical gestures over this list set scrollingVertically in onInterceptTouchEvent, after
      // which the list may block the drawer from intercepting.
      ScrollView sessionScroll = new ScrollView(getContext());
      sessionScroll.setVerticalScrollBarEnabled(false);
      sessionScroll.setOverScrollMode(2);
      sessionScroll.setClipChildren(true);
      sessionScroll.setClipToPadding(true);
      sessionScroll.setPadding(0, dp(2.0F), 0, dp(8.0F));
      LinearLayout sessionColumn = new LinearLayout(getContext());
      sessionColumn.setOrientation(1);
      sessionColumn.setClipChildren(true);
      sessionColumn.setClipToPadding(true);
      TextView emptyView = new TextView(getContext());
      emptyView.setText(Localizer.text("Ch\u01b0a c\u00f3 phi\u00ean tr\u00f2 chuy\u1ec7n n\u00e0o", "No conversations yet"));
      emptyView.setTextSize(12.5F);
      emptyView.setGravity(17);
      emptyView.setTextColor(ThemeColors.secondaryText(dark));
      emptyView.setPadding(dp(12.0F), dp(32.0F), dp(12.0F), dp(24.0F));
      // Visible until render finds conversations to show. render also reuses it for the
      // no-pinned-sessions hint.
      emptyView.setVisibility(0);
      emptyText = emptyView;
      sessionColumn.addView(emptyText, new LinearLayout.LayoutParams(-1, -2));
      // Pinned rows go into pinnedList under a fixed header. Recent rows go straight into
      // recentList, with recentLabel above them only in some cases.
      LinearLayout pinnedBlock = new LinearLayout(getContext());
      pinnedBlock.setOrientation(1);
      pinnedBlock.setClipChildren(true);
      pinnedBlock.setClipToPadding(true);
      pinnedBlock.setVisibility(8);
      pinnedSection = pinnedBlock;
      LinearLayout pinnedHeader = new LinearLayout(getContext());
      pinnedHeader.setOrientation(0);
      pinnedHeader.setGravity(16);
      pinnedHeader.setPadding(dp(10.0F), dp(4.0F), dp(10.0F), dp(4.0F));
      TextView pinnedTitle = new TextView(getContext());
      pinnedTitle.setText(Localizer.text("\u0110\u00e3 ghim", "Pinned"));
      pinnedTitle.setTextSize(11.2F);
      pinnedTitle.setTypeface(Typeface.create("sans-serif-medium", 0));
      pinnedTitle.setTextColor(ThemeColors.secondaryText(dark));
      pinnedTitle.setSingleLine(true);
      pinnedTitle.setEllipsize(end);
      pinnedLabel = pinnedTitle;
      pinnedHeader.addView(pinnedLabel, new LinearLayout.LayoutParams(0, -2, 1.0F));
      pinnedSection.addView(pinnedHeader, new LinearLayout.LayoutParams(-1, -2));
      LinearLayout pinnedRowsLayout = new LinearLayout(getContext());
      pinnedRowsLayout.setOrientation(1);
      pinnedRowsLayout.setClipChildren(true);
      pinnedRowsLayout.setClipToPadding(true);
      pinnedList = pinnedRowsLayout;
      pinnedSection.addView(pinnedList, new LinearLayout.LayoutParams(-1, -2));
      sessionColumn.addView(pinnedSection, new LinearLayout.LayoutParams(-1, -2));
      TextView recentTitle = new TextView(getContext());
      recentTitle.setText(Localizer.text("G\u1ea7n \u0111\u00e2y", "Recent"));
      recentTitle.setTextSize(11.2F);
      recentTitle.setTypeface(Typeface.create("sans-serif-medium", 0));
      recentTitle.setTextColor(ThemeColors.secondaryText(dark));
      recentTitle.setSingleLine(true);
      recentTitle.setPadding(dp(10.0F), dp(8.0F), dp(10.0F), dp(4.0F));
      recentTitle.setVisibility(8);
      recentLabel = recentTitle;
      sessionColumn.addView(recentLabel, new LinearLayout.LayoutParams(-1, -2));
      LinearLayout recentRowsLayout = new LinearLayout(getContext());
      recentRowsLayout.setOrientation(1);
      recentRowsLayout.setClipChildren(true);
      recentRowsLayout.setClipToPadding(true);
      recentList = recentRowsLayout;
      sessionColumn.addView(recentList, new LinearLayout.LayoutParams(-1, -2));
      sessionScroll.addView(sessionColumn, new ViewGroup.LayoutParams(-1, -2));
      // Zero height with weight 1, so the list takes all the space left between the rows above and
      // the settings row below.
      this.mainPage.addView(sessionScroll, new LinearLayout.LayoutParams(-1, 0, 1.0F));
      View footerDivider = new View(getContext());
      // One-pixel rule using the same two colors as createDivider.
      footerDivider.setBackgroundColor(dark ? 383969520 : 336533290);
      LinearLayout.LayoutParams footerDividerParams = new LinearLayout.LayoutParams(-1, 1);
      footerDividerParams.topMargin = dp(4.0F);
      footerDividerParams.bottomMargin = dp(4.0F);
      this.mainPage.addView(footerDivider, footerDividerParams);
      LinearLayout settingsRow = new LinearLayout(getContext());
      settingsRow.setOrientation(0);
      settingsRow.setGravity(16);
      settingsRow.setClickable(true);
      settingsRow.setFocusable(true);
      GradientDrawable settingsBackground = SharedHelpers.padAndNewDrawable(settingsRow, dp(10.0F), dp(10.5F), dp(10.0F), dp(10.5F));
      settingsBackground.setShape(0);
      settingsBackground.setCornerRadius(dpFloat(10.0F));
      settingsBackground.setColor(0);
      settingsRow.setBackground(settingsBackground);
      settingsRow.setOnClickListener(new ButtonClickListener(this, 8));
      ImageView settingsIcon = new ImageView(getContext());
      settingsIcon.setScaleType(center);
      settingsIcon.setImageDrawable(ClientEvents.iconDrawable(settingsIcon.getContext(), IconName.SETTINGS, dark ? Color.parseColor("#B8B0B4") : lightIcon, 16.5F, 1.75F));
      TextView settingsText = new TextView(getContext());
      settingsText.setText(Localizer.text("C\u00e0i \u0111\u1eb7t", "Settings"));
      settingsText.setTextSize(13.8F);
      settingsText.setTypeface(Typeface.create("sans-serif-medium", 0));
      settingsText.setTextColor(ThemeColors.primaryText(dark));
      settingsText.setSingleLine(true);
      TextView versionText = new TextView(getContext());
      versionText.setText("v1.0.17");
      versionText.setTextSize(11.4F);
      versionText.setTextColor(ThemeColors.secondaryText(dark));
      versionText.setSingleLine(true);
      settingsRow.addView(settingsIcon, new LinearLayout.LayoutParams(dp(18.0F), dp(18.0F)));
      ViewGroup.MarginLayoutParams settingsTextParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
      settingsTextParams.setMarginStart(dp(10.0F));
      settingsRow.addView(settingsText, settingsTextParams);
      settingsRow.addView(versionText);
      InterpolatorUtils.attachPressScale(settingsRow, 0.98F);
      this.mainPage.addView(settingsRow, new LinearLayout.LayoutParams(-1, -2));
      LinearLayout settingsLayout = new LinearLayout(getContext());
      settingsLayout.setOrientation(1);
      settingsLayout.setClipChildren(true);
      settingsLayout.setClipToPadding(true);
      // Starts GONE and fully transparent; closeSettings restores exactly this state when it hides
      // the page.
      settingsLayout.setVisibility(8);
      settingsLayout.setAlpha(0.0F);
      this.settingsPage = settingsLayout;
      LinearLayout settingsHeader = new LinearLayout(getContext());
      settingsHeader.setOrientation(0);
      settingsHeader.setGravity(16);
      settingsHeader.setPadding(dp(2.0F), 0, 0, dp(8.0F));
      View backView = ClientEvents.iconButton(getContext(), IconName.ARROW_LEFT, dark ? Color.parseColor("#DFD8DC") : ThemeColors.primaryText(false), 17.0F, 34.0F,
              34.0F);
      backView.setContentDescription(Localizer.text("Quay l\u1ea1i", "Back"));
      backView.setOnClickListener(new ButtonClickListener(this, 9));
      TextView settingsTitle = new TextView(getContext());
      settingsTitle.setText(Localizer.text("C\u00e0i \u0111\u1eb7t", "Settings"));
      settingsTitle.setTextSize(15.5F);
      settingsTitle.setTypeface(Typeface.create("sans-serif-medium", 0));
      settingsTitle.setTextColor(ThemeColors.primaryText(dark));
      settingsTitle.setSingleLine(true);
      TextView settingsVersion = new TextView(getContext());
      settingsVersion.setText("v1.0.17");
      settingsVersion.setTextSize(11.4F);
      settingsVersion.setTextColor(ThemeColors.secondaryText(dark));
      settingsVersion.setSingleLine(true);
      View settingsClose = ClientEvents.iconButton(getContext(), IconName.CLOSE, dark ? Color.parseColor("#CFC7CB") : lightIcon, 16.0F, 34.0F, 34.0F);
      settingsClose.setContentDescription(Localizer.text("\u0110\u00f3ng", "Close"));
      settingsClose.setOnClickListener(new ButtonClickListener(this, 10));
      settingsHeader.addView(backView, new LinearLayout.LayoutParams(dp(34.0F), dp(34.0F)));
      ViewGroup.MarginLayoutParams settingsTitleParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
      settingsTitleParams.setMarginStart(dp(4.0F));
      settingsHeader.addView(settingsTitle, settingsTitleParams);
      ViewGroup.MarginLayoutParams settingsVersionParams = new LinearLayout.LayoutParams(-2, -2);
      settingsVersionParams.setMarginEnd(dp(4.0F));
      settingsHeader.addView(settingsVersion, settingsVersionParams);
      settingsHeader.addView(settingsClose, new LinearLayout.LayoutParams(dp(34.0F), dp(34.0F)));
      this.settingsPage.addView(settingsHeader, new LinearLayout.LayoutParams(-1, -2));
      View settingsDivider = new View(getContext());
      settingsDivider.setBackgroundColor(dark ? 383969520 : 336533290);
      LinearLayout.LayoutParams settingsDividerParams = new LinearLayout.LayoutParams(-1, 1);
      settingsDividerParams.bottomMargin = dp(4.0F);
      this.settingsPage.addView(settingsDivider, settingsDividerParams);
      ScrollView settingsScroll = new ScrollView(getContext());
      settingsScroll.setVerticalScrollBarEnabled(false);
      settingsScroll.setOverScrollMode(2);
      settingsScroll.setClipChildren(true);
      settingsScroll.setClipToPadding(true);
      settingsScroll.setPadding(0, dp(4.0F), 0, dp(10.0F));
      LinearLayout settingsList = new LinearLayout(getContext());
      settingsList.setOrientation(1);
      settingsList.setClipChildren(true);
      settingsList.setClipToPadding(true);
      settingsList.setPadding(dp(4.0F), 0, dp(4.0F), 0);
      LinearLayout updateLayout = new LinearLayout(getContext());
      updateLayout.setOrientation(0);
      updateLayout.setGravity(16);
      // Hidden until applyTheme receives a snapshot whose latestApkVersion is newer.
      updateLayout.setVisibility(8);
      updateLayout.setClickable(true);
      updateLayout.setFocusable(true);
      GradientDrawable updateBackground = SharedHelpers.padAndNewDrawable(updateLayout, dp(10.0F), dp(9.5F), dp(10.0F), dp(9.5F));
      updateBackground.setShape(0);
      updateBackground.setCornerRadius(dpFloat(10.0F));
      updateBackground.setColor(Color.parseColor(dark ? "#1A38BDF8" : "#F0F9FF"));
      updateBackground.setStroke(dp(1.0F), Color.parseColor(dark ? "#4438BDF8" : "#7DD3FC"));
      updateLayout.setBackground(updateBackground);
      updateLayout.setOnClickListener(new ButtonClickListener(this, 11));
      updateRow = updateLayout;
      ImageView updateIconView = new ImageView(getContext());
      updateIconView.setScaleType(center);
      updateIconView.setImageDrawable(ClientEvents.iconDrawable(updateIconView.getContext(), IconName.DOWNLOAD, Color.parseColor(dark ? "#7DD3FC" : "#0369A1"), 15.0F, 1.8F));
      TextView updateTextView = new TextView(getContext());
      updateTextView.setText(Localizer.text("B\u1ea3n c\u1eadp nh\u1eadt m\u1edbi", "New update"));
      updateTextView.setTextSize(13.0F);
      updateTextView.setTypeface(Typeface.create("sans-serif-medium", 0));
      updateTextView.setTextColor(Color.parseColor(dark ? "#7DD3FC" : "#0369A1"));
      updateTextView.setSingleLine(true);
      updateTextView.setEllipsize(end);
      updateText = updateTextView;
      ViewGroup.MarginLayoutParams updateIconParams = new LinearLayout.LayoutParams(dp(18.0F), dp(18.0F));
      updateIconParams.setMarginEnd(dp(8.0F));
      updateRow.addView(updateIconView, updateIconParams);
      updateRow.addView(updateText, new LinearLayout.LayoutParams(0, -2, 1.0F));
      InterpolatorUtils.attachPressScale(updateRow, 0.98F);
      LinearLayout.LayoutParams updateParams = new LinearLayout.LayoutParams(-1, -2);
      updateParams.bottomMargin = dp(8.0F);
      settingsList.addView(updateRow, updateParams);
      LinearLayout accountRow = new LinearLayout(getContext());
      accountRow.setOrientation(0);
      accountRow.setGravity(16);
      accountRow.setClickable(true);
      accountRow.setFocusable(true);
      accountRow.setPadding(dp(12.0F), dp(11.5F), dp(12.0F), dp(11.5F));
      GradientDrawable accountBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
              dark ? new int[]{Color.parseColor("#0F1624"), Color.parseColor("#161922")}
              : new int[]{Color.parseColor("#F0F9FF"), Color.parseColor("#E0F2FE")});
      accountBackground.setShape(0);
      accountBackground.setCornerRadius(dpFloat(13.0F));
      // The stroke is kept at least one pixel even where 1.2 dp rounds to zero.
      accountBackground.setStroke(MathUtils.atLeastInt(dp(1.2F), 1), Color.parseColor(!dark ? "#7DD3FC" : "#4438BDF8"));
      accountRow.setBackground(accountBackground);
      accountRow.setOnClickListener(new ButtonClickListener(this, 12));
      FrameLayout accountBadge = new FrameLayout(getContext());
      GradientDrawable badgeBackground = SharedHelpers.newShapeDrawable(1);
      badgeBackground.setColor(Color.parseColor(dark ? "#1D2C44" : "#BAE6FD"));
      accountBadge.setBackground(badgeBackground);
      ImageView serverIcon = new ImageView(accountBadge.getContext());
      serverIcon.setScaleType(center);
      Context serverContext = serverIcon.getContext();
      int serverColor = Color.parseColor(dark ? "#38BDF8" : "#0284C7");
      serverIcon.setImageDrawable(ClientEvents.iconDrawable(serverContext, IconName.SERVER, serverColor, 16.5F, 1.85F));
      accountBadge.addView(serverIcon, new FrameLayout.LayoutParams(-1, -1));
      LinearLayout accountTexts = new LinearLayout(getContext());
      accountTexts.setOrientation(1);
      TextView accountTitle = new TextView(getContext());
      accountTitle.setText(Localizer.localize(activity, "T\u00e0i kho\u1ea3n, G\u00f3i & Thi\u1ebft b\u1ecb", "Account, Plan & PC"));
      accountTitle.setTextSize(13.8F);
      accountTitle.setTypeface(Typeface.create("sans-serif-medium", 1));
      accountTitle.setTextColor(ThemeColors.primaryText(dark));
      accountTitle.setSingleLine(true);
      accountTitle.setEllipsize(end);
      TextView accountInfo = new TextView(getContext());
      // Initial text without the account part; applyTheme overwrites it with PC name, plan and
      // account.
      accountInfo.setText(ChatStore.getPairedPcName(activity) + " \u00b7 " + ChatStore.formatTierLabel(ChatStore.getSubscriptionTier(activity)));
      accountInfo.setTextSize(11.6F);
      accountInfo.setTextColor(Color.parseColor(dark ? "#7DD3FC" : "#0369A1"));
      accountInfo.setSingleLine(true);
      accountInfo.setEllipsize(end);
      accountInfo.setPadding(0, dp(2.0F), 0, 0);
      accountSubtitle = accountInfo;
      accountTexts.addView(accountTitle);
      accountTexts.addView(accountSubtitle);
      ImageView accountChevron = new ImageView(getContext());
      accountChevron.setScaleType(center);
      accountChevron.setImageDrawable(ClientEvents.iconDrawable(accountChevron.getContext(), IconName.CHEVRON_RIGHT, Color.parseColor(dark ? "#38BDF8" : "#0284C7"), 15.0F, 1.9F));
      ViewGroup.MarginLayoutParams badgeParams = new LinearLayout.LayoutParams(dp(34.0F), dp(34.0F));
      badgeParams.setMarginEnd(dp(10.0F));
      accountRow.addView(accountBadge, badgeParams);
      ViewGroup.MarginLayoutParams accountTextsParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
      accountTextsParams.setMarginEnd(dp(6.0F));
      accountRow.addView(accountTexts, accountTextsParams);
      accountRow.addView(accountChevron, new LinearLayout.LayoutParams(dp(16.0F), dp(16.0F)));
      InterpolatorUtils.attachPressScale(accountRow, 0.98F);
      LinearLayout.LayoutParams accountParams = new LinearLayout.LayoutParams(-1, -2);
      accountParams.topMargin = dp(2.0F);
      accountParams.bottomMargin = dp(4.0F);
      settingsList.addView(accountRow, accountParams);
      settingsList.addView(createDivider(this));
      TextView chatModeTitle = new TextView(getContext());
      chatModeTitle.setText(Localizer.text("Ch\u1ebf \u0111\u1ed9 tr\u00f2 chuy\u1ec7n", "Chat mode"));
      chatModeTitle.setTextSize(13.4F);
      chatModeTitle.setTypeface(Typeface.create("sans-serif-medium", 0));
      chatModeTitle.setTextColor(ThemeColors.primaryText(dark));
      chatModeTitle.setSingleLine(true);
      chatModeTitle.setPadding(dp(4.0F), dp(2.0F), dp(4.0F), 0);
      TextView chatModeInfo = new TextView(getContext());
      chatModeInfo.setTextSize(11.2F);
      chatModeInfo.setTextColor(ThemeColors.secondaryText(dark));
      chatModeInfo.setSingleLine(true);
      chatModeInfo.setEllipsize(end);
      chatModeInfo.setPadding(dp(4.0F), dp(1.5F), dp(4.0F), dp(7.0F));
      chatModeSubtitle = chatModeInfo;
      LinearLayout chatModeToggle = new LinearLayout(getContext());
      chatModeToggle.setOrientation(0);
      chatModeToggle.setGravity(16);
      GradientDrawable chatModeBackground = SharedHelpers.padAndNewDrawable(chatModeToggle, dp(3.0F), dp(3.0F), dp(3.0F), dp(3.0F));
      chatModeBackground.setShape(0);
      chatModeBackground.setCornerRadius(dpFloat(10.0F));
      // Segment track: in light theme it also gets a border, while in dark theme it has only a
      // fill.
      chatModeBackground.setColor(dark ? Color.parseColor("#12FFFFFF") : lightSegment);
      if (!dark) {
         chatModeBackground.setStroke(dp(1.0F), lightBorder);
      }
      chatModeToggle.setBackground(chatModeBackground);
      TextView talkView = new TextView(getContext());
      talkView.setText(Localizer.text("N\u00f3i v\u1edbi Dani", "Talk to Dani"));
      talkView.setTextSize(12.2F);
      talkView.setTypeface(Typeface.create("sans-serif-medium", 0));
      talkView.setGravity(17);
      talkView.setSingleLine(true);
      talkView.setEllipsize(end);
      talkView.setPadding(dp(8.0F), dp(7.5F), dp(8.0F), dp(7.5F));
      talkView.setClickable(true);
      talkView.setFocusable(true);
      talkToDaniButton = talkView;
      TextView directView = new TextView(getContext());
      directView.setText(Localizer.text("Tr\u1ef1c ti\u1ebfp v\u1edbi Agent", "Direct with Agent"));
      directView.setTextSize(12.2F);
      directView.setTypeface(Typeface.create("sans-serif-medium", 0));
      directView.setGravity(17);
      directView.setSingleLine(true);
      directView.setEllipsize(end);
      directView.setPadding(dp(8.0F), dp(7.5F), dp(8.0F), dp(7.5F));
      directView.setClickable(true);
      directView.setFocusable(true);
      directAgentButton = directView;
      // The two chat mode buttons form a segmented control, and applyTheme styles whichever one
      // ChatStore.isDirectAgentMode selects.
      talkToDaniButton.setOnClickListener(new ButtonClickListener(this, 14));
      directAgentButton.setOnClickListener(new ButtonClickListener(this, 15));
      ViewGroup.MarginLayoutParams talkParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
      talkParams.setMarginEnd(dp(3.0F));
      chatModeToggle.addView(talkToDaniButton, talkParams);
      chatModeToggle.addView(directAgentButton, new LinearLayout.LayoutParams(0, -2, 1.0F));
      settingsList.addView(chatModeTitle);
      settingsList.addView(chatModeSubtitle);
      settingsList.addView(chatModeToggle, new LinearLayout.LayoutParams(-1, -2));
      LinearLayout brainRow = new LinearLayout(getContext());
      brainRow.setOrientation(0);
      brainRow.setGravity(16);
      brainRow.setClickable(true);
      brainRow.setFocusable(true);
      brainRow.setPadding(dp(4.0F), dp(11.0F), dp(4.0F), dp(9.0F));
      brainRow.setOnClickListener(new ButtonClickListener(this, 16));
      LinearLayout brainTexts = new LinearLayout(getContext());
      brainTexts.setOrientation(1);
      TextView brainTitle = new TextView(getContext());
      brainTitle.setText(Localizer.text("Ngu\u1ed3n tr\u00ed tu\u1ec7 AI", "AI Brain Source"));
      brainTitle.setTextSize(13.4F);
      brainTitle.setTypeface(Typeface.create("sans-serif-medium", 0));
      brainTitle.setTextColor(ThemeColors.primaryText(dark));
      brainTitle.setSingleLine(true);
      TextView brainInfo = new TextView(getContext());
      brainInfo.setText(Localizer.text("Agent tr\u1ef1c ti\u1ebfp tr\u00ean PC ho\u1eb7c API Key ri\u00eang",
              "Direct PC Agent or custom API Key"));
      brainInfo.setTextSize(11.2F);
      brainInfo.setTextColor(ThemeColors.secondaryText(dark));
      brainInfo.setSingleLine(true);
      brainInfo.setEllipsize(end);
      brainInfo.setPadding(0, dp(1.0F), 0, 0);
      brainTexts.addView(brainTitle);
      brainTexts.addView(brainInfo);
      TextView brainValue = new TextView(getContext());
      // Agent label text, set again by every applyTheme call.
      brainValue.setText(ChatStore.getAgentLabel(activity));
      brainValue.setTextSize(11.6F);
      brainValue.setTextColor(ThemeColors.secondaryText(dark));
      brainValue.setSingleLine(true);
      brainValue.setEllipsize(end);
      brainValue.setMaxWidth(dp(130.0F));
      agentLabel = brainValue;
      ImageView brainChevron = new ImageView(getContext());
      brainChevron.setScaleType(center);
      brainChevron.setImageDrawable(ClientEvents.iconDrawable(brainChevron.getContext(), IconName.CHEVRON_RIGHT, ThemeColors.secondaryText(dark), 14.5F, 1.75F));
      ViewGroup.MarginLayoutParams brainTextsParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
      brainTextsParams.setMarginEnd(dp(8.0F));
      brainRow.addView(brainTexts, brainTextsParams);
      ViewGroup.MarginLayoutParams brainValueParams = new LinearLayout.LayoutParams(-2, -2);
      brainValueParams.setMarginEnd(dp(4.0F));
      brainRow.addView(agentLabel, brainValueParams);
      brainRow.addView(brainChevron, new LinearLayout.LayoutParams(dp(16.0F), dp(16.0F)));
      InterpolatorUtils.attachPressScale(brainRow, 0.98F);
      settingsList.addView(brainRow);
      TextView themeTitle = new TextView(getContext());
      SharedHelpers.setTextSizeAndFont(themeTitle, Localizer.localize(activity, "Giao di\u1ec7n", "Theme"), 13.4F, "sans-serif-medium", 0);
      themeTitle.setTextColor(ThemeColors.primaryText(dark));
      themeTitle.setSingleLine(true);
      themeTitle.setPadding(dp(4.0F), dp(11.0F), dp(4.0F), dp(6.0F));
      LinearLayout themeToggle = new LinearLayout(getContext());
      themeToggle.setOrientation(0);
      themeToggle.setGravity(16);
      GradientDrawable themeBackground = SharedHelpers.padAndNewDrawable(themeToggle, dp(3.0F), dp(3.0F), dp(3.0F), dp(3.0F));
      themeBackground.setShape(0);
      themeBackground.setCornerRadius(dpFloat(10.0F));
      themeBackground.setColor(dark ? Color.parseColor("#12FFFFFF") : lightSegment);
      if (!dark) {
         themeBackground.setStroke(dp(1.0F), lightBorder);
      }
      themeToggle.setBackground(themeBackground);
      TextView lightView = new TextView(getContext());
      lightView.setText(Localizer.localize(activity, "S\u00e1ng", "Light"));
      lightView.setTextSize(11.8F);
      lightView.setTypeface(Typeface.create("sans-serif-medium", 0));
      lightView.setGravity(17);
      lightView.setSingleLine(true);
      lightView.setEllipsize(end);
      lightView.setPadding(dp(6.0F), dp(7.5F), dp(6.0F), dp(7.5F));
      lightView.setClickable(true);
      lightView.setFocusable(true);
      lightButton = lightView;
      TextView darkView = new TextView(getContext());
      darkView.setText(Localizer.localize(activity, "T\u1ed1i", "Dark"));
      darkView.setTextSize(11.8F);
      darkView.setTypeface(Typeface.create("sans-serif-medium", 0));
      darkView.setGravity(17);
      darkView.setSingleLine(true);
      darkView.setEllipsize(end);
      darkView.setPadding(dp(6.0F), dp(7.5F), dp(6.0F), dp(7.5F));
      darkView.setClickable(true);
      darkView.setFocusable(true);
      darkButton = darkView;
      TextView systemView = new TextView(getContext());
      systemView.setText(Localizer.localize(activity, "Theo OS", "System"));
      systemView.setTextSize(11.8F);
      systemView.setTypeface(Typeface.create("sans-serif-medium", 0));
      systemView.setGravity(17);
      systemView.setSingleLine(true);
      systemView.setEllipsize(end);
      systemView.setPadding(dp(6.0F), dp(7.5F), dp(6.0F), dp(7.5F));
      systemView.setClickable(true);
      systemView.setFocusable(true);
      systemButton = systemView;
      // Theme buttons; applyTheme highlights the one matching ChatStore.getAppThemeMode, which is
      // compared with "light", "dark" and "system".
      lightButton.setOnClickListener(new ButtonClickListener(this, 17));
      darkButton.setOnClickListener(new ButtonClickListener(this, 18));
      systemButton.setOnClickListener(new ButtonClickListener(this, 0));
      ViewGroup.MarginLayoutParams lightParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
      lightParams.setMarginEnd(dp(3.0F));
      themeToggle.addView(lightButton, lightParams);
      ViewGroup.MarginLayoutParams darkParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
      darkParams.setMarginEnd(dp(3.0F));
      themeToggle.addView(darkButton, darkParams);
      themeToggle.addView(systemButton, new LinearLayout.LayoutParams(0, -2, 1.0F));
      settingsList.addView(themeTitle);
      settingsList.addView(themeToggle, new LinearLayout.LayoutParams(-1, -2));
      settingsList.addView(createDivider(this));
      // Each createToggleRow call appends a row to settingsList and returns its switch, which
      // starts in the state of the matching ChatStore setting. applyTheme later re-syncs these
      // switches.
      autoRouteToggle = createToggleRow(this, settingsList, Localizer.localize(activity, "T\u1ef1 ph\u00e2n lu\u1ed3ng phi\u00ean ghim", "Auto-route pinned sessions"),
              Localizer.localize(activity, "T\u1ef1 chuy\u1ec3n sang phi\u00ean ghim c\u00f9ng ch\u1ee7 \u0111\u1ec1",
              "Switch to pinned session with matching topic"), ChatStore.isAutoRoutePinned(activity), new VoiceToggleCallback(this, 0));
      autoSpeakToggle = createToggleRow(this, settingsList, Localizer.localize(activity, "N\u00f3i t\u1ef1 \u0111\u1ed9ng", "Auto-speak responses"),
              Localizer.localize(activity, "T\u1ef1 ph\u00e1t gi\u1ecdng Dani khi c\u00f3 ph\u1ea3n h\u1ed3i",
              "Speak replies aloud automatically"), ChatStore.isPlayOnPhone(activity), new VoiceToggleCallback(this, 1));
      narrateToggle = createToggleRow(this, settingsList, Localizer.text("\u0110\u1ecdc ti\u1ebfn tr\u00ecnh t\u00e1c v\u1ee5", "Narrate task progress"),
              Localizer.text("B\u00e1o khi Agent \u0111ang x\u1eed l\u00fd", "Notify when Agent is working"), ChatStore.isNarrateIdeTasks(activity),
              new VoiceToggleCallback(this, 2));
      speakScreenOffToggle = createToggleRow(this, settingsList, Localizer.text("\u0110\u1ecdc khi t\u1eaft m\u00e0n h\u00ecnh", "Speak when screen is off"),
              Localizer.text("\u0110\u00e1nh th\u1ee9c m\u00e0n h\u00ecnh kho\u00e1 & \u00f4 chat n\u1ed5i",
              "Wake lock screen & floating chat"), ChatStore.isVoiceNotifyServiceEnabled(activity), new VoiceToggleCallback(this, 3));
      wakeWordToggle = createToggleRow(this, settingsList, Localizer.text("Nghe \"Hey Dani\" 24/7", "Listen for \"Hey Dani\" 24/7"),
              Localizer.text("Lu\u00f4n m\u1edf micro ch\u1edd g\u1ecdi t\u00ean", "Keep mic ready for wake word"), ChatStore.isPassiveHotwordEnabled(activity),
              new VoiceToggleCallback(this, 4));
      pcSpeakerToggle = createToggleRow(this, settingsList, Localizer.text("\u0110\u1ed3ng b\u1ed9 Loa PC", "Sync PC speaker"),
              Localizer.text("Ph\u00e1t ti\u1ebfng c\u00f9ng l\u00fac tr\u00ean m\u00e1y t\u00ednh",
              "Play audio simultaneously on PC"), ChatStore.isPlayOnPc(activity), new VoiceToggleCallback(this, 5));
      settingsList.addView(createDivider(this));
      LinearLayout powerRow = new LinearLayout(getContext());
      powerRow.setOrientation(0);
      powerRow.setGravity(16);
      powerRow.setClickable(true);
      powerRow.setFocusable(true);
      powerRow.setPadding(dp(4.0F), dp(9.0F), dp(4.0F), dp(9.0F));
      powerRow.setOnClickListener(new ButtonClickListener(this, 1));
      LinearLayout powerTexts = new LinearLayout(getContext());
      powerTexts.setOrientation(1);
      TextView powerTitle = new TextView(powerTexts.getContext());
      powerTitle.setText(Localizer.text("Tr\u1ee3 l\u00fd n\u00fat Ngu\u1ed3n", "Power button assistant"));
      powerTitle.setTextSize(13.4F);
      powerTitle.setTypeface(Typeface.create("sans-serif-medium", 0));
      powerTitle.setTextColor(ThemeColors.primaryText(dark));
      powerTitle.setSingleLine(true);
      powerTexts.addView(powerTitle);
      TextView powerInfo = new TextView(powerTexts.getContext());
      powerInfo.setText(Localizer.text("Nh\u1ea5n gi\u1eef 0.5s \u0111\u1ec3 g\u1ecdi nhanh", "Hold 0.5s for quick wake"));
      powerInfo.setTextSize(11.2F);
      powerInfo.setTextColor(ThemeColors.secondaryText(dark));
      powerInfo.setSingleLine(true);
      powerInfo.setPadding(0, dp(1.0F), 0, 0);
      powerTexts.addView(powerInfo);
      TextView powerValue = new TextView(getContext());
      // Left empty here and filled in by applyTheme.
      powerValue.setTextSize(11.4F);
      powerValue.setTextColor(ThemeColors.secondaryText(dark));
      powerValue.setSingleLine(true);
      powerHint = powerValue;
      ViewGroup.MarginLayoutParams powerTextsParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
      powerTextsParams.setMarginEnd(dp(8.0F));
      powerRow.addView(powerTexts, powerTextsParams);
      powerRow.addView(powerHint);
      InterpolatorUtils.attachPressScale(powerRow, 0.98F);
      settingsList.addView(powerRow);
      LinearLayout autostartRow = new LinearLayout(getContext());
      autostartRow.setOrientation(0);
      autostartRow.setGravity(16);
      autostartRow.setClickable(true);
      autostartRow.setFocusable(true);
      autostartRow.setPadding(dp(4.0F), dp(9.0F), dp(4.0F), dp(9.0F));
      autostartRow.setOnClickListener(new ButtonClickListener(this, 2));
      LinearLayout autostartTexts = new LinearLayout(getContext());
      autostartTexts.setOrientation(1);
      TextView autostartTitle = new TextView(autostartTexts.getContext());
      autostartTitle.setText(Localizer.localize(activity, "T\u1ef1 kh\u1edfi ch\u1ea1y n\u1ec1n", "Background autostart"));
      autostartTitle.setTextSize(13.4F);
      autostartTitle.setTypeface(Typeface.create("sans-serif-medium", 0));
      autostartTitle.setTextColor(ThemeColors.primaryText(dark));
      autostartTitle.setSingleLine(true);
      autostartTexts.addView(autostartTitle);
      TextView autostartInfo = new TextView(autostartTexts.getContext());
      autostartInfo.setText(Localizer.localize(activity, "T\u1ed1i \u01b0u ch\u1ea1y n\u1ec1n tr\u00ean Android",
              "Optimize background running on Android"));
      autostartInfo.setTextSize(11.2F);
      autostartInfo.setTextColor(ThemeColors.secondaryText(dark));
      autostartInfo.setSingleLine(true);
      autostartInfo.setPadding(0, dp(1.0F), 0, 0);
      autostartTexts.addView(autostartInfo);
      ImageView autostartChevron = new ImageView(getContext());
      autostartChevron.setScaleType(center);
      autostartChevron.setImageDrawable(ClientEvents.iconDrawable(autostartChevron.getContext(), IconName.CHEVRON_RIGHT, ThemeColors.secondaryText(dark), 14.5F, 1.75F));
      ViewGroup.MarginLayoutParams autostartParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
      autostartParams.setMarginEnd(dp(6.0F));
      autostartRow.addView(autostartTexts, autostartParams);
      autostartRow.addView(autostartChevron, new LinearLayout.LayoutParams(dp(16.0F), dp(16.0F)));
      InterpolatorUtils.attachPressScale(autostartRow, 0.98F);
      settingsList.addView(autostartRow);
      LinearLayout aboutRow = new LinearLayout(getContext());
      aboutRow.setOrientation(0);
      aboutRow.setGravity(16);
      aboutRow.setClickable(true);
      aboutRow.setFocusable(true);
      aboutRow.setPadding(dp(4.0F), dp(10.0F), dp(4.0F), dp(10.0F));
      aboutRow.setOnClickListener(new ButtonClickListener(this, 3));
      TextView aboutTitle = new TextView(getContext());
      aboutTitle.setText(Localizer.text("V\u1ec1 t\u00e1c gi\u1ea3 & \u1ee6ng h\u1ed9", "About Author & Support"));
      aboutTitle.setTextSize(13.4F);
      aboutTitle.setTypeface(Typeface.create("sans-serif-medium", 0));
      aboutTitle.setTextColor(ThemeColors.primaryText(dark));
      aboutTitle.setSingleLine(true);
      aboutTitle.setEllipsize(end);
      ImageView aboutChevron = new ImageView(getContext());
      aboutChevron.setScaleType(center);
      aboutChevron.setImageDrawable(ClientEvents.iconDrawable(aboutChevron.getContext(), IconName.CHEVRON_RIGHT, ThemeColors.secondaryText(dark), 14.5F, 1.75F));
      ViewGroup.MarginLayoutParams aboutParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
      aboutParams.setMarginEnd(dp(8.0F));
      aboutRow.addView(aboutTitle, aboutParams);
      aboutRow.addView(aboutChevron, new LinearLayout.LayoutParams(dp(16.0F), dp(16.0F)));
      InterpolatorUtils.attachPressScale(aboutRow, 0.98F);
      settingsList.addView(aboutRow);
      LinearLayout checkRow = new LinearLayout(getContext());
      checkRow.setOrientation(0);
      checkRow.setGravity(16);
      checkRow.setClickable(true);
      checkRow.setFocusable(true);
      checkRow.setPadding(dp(4.0F), dp(10.0F), dp(4.0F), dp(10.0F));
      checkRow.setOnClickListener(new ButtonClickListener(this, 4));
      ImageView checkIcon = new ImageView(getContext());
      checkIcon.setScaleType(center);
      checkIcon.setImageDrawable(ClientEvents.iconDrawable(checkIcon.getContext(), IconName.REFRESH, dark ? Color.parseColor("#B8B0B4") : lightIcon, 15.0F, 1.75F));
      updateIcon = checkIcon;
      TextView checkText = new TextView(getContext());
      checkText.setText(Localizer.text("Ki\u1ec3m tra c\u1eadp nh\u1eadt", "Check for updates"));
      checkText.setTextSize(13.4F);
      checkText.setTypeface(Typeface.create("sans-serif-medium", 0));
      checkText.setTextColor(ThemeColors.primaryText(dark));
      checkText.setSingleLine(true);
      updateLabel = checkText;
      ViewGroup.MarginLayoutParams checkIconParams = new LinearLayout.LayoutParams(dp(18.0F), dp(18.0F));
      checkIconParams.setMarginEnd(dp(8.0F));
      checkRow.addView(updateIcon, checkIconParams);
      checkRow.addView(updateLabel, new LinearLayout.LayoutParams(0, -2, 1.0F));
      InterpolatorUtils.attachPressScale(checkRow, 0.98F);
      settingsList.addView(checkRow);
      settingsScroll.addView(settingsList, new ViewGroup.LayoutParams(-1, -2));
      settingsPage.addView(settingsScroll, new LinearLayout.LayoutParams(-1, 0, 1.0F));
      // The settings page is added after the main page, so it draws on top while both are visible
      // during the closeSettings cross-fade.
      pages.addView(mainPage, new FrameLayout.LayoutParams(-1, -1));
      pages.addView(settingsPage, new FrameLayout.LayoutParams(-1, -1));
      panel.addView(pages, new LinearLayout.LayoutParams(-1, -1));
      // The panel is panelWidth wide and full height, pinned to the start edge by gravity START.
      addView(panel, new FrameLayout.LayoutParams(panelWidth, -1, 8388611));
      applyTheme(null);
   }

   /**
    * Appends one setting row to parent: a title and subtitle on the left and a ToggleSwitchView2
    * on the right, with a ToggleClickListener2 on the row bound to that switch. The title and
    * subtitle colors are the same values applyTheme uses for selected and normal text. Returns the
    * switch so the caller can keep it and update it later.
    */
   public static final ToggleSwitchView2 createToggleRow(SessionDrawer drawer, LinearLayout parent, String title, String subtitle, boolean checked, FloatListener listener) {
      LinearLayout row = new LinearLayout(drawer.getContext());
      row.setOrientation(0);
      row.setGravity(16);
      row.setClickable(true);
      row.setFocusable(true);
      row.setPadding(drawer.dp(4.0F), drawer.dp(8.5F), drawer.dp(4.0F), drawer.dp(8.5F));
      LinearLayout texts = new LinearLayout(drawer.getContext());
      texts.setOrientation(1);
      TextView titleView = new TextView(drawer.getContext());
      SharedHelpers.setTextSizeAndFont(titleView, title, 13.4F, "sans-serif-medium", 0);
      boolean dark = drawer.isDark;
      titleView.setTextColor(dark ? -460036 : -15788246);
      titleView.setSingleLine(true);
      TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
      titleView.setEllipsize(end);
      TextView subtitleView = new TextView(drawer.getContext());
      subtitleView.setText(subtitle);
      subtitleView.setTextSize(11.2F);
      subtitleView.setTextColor(dark ? -7035976 : -10193781);
      subtitleView.setSingleLine(true);
      subtitleView.setEllipsize(end);
      subtitleView.setPadding(0, drawer.dp(1.0F), 0, 0);
      texts.addView(titleView);
      texts.addView(subtitleView);
      ToggleSwitchView2 toggle = new ToggleSwitchView2(drawer.getContext(), checked);
      // The listener must also be a LambdaBase, or this cast throws ClassCastException.
      toggle.listener = (LambdaBase) listener;
      ViewGroup.MarginLayoutParams textsParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
      textsParams.setMarginEnd(drawer.dp(10.0F));
      row.addView(texts, textsParams);
      row.addView(toggle);
      row.setOnClickListener(new ToggleClickListener2(toggle, 0));
      parent.addView(row);
      return toggle;
   }

   /**
    * Returns a detached one-pixel divider with 6 dp margins above and below; the caller adds it to
    * a layout. Its color matches the rules built inline in the constructor.
    */
   public static final View createDivider(SessionDrawer drawer) {
      View divider = new View(drawer.getContext());
      divider.setBackgroundColor(drawer.isDark ? 383969520 : 336533290);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 1);
      params.topMargin = drawer.dp(6.0F);
      params.bottomMargin = drawer.dp(6.0F);
      divider.setLayoutParams(params);
      return divider;
   }

   /**
    * Stores and applies a new theme mode. Tapping the current mode does nothing, so the activity
    * is not recreated for no change. Otherwise it saves the mode, applies the night mode, plays a
    * best-effort haptic, closes the panel without animation and recreates the activity. Recreation
    * is what rebuilds this drawer with a new isDark.
    */
   public static final void switchTheme(SessionDrawer drawer, View view, String mode) {
      if (ChatStore.getAppThemeMode(drawer.activity).equals(mode)) {
         return;
      }
      Activity host = drawer.activity;
      ChatStore.setAppThemeMode(host, mode);
      ThemeColors.applyNightMode(host);
      // Haptic feedback is optional; any failure is swallowed so the theme change still completes.
      try {
         view.performHapticFeedback(3);
      } catch (Throwable ignored) {
      }
      drawer.closePanel(false);
      host.recreate();
   }

   /**
    * Appends one pill-shaped chip to sessionChips. Selected chips get a tinted fill, a colored
    * stroke and medium bold text, while others use neutral colors. A dot goes before the label
    * only when dotColor is non-null, and a tap runs onClick through a DispatchingClickListener.
    * render clears the row before adding chips again.
    */
   public static final void addSessionChip(SessionDrawer drawer, String label, boolean selected, Integer dotColor, AcceptCallback onClick) {
      LinearLayout chip = new LinearLayout(drawer.getContext());
      chip.setOrientation(0);
      chip.setGravity(16);
      chip.setClickable(true);
      chip.setFocusable(true);
      GradientDrawable background = SharedHelpers.padAndNewDrawable(chip, drawer.dp(10.0F), drawer.dp(5.5F), drawer.dp(10.0F), drawer.dp(5.5F));
      background.setShape(0);
      // A 99 dp radius is more than half of any chip's height, so both ends come out fully
      // rounded.
      background.setCornerRadius(99.0F * drawer.density);
      boolean dark = drawer.isDark;
      if (selected) {
         background.setColor(Color.parseColor(dark ? "#102033" : "#F0F9FF"));
         int stroke = drawer.dp(1.0F);
         // dp(1) can round to zero on very low densities; the stroke is kept at least one pixel.
         background.setStroke(stroke < 1 ? 1 : stroke, Color.parseColor(dark ? "#4438BDF8" : "#38BDF8"));
      } else {
         background.setColor(dark ? Color.parseColor("#18FFFFFF") : -920071);
         int stroke = drawer.dp(1.0F);
         background.setStroke(stroke < 1 ? 1 : stroke, dark ? 641252856 : -1906448);
      }
      chip.setBackground(background);
      chip.setOnClickListener(new DispatchingClickListener(onClick, 0));
      if (dotColor != null) {
         View dot = new View(drawer.getContext());
         GradientDrawable dotBackground = SharedHelpers.newShapeDrawable(1);
         dotBackground.setColor(dotColor.intValue());
         dot.setBackground(dotBackground);
         ViewGroup.MarginLayoutParams dotParams = new LinearLayout.LayoutParams(drawer.dp(6.5F), drawer.dp(6.5F));
         dotParams.setMarginEnd(drawer.dp(5.5F));
         chip.addView(dot, dotParams);
      }
      TextView text = new TextView(drawer.getContext());
      text.setText(label);
      text.setTextSize(11.4F);
      text.setTypeface(Typeface.create(selected ? "sans-serif-medium" : "sans-serif", selected ? 1 : 0));
      text.setTextColor(selected ? Color.parseColor(dark ? "#7DD3FC" : "#0369A1") : dark ? -3418655 : -13418155);
      text.setSingleLine(true);
      chip.addView(text);
      InterpolatorUtils.attachPressScale(chip, 0.96F);
      ViewGroup container = drawer.sessionChips;
      ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-2, -2);
      params.setMarginEnd(drawer.dp(6.0F));
      container.addView(chip, params);
   }

   /**
    * Appends a text-only filter chip. Its id is compared with selectedFilter to pick the style;
    * the empty id is the "All" chip and "__NONE__" is the outside-project chip. Taps go to a
    * ClickHandler that holds the drawer and the id.
    */
   public static final void addFilterChip(SessionDrawer drawer, String id, String label) {
      boolean selected = Objects.equals(drawer.selectedFilter, id);
      TextView chip = new TextView(drawer.getContext());
      chip.setText(label);
      chip.setTextSize(11.2F);
      chip.setTypeface(Typeface.create(selected ? "sans-serif-medium" : "sans-serif", selected ? 1 : 0));
      boolean dark = drawer.isDark;
      chip.setTextColor(selected ? dark ? Color.parseColor("#FAF5F2") : -1 : dark ? -3418655 : -13418155);
      chip.setSingleLine(true);
      GradientDrawable background = SharedHelpers.padAndNewDrawable(chip, drawer.dp(10.0F), drawer.dp(5.0F), drawer.dp(10.0F), drawer.dp(5.0F));
      background.setShape(0);
      background.setCornerRadius(99.0F * drawer.density);
      if (selected) {
         background.setColor(Color.parseColor(dark ? "#0284C7" : "#0369A1"));
      } else {
         background.setColor(dark ? Color.parseColor("#12FFFFFF") : -920071);
         int stroke = drawer.dp(1.0F);
         background.setStroke(stroke < 1 ? 1 : stroke, dark ? 641252856 : -1906448);
      }
      chip.setBackground(background);
      chip.setClickable(true);
      chip.setFocusable(true);
      chip.setOnClickListener(new ClickHandler(drawer, id));
      InterpolatorUtils.attachPressScale(chip, 0.96F);
      ViewGroup container = drawer.filterChips;
      ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-2, -2);
      params.setMarginEnd(drawer.dp(6.0F));
      container.addView(chip, params);
   }

   /**
    * Moves progress toward target, clamped to 0..1. Any running slide is cancelled first, so a new
    * animation starts from wherever the last one stopped. When animate is false, or the distance
    * is at most 0.002, it jumps to the target through applyProgress.
    */
   public final void animateProgress(float target, boolean animate) {
      float clamped = MathUtils.clamp(target, 0.0F, 1.0F);
      targetProgress = clamped;
      ValueAnimator running = this.slideAnimator;
      if (running != null) {
         running.cancel();
      }
      this.slideAnimator = null;
      float start = this.progress;
      if (animate) {
         float distance = clamped - start;
         // Example: a move of 1.0 lasts (1.0 × 0.55 + 0.45) × 250 = 250 ms. A move of 0.1 is first
         // raised to 0.15, giving (0.0825 + 0.45) × 250, about 133 ms.
         if (!(Math.abs(distance) <= 0.002F)) {
            // Shorter moves get shorter animations, between 120 and 250 ms.
            long duration = MathUtils.clampLong(MathUtils.round((MathUtils.clamp(Math.abs(distance), 0.15F, 1.0F) * 0.55F + 0.45F) * 250.0F), 120L, 250L);
            ValueAnimator animator = ValueAnimator.ofFloat(start, clamped);
            animator.setDuration(duration);
            animator.setInterpolator(InterpolatorUtils.PATH_EASE_OUT);
            animator.addUpdateListener(new AnimatorUpdater(this, 2));
            animator.start();
            // Stored so a later call or the start of a drag can cancel it.
            this.slideAnimator = animator;
            return;
         }
      }
      applyProgress(clamped);
   }

   /**
    * Replaces the panel padding with 12 dp on every side plus the top and bottom window insets;
    * negative insets count as zero. At density 3 with a top inset of 63 px, the top padding is 36
    * + 63 = 99 px.
    */
   public final void applyInsets(int top, int bottom) {
      View panelView = this.panel;
      int start = dp(12.0F);
      int topInset = top < 0 ? 0 : top;
      int topPadding = dp(12.0F) + topInset;
      int endPadding = dp(12.0F);
      int bottomInset = bottom < 0 ? 0 : bottom;
      panelView.setPadding(start, topPadding, endPadding, dp(12.0F) + bottomInset);
   }

   /**
    * Fills one pooled row from a conversation item. Rows are reused across renders, so every part
    * (header, background, title, status, cost, dot) is set or hidden on each call. Text is
    * assigned only when it differs from what the view already shows. headerText is non-empty only
    * for the first row of a workspace group.
    */
   public final void bindSessionRow(SessionEntry entry, DaniConversationItem item, DaniUiSnapshot snap, String headerText) {
      if (headerText.length() > 0) {
         CharSequence text = entry.label.getText();
         boolean same = Objects.equals(text != null ? text.toString() : null, headerText);
         TextView label = entry.label;
         if (!same) {
            label.setText(headerText);
         }
         label.setVisibility(0);
      } else {
         entry.label.setVisibility(8);
      }
      String cid = item.conversationId;
      // A row is active only when its id is non-empty and equals snap.activeCid. Running comes
      // from the item flag or from the snapshot's running set. The unread mark is suppressed on
      // the active row.
      boolean active = cid.length() > 0 && Objects.equals(cid, snap.activeCid);
      boolean running = item.running || snap.runningCids.contains(cid);
      boolean unread = item.unreadCount > 0 && !active;
      String title = EmojiStripper.stripEmoji(item.title);
      // After emoji are stripped, an empty title falls back to a fixed label: one for the "new"
      // placeholder conversation and another for any other session.
      if (title.length() == 0) {
         if (Objects.equals(cid, "new")) {
            title = "Cu\u1ed9c tr\u00f2 chuy\u1ec7n m\u1edbi";
         } else {
            title = "Phi\u00ean l\u00e0m vi\u1ec7c";
         }
      }
      // Recorded on the entry, which the row's click and long-click listeners hold.
      entry.sessionId = cid;
      entry.displayTitle = title;
      boolean dark = this.isDark;
      entry.rowBackground.setColor(active ? dark ? 352321535 : 235869994 : 0);
      if (pendingFocusKey.length() > 0 && cid.equals(pendingFocusKey)) {
         // Briefly pops the row that was just focused.
         pendingFocusKey = "";
         View row = entry.row;
         row.animate().cancel();
         // Pop: the row starts at 91% scale and 3.2 dp lower (9.6 px at density 3), then returns
         // to rest over 260 ms with an overshoot.
         row.setScaleX(0.91F);
         row.setScaleY(0.91F);
         row.setTranslationY(3.2F * density);
         row.animate().scaleX(1.0F).scaleY(1.0F).translationY(0.0F).setDuration(260L).setInterpolator(InterpolatorUtils.OVERSHOOT_HIGH).start();
      }
      TextView titleView = entry.titleView;
      CharSequence titleText = titleView.getText();
      if (!Objects.equals(titleText != null ? titleText.toString() : null, title)) {
         titleView.setText(title);
      }
      // Active or unread rows get the stronger title color and the medium typeface.
      boolean emphasized = active || unread;
      titleView.setTextColor(emphasized ? dark ? -460036 : -15788246 : dark ? -3418655 : -13418155);
      titleView.setTypeface(Typeface.create(emphasized ? "sans-serif-medium" : "sans-serif", 0));
      TextView statusView = entry.statusView;
      if (running) {
         String task = EmojiStripper.stripEmoji(item.taskText);
         // Without task text the status shows a processing label. When Localizer.appContext is null,
         // that label stays in English.
         if (task.length() == 0) {
            Context context = Localizer.appContext;
            if (context == null) {
               task = "Processing...";
            } else {
               task = Localizer.localize(context, "\u0110ang x\u1eed l\u00fd...", "Processing...");
            }
         }
         CharSequence statusText = statusView.getText();
         if (!Objects.equals(statusText != null ? statusText.toString() : null, task)) {
            statusView.setText(task);
         }
         statusView.setVisibility(0);
      } else {
         statusView.setVisibility(8);
      }
      // An empty formatted cost hides the view instead of leaving blank space.
      String cost = (String) this.costFormatter.invoke(item.updatedTs);
      TextView costView = entry.costView;
      CharSequence costText = costView.getText();
      if (!Objects.equals(costText != null ? costText.toString() : null, cost)) {
         costView.setText(cost);
      }
      costView.setVisibility(cost.length() == 0 ? 8 : 0);
      GradientDrawable dotBackground = entry.dotBackground;
      View dotView = entry.dotView;
      // The dot shows for unread or running rows. When both hold, unread wins and its color is
      // used.
      if (unread) {
         dotBackground.setColor(dark ? Color.parseColor("#E5E0E2") : -14856488);
         dotView.setVisibility(0);
      } else if (running) {
         dotBackground.setColor(dark ? Color.parseColor("#9A9094") : -1419252);
         dotView.setVisibility(0);
      } else {
         dotView.setVisibility(8);
      }
   }

   /**
    * Applies a snapshot in stages, each with its own cache key: PC chips, then filter chips, then
    * session rows. The filter selection is checked before the list is built, so a stale filter
    * cannot hide everything. If the render key is unchanged, the method returns after the chip
    * stages and the rows are left as they are.
    */
   public final void render(DaniUiSnapshot snap) {
      snapshot = snap;
      if (settingsOpen) {
         applyTheme(snap);
      }
      MainActivity host = this.activity;
      ArrayList<SavedPcProfile> pcs = ChatStore.getPairedPcs(host);
      String activePcId = ChatStore.getPairedPcId(host);
      // When no paired PC id is stored, a fallback id is used to choose the selected chip.
      if (activePcId.length() == 0) {
         activePcId = ChatStore.getFallbackPcId(host);
      }
      // The PC chip row is rebuilt only when this key changes.
      StringBuilder pcKey = new StringBuilder();
      boolean pcOnline = snap.pcOnline;
      pcKey.append(pcOnline ? '1' : '0');
      pcKey.append('|');
      pcKey.append(activePcId);
      for (SavedPcProfile pc : pcs) {
         pcKey.append('|');
         pcKey.append(pc.pcId);
         pcKey.append(':');
         pcKey.append(pc.name);
      }
      // Example key: "1|p1|p1:Desk|p2:Lab" for an online snapshot with two saved PCs. Renaming a
      // PC, switching the active one or going offline changes it.
      String pcKeyText = pcKey.toString();
      boolean dark = this.isDark;
      if (!pcKeyText.equals(lastListKey)) {
         lastListKey = pcKeyText;
         this.sessionChips.removeAllViews();
         // With no paired PCs the row shows a single pairing chip, drawn as selected. Otherwise it
         // shows one chip per PC, followed by a "+ PC" chip.
         if (pcs.isEmpty()) {
            addSessionChip(this, Localizer.localize(host, "Gh\u00e9p \u0111\u00f4i PC (QR)", "Pair PC (QR)"), true, Color.parseColor("#F59E0B"),
                    new SessionResetTask(this, 1));
         } else {
            String pcName = ChatStore.getPairedPcName(host);
            for (SavedPcProfile pc : pcs) {
               boolean sameId = Objects.equals(pc.pcId, activePcId);
               String label = pc.name;
               boolean selected;
               // A chip is selected when its id matches the active id, or when it is the only
               // saved PC and its name equals the paired name ignoring case. Example: one PC named
               // "Desk" with another id and a paired name of "desk" is selected. With two PCs only
               // the id rule applies.
               if (!sameId && (!label.equalsIgnoreCase(pcName) || pcs.size() != 1)) {
                  selected = false;
               } else {
                  selected = true;
               }
               // Dot color has three cases: selected and online, selected but offline, and
               // unselected.
               addSessionChip(this, label, selected,
                       selected && pcOnline ? dark ? -13315175 : -16411031
                       : selected ? Color.parseColor("#F59E0B") : dark ? -7035976 : -10193781, new SessionLoadTask(selected, this, pc));
            }
            addSessionChip(this, "+ PC", false, null, new SessionResetTask(this, 2));
         }
      }
      // Collects each distinct trimmed workspace with the newest updatedTs seen; on a tie the
      // first value stays. Items without a workspace only set hasUnassigned.
      LinkedHashMap<String, Double> latestByWorkspace = new LinkedHashMap<>();
      List<DaniConversationItem> items = snap.conversations;
      boolean hasUnassigned = false;
      for (DaniConversationItem item : items) {
         String workspace = StringUtils.trim(item.workspace).toString();
         if (workspace.length() == 0) {
            hasUnassigned = true;
            continue;
         }
         Double latest = latestByWorkspace.get(workspace);
         double updated = item.updatedTs;
         if (latest != null && !(updated > latest)) {
            continue;
         }
         latestByWorkspace.put(workspace, updated);
      }
      Set<Map.Entry<String, Double>> workspaceEntries = latestByWorkspace.entrySet();
      // Workspaces are ordered with FileSortComparator(3) over these entries, then only the names
      // are kept.
      List<Map.Entry<String, Double>> sortedWorkspaces = ListOps.sortedWith(workspaceEntries, new FileSortComparator(3));
      ArrayList<String> workspaces = new ArrayList<>(SizeOps.sizeHint(sortedWorkspaces));
      for (Map.Entry<String, Double> entry : sortedWorkspaces) {
         workspaces.add(entry.getKey());
      }
      View filterScrollView = this.filterScroll;
      // With no workspace at all, the filter resets to all, the chip row hides and its key is
      // cleared, so the chips are rebuilt when workspaces reappear.
      if (workspaces.isEmpty()) {
         this.selectedFilter = "";
         if (filterScrollView.getVisibility() != 8) {
            filterScrollView.setVisibility(8);
         }
         lastFilterKey = "";
      } else {
         // Drops a filter whose workspace no longer exists, and drops "__NONE__" when every
         // conversation has a workspace.
         if (this.selectedFilter.length() > 0 && !Objects.equals(this.selectedFilter, "__NONE__") && !workspaces.contains(this.selectedFilter)) {
            this.selectedFilter = "";
         }
         if (Objects.equals(this.selectedFilter, "__NONE__") && !hasUnassigned) {
            this.selectedFilter = "";
         }
         // The key covers the selection, the ordered workspace names and the unassigned flag, so a
         // change of selection alone rebuilds the chips with new styling.
         String filterKey = this.selectedFilter + "|" + ListOps.join(workspaces, ",", null, null, null, 62) + "|" + hasUnassigned;
         if (!Objects.equals(filterKey, lastFilterKey) || filterScrollView.getVisibility() != 0) {
            lastFilterKey = filterKey;
            filterScrollView.setVisibility(0);
            filterChips.removeAllViews();
            Context context = Localizer.appContext;
            // The "All" chip always comes first, then one chip per workspace in sorted order, then
            // the outside-project chip only when some conversation has no workspace.
            addFilterChip(this, "", context != null ? Localizer.localize(context, "T\u1ea5t c\u1ea3", "All") : "All");
            for (String workspace : workspaces) {
               addFilterChip(this, workspace, workspace);
            }
            if (hasUnassigned) {
               Context noneContext = Localizer.appContext;
               addFilterChip(this, "__NONE__",
                       noneContext == null ? "Outside Project" : Localizer.localize(noneContext, "Ngo\u00e0i Project", "Outside Project"));
            }
         }
      }
      String filter = this.selectedFilter;
      // Narrows items to the selected workspace by comparing trimmed names; "__NONE__" keeps only
      // items whose trimmed workspace is empty.
      if (!Objects.equals(filter, "")) {
         ArrayList<DaniConversationItem> filtered = new ArrayList<>();
         if (Objects.equals(filter, "__NONE__")) {
            for (DaniConversationItem item : items) {
               if (StringUtils.trim(item.workspace).toString().length() == 0) {
                  filtered.add(item);
               }
            }
         } else {
            for (DaniConversationItem item : items) {
               if (Objects.equals(StringUtils.trim(item.workspace).toString(), this.selectedFilter)) {
                  filtered.add(item);
               }
            }
         }
         items = filtered;
      }
      // The new-conversation row is highlighted when the snapshot's active id is the "new"
      // placeholder. This runs before the render key check, so it updates even when the rows do
      // not.
      boolean newActive = Objects.equals(snap.activeCid, "new");
      chipBackground.setColor(newActive ? dark ? 352321535 : 235869994 : 0);
      // Maps each trimmed, non-empty pinned id to the index of its first occurrence, ignoring
      // later duplicates. Example: [" a", "b", "a"] gives a→0 and b→1.
      List<String> pinnedIds = ChatStore.getPinnedConversationIds(getContext());
      HashMap<String, Integer> pinnedRank = new HashMap<>(pinnedIds.size());
      int pinnedCount = pinnedIds.size();
      for (int index = 0; index < pinnedCount; index++) {
         String id = StringUtils.trim(pinnedIds.get(index)).toString();
         if (id.length() > 0 && !pinnedRank.containsKey(id)) {
            pinnedRank.put(id, index);
         }
      }
      // Refreshed on every render, even when the key check below returns early.
      knownKeys.clear();
      knownKeys.addAll(pinnedRank.keySet());
      // Read fresh on every render, so the next render after the preference changes shows the new
      // mode.
      boolean hidePinned = ChatStore.getPrefs(getContext()).getBoolean("hide_unpinned_sessions", false);
      // Everything the list shows goes into this key; unchanged keys skip the rebind.
      StringBuilder renderKey = new StringBuilder(items.size() * 64 + 64);
      renderKey.append(snap.activeCid);
      renderKey.append('|');
      renderKey.append(this.selectedFilter);
      renderKey.append('|');
      renderKey.append(hidePinned ? '1' : '0');
      renderKey.append('|');
      renderKey.append(ListOps.join(pinnedIds, ",", null, null, null, 62));
      renderKey.append('|');
      // For each item the key joins id, title, workspace, running flag, task text, unread count
      // and formatted cost with unit separators, one line per item. A change in any of them forces
      // a rebind.
      for (DaniConversationItem item : items) {
         boolean running = item.running || snap.runningCids.contains(item.conversationId);
         String cost = (String) this.costFormatter.invoke(item.updatedTs);
         renderKey.append(item.conversationId);
         renderKey.append('\u001f');
         renderKey.append(item.title);
         renderKey.append('\u001f');
         renderKey.append(item.workspace);
         renderKey.append('\u001f');
         renderKey.append(running ? '1' : '0');
         renderKey.append('\u001f');
         renderKey.append(item.taskText);
         renderKey.append('\u001f');
         renderKey.append(item.unreadCount);
         renderKey.append('\u001f');
         renderKey.append(cost);
         renderKey.append('\n');
      }
      String renderKeyText = renderKey.toString();
      // Nothing the rows show has changed since the last rebind.
      if (renderKeyText.equals(lastRenderKey)) {
         return;
      }
      lastRenderKey = renderKeyText;
      ImageView pinView = this.pinButton;
      Context context = getContext();
      // The pin icon is rebuilt with its size and stroke converted to pixels and kept at least 1.
      // Because the render key includes the hide flag, toggling that flag is enough to reach this
      // point.
      IconName pinIcon = hidePinned ? IconName.PIN_FILLED : IconName.PIN;
      int pinColor = dark ? Color.parseColor(hidePinned ? "#F4EFF1" : "#B0A8AC") : Color.parseColor(hidePinned ? "#0F172A" : "#64748B");
      int pinSize = MathUtils.round(16.5F * context.getResources().getDisplayMetrics().density);
      int iconSize = pinSize < 1 ? 1 : pinSize;
      float pinStroke = MathUtils.atLeast(1.8F * context.getResources().getDisplayMetrics().density, 1.0F);
      pinView.setImageDrawable(new IconDrawable(pinIcon, pinColor, iconSize, pinStroke));
      TextView empty = this.emptyText;
      // No conversations remain after filtering, so only the empty message shows.
      if (items.isEmpty()) {
         Context localeContext = Localizer.appContext;
         empty.setText(localeContext != null
                 ? Localizer.localize(localeContext, "Ch\u01b0a c\u00f3 phi\u00ean tr\u00f2 chuy\u1ec7n n\u00e0o", "No conversations yet")
                 : "No conversations yet");
         empty.setVisibility(0);
         pinnedSection.setVisibility(8);
         recentLabel.setVisibility(8);
         recentList.setVisibility(8);
         return;
      }
      ArrayList<DaniConversationItem> pinnedItems = new ArrayList<>();
      ArrayList<DaniConversationItem> otherItems = new ArrayList<>(items.size());
      // Splits items by whether their id is a pinned key. The pinned ones are then ordered by
      // RankComparator over the first-occurrence ranks.
      for (DaniConversationItem item : items) {
         if (pinnedRank.containsKey(item.conversationId)) {
            pinnedItems.add(item);
            continue;
         }
         otherItems.add(item);
      }
      if (pinnedItems.size() > 1) {
         RankComparator comparator = new RankComparator(pinnedRank);
         if (pinnedItems.size() > 1) {
            Collections.sort(pinnedItems, comparator);
         }
      }
      // With hide_unpinned_sessions set and nothing pinned, the empty text shows a hint about
      // long-pressing to pin instead of leaving the panel blank.
      if (hidePinned && pinnedItems.isEmpty()) {
         Context localeContext = Localizer.appContext;
         empty.setText(localeContext != null
                 ? Localizer.localize(localeContext,
                 "Ch\u01b0a c\u00f3 phi\u00ean n\u00e0o \u0111\u01b0\u1ee3c ghim \u00b7 Gi\u1eef v\u00e0o phi\u00ean \u0111\u1ec3 ghim",
                 "No pinned sessions \u00b7 Long-press a session to pin")
                 : "No pinned sessions \u00b7 Long-press a session to pin");
         empty.setVisibility(0);
         pinnedSection.setVisibility(8);
         recentLabel.setVisibility(8);
         recentList.setVisibility(8);
         return;
      }
      empty.setVisibility(8);
      // Pinned rows carry no group header; the pool is resized before binding so every index has
      // an entry.
      if (!pinnedItems.isEmpty()) {
         pinnedSection.setVisibility(0);
         Context localeContext = Localizer.appContext;
         pinnedLabel.setText(localeContext != null ? Localizer.localize(localeContext, "\u0110\u00e3 ghim", "Pinned") : "Pinned");
         pinnedList.setVisibility(0);
         ensureRowCount(pinnedRows, pinnedList, pinnedItems.size());
         int count = pinnedItems.size();
         for (int index = 0; index < count; index++) {
            bindSessionRow(pinnedRows.get(index), pinnedItems.get(index), snap, "");
         }
      } else {
         pinnedSection.setVisibility(8);
      }
      // With hide_unpinned_sessions set, recent rows are hidden and only pinned rows remain.
      if (hidePinned) {
         recentLabel.setVisibility(8);
         recentList.setVisibility(8);
      } else {
         boolean anyWorkspace = false;
         for (DaniConversationItem item : otherItems) {
            if (StringUtils.trim(item.workspace).toString().length() > 0) {
               anyWorkspace = true;
               break;
            }
         }
         // Grouping applies only when no filter is selected and at least one unpinned item has a
         // workspace. A selected filter always gives a flat list.
         boolean grouped = Objects.equals(this.selectedFilter, "") && anyWorkspace;
         ArrayList<BitmapTarget> rows;
         if (grouped) {
            // Groups the unpinned sessions by workspace, with a header on each group's first row.
            LinkedHashMap<String, ArrayList<DaniConversationItem>> groups = new LinkedHashMap<>();
            for (DaniConversationItem item : otherItems) {
               String key = StringUtils.trim(item.workspace).toString();
               if (key.length() == 0) {
                  key = "__NONE__";
               }
               ArrayList<DaniConversationItem> group = groups.get(key);
               if (group == null) {
                  group = new ArrayList<>();
                  groups.put(key, group);
               }
               group.add(item);
            }
            Set<Map.Entry<String, ArrayList<DaniConversationItem>>> groupEntries = groups.entrySet();
            // Groups are ordered with FileSortComparator(2); within a group, items keep their
            // snapshot order.
            List<Map.Entry<String, ArrayList<DaniConversationItem>>> sortedGroups = ListOps.sortedWith(groupEntries, new FileSortComparator(2));
            rows = new ArrayList<>(otherItems.size());
            for (Map.Entry<String, ArrayList<DaniConversationItem>> entry : sortedGroups) {
               String groupHeader;
               // Items without a workspace are grouped under "__NONE__" and shown with the
               // outside-project label.
               if (Objects.equals(entry.getKey(), "__NONE__")) {
                  Context localeContext = Localizer.appContext;
                  groupHeader = localeContext == null ? "Outside Project" : Localizer.localize(localeContext, "Ngo\u00e0i Project", "Outside Project");
               } else {
                  groupHeader = entry.getKey();
               }
               int index = 0;
               for (DaniConversationItem item : entry.getValue()) {
                  int next = index + 1;
                  if (index < 0) {
                     IndexOps.throwIndexOverflow();
                     throw null;
                  }
                  String rowHeader = index == 0 ? groupHeader : "";
                  rows.add(new BitmapTarget(item, rowHeader));
                  index = next;
               }
            }
         } else {
            // Flat list: every unpinned row, none with a header.
            rows = new ArrayList<>(SizeOps.sizeHint(otherItems));
            for (DaniConversationItem item : otherItems) {
               rows.add(new BitmapTarget(item, ""));
            }
         }
         // The "Recent" label only separates a flat list from pinned rows above it; grouped lists
         // have their own headers.
         recentLabel.setVisibility(!grouped && !pinnedItems.isEmpty() && !rows.isEmpty() ? 0 : 8);
         if (!rows.isEmpty()) {
            recentList.setVisibility(0);
            // The pool is resized first, so each index of rows has a matching entry to bind.
            ensureRowCount(recentRows, recentList, rows.size());
            int count = rows.size();
            for (int index = 0; index < count; index++) {
               BitmapTarget row = rows.get(index);
               DaniConversationItem item = (DaniConversationItem) row.first;
               String rowHeader = (String) row.second;
               bindSessionRow(recentRows.get(index), item, snap, rowHeader);
            }
         } else {
            recentList.setVisibility(8);
         }
      }
   }

   /**
    * Slides the panel closed, or snaps it shut when animate is false.
    */
   public final void closePanel(boolean animate) {
      animateProgress(0.0F, animate);
   }

   /**
    * Panel width is 84% of the screen width, capped at 324 dp and never under 236 dp. At 1080 px
    * and density 3: min(907, 972) = 907 px. At 720 px and density 3: min(604, 972) = 604, raised
    * to 708.
    */
   public final int computePanelWidth() {
      int width = Math.min((int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.84F), dp(324.0F));
      int minimum = dp(236.0F);
      return width < minimum ? minimum : width;
   }

   /**
    * Converts dp to whole pixels at the screen density; dpFloat keeps the fraction and is used for
    * corner radii.
    */
   public final int dp(float value) {
      return MathUtils.round(value * density);
   }

   public final float dpFloat(float value) {
      return value * density;
   }

   /**
    * Returns the current tracker, creating one if the last was recycled.
    */
   public final VelocityTracker obtainVelocityTracker() {
      VelocityTracker tracker = this.velocityTracker;
      if (tracker == null) {
         tracker = VelocityTracker.obtain();
         this.velocityTracker = tracker;
      }
      return tracker;
   }

   /**
    * Recycles the tracker if there is one, swallowing any exception, and clears the field in every
    * case so the next obtain starts fresh.
    */
   public final void recycleVelocityTracker() {
      try {
         VelocityTracker tracker = this.velocityTracker;
         if (tracker != null) {
            tracker.recycle();
         }
      } catch (Throwable ignored) {
      }
      this.velocityTracker = null;
   }

   /**
    * Restyles the settings controls from ChatStore: the chat mode and theme segments, all
    * switches, the power row, the agent and account text, and the update rows. snap may be null;
    * then no version is known and the update banner stays hidden. Each segment gets a new
    * background, only the selected one is filled, and only in light theme does it also get a
    * stroke.
    */
   public final void applyTheme(DaniUiSnapshot snap) {
      MainActivity host = this.activity;
      boolean directAgent = ChatStore.isDirectAgentMode(host);
      boolean dark = this.isDark;
      // Selected and normal text colors, plus the selected fill and stroke, shared by both
      // segmented controls.
      int selectedText;
      if (dark) {
         selectedText = -460036;
      } else {
         selectedText = -15788246;
      }
      int normalText;
      if (dark) {
         normalText = -7035976;
      } else {
         normalText = -10193781;
      }
      int selectedFill;
      if (dark) {
         selectedFill = Color.parseColor("#24FFFFFF");
      } else {
         selectedFill = -1;
      }
      int selectedStroke;
      if (dark) {
         selectedStroke = 0;
      } else {
         selectedStroke = -3418655;
      }
      // The subtitle describes the active chat mode; without Localizer.appContext it stays in
      // English.
      String modeText;
      if (directAgent) {
         Context context = Localizer.appContext;
         modeText = "Send voice & messages directly to Agent";
         if (context != null) {
            modeText = Localizer.localize(context, "G\u1eedi th\u1eb3ng l\u1eddi n\u00f3i & tin nh\u1eafn cho Agent",
                    "Send voice & messages directly to Agent");
         }
      } else {
         Context context = Localizer.appContext;
         modeText = "Chat via Dani voice assistant";
         if (context != null) {
            modeText = Localizer.localize(context, "Tr\u00f2 chuy\u1ec7n qua tr\u1ee3 l\u00fd gi\u1ecdng n\u00f3i Dani",
                    "Chat via Dani voice assistant");
         }
      }
      chatModeSubtitle.setText(modeText);
      TextView talkView = talkToDaniButton;
      talkView.setTextColor(!directAgent ? selectedText : normalText);
      GradientDrawable talkBackground = new GradientDrawable();
      talkBackground.setShape(0);
      // The 8 dp corner radius is shared by all five segment buttons.
      float radius = 8.0F * this.density;
      talkBackground.setCornerRadius(radius);
      talkBackground.setColor(!directAgent ? selectedFill : 0);
      if (!directAgent && !dark) {
         talkBackground.setStroke(dp(1.0F), selectedStroke);
      }
      talkView.setBackground(talkBackground);
      TextView directView = directAgentButton;
      directView.setTextColor(directAgent ? selectedText : normalText);
      GradientDrawable directBackground = new GradientDrawable();
      directBackground.setShape(0);
      directBackground.setCornerRadius(radius);
      directBackground.setColor(directAgent ? selectedFill : 0);
      if (directAgent && !dark) {
         directBackground.setStroke(dp(1.0F), selectedStroke);
      }
      directView.setBackground(directBackground);
      String themeMode = ChatStore.getAppThemeMode(host);
      // Only the three known mode strings highlight a button; any other stored mode leaves all
      // three unselected.
      boolean isLight = themeMode.equals("light");
      boolean isDarkMode = themeMode.equals("dark");
      boolean isSystem = themeMode.equals("system");
      TextView lightView = lightButton;
      lightView.setTextColor(isLight ? selectedText : normalText);
      GradientDrawable lightBackground = new GradientDrawable();
      lightBackground.setShape(0);
      lightBackground.setCornerRadius(radius);
      lightBackground.setColor(isLight ? selectedFill : 0);
      if (isLight && !dark) {
         lightBackground.setStroke(dp(1.0F), selectedStroke);
      }
      lightView.setBackground(lightBackground);
      TextView darkView = darkButton;
      darkView.setTextColor(isDarkMode ? selectedText : normalText);
      GradientDrawable darkBackground = new GradientDrawable();
      darkBackground.setShape(0);
      darkBackground.setCornerRadius(radius);
      darkBackground.setColor(isDarkMode ? selectedFill : 0);
      if (isDarkMode && !dark) {
         darkBackground.setStroke(dp(1.0F), selectedStroke);
      }
      darkView.setBackground(darkBackground);
      TextView systemView = systemButton;
      systemView.setTextColor(!isSystem ? normalText : selectedText);
      GradientDrawable systemBackground = new GradientDrawable();
      systemBackground.setShape(0);
      systemBackground.setCornerRadius(radius);
      systemBackground.setColor(!isSystem ? 0 : selectedFill);
      if (isSystem && !dark) {
         systemBackground.setStroke(dp(1.0F), selectedStroke);
      }
      systemView.setBackground(systemBackground);
      // Re-read from ChatStore each time, so a setting changed elsewhere shows here on the next
      // call.
      autoRouteToggle.setChecked(ChatStore.isAutoRoutePinned(host), false, false);
      autoSpeakToggle.setChecked(ChatStore.isPlayOnPhone(host), false, false);
      narrateToggle.setChecked(ChatStore.isNarrateIdeTasks(host), false, false);
      speakScreenOffToggle.setChecked(ChatStore.isVoiceNotifyServiceEnabled(host), false, false);
      wakeWordToggle.setChecked(ChatStore.isPassiveHotwordEnabled(host), false, false);
      pcSpeakerToggle.setChecked(ChatStore.isPlayOnPc(host), false, false);
      // Power row status: an enabled label and stronger color when ThemeColors.isPowerButtonReady
      // is true, otherwise a set-up label.
      boolean powerReady = ThemeColors.isPowerButtonReady(host);
      String powerText;
      if (powerReady) {
         Context context = Localizer.appContext;
         powerText = "Enabled";
         if (context != null) {
            powerText = Localizer.localize(context, "\u0110ang b\u1eadt", "Enabled");
         }
      } else {
         Context context = Localizer.appContext;
         powerText = "Set up";
         if (context != null) {
            powerText = Localizer.localize(context, "Thi\u1ebft l\u1eadp", "Set up");
         }
      }
      TextView power = powerHint;
      power.setText(powerText);
      power.setTextColor(powerReady ? dark ? Color.parseColor("#D5CDD0") : -16411031 : dark ? -7035976 : -10193781);
      agentLabel.setText(ChatStore.getAgentLabel(host));
      String plan = ChatStore.getSubscriptionTier(host);
      String pcName = ChatStore.getPairedPcName(host);
      String planLabel = ChatStore.formatTierLabel(plan);
      String email = StringUtils.trim(ChatStore.getAccountEmail(host)).toString();
      String account = pcName + " \u00b7 " + planLabel + " \u00b7 "
              + (ChatStore.isSignedIn(host) && email.length() > 0 ? StringUtils.substringBefore(email, "@") : Localizer.localize(host, "C\u1ee5c b\u1ed9", "Local"));
      TextView accountView = accountSubtitle;
      accountView.setText(account);
      accountView.setTextColor(Color.parseColor(dark ? "#7DD3FC" : "#0369A1"));
      // A null snapshot and a null version both become empty, which skips the banner.
      String latestVersion;
      if (snap != null) {
         latestVersion = snap.latestApkVersion;
      } else {
         latestVersion = null;
      }
      if (latestVersion == null) {
         latestVersion = "";
      }
      ImageView iconView = updateIcon;
      View updateView = updateRow;
      if (latestVersion.length() > 0) {
         // The banner shows only when the version is non-empty and UpdateChecker.isNewerVersion accepts
         // it. The check row then becomes an install action and the method returns.
         if (UpdateChecker.isNewerVersion(latestVersion)) {
            updateView.setVisibility(0);
            updateText.setText(Localizer.format("C\u1eadp nh\u1eadt v{0} m\u1edbi \u00b7 Ch\u1ea1m \u0111\u1ec3 c\u00e0i",
                    "New update v{0} \u00b7 Tap to install", latestVersion));
            Context context = getContext();
            int downloadColor = Color.parseColor(dark ? "#7DD3FC" : "#0369A1");
            // Icon size and stroke are converted to pixels with minimums of 1, so very low
            // densities still draw the icon.
            int size = MathUtils.round(15.0F * context.getResources().getDisplayMetrics().density);
            int iconSize = size >= 1 ? size : 1;
            float stroke = MathUtils.atLeast(1.8F * context.getResources().getDisplayMetrics().density, 1.0F);
            iconView.setImageDrawable(new IconDrawable(IconName.DOWNLOAD, downloadColor, iconSize, stroke));
            updateLabel.setText(Localizer.format("C\u00e0i \u0111\u1eb7t v{0}", "Install v{0}", latestVersion));
            return;
         }
      }
      // Default state: the banner is hidden and the check row shows the refresh icon and the check
      // label.
      updateView.setVisibility(8);
      Context context = getContext();
      int refreshColor = dark ? Color.parseColor("#B8B0B4") : -13418155;
      int size = MathUtils.round(15.0F * context.getResources().getDisplayMetrics().density);
      int iconSize = size >= 1 ? size : 1;
      float stroke = MathUtils.atLeast(1.75F * context.getResources().getDisplayMetrics().density, 1.0F);
      iconView.setImageDrawable(new IconDrawable(IconName.REFRESH, refreshColor, iconSize, stroke));
      Context localeContext = Localizer.appContext;
      updateLabel.setText(localeContext != null ? Localizer.localize(localeContext, "Ki\u1ec3m tra c\u1eadp nh\u1eadt", "Check for updates") : "Check for updates");
   }

   /**
    * Watches gestures without taking them until a leftward horizontal swipe is recognised;
    * returning true then routes the rest of the gesture to onTouchEvent. While the panel is closed
    * it never intercepts.
    */
   @Override
   public final boolean onInterceptTouchEvent(MotionEvent event) {
      if (progress <= 0.001F) {
         return false;
      }
      // ACTION_DOWN (0) falls through to the bottom and resets state, MOVE (2) runs the drag test,
      // UP (1) and CANCEL (3) end the gesture, and other actions are ignored.
      int actionMasked = event.getActionMasked();
      if (actionMasked != 0) {
         if (actionMasked != 1) {
            if (actionMasked == 2) {
               // Once a gesture is judged vertical, it is left to the children for the rest of its
               // length.
               if (scrollingVertically) {
                  return false;
               }
               obtainVelocityTracker().addMovement(event);
               float deltaX = event.getX() - downX;
               float deltaY = event.getY() - downY;
               // Example with slop 18: deltaX -30 and deltaY 20 start a drag, since 30 > 18 and 30
               // > 23. With deltaY 27 they do not, since 30 < 31.05.
               int slop = this.touchSlop;
               // A leftward horizontal swipe starts dragging the panel closed.
               if (deltaX < -slop && Math.abs(deltaX) > Math.abs(deltaY) * 1.15F) {
                  // A running slide is cancelled so the drag starts from the current position.
                  ValueAnimator running = this.slideAnimator;
                  if (running != null) {
                     running.cancel();
                  }
                  dragging = true;
                  dragStartX = event.getX();
                  dragStartProgress = progress;
                  ViewParent parent = getParent();
                  if (parent != null) {
                     // Stops ancestors from taking the gesture while the panel is being dragged.
                     parent.requestDisallowInterceptTouchEvent(true);
                  }
                  return true;
               }
               // Vertical movement beyond the slop and larger than horizontal movement marks the
               // gesture as vertical.
               if (Math.abs(deltaY) > slop && Math.abs(deltaY) > Math.abs(deltaX)) {
                  scrollingVertically = true;
               }
               return false;
            }
            if (actionMasked != 3) {
               return false;
            }
         }
         // On UP or CANCEL without a drag, the tracker is released here; during a drag it is kept
         // for onTouchEvent's release handling.
         if (!dragging) {
            recycleVelocityTracker();
         }
         return false;
      }
      // Resets per-gesture state and starts a fresh tracker with the down event; the down itself
      // is never intercepted.
      downX = event.getX();
      downY = event.getY();
      dragging = false;
      scrollingVertically = false;
      recycleVelocityTracker();
      obtainVelocityTracker().addMovement(event);
      return false;
   }

   /**
    * Recomputes the panel width on each measure, for example after rotation. If it changed, the
    * panel's layout width is updated and its translation rescaled for the same progress. Example:
    * at progress 0.5, going from 900 to 1000 px moves the translation from -450 to -500.
    */
   @Override
   public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int desired = computePanelWidth();
      if (desired != panelWidth) {
         panelWidth = desired;
         View panelView = this.panel;
         ViewGroup.LayoutParams layoutParams = panelView.getLayoutParams();
         FrameLayout.LayoutParams params;
         if (layoutParams instanceof FrameLayout.LayoutParams) {
            params = (FrameLayout.LayoutParams) layoutParams;
         } else {
            params = null;
         }
         if (params != null && params.width != desired) {
            params.width = desired;
            panelView.setLayoutParams(params);
         }
         float current = this.progress;
         if (current <= 0.001F) {
            panelView.setTranslationX(-(float) panelWidth);
         } else {
            panelView.setTranslationX((1.0F - current) * -(float) panelWidth);
         }
      }
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }

   /**
    * Handles the drag started by onInterceptTouchEvent. While the panel is closed and no drag is
    * active it takes nothing. Moves map the finger offset to progress, and release picks 0 or 1 by
    * velocity and position and animates there. Other events go to FrameLayout.
    */
   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      if (progress <= 0.001F && !dragging) {
         return false;
      }
      int actionMasked = event.getActionMasked();
      // Default target on release is fully open.
      float target = 1.0F;
      if (actionMasked != 1) {
         if (actionMasked == 2) {
            if (dragging) {
               obtainVelocityTracker().addMovement(event);
               // Progress follows the finger in panel widths from where the drag began. Example:
               // width 900, start progress 1.0, finger 225 px left of dragStartX gives 1 - 0.25 =
               // 0.75.
               int width = computePanelWidth();
               float panelSize = width < 1 ? 1 : width;
               float startProgress = this.dragStartProgress;
               applyProgress(MathUtils.clamp((event.getX() - dragStartX) / panelSize + startProgress, 0.0F, 1.0F));
               return true;
            }
            return super.onTouchEvent(event);
         }
         if (actionMasked != 3) {
            return super.onTouchEvent(event);
         }
      }
      if (dragging) {
         VelocityTracker tracker = obtainVelocityTracker();
         tracker.addMovement(event);
         // Velocity in px/s, capped at maxFlingVelocity.
         tracker.computeCurrentVelocity(1000, maxFlingVelocity);
         float xVelocity = tracker.getXVelocity();
         recycleVelocityTracker();
         dragging = false;
         // A cancelled drag ignores velocity and snaps by position alone, closing below 0.5.
         if (event.getActionMasked() == 3) {
            if (!(progress >= 0.5F)) {
               target = 0.0F;
            }
         } else {
            float minVelocity = this.minFlingVelocity;
            // A leftward fling faster than minFlingVelocity closes the panel, and a rightward one
            // keeps it open at any progress. Otherwise it closes below 0.55. Example: min 1080,
            // velocity -500, progress 0.6 is not a fling, and 0.6 ≥ 0.55, so the panel stays open.
            if (xVelocity < -minVelocity || !(xVelocity > minVelocity) && !(progress >= 0.55F)) {
               target = 0.0F;
            }
         }
         animateProgress(target, true);
         return true;
      }
      return super.onTouchEvent(event);
   }

   /**
    * Places the panel and scrim for a progress value. At or below 0.001 it hides both, parks the
    * panel off-screen, closes settings without animation and resets opened. Above that it shows
    * both, sets the scrim alpha to progress and slides the panel. Example: width 900 and progress
    * 0.25 give a translation of -675 px and alpha 0.25.
    */
   public final void applyProgress(float value) {
      float clamped = MathUtils.clamp(value, 0.0F, 1.0F);
      progress = clamped;
      float width = computePanelWidth();
      View panelView = this.panel;
      View scrimView = scrim;
      if (clamped <= 0.001F) {
         scrimView.setAlpha(0.0F);
         if (scrimView.getVisibility() != 8) {
            scrimView.setVisibility(8);
         }
         panelView.setTranslationX(-width);
         if (panelView.getVisibility() != 8) {
            panelView.setVisibility(8);
         }
         // Because settings closes when the panel does, the panel always reopens on the session
         // page.
         if (settingsOpen) {
            closeSettings(false);
         }
         opened = false;
      } else {
         // First visible frame of an opening: openCallback runs before the views are made visible.
         if (!opened) {
            opened = true;
            openCallback.invoke();
         }
         if (scrimView.getVisibility() != 0) {
            scrimView.setVisibility(0);
         }
         if (panelView.getVisibility() != 0) {
            panelView.setVisibility(0);
         }
         scrimView.setAlpha(clamped);
         panelView.setTranslationX((1.0F - clamped) * -width);
      }
   }

   /**
    * Returns from the settings page to the session page, and does nothing when settings is not
    * open. settingsCallback runs before any view change. Without animation both pages jump to
    * their rest state. With animation, settings fades out while moving 14 dp right, and the main
    * page fades in from 8.4 dp left, both over 180 ms.
    */
   public final void closeSettings(boolean animate) {
      if (!settingsOpen) {
         return;
      }
      settingsOpen = false;
      settingsCallback.invoke();
      View main = this.mainPage;
      // Any running page animation is cancelled so it cannot overwrite the new state.
      main.animate().cancel();
      View settings = this.settingsPage;
      settings.animate().cancel();
      if (!animate) {
         settings.setVisibility(8);
         settings.setAlpha(0.0F);
         settings.setTranslationX(0.0F);
         main.setVisibility(0);
         main.setAlpha(1.0F);
         main.setTranslationX(0.0F);
         return;
      }
      float shift = 14.0F * density;
      main.setVisibility(0);
      main.setAlpha(0.0F);
      main.setTranslationX(-shift * 0.6F);
      ViewPropertyAnimator animator = settings.animate().alpha(0.0F).translationX(shift).setDuration(180L);
      PathInterpolator interpolator = InterpolatorUtils.PATH_EASE_OUT;
      // DelayedViewUpdate runs when the settings fade ends.
      animator.setInterpolator(interpolator).withEndAction(new DelayedViewUpdate(this, 0)).start();
      main.animate().alpha(1.0F).translationX(0.0F).setDuration(180L).setInterpolator(interpolator).start();
   }

   @Override
   public final void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
      // While the panel is open, children may not block horizontal drag detection.
      if (progress > 0.001F && !scrollingVertically && disallowIntercept) {
         return;
      }
      // A request to allow interception again, and any request while the panel is closed or during
      // a vertical scroll, passes through unchanged.
      super.requestDisallowInterceptTouchEvent(disallowIntercept);
   }

   /**
    * Grows or shrinks a row pool to exactly count entries, adding each new row's container to list
    * in the same order so pool index and child index match. New rows start with header, status and
    * dot hidden until bindSessionRow sets them. Extra rows are removed from the end of both the
    * pool and the layout.
    */
   public final void ensureRowCount(ArrayList<SessionEntry> rows, LinearLayout list, int count) {
      while (rows.size() < count) {
         LinearLayout container = new LinearLayout(getContext());
         container.setOrientation(1);
         container.setClipChildren(true);
         container.setClipToPadding(true);
         TextView header = new TextView(getContext());
         header.setTextSize(11.0F);
         header.setTypeface(Typeface.create("sans-serif-medium", 1));
         boolean dark = this.isDark;
         header.setTextColor(Color.parseColor(dark ? "#7DD3FC" : "#0369A1"));
         header.setSingleLine(true);
         TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
         header.setEllipsize(end);
         header.setPadding(dp(10.0F), dp(9.0F), dp(10.0F), dp(4.0F));
         // The header stays GONE until bindSessionRow gets a non-empty group name.
         header.setVisibility(8);
         container.addView(header, new LinearLayout.LayoutParams(-1, -2));
         GradientDrawable rowBackground = new GradientDrawable();
         rowBackground.setShape(0);
         float scale = this.density;
         rowBackground.setCornerRadius(10.0F * scale);
         rowBackground.setColor(0);
         LinearLayout row = new LinearLayout(getContext());
         row.setOrientation(0);
         row.setGravity(16);
         row.setClickable(true);
         row.setFocusable(true);
         row.setLongClickable(true);
         row.setBackground(rowBackground);
         row.setPadding(dp(10.0F), dp(9.5F), dp(10.0F), dp(9.5F));
         LinearLayout texts = new LinearLayout(getContext());
         texts.setOrientation(1);
         TextView title = new TextView(getContext());
         title.setTextSize(13.8F);
         title.setTextColor(dark ? -3418655 : -13418155);
         title.setMaxLines(1);
         title.setEllipsize(end);
         TextView status = new TextView(getContext());
         status.setVisibility(8);
         status.setTextSize(11.4F);
         status.setTextColor(dark ? -7035976 : -10193781);
         status.setSingleLine(true);
         status.setEllipsize(end);
         status.setPadding(0, dp(2.0F), 0, 0);
         texts.addView(title);
         texts.addView(status);
         ViewGroup.MarginLayoutParams textsParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
         textsParams.setMarginEnd(dp(8.0F));
         row.addView(texts, textsParams);
         LinearLayout side = new LinearLayout(getContext());
         side.setOrientation(0);
         side.setGravity(16);
         TextView cost = new TextView(getContext());
         cost.setTextSize(11.0F);
         cost.setTextColor(dark ? -7035976 : -10193781);
         cost.setSingleLine(true);
         // Dot size is 6 dp but at least 5 px.
         int dotSize = MathUtils.round(scale * 6.0F);
         if (dotSize < 5) {
            dotSize = 5;
         }
         GradientDrawable dotBackground = SharedHelpers.newShapeDrawable(1);
         dotBackground.setColor(dark ? Color.parseColor("#E5E0E2") : -14856488);
         View dot = new View(getContext());
         dot.setVisibility(8);
         dot.setBackground(dotBackground);
         side.addView(cost);
         ViewGroup.MarginLayoutParams dotParams = new LinearLayout.LayoutParams(dotSize, dotSize);
         dotParams.setMarginStart(dp(6.0F));
         side.addView(dot, dotParams);
         row.addView(side, new LinearLayout.LayoutParams(-2, -2));
         container.addView(row, new LinearLayout.LayoutParams(-1, -2));
         // The entry bundles the views bindSessionRow updates, so binding never has to search the
         // view hierarchy.
         SessionEntry entry = new SessionEntry(container, header, row, rowBackground, title, status, cost, dot, dotBackground);
         // Shared between the touch and long-click listeners of the row.
         BooleanRef touchState = new BooleanRef(0);
         // Touch, click and long-click listeners are attached once, when the row is created;
         // rebinding the row does not replace them.
         row.setOnTouchListener(new PressScaleTouchListener(touchState, this));
         row.setOnClickListener(new ClickHandler(entry, this, 1));
         row.setOnLongClickListener(new PinSessionLongClickListener(entry, touchState, this));
         rows.add(entry);
         LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(-1, -2);
         containerParams.bottomMargin = dp(2.0F);
         list.addView(container, containerParams);
      }
      // Trimming from the end keeps the remaining rows at the same indexes.
      while (rows.size() > count) {
         SessionEntry removed = rows.remove(rows.size() - 1);
         list.removeView(removed.root);
      }
   }
}

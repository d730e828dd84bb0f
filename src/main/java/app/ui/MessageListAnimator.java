/*
 * Drives one frame of the chat screen's intro timeline. The caller passes the elapsed time in ms,
 * a settle fraction and two Y anchors. update() places and fades the message rows or, when no rows
 * are shown, the empty-state box, and then the input capsule, edge scrims and drawer button. View
 * positions are converted to window coordinates through the caller-supplied location array, which
 * is overwritten each frame, so the anchors are compared as window Y values. The reducedMotion and
 * expanded flags fixed at construction skip or shorten parts of the timeline, and the frame keeps
 * requesting redraws while time is under 3050 ms or settle is positive.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;

import androidx.media3.common.SharedHelpers;

import com.cysarel.standalone.MainActivity;

import math.MathUtils;
import runtime.CallbackBase;
import runtime.Checks;

public final class MessageListAnimator extends CallbackBase {
    public final MainActivity activity;
    /**
     * When true, the paired empty-state box starts at its finished entry position and only its
     * fade still follows the timeline.
     */
    public final boolean expanded;
    public final int[] location;
    public final PathInterpolator msgMotionInterpolator;
    /**
     * When true, the wordmark is not hidden, the empty-state box appears fully opaque at once, and
     * the capsule, scrims and drawer button are left untouched; message rows animate either way.
     */
    public final boolean reducedMotion;

    public MessageListAnimator(MainActivity activity, boolean reducedMotion, int[] location, PathInterpolator msgMotionInterpolator, boolean expanded) {
        this.activity = activity;
        this.reducedMotion = reducedMotion;
        this.location = location;
        this.msgMotionInterpolator = msgMotionInterpolator;
        this.expanded = expanded;
    }

    // Applies one frame of the intro animation: message rows, empty state, capsule and edge chrome.
    public final void update(Float timeMs, Float settleFraction, Float entryAnchor, Float restAnchor) {
        // All four boxed arguments are unboxed immediately, so none of them may be null.
        float time = timeMs.floatValue();
        float settle = settleFraction.floatValue();
        float entryY = entryAnchor.floatValue();
        float restY = restAnchor.floatValue();
        View view = this.activity.centerContentFrame;
        if (view == null) {
            // If the helper returns instead of throwing, throw null still ends the branch with a
            // NullPointerException; every view read below repeats this guard.
            Checks.throwUninitialized("centerContentFrame");
            throw null;
        }
        // Any alpha below 1 left on the frame is reset to 1 on the first frame that sees it.
        if (view.getAlpha() < 1.0f) {
            View frame = this.activity.centerContentFrame;
            if (frame == null) {
                Checks.throwUninitialized("centerContentFrame");
                throw null;
            }
            frame.setAlpha(1.0f);
        }
        View wordmark = this.activity.brandWordmarkView;
        if (wordmark == null) {
            Checks.throwUninitialized("brandWordmarkView");
            throw null;
        }
        // The wordmark is hidden at once rather than faded; with reduced motion it keeps whatever
        // alpha it has.
        if (wordmark.getAlpha() > 0.0f && !this.reducedMotion) {
            View wordmarkView = this.activity.brandWordmarkView;
            if (wordmarkView == null) {
                Checks.throwUninitialized("brandWordmarkView");
                throw null;
            }
            wordmarkView.setAlpha(0.0f);
        }
        View frameView = this.activity.centerContentFrame;
        if (frameView == null) {
            Checks.throwUninitialized("centerContentFrame");
            throw null;
        }
        frameView.getLocationInWindow(this.location);
        // frameTop is the frame's Y in window coordinates. Adding the list and child tops to it
        // puts rows in the same space as entryY and restY.
        float frameTop = this.location[1];
        View scroll = this.activity.scrollMessages;
        if (scroll == null) {
            Checks.throwUninitialized("scrollMessages");
            throw null;
        }
        int scrollVisibility = scroll.getVisibility();
        // Rows are animated only when the scroll view is visible (0 is View.VISIBLE) and the list
        // has children. The break at the end of that path skips the empty-state code, while a
        // visible but empty list falls through to it.
        content: {
            if (scrollVisibility == 0) {
                ViewGroup list = this.activity.listMessages;
                if (list == null) {
                    Checks.throwUninitialized("listMessages");
                    throw null;
                }
                if (list.getChildCount() > 0) {
                    View scrollView = this.activity.scrollMessages;
                    if (scrollView == null) {
                        Checks.throwUninitialized("scrollMessages");
                        throw null;
                    }
                    int scrollY = scrollView.getScrollY();
                    View listView = this.activity.listMessages;
                    if (listView == null) {
                        Checks.throwUninitialized("listMessages");
                        throw null;
                    }
                    int listTop = listView.getTop();
                    ViewGroup listGroup = this.activity.listMessages;
                    if (listGroup == null) {
                        Checks.throwUninitialized("listMessages");
                        throw null;
                    }
                    int childCount = listGroup.getChildCount();
                    // Rows scrolled out above the viewport are hidden; the first visible one starts the cascade.
                    int first = 0;
                    while (true) {
                        // If every row is above the viewport, first becomes -1 and no row is
                        // animated this frame, though all rows have been set transparent.
                        if (first >= childCount) {
                            first = -1;
                            break;
                        }
                        ViewGroup children = this.activity.listMessages;
                        if (children == null) {
                            Checks.throwUninitialized("listMessages");
                            throw null;
                        }
                        View child = children.getChildAt(first);
                        // getBottom is relative to the list, so adding listTop gives the row's
                        // bottom in the scroll content; the row is visible once that value passes
                        // scrollY.
                        if (child.getBottom() + listTop > scrollY) {
                            break;
                        }
                        child.setAlpha(0.0f);
                        first++;
                    }
                    if (first >= 0) {
                        ViewGroup firstParent = this.activity.listMessages;
                        if (firstParent == null) {
                            Checks.throwUninitialized("listMessages");
                            throw null;
                        }
                        View firstChild = firstParent.getChildAt(first);
                        View firstList = this.activity.listMessages;
                        if (firstList == null) {
                            Checks.throwUninitialized("listMessages");
                            throw null;
                        }
                        float firstTop = firstList.getTop() + frameTop + firstChild.getTop();
                        float scrollOffset = scrollY;
                        // Example: with the first visible row on screen at 400, entryY at 1200 and
                        // dp(34) at 34, the second term is 1200 + 34 − 400 = 834. That is larger
                        // than a dp(180) of 180, so step 0 starts 834 px below its place, and each
                        // later step adds 28dp more.
                        float baseOffset = Math.max(this.activity.dp(180.0f), entryY + this.activity.dp(34.0f) - (firstTop - scrollOffset));
                        ViewGroup rows = this.activity.listMessages;
                        if (rows == null) {
                            Checks.throwUninitialized("listMessages");
                            throw null;
                        }
                        int rowCount = rows.getChildCount();
                        int index = first;
                        while (index < rowCount) {
                            int step = index - first;
                            // Capping step at 6 gives every row from the seventh visible one
                            // onward the same delay and extra offset.
                            if (step > 6) {
                                step = 6;
                            }
                            // Delays are 2050 ms plus 38 ms per step, up to 2278 ms at step 6.
                            // Duration is 2985 minus the delay (935 down to 707 ms, all above the
                            // 520 floor), so every row ends its move at 2985 ms.
                            float delay = step * 38.0f + 2050.0f;
                            float duration = MathUtils.atLeast(2985.0f - delay, 520.0f);
                            float elapsed = time - delay;
                            // Before its delay, a row's elapsed time is negative and clamps to 0,
                            // so the row sits at its full offset; after its duration the value
                            // clamps to 1.
                            float interpolation = this.msgMotionInterpolator.getInterpolation(MathUtils.clamp(elapsed / duration, 0.0f, 1.0f));
                            ViewGroup rowParent = this.activity.listMessages;
                            if (rowParent == null) {
                                Checks.throwUninitialized("listMessages");
                                throw null;
                            }
                            View row = rowParent.getChildAt(index);
                            View rowList = this.activity.listMessages;
                            if (rowList == null) {
                                Checks.throwUninitialized("listMessages");
                                throw null;
                            }
                            float rowY = rowList.getTop() + frameTop + row.getTop() - scrollOffset;
                            // Translation is the larger of two terms, floored at 0. The entry
                            // offset is step × 28dp + baseOffset, scaled by 1 − eased progress.
                            // The settle offset keeps the row top at least 22dp below restY,
                            // scaled by 1 − settle. Once settle and progress both reach 1, both
                            // terms are 0.
                            row.setTranslationY(MathUtils.atLeast(Math.max((1.0f - interpolation) * (step * this.activity.dp(28.0f) + baseOffset),
                                    (1.0f - settle) * (this.activity.dp(22.0f) + restY - rowY)), 0.0f));
                            float fade = MathUtils.clamp(elapsed / 280.0f, 0.0f, 1.0f);
                            // Alpha is the smoothstep 3f² − 2f³ of a 280 ms fade from the row's
                            // delay: f = 0.5 gives (3 − 1) × 0.25 = 0.5, and f = 0.25 gives about
                            // 0.16. The empty box, capsule and chrome use the same curve.
                            row.setAlpha((3.0f - fade * 2.0f) * (fade * fade));
                            index++;
                        }
                    }
                    break content;
                }
            }
            View emptyBox = this.activity.emptyStateBox;
            if (emptyBox == null) {
                Checks.throwUninitialized("emptyStateBox");
                throw null;
            }
            // 0 is View.VISIBLE; a hidden empty box means nothing is moved in this section this
            // frame.
            if (emptyBox.getVisibility() == 0) {
                ChatStore appSettings = ChatStore.INSTANCE;
                boolean isPaired = ChatStore.isPaired(this.activity);
                View frame = this.activity.centerContentFrame;
                if (frame == null) {
                    Checks.throwUninitialized("centerContentFrame");
                    throw null;
                }
                int available = frame.getHeight() - this.activity.dp(96.0f);
                float centerY = (available < 0 ? 0 : available) * 0.5f + frameTop;
                View hint = this.activity.tvEmptyHint;
                if (hint == null) {
                    Checks.throwUninitialized("tvEmptyHint");
                    throw null;
                }
                float hintY;
                // Before the hint is laid out its height is 0, so its position is estimated as
                // 24dp below the computed centre.
                if (hint.getHeight() > 0) {
                    View box = this.activity.emptyStateBox;
                    if (box == null) {
                        Checks.throwUninitialized("emptyStateBox");
                        throw null;
                    }
                    float boxTop = frameTop + box.getTop();
                    View hintView = this.activity.tvEmptyHint;
                    if (hintView == null) {
                        Checks.throwUninitialized("tvEmptyHint");
                        throw null;
                    }
                    hintY = boxTop + hintView.getTop();
                } else {
                    hintY = this.activity.dp(24.0f) + centerY;
                }
                if (!isPaired) {
                    // Unpaired: a fixed push lands the hint at restY + 28dp, floored at 0, and it
                    // does not shrink with time or settle. With restY 900, 28dp as 28 px and hintY
                    // 700, the box moves down 228 px.
                    float offset = MathUtils.atLeast(restY + this.activity.dp(28.0f) - hintY, 0.0f);
                    View box = this.activity.emptyStateBox;
                    if (box == null) {
                        Checks.throwUninitialized("emptyStateBox");
                        throw null;
                    }
                    box.setTranslationY(offset);
                    float fade;
                    if (this.reducedMotion) {
                        fade = 1.0f;
                    } else {
                        fade = SharedHelpers.clampedProgress(time, 2055.0f, 300.0f, 0.0f, 1.0f);
                    }
                    View boxView = this.activity.emptyStateBox;
                    if (boxView == null) {
                        Checks.throwUninitialized("emptyStateBox");
                        throw null;
                    }
                    boxView.setAlpha((3.0f - fade * 2.0f) * (fade * fade));
                } else {
                    // Paired: the entry offset starts at no less than 110dp and eases to 0 over
                    // 925 ms from 2055 ms. The settle offset keeps the hint at least 28dp below
                    // entryY until settle reaches 1.
                    float maxOffset = Math.max(this.activity.dp(110.0f), this.activity.dp(28.0f) + entryY - hintY);
                    float progress;
                    float fade;
                    if (this.expanded) {
                        progress = 1.0f;
                        fade = 1.0f;
                    } else {
                        // fade starts at 1 and is replaced by the 300 ms fade only without reduced
                        // motion, so reduced motion shows the box opaque at once.
                        fade = 1.0f;
                        progress = SharedHelpers.clampedProgress(time, 2055.0f, 925.0f, 0.0f, 1.0f);
                    }
                    float entryOffset = (1.0f - this.msgMotionInterpolator.getInterpolation(progress)) * maxOffset;
                    float settleOffset = (1.0f - settle) * MathUtils.atLeast(entryY + this.activity.dp(28.0f) - hintY, 0.0f);
                    View box = this.activity.emptyStateBox;
                    if (box == null) {
                        Checks.throwUninitialized("emptyStateBox");
                        throw null;
                    }
                    box.setTranslationY(MathUtils.atLeast(Math.max(entryOffset, settleOffset), 0.0f));
                    if (!this.reducedMotion) {
                        fade = SharedHelpers.clampedProgress(time, 2055.0f, 300.0f, 0.0f, 1.0f);
                    }
                    View boxView = this.activity.emptyStateBox;
                    if (boxView == null) {
                        Checks.throwUninitialized("emptyStateBox");
                        throw null;
                    }
                    boxView.setAlpha((3.0f - fade * 2.0f) * (fade * fade));
                }
            }
        }
        // With reduced motion, none of the capsule, scrims or drawer button is written, so they
        // keep whatever alpha and translation they had.
        if (!this.reducedMotion) {
            // composerOpen is read live each frame; while it is true, the capsule is pinned
            // visible at rest instead of following the timeline.
            if (!this.activity.composerOpen) {
                // The capsule rises from 42dp below over 765 ms starting at 2220 ms, ending at
                // 2985 ms like the rows, and fades in over the first 310 ms of that span.
                float capsuleTime = time - 2220.0f;
                float rise = this.msgMotionInterpolator.getInterpolation(MathUtils.clamp(capsuleTime / 765.0f, 0.0f, 1.0f));
                float capsuleFade = MathUtils.clamp(capsuleTime / 310.0f, 0.0f, 1.0f);
                View capsule = this.activity.capsuleView;
                if (capsule == null) {
                    Checks.throwUninitialized("capsuleView");
                    throw null;
                }
                capsule.setAlpha((3.0f - capsuleFade * 2.0f) * (capsuleFade * capsuleFade));
                View capsuleView = this.activity.capsuleView;
                if (capsuleView == null) {
                    Checks.throwUninitialized("capsuleView");
                    throw null;
                }
                capsuleView.setTranslationY((1.0f - rise) * this.activity.dp(42.0f));
            } else {
                View capsule = this.activity.capsuleView;
                if (capsule == null) {
                    Checks.throwUninitialized("capsuleView");
                    throw null;
                }
                capsule.setAlpha(1.0f);
                View capsuleView = this.activity.capsuleView;
                if (capsuleView == null) {
                    Checks.throwUninitialized("capsuleView");
                    throw null;
                }
                capsuleView.setTranslationY(0.0f);
            }
            // Scrims and drawer button share one alpha, which fades in over 460 ms from 2420 ms
            // and is complete at 2880 ms.
            float chromeProgress = SharedHelpers.clampedProgress(time, 2420.0f, 460.0f, 0.0f, 1.0f);
            float chromeAlpha = (3.0f - chromeProgress * 2.0f) * (chromeProgress * chromeProgress);
            View topScrim = this.activity.topEdgeScrimView;
            if (topScrim == null) {
                Checks.throwUninitialized("topEdgeScrimView");
                throw null;
            }
            topScrim.setAlpha(chromeAlpha);
            View bottomScrim = this.activity.bottomEdgeScrimView;
            if (bottomScrim == null) {
                Checks.throwUninitialized("bottomEdgeScrimView");
                throw null;
            }
            bottomScrim.setAlpha(chromeAlpha);
            View drawerButton = this.activity.btnDrawerMenu;
            if (drawerButton == null) {
                Checks.throwUninitialized("btnDrawerMenu");
                throw null;
            }
            drawerButton.setAlpha(chromeAlpha);
        }
        // The 3050 ms cut-off comes after every timed step above has ended (rows and capsule at
        // 2985 ms, paired box at 2980 ms, chrome at 2880 ms). A positive settle keeps requesting
        // redraws regardless of time.
        if (settle > 0.0f || time < 3050.0f) {
            View frame = this.activity.centerContentFrame;
            if (frame == null) {
                Checks.throwUninitialized("centerContentFrame");
                throw null;
            }
            frame.invalidate();
        }
    }
}

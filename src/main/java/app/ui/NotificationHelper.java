/*
 * Thin static wrappers around notification, audio and vibration platform calls, each passing fixed
 * arguments so callers share the same channel ids and settings. Builders and channels are paired
 * by id: the minimal builder and channel both use cysarel_minimal_v2, and the lockscreen wake pair
 * uses cysarel_lockscreen_wake_v1.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioTrack;
import android.os.VibrationEffect;

import com.cysarel.standalone.DaniVoiceService;

public abstract class NotificationHelper {
    /**
     * Posting from this builder needs a channel with the same id, as made by
     * newLockscreenWakeChannel, to be created first.
     */
    public static Notification.Builder newLockscreenWakeBuilder(Context context) {
        return new Notification.Builder(context, "cysarel_lockscreen_wake_v1");
    }

    public static Notification.Builder newMinimalBuilder(DaniVoiceService context) {
        return new Notification.Builder(context, "cysarel_minimal_v2");
    }

    public static NotificationChannel newMinimalChannel() {
        // The channel name is fixed here, while the lockscreen wake channel takes its name from
        // the caller.
        return new NotificationChannel("cysarel_minimal_v2", "Hey Dani", 1);
    }

    public static NotificationChannel newLockscreenWakeChannel(String str) {
        return new NotificationChannel("cysarel_lockscreen_wake_v1", str, 4);
    }

    public static Intent registerReceiver(DaniVoiceService daniVoiceService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        return daniVoiceService.registerReceiver(broadcastReceiver, intentFilter, 4);
    }

    public static AudioFocusRequest.Builder newFocusRequestBuilder() {
        return new AudioFocusRequest.Builder(3);
    }

    public static AudioFocusRequest.Builder disableDelayedFocusGain(AudioFocusRequest.Builder $this$setAcceptsDelayedFocusGain) {
        // Returns the same builder, so calls can be chained.
        return $this$setAcceptsDelayedFocusGain.setAcceptsDelayedFocusGain(false);
    }

    public static AudioTrack.Builder setDefaultPerformanceMode(AudioTrack.Builder $this$setPerformanceMode) {
        return $this$setPerformanceMode.setPerformanceMode(0);
    }

    public static VibrationEffect tickVibration() {
        // One 18 ms pulse at amplitude 65 on the 1 to 255 scale.
        return VibrationEffect.createOneShot(18, 65);
    }

    public static void setTimeout(Notification.Builder $this$setTimeoutAfter) {
        // The notification is removed after 8000 ms if it has not already been cancelled.
        $this$setTimeoutAfter.setTimeoutAfter(8000);
    }

    public static void disableVibration(NotificationChannel $this$enableVibration) {
        $this$enableVibration.enableVibration(false);
    }

    public static void deleteBackgroundChannel(NotificationManager $this$deleteNotificationChannel) {
        // Only the cysarel_bg_channel id is deleted; other channels are left as they are.
        $this$deleteNotificationChannel.deleteNotificationChannel("cysarel_bg_channel");
    }

    public static void startForegroundService(Context $this$startForegroundService, Intent intent) {
        $this$startForegroundService.startForegroundService(intent);
    }

    public static void clearSound(NotificationChannel $this$setSound) {
        // Passing null for both the sound and its audio attributes makes the channel silent.
        $this$setSound.setSound(null, null);
    }

    public static void setPublicOnLockscreen(NotificationChannel $this$setLockscreenVisibility) {
        $this$setLockscreenVisibility.setLockscreenVisibility(1);
    }

    public static void hideBadge(NotificationChannel $this$setShowBadge) {
        $this$setShowBadge.setShowBadge(false);
    }
}

/*
 * Acts on a SessionDrawer in two roles. As a FloatListener, it takes a Boolean toggle value and
 * applies it to one voice or UI setting chosen by kind. As a ResultCallback, it receives whether
 * the PC responded and either starts an update download or starts a background update check. Voice
 * settings go through VoiceControl with the drawer's activity, and the drawer's themeCallback is
 * reused to report toggle changes.
 */
package app.ui;

import android.os.Handler;

import com.cysarel.standalone.DaniVoiceService;
import com.cysarel.standalone.MainActivity;

import functions.FloatListener;
import functions.ResultCallback;
import kotlin.Unit;
import runtime.FunctionBase;

public final class VoiceToggleCallback extends FunctionBase implements FloatListener, ResultCallback {
    public final int kind;
    public final SessionDrawer state;

    public VoiceToggleCallback(SessionDrawer state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public Object onResult(Object result, Object attempt) {
        // The attempt count is cast to Number but not used; a value that is not a Number would
        // throw.
        boolean pcResponded = ((Boolean) result).booleanValue();
        ((Number) attempt).intValue();
        // Server newer than this build => open download flow; otherwise no newer build => background re-check.
        Handler stateHandler = ChatStateStore.mainHandler;
        DaniUiSnapshot currentState = ChatStateStore.currentState;
        Handler updateHandler = UpdateChecker.mainHandler;
        ChatStore chatStore = ChatStore.INSTANCE;
        if (UpdateChecker.isNewerVersion(currentState.latestApkVersion)) {
            // The panel closes before the download starts.
            this.state.closePanel(false);
            UpdateChecker.launchUpdateDownload(this.state.activity, currentState.latestApkVersion);
        } else {
            MainActivity activity = this.state.activity;
            // The activity is passed both as the first and the third argument, and the second
            // argument is the inverse of pcResponded.
            UpdateChecker.startBackgroundCheck(activity, !pcResponded, activity);
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object enabled) {
        Unit unit = Unit.INSTANCE;
        SessionDrawer drawer = this.state;
        // Kind 0 sets the temp flag, 1 play-on-phone, 2 IDE task narration, 3 passes the value to
        // themeCallback, 4 the passive hotword, and any other kind play-on-PC. Each branch unboxes
        // the value, so a null argument throws.
        switch (this.kind) {
            case 0:
                boolean tempFlag = ((Boolean) enabled).booleanValue();
                DaniVoiceService.Companion companion = DaniVoiceService.Companion;
                MainActivity activity = drawer.activity;
                companion.getClass();
                VoiceControl.setTempFlag(activity, tempFlag);
                return unit;
            case 1:
                boolean playOnPhone = ((Boolean) enabled).booleanValue();
                DaniVoiceService.Companion companion2 = DaniVoiceService.Companion;
                MainActivity activity2 = drawer.activity;
                companion2.getClass();
                VoiceControl.setPlayOnPhone(activity2, playOnPhone);
                return unit;
            case 2:
                boolean narrate = ((Boolean) enabled).booleanValue();
                DaniVoiceService.Companion companion3 = DaniVoiceService.Companion;
                MainActivity activity3 = drawer.activity;
                companion3.getClass();
                VoiceControl.setNarrateIdeTasks(activity3, narrate);
                return unit;
            case 3:
                Boolean boolObj = (Boolean) enabled;
                // getClass() throws on a null value before unboxing, and the value is then
                // re-boxed through Boolean.valueOf before being passed on.
                boolObj.getClass();
                boolean v = boolObj.booleanValue();
                Boolean boxed = Boolean.valueOf(v);
                drawer.themeCallback.invoke(boxed);
                return unit;
            case 4:
                boolean passive = ((Boolean) enabled).booleanValue();
                DaniVoiceService.Companion companion4 = DaniVoiceService.Companion;
                MainActivity activity4 = drawer.activity;
                companion4.getClass();
                VoiceControl.setPassiveHotword(activity4, passive);
                MainActivity host = drawer.activity;
                // Turning the hotword on asks for the microphone permission if it is not granted
                // (request code 2099). requestPermissions does not wait for an answer, so the code
                // below runs right away.
                if (passive) {
                    if (host.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                        host.requestPermissions(new String[] { "android.permission.RECORD_AUDIO" }, 2099);
                    }
                    if (!ChatStore.isVoiceNotifyServiceEnabled(host)) {
                        // The notification service is off: switch its toggle on and report the change.
                        drawer.speakScreenOffToggle.setChecked(true, true, false);
                        drawer.themeCallback.invoke(Boolean.TRUE);
                    }
                }
                // Called for both on and off, after every change above, so the voice side reads
                // the final preferences. Of all the kinds, only this one triggers a refresh here.
                VoiceControl.onPrefsChanged(host);
                return unit;
            default:
                boolean playOnPc = ((Boolean) enabled).booleanValue();
                DaniVoiceService.Companion companion5 = DaniVoiceService.Companion;
                MainActivity activity5 = drawer.activity;
                companion5.getClass();
                VoiceControl.setPlayOnPc(activity5, playOnPc);
                return unit;
        }
    }
}

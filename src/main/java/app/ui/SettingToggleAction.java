/*
 * Callback for settings switches and the update action, with the work chosen by index. Indexes 0
 * to 3 receive a switch and its new boolean state and write the matching VoiceControl setting for
 * the activity. Any other index reads a silent flag and a number. It then either downloads a known
 * newer APK or starts a background update check.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;

import functions.ResultCallback;
import kotlin.Unit;
import runtime.Checks;
import runtime.LambdaBase;

public final class SettingToggleAction extends LambdaBase implements ResultCallback {
  public final Activity activity;
  public final int index;
  public SettingToggleAction(Activity activity, int index) {
    super();
    this.index = index;
    this.activity = activity;
  }
  @Override
  public final Object invoke(Object first, Object second) {
    switch(index) {
      case 0:
        ToggleSwitchView toggle1 = (ToggleSwitchView) first;
        boolean b1 = (Boolean) second;
        Checks.checkParamNotNull("<anonymous parameter 0>", toggle1);
        VoiceControl.setPlayOnPhone(activity, b1);
        return Unit.INSTANCE;
      case 1:
        ToggleSwitchView toggle2 = (ToggleSwitchView) first;
        boolean b2 = (Boolean) second;
        Checks.checkParamNotNull("<anonymous parameter 0>", toggle2);
        VoiceControl.setPlayOnPc(activity, b2);
        return Unit.INSTANCE;
      case 2:
        ToggleSwitchView toggle3 = (ToggleSwitchView) first;
        boolean b3 = (Boolean) second;
        Checks.checkParamNotNull("<anonymous parameter 0>", toggle3);
        VoiceControl.setTempFlag(activity, b3);
        return Unit.INSTANCE;
      case 3:
        ToggleSwitchView toggle4 = (ToggleSwitchView) first;
        boolean b4 = (Boolean) second;
        Checks.checkParamNotNull("<anonymous parameter 0>", toggle4);
        VoiceControl.setNarrateIdeTasks(activity, b4);
        return Unit.INSTANCE;
      default:
        // In this branch the first argument is a Boolean and the second a Number, unlike the
        // switch cases above.
        boolean silent = (Boolean) first;
        @SuppressWarnings("unused") int unused = ((Number) second).intValue();
        // Если более новая версия уже известна — качаем её, иначе запускаем проверку.
        Handler main = ChatStateStore.mainHandler;
        DaniUiSnapshot snap = ChatStateStore.currentState;
        Handler bg = UpdateChecker.backgroundExecutor;
        // When UpdateChecker reports the snapshot's latestApkVersion as newer, the download starts
        // at once and no new check runs.
        if (UpdateChecker.isNewerVersion(snap.latestApkVersion)) {
          UpdateChecker.launchUpdateDownload(activity, snap.latestApkVersion);
        } else {
          Activity activity2 = activity;
          // A silent call passes false and a user-started call passes true; the activity fills
          // both the first and the third argument.
          UpdateChecker.startBackgroundCheck(activity2, !silent, activity2);
        }
        return Unit.INSTANCE;
    }
  }
}

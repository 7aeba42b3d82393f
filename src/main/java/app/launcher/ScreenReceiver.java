/*
 * Handles three broadcast roles chosen by kind, and casts target to a different type for each: a
 * LockActivity to refresh, a Context for screen events, or a NotificationDispatchTask for power
 * events. Screen-off increments LockStyles.pendingCount. Screen-on compares that count with
 * the live lock activity's lastSettingsVersion to decide whether to redraw from scratch. If no
 * lock activity is alive, screen-on posts a LateStartChecker stamped with the count instead.
 */
package app.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.torvitix.minimal.LockActivity;

/**
 * Handles lock screen refresh, screen state and power connection broadcasts.
 */
public final class ScreenReceiver extends BroadcastReceiver {
    public final int kind; // 0 = refresh the lock screen, 1 = screen state, other = power connection
    public final Object target;
    public ScreenReceiver(Object target, int kind) { this.kind = kind; this.target = target; }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        switch (kind) {
        case 0: {
            LockActivity a = (LockActivity) target;
            a.updateAlarmAndBattery();
            return;
        }
        case 1:
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                // Removes all pending main-handler work, including any late-start check, before
                // the lock activity is closed on unlock.
                LockStyles.mainHandler.removeCallbacksAndMessages(null);
                if (LockActivity.isShowing()) LockStyles.logEvent((Context) target, "unlocked, closing");
                LockActivity a = (LockActivity) LockActivity.foregroundActivity.get();
                if (a != null) a.finish();
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                LockStyles.mainHandler.removeCallbacksAndMessages(null);
                // Each screen-off bumps this generation count, and the screen-on path reads it.
                LockStyles.pendingCount++;
                LockActivity a = (LockActivity) LockActivity.foregroundActivity.get();
                if (a != null) { a.setClockVisible(false); a.stopMediaUpdates(); }
                LockStyles.tryLockScreen((Context) target);
                WallpaperBlanker.scheduleBlank((Context) target);
            } else {
                // Reached for any other action this receiver gets, for example screen on.
                if (LockActivity.isShowing()) {
                    LockActivity a = (LockActivity) LockActivity.foregroundActivity.get();
                    if (a != null) {
                        Handler h = a.handler;
                        // Clears earlier posts first, then schedules one LockTask for each delay
                        // in refreshDelaysMs.
                        h.removeCallbacksAndMessages(null);
                        for (long delay : LockActivity.refreshDelaysMs)
                            h.postDelayed(new LockTask(a, 0), delay);
                        a.closeIfInterrupted("woke to an alarm or call");
                        // closeWithReason may already have finished the activity, and in that case
                        // the redraw work is skipped.
                        if (!a.isFinishing()) {
                            // Redraw from scratch if the screen went off since the last check.
                            if (LockStyles.pendingCount != a.lastSettingsVersion) {
                                a.lastSettingsVersion = LockStyles.pendingCount;
                                a.setDrawing(false);
                                a.gameView.setPlaying(false);
                            }
                            if (a.gameView.tapPending) a.gameView.scheduleRedraw();
                            a.setClockVisible(true);
                            // Refresh and fingerprint check only run once cameraChecked is set.
                            if (a.cameraChecked) a.mediaView.post(a.refreshRunnable);
                            if (a.cameraChecked) a.maybePromptFingerprint();
                        }
                    }
                } else {
                    // Check again shortly, tagged with the current screen-off count.
                    long screenOnAt = System.currentTimeMillis();
                    int gen = LockStyles.pendingCount;
                    // Posted on mainHandler, so an unlock or screen-off in the next 100 ms removes
                    // it before it runs.
                    LockStyles.mainHandler.postDelayed(new LateStartChecker((Context) target, screenOnAt, gen), 100);
                }
            }
            return;
        default:
            // Set to 1 only for ACTION_POWER_CONNECTED; any other action, such as a disconnect,
            // gives 0. The state is set before the task runs.
            PlaceTracker.batteryPluggedState =
                Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()) ? 1 : 0;
            ((NotificationDispatchTask) target).run();
            return;
        }
    }
}

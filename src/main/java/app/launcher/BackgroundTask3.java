/*
 * A multi-purpose Runnable whose mode picks both the job and how the two Object fields are cast.
 * Modes 0 and 1 write or delete AtomicFiles. Mode 4 builds the status line and posts mode 6 to
 * show it. Mode 5 seeds default pins. Mode 7 drops data for an uninstalled package. The default
 * mode unregisters a step listener.
 */
package app.launcher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AtomicFile;

import com.torvitix.minimal.LockActivity;
import com.torvitix.minimal.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class BackgroundTask3 implements Runnable {
    public final int mode;

    /**
     * Their meaning depends on mode, for example a File and a byte[] for mode 0, or an activity
     * and a string for mode 6.
     */
    public final Object target, payload;

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                final File file = (File) target;
                final byte[] bytes = (byte[]) payload;
                final AtomicFile atomicFile = new AtomicFile(file);
                FileOutputStream fos = null;
                try {
                    fos = atomicFile.startWrite();
                    fos.write(bytes);
                    atomicFile.finishWrite(fos);
                } catch (final IOException ignored) {
                    // If startWrite itself threw, there is no stream and nothing to roll back;
                    // after a failed write, failWrite leaves the previous file in place.
                    if (fos != null) atomicFile.failWrite(fos);
                }
            }
            case 1 -> {
                final File gameFile = (File) target;
                final File gameBak = ((File) payload);
                // AtomicFile.delete removes both the file and its backup copy, for each of the two
                // paths.
                new AtomicFile(gameFile).delete();
                new AtomicFile(gameBak).delete();
            }
            case 2 -> {
                final var activity = (LockActivity) target;
                final var level = (WellbeingLevel) payload;
                if (!activity.isFinishing())
                    activity.updateSocialStatus(level, LockActivity.lastUsageMillis);
            }
            case 3 -> {
                final var activity = (MainActivity) target;
                final var action = (Runnable) payload;
                // Dialogs are closed before the action runs, so anything the action opens stays on
                // screen.
                activity.dismissAllDialogs();
                action.run();
            }
            case 4 -> {
                final var level = (WellbeingLevel) payload;
                final var activity = (MainActivity) target;
                final long limit = level.limitMillis;
                activity.wellbeing.refreshUsage();
                final long used = activity.wellbeing.getUsedToday();
                final long now = System.currentTimeMillis();
                final var night = activity.wellbeing.isNightTime(now);
                // Order matters: wind-down is shown only on HIGH, at night and under the limit;
                // reaching the limit comes next; zero use comes after that; otherwise used time
                // and the remaining limit - used are shown.
                final String text = level == WellbeingLevel.HIGH && night && used < limit
                        ? "Wind-down time. Social apps rest until 6 am."
                        : used >= limit
                        ? "You've had today's social time. Nice moment to make something."
                        : used == 0
                        ? "No social media yet today. Keep it going."
                        : "Social today " + WellbeingManager.formatDuration(used)
                        + " · " + WellbeingManager.formatDuration(limit - used) + " left";
                // The text is shown from the main handler through mode 6, which also checks that
                // the activity still exists.
                activity.mainHandler.post(new BackgroundTask3(activity, text, 6));
            }
            case 5 -> {
                final var activity = (MainActivity) target;
                final var defaults = (ArrayList<String>) payload;
                // Cleared before the early return, so the flag resets even when seeding is
                // skipped.
                activity.suggestionsSeeded = false;
                if (activity.isDestroyed() || activity.homeModel.prefs.getBoolean("seeded", false))
                    return;
                ArrayList<String> pinned = activity.homeModel.getPins();
                final var hiddenSet = activity.homeModel.getHiddenPackages();
                for (final var packageName : defaults) {
                    if (hiddenSet.contains(packageName)) continue;
                    // Pins are capped at 8 here, so if 8 already exist, no defaults are added.
                    if (pinned.size() >= 8) break;
                    if (!pinned.contains(packageName)) pinned.add(packageName);
                }
                activity.homeModel.savePins(pinned);
                // Marking as seeded makes later runs return at the prefs check above.
                activity.homeModel.markSeeded();
                activity.refreshHome();
            }
            case 6 -> {
                final var activity = (MainActivity) target;
                final var text = (String) payload;
                if (!activity.isDestroyed())
                    activity.wellbeingStatus.setText(text);

            }
            case 7 -> {
                final var observer = (LauncherAppsCallback) target;
                final var packageName = (String) payload;
                final SmartAppOrder smartOrder = observer.activity.smartOrder;
                // Holds the order's lock while checking, so its install times and model change
                // together.
                synchronized (smartOrder) {
                    try {
                        smartOrder.context.getPackageManager().getPackageInfo(packageName, 0);
                    } catch (final PackageManager.NameNotFoundException ignored) {
                        smartOrder.installTimes.remove(packageName);
                        final var modelSnap = smartOrder.loadModel();
                        // Saved only when the model actually held the package.
                        if (modelSnap.removeItem(packageName))
                            smartOrder.save();
                    }
                }
            }
            default -> {
                final ShakeSensorListener listener = (ShakeSensorListener) this.target;
                final Context context = (Context) this.payload;
                // Unregisters only if this listener is still the registered one, so a newer
                // listener is not removed.
                synchronized (PlaceTracker.class) {
                    if (PlaceTracker.stepListener == listener)
                        PlaceTracker.unregisterStepSensor(context);
                }
            }
        }
    }

    public BackgroundTask3(Object target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }
}

/*
 * Runs a chain of early-return checks and calls LockStyles.launchLockActivity only when all of
 * them pass; the late start is logged only if that call returns true. The reason value acts as a
 * request id, and replayed usage events show which activities are still resumed.
 */
package app.launcher;

import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.torvitix.minimal.NotificationCenter;

import java.util.HashSet;

// Requests a late start of the lock screen when it was not preloaded, unless the screen is off, the device is unlocked,
// a call is going on, a notification blocks it or another app has come to the foreground since the start time.
public final class LateStartChecker implements Runnable {
    public final Context context;
    public final long startTime;
    public final int reason;

    public LateStartChecker(Context context, long startTime, int reason) {
        this.context = context;
        this.startTime = startTime;
        this.reason = reason;
    }

    @Override
    public final void run() {
        if (!LockStyles.canShowLockScreen(context)) return;
        PowerManager power = context.getSystemService(PowerManager.class);
        // A task whose reason no longer equals pendingCount is stale; for example, one created
        // with 3 that runs after the count reached 4 does nothing.
        if (reason != LockStyles.pendingCount
                || (power != null && !power.isInteractive())) return;

        KeyguardManager km = context.getSystemService(KeyguardManager.class);
        if (km == null || !km.isKeyguardLocked()) return;
        AudioManager audio = context.getSystemService(AudioManager.class);
        // Any mode other than MODE_NORMAL, such as ringing or being in a call, stops the start.
        if (audio != null && audio.getMode() != AudioManager.MODE_NORMAL) return;
        if (!WellbeingManager.getInstance(context).hasUsageAccess()) return;

        if (!NotificationCenter.isConnected() || NotificationCenter.shouldSuppress()) return;

        NotificationListenerService listener = NotificationCenter.instance;
        StatusBarNotification[] active = null;
        if (listener != null) {
            try {
                active = listener.getActiveNotifications();
            } catch (RuntimeException e) {
                // The listener may not be connected; treat it as no notifications.
            }
        }
        // A null array, whether from a missing listener or a caught exception, becomes empty, so
        // the loop below runs zero times.
        if (active == null) active = new StatusBarNotification[0];
        for (StatusBarNotification sbn : active) {
            // A single ongoing activity notification is enough to cancel the start.
            if (NotificationCenter.isOngoingActivity(sbn.getNotification())) return;
        }

        boolean appInForeground = false;
        if (WellbeingManager.getInstance(context).hasUsageAccess()) {
            // The window opens three seconds before startTime; a start of 10000 reads events from
            // 7000 up to now, so a resume just before the start is still seen.
            UsageEvents events = context.getSystemService(UsageStatsManager.class).queryEvents(startTime - 3000L, System.currentTimeMillis());
            if (events != null) {
                // Home screens, this app and the system UI do not count as foreground apps.
                HashSet homeApps = new HashSet();
                for (ResolveInfo info : context.getPackageManager().queryIntentActivities(
                        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)) {
                    homeApps.add(info.activityInfo.packageName);
                }
                homeApps.add(context.getPackageName());
                homeApps.add("com.android.systemui");
                HashSet resumed = new HashSet();
                UsageEvents.Event event = new UsageEvents.Event();
                // Activities are keyed as package/class: a resume adds one, and a pause or stop
                // removes it. So if A resumes and then pauses while B only resumes, just B
                // remains.
                while (events.getNextEvent(event)) {
                    String activity = event.getPackageName() + "/" + event.getClassName();
                    switch (event.getEventType()) {
                        case UsageEvents.Event.ACTIVITY_RESUMED:
                            // Resumes of home apps, this app and the system UI are skipped; their
                            // later pause or stop calls remove on an absent entry, which changes
                            // nothing.
                            if (!homeApps.contains(event.getPackageName())) resumed.add(activity);
                            break;
                        case UsageEvents.Event.ACTIVITY_PAUSED:
                        case UsageEvents.Event.ACTIVITY_STOPPED:
                            resumed.remove(activity);
                            break;
                    }
                }
                appInForeground = !resumed.isEmpty();
            }
        }

        if (appInForeground || !LockStyles.launchLockActivity(context)) return;
        LockStyles.logEvent(context, "on: was not preloaded, late start requested");
    }
}

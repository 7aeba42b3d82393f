/*
 * Background poller on its own handler thread that decides when to interrupt a running app with a
 * pause check. start creates one shared instance and posts a ViewTask. run calls checkUsage
 * and reposts itself after the returned delay, or stops when that delay is not positive.
 * checkUsage refreshes usage, finds a running package the filter accepts, and, once the limit,
 * cooldown and interruption guards pass, either launches PauseActivity directly or posts a
 * high-importance notification that opens it. The static notificationActive flag is shared by
 * cancelNotification and showNotification.
 */
package app.launcher;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import com.torvitix.minimal.NotificationCenter;
import com.torvitix.minimal.PauseActivity;
import com.torvitix.minimal.R;

public final class WellbeingWatcher implements Runnable {
    private static final int NOTIFICATION_ID = 1;

    // Tracks whether our pause notification may currently be posted.
    public static volatile boolean notificationActive = true;

    /**
     * Single shared watcher, created lazily in start under the class lock.
     */
    public static WellbeingWatcher instance;

    public final Context context;
    /**
     * When no notification is flagged as posted, this returns without calling the system; the flag
     * is cleared before the cancel.
     */
    public static void cancelNotification(final Context context) {
        if (!notificationActive) return;
        notificationActive = false;
        var manager = context.getSystemService(NotificationManager.class);
        manager.cancel(NOTIFICATION_ID);
    }

    public final Handler handler;

    /**
     * Synchronized, so concurrent calls create only one watcher, which holds the application
     * context. Each call posts another ViewTask.
     */
    public static synchronized void start(final Context context) {
        if (instance == null) {
            instance = new WellbeingWatcher(context.getApplicationContext());
        }
        instance.handler.post(new ViewTask(instance, 2));
    }

    public WellbeingWatcher(final Context context) {
        this.context = context;
        this.settings = WellbeingManager.getInstance(context);
        this.powerManager = context.getSystemService(PowerManager.class);
        // Checks and the wake receiver all run on this dedicated looper, so they execute one at a
        // time.
        var thread = new HandlerThread("wellbeing-watcher");
        thread.start();
        this.handler = new Handler(thread.getLooper());
        // Re-check the moment the user comes back instead of up to a tick later.
        var wake = new IntentFilter(Intent.ACTION_SCREEN_ON);
        wake.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(new ActionReceiver2(1), wake, null, handler, Context.RECEIVER_NOT_EXPORTED);
    }

    public final WellbeingManager settings;
    public final PowerManager powerManager;
    /**
     * Elapsed realtime of the last prompt; starting at -20000 lets the first check pass the
     * 20-second cooldown even right after boot.
     */
    public long lastLaunchTime = -20000;

    @Override
    public void run() {
        long delay;
        try {
            delay = checkUsage();
        } catch (RuntimeException e) {
            delay = 15000;
        }
        // A non-positive delay stops polling until something posts this runnable again.
        if (delay > 0) {
            handler.postDelayed(this, delay);
        }
    }

    public long checkUsage() {
        WellbeingLevel level = settings.getLevel();
        // Without a level or usage access, the notification is withdrawn and polling stops.
        if (level == null || !settings.hasUsageAccess()) {
            cancelNotification(context);
            return -1;
        }
        // With the screen off, polling stops and the notification is left as it is.
        if (!powerManager.isInteractive()) {
            return -1;
        }
        settings.refreshUsage();
        String foreground = settings.usageTracker.findMatching(new AppFilterPredicate(settings, 1));
        if (foreground == null) {
            // The user left the distracting app - a pending check has nothing to catch.
            cancelNotification(context);
            return 15000;
        }
        long now = System.currentTimeMillis();
        UsageTracker tracker = settings.usageTracker;
        AppFilterPredicate filter = new AppFilterPredicate(settings, 1);
        long sessionStart;
        synchronized (tracker) {
            // Checked again under the tracker lock, so lastSessionStart is read only while an
            // accepted package is still running; otherwise sessionStart is 0 and sessionUsage
            // equals now.
            if (tracker.findMatching(filter) == null) {
                sessionStart = 0;
            } else {
                sessionStart = tracker.lastSessionStart;
            }
        }
        long sessionUsage = now - sessionStart;
        boolean over = WellbeingManager.isOverLimit(level, settings.getUsedToday(), now);
        long elapsed = SystemClock.elapsedRealtime();
        // While the pause screen is resumed or an allowance covers the app, the check repeats
        // every 5 seconds.
        if (PauseActivity.resumed || settings.hasAllowance(foreground, over)) {
            return 5000;
        }
        // A 20-second cooldown between prompts: 12000 ms after the last launch gives 8000, while
        // 18000 ms gives max(5000, 2000) = 5000.
        long remainingPoll = 20000 - (elapsed - lastLaunchTime);
        if (remainingPoll > 0) {
            return Math.max(5000, remainingPoll);
        }
        // A grace dismissed mid-session must not instantly re-prompt. The flag only covers
        // sessions that began before the dismissal; a value too far in the future is dropped.
        var prefs = settings.prefs;
        long ack = prefs.getLong("wellbeing_ack_session", 0);
        long nowForGuard = System.currentTimeMillis();
        if (ack > nowForGuard + 60000) {
            prefs.edit().remove("wellbeing_ack_session").apply();
            ack = 0;
        }
        // A session that began after the dismissal is in its first minute.
        boolean freshSession = sessionStart > ack && sessionUsage < 60000;
        // Below the daily limit and outside a fresh session, the prompt waits for the session
        // trigger. At night this is half the session limit, or two thirds for LOW, so a 1800000 ms
        // limit gives 900000 ms, or 1200000 ms for LOW.
        if (!over && !freshSession) {
            long bannerTrigger = WellbeingManager.isNightTime(now)
                    ? (level == WellbeingLevel.LOW ? level.reminderMillis * 2 / 3 : level.reminderMillis / 2) : level.reminderMillis;
            if (sessionUsage < bannerTrigger) {
                return 5000;
            }
        }
        // A phone call cannot be interrupted.
        var audio = context.getSystemService(AudioManager.class);
        if (audio != null && audio.getMode() != AudioManager.MODE_NORMAL) {
            return 5000;
        }
        // A locked keyguard or suppression by the notification center also defers the prompt by 5
        // seconds instead of stopping polling.
        var keyguard = context.getSystemService(KeyguardManager.class);
        if (keyguard != null && keyguard.isKeyguardLocked()) {
            return 5000;
        }
        if (NotificationCenter.isConnected() && NotificationCenter.shouldSuppress()) {
            return 5000;
        }
        // The cooldown starts before the launch attempt, so it also applies when the fallback
        // notification is used.
        lastLaunchTime = elapsed;
        Intent check = new Intent(context, PauseActivity.class)
                .putExtra("mode", "check")
                .putExtra("package", foreground)
                .putExtra("session", sessionUsage)
                .putExtra("session_start", sessionStart)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Launch directly only while holding the HOME role; otherwise fall back to the notification.
        long postedAt = System.currentTimeMillis();
        RoleManager roleManager = context.getSystemService(RoleManager.class);
        boolean home = roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_HOME);
        boolean launched = home;
        if (launched) {
            try {
                context.startActivity(check);
            } catch (RuntimeException ignored) {
                // Fall through to the notification below.
                launched = false;
            }
        }
        if (!launched) {
            showNotification(check);
        } else {
            // After a direct launch, refresh a notification that is still showing, or check
            // again shortly.
            boolean notificationShown = false;
            // Active notifications are read only when the flag says one may be posted; a failure
            // while reading them counts as not shown.
            if (notificationActive) {
                try {
                    StatusBarNotification[] posted = context.getSystemService(NotificationManager.class)
                            .getActiveNotifications();
                    for (StatusBarNotification notification : posted) {
                        if (notification.getId() == NOTIFICATION_ID) {
                            notificationShown = true;
                            break;
                        }
                    }
                } catch (RuntimeException ignored) {
                }
            }
            if (notificationShown) {
                showNotification(check);
            } else {
                // DeferredAction receives the post time and the intent and runs 2 seconds later on
                // the watcher thread.
                handler.postDelayed(new DeferredAction(this, postedAt, check), 2000);
            }
        }
        // After a prompt, the next check comes 20 seconds later.
        return 20000;
    }

    public void showNotification(final Intent check) {
        var manager = context.getSystemService(NotificationManager.class);
        // With notifications disabled, nothing is posted and notificationActive is not set.
        if (!manager.areNotificationsEnabled()) {
            return;
        }
        // Creating a channel that already exists does not change its importance, so this call can
        // run on every prompt.
        manager.createNotificationChannel(new NotificationChannel("time_check", "Time checks",
                NotificationManager.IMPORTANCE_HIGH));
        var builder = new Notification.Builder(context, "time_check")
                .setSmallIcon(R.drawable.ic_stat_torvitix)
                .setContentTitle("Time for a pause")
                .setContentText("Tap for a quick check-in before you carry on.")
                .setContentIntent(PendingIntent.getActivity(context, 0, check,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                // Re-checks reuse this id; re-delivering to the shade would re-alert the
                // user on every check, since IMPORTANCE_HIGH makes notify() sound/vibrate.
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_REMINDER);
        // The flag is set before notify, so a later cancelNotification does not skip the cancel.
        notificationActive = true;
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}

/*
 * The app's notification listener. While the system has it bound, instance holds it, so the lock
 * screen and its triggers can read the active notifications; each change runs the Tasks waiting
 * in pendingNotices on the main thread. A lock screen skipped for the listener, an alarm, a call or
 * an ongoing activity is retried once that has passed.
 */
package com.torvitix.minimal;

import android.app.Notification;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import app.launcher.NotificationDispatchTask;
import app.launcher.NotificationLogTask;
import app.launcher.Task;

import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationCenter extends NotificationListenerService {
    public static volatile NotificationCenter instance;
    public static final CopyOnWriteArrayList<Task> pendingNotices = new CopyOnWriteArrayList<>();
    public static int[] quietMinutes = new int[0];
    static final Handler handler = new Handler(Looper.getMainLooper());

    public static boolean isConnected() {
        return instance != null;
    }

    /** True while an alarm or a call is showing, when the lock screen must stay away. */
    public static boolean shouldSuppress() {
        NotificationCenter listener = instance;
        if (listener == null) return false;
        StatusBarNotification[] active;
        try {
            active = listener.getActiveNotifications();
        } catch (RuntimeException e) {
            return false;
        }
        if (active == null) return false;
        for (StatusBarNotification sbn : active) {
            String category = sbn.getNotification().category;
            if (Notification.CATEGORY_ALARM.equals(category) || Notification.CATEGORY_CALL.equals(category)) return true;
        }
        return false;
    }

    /** An ongoing navigation, workout or stopwatch. */
    public static boolean isOngoingActivity(Notification n) {
        if ((n.flags & Notification.FLAG_ONGOING_EVENT) == 0) return false;
        return Notification.CATEGORY_NAVIGATION.equals(n.category) || Notification.CATEGORY_WORKOUT.equals(n.category)
                || Notification.CATEGORY_STOPWATCH.equals(n.category);
    }

    void changed() {
        handler.post(new NotificationDispatchTask(0));
    }

    @Override
    public void onListenerConnected() {
        instance = this;
        changed();
        handler.post(new NotificationLogTask(this, 2));
    }

    @Override
    public void onListenerDisconnected() {
        instance = null;
        changed();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        changed();
        // A call's notification is updated when the call ends.
        if (Notification.CATEGORY_CALL.equals(sbn.getNotification().category)) handler.post(new NotificationLogTask(this, 3));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        changed();
        Notification n = sbn.getNotification();
        int event = Notification.CATEGORY_ALARM.equals(n.category) ? 0 : isOngoingActivity(n) ? 1
                : Notification.CATEGORY_CALL.equals(n.category) ? 3 : -1;
        if (event >= 0) handler.post(new NotificationLogTask(this, event));
    }
}

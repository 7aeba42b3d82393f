/*
 * Runs lock-screen jobs chosen by kind: 0 asks the activity to close if it is unlocked, 1
 * refreshes notifications, and any other value starts watching active media sessions. Every kind
 * except 0 acts only while audioCallbackRegistered is set and the activity is not finishing.
 */
package app.launcher;

import android.content.ComponentName;
import android.media.session.MediaSessionManager;
import android.provider.Settings;

import com.torvitix.minimal.LockActivity;
import com.torvitix.minimal.NotificationCenter;

public final class LockTask implements Runnable {
    public final int kind;
    public final LockActivity activity;

    public LockTask(LockActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            activity.closeIfUnlocked();
            break;
        case 1:
            if (activity.audioCallbackRegistered && !activity.isFinishing()) {
                activity.refreshNotifications();
            }
            break;
        default:
            // The null check means registration happens at most once per activity. Sessions are
            // watched only when lock-screen notifications are shown (the setting defaults to
            // shown) and the notification listener is connected, because the session manager needs
            // that listener's component.
            if (activity.audioCallbackRegistered && !activity.isFinishing() && activity.sessionsListener == null) {
                MediaSessionManager ms = activity.getSystemService(MediaSessionManager.class);
                boolean showNotifications = Settings.Secure.getInt(activity.getContentResolver(), "lock_screen_show_notifications", 1) != 0;
                if (ms == null || !showNotifications || !NotificationCenter.isConnected()) {
                    activity.setActiveController(null);
                } else {
                    ComponentName nls = new ComponentName(activity, NotificationCenter.class);
                    ActiveSessionsListener listener = new ActiveSessionsListener(activity);
                    try {
                        // The listener is stored only after registration succeeds, and the current
                        // sessions are pushed at once instead of waiting for the first change. If
                        // the call is refused, for example with a SecurityException, the
                        // controller is cleared.
                        ms.addOnActiveSessionsChangedListener(listener, nls);
                        activity.sessionsListener = listener;
                        activity.chooseMediaController(ms.getActiveSessions(nls));
                    } catch (RuntimeException e) {
                        activity.setActiveController(null);
                    }
                }
            }
        }
    }
}

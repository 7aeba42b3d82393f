/*
 * Retries the lock through LockStyles for the notification center, passing a reason string
 * picked by event: 0, 1 and 2 each map to their own reason, and any other code counts as a call
 * notification update.
 */
package app.launcher;

import com.torvitix.minimal.NotificationCenter;

public final class NotificationLogTask implements Runnable {
    public final int event;

    public final NotificationCenter center;

    @Override
    public final void run() {
        switch (event) {
            case 0 ->  {
                LockStyles.retryLock(center, "alert ended");
            }
            case 1 -> {
                LockStyles.retryLock(center, "navigation or workout ended");
            }
            case 2 -> {
                LockStyles.retryLock(center, "notifications connected");
            }
            default -> LockStyles.retryLock(center, "call notification updated");
        }
    }

    public NotificationLogTask(final NotificationCenter center, final int event) {
        this.event = event;
        this.center = center;
    }
}

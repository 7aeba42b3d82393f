/*
 * Reacts to a keyguard dismiss request: a cancel only clears dismissPending, an error clears it
 * and finishes the lock activity, and success finishes the activity and leaves dismissPending as
 * it is.
 */
package app.launcher;

import android.app.KeyguardManager;

import com.torvitix.minimal.LockActivity;

public final class KeyguardDismissWatcher extends KeyguardManager.KeyguardDismissCallback {
    public final LockActivity activity;

    public KeyguardDismissWatcher(LockActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismissCancelled() {
        activity.dismissPending = false;
    }

    @Override
    public final void onDismissError() {
        activity.dismissPending = false;
        activity.finish();
    }

    @Override
    public final void onDismissSucceeded() {
        activity.finish();
    }
}

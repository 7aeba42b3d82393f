/*
 * Forwards media session changes to the lock screen: the system calls onActiveSessionsChanged with
 * the current controllers, and the listener passes that list unchanged to the held LockActivity.
 */
package app.launcher;

import android.media.session.MediaSessionManager;

import com.torvitix.minimal.LockActivity;

import java.util.List;

public final class ActiveSessionsListener implements MediaSessionManager.OnActiveSessionsChangedListener {
    public final LockActivity activity;

    public ActiveSessionsListener(LockActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActiveSessionsChanged(List controllers) {
        activity.chooseMediaController(controllers);
    }
}

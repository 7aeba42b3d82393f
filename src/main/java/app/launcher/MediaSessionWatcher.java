/*
 * Media controller callback for the lock activity: metadata and playback state changes both ask it
 * to redraw its media UI, and a destroyed session clears its active controller.
 */
package app.launcher;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import com.torvitix.minimal.LockActivity;

public final class MediaSessionWatcher extends MediaController.Callback {
    public final LockActivity activity;

    public MediaSessionWatcher(LockActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onMetadataChanged(MediaMetadata metadata) {
        activity.updateMediaView();
    }

    @Override
    public final void onPlaybackStateChanged(PlaybackState state) {
        activity.updateMediaView();
    }

    @Override
    public final void onSessionDestroyed() {
        activity.setActiveController(null);
    }
}

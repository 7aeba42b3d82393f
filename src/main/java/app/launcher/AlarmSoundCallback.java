/*
 * Audio playback callback bound to one lock activity, which it closes.
 */
package app.launcher;

import android.media.AudioManager;

import com.torvitix.minimal.LockActivity;

import java.util.List;

// Tells the lock activity whenever the audio playback configuration changes.
public final class AlarmSoundCallback extends AudioManager.AudioPlaybackCallback {
    public final LockActivity activity;

    public AlarmSoundCallback(LockActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPlaybackConfigChanged(List configs) {
        // The configurations are never inspected, so even a change that stops sound closes the
        // activity with this same reason.
        activity.closeIfInterrupted("alarm or ringtone sound started");
    }
}

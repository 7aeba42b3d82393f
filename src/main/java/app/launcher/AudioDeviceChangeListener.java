/*
 * Runs the shared refresher whenever audio devices are added or removed, without looking at which
 * devices changed.
 */
package app.launcher;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

public final class AudioDeviceChangeListener extends AudioDeviceCallback {
    public final NotificationDispatchTask refresher;

    public AudioDeviceChangeListener(NotificationDispatchTask refresher) {
        this.refresher = refresher;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] devices) {
        refresher.run();
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
        refresher.run();
    }
}

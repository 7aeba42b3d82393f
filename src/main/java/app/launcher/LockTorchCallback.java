/*
 * Receives CameraManager torch callbacks and updates the LockActivity torch button, acting only on
 * events for activity.torchCameraId and ignoring other cameras.
 */
package app.launcher;

import android.hardware.camera2.CameraManager;

import com.torvitix.minimal.LockActivity;

/**
 * Follows the torch state and availability for the lock screen's torch button.
 */
public final class LockTorchCallback extends CameraManager.TorchCallback {
    public final LockActivity activity;

    public LockTorchCallback(LockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTorchModeChanged(String cameraId, boolean on) {
        if (!cameraId.equals(activity.torchCameraId)) return;
        // Any change re-enables the button, undoing the disable set when the torch was
        // unavailable.
        activity.torchButton.setEnabled(true);
        LockActivity.setTorchState(activity, on);
    }

    @Override
    public void onTorchModeUnavailable(String cameraId) {
        if (!cameraId.equals(activity.torchCameraId)) return;
        // Unavailable is shown as off, disabled and dimmed to 0.3 alpha.
        LockActivity.setTorchState(activity, false);
        activity.torchButton.setEnabled(false);
        activity.torchButton.setAlpha(0.3f);
    }
}

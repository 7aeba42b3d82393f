/*
 * Handles a dialog button for one runtime permission. If the permission is already granted, the
 * grant path runs at once with the request code. Otherwise the system prompt is requested, and its
 * result comes back under the same code.
 */
package app.launcher;

import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.torvitix.minimal.MainActivity;

/** Dialog click: request the permission, or go on if it is already granted. */
public final class PermissionClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String permission;
    /**
     * Passed both to the system request and to onPermissionGranted, so both paths report under the
     * same code.
     */
    public final int requestCode;

    @Override
    public final void onClick(final DialogInterface d, final int w) {
        /// already granted: skip the system request
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
            activity.onPermissionGranted(requestCode);
        else
            activity.requestPermissions(new String[]{permission}, requestCode);
    }

    public PermissionClickListener(final MainActivity activity, final String permission, final int requestCode) {
        this.activity = activity;
        this.permission = permission;
        this.requestCode = requestCode;
    }
}

/*
 * Dispatches taps on lock screen controls by an action code set at construction: drawing on and
 * off, cycling the lock style, media skips with -1, 0 or 1, opening the secure camera, toggling
 * the torch and, for any other code, dismissing the keyguard. Runtime failures of the camera and
 * torch calls are swallowed, so those taps do nothing instead of crashing the screen.
 */
package app.launcher;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.view.View;

import com.torvitix.minimal.LockActivity;

import java.util.Arrays;
import java.util.List;

public final class LockClickListener implements View.OnClickListener {

    public final int action;
    public final LockActivity activity;

    public LockClickListener(LockActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                // A first tap turns drawing on; a tap while already drawing clears the doodle and
                // stays in drawing mode, leaving action 1 to turn it off.
                if (activity.drawing) { activity.doodleView.clear(); } else { activity.setDrawing(true); }
                break;
            case 1: activity.setDrawing(false); break;
            case 2: {
                // Cycle to the style after the current one.
                List styles = Arrays.asList(LockStyles.lockStyles);
                // E.g. styles [a, b, c] with current c: index 2 + 1 = 3, 3 % 3 = 0, so a is saved;
                // a current style not in the list gives -1 + 1 = 0, the first style.
                String s = (String) styles.get(
                        (styles.indexOf(LockStyles.getLockStyle(activity)) + 1) % styles.size());
                activity.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit()
                        .putString("lock_style", s).apply();
                // apply() updates the in-memory preferences at once, so reads from the same
                // preferences here already see the new style.
                activity.applyLockStyle();
                break;
            }
            case 3: activity.controlMedia(-1); break;
            case 4: activity.controlMedia(0); break;
            case 5: activity.controlMedia(1); break;
            case 6:
                try { activity.startActivity(activity.secureCameraIntent()); }
                catch (RuntimeException ignored) {}
                break;
            case 7:
                try {
                    CameraManager cm = activity.getSystemService(CameraManager.class);
                    // The torch is asked for the opposite of torchOn; torchOn itself is not
                    // changed here.
                    cm.setTorchMode(activity.torchCameraId, !activity.torchOn);
                } catch (CameraAccessException | RuntimeException ignored) {}
                break;
            default: activity.requestUnlock();
        }
    }
}

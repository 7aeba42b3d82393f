/*
 * Cleans up after a MainActivity dialog is dismissed: the dialog is dropped from the activity's
 * openDialogs, and then, depending on the mode, either the static setup guard is cleared or
 * pending actions are run.
 */
package app.launcher;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torvitix.minimal.MainActivity;

public final class DialogDismissListener2 implements DialogInterface.OnDismissListener {
    public final int mode;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public DialogDismissListener2(MainActivity activity, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface d) {
        // Both modes remove the dialog before checking isDestroyed, so the tracking collection
        // stops holding it even when the activity is already gone.
        switch (mode) {
            case 0:
                activity.openDialogs.remove(dialog);
                // Only lift the guard while the activity is still alive.
                if (!activity.isDestroyed()) MainActivity.setupDialogPending = false;
                break;
            default:
                activity.openDialogs.remove(dialog);
                // Only run follow-up actions while the activity is still alive.
                if (!activity.isDestroyed()) activity.runPendingActions();
                break;
        }
    }
}

/*
 * Reacts to audio mode changes. Kind 0 closes the lock activity on any mode change. Other kinds
 * ask LockStyles to retry the lock once the mode returns to normal.
 */
package app.launcher;

import android.content.Context;
import android.media.AudioManager;

import com.torvitix.minimal.LockActivity;

public final class CallModeListener implements AudioManager.OnModeChangedListener {
    public final int kind;
    public final Context context;

    public CallModeListener(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void onModeChanged(int mode) {
        switch(kind) {
            case 0:
                ((LockActivity)context).closeIfInterrupted("call audio started");

                return;
            default:
                // MODE_NORMAL is the mode after a call ends; other modes are ignored here.
                if (mode == AudioManager.MODE_NORMAL) {
                    LockStyles.retryLock(context, "call ended");
                }

        }
    }
}

/*
 * Back handler that casts the stored activity according to mode. Mode 0 dismisses the keyguard on
 * the lock screen, mode 1 closes the main screen's drawer, and any other value sends the pause
 * screen home.
 */
package app.launcher;

import android.app.Activity;
import android.window.OnBackInvokedCallback;

import com.torvitix.minimal.LockActivity;
import com.torvitix.minimal.MainActivity;
import com.torvitix.minimal.PauseActivity;

// Back handler shared by the lock, main and pause screens; mode selects the activity.
public final class BackNavigationCallback implements OnBackInvokedCallback {
    public final int mode;
    public final Activity activity;

    public BackNavigationCallback(final Activity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        switch (mode) {
            // Any mode other than 0 or 1 requires a PauseActivity, because the cast fails for any
            // other activity type.
            default: {
                final PauseActivity pa = (PauseActivity) activity;
                pa.goHome();
                break;
            }
            case 1: {
                final MainActivity ma = (MainActivity) activity;
                ma.closeDrawer();
                break;
            }
            case 0: {
                final LockActivity la = (LockActivity) activity;
                la.requestUnlock();
                break;
            }
        }
    }
}

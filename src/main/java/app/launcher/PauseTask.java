/*
 * A two-step job for the pause screen. Kind 0 refreshes wellbeing usage on the calling thread,
 * then posts kind 1 to the UI thread. Kind 1 redraws only while the activity is resumed and not
 * finishing.
 */
package app.launcher;

import com.torvitix.minimal.PauseActivity;

public final class PauseTask implements Runnable {
    public final int kind;
    public final PauseActivity activity;

    public PauseTask(PauseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            activity.wellbeing.refreshUsage();
            activity.runOnUiThread(new PauseTask(activity, 1));
            break;
        default:
            if (PauseActivity.resumed && !activity.isFinishing()) activity.refreshScreen();
        }
    }
}

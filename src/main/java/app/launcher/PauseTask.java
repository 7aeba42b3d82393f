/*
 * A two-step job for the pause screen. Seed 0 refreshes wellbeing usage on the calling thread,
 * then posts seed 1 to the UI thread. Seed 1 redraws only while the activity is resumed and not
 * finishing.
 */
package app.launcher;

import com.torvitix.minimal.PauseActivity;

public final class PauseTask implements Runnable {
    public final int seed;
    public final PauseActivity activity;

    public PauseTask(PauseActivity activity, int seed) {
        this.seed = seed;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (seed) {
        case 0:
            activity.wellbeing.refreshUsage();
            activity.runOnUiThread(new PauseTask(activity, 1));
            break;
        default:
            if (PauseActivity.resumed && !activity.isFinishing()) activity.refreshScreen();
        }
    }
}

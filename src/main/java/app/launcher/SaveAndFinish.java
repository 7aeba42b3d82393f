/*
 * Runnable bound to a PauseActivity. With logOnly set, it calls launchRequestedApp and nothing
 * else. Otherwise it adds elapsedMillis to the activity's wellbeing time and then finishes the
 * activity.
 */
package app.launcher;

import com.torvitix.minimal.PauseActivity;

public final class SaveAndFinish implements Runnable {
    public final PauseActivity activity;

    public final long elapsedMillis;

    public final boolean logOnly;

    public SaveAndFinish(PauseActivity pauseActivity, boolean logOnly, long elapsedMillis) {
        this.activity = pauseActivity;
        this.logOnly = logOnly;
        this.elapsedMillis = elapsedMillis;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.logOnly) {
            this.activity.launchRequestedApp();
        } else {
            this.activity.wellbeing.acknowledgeSession(this.elapsedMillis);
            this.activity.finish();
        }
    }
}

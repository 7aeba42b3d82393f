/*
 * Runnable that passes startTime to the PauseActivity's wellbeing addTime, records an event with
 * label, durationMillis and 1, and then finishes the activity. Both records are made before finish
 * is called.
 */
package app.launcher;

import com.torvitix.minimal.PauseActivity;

public final class PauseAndLog implements Runnable {
    public final PauseActivity activity;

    public final long durationMillis;

    public final String label;

    public final long startTime;

    public PauseAndLog(PauseActivity pauseActivity, long startTime, String label, long durationMillis) {
        this.activity = pauseActivity;
        this.startTime = startTime;
        this.label = label;
        this.durationMillis = durationMillis;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.wellbeing.acknowledgeSession(this.startTime);
        this.activity.wellbeing.grantAllowance(this.label, this.durationMillis, 1);
        this.activity.finish();
    }
}

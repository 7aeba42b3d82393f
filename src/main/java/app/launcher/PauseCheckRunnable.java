/*
 * Runnable bound to a pause screen that records an acknowledged session time, saves an allowance
 * of the given duration for the package, and then either opens the requested app or closes the
 * screen, depending on withGrace.
 */
package app.launcher;

import com.torvitix.minimal.PauseActivity;

public final class PauseCheckRunnable implements Runnable {
    public final PauseActivity activity;
    public final boolean withGrace;
    public final long sessionStart;
    public final long deadline;
    public final String packageName;
    public final long duration;

    public PauseCheckRunnable(final PauseActivity activity, final boolean withGrace, final long sessionStart, final long deadline, final String packageName, final long duration) {
        this.activity = activity;
        this.withGrace = withGrace;
        this.sessionStart = sessionStart;
        this.deadline = deadline;
        this.packageName = packageName;
        this.duration = duration;
    }

    @Override
    public void run() {
        // With grace, the acknowledgement is 15 seconds past the session start, so a start of 1000
        // gives 16000; without grace, the deadline is stored as is.
        activity.wellbeing.acknowledgeSession(withGrace ? sessionStart + 15000L : deadline);
        activity.wellbeing.grantAllowance(packageName, duration, 2);
        if (withGrace) {
            activity.launchRequestedApp();
        } else {
            activity.finish();
        }
    }
}

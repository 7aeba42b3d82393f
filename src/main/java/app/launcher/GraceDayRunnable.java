/*
 * Acknowledges a session from the pause screen, stores today's local midnight under
 * wellbeing_grace_day, and saves a fixed 300000 ms allowance for the package. It then opens the
 * requested app or closes the screen.
 */
package app.launcher;

import com.torvitix.minimal.PauseActivity;

public final class GraceDayRunnable implements Runnable {
    public final PauseActivity activity;
    public final boolean withGrace;
    public final long sessionStart;
    public final long deadline;
    public final String packageName;

    public GraceDayRunnable(final PauseActivity activity, final boolean withGrace, final long sessionStart, final long deadline, final String packageName) {
        this.activity = activity;
        this.withGrace = withGrace;
        this.sessionStart = sessionStart;
        this.deadline = deadline;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        // With grace, the acknowledgement is sessionStart plus 15000 ms; without grace, it is the
        // deadline.
        activity.wellbeing.acknowledgeSession(withGrace ? sessionStart + 15000L : deadline);
        final WellbeingManager controller = activity.wellbeing;
        // The stored value is the day rather than the moment: any time on a given day yields that
        // day's 00:00. apply() writes asynchronously.
        controller.prefs.edit().putLong("wellbeing_grace_day", UsageTracker.startOfDay(System.currentTimeMillis())).apply();
        controller.grantAllowance(packageName, 300000L, 2);
        if (withGrace) {
            activity.launchRequestedApp();
        } else {
            activity.finish();
        }
    }
}

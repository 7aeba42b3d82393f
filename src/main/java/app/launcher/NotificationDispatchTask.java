/*
 * Mode 0 runs execute on each queued notice. Any other mode posts PlaceTracker's pending task 5
 * seconds later, unless the handler already has it queued, so repeated calls don't stack copies.
 */
package app.launcher;

import com.torvitix.minimal.NotificationCenter;

/** Notify every registered listener, or queue the tracker's pending task in 5 s unless already queued. */
public final class NotificationDispatchTask implements Runnable {
    public final int mode;

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                for (final var task : NotificationCenter.pendingNotices)
                    task.execute();
            }
            default -> {
                if (!PlaceTracker.mainHandler.hasCallbacks(PlaceTracker.pendingTask))
                    PlaceTracker.mainHandler.postDelayed(PlaceTracker.pendingTask, 5000L);
            }
        }
    }

    public NotificationDispatchTask(final int mode) {
        this.mode = mode;
    }
}

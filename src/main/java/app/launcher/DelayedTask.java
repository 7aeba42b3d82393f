/*
 * Kind 0 re-posts itself as kind 1 with the same time, so the refresh runs from act.mainHandler.
 * Kind 1 compares that time with lastTouchTime, so any touch at or after it cancels the refresh.
 */
package app.launcher;

import com.torvitix.minimal.MainActivity;

/**
 * Delayed work. 0: posts kind 1 to the main handler; 1: refreshes the smart order unless touched
 * since `time`; other: moves the ranker's last switch time forward to `time`.
 */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;
    public final long time;
    public DelayedTask(Object target, long time, int kind) { this.kind = kind; this.target = target; this.time = time; }

        @Override public void run() {
            switch (kind) {
            case 0: {
                MainActivity act = (MainActivity) target;
                act.mainHandler.post(new DelayedTask(act, time, 1));
                return;
            }
            case 1: {
                MainActivity act = (MainActivity) target;
                // Also skipped once the activity is destroyed.
                if (!act.isDestroyed() && act.lastTouchTime < time)
                    act.refreshSmartOrder();
                return;
            }
            default: {
                UsageWindow window = (UsageWindow) target;
                // Monotonic: a late-firing task keeps the later timestamp.
                if (time > window.ranker.lastSwitchTime) window.ranker.lastSwitchTime = time;
                // The count goes up whether or not the time moved.
                window.counts[0]++;
                return;
            }
            }
        }
}

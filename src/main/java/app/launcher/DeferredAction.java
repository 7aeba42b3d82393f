/*
 * The constructor used fixes kind, and run reads only fields set once, so the action can be posted
 * and run later. The WellbeingWatcher form compares PauseActivity.resumedAt with the stored time
 * and posts the stored intent as a notification if a tracked entry matches. The UsageWindow form
 * advances the ranker's burst time for a package and increments a counter.
 */
package app.launcher;

import android.content.Intent;

import com.torvitix.minimal.PauseActivity;

/**
 * Deferred work: kind 0 records a launch time in the ranker, kind 1 shows a notification
 * if the pause screen has not been resumed since the given time.
 */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object first, second;
    public final long time;

    public DeferredAction(WellbeingWatcher target, long time, Intent intent) {
        this.kind = 1;
        this.first = target;
        this.time = time;
        this.second = intent;
    }

    public DeferredAction(UsageWindow counter, String packageName, long time) {
        this.kind = 0;
        this.first = counter;
        this.second = packageName;
        this.time = time;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1 -> {
                WellbeingWatcher target = (WellbeingWatcher) first;
                long launchedAt = time;
                Intent intent = (Intent) second;
                // If the pause screen resumed at or after launchedAt, nothing is shown.
                if (PauseActivity.resumedAt < launchedAt) {
                    WellbeingManager settings = target.settings;
                    // Notifies only when the usage tracker finds an entry matching the filter.
                    if (settings.usageTracker.findMatching(new AppFilterPredicate(settings, 1)) != null) {
                        target.showNotification(intent);
                    }
                }
            }
            default -> {
                UsageWindow counter = (UsageWindow) first;
                String packageName = (String) second;
                long time = this.time;
                AdaptiveRanker model = counter.ranker;
                long[] lastSeen = model.burstTime;
                Integer i = model.itemIndex.get(packageName);
                // Unknown packages are ignored, and an older time never overwrites a newer one.
                // For example, with 500 stored and a time of 400, the entry stays at 500.
                if (i != null && time > lastSeen[i]) {
                    lastSeen[i] = time;
                }
                // Counted even when the package is unknown or the time is stale.
                counter.counts[0]++;
            }
        }
    }
}

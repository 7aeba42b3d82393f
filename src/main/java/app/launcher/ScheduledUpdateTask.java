/*
 * Re-ranks the app list in two steps. Kind 0 runs off the main thread and ranks the names through
 * smartOrder; kind 1, posted to the main handler, installs the new order and rebuilds the list.
 * The constructor's argument order picks the kind: (activity, names, time) makes kind 0, and
 * (activity, time, names) makes kind 1.
 */
package app.launcher;

import com.torvitix.minimal.MainActivity;

import java.util.ArrayList;
import java.util.List;

/** Kind 0 re-ranks the list off the main thread; kind 1 applies the result on it. */
public final class ScheduledUpdateTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final ArrayList<String> list;
    public final long queuedAt;

    public ScheduledUpdateTask(MainActivity a, long queuedAt, ArrayList<String> names) {
        kind = 1;
        activity = a;
        this.queuedAt = queuedAt;
        list = names;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                List<AppEntry> ranked = activity.smartOrder.rerank((ArrayList) list);
                ArrayList<String> newOrder = new ArrayList<>();
                for (AppEntry e : ranked) newOrder.add(e.key);
                // queuedAt carries over, so the main-thread step can tell whether the order
                // changed after this ranking was queued.
                activity.mainHandler.post(new ScheduledUpdateTask(activity, queuedAt, newOrder));
                return;
            }
            default: {
                // Skip results queued before the last order change or equal to the current order.
                if (!activity.isDestroyed() && activity.lastOrderChange < queuedAt
                        && !list.equals(activity.smartOrderList)) {
                    activity.smartOrderList = list;
                    activity.rebuildAppList();
                }
                return;
            }
        }
    }

    public ScheduledUpdateTask(MainActivity a, ArrayList<String> names, long queuedAt) {
        kind = 0;
        activity = a;
        list = names;
        this.queuedAt = queuedAt;
    }
}

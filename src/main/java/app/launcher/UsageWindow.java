/*
 * Holds the inputs of one usage-counting pass: owner, ranker, app list, calendar, bucket lists and
 * the window bounds. recordUsage counts each reported usage into the shared counts array. For the
 * ranker's current item, it also sets the duration class.
 */
package app.launcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class UsageWindow {
    public final SmartAppOrder owner;

    public final AdaptiveRanker ranker;

    public final boolean enabled;

    /**
     * The caller's array is shared, so the caller sees increments made to counts[0].
     */
    public final int[] counts;

    public final ArrayList<String> apps;

    public final Calendar calendar;
    public final List<Integer>[] buckets;
    public final List<Long>[] slots;
    public final long windowStart, windowEnd;

    /** Count one usage; for the ranker's current item also store its duration class. */
    public final void recordUsage(final String packageName, final long usageMillis) {
        // Durations under 30 s are class 0, under 5 min class 1, longer ones class 2; for example
        // 45000 ms gives 1.
        if (packageName.equals(ranker.currentItem))
            ranker.lastPredictionIndex = usageMillis < 30000L ? 0
                    : usageMillis < 300000L ? 1 : 2;
        counts[0]++;
    }

    public UsageWindow(
            final SmartAppOrder owner,
            final boolean enabled,
            final ArrayList<String> apps,
            final AdaptiveRanker ranker,
            final Calendar calendar,
            final int[] counts,
            final List<Integer>[] buckets,
            final List<Long>[] slots, long time, long end) {
        this.owner = owner;
        this.enabled = enabled;
        this.apps = apps;
        this.ranker = ranker;
        this.calendar = calendar;
        this.counts = counts;
        this.buckets = buckets;
        this.slots = slots;
        // Window bounds come from the time and end arguments, in the same units the caller uses.
        this.windowStart = time;
        this.windowEnd = end;
    }

}

/*
 * Turns the usage-event stream into a running total of today's tracked foreground time.
 * processEvents walks the events between two times, and resume, pause and stop events move
 * per-window counters. onPaused and endSession then decide when a package, and after it the whole
 * tracked session, ends, adding the span to totalUsageMs. findMatching reads the running packages
 * under the object's lock. reset clears all of this and sets the day start that later session
 * starts are clamped to.
 */
package app.launcher;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Predicate;

// Tracks foreground sessions of tracked apps from usage events. Resume counts are kept per
// window, so pausing one activity does not close the session while another activity of the
// same package is still resumed.
public final class UsageTracker {
    public final UsageStatsManager usageStats;
    /**
     * Keyed by package, "/" and activity class name; counts resumes not yet matched by a pause or
     * stop.
     */
    public final HashMap<String, Integer> resumeCounts = new HashMap<>();
    // Pauses already counted, so the later stop event of the same window is not counted twice.
    public final HashMap<String, Integer> pauseCounts = new HashMap<>();
    /**
     * Last pause time per window, used to tell a quick pause-and-resume flip from a fresh resume.
     */
    public final HashMap<String, Long> lastPauseTimes = new HashMap<>();
    /**
     * First resume time of each running package; a package counts as running until endSession
     * removes it.
     */
    public final HashMap<String, Long> startTimes = new HashMap<>();
    /**
     * -1 means no tracked session is open; otherwise the open session's start, never earlier than
     * dayStart.
     */
    public long sessionStart = -1;
    /**
     * Half of Long.MIN_VALUE, so time minus this value cannot overflow and exceeds the two-minute
     * gap before any session has ended.
     */
    public long lastSessionEnd = Long.MIN_VALUE / 2;
    /**
     * Start of the current stretch of use; it moves only when a session begins at least two
     * minutes after the previous one ended, so short breaks keep the earlier start.
     */
    public long lastSessionStart;
    public String foregroundPackage;
    public long totalUsageMs;
    public long dayStart;
    public long resetTime;

    public volatile long[] state = new long[]{0, -1, 0};
    public volatile boolean dirty;

    public UsageTracker(final Context context) {
        this.usageStats = context.getSystemService(UsageStatsManager.class);
    }

    /**
     * Local midnight of the day containing t, in the default time zone; 14:30 maps to 00:00:00.000
     * of the same day.
     */
    public static long startOfDay(final long t) {
        var c = java.util.Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Removes the package from the running set. The session closes only if the package was
     * running, a session is open, the package is tracked and no other tracked package remains. The
     * cast requires appFilter to target a WellbeingManager.
     */
    public void endSession(final String packageName, final long when, final AppFilterPredicate appFilter) {
        final WellbeingManager controller = (WellbeingManager) appFilter.target;
        if (startTimes.remove(packageName) != null && sessionStart >= 0 && controller.isBudgeted(packageName)) {
            // Close only when no other tracked app is still running.
            boolean otherRunning = false;
            for (String running : startTimes.keySet()) {
                if (controller.isBudgeted(running)) {
                    otherRunning = true;
                    break;
                }
            }
            if (!otherRunning) {
                // Clamped at zero, so an out-of-order timestamp cannot reduce the total.
                totalUsageMs += Math.max(0, when - sessionStart);
                sessionStart = -1;
                lastSessionEnd = when;
            }
        }
    }

    /**
     * Returns false only when the system returns no event stream; a window where now is not after
     * windowStart queries nothing and returns true.
     */
    public boolean processEvents(final long windowStart, final long now, final AppFilterPredicate appFilter) {
        if (now > windowStart) {
            var events = usageStats.queryEvents(windowStart, now);
            if (events == null) {
                return false;
            }
            var event = new UsageEvents.Event();
            while (events.getNextEvent(event)) {
                long time = event.getTimeStamp();
                int type = event.getEventType();
                String pkg = event.getPackageName();
                if (type == UsageEvents.Event.ACTIVITY_RESUMED) {
                    // Activity resumed: unless it was paused just before, its counted pauses are stale.
                    String windowKey = pkg + "/" + event.getClassName();
                    Long lastPause = lastPauseTimes.get(windowKey);
                    // A resume within 1000 ms of the window's pause keeps its counted pauses, e.g.
                    // a pause at 5000 and a resume at 5800.
                    if (lastPause == null || time - lastPause > 1000) {
                        pauseCounts.remove(windowKey);
                    }
                    resumeCounts.merge(windowKey, 1, Integer::sum);
                    // Only the first resume of a package records its start; later windows of the
                    // same package leave it unchanged.
                    if (!startTimes.containsKey(pkg)) {
                        startTimes.put(pkg, time);
                        if (((WellbeingManager) appFilter.target).isBudgeted(pkg) && sessionStart < 0) {
                            // Clamped to dayStart, so a session running across midnight counts
                            // only today's part.
                            sessionStart = Math.max(time, dayStart);
                            // A gap of 120000 ms or more starts a new stretch: a session ending at
                            // 10:00:00 followed by a resume at 10:01:30 keeps the old
                            // lastSessionStart.
                            if (time - lastSessionEnd >= 120000L) {
                                lastSessionStart = time;
                            }
                        }
                    }
                    foregroundPackage = pkg;
                } else if (type == UsageEvents.Event.ACTIVITY_PAUSED) {
                    String key = pkg + "/" + event.getClassName();
                    lastPauseTimes.put(key, time);
                    // The pause is recorded in pauseCounts only if it matched a resume, so the
                    // stop event that follows is absorbed instead of dropping a second resume.
                    if (onPaused(key, pkg, time, appFilter)) {
                        pauseCounts.merge(key, 1, Integer::sum);
                    }
                } else if (type == UsageEvents.Event.ACTIVITY_STOPPED) {
                    // Activity stopped: settle a pause counted already, else count it now.
                    String key = pkg + "/" + event.getClassName();
                    Integer extra = pauseCounts.get(key);
                    if (extra != null) {
                        if (extra > 1) {
                            pauseCounts.put(key, extra - 1);
                        } else {
                            pauseCounts.remove(key);
                        }
                    } else {
                        // A stop with no counted pause is handled as the pause itself.
                        onPaused(key, pkg, time, appFilter);
                    }
                } else if (type == UsageEvents.Event.SCREEN_NON_INTERACTIVE || type == UsageEvents.Event.DEVICE_SHUTDOWN
                        || type == UsageEvents.Event.DEVICE_STARTUP) {
                    // Screen off, shutdown or startup: every running session closes now.
                    for (String runningPackage : new HashSet<>(startTimes.keySet())) {
                        endSession(runningPackage, time, appFilter);
                    }
                    // The window counters are dropped since no window stays resumed past these
                    // events.
                    resumeCounts.clear();
                    pauseCounts.clear();
                    lastPauseTimes.clear();
                }
            }
        }
        return true;
    }

    // Drops one resume of the window and ends the package's session once none of its windows
    // remain resumed. Returns false when the window was not counted as resumed.
    public boolean onPaused(final String key, final String pkg, final long time, final AppFilterPredicate appFilter) {
        Integer count = resumeCounts.get(key);
        if (count == null) {
            return false;
        }
        if (count > 1) {
            resumeCounts.put(key, count - 1);
            return true;
        }
        resumeCounts.remove(key);
        String prefix = pkg + "/";
        for (String remaining : resumeCounts.keySet()) {
            if (remaining.startsWith(prefix)) {
                return true; // another activity of the same app is still running
            }
        }
        endSession(pkg, time, appFilter);
        return true;
    }

    /**
     * Prefers the foreground package when it is still running and accepted; otherwise returns the
     * first accepted package in the map's iteration order, or null. The watcher takes the same
     * lock around its own calls.
     */
    public String findMatching(final Predicate<String> selector) {
        synchronized (this) {
            if (foregroundPackage != null && startTimes.containsKey(foregroundPackage) && selector.test(foregroundPackage)) {
                return foregroundPackage;
            }
            for (String packageName : startTimes.keySet()) {
                if (selector.test(packageName)) {
                    return packageName;
                }
            }
        }
        return null;
    }

    /**
     * Also moves dayStart to the midnight of now; lastSessionStart, state and dirty keep their
     * values.
     */
    public void reset(final long now) {
        resumeCounts.clear();
        pauseCounts.clear();
        lastPauseTimes.clear();
        startTimes.clear();
        foregroundPackage = null;
        sessionStart = -1;
        lastSessionEnd = Long.MIN_VALUE / 2;
        totalUsageMs = 0;
        dayStart = startOfDay(now);
        resetTime = now;
    }
}

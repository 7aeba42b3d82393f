/*
 * Tracks one foreground-app session at a time and, when endSession closes it, passes it to the
 * ranker and usage records held by a UsageWindow. The constructor keeps the previous app as a
 * pending app and gets the launchable-package set, which all instances share through a static
 * cache rebuilt at most once an hour. endSession either drops a missing or very short session, or
 * builds ContextFeatures from the place log, a sample near the start and a window index, then
 * calls rank and observe. On both paths the queued Runnables run afterwards and the queue is
 * emptied.
 */
package app.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks the app currently in the foreground and records its session when it ends.
 */
public final class LaunchSession {
    // Launchable packages, cached for an hour.
    public static Set cachedPackages;
    /**
     * Stamp from elapsedRealtime, so the one-hour cache age does not jump when the wall clock is
     * changed.
     */
    public static long cacheTime;
    
    /**
     * Holds Runnables, run in insertion order at the end of every endSession call and then
     * cleared.
     */
    public final ArrayList pendingActions = new ArrayList<>();   // run once the session has ended
    public final Set launchers;
    public String packageName, pendingPackage;              // current session; app seen before its session
    public long startTime, pendingTime;                     // session start; when pendingPackage was seen
    public boolean firstSession = true;
    public String lastPackage;

    public LaunchSession(Context ctx, String from, long fromTime) {
        pendingPackage = from;
        pendingTime = fromTime;
        // A non-null previous app means this is not the first session, so firstSession stays true
        // only when from is null.
        if (from != null) { lastPackage = from; firstSession = false; }
        launchers = getLaunchablePackages(ctx);
    }

    /**
     * Static and synchronized, so concurrent callers lock the class and do not rebuild the shared
     * cache at the same time. A call 30 minutes after a rebuild returns the cached set; a call 61
     * minutes after queries the package manager again.
     */
    public synchronized static Set getLaunchablePackages(Context ctx) {
        long now = SystemClock.elapsedRealtime();
        if (cachedPackages != null && now - cacheTime < DateUtils.HOUR_IN_MILLIS) return cachedPackages;

        Set pkgs = new HashSet<>();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The set removes duplicates for apps with several launcher activities.
        for (ResolveInfo ri : ctx.getPackageManager().queryIntentActivities(launch, 0))
            pkgs.add(ri.activityInfo.packageName);

        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo ri : ctx.getPackageManager().queryIntentActivities(homeIntent, 0))
            pkgs.remove(ri.activityInfo.packageName);       // home apps are not counted

        pkgs.remove(ctx.getPackageName());
        // Wrapped as unmodifiable because every caller gets the same cached instance.
        cachedPackages = Collections.unmodifiableSet(pkgs);
        cacheTime = now;
        return cachedPackages;
    }

    /** Closes the current session (recording it in `d`) and runs the pending actions. */
    public final void endSession(long now, UsageWindow d, boolean warnedApp) {
        // Sessions shorter than 2 s are not recorded.
        if (packageName == null || now - startTime < 2_000) {
            // Without a session, the usage of the pending app is still recorded.
            if (packageName == null && pendingPackage != null && warnedApp) {
                // Counts the time since the pending app was seen, and only when no session exists
                // and warnedApp is set; pendingTime 10 000 and now 25 000 records 15 000 ms.
                // Clearing pendingPackage stops it being counted twice.
                d.recordUsage(pendingPackage, now - pendingTime);
                pendingPackage = null;
            }
            // Also discards a session under 2 s without ranking or counting it; startTime 5 000
            // and now 6 500 gives 1 500, which is below 2 000.
            packageName = null;
        } else {
            Context ctx = d.owner.context;
            List[] logCache = d.buckets;
            // The place log is loaded lazily, once per cache slot of this UsageWindow.
            if (logCache[0] == null) logCache[0] = PlaceTracker.loadLog(ctx);
            // Latest log entry at or before the session start.
            long[] last = null;
            // The break assumes entries are sorted by s[0] ascending; last stays null if the log
            // is empty or its first entry is already after startTime.
            for (long[] s : (List<long[]>) logCache[0]) if (s[0] > startTime) break; else last = s;
            // -1 marks each context value the log could not supply; the window index starts at -1
            // and is set below.
            int[] sample = PlaceTracker.getSampleNear(startTime);
            ContextFeatures ctxF = last != null
                ? new ContextFeatures((int) last[1], (int) last[2],
                           (int) last[3], (int) last[4], sample[0], sample[1], -1)
                : new ContextFeatures(-1, -1, -1, -1, sample[0], sample[1], -1);
            int iv;
            if (d.enabled) {
                List[] windowCache = d.slots;
                if (windowCache[0] == null) windowCache[0] = LauncherHelpers.readCalendarBusy(ctx, d.windowStart, d.windowEnd);
                // The window list is also loaded lazily; with the window disabled the index is -1.
                iv = LauncherHelpers.findWindowIndex(windowCache[0], startTime);
            } else {
                iv = -1;
            }
            // ContextFeatures takes the window index only through its constructor, so it is
            // rebuilt, and only when the index differs.
            if (ctxF.network != iv) ctxF = new ContextFeatures(ctxF.notifications, ctxF.location, ctxF.media, ctxF.screen, ctxF.charging, ctxF.phoneUsage, iv);
            ArrayList apps = d.apps;
            // A ranking is only computed when the app is one of the candidates.
            ArrayList shown = apps.contains(packageName)
                ? d.ranker.rank(apps, startTime, d.calendar, ctxF) : null;
            // observe runs even when shown is null, meaning the app was not among the candidates.
            d.ranker.observe(packageName, startTime, d.calendar, shown, ctxF);
            d.counts[0]++;
            if (warnedApp) d.recordUsage(packageName, now - startTime);
            packageName = null;
        }

        // Runs after either branch, including when no session existed.
        for (int i = 0; i < pendingActions.size(); i++) ((Runnable) pendingActions.get(i)).run();
        pendingActions.clear();
    }
}

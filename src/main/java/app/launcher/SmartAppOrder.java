/*
 * Reorders launcher apps with a learned usage model (AdaptiveRanker) that is fed from Android
 * UsageStatsManager events. rank() and rerank() both load the model lazily from a compressed file,
 * learn any newly recorded usage through updateUsage, register install times, and then ask the
 * model to order app keys using the time, the calendar and the current context features.
 * updateUsage replays usage events one day at a time from a saved cursor. LaunchSession tracks
 * launcher sessions, and UsageWindow handles the sessions that end and the actions held back until
 * then. The cursor and any still-open session are written into the same file as the model.
 * Learning is throttled to once every 3 seconds and saving to once every 3 hours, except that
 * resetWeights saves at once.
 */
package app.launcher;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Manages "Smart App Order" reranking based on learned app usage.
 */
public final class SmartAppOrder {

    /**
     * SharedPreferences keys for the cursor and the open session; loadPrefs reads them only when
     * the model file did not supply both, and loadModel deletes them when the model has no events.
     */
    private static final String PREF_CURSOR = "smart_cursor";
    private static final String PREF_ONGOING = "smart_ongoing";

    // Keys the user pinned to a fixed position
    private static final String PREF_FIXED = "smart_fixed";

    // "SMC1": header of the saved state file
    private static final int FILE_MAGIC = 0x534D4331;

    // Marker for "not yet set" timestamps
    private static final long UNSET = Long.MIN_VALUE / 2;

    // Hidden UsageEvents.Event.NOTIFICATION_INTERRUPTION
    private static final int EVENT_NOTIFICATION_INTERRUPTION = 12;

    /**
     * Each interval is compared as an absolute difference, so a clock that jumps backwards by less
     * than the interval also throttles.
     */
    private static final long LEARN_MS      = 3000L;             // minimum interval between usage updates
    private static final long SETTLE_MS     = 2000L;             // leave the last 2 seconds out
    private static final long TICK_MS       = 10 * 60_000L;      // minimum foreground time for cold-start seeding
    private static final long SAVE_MS       = 3 * 60 * 60_000L;  // save the state at most every 3 hours
    /**
     * Bounds startMs so that a zero or stale cursor never makes one update read more than 30 days
     * of events.
     */
    private static final long OVERSAMPLE_MS = 30L * 86_400_000L; // read at most 30 days of events
    /**
     * Aggregated foreground time over the 90 days before rangeEnd is used only to seed an empty
     * model.
     */
    private static final long COLD_START_MS = 90L * 86_400_000L; // cold-start usage window (90 days)

    /**
     * Process-wide instance, created under the class lock by getInstance.
     */
    public static SmartAppOrder instance;

    public final Context context;
    public final SharedPreferences prefs;
    /**
     * Holds an int header, the cursor, the ongoing string and then the deflated model bytes;
     * AtomicFile keeps the previous contents if a write fails.
     */
    public final AtomicFile file;

    /**
     * Null until the first loadModel call, then reused for the life of the instance.
     */
    public AdaptiveRanker model;

    // Cursor / ongoing stan — ładowane z prefs leniwie, persistowane razem z modelem.
    // cursor = startMs; ongoing = "pkg\tstartMs" albo "".
    public boolean loaded;
    /**
     * Start of the next event query window; it is written to disk only by save().
     */
    public long cursor;
    public String ongoing = "";
    /**
     * UNSET makes the first throttle check pass: now - UNSET is about 4.6e18, far above 3000, and
     * halving MIN_VALUE keeps that subtraction from overflowing.
     */
    public long lastUpdateTime = UNSET;
    public long lastSaveTime = UNSET;
    /**
     * Set only when an update learned at least one change; cleared only by a successful save().
     */
    public boolean dirty;  // whether the model has changed since the last save

    /**
     * Reused between calls and rebuilt by getCalendar when the default time zone changes.
     */
    public Calendar calendar;

    // Cached calendar data, refreshed at most once a minute
    public ArrayList<long[]> cachedUsage;
    /**
     * Time of the last calendar read, which buildContext compares against its one-minute refresh
     * limit.
     */
    public long cachedUsageTime;

    /**
     * Stores the application context, so the singleton does not hold on to the caller's context.
     */
    public static synchronized SmartAppOrder getInstance(Context context) {
        if (instance == null) instance = new SmartAppOrder(context.getApplicationContext());
        return instance;
    }

    /**
     * Caches firstInstallTime per package so that PackageManager is queried only once per package
     * per instance.
     */
    public final HashMap<String, Long> installTimes = new HashMap<>();
    public SmartAppOrder(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        this.file = new AtomicFile(new File(context.getFilesDir(), "next_app.bin"));
    }

    // --- Rank / re-rank --- //

    /**
     * Ranks the apps with the learned model.
     *
     * @return the AppState (key = app key, value = rank position, Integer.MAX_VALUE for apps
     *         without learned usage), or null when smart app order is disabled.
     */
    public synchronized AppState rank(ArrayList<AppEntry> appsSnapshot,
                                      ArrayList<AppEntry> appsOriginal) {
        // Enabled gate: rank is useful only with reranking on.
        if (!isSmartOrderEnabled()) return null;

        // The model is loaded first, so usage is learned into the same cached model that then
        // ranks the apps.
        var model = loadModel();
        updateUsage(model, appsOriginal); updateInstallTimes(model, appsSnapshot);
        // Learning runs before ranking, so events recorded since the last call already affect this
        // order.
        ArrayList<String> orderedKeys = model.rank(toKeys(appsSnapshot),
                System.currentTimeMillis(), getCalendar(), buildContext());
        // Keys are stored in an open-addressed table; findSlot returns either the key's existing
        // slot or an empty one.
        AppState state = new AppState(orderedKeys.size());
        long now = System.currentTimeMillis();
        for (int i = 0, n = orderedKeys.size(); i < n; i++) {
            String pkg = orderedKeys.get(i);
            // A key keeps its rank position only if the model has a weight above 0.01 for it or
            // has seen it before; for example, a seeded app at index 3 with weight 0.5 gets 3,
            // while a never-used app gets Integer.MAX_VALUE.
            int slot = model.itemIndex.containsKey(pkg) && model.itemWeight[model.itemIndex.get(pkg)] > 0.01f
                    || model.lastSeenTime(pkg, now) > 0L ? i : Integer.MAX_VALUE;
            int idx = state.findSlot(pkg);
            // Only empty slots are filled, so when a key appears twice it keeps its first, better
            // position.
            if (((String[]) state.keys)[idx] == null) { ((String[]) state.keys)[idx] = pkg; ((int[]) state.values)[idx] = slot; }
        }
        return state;
    }



    /**
     * Managed entries are identified by their own key, and others by package name, so several
     * activities of one package share a single model key.
     */
    public static String appKey(AppEntry app) {
        return app.isManaged() ? app.key : app.component.getPackageName();
    }

    /**
     * The output list has the same order and length as the input list, which rank and rerank rely
     * on.
     */
    public static ArrayList<String> toKeys(ArrayList<AppEntry> apps) {
        ArrayList<String> keys = new ArrayList<>(apps.size());
        for (AppEntry app : apps) keys.add(appKey(app));
        return keys;
    }

    /**
     * Re-order an installed-app list with the learned model, returning a new reordered list.
     * Entries whose key is fixed keep their position.
     */
    public synchronized List<AppEntry> rerank(ArrayList<AppEntry> activityList) {
        // Enabled gate: when reranking is off the caller keeps its current list.
        if (!isSmartOrderEnabled()) return activityList;
        // With zero or one entry there is nothing to reorder, so the model is not even loaded.
        if (activityList.size() < 2) return activityList;

        var model = loadModel();
        // Learn usage and register install times here too, as rank() does.
        updateUsage(model, activityList);
        // Fixed entries are matched on app.key and stay in their original indices; only the
        // remaining entries are passed to the model.
        HashSet<String> fixed = getFixedPackages();
        ArrayList<AppEntry> movable = new ArrayList<>();
        for (AppEntry app : activityList) if (!fixed.contains(app.key)) movable.add(app);
        updateInstallTimes(model, movable);
        ArrayList<String> ranked = model.rank(toKeys(movable), System.currentTimeMillis(),
                getCalendar(), buildContext());
        // Example: with [A, F, B, C], F fixed, and ranked = [C, A, B], the loop fills indices 0, 2
        // and 3 to give [C, F, A, B].
        ArrayList<AppEntry> out = new ArrayList<>(activityList);
        ArrayList<AppEntry> pool = new ArrayList<>(movable);
        int next = 0;
        for (int i = 0, n = out.size(); i < n; i++) {
            if (fixed.contains(out.get(i).key)) continue;
            String key = ranked.get(next++);
            // The first pool entry with a matching key is taken and removed, so duplicate keys
            // each use up one entry; if nothing matches, the slot keeps its original entry.
            for (int j = 0, m = pool.size(); j < m; j++) {
                if (appKey(pool.get(j)).equals(key)) { out.set(i, pool.remove(j)); break; }
            }
        }
        return out;
    }

    /** The set of keys the user set to keep a fixed position. */
    public HashSet<String> getFixedPackages() {
        // The returned set is copied so that callers can change it without modifying the instance
        // held by SharedPreferences.
        return new HashSet<>(prefs.getStringSet(PREF_FIXED, new HashSet<>()));
    }

    /**
     * Read-modify-write on the stored set; apply() writes it to disk asynchronously.
     */
    public void setFixed(String pkg, boolean fixed) {
        HashSet<String> set = getFixedPackages();
        if (fixed) set.add(pkg); else set.remove(pkg);
        prefs.edit().putStringSet(PREF_FIXED, set).apply();
    }

    public boolean isSmartOrderEnabled() {
        // When the preference has never been set, smart ordering counts as enabled.
        return prefs.getBoolean("smart_order", true);
    }

    // --- Reset --- //

    /**
     * Clears the context counters of a category; a negative childIndex clears all of its children.
     */
    public synchronized void resetWeights(int catIndex, int childIndex) {
        // Each child row of the category is zeroed; for example, childIndex -1 clears every row,
        // while childIndex 2 clears only row 2.
        var model = loadModel();
        for (int i = 0; i < model.contextCounts[catIndex].length; i++) {
            if (childIndex < 0 || i == childIndex)
                Arrays.fill(model.contextCounts[catIndex][i], 0f);
        }
        // Saves immediately instead of waiting for the 3-hour throttle, and clears dirty when the
        // write succeeds.
        save();
    }

    // ---------------------------------------------------------------
    //  UsageStats learning
    // ---------------------------------------------------------------

    public void updateUsage(AdaptiveRanker model, ArrayList<AppEntry> activityList) {
        long now = System.currentTimeMillis();
        // Learn at most every 3s
        if (Math.abs(now - lastUpdateTime) < LEARN_MS) return;
        // The timestamp is set before the usage-access check, so a missing permission is also
        // checked again at most every 3 seconds.
        lastUpdateTime = now;

        WellbeingManager controller = WellbeingManager.getInstance(context);
        if (!controller.hasUsageAccess()) return;

        long nowMs = System.currentTimeMillis();
        // Query events up to 2s in the past, newer ones may not be recorded yet
        long rangeEnd = nowMs - SETTLE_MS;

        // Cold start: seed the model with the most used apps of the last 90 days
        if (model.eventCount == 0 && model.items.size() == 0) {
            // Only launchable packages are considered for seeding, whatever else appears in the
            // usage stats.
            Set<String> launchable = LaunchSession.getLaunchablePackages(context);
            UsageStatsManager statsManager = context.getSystemService(UsageStatsManager.class);
            ArrayList<String> topApps = new ArrayList<>();
            if (statsManager != null) {
                // One aggregated query covers the whole 90-day window that ends at rangeEnd.
                Map<String, UsageStats> stats = statsManager.queryAndAggregateUsageStats(
                        rangeEnd - COLD_START_MS, rangeEnd);
                if (stats != null) {
                    HashMap<String, Long> foregroundTimes = new HashMap<>();
                    for (String pkg : launchable) {
                        UsageStats appStats = stats.get(pkg);
                        long foreground;
                        if (appStats == null) {
                            foreground = 0L;
                        } else {
                            foreground = appStats.getTotalTimeInForeground();
                        }
                        // Packages with less than 10 minutes of foreground time, including those
                        // with no stats at all, are not seeded.
                        if (foreground < TICK_MS) continue;
                        foregroundTimes.put(pkg, foreground);
                        topApps.add(pkg);
                    }
                    // The candidates are ordered by the foreground-time map, and only the first 20
                    // are kept as seeds.
                    topApps.sort(new UsageComparator(foregroundTimes, 1));
                    if (topApps.size() > 20) {
                        topApps = new ArrayList<>(topApps.subList(0, 20));
                    }
                }
            }
            // Checked again before seeding, so items are added only while the model is still
            // empty.
            if (model.eventCount <= 0L && model.items.isEmpty()) {
                int count = Math.min(20, topApps.size());
                for (int i = 0; i < count; i++) {
                    String pkg = topApps.get(i);
                    if (pkg != null && !pkg.isEmpty() && !model.itemIndex.containsKey(pkg)) {
                        int idx = model.allocateItem(pkg, null);
                        // Seeds get a decreasing weight 1/(i+1): 1.0 for the first, 0.5 for the
                        // second and 0.05 for the twentieth, all above the 0.01 threshold that
                        // rank() uses.
                        model.itemWeight[idx] = model.slowCounts[idx] = 1.0f / (i + 1);
                    }
                }
            }
        }

        // Makes sure cursor and ongoing hold values from the file or from prefs before the query
        // window is computed.
        loadPrefs();
        // Example: a zero cursor starts at rangeEnd minus 30 days; a cursor 40 days old is clamped
        // to 30 days; a cursor later than rangeEnd is clamped to rangeEnd, so no events are read.
        long startMs;
        String packageName;

        // Resume at the cursor, but read at most 30 days back
        startMs = Math.max(
                Math.min(cursor >  0 ? cursor : rangeEnd - OVERSAMPLE_MS, rangeEnd),
                rangeEnd - OVERSAMPLE_MS);
        UsageStatsManager usageStatsManager = context.getSystemService(UsageStatsManager.class);
        // ongoing = "package\tstartMs" of the session open at the last update
        String[] pending = this.ongoing.split("\t");
        // If ongoing does not split into exactly package and time, no session is carried over and
        // the start time is 0; an unparsable time also becomes 0.
        packageName = pending.length == 2 ? pending[0] : null;
        long statePadlaTime;
        try { statePadlaTime = pending.length == 2 ? Long.parseLong(pending[1]) : 0L; }
        catch (NumberFormatException e) { statePadlaTime = 0L; }


        // The tracker starts from the session that was still open at the last update, so a session
        // can continue across two updates.
        final var tracker = new LaunchSession(context, packageName, statePadlaTime);

        final ArrayList<String> knownKeys = toKeys(activityList);
        final var cal = getCalendar();

        // number of learned changes
        int[] changeCount = {0};
        // Single-element arrays act as mutable holders that are shared with UsageWindow, which can
        // update the counter and the stashes.
        List[] eventsStash = new List[1];
        List[] sessionStash = new List[1];

        final var sessionLogger = new UsageWindow(this, LauncherHelpers.isCalendarOn(context),
                knownKeys, model, cal, changeCount, eventsStash, sessionStash, startMs, rangeEnd);

        // Query the events one day at a time
        long dayStart = startMs;
        // Tracks the end of the last slice actually queried; it decides below where the cursor
        // moves.
        long dayFlush = dayStart;
        // Actions that depend on the open session are queued on the tracker until that session
        // ends.
        ArrayList<Runnable> eventsPending = tracker.pendingActions;
        // Each query covers at most 24 hours; for example, a 30-day window takes 30 queries.
        while (dayStart < rangeEnd) {
            long dayFinish = dayStart + 24L * 60 * 60 * 1000;
            long sliceEnd = Math.min(rangeEnd, dayFinish);
            if (sliceEnd > dayStart) {
                UsageEvents events = usageStatsManager.queryEvents(dayStart, sliceEnd);
                // A null result stops the scan, leaving dayFlush at the end of the last completed
                // slice so the next update resumes from there.
                if (events == null) break;

                UsageEvents.Event ev = new UsageEvents.Event();
                while (events.getNextEvent(ev)) {

                    int type = ev.getEventType();
                    long ts = ev.getTimeStamp();

                    // Screen-off ends the current session, and firstSession forces the next resume
                    // to start a new session even for the same package.
                    if (type == UsageEvents.Event.SCREEN_NON_INTERACTIVE) {
                        tracker.endSession(ts, sessionLogger, true);
                        tracker.firstSession = true;
                        continue;
                    }

                    if (type == UsageEvents.Event.KEYGUARD_HIDDEN) {
                        // an unlock right after a session start only moves the switch time
                        if (tracker.packageName != null && ts - tracker.startTime < 1000L) {
                            // Only moves lastSwitchTime forward, and counts as a learned change so
                            // that the model is marked dirty.
                            model.lastSwitchTime = ts > model.lastSwitchTime ? ts : model.lastSwitchTime;
                            changeCount[0]++;
                        } else {
                            // Any other unlock becomes a DelayedTask on sessionLogger; it runs
                            // immediately when no session is open and is queued otherwise.
                            DelayedTask action = new DelayedTask(sessionLogger, ts, 2);
                            if (tracker.packageName == null) action.run();
                            else {
                                eventsPending.add(action);
                            }
                        }
                    } else if (type == EVENT_NOTIFICATION_INTERRUPTION) {
                        final String interactionPkgName = ev.getPackageName();
                        // A notification from the package last resumed in the current session is
                        // ignored.
                        if (!tracker.firstSession && interactionPkgName.equals(tracker.lastPackage)) continue;
                        DeferredAction action = new DeferredAction(sessionLogger, interactionPkgName, ts);
                        // run now, or later once the open session is resolved
                        if (tracker.packageName == null) action.run();
                        else eventsPending.add(action);
                        continue;
                    }
                    // Past this point only activity resumes matter; all other event types are
                    // skipped.
                    if (type != UsageEvents.Event.ACTIVITY_RESUMED) continue;

                    final String pkg = ev.getPackageName();
                    // A resume outside tracker.launchers ends the session, except for
                    // com.android.systemui, whose resumes leave the session open.
                    if (!tracker.launchers.contains(pkg)) {
                        if (!"com.android.systemui".equals(pkg)) {
                            tracker.endSession(ts, sessionLogger, true);
                            tracker.firstSession = true;
                        }
                        continue;
                    }
                    // Repeated resumes of the same package within a session extend it, while a
                    // different package or a new screen session starts a new one.
                    if (tracker.firstSession || !pkg.equals(tracker.lastPackage)) {
                        // a new session closes the previous one
                        tracker.endSession(ts, sessionLogger, true);
                        tracker.packageName = pkg;
                        tracker.startTime = ts;
                    }
                    tracker.lastPackage = pkg;
                    tracker.firstSession = false;
                }
            }
            dayStart = dayFinish;
            dayFlush = sliceEnd;
        }

        // Close or carry over the session that is still open
        if (dayFlush > startMs) {
            String open = tracker.packageName;
            // Example: a session that started 1.5 s before dayFlush rewinds the cursor to its
            // start time and drops its queued actions, since the next update reads those events
            // again.
            if (open != null && (dayFlush - tracker.startTime) < 2000L) {
                // too short to judge yet: drop it and read it again next time
                startMs = tracker.startTime;
                tracker.packageName = null;
                eventsPending.clear();
            } else {
                // A longer open session is recorded as pending and closed at the flush time with
                // false, rather than the true used for real ends; the pending fields carry it into
                // ongoing.
                if (open != null) {
                    tracker.pendingPackage = open;
                    tracker.pendingTime = tracker.startTime;
                }
                tracker.endSession(dayFlush, sessionLogger, false);
                startMs = dayFlush;
            }
        }

        // Both values change only in memory here; they reach disk with the next save().
        cursor = startMs;
        // Written as package, tab, start time, which is the format parsed at the start of the next
        // update.
        ongoing = (tracker.pendingPackage == null) ? "" :
                tracker.pendingPackage + "\t" + tracker.pendingTime;

        if(changeCount[0] > 0)
            dirty = true;

        // The first update starts the save timer instead of saving at once.
        if (lastSaveTime == UNSET)
            lastSaveTime = now;

        // Saves only when something changed and at least 3 hours have passed; a failed save leaves
        // dirty set, so the next update tries again.
        if (dirty && Math.abs(now - lastSaveTime) >= SAVE_MS)
            save();
    }

    // Records each package's first install time in the model.
    // Managed entries have no package of their own and are skipped.
    public void updateInstallTimes(AdaptiveRanker model, ArrayList<AppEntry> apps) {
        for (AppEntry app : apps) {
            if (app.isManaged()) continue;
            String pkg = app.component.getPackageName();
            // A cache hit avoids a PackageManager call for every app on every ranking.
            Long installTime = installTimes.get(pkg);
            if (installTime == null) {
                try {
                    installTime = context.getPackageManager()
                            .getPackageInfo(pkg, 0).firstInstallTime;
                } catch (PackageManager.NameNotFoundException e) {
                    // Packages that cannot be found are skipped and not cached, so they are looked
                    // up again next time.
                    continue;
                }
                installTimes.put(pkg, installTime);
            }
            // Put only on first sight or when the time changed.
            Long prev = model.candidateLiveness.get(pkg);
            if (prev == null || prev.longValue() != installTime.longValue()) {
                model.candidateLiveness.put(pkg, installTime);
            }
        }
    }

    // ---------------------------------------------------------------
    //  Learner state (AdaptiveRanker + cursor/ongoing)
    // ---------------------------------------------------------------

    public AdaptiveRanker loadModel() {
        // Only the first call reads the file; after that the in-memory model is returned.
        if (model != null) return model;

        // Read the whole file into memory
        var bigModelBytes = (byte[]) null;
        // A missing file makes openRead throw, which leaves bigModelBytes null.
        try (FileInputStream fis = file.openRead()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int chunkLen;
            while ((chunkLen = fis.read(chunk)) > 0) {
                baos.write(chunk, 0, chunkLen);
            }
            bigModelBytes = baos.toByteArray();
        } catch (IOException ignored) {
            // model never saved yet
        }

        // Current format: magic, cursor, ongoing, then the deflated model.
        // Anything else is read as an uncompressed model.
        long v0Cursor = 0L;
        String v0Ongoing = null;
        // The length check comes before getInt, which needs 4 bytes; any file whose first int is
        // not the header is parsed as an uncompressed model.
        if (bigModelBytes != null && bigModelBytes.length >= 4 && (bigModelBytes[0] & 0xFF)
                == 'S' && ByteBuffer.wrap(bigModelBytes).getInt() == FILE_MAGIC) {

            // Reads the header fields in the order save() writes them: int, long, then a UTF
            // string.
            try (DataInputStream old = new DataInputStream(new ByteArrayInputStream(bigModelBytes))) {
                old.readInt(); // magic
                v0Cursor = old.readLong();
                v0Ongoing = old.readUTF();
                ByteArrayOutputStream full = new ByteArrayOutputStream(
                        bigModelBytes.length * 2);
                try (InputStream in = new InflaterInputStream(old)) {
                    byte[] chunk = new byte[8192];
                    int chunkLen;
                    while ((chunkLen = in.read(chunk)) > 0) {
                        full.write(chunk, 0, chunkLen);
                    }
                }
                bigModelBytes = full.toByteArray();
            } catch (IOException ignored) {
                bigModelBytes = new byte[0];
                v0Ongoing = null;
            }
        }
        // The fresh model stays in place unless parsing reaches the end of the block.
        this.model = new AdaptiveRanker();

        if (bigModelBytes != null && bigModelBytes.length != 0) {
            try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bigModelBytes))) {
                // Every break out of this labelled block discards the partial model and keeps the
                // fresh one.
                parse: {
                    int version = dis.readInt();
                    // Only versions 4 to 7 are accepted; version 4 is the legacy layout without
                    // some scalar fields and with fewer context categories.
                    if (version < 4 || version > 7) break parse; // unknown format: keep fresh
                    boolean legacy = version == 4;

                    AdaptiveRanker loaded = new AdaptiveRanker();
                    float[][][] ctx = loaded.contextCounts;

                    // --- featureWeights ---
                    float[] fw = loaded.featureWeights;
                    // Weights stored per version: 13 for version 4, 20 for version 5, 21 for
                    // version 6, all of them for version 7; the rest keep their constructor
                    // defaults.
                    int fwCount = legacy ? 13 : (
                            version == 5 ? 20 : (version == 6 ? 21 : fw.length));
                    for (int i = 0; i < fwCount; i++) {
                        float w = dis.readFloat();
                        // featureWeight[21] allows negative values
                        float min = i == 21 ? -5f : 0f;
                        // Out-of-range and NaN values fall back to the initial weight.
                        if (!(w >= min && w <= 5f)) w = AdaptiveRanker.DEFAULT_WEIGHTS[i];
                        // Index 21 is read only in version 7, because version 6 stores indices 0
                        // to 20; for example, a stored 7.2 is replaced by the initial weight.
                        fw[i] = w;
                    }
                    // v7+: per-feature gradients. Earlier versions lack them;
                    // the default from the freshly-constructed model stands.
                    if (version >= 7) {
                        for (int i = 0; i < fwCount; i++) {
                            float ga = dis.readFloat();
                            // NaN fails every comparison.
                            loaded.adagradSum[i] = ga >= 0f && ga <= 1_000_000f ? ga : 1f;
                        }
                    }

                    // --- Scalars ---
                    loaded.lastDecayTime = dis.readLong();

                    // An empty string stands for no current item.
                    String ci = dis.readUTF();
                    loaded.currentItem = ci.isEmpty() ? null : ci;

                    loaded.lastEventTime = dis.readLong();
                    loaded.eventCount = dis.readLong();
                    loaded.lastSwitchTime = dis.readLong();

                    // Legacy files lack lastItem and lastPredictionIndex, so those fields keep
                    // their defaults.
                    if (!legacy) {
                        String li = dis.readUTF();
                        loaded.lastItem = li.isEmpty() ? null : li;
                        loaded.lastPredictionIndex = dis.readByte();
                    }

                    // The item count must be between 0 and 80; 80 is also the base used to pack
                    // item indices in the transition keys below.
                    short itemCount = dis.readShort();
                    if (itemCount < 0 || itemCount > 80) break parse;

                    // --- Items ---
                    for (int i = 0; i < itemCount; i++) {
                        String itemName = dis.readUTF();
                        loaded.items.add(itemName);
                        loaded.itemIndex.put(itemName, i);
                        loaded.itemWeight[i] = dis.readFloat();
                        loaded.lastUsedTime[i] = dis.readLong();
                        loaded.slowCounts[i] = dis.readFloat();
                        loaded.burstTime[i] = dis.readLong();
                        // v6+: fast counter. Older saves lack the field; seed it from the item weight.
                        loaded.fastCounts[i] = version >= 6 ? dis.readFloat() : loaded.itemWeight[i];

                        // Per-category context counters, in write order.
                        float[][][] counters = {
                                loaded.dayPartCounts, loaded.weekSlotCounts,
                                loaded.weekOfMonthCounts, loaded.monthCounts };
                        // readColumn returning false aborts the whole load.
                        for (float[][] d : counters){
                            if (!AdaptiveRanker.readColumn(dis, d, i)){
                                break parse;
                            }
                        }
                        // Legacy files store 4 context categories; newer files store all of them.
                        int saveContext = legacy ? 4 : ctx.length;
                        for (int c = 0; c< saveContext; c++)
                            if (!AdaptiveRanker.readColumn(dis, ctx[c], i)) break parse;
                    }

                    // --- Pair transitions ---
                    int pairLen = dis.readShort() & 0xFFFF; // stored as unsigned short
                    for (int i = 0; i < pairLen; i++) {
                        // A pair key packs two item indices as a*80 + b; for example, key 163
                        // means items 2 and 3, and both must be below itemCount.
                        int key = dis.readShort() & 0xFFFF;
                        if ((key / 80) >= itemCount
                                || (key % 80) >= itemCount) break parse;
                        loaded.pairTransitions.put(
                                key,
                                dis.readFloat(),
                                false);
                    }
                    if (!legacy) {
                        int trigLen = dis.readInt();
                        // Up to 512,000 entries are allowed; a negative or larger count aborts the
                        // load.
                        if (trigLen < 0 || trigLen > 8_000 * 64) break parse;
                        for (int i = 0; i < trigLen; i++) {
                            // A triple key packs item indices as a*6400 + b*80 + c; for example,
                            // 6483 decodes to items 1, 1 and 3.
                            int key = dis.readInt();
                            // each of the three packed item indices must be a known item
                            if ((key < 0)
                                    || ((key / 6400) >= itemCount)
                                    || (((key / 80) % 80) >= itemCount)
                                    || ((key % 80) >= itemCount)) break parse;
                            loaded.contextTransitions.put(
                                    key,
                                    dis.readFloat(),
                                    false);
                        }
                    }
                    // Reached only when every section was read and checked.
                    this.model = loaded;
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }

        // If a file existed but the model has no events, the cursor and open session are deleted
        // from prefs, and clearing the loaded field makes loadPrefs read them again, now as zero
        // and empty, so learning restarts 30 days back.
        if (bigModelBytes != null && this.model.eventCount == 0) {
            // nothing learned yet: restart reading usage from scratch
            prefs.edit().remove(PREF_CURSOR).remove(PREF_ONGOING).apply();
            loaded = false;
        } else if (v0Ongoing != null) {
            // cursor / ongoing stored with the model
            cursor = v0Cursor;
            ongoing = v0Ongoing;
            loaded = true;
        }

        return model;
    }

    public ContextFeatures buildContext() {
        long now = System.currentTimeMillis();
        Context ctx = context;
        var calendarOn = LauncherHelpers.isCalendarOn(ctx);

        // Refresh the calendar data at most once a minute
        if (calendarOn && (cachedUsage == null || Math.abs(now - cachedUsageTime) > 60_000L)) {
            // The busy intervals are read only when the calendar is on and the cache is missing or
            // more than a minute old.
            cachedUsage = LauncherHelpers.readCalendarBusy(ctx, now, now);
            cachedUsageTime = now;
        }
        // Captures the current place, network, headset, charging, Bluetooth and motion features.
        ContextFeatures base = PlaceTracker.captureContextState(ctx);
        int widx = calendarOn ?
                LauncherHelpers.findWindowIndex(cachedUsage, now) : -1;
        // An index of -1 means no calendar window contains now, so the base features are used
        // unchanged; otherwise a copy carries the window index.
        if (-1 == widx) return base;
        return new ContextFeatures(base.notifications, base.location, base.media, base.screen,
                base.charging, base.phoneUsage, widx);
    }

    public Calendar getCalendar() {
        // Recreate the calendar when the default time zone changes
        TimeZone tz = TimeZone.getDefault();
        // Time zones are compared by ID, so a new default zone produces a new Calendar.
        if (calendar == null || !calendar.getTimeZone().getID().equals(tz.getID()))
            calendar = Calendar.getInstance(tz);
        return calendar;
    }

    // Pull cursor / ongoing from prefs into memory (lazy)
    public void loadPrefs() {
        // Runs at most once while loaded stays true; loadModel may already have set the values
        // from the file header.
        if (loaded) return;
        loaded = true;
        cursor = prefs.getLong(PREF_CURSOR, 0);
        ongoing = prefs.getString(PREF_ONGOING, "");
    }

    public void save() {
        // Called with the instance lock held
        var file = this.file;
        // Makes sure the cursor and ongoing values written to the file are loaded rather than
        // defaults.
        loadPrefs();

        FileOutputStream fos = null;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(raw);

            // The header is written uncompressed so that loadModel can check and read it before
            // inflating the rest.
            dos.writeInt(FILE_MAGIC);
            dos.writeLong(cursor);
            dos.writeUTF(ongoing);

            // Closing the deflater finishes the compressed stream into raw before its bytes are
            // copied.
            try (DeflaterOutputStream dfos =
                         new DeflaterOutputStream(dos)) {
                dfos.write(model.toBytes());
            }

            // The bytes reach the file only through AtomicFile's start, finish and fail calls, so
            // a failed write does not replace the previous file.
            fos = file.startWrite();
            fos.write(raw.toByteArray());
            file.finishWrite(fos);
        } catch (IOException ex) {
            if (fos != null) file.failWrite(fos);
            return;
        }
        // Reached only after a successful write; the save timer restarts and dirty is cleared.
        lastSaveTime = System.currentTimeMillis();
        dirty = false;
    }


}

/*
 * Decides whether a package counts against a daily usage budget and whether the limit is in force.
 * isBudgeted sorts each package through fixed lists, intent queries and the app category, and
 * caches the verdict in pageCache. pageCache is also the lock for mailAndSmsApps and generation,
 * and invalidateCache bumps generation so that verdicts computed during a clear are not stored.
 * refreshUsage scans usage events into the tracker under the tracker's own lock and publishes a
 * three-value snapshot, which getUsedToday reads. Allowances are kept in preferences, tied to the
 * boot count and the elapsed-time clock, and hasAllowance checks them.
 */
package app.launcher;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Digital wellbeing for the launcher.
 * <p>
 * Keeps a daily usage budget over the packages it counts as distracting: known
 * social and video apps and apps in the social category. Usage is read through
 * {@link UsageTracker}. At {@link WellbeingLevel#HIGH} the night window
 * (22:00–06:00 local) limits on time alone. Messaging, mail, SMS and browser
 * apps are never counted.
 */
public final class WellbeingManager {

    /** Shared prefix for all wellbeing preference keys. */
    static final String KEY_PREFIX = "wellbeing_";

    /**
     * Set by the first getInstance call and reused after that; null before then.
     */
    public static WellbeingManager instance;

    /** Packages that can open web links; these are never budgeted. */
    public static HashSet browserPackages(Context context) {
        // MATCH_ALL returns every activity that can open the link, not only the default one, so
        // every installed browser is included.
        HashSet packages = new HashSet<String>();
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")).addCategory(Intent.CATEGORY_BROWSABLE);

        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(browse, PackageManager.MATCH_ALL)) {
            packages.add(info.activityInfo.packageName);
        }

        return packages;
    }

    /**
     * Budgeted at every level, unless the package is also in messagingApps, which isBudgeted
     * checks first.
     */
    public static final HashSet socialApps = new HashSet<String>(Arrays.asList(
            "com.facebook.katana", "com.facebook.lite", "com.instagram.android", "com.instagram.barcelona",
            "com.instagram.lite", "com.zhiliaoapp.musically", "com.ss.android.ugc.trill",
            "com.zhiliaoapp.musically.go", "com.twitter.android", "com.snapchat.android",
            "com.reddit.frontpage", "com.pinterest", "com.tumblr", "com.bereal.ft",
            "com.vkontakte.android", "com.lemon.lvoverseas", "com.bsky.app",
            "org.joinmastodon.android", "com.ss.android.ugc.aweme.lite", "com.kwai.video", "com.likee.video"));

    /**
     * Budgeted at every level except LOW. These are checked after isMessagingApp, so a video
     * package that also handles SMS, mail or web links is not budgeted.
     */
    public static final HashSet videoApps = new HashSet<String>(Arrays.asList(
            "com.google.android.youtube", "com.facebook.watch", "tv.twitch.android.app"));

    /**
     * Checked first in isBudgeted, so a package listed here is exempt even if it is also in
     * socialApps or has the social category.
     */
    public static final HashSet messagingApps = new HashSet<String>(Arrays.asList(
            "com.whatsapp", "com.whatsapp.w4b", "com.viber.voip",
            "com.facebook.orca", "com.facebook.mlite",
            "org.telegram.messenger", "org.thoughtcrime.securesms",
            "com.google.android.apps.messaging", "com.samsung.android.messaging",
            "com.google.android.gm", "com.microsoft.teams", "com.Slack", "com.discord",
            "com.skype.raider", "us.zoom.videomeetings", "com.linkedin.android",
            "jp.naver.line.android", "com.kakao.talk", "com.tencent.mm",
            "com.imo.android.imoim", "com.microsoft.office.outlook", "ch.protonmail.android"));

    public static final String[] tips = {
            "Write down the three things that matter most today.",
            "Give 25 minutes to your most important project.",
            "Reply to the message or email you've been putting off.",
            "Stand up, stretch and drink a glass of water.",
            "Take a ten-minute walk outside.",
            "Call someone you care about.",
            "Read a few pages of a book.",
            "Tidy your desk for five minutes, then start one task.",
            "Plan tomorrow so it starts easy.",
            "Learn one new thing for your work today."};

    /** Known {@link ApplicationInfo} categories by package name. */
    public static volatile Map categoryCache = Collections.emptyMap();

    /** Budget verdicts by package, cleared by {@link #invalidateCache}. */
    public final HashMap pageCache = new HashMap<String, Boolean>();

    /** Cached SMS, mail and browser packages for {@link #isMessagingApp}; null until computed. */
    public HashSet mailAndSmsApps;

    /**
     * Bumped by every invalidation; an off-thread verdict recorded under an
     * older number belongs to a world already swept away, and writing it
     * back would resurrect state the clear was meant to erase.
     */
    public int generation;

    /**
     * Always the application context when the manager is built through getInstance.
     */
    public final Context context;
    public final SharedPreferences prefs;
    public final UsageTracker usageTracker;

    public WellbeingManager(Context context) {
        this.context = context;
        // Shares the "launcher" preference file, so every key here carries KEY_PREFIX to stay
        // apart from other settings in that file.
        prefs = context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        usageTracker = new UsageTracker(context);
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance. It keeps the
     * application context, so the singleton holds no reference to the caller's activity.
     */
    public static synchronized WellbeingManager getInstance(Context context) {
        if (instance == null) {
            instance = new WellbeingManager(context.getApplicationContext());
        }
        return instance;
    }

    /** True between 22:00 and 06:00 local time. */
    public static boolean isNightTime(long time) {
        // Calendar uses the device's default time zone, so the window follows local wall-clock
        // hours. For example, 23:30 gives hour 23 and 05:59 gives hour 5, both night, while 06:00
        // is day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        return hour >= 22 || hour < 6;
    }

    public static String formatDuration(long durationMs) {
        // Negative durations clamp to zero, and leftover seconds are dropped, not rounded. For
        // example, 119,999 ms gives "1 min", and 7,500,000 ms is 125 minutes, which gives "2 h 5
        // min".
        long minutes = Math.max(0L, durationMs) / 60000L;
        if (minutes < 60L) {
            return minutes + " min";
        }
        return minutes / 60L + " h " + minutes % 60L + " min";
    }

    public static boolean isOverLimit(WellbeingLevel level, long usedMs, long now) {
        // && binds tighter than ||, so the night clause applies only at HIGH. For example, HIGH at
        // 23:00 with 5 minutes used is over the limit, while LOW at 23:00 is over only once usedMs
        // reaches its budgetMs.
        return usedMs >= level.limitMillis || level == WellbeingLevel.HIGH && isNightTime(now);
    }

    /** Remembers the newest acknowledged session; older values are ignored. */
    public final void acknowledgeSession(long session) {
        SharedPreferences prefs = this.prefs;
        // A missing value compares as 0, so the first positive session is always saved. Equal or
        // smaller values leave the stored one untouched.
        if (session > prefs.getLong(KEY_PREFIX + "ack_session", 0L)) {
            prefs.edit().putLong(KEY_PREFIX + "ack_session", session).apply();
        }
    }

    /**
     * Lets {@code packageName} run for {@code durationMs} of elapsed time during
     * this boot. {@code kind} is 1 for a session allowance, 2 for an over-budget one.
     */
    public final void grantAllowance(String packageName, long durationMs, int kind) {
        // The boot count is stored because elapsedRealtime restarts at each boot, and hasAllowance
        // rejects any grant whose stored count differs. Only one allowance is kept: a new grant
        // overwrites the package, kind and deadline of the previous one.
        SharedPreferences.Editor editor = prefs.edit()
                .putInt(KEY_PREFIX + "allow_boot", Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 0))
                .putString(KEY_PREFIX + "allow_package", packageName);
        String kindName;
        // A kind other than 1 or 2 throws here, before apply, so nothing from this call is
        // written.
        if (kind != 1) {
            if (kind != 2) {
                throw new NullPointerException();
            }
            kindName = "OVER_BUDGET";
        } else {
            kindName = "SESSION";
        }
        // The deadline is on the elapsed-time clock, which keeps counting in deep sleep and
        // ignores wall-clock changes. For example, granting 300,000 ms at elapsed 1,000,000 stores
        // 1,300,000.
        editor.putString(KEY_PREFIX + "allow_kind", kindName)
                .putLong(KEY_PREFIX + "allow_until_elapsed", SystemClock.elapsedRealtime() + durationMs).apply();
    }

    public final boolean isEnabled() {
        // Defaults to true, so wellbeing stays on until the key is stored as false.
        return prefs.getBoolean(KEY_PREFIX + "enabled", true);
    }

    public final void invalidateCache() {
        // Clears both caches and bumps generation under one lock, so no reader can see the new
        // generation alongside old entries.
        synchronized (pageCache) {
            pageCache.clear();
            mailAndSmsApps = null;
            ++generation;
        }
    }

    /**
     * Whether the package is in the social category, from {@link #categoryCache}
     * or the package manager; null if the package is not installed.
     */
    public final Boolean isSocialCategory(String packageName) {
        // A cache hit avoids a package-manager call. Any cached category other than social gives
        // false, not null.
        Integer category = (Integer) categoryCache.get(packageName);
        if (category != null) {
            return category == ApplicationInfo.CATEGORY_SOCIAL;
        }
        try {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // which is where the null result comes from.
            return context.getPackageManager().getApplicationInfo(packageName, 0).category == ApplicationInfo.CATEGORY_SOCIAL;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Whether this app has been granted usage access. */
    public final boolean hasUsageAccess() {
        AppOpsManager ops = context.getSystemService(AppOpsManager.class);
        // unsafeCheckOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts, so
        // MODE_DEFAULT or MODE_IGNORED read as no access.
        return ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Whether a still-running allowance from this boot covers the package.
     * A session allowance does not cover an app that is over budget.
     */
    public final boolean hasAllowance(String packageName, boolean overBudget) {
        if (packageName != null) {
            SharedPreferences prefs = this.prefs;
            // The default of -1 for a missing boot entry never equals a real count. The boot check
            // throws out grants from earlier boots, whose elapsed deadlines would otherwise be
            // compared against a clock that has restarted.
            if (packageName.equals(prefs.getString(KEY_PREFIX + "allow_package", null)) && prefs.getInt(KEY_PREFIX + "allow_boot", -1)
                    == Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 0)) {
                // For example, a deadline of 1,300,000 at elapsed 1,000,000 leaves 300,000 ms,
                // which is in range. A grant longer than ten minutes leaves more than 600,000 ms
                // and covers nothing until its last ten minutes.
                long remaining = prefs.getLong(KEY_PREFIX + "allow_until_elapsed", 0L) - SystemClock.elapsedRealtime();
                // Only allowances with at most ten minutes left count.
                if (remaining > 0L && remaining <= 600000L) {
                    try {
                        String kindName = prefs.getString(KEY_PREFIX + "allow_kind", "SESSION");
                        if (kindName == null) {
                            throw new NullPointerException("Name is null");
                        }
                        int kind;
                        if (kindName.equals("SESSION")) {
                            kind = 1;
                        } else {
                            if (!kindName.equals("OVER_BUDGET")) {
                                throw new IllegalArgumentException("No enum constant com.torvitix.minimal.Wellbeing.Allowance."
                                        .concat(kindName));
                            }
                            kind = 2;
                        }
                        // With kind 1 and overBudget true, the condition fails and control falls
                        // through to false. Kind 2 returns true either way.
                        if (kind == 2 || !overBudget) {
                            return true;
                        }
                    } catch (IllegalArgumentException e) {
                        // An unknown kind grants nothing.
                    }
                }
            }
        }
        return false;
    }

    /** Whether the package handles SMS, mail or web links. */
    public final boolean isMessagingApp(String packageName) {
        HashSet apps;
        int seenGeneration;
        // Reads the set and the generation together, so the slow intent queries below can run
        // outside the lock.
        synchronized (pageCache) {
            apps = mailAndSmsApps;
            seenGeneration = generation;
        }
        if (apps == null) {
            apps = new HashSet<String>();
            PackageManager packageManager = context.getPackageManager();
            // ACTION_SENDTO with a bare smsto: or mailto: URI matches apps that compose SMS and
            // mail. Their packages are added to the browsers from browserPackages.
            String[] schemes = {"smsto:", "mailto:"};
            for (int i = 0; i < 2; i++) {
                String scheme = schemes[i];
                for (ResolveInfo info : packageManager.queryIntentActivities(new Intent(Intent.ACTION_SENDTO,
                        Uri.parse(scheme)), 0)) {
                    apps.add(info.activityInfo.packageName);
                }
            }
            apps.addAll(browserPackages(context));
            synchronized (pageCache) {
                // The set is published only if no invalidation happened in the meantime. If one
                // did, this call still answers from its own fresh set, which is just not cached.
                if (seenGeneration == generation) {
                    mailAndSmsApps = apps;
                }
            }
        }
        return apps.contains(packageName);
    }

    /** Whether the package's usage counts toward the budget. */
    public final boolean isBudgeted(String packageName) {
        if (packageName != null) {
            int seenGeneration;
            synchronized (pageCache) {
                Boolean cached;
                // With wellbeing off, nothing is budgeted and the cache is never consulted.
                if (getLevel() == null) {
                    cached = Boolean.FALSE;
                } else {
                    cached = (Boolean) pageCache.get(packageName);
                }
                if (cached != null) {
                    return cached;
                }
                // Remembered so that the verdict computed below, outside the lock, is stored only
                // if no invalidateCache ran in between.
                seenGeneration = generation;
            }
            // getLevel is read again, so turning wellbeing off between the two reads still yields
            // false.
            WellbeingLevel level = getLevel();
            if (level != null) {
                Boolean budgeted;
                // The order of these checks matters. The fixed messaging list wins over
                // everything, the fixed social list wins over the SMS, mail and browser query, and
                // only unknown packages fall back to their installed category.
                if (messagingApps.contains(packageName)) {
                    budgeted = Boolean.FALSE;
                } else if (socialApps.contains(packageName)) {
                    budgeted = Boolean.TRUE;
                } else if (isMessagingApp(packageName)) {
                    budgeted = Boolean.FALSE;
                } else if (videoApps.contains(packageName)) {
                    budgeted = level != WellbeingLevel.LOW;
                } else {
                    // A null here means the package is not installed. It is neither cached nor
                    // returned, and the method answers false.
                    budgeted = isSocialCategory(packageName);
                }
                if (budgeted != null) {
                    synchronized (pageCache) {
                        if (seenGeneration == generation) {
                            pageCache.put(packageName, budgeted);
                        }
                    }
                    return budgeted;
                }
            }
        }
        return false;
    }

    /** The chosen level, or null while wellbeing is turned off. */
    public final WellbeingLevel getLevel() {
        if (isEnabled()) {
            return readLevel();
        }
        return null;
    }

    public final boolean isLimitActive() {
        WellbeingLevel level = getLevel();
        if (level == null) return false;

        long now = System.currentTimeMillis();
        // Checked before usage access, so HIGH limits at night even when usage access is missing.
        if (level == WellbeingLevel.HIGH && isNightTime(now)) return true;

        if (hasUsageAccess()) {
            // Refreshes on the calling thread, taking the tracker's lock, before reading today's
            // total.
            refreshUsage();
            return isOverLimit(level, getUsedToday(), now);
        }

        // Without usage access the budget cannot be measured, so outside the HIGH night window the
        // limit stays off.
        return false;
    }

    /** The stored level; LOW when missing or unknown. */
    public final WellbeingLevel readLevel() {
        try {
            // A stored name that matches no constant makes valueOf throw, which falls back to LOW
            // just like a missing key.
            return WellbeingLevel.valueOf(prefs.getString(KEY_PREFIX + "level", WellbeingLevel.LOW.name()));
        } catch (IllegalArgumentException e) {
            return WellbeingLevel.LOW;
        }
    }

    /**
     * Budgeted usage today: the tracker's last snapshot plus the time since the
     * open session began, or 0 if the snapshot belongs to another day.
     */
    public final long getUsedToday() {
        UsageTracker usageTracker = this.usageTracker;
        long now = System.currentTimeMillis();
        // The snapshot is read once into a local, so all three values come from the same array
        // even if refreshUsage replaces it meanwhile.
        long[] snapshot = usageTracker.state;
        long snapshotDay = snapshot[2];
        long today = UsageTracker.startOfDay(now);
        long openMs = 0L;
        // A snapshot from another day says nothing about today, so the total stays 0 until
        // refreshUsage reaches today.
        if (snapshotDay != today) {
            return 0L;
        }
        long sessionStart = snapshot[1];
        // A negative start means no session is open, and a start later than now clamps to 0. For
        // example, 1,800,000 used plus a session begun 600,000 ms ago gives 2,400,000 ms, or 40
        // minutes.
        long sessionMs = sessionStart >= 0L ? Math.max(0L, now - sessionStart) : openMs;
        return snapshot[0] + sessionMs;
    }

    /** Scans usage events up to now, one day at a time, and stores a new snapshot. */
    public final void refreshUsage() {
        UsageTracker usageTracker = this.usageTracker;
        AppFilterPredicate callback = new AppFilterPredicate(this, 1);
        synchronized (usageTracker) {
            long now = System.currentTimeMillis();
            long today = UsageTracker.startOfDay(now);
            // A pending reset zeroes the scan position, which forces the rebuild below.
            if (usageTracker.dirty) {
                usageTracker.dirty = false;
                usageTracker.resetTime = 0L;
            }
            long scannedUntil = usageTracker.resetTime;
            // Start over three hours before today when the scan position is unset,
            // in the future or more than a day old.
            if (scannedUntil == 0L || now < scannedUntil || scannedUntil < today - 86400000L) {
                // For example, at 14:00 with no scan position, scanning restarts from 21:00 the
                // previous evening. The first chunk then runs to midnight and the second from
                // midnight to the scan end.
                usageTracker.reset(today - 10800000L);
            }
            // Scanning stops two seconds short of now; events newer than that are left for the
            // next refresh.
            long scanEnd = now - 2000L;
            while (true) {
                long position = usageTracker.resetTime;
                if (position >= scanEnd) {
                    break;
                }
                // The next midnight comes from Calendar rather than from adding 86,400,000 ms, so
                // days of 23 or 25 hours around a daylight-saving change still end at the true
                // midnight.
                Calendar nextDay = Calendar.getInstance();
                nextDay.setTimeInMillis(UsageTracker.startOfDay(position));
                nextDay.add(Calendar.DAY_OF_YEAR, 1);
                // Each chunk ends at the next midnight or at scanEnd, whichever comes first, so no
                // single scan crosses a day boundary.
                long chunkEnd = Math.min(scanEnd, nextDay.getTimeInMillis());
                // If a scan fails, the position is not advanced and the loop stops. The snapshot
                // below is still written from whatever the tracker holds.
                if (!usageTracker.processEvents(usageTracker.resetTime, chunkEnd, callback)) {
                    break;
                }
                usageTracker.resetTime = chunkEnd;
                long dayStart = usageTracker.dayStart;
                Calendar dayAfter = Calendar.getInstance();
                dayAfter.setTimeInMillis(UsageTracker.startOfDay(dayStart));
                dayAfter.add(Calendar.DAY_OF_YEAR, 1);
                // Only a chunk that ends exactly at the midnight after the tracker's current day
                // counts as a day change. A chunk ending at scanEnd continues the loop, which then
                // exits.
                if (chunkEnd != dayAfter.getTimeInMillis()) {
                    continue;
                }
                // A new day began: reset the total and restart an open session at midnight.
                usageTracker.dayStart = chunkEnd;
                usageTracker.totalUsageMs = 0L;
                // An open session is cut at midnight, so the part before midnight stays with the
                // previous day's total.
                if (usageTracker.sessionStart >= 0L) {
                    usageTracker.sessionStart = chunkEnd;
                }
            }
            // A new array replaces the old one instead of being edited in place. Its indices match
            // what getUsedToday reads: 0 is used time, 1 is session start and 2 is day start.
            usageTracker.state = new long[]{usageTracker.totalUsageMs, usageTracker.sessionStart, usageTracker.dayStart};
        }
    }
}

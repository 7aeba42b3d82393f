/*
 * Records app launches as scores that halve each week and merges them with system usage statistics
 * to rank launcher entries. It also wraps the "launcher" preferences for hidden packages, pins,
 * custom labels and exclusion checks. Launch scores live in one static map, filled once from the
 * "launches" preferences file and read and written under storeLock. saveLaunch updates that map on
 * every launch but writes it back only when an hour of elapsed realtime has passed since the last
 * load or write. collectUsageTimes combines two-week foreground totals and weekly daily averages,
 * each cached briefly on the instance, with those launch scores.
 */
package app.launcher;

import android.app.Activity;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.content.pm.LauncherUserInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class UsageRecorder {
	public final Context context;
	public final SharedPreferences prefs;
	public final LauncherApps launcherApps;
	public final UserManager userManager;
	/**
	 * isExcludedApp reports these packages as excluded whatever the hidden set or their category
	 * says.
	 */
	public final static HashSet<String> excludedPackages = new HashSet<>(Arrays.asList(
		"com.google.android.calendar", "com.samsung.android.calendar", "com.google.android.keep", "com.samsung.android.app.notes", "com.google.android.apps.docs",
		"com.google.android.apps.docs.editors.docs", "com.google.android.apps.docs.editors.sheets", "com.google.android.apps.docs.editors.slides", "com.google.android.gm",
		"com.microsoft.office.outlook", "com.microsoft.teams", "com.microsoft.office.officehubrow", "com.microsoft.office.word", "com.microsoft.office.excel",
		"com.microsoft.todos", "com.Slack", "us.zoom.videomeetings", "com.google.android.apps.tasks", "com.todoist", "notion.id",
		"com.anthropic.claude", "com.openai.chatgpt", "com.sec.android.app.myfiles", "com.google.android.apps.nbu.files", "com.sec.android.app.popupcalculator", "com.google.android.calculator", "com.sec.android.app.clockpackage", "com.google.android.deskclock",
		"com.google.android.apps.meetings", "com.dropbox.android", "com.microsoft.skydrive", "com.linkedin.android", "com.adobe.reader", "com.duolingo"));
	public UsageRecorder(Activity context) {
		this.context=context.getApplicationContext();
		prefs=context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
		launcherApps=context.getSystemService(LauncherApps.class);
		userManager=context.getSystemService(UserManager.class);
	}
	// launch scores halve every week
	private static final long WEEK_IN_MILLIS=7L*24L*60L*60L*1000L;
	/**
	 * Result is value * 0.5^(elapsed/week): a score of 4 stored 14 days ago gives 4 * 0.25 = 1. A
	 * future timestamp, including the Long.MAX_VALUE used for a missing one, clamps elapsed to 0,
	 * so the full value is returned. A missing key gives 0.
	 */
	public static double decayedScore(Map<String, TimestampedValue> scores, String key, long currentTime) {
		TimestampedValue score=scores.get(key);
		return score==null?0:score.value*Math.pow(0.5, Math.max(0, currentTime-score.timestamp)/(double)WEEK_IN_MILLIS);
	}
	/**
	 * Null until the first loadScores call, then shared by every instance; read and written only
	 * under storeLock.
	 */
	public static HashMap<String, TimestampedValue> scoreCache;
	/**
	 * Every key except "launches" seen on the first load, so the first write can remove these
	 * older per-key entries.
	 */
	public static final ArrayList<String> launchKeys=new ArrayList();
	public final static Object storeLock=new Object();
	/**
	 * Once the cache exists it is returned as is and the store argument is ignored. Otherwise
	 * older "<key>#score" floats are paired with their "<key>#at" longs, then the "launches" log
	 * is parsed. The log entries are put last, so they override the older entries for the same
	 * key.
	 */
	public static Map<String, TimestampedValue> loadScores(SharedPreferences store) {
		HashMap<String, TimestampedValue> cached=scoreCache;
		if (cached!=null) return cached;
		HashMap<String, TimestampedValue> scores=new HashMap();
		Map<String, ?> all=store.getAll();
		for (Map.Entry<String, ?> e : all.entrySet()) {
			String key=e.getKey();
			if (key.equals("launches")) continue;
			launchKeys.add(key);
			if (key.endsWith("#score") && e.getValue() instanceof Float) {
				// Six is the length of "#score".
				String base=key.substring(0, key.length()-6);
				Object ts=all.get(base+"#at");
				scores.put(base, new TimestampedValue((Float)e.getValue(), ts instanceof Long?(Long)ts:Long.MAX_VALUE));
			}
		}
		Object log=all.get("launches");
		if (log instanceof String && !((String)log).isEmpty())
			for (String entry : ((String)log).split(","))
				try {
					String[] p=entry.split(" ");
					// Log entries are "key value timestamp". Entries without exactly three parts,
					// or with unparsable numbers, are dropped one by one.
					if (p.length==3) scores.put(p[0], new TimestampedValue(Float.parseFloat(p[1]), Long.parseLong(p[2])));
				} catch (NumberFormatException ignore) {}
		scoreCache=scores;
		// Counting from load means the first write happens at least an hour after the scores were
		// read.
		lastSaveTime=SystemClock.elapsedRealtime();
		return scores;
	}
	// Locale-aware alphabetical order of the labels.
	public static void sortByLabel(ArrayList<AppEntry> list) {
		Collator collator=Collator.getInstance();
		// PRIMARY strength ignores case and accent differences, so labels differing only in those
		// compare equal.
		collator.setStrength(Collator.PRIMARY);
		int size=list.size();
		Object[][] decorated=new Object[size][];
		for (int i=0; i<size; ++i)
			decorated[i]=new Object[] {collator.getCollationKey(list.get(i).label), list.get(i)};
		// sort by the precomputed collation keys
		Arrays.sort(decorated, (left, right) -> ((CollationKey)left[0]).compareTo((CollationKey)right[0]));
		for (int i=0; i<size; ++i) list.set(i, (AppEntry)decorated[i][1]);
	}
	public final HashSet<String> getHiddenPackages() {
		// Copied, so callers can change the result without touching the set owned by the
		// preferences.
		return new HashSet(prefs.getStringSet("hidden", new HashSet()));
	}
	public final boolean isCloneUser(UserHandle profile) {
		// getLauncherUserInfo exists since API 35
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM) try {
			LauncherUserInfo userInfo=launcherApps.getLauncherUserInfo(profile);
			if (userInfo!=null && "android.os.usertype.profile.CLONE".equals(userInfo.getUserType()))
				return true;
		} catch (RuntimeException exception) {}
		return false;
	}
	public final boolean isQuietMode(UserHandle profile) {
		// A null profile counts as not quiet.
		return profile!=null && userManager.isQuietModeEnabled(profile);
	}
	public final boolean isExcludedApp(String packageName, boolean clone, HashSet<String> hidden) {
		// The cheap set and flag checks run before the package-manager lookup.
		if (excludedPackages.contains(packageName) || clone || hidden.contains(packageName)) return true;
		try {
			if (context.getPackageManager().getApplicationInfo(packageName, 0).category==ApplicationInfo.CATEGORY_PRODUCTIVITY)
				return true;
		} catch (PackageManager.NameNotFoundException ignored) {}
		return false;
	}
	public final void markSeeded() {
		prefs.edit().putBoolean("seeded", true).apply();
	}
	public final ArrayList<String> getPins() {
		String storedPins=prefs.getString("pins", "");
		ArrayList<String> pinnedKeys=new ArrayList();
		// The empty check avoids split returning a single empty key.
		if (!storedPins.isEmpty()) pinnedKeys.addAll(Arrays.asList(storedPins.split("\n")));
		return pinnedKeys;
	}
	public static long lastSaveTime;
	public final void recordLaunch(ComponentName component, UserHandle profile) {
		long serial=userManager.getSerialNumberForUser(profile);
		// The key is the flattened component plus "#" and the user serial, so the same app in
		// different profiles is scored separately.
		saveLaunch(component.flattenToString()+"#"+serial);
	}
	// Scores are kept in memory and written out at most once an hour.
	public final void saveLaunch(String key) {
		// Uses the "launches" file, which is separate from the "launcher" preferences held in
		// prefs.
		SharedPreferences store=context.getSharedPreferences("launches", Context.MODE_PRIVATE);
		long now=System.currentTimeMillis();
		synchronized (storeLock) {
			Map<String, TimestampedValue> scores=loadScores(store);
			// the decayed old score plus one launch
			scores.put(key, new TimestampedValue((float)(decayedScore(scores, key, now)+1), now));
			long elapsedNow=SystemClock.elapsedRealtime();
			// Elapsed realtime is unaffected by wall-clock changes. Within the hour, the launch
			// stays only in memory.
			if (elapsedNow-lastSaveTime<3600000L) return;
			lastSaveTime=elapsedNow;
			StringBuilder log=new StringBuilder(scores.size()*64);
			for (Map.Entry<String, TimestampedValue> e : scores.entrySet()) {
				if (log.length()>0) log.append(',');
				// Writes "key value timestamp" entries joined by commas, the format loadScores
				// parses.
				log.append(e.getKey()).append(' ').append(e.getValue().value).append(' ').append(e.getValue().timestamp);
			}
			SharedPreferences.Editor edit=store.edit();
			// Replace the per-key entries seen at load time by the single "launches" string.
			for (String launchKey : launchKeys) edit.remove(launchKey);
			// Cleared so later writes don't remove the same keys again.
			launchKeys.clear();
			edit.putString("launches", log.toString()).apply();
		}
	}
	public final void renameItem(AppEntry entry, String newName) {
		String key=entry.key;
		String defaultLabel=entry.baseLabel;
		// An empty name or the default label removes the override and restores the default.
		newName=newName==null?"":newName.trim();
		if (newName.isEmpty() || newName.equals(defaultLabel)) {
			entry.label=defaultLabel;
			prefs.edit().remove("label:"+key).apply();
		} else {
			entry.label=newName;
			prefs.edit().putString("label:"+key, newName).apply();
		}
	}
	public final void savePins(ArrayList<String> pinnedKeys) {
		prefs.edit().putString("pins", TextUtils.join("\n", pinnedKeys)).apply();
	}
	// foreground time per package over two weeks, cached for two minutes
	public HashMap<String, Long> usageTotals;
	/**
	 * Wall-clock time at which usageTotals was cached.
	 */
	public long usageTimestamp;
	// average daily foreground time per package over the last week, cached for five minutes
	public HashMap<String, Long> weeklyUsage;
	/**
	 * Wall-clock time at which weeklyUsage was cached.
	 */
	public long weeklyTimestamp;
	private static final long DURATION_MILLIS=2*7L*24L*60L*60L*1000L;
	/** Puts each app's average daily foreground time into dailyUsage and returns, per app key, its foreground time over two weeks plus its decayed launch score counted as a minute per launch. */
	public final HashMap<String, Long> collectUsageTimes(ArrayList<AppEntry> entries, HashMap<String, Long> dailyUsage) {
		UsageStatsManager usage=context.getSystemService(UsageStatsManager.class);
		long now=System.currentTimeMillis();
		HashMap<String, Long> total;
		boolean totalCached;
		synchronized (this) {
			total=usageTotals;
			// A cache time later than now, for example after the clock moves back, also forces a
			// refresh.
			totalCached=total!=null && now>=usageTimestamp && now-usageTimestamp<120000L;
		}
		if (!totalCached) {
			total=new HashMap();
			try {
				for (Map.Entry<String, UsageStats> entry : usage.queryAndAggregateUsageStats(now-DURATION_MILLIS, now).entrySet())
					total.put(entry.getKey(), entry.getValue().getTotalTimeInForeground());
			} catch (RuntimeException bindNotServedByCustomROM) {}
			// An empty result, from an exception or missing data, is not cached, so the next call
			// queries again.
			if (!total.isEmpty()) {
				synchronized (this) {
					usageTotals=total;
					usageTimestamp=now; // only cache real data
				}
			}
		}
		HashMap<String, Long> hours;
		boolean hoursCached;
		synchronized (this) {
			hours=weeklyUsage;
			hoursCached=hours!=null && now>=weeklyTimestamp && now-weeklyTimestamp<300000L;
		}
		if (!hoursCached) {
			Calendar dayStart=Calendar.getInstance();
			dayStart.setTimeInMillis(now);
			dayStart.set(Calendar.HOUR_OF_DAY, 0);
			dayStart.set(Calendar.MINUTE, 0);
			dayStart.set(Calendar.SECOND, 0);
			dayStart.set(Calendar.MILLISECOND, 0);
			// Midnight six days back, so the window covers today plus the six previous calendar
			// days.
			dayStart.add(Calendar.DAY_OF_YEAR, -6);
			hours=new HashMap();
			HashSet<Long> daysWithData=new HashSet<>();
			try {
				for (UsageStats stats : usage.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, dayStart.getTimeInMillis(), now)) {
					if (stats.getFirstTimeStamp()<dayStart.getTimeInMillis()) continue; // skip buckets that began before the first day
					Calendar first=Calendar.getInstance();
					first.setTimeInMillis(stats.getFirstTimeStamp());
					// Encodes the day as year*1000 + dayOfYear, so day 45 maps to year*1000+45.
					// The set counts distinct days that have any bucket.
					daysWithData.add((long)first.get(Calendar.YEAR)*1000+first.get(Calendar.DAY_OF_YEAR));
					hours.merge(stats.getPackageName(), stats.getTotalTimeInForeground(), Long::sum);
				}
			} catch (RuntimeException bindNotServedByCustomROM) {}
			// Each package total is divided by the number of days with data for any package,
			// clamped to 1..7. For example, 90 minutes over 3 days gives 30 minutes a day.
			int days=Math.max(1, Math.min(7, daysWithData.size()));
			if (daysWithData.isEmpty()) hours=new HashMap();
			else hours.replaceAll((packageName, duration) -> duration/days);
			if (!hours.isEmpty()) {
				synchronized (this) {
					weeklyUsage=hours;
					weeklyTimestamp=now; // only cache real data
				}
			}
		}
		for (AppEntry entry : entries) {
			// Managed entries get no per-day figure, and zero values are left out.
			Long perDay=entry.isManaged() ? null : hours.get(entry.component.getPackageName());
			if (perDay!=null && perDay>0) dailyUsage.put(entry.key, perDay);
		}
		SharedPreferences launchStore=context.getSharedPreferences("launches", Context.MODE_PRIVATE);
		HashMap<String, Long> normalized=new HashMap<>();
		synchronized (storeLock) {
			Map<String, TimestampedValue> scores=loadScores(launchStore);
			for (AppEntry entry : entries) {
				String packageName=entry.component.getPackageName();
				// Managed entries are ranked by launch score alone.
				long time=entry.isManaged() ? 0 : total.getOrDefault(packageName, 0L);
				// each decayed launch counts as a minute of use
				time+=Math.round(decayedScore(scores, entry.key, now)*60000.0);
				// Entries with no time are omitted, not stored as zero.
				if (time>0) normalized.put(entry.key, time);
			}
		}
		return normalized;
	}
}

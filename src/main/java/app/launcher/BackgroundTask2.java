package app.launcher;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.torvitix.minimal.LockActivity;
import com.torvitix.minimal.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class BackgroundTask2 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Context context;

    public BackgroundTask2(Context context, Object first, Object second, int kind) {
        this.kind = kind;
        this.context = context;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch(kind) {
            case 0 -> {
                LockActivity activity = (LockActivity)this.context;
                WellbeingManager wellbeing = (WellbeingManager)this.first;
                WellbeingLevel level = (WellbeingLevel)this.second;

                try {
                    wellbeing.refreshUsage();
                    LockActivity.lastUsageMillis = wellbeing.getUsedToday();
                } finally {
                    LockActivity.snapshotInFlight.set(false);
                }

                activity.runOnUiThread(new BackgroundTask3(activity, level, 2));
            }
            case 1 -> {
                MainActivity activity = (MainActivity)this.context;
                ArrayList apps = (ArrayList)this.first;
                HashSet excludedPackages = (HashSet)this.second;
                UsageStatsManager usageStatsManager = activity.homeModel.context.getSystemService(UsageStatsManager.class);
                long now = System.currentTimeMillis();
                Map<String, UsageStats> usageStats = usageStatsManager.queryAndAggregateUsageStats(now - 90L * 24L * 60L * 60L * 1000L, now);
                ArrayList candidates = new ArrayList();
                HashMap foregroundTimes = new HashMap();
                for (Object item : apps) {
                    AppEntry app = (AppEntry)item;
                    String packageName = app.component.getPackageName();
                    if (!app.isManaged()) {
                        boolean excluded;
                        if (excludedPackages.contains(packageName)) {
                            excluded = true;
                        } else {
                            WellbeingManager wellbeing = activity.wellbeing;
                            boolean distracting;
                            if (packageName != null && !WellbeingManager.messagingApps.contains(packageName)) {
                                if (WellbeingManager.socialApps.contains(packageName)
                                        || WellbeingManager.videoApps.contains(packageName)) {
                                    distracting = true;
                                } else if (!wellbeing.isMessagingApp(packageName)) {
                                    distracting = Boolean.TRUE.equals(wellbeing.isSocialCategory(packageName));
                                } else {
                                    distracting = false;
                                }
                            } else {
                                distracting = false;
                            }
                            excluded = distracting;
                        }

                        if (!excluded && !foregroundTimes.containsKey(packageName)) {
                            UsageStats stats = usageStats.get(packageName);
                            long foregroundTime;
                            if (stats == null) {
                                foregroundTime = 0L;
                            } else {
                                foregroundTime = stats.getTotalTimeInForeground();
                            }

                            if (foregroundTime >= 10L * 60L * 1000L) {
                                foregroundTimes.put(packageName, foregroundTime);
                                candidates.add(app);
                            }
                        }
                    }
                }

                candidates.sort(new UsageComparator(foregroundTimes, 0));
                ArrayList topKeys = new ArrayList();

                for(int index = 0; index < Math.min(8, candidates.size()); ++index) {
                    topKeys.add(((AppEntry)candidates.get(index)).key);
                }

                activity.mainHandler.post(new BackgroundTask3(activity, topKeys, 5));
            }
            case 2 -> {
                String query = (String)this.first;
                AppEntry app = (AppEntry)this.second;
                String appKey = app.key;
                if (!query.isEmpty()) {
                    SharedPreferences prefs = context.getSharedPreferences("search_habits", Context.MODE_PRIVATE);
                    HashMap scores = new HashMap();
                    for (Map.Entry entry : prefs.getAll().entrySet()) {
                        if (entry.getValue() instanceof Float) {
                            scores.put((String)entry.getKey(), (Float)entry.getValue());
                        }
                    }

                    // Score the chosen app under each query prefix of up to four characters
                    for(int length = 1; length <= Math.min(4, query.length()); ++length) {
                        String prefix = query.substring(0, length) + "\u0000";
                        scores.replaceAll(new PrefixDimmer(prefix));
                        scores.merge(prefix + appKey, 1.0F, new BinaryOperation(4));
                    }

                    // Drop the lowest scores until at most 400 remain
                    while(scores.size() > 400) {
                        String lowestKey = null;
                        float lowest = Float.MAX_VALUE;
                        for (Object item : scores.entrySet()) {
                            Map.Entry entry = (Map.Entry)item;
                            if ((Float)entry.getValue() < lowest) {
                                lowest = (Float)entry.getValue();
                                lowestKey = (String)entry.getKey();
                            }
                        }
                        scores.remove(lowestKey);
                    }

                    SharedPreferences.Editor editor = prefs.edit().clear();
                    for (Object item : scores.entrySet()) {
                        Map.Entry entry = (Map.Entry)item;
                        editor.putFloat((String)entry.getKey(), (Float)entry.getValue());
                    }

                    editor.apply();
                }
            }
            default -> {
                MainActivity activity = (MainActivity)this.context;
                AppEntry app = (AppEntry)this.first;
                ArrayList visibleApps = (ArrayList)this.second;
                SmartAppOrder order = activity.smartOrder;
                synchronized(order) {
                    if (order.isSmartOrderEnabled() && app.isManaged()) {
                        AdaptiveRanker model = order.loadModel();
                        order.updateUsage(model, visibleApps);
                        Calendar calendar = order.getCalendar();
                        long now = System.currentTimeMillis();
                        ContextFeatures features = order.buildContext();
                        ArrayList ranked = model.rank(SmartAppOrder.toKeys(visibleApps), now, calendar, features);
                        model.observe(SmartAppOrder.appKey(app), now, calendar, ranked, features);
                        order.save();
                    }
                }
            }
        }

    }
}

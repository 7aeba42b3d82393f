/*
 * Copies the results of a finished app list load into the main activity, but only while its
 * generation still equals loadGeneration and the activity is alive, so a load that finishes late
 * is dropped. allApps and the key map are refilled in place, the other maps and lists are swapped
 * in by reference, then the smart order is seeded, home is redrawn and icons may be preloaded.
 */
package app.launcher;

import android.os.UserHandle;

import com.torvitix.minimal.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Applies a finished app-list load if it is still the current one. */
public final class AppListUpdater implements Runnable {

    public final MainActivity activity;
    public final int generation;
    public final ArrayList apps;
    public final ArrayList labelOrder;
    public final HashMap usageScores;
    public final HashMap dailyUsage;
    public final AppState smartRanks;
    public final UserHandle user;
    public final List shortcuts;

    public AppListUpdater(MainActivity activity, int generation, ArrayList apps, ArrayList labelOrder, HashMap usageScores,
                   HashMap dailyUsage, AppState smartRanks, UserHandle user, ArrayList shortcuts) {
        this.activity = activity;
        this.generation = generation;
        this.apps = apps;
        this.labelOrder = labelOrder;
        this.usageScores = usageScores;
        this.dailyUsage = dailyUsage;
        this.smartRanks = smartRanks;
        this.user = user;
        this.shortcuts = shortcuts;
    }

    @Override
    public void run() {
        HashMap byKey = activity.appsByComponent;
        ArrayList all = activity.allApps;
        // E.g. loads 4 and 5 overlap: when load 4's updater runs after loadGeneration became 5, it
        // returns without touching anything.
        if (generation != activity.loadGeneration || activity.isDestroyed()) return;
        // allApps and appsByComponent are cleared and refilled rather than replaced, so anything
        // holding those same list and map objects sees the new contents.
        all.clear();
        all.addAll(apps);
        activity.labelOrder = labelOrder;
        activity.usageScores = usageScores;
        activity.dailyUsage = dailyUsage;
        activity.smartRanks = smartRanks;
        byKey.clear();
        // A later entry with the same key overwrites an earlier one in the map.
        for (Object o : apps) {
            AppEntry e = (AppEntry) o;
            byKey.put(e.key, e);
        }
        activity.workProfile = user;
        // With no work profile the work view is turned off.
        if (user == null) activity.showingWork = false;
        activity.seedSmartOrder();
        // shortcuts is only a fallback used when seedSmartOrder leaves smartOrderList null.
        if (activity.smartOrderList == null) activity.smartOrderList = shortcuts;
        activity.refreshHome();
        // Preloading runs only when drawer_icons is on, which is the default when the preference
        // is unset.
        if (activity.getSharedPreferences("launcher", android.content.Context.MODE_PRIVATE)
                .getBoolean("drawer_icons", true)) IconCache2.preloadIcons(activity, apps);
    }
}

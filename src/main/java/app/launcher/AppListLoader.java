/*
 * Kind 0 walks every profile and builds an AppEntry per launcher activity, applying stored custom
 * labels. It then gathers usage times, frequency ranks and an optional learned order, applies the
 * label, recency and rank sorts, finds the work profile, and posts everything to AppListUpdater in
 * one step. The profile role set on each entry and the category map written to WellbeingManager
 * are side results of the same pass.
 */
package app.launcher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.os.UserHandle;
import android.text.TextUtils;

import com.torvitix.minimal.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Kind 0 loads the launchable apps of all profiles off the UI thread and posts the result
 * back to the activity; our own package is excluded. Any other kind resets the smart-order
 * weights.
 */
public final class AppListLoader implements Runnable {
    public final int kind;
    public final Context context;
    public final int userId;

    public AppListLoader(Context context, int userId, int kind) {
        this.kind = kind;
        this.context = context;
        this.userId = userId;
    }

    @Override
    public final void run() {
        if (kind != 0) {
            SmartAppOrder.getInstance(context).resetWeights(6, userId);
            return;
        }
        MainActivity activity = (MainActivity) context;
        // In kind 0 the userId field carries a refresh generation, which is passed unchanged to
        // AppListUpdater.
        int refreshGeneration = userId;
        UsageRecorder model = activity.homeModel;
        ArrayList<AppEntry> apps = new ArrayList<>();
        HashMap<String, Integer> categoryCache = new HashMap<>();
        UserHandle myUser = android.os.Process.myUserHandle();
        String myPkg = model.context.getPackageName();
        for (UserHandle user : model.launcherApps.getProfiles()) {
            long serial = model.userManager.getSerialNumberForUser(user);
            // getSerialNumberForUser returns a negative value for a user it cannot resolve, so
            // that profile is skipped.
            if (serial < 0) continue;
            boolean isPersonal = user.equals(myUser);
            boolean isWork = !isPersonal && model.isCloneUser(user);
            // Each profile gets one role: the personal profile, a clone profile (flagged as work),
            // or anything else, which is marked managed.
            boolean managed = !isPersonal && !isWork;
            List<LauncherActivityInfo> acts;
            try {
                acts = model.launcherApps.getActivityList(null, user);
            } catch (RuntimeException e) {
                continue; // skip profiles whose activities can't be listed
            }
            for (LauncherActivityInfo act : acts) {
                // Only this launcher's own activities in the personal profile are dropped; copies
                // in other profiles stay listed.
                if (isPersonal && myPkg.equals(act.getComponentName().getPackageName())) continue;
                ApplicationInfo ai = act.getApplicationInfo();
                boolean system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                // Categories come only from the personal profile; a package with several
                // activities simply rewrites the same value.
                if (isPersonal) categoryCache.put(ai.packageName, ai.category);
                AppEntry app = new AppEntry(act.getComponentName(), user, serial,
                        String.valueOf(act.getLabel()), managed, isWork, system);
                // A stored custom label under "label:" plus the app key replaces the system label;
                // an empty stored value leaves the system label in place.
                String customLabel = model.prefs.getString("label:" + app.key, null);
                if (!TextUtils.isEmpty(customLabel)) app.label = customLabel;
                apps.add(app);
            }
        }
        // The shared category map is replaced as a whole once all profiles have been read.
        WellbeingManager.categoryCache = categoryCache;
        HashMap usage = new HashMap<>();
        HashMap lastUsed = activity.homeModel.collectUsageTimes(apps, usage);
        // freq may be null, and in that case the rank sort below is skipped.
        AppState freq = activity.smartOrder.rank(apps, activity.orderedApps(apps));
        ArrayList<String> smartOrder;
        if (activity.smartOrder.isSmartOrderEnabled()) {
            smartOrder = new ArrayList<>();
            for (Object entry : activity.smartOrder.rerank(activity.orderedApps(apps))) {
                smartOrder.add(((AppEntry) entry).key);
            }
        } else {
            smartOrder = null;
        }

        // Sort by label, then by usage, then by the learned ranking if there is one
        UsageRecorder.sortByLabel(apps);
        // A snapshot of alphabetical order, taken before the usage sorts reorder apps.
        ArrayList<AppEntry> labelOrder = new ArrayList<>(apps);
        // List.sort is stable, so each sort keeps the previous order among ties. Apps with equal
        // rank stay in recency order, and apps with equal recency stay alphabetical.
        apps.sort(new RankComparator(lastUsed, 0));
        if (freq != null) apps.sort(new RankComparator(freq, 1));
        UserHandle work = null;
        UsageRecorder wm = activity.homeModel;
        UserHandle me = android.os.Process.myUserHandle();
        // The first profile that is neither personal nor a clone becomes the work profile; work
        // stays null if there is none.
        for (UserHandle u : wm.launcherApps.getProfiles()) {
            if (u.equals(me) || wm.isCloneUser(u)) continue;
            work = u;
            break;
        }
        final ArrayList<String> smartOrderFinal = smartOrder;
        final UserHandle workFinal = work;
        // All results reach the UI thread in a single post, so the activity receives the list and
        // its rankings together.
        activity.mainHandler.post(new AppListUpdater(activity, refreshGeneration, apps, labelOrder, lastUsed, usage, freq, workFinal, smartOrderFinal));
    }
}

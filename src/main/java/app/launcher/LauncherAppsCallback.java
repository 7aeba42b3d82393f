/*
 * Keeps the main activity in step with package events from LauncherApps: every add, change,
 * removal and availability change makes the activity forget those packages. A removal in the
 * launcher's own user also queues a BackgroundTask3 with mode 7 on the activity's worker, while
 * removals in other users only clear.
 */
package app.launcher;

import android.content.pm.LauncherApps;
import android.os.UserHandle;

import com.torvitix.minimal.MainActivity;

public final class LauncherAppsCallback extends LauncherApps.Callback {
    public final MainActivity activity;

    public LauncherAppsCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPackageRemoved(String packageName, UserHandle user) {
        String[] packageNames = new String[]{packageName};
        MainActivity.forgetPackages(activity, packageNames);
        // Compares against this process's own user handle, so removals in other profiles never
        // reach the worker.
        if (user.equals(android.os.Process.myUserHandle())) {
            activity.worker.execute(new BackgroundTask3(this, packageName, 7));
        }
    }

    @Override
    public void onPackageAdded(String packageName, UserHandle user) {
        MainActivity.forgetPackages(activity, new String[]{packageName});
    }

    @Override
    public void onPackageChanged(String packageName, UserHandle user) {
        MainActivity.forgetPackages(activity, new String[]{packageName});
    }

    @Override
    public void onPackagesAvailable(String[] packageNames, UserHandle user, boolean replacing) {
        MainActivity.forgetPackages(activity, packageNames);
    }

    @Override
    public void onPackagesUnavailable(String[] packageNames, UserHandle user, boolean replacing) {
        MainActivity.forgetPackages(activity, packageNames);
    }
}

/*
 * Runs one home or drawer action for one app entry, picked by mode. The actions are: fix an app in
 * place, move it, unfix it, rename it, remove it, add it to home, hide it, and open app info or
 * uninstall. Pin changes go through homeModel and are followed by a render or refresh of home.
 */
package app.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.UserManager;

import com.torvitix.minimal.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class MainActionTask implements Runnable {
    public final int mode;

    public final MainActivity activity;

    public final AppEntry entry;

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                // Pins are reordered in three steps: current home order, then smart sorting if a
                // smart list exists, then any pins missing from home appended in their stored
                // order.
                List<String>   pinnedNow    = activity.homeModel.getPins();
                final var newOrder = new ArrayList<String>();
                for (final Object item : activity.getHomeList()) {
                    newOrder.add(((AppEntry) item).key);
                }
                if (activity.smartOrderList != null)
                    newOrder.sort(new OrderComparator(activity, 0));
                var iterator = pinnedNow.iterator();
                while (iterator.hasNext()) { /// append any pins not yet in newOrder
                    final var key = iterator.next();
                    if (!newOrder.contains(key)) newOrder.add(key);
                }
                activity.homeModel.savePins(newOrder);
                activity.homeModel.markSeeded();
                // The entry is fixed after the new order is saved, so it stays at the place it
                // holds now.
                activity.smartOrder.setFixed(entry.key, true);
                activity.showToast(entry.getDisplayName() + " stays here");
                activity.renderHome();
            }
            case 1 -> {
                // -1 moves the entry one place up and 2's +1 moves it down.
                activity.moveApp(entry, -1);
            }
            case 2 -> {
                activity.moveApp(entry, 1);
            }
            case 3 -> {
                activity.smartOrder.setFixed(entry.key, false);
                activity.refreshSmartOrder();
            }
            case 4 -> activity.showRenameDialog(entry);
            case 5 -> {
                activity.removeFromHome(entry);
            }
            case 6 -> {
                activity.removeFromHome(entry);
            }
            case 7 -> {
                final var selectedKey = entry.key;
                ArrayList<String> pinned = activity.homeModel.getPins();
                // Marked as seeded even if the cap check below refuses the add.
                activity.homeModel.markSeeded();
                /// at the cap, drop pins of apps no longer installed for this user
                for (var i = 0; i < pinned.size() && pinned.size() >= 20; ) {
                    if (activity.appsByComponent.get(pinned.get(i)) == null) {
                        final var stored = pinned.get(i);
                        final var idx = stored.lastIndexOf('#');
                        final var flat = idx < 0 ? stored : stored.substring(0, idx);
                        final var comp = ComponentName.unflattenFromString(flat);
                        // Only keys of the form component#serial whose serial is this user's are
                        // checked; keys of other users, or keys without '#', are never dropped.
                        if (comp != null && idx >= 0 &&
                                stored.substring(idx + 1)
                                        .equals(String.valueOf(activity.getSystemService(UserManager.class)
                                                .getSerialNumberForUser(android.os.Process.myUserHandle())))) {
                            try {
                                activity.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
                            } catch (final PackageManager.NameNotFoundException ignored) {
                                pinned.remove(i);
                                continue;
                            }
                        }
                    }
                    i++;
                }
                if (pinned.size() >= 20) {
                    activity.showToast("Home holds up to 20 apps");
                    return;
                }
                if (!pinned.contains(selectedKey))
                    pinned.add(selectedKey);
                activity.homeModel.savePins(pinned);
                activity.renderHome();
            }
            case 8 -> {
                activity.showRenameDialog(entry);
            }
            // Writes a new HashSet copy rather than the set that was read.
            case 9 -> { /// hide: add to the persistent hidden set
                final var hidden = activity.homeModel.getHiddenPackages();
                hidden.add(entry.key);
                activity.homeModel.prefs.edit().putStringSet("hidden", new HashSet<>(hidden)).apply();
                activity.removeFromHome(entry);
                activity.refreshHome();
            }
            case 10 -> {
                activity.openAppInfo(entry);
            }
            case 11 -> { /// Uninstall: app info for managed apps, else the system uninstaller
                // Managed entries go to app info instead of the system uninstall dialog.
                if (entry.isManaged()) {
                    activity.openAppInfo(entry);
                } else {
                    final var uninstall = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", entry.component.getPackageName(), null));
                    activity.startActivitySafely(uninstall);
                }
            }
            default -> {
                activity.openAppInfo(entry);
                activity.showToast("Tap Storage, then Clear data");
            }
        }
    }

    public MainActionTask(final MainActivity activity, final AppEntry entry, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.entry = entry;
    }
}

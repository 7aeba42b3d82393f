/*
 * Packages each launcher command as a Runnable so it can be posted or attached as a callback: the
 * constructor fixes an action code and run dispatches on it. The branches open system settings
 * screens, show dialogs whose buttons are wired to other action objects, change wellbeing or
 * smart-order state on the activity, or request permissions. Each branch works through the held
 * MainActivity. Case 18 clears learned state and then posts a follow-up action with code 19 to the
 * activity's main handler, which refreshes the order and icons.
 */
package app.launcher;

import android.Manifest;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.provider.Settings;

import com.torvitix.minimal.MainActivity;
import com.torvitix.minimal.NotificationCenter;
import com.torvitix.minimal.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A {@link Runnable} that {@code MainActivity} hands out; {@code action} selects the body.
 */
public final class PendingAction implements Runnable {
    public final MainActivity activity;
    /**
     * Selects the branch of run. Codes 0 to 28 have their own case, and any other value falls to
     * the default, which asks for activity recognition.
     */
    public final int action;

    public PendingAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public void run() {
        switch (action) {
            case 0:
                // The package: URI targets this app's own overlay-permission page rather than the
                // list of all apps.
                activity.startActivitySafely(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())));
                break;
            case 1: {
                // Asks for this app's own listener detail page by its flattened component name. If
                // no activity handles that action, the catch falls back to the general
                // notification listener list.
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
                        .putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                                new ComponentName(activity, NotificationCenter.class).flattenToString());
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    activity.startActivitySafely(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                }
                break;
            }
            case 2:
                activity.showSetupDialog();
                break;
            case 3: {
                // 1500 seconds: a 25-minute timer
                Intent intent = new Intent(AlarmClock.ACTION_SET_TIMER)
                        .putExtra(AlarmClock.EXTRA_LENGTH, 1500)
                        .putExtra(AlarmClock.EXTRA_MESSAGE, "Focus")
                        .putExtra(AlarmClock.EXTRA_SKIP_UI, true);
                // SKIP_UI asks the clock app to start the timer without showing its screen. The
                // success message appears only after startActivity returns; a missing handler or a
                // SecurityException replaces it with the no-app message.
                try {
                    activity.startActivity(intent);
                    activity.showMessage("25-minute focus started. You've got this.");
                } catch (ActivityNotFoundException | SecurityException e) {
                    activity.showMessage("No timer app found");
                }
                break;
            }
            case 4:
                activity.refreshUsage();
                break;
            case 5:
                // Works as a two-step entry: while wellbeing is off, the first tap only enables
                // it, and later taps open settings menu 2.
                if (!activity.wellbeing.isEnabled()) {
                    activity.setWellbeingEnabled(true);
                } else {
                    activity.showMenu(new SettingsMenu(activity, 2));
                }
                break;
            case 6:
                activity.showMenu(new SettingsMenu(activity, 3));
                break;
            case 7:
                activity.showMenu(new SettingsMenu(activity, 0));
                break;
            case 8:
                activity.showMenu(new SettingsMenu(activity, 1));
                break;
            case 9:
                // This only asks for confirmation. Reset is wired to SettingsChoiceListener with code
                // 1, and Cancel has no listener, so it just dismisses.
                new AlertDialog.Builder(activity)
                        .setTitle("Reset learning?")
                        .setMessage("Smart order forgets what it learned, including your search habits and places, and starts again from your recent app use.")
                        .setPositiveButton("Reset", new SettingsChoiceListener(activity, 1))
                        .setNegativeButton("Cancel", null)
                        .show();
                break;
            case 10: {
                WellbeingLevel current = activity.wellbeing.readLevel();
                WellbeingLevel[] values = WellbeingLevel.values();
                String[] labels = new String[values.length];
                // Starts at 0, so the first level is preselected when the loaded level matches
                // none of the values.
                int checked = 0;
                for (int i = 0; i < values.length; i++) {
                    // Each row shows the label and the description on two lines.
                    labels[i] = values[i].label + "\n" + values[i].description;
                    if (values[i] == current) {
                        checked = i;
                    }
                }
                new AlertDialog.Builder(activity)
                        .setTitle("Healthy screen time")
                        .setSingleChoiceItems(labels, checked, new WellbeingChoiceListener(activity, values, 0))
                        .show();
                break;
            }
            case 11:
                activity.setWellbeingEnabled(false);
                break;
            case 12: {
                ArrayList list = activity.getHiddenApps();
                // With no hidden apps, no dialog is shown at all. Elements of the raw list are
                // cast to AppEntry for their labels.
                if (!list.isEmpty()) {
                    String[] names = new String[list.size()];
                    boolean[] checked = new boolean[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        names[i] = ((AppEntry) list.get(i)).getLabel();
                        checked[i] = true;
                    }
                    // The same checked array goes to CheckChoiceListener and to DialogClickListener,
                    // so ticks changed in the dialog are what Done receives; every box starts
                    // ticked.
                    new AlertDialog.Builder(activity)
                            .setTitle("Hidden apps")
                            .setMultiChoiceItems(names, checked, new CheckChoiceListener(checked, 0))
                            .setPositiveButton("Done", new DialogClickListener(activity, list, checked, 0))
                            .setNegativeButton("Cancel", null)
                            .show();
                }
                break;
            }
            case 13:
                activity.startActivitySafely(new Intent(Settings.ACTION_HOME_SETTINGS));
                break;
            case 14:
                new AlertDialog.Builder(activity)
                        .setTitle("Privacy")
                        .setMessage(R.string.privacy_policy)
                        .setPositiveButton("OK", null)
                        .show();
                break;
            case 15: {
                String[] styles = LockStyles.lockStyles;
                String[] descriptions = {
                    "A sketchpad: tap draw, and it stays there",
                    "Nothing but the clock",
                    "A maze chase. The runner and the ghosts both learn as they play; tap to take over",
                    "Snake, played by an AI that learns as it plays; tap to take over",
                };
                String[] labels = new String[4];
                // Exactly four styles are read and paired with the four descriptions by index.
                // lockStyles therefore needs at least four entries, in the same order as the
                // descriptions.
                for (int i = 0; i < 4; i++) {
                    labels[i] = MainActivity.capitalize(styles[i]) + "\n" + descriptions[i];
                }
                // indexOf gives -1 when the stored style is not among the styles, which leaves no
                // row preselected.
                new AlertDialog.Builder(activity)
                        .setTitle("Lock screen style")
                        .setSingleChoiceItems(labels,
                                Arrays.asList(styles).indexOf(LockStyles.getLockStyle(activity)),
                                new SettingsChoiceListener(activity, styles))
                        .show();
                break;
            }
            case 16:
                new AlertDialog.Builder(activity)
                        .setTitle("Reset game AI?")
                        .setMessage("The maze runner, the ghosts and the snake forget everything they learned, along with their best scores and yours, and start again as beginners.")
                        .setPositiveButton("Reset", new SettingsChoiceListener(activity, 2))
                        .setNegativeButton("Cancel", null)
                        .show();
                break;
            case 17:
                activity.smartOrder.resetWeights(8, -1);
                break;
            case 18: {
                SmartAppOrder order = activity.smartOrder;
                // The new model, the deleted state file, the removed smart_cursor and
                // smart_ongoing keys and both flags are all set under the SmartAppOrder lock. Code
                // that holds the same lock never sees the fresh model beside old cursor or ongoing
                // state.
                synchronized (order) {
                    order.model = new AdaptiveRanker();
                    order.file.delete();
                    order.prefs.edit().remove("smart_cursor").remove("smart_ongoing").apply();
                    order.loaded = false;
                }
                SharedPreferences searchPrefs = activity.getSharedPreferences("search_habits", Context.MODE_PRIVATE);
                SharedPreferences.Editor searchEditor = searchPrefs.edit();
                // clear() followed by apply() removes every key in the search_habits preferences.
                searchEditor.clear().apply();
                PlaceTracker.clearPlaces(activity, new DirectExecutor());
                // The refresh is not called here but posted to the main handler as a new action
                // with code 19.
                activity.mainHandler.post(new PendingAction(activity, 19));
                break;
            }
            case 19:
                // Because code 19 runs later from the handler, the activity may have been
                // destroyed by then; this check skips the reload in that case.
                if (!activity.isDestroyed()) {
                    activity.refreshSmartOrder();
                    activity.loadAppIcons();
                }
                break;
            case 20:
                activity.showQuote();
                break;
            case 21:
                activity.reloadApps();
                break;
            case 22: {
                // Tries the per-app usage access page through a package URI first. If nothing
                // handles that form, it falls back to the general usage access list.
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    activity.startActivitySafely(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                }
                break;
            }
            case 23: {
                RoleManager roleManager = activity.getSystemService(RoleManager.class);
                if (roleManager != null) {
                    try {
                        // The system role request is launched with request code 31 only when the
                        // home role is available and not yet held, and lastHomeSettingsLaunch
                        // records the uptime of that launch. The break inside the try skips the
                        // fallback. A missing RoleManager, a held or unavailable role, or any
                        // RuntimeException ends at the home settings screen instead.
                        if (roleManager.isRoleAvailable(RoleManager.ROLE_HOME)
                                && !roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                            activity.lastHomeSettingsLaunch = SystemClock.uptimeMillis();
                            activity.startActivityForResult(
                                    roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME),
                                    31);
                            break;
                        }
                    } catch (RuntimeException ignored) {
                        // Fall through to the generic settings screen below.
                    }
                }
                activity.startActivitySafely(new Intent(Settings.ACTION_HOME_SETTINGS));
                break;
            }
            case 24:
                MainActivity.showNotificationAccessDialog(activity);
                break;
            case 25:
                activity.showUsageAccessDialog();
                break;
            case 26:
                activity.showOverlayDialog();
                break;
            case 27:
                // Request code 1 identifies this POST_NOTIFICATIONS request in the activity's
                // permission result callback.
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
                break;
            case 28:
                activity.showPermissionDialog("Use places?",
                        "Smart order learns which apps you use at your usual places, say home and work. It uses your rough location (never precise), only while the launcher or its lock screen is on screen, and keeps only up to 8 rough spots on this phone, never where you've been. Turning it off forgets them.",
                        Manifest.permission.ACCESS_COARSE_LOCATION, 21);
                break;
            default:
                // Every action code without its own case lands here, not only 29.
                activity.showPermissionDialog("Use walking & driving?",
                        "Smart order learns which apps you use while walking or driving. Walking comes from the phone's step counter; driving from your rough location moving fast, so it needs Places on too. Only looked at while the launcher or its lock screen is on screen; nothing is kept but the latest step count.",
                        Manifest.permission.ACTIVITY_RECOGNITION, 22);
                break;
        }
    }
}

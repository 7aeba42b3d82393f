/*
 * Carries out one settings switch, chosen by action, when run. on is the switch's state as passed
 * in. Most cases store !on in SharedPreferences and then redraw home, refresh the app list or show
 * a toast on activity. Places, walking & driving and calendar switch off directly, but switching
 * them on goes through a permission dialog instead. Any action outside 0 to 10 falls to the
 * lock-screen switch.
 */
package app.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.torvitix.minimal.LockActivity;
import com.torvitix.minimal.MainActivity;

import java.util.concurrent.ExecutorService;

public final class PrefToggleTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final boolean on;

    public PrefToggleTask(MainActivity activity, boolean on, int action) {
        this.action = action;
        this.activity = activity;
        this.on = on;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                SharedPreferences prefs = activity.getSharedPreferences("launcher", Context.MODE_PRIVATE);
                // Unlike the boolean cases, this stores a layout name: on gives "list" and off
                // gives "grid".
                prefs.edit().putString("home_layout", on ? "list" : "grid").apply();
                activity.renderHome();
                break;
            }
            case 1: {
                SharedPreferences prefs = activity.getSharedPreferences("launcher", Context.MODE_PRIVATE);
                // Like most cases below, this stores !on, so a true on writes false.
                prefs.edit().putBoolean("home_icons", !on).apply();
                activity.renderHome();
                break;
            }
            case 2: {
                SharedPreferences prefs = activity.getSharedPreferences("launcher", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("grey_icons", !on).apply();
                activity.renderHome();
                activity.homeAdapter.applyFilter();
                break;
            }
            case 3: {
                activity.smartOrder.prefs.edit().putBoolean("smart_order", !on).apply();
                // The cached ordering is dropped before icons reload, so no list built under the
                // old setting is reused.
                activity.smartOrderList = null;
                activity.loadAppIcons();
                // A true on means smart order is now off, so only a home redraw follows; otherwise
                // refreshSmartOrder runs in place of renderHome.
                if (on) {
                    activity.renderHome();
                    activity.showToast("Home keeps your own order; the app list goes by most used");
                } else {
                    activity.refreshSmartOrder();
                    activity.showToast("Home and the app list put the app you're likeliest to open next first. Long-press a home app to keep it in place.");
                }
                break;
            }
            case 4: {
                if (on) {
                    ExecutorService worker = activity.worker;
                    SharedPreferences prefs = activity.getSharedPreferences("phone_state", Context.MODE_PRIVATE);
                    // places_on lives in the "phone_state" file, next to the calendar_on flag that
                    // LauncherHelpers.isCalendarOn reads.
                    prefs.edit().putBoolean("places_on", false).apply();
                    // The flag is written first, so places are already off when the stored ones
                    // are cleared.
                    PlaceTracker.clearPlaces(activity, worker);
                    activity.showToast("Places off, and the places it knew are forgotten");
                } else {
                    // Turning on only asks for coarse location and writes no flag here; it passes
                    // 21, where cases 5 and 6 pass 22 and 23, so each dialog carries its own
                    // number.
                    activity.showPermissionDialog("Use places?", "Smart order learns which apps you use at your usual places, say home and work. It uses your rough location (never precise), only while the launcher or its lock screen is on screen, and keeps only up to 8 rough spots on this phone, never where you've been. Turning it off forgets them.", "android.permission.ACCESS_COARSE_LOCATION", 21);
                }
                break;
            }
            case 5: {
                if (on) {
                    // Unlike cases 4 and 6, no preference is written in this class; setMotionOn
                    // does the switching off.
                    PlaceTracker.setMotionOn(activity, false, activity.worker);
                    activity.showToast("Walking & driving off");
                } else {
                    activity.showPermissionDialog("Use walking & driving?", "Smart order learns which apps you use while walking or driving. Walking comes from the phone's step counter; driving from your rough location moving fast, so it needs Places on too. Only looked at while the launcher or its lock screen is on screen; nothing is kept but the latest step count.", "android.permission.ACTIVITY_RECOGNITION", 22);
                }
                break;
            }
            case 6: {
                if (on) {
                    SharedPreferences prefs = activity.getSharedPreferences("phone_state", Context.MODE_PRIVATE);
                    // With calendar_on false, LauncherHelpers.isCalendarOn returns false, so
                    // readCalendarBusy returns an empty list.
                    prefs.edit().putBoolean("calendar_on", false).apply();
                    // PendingAction kind 17 is queued on the worker only after the flag is already
                    // false.
                    activity.worker.execute(new PendingAction(activity, 17));
                    activity.showToast("Calendar meetings off");
                } else {
                    activity.showPermissionDialog("Use calendar meetings?", "When a meeting is about to start or under way, the apps you use for meetings come first. Only the start and end times are read, never titles or who's invited, and nothing is kept.", "android.permission.READ_CALENDAR", 23);
                }
                break;
            }
            case 7: {
                // The black-wallpaper setting follows !on; switching it off also opens a wallpaper
                // chooser so another picture can be picked.
                WallpaperBlanker.setBlackWallpaper(activity, !on);
                if (on) {
                    activity.showToast("Choose any wallpaper; it won't be changed back");
                    Intent pick = new Intent("android.intent.action.SET_WALLPAPER");
                    // Wrapping SET_WALLPAPER in a chooser offers every app that handles that
                    // action.
                    activity.startActivitySafely(Intent.createChooser(pick, "Choose wallpaper"));
                } else {
                    activity.showToast("Home and lock screen wallpapers set to black");
                }
                break;
            }
            case 8: {
                SharedPreferences prefs = activity.getSharedPreferences("launcher", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("drawer_icons", !on).apply();
                // Icons for all apps are preloaded only when drawer icons are being switched on,
                // before the adapter refresh shows them.
                if (!on) {
                    IconCache2.preloadIcons(activity, activity.allApps);
                }
                activity.homeAdapter.applyFilter();
                break;
            }
            case 9: {
                // launcherPrefs opens the same "launcher" file as the other cases, since
                // MODE_PRIVATE is 0.
                SharedPreferences prefs = LauncherHelpers.launcherPrefs(activity);
                prefs.edit().putBoolean("quotes_enabled", !on).apply();
                // apply updates the in-memory preferences at once, so a read of quotes_enabled
                // inside showQuote sees the new value.
                activity.showQuote();
                break;
            }
            case 10: {
                SharedPreferences prefs = LockStyles.getLauncherPrefs(activity);
                prefs.edit().putBoolean("lock_fingerprint_first", !on).apply();
                // The toast describes the new state: a true on means fingerprint-first is now off.
                activity.showToast(on ? "The lock screen shows first; swipe up to unlock" : "The fingerprint reader comes up as soon as the screen wakes");
                break;
            }
            // Every action other than 0 to 10 lands here and switches the lock screen.
            default: {
                SharedPreferences prefs = activity.getSharedPreferences("launcher", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("lock_screen_enabled", !on).apply();
                if (!on) {
                    WallpaperBlanker.scheduleBlank(activity);
                } else {
                    // Passing null to removeCallbacksAndMessages drops every pending callback and
                    // message on that handler, not just one.
                    LockStyles.mainHandler.removeCallbacksAndMessages(null);
                    // foregroundActivity may hold no activity, hence the null check before finish.
                    Activity lock = (LockActivity) LockActivity.foregroundActivity.get();
                    if (lock != null) {
                        lock.finish();
                    }
                    ExecutorService blankExecutor = WallpaperBlanker.blankExecutor;
                    Context context = activity.getApplicationContext();
                    // The task gets the application context rather than the activity, so once
                    // queued it holds no reference to the activity.
                    WallpaperBlanker.blankExecutor.execute(new DelayedTask2(context, 1));
                }
                // When enabling without the draw-over-other-apps permission, the overlay dialog
                // replaces the toast; disabling always ends with a toast.
                if (!on && !Settings.canDrawOverlays(activity)) {
                    activity.showOverlayDialog();
                } else {
                    activity.showToast(on ? "Lock screen off" : "Lock screen on. It shows when the screen turns on.");
                }
            }
        }
    }
}

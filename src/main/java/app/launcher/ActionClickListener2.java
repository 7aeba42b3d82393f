/*
 * Click listener whose action number picks one home-screen action to run on the activity, from
 * search and app shortcuts to menus and work-profile controls. App shortcuts go through
 * startActivitySafely, or through launchPackage with a package name that may be null plus an
 * intent. Any number past 13 toggles the work profile's quiet mode.
 */
package app.launcher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.UserHandle;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.view.View;

import com.torvitix.minimal.MainActivity;

public final class ActionClickListener2 implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ActionClickListener2(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // The query is trimmed, so leading and trailing spaces never reach webSearch.
                activity.webSearch(activity.searchBox.getText().toString().trim());
                break;
            case 1: {
                SharedPreferences prefs = LauncherHelpers.launcherPrefs(activity);
                // A missing quotes_skip counts as 0, so the first tap stores 1. apply updates
                // memory at once, so showQuote runs with the new count visible.
                prefs.edit().putInt("quotes_skip", prefs.getInt("quotes_skip", 0) + 1).apply();
                activity.showQuote();
                break;
            }
            case 2: {
                Intent alarm = new Intent("android.intent.action.SHOW_ALARMS");
                activity.startActivitySafely(alarm);
                break;
            }
            case 3: {
                // The main intent's selector asks for the calendar category, so any calendar app
                // can answer.
                activity.startActivitySafely(Intent.makeMainSelectorActivity("android.intent.action.MAIN", "android.intent.category.APP_CALENDAR"));
                break;
            }
            case 4: {
                TelecomManager tm = activity.getSystemService(TelecomManager.class);
                // TelecomManager may be absent, in which case null goes in as the package
                // alongside a plain DIAL intent.
                activity.launchPackage(tm == null ? null : tm.getDefaultDialerPackage(), new Intent("android.intent.action.DIAL"));
                break;
            }
            case 5: {
                // getDefaultSmsPackage can return null when no SMS app is set; the
                // messaging-category selector intent is passed either way.
                activity.launchPackage(Telephony.Sms.getDefaultSmsPackage(activity), Intent.makeMainSelectorActivity("android.intent.action.MAIN", "android.intent.category.APP_MESSAGING"));
                break;
            }
            case 6: {
                activity.openDrawer(true);
                break;
            }
            case 7: {
                Intent pick = new Intent("android.media.action.STILL_IMAGE_CAMERA");
                activity.startActivitySafely(pick);
                break;
            }
            case 8: {
                Intent browse = new Intent("android.intent.action.VIEW", Uri.parse("https://www.google.com"));
                // Pairs the default browser's package with a VIEW intent for the search site.
                activity.launchPackage(activity.defaultBrowserPackage(), browse);
                break;
            }
            case 9: {
                activity.openOptions();
                break;
            }
            case 10: {
                activity.showUsageAccessDialog();
                break;
            }
            case 11: {
                activity.showMenu(new SettingsMenu(activity, 4));
                break;
            }
            case 12: {
                activity.setWorkMode(false);
                break;
            }
            case 13: {
                activity.setWorkMode(true);
                break;
            }
            default: {
                // With no work profile, the tap does nothing.
                UserHandle work = activity.workProfile;
                if (work != null) {
                    boolean isQuiet = activity.homeModel.isQuietMode(work);
                    try {
                        // Requests the opposite of the current quiet mode, so each tap toggles it;
                        // if Android refuses with a runtime exception, a toast points to quick
                        // settings instead.
                        activity.homeModel.userManager.requestQuietModeEnabled(!isQuiet, work);
                    } catch (RuntimeException runtimeException) {
                        activity.showToast("Android didn't allow that. Use the work apps switch in quick settings.");
                    }
                }
            }
        }
    }
}

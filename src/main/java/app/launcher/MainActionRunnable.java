/*
 * Runs one of six MainActivity steps picked by the action code: a calendar permission prompt,
 * showing the keyboard for the search box, a notification listener state check, closing the
 * drawer, resetting the home page, or the restricted access dialog.
 */
package app.launcher;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.torvitix.minimal.MainActivity;
import com.torvitix.minimal.NotificationCenter;

public final class MainActionRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActionRunnable(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                activity.showPermissionDialog("Use calendar meetings?",
                        "When a meeting is about to start or under way, the apps you use for meetings come first. Only the start and end times are read, never titles or who's invited, and nothing is kept.",
                        android.Manifest.permission.READ_CALENDAR, 23);
                break;
            case 1:
                // SHOW_IMPLICIT requests the keyboard as an implicit request rather than an
                // explicit user request.
                activity.getSystemService(InputMethodManager.class).showSoftInput(activity.searchBox, InputMethodManager.SHOW_IMPLICIT);
                break;
            case 2:
                // Refresh the setup hint and pending actions when the listener state has changed.
                boolean nowOn = NotificationCenter.isConnected();
                // Comparing through Boolean.valueOf makes a null cachedFlag count as a change, so
                // the first check refreshes; after that, only a real flip does.
                if (!activity.isDestroyed() && !Boolean.valueOf(nowOn).equals(activity.cachedFlag)) {
                    activity.cachedFlag = nowOn;
                    activity.updateSetupHint();
                    activity.runPendingActions();
                }
                break;
            case 3:
                activity.closeDrawer();
                break;
            case 4:
                // The home page is visible only while the drawer is not. Alpha and translation are
                // reset to 1 and 0 so it appears opaque and in place whatever values they held
                // before.
                activity.homePage.setVisibility(activity.drawerPage.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                activity.homePage.setAlpha(1f);
                activity.homePage.setTranslationX(0f);
                break;
            default:
                activity.showRestrictedDialog("special access", null);
                break;
        }
    }
}

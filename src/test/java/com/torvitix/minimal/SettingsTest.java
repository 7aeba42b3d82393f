/*
 * Robolectric tests that drive the launcher's settings through its dialogs, the way a user would.
 * The helpers work on the newest AlertDialog that Robolectric recorded. They find rows by the
 * start of their titles, click them, and idle the main looper so that any work the click posted
 * runs before the checks. Most tests start MainActivity, long-press the home page to open the main
 * menu, tap down through the sub-dialogs, and then check the activity or the static helpers.
 * Several tests start a second activity to prove that a setting was stored and not only applied to
 * the first one.
 */
package com.torvitix.minimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import app.launcher.LauncherHelpers;
import app.launcher.LockStyles;
import app.launcher.PlaceTracker;
import app.launcher.WallpaperBlanker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings menus from the home long-press, their switches and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Robolectric remembers the last dialog shown. After a tap that opens a sub-dialog, this
     * returns the sub-dialog, so helpers that take no dialog act on whatever opened most recently.
     */
    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The row of the latest dialog whose title starts with prefix. */
    static int row(AlertDialog d, String prefix) {
        // Rows are matched on String.valueOf of each adapter item, so an item's toString must
        // begin with the visible row title for the prefix to match.
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(prefix)) return i;
        // Reached only when no row matched. The error message lists every row title, each followed
        // by " | ", so a failing test shows what the dialog actually offered.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.append(list.getAdapter().getItem(i)).append(" | ");
        throw new AssertionError("no row " + prefix + " in " + rows);
    }

    /** Taps the row of the latest dialog whose title starts with prefix. */
    static void tap(AlertDialog d, String prefix) {
        // The shadow's clickOnItem fires the dialog's item listener. Idling then runs whatever the
        // listener posted, such as a new dialog or a rebuilt row, before the caller checks state.
        shadowOf(d).clickOnItem(row(d, prefix));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Acts on latest(), so after a tap opens a sub-dialog, the next plain tap lands in that
     * sub-dialog rather than in the menu beneath it.
     */
    static void tap(String prefix) {
        tap(latest(), prefix);
    }

    static void press(int button) {
        // Takes one of the AlertDialog.BUTTON_* constants. The idle lets the click's posted work,
        // such as starting an activity or requesting a permission, happen before the caller checks
        // for it.
        latest().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The system gives the dialog's window the focus back, as when the dialog over it closes. */
    static void focus(AlertDialog d) {
        // The first idle finishes pending work such as the closing of the dialog on top. The
        // reflective windowFocusChanged(true) call on the decor view's ViewRootImpl then delivers
        // the focus gain directly, and the second idle runs the handlers it posted.
        ShadowLooper.idleMainLooper();
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(d.getWindow().getDecorView().getViewRootImpl(), "windowFocusChanged",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The long-press on homePage opens the main settings menu, which menuRowsRunAndRefreshInPlace
     * confirms by its title.
     */
    static MainActivity openSettings() {
        MainActivity a = MainActivityTest.start();
        a.homePage.performLongClick();
        return a;
    }

    /** The home long-press lists the main menu; a tapped row runs and its row is rebuilt in place. */
    @Test
    public void menuRowsRunAndRefreshInPlace() {
        MainActivity a = openSettings();
        AlertDialog menu = latest();
        assertEquals(a.getString(R.string.app_name), shadowOf(menu).getTitle().toString());
        // Tapping the layout row switches to the grid but leaves the menu open, which is why the
        // same dialog object can be checked afterwards.
        tap("Home layout: List");
        assertTrue(menu.isShowing());
        assertTrue(a.isGridLayout());
        // row throws AssertionError when no title matches, so this call alone checks that the row
        // was rebuilt with the new text.
        row(menu, "Home layout: Grid");
        assertTrue(a.wellbeing.isEnabled());
        tap("Healthy screen time: ");
        // Captured now, because after "Turn off" latest() may no longer point at this dialog.
        AlertDialog wellbeing = latest();
        tap("Turn off");
        assertFalse(a.wellbeing.isEnabled());
        assertFalse(wellbeing.isShowing());
    }

    /** The setup list marks finished steps and leaves the rest to do. */
    @Test
    public void setupRowsShowTheirChecks() {
        MainActivity a = MainActivityTest.start();
        // Holding the home role makes the first setup step count as done, so row 0 gets the check
        // mark.
        shadowOf(a.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_HOME);
        a.showSetupDialog();
        // The setup dialog's content is a ListView set as its custom view, read through the
        // shadow.
        ListView list = (ListView) shadowOf(latest()).getView();
        // getView with a null convertView builds a fresh row, so its text reflects the current
        // state of that step.
        TextView home = (TextView) list.getAdapter().getView(0, null, list);
        TextView notifications = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("\u2713  Make this the home app", home.getText().toString());
        assertEquals("\u25cb  Notification access", notifications.getText().toString());
        // A finished step's row is disabled, so it cannot be tapped again.
        assertFalse(list.getAdapter().isEnabled(0));
    }

    /** A level chosen in the dialog over the open menu shows in its row once the menu has the focus back. */
    @Test
    public void menuRowFollowsItsDialog() {
        // The static singleton would otherwise keep the level from an earlier test; cleared, the
        // row reads "Level: Low" as the tap below expects.
        app.launcher.WellbeingManager.instance = null;
        openSettings();
        tap("Healthy screen time: ");
        // This is the healthy screen time dialog that the tap just opened, not the main menu.
        AlertDialog menu = latest();
        tap("Level: Low");
        // Item 2 of the level picker is the choice that makes the row read "Level: High" below.
        shadowOf(latest()).clickOnItem(2);
        // The row picks up the new level only when its window regains focus; without this call it
        // would still read Low.
        focus(menu);
        row(menu, "Level: High");
    }

    /** Finish setup asks for notifications, ticks what was granted on return, and closes with "All set." when done. */
    @Test
    public void setupFollowsGrantsOnReturn() {
        MainActivity a = MainActivityTest.start();
        shadowOf(a.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_HOME);
        android.app.NotificationManager nm = a.getSystemService(android.app.NotificationManager.class);
        shadowOf(nm).setNotificationsEnabled(false);
        // The static flag outlives a test, so it is reset before the dialog is shown.
        MainActivity.setupDialogPending = false;
        a.showSetupDialog();
        AlertDialog setup = latest();
        ListView list = (ListView) shadowOf(setup).getView();
        // Index 3 is the Notifications step in this list, still open because notifications were
        // disabled above.
        assertEquals("\u25cb  Notifications", ((TextView) list.getAdapter().getView(3, null, list)).getText().toString());
        // Tapping the open step asks for the notification permission with request code 1.
        list.performItemClick(null, 3, 0);
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        // Granted behind the dialog's back; the tick appears only after the focus call re-reads
        // the state.
        shadowOf(nm).setNotificationsEnabled(true);
        focus(setup);
        assertEquals("\u2713  Notifications", ((TextView) list.getAdapter().getView(3, null, list)).getText().toString());
        // Usage access through app ops, the overlay permission and a NotificationCenter instance
        // complete the remaining steps, so the next focus finds nothing left to do.
        shadowOf(a.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), a.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        NotificationCenter.instance = new NotificationCenter();
        focus(setup);
        // Cleared straight away so the static instance does not leak into later tests.
        NotificationCenter.instance = null;
        assertFalse(setup.isShowing());
        assertEquals("All set.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** More: black wallpaper turns on, quotes hide, notification access opens its page; all kept. */
    @Test
    public void moreSwitchesWorkAndAreKept() throws Exception {
        MainActivity a = openSettings();
        shadowOf(a.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_HOME);
        tap("More");
        // Each switch row toggles on a tap and is rebuilt with its new state, as the check of
        // "Quotes: Off" shows.
        tap("Black wallpaper: Off");
        assertTrue(WallpaperBlanker.isBlackWallpaperEnabled(a));
        tap("Quotes: On");
        assertEquals(android.view.View.GONE, a.quoteView.getVisibility());
        row(latest(), "Quotes: Off");
        tap("Notification access: Set up");
        // The positive button of the dialog that opens from the notification-access row starts the
        // system's listener detail page.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, page.getAction());
        // A new start reads only what was stored, so the checks on `again` prove that both
        // switches were kept.
        MainActivity again = MainActivityTest.start();
        assertTrue(WallpaperBlanker.isBlackWallpaperEnabled(again));
        assertEquals(android.view.View.GONE, again.quoteView.getVisibility());
    }

    /** Lock screen on and its style; smart order on and places through the permission; all kept. */
    @Test
    public void lockAndSmartOrderSwitchesAreKept() {
        MainActivity a = openSettings();
        tap("Lock screen: ");
        AlertDialog lock = latest();
        tap("Turn off");
        assertFalse(LockStyles.isLockScreenEnabled(a));
        tap("Turn on");
        assertTrue(LockStyles.isLockScreenEnabled(a));
        // Turning the lock screen on opens a dialog titled "Display over other apps". It is
        // dismissed so that it does not stay over the lock dialog.
        assertEquals("Display over other apps", shadowOf(latest()).getTitle().toString());
        latest().dismiss();
        // The lock dialog is passed explicitly because latest() may no longer point at it after
        // the dismiss.
        tap(lock, "Style: ");
        // Index 1 of the style picker corresponds to LockStyles.lockStyles[1], as the next line
        // checks.
        shadowOf(latest()).clickOnItem(1);
        assertEquals(LockStyles.lockStyles[1], LockStyles.getLockStyle(a));
        // Reopens the main menu, since the earlier taps left it behind other dialogs.
        a.homePage.performLongClick();
        tap("Smart order: On");
        tap("Turn off");
        assertFalse(a.smartOrder.isSmartOrderEnabled());
        tap("Turn on");
        assertTrue(a.smartOrder.isSmartOrderEnabled());
        tap("Places: Off");
        // Confirming the places prompt requests coarse location with request code 21.
        press(AlertDialog.BUTTON_POSITIVE);
        // The user allows the system request.
        assertEquals(21, shadowOf(a).getLastRequestedPermission().requestCode);
        // No system prompt appears under Robolectric, so the test grants the permission and then
        // delivers the result callback itself.
        shadowOf(a.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        a.onRequestPermissionsResult(21, new String[]{"android.permission.ACCESS_COARSE_LOCATION"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(PlaceTracker.isPlacesEnabled(a));
        MainActivity again = MainActivityTest.start();
        assertTrue(LockStyles.isLockScreenEnabled(again));
        assertEquals(LockStyles.lockStyles[1], LockStyles.getLockStyle(again));
        assertTrue(again.smartOrder.isSmartOrderEnabled());
        assertTrue(PlaceTracker.isPlacesEnabled(again));
    }

    /** Hidden apps: the More row counts hidden apps, not home pins; unticking one brings it back. */
    @Test
    public void hiddenAppsDialogStoresTheChoice() throws Exception {
        MainActivity a = MainActivityTest.start();
        for (String pkg : new String[] {"com.example.notes", "com.example.maps", "com.example.mail"})
            MainActivityTest.install(a, pkg);
        a.reloadApps();
        MainActivityTest.settle(a);
        // After action 7 on every app, the More menu has no Hidden apps row, which the
        // assertThrows on row checks.
        for (Object app : a.allApps) new app.launcher.MainActionTask(a, (app.launcher.AppEntry) app, 7).run();
        a.homePage.performLongClick();
        tap("More");
        org.junit.Assert.assertThrows(AssertionError.class, () -> row(latest(), "Hidden apps"));
        latest().dismiss();
        // Action 9 on the first app is what makes the row read "Hidden apps (1)".
        new app.launcher.MainActionTask(a, a.allApps.get(0), 9).run();
        a.homePage.performLongClick();
        tap("More");
        tap("Hidden apps (1)");
        // Unticking item 0 and confirming with the positive button empties the stored hidden set.
        shadowOf(latest()).clickOnItem(0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.homeModel.getHiddenPackages().isEmpty());
        a.openDrawer(false);
        // All three installed apps are back in the drawer's adapter.
        assertEquals(3, a.homeAdapter.getCount());
    }

    /** Privacy shows the policy; App info in the restricted-settings dialog opens this app's page. */
    @Test
    public void privacyAndAppInfoStart() {
        MainActivity a = openSettings();
        tap("More");
        tap("Privacy");
        assertEquals(a.getString(R.string.privacy_policy), shadowOf(latest()).getMessage().toString());
        // Called directly with a null second argument. Its positive button is App info, which
        // opens the details page for this package.
        a.showRestrictedDialog("notification access", null);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:" + a.getPackageName(), info.getDataString());
    }
}

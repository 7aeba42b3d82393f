/*
 * Starts MainActivity with the home intent and drives its home page, drawer, search and menus
 * under Robolectric. Apps reach it in one of two ways: as launcher activities added to the
 * LauncherApps shadow and picked up by reloadApps, or as AppEntry lists run straight through
 * AppListUpdater by load. Work passes between the activity's worker and the main looper, so settle
 * waits on both before the checks. Persistence is tested by calling start again and reading pins,
 * labels and hidden packages from the new activity.
 */
package com.torvitix.minimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The launcher started the way the system starts a home app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start() {
        // ACTION_MAIN with CATEGORY_HOME is the intent the system sends to a home app.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, home).setup();
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    /** Start: home shows the quote, the drawer lists the device's launcher activities. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void startsWithHomeAndDrawer() throws Exception {
        MainActivity a = start();
        TextView quote = a.findViewById(R.id.quote);
        assertTrue(quote.getText().length() > 0);
        assertEquals(View.VISIBLE, a.homePage.getVisibility());
        // openDrawer(false) shows the drawer page, and closeDrawer brings the home page back.
        a.openDrawer(false);
        assertEquals(View.VISIBLE, a.drawerPage.getVisibility());
        a.closeDrawer();
        assertEquals(View.VISIBLE, a.homePage.getVisibility());
        // The README's start command saves the window's picture under target/.
        View window = a.getWindow().getDecorView();
        // The decor view is drawn into a bitmap of its own size; NATIVE graphics mode makes the
        // pixels real before they are written as PNG.
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(window.getWidth(), window.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(shot));
        // The directory is created first, because FileOutputStream throws if target/ does not
        // exist.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void load(MainActivity a, app.launcher.AppEntry... apps) {
        // AppListUpdater runs on the test thread with the activity's current loadGeneration and
        // the given entries, in place of a reload from the device; both maps start empty and the
        // other inputs are null.
        new app.launcher.AppListUpdater(a, a.loadGeneration, new java.util.ArrayList<>(java.util.Arrays.asList(apps)),
                null, new java.util.HashMap(), new java.util.HashMap(), null, null, null).run();
    }

    static app.launcher.AppEntry entry(String pkg, String label) {
        // The component is pkg/pkg.Main under this process's user, with all three flags false.
        return new app.launcher.AppEntry(new ComponentName(pkg, pkg + ".Main"), Process.myUserHandle(), 0, label, false, false, false);
    }

    /** Adds a launcher activity to the device; under Robolectric its label is the package name. */
    static void install(android.content.Context a, String pkg) {
        android.content.pm.ActivityInfo info = new android.content.pm.ActivityInfo();
        info.packageName = pkg;
        info.name = pkg + ".Main";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // LauncherActivityInfo has no public constructor, so it is built by reflection from a
        // LauncherActivityInfoInternal that wraps the ActivityInfo above.
        LauncherActivityInfo act = org.robolectric.util.ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Context.class, a),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.pm.LauncherActivityInfoInternal.class,
                        new android.content.pm.LauncherActivityInfoInternal(info, null, Process.myUserHandle())));
        // The activity is registered for this user, so LauncherApps lists it on the next reload.
        shadowOf(a.getSystemService(LauncherApps.class)).addActivity(Process.myUserHandle(), act);
    }

    /** Lets the worker and the main looper finish what they were handed. */
    static void settle(MainActivity a) throws Exception {
        // Three rounds of a worker task plus a main-looper idle cover work that hands back and
        // forth between the two threads more than once.
        for (int i = 0; i < 3; i++) {
            a.worker.submit(() -> { }).get();
            ShadowLooper.idleMainLooper();
        }
    }

    static String key(String pkg) {
        // For example, key("com.example.notes") is "com.example.notes/com.example.notes.Main#0":
        // the component's flattened name plus "#0".
        return new ComponentName(pkg, pkg + ".Main").flattenToString() + "#0";
    }

    /** Home shows the pinned apps; a tap launches one and UsageRecorder counts the launch. */
    @Test
    public void homeShowsPinsAndTapIsRecorded() throws Exception {
        MainActivity a = start();
        install(a, "com.example.notes");
        // reloadApps reads the installed activity, and settle waits for the list to reach the main
        // thread.
        a.reloadApps();
        settle(a);
        // Pins are saved by key and drawn by renderHome, so the first row is the notes app.
        a.homeModel.savePins(new java.util.ArrayList<>(java.util.List.of(key("com.example.notes"))));
        a.renderHome();
        TextView row = (TextView) a.homeList.getChildAt(0);
        assertEquals(key("com.example.notes"), row.getTag());
        row.performClick();
        // The key showing up in UsageRecorder.scoreCache shows that the launch was counted.
        assertTrue(app.launcher.UsageRecorder.scoreCache.containsKey(key("com.example.notes")));
    }

    /** The drawer lists the device's apps sorted; search filters; Go launches the match or searches the web. */
    @Test
    public void drawerListsSearchesAndGoes() throws Exception {
        MainActivity a = start();
        install(a, "com.example.notes");
        install(a, "com.example.clock");
        a.reloadApps();
        settle(a);
        a.openDrawer(false);
        assertEquals(2, a.homeAdapter.getCount());
        // Under Robolectric the labels are package names, and "com.example.clock" sorts before
        // "com.example.notes".
        assertEquals(key("com.example.clock"), a.homeAdapter.getItem(0).key);
        a.searchBox.setText("notes");
        assertEquals(1, a.homeAdapter.getCount());
        // Go with a single match launches it, which again shows up in scoreCache.
        a.searchBox.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        assertTrue(app.launcher.UsageRecorder.scoreCache.containsKey(key("com.example.notes")));
        a.searchBox.setText("weather");
        assertEquals(0, a.homeAdapter.getCount());
        // Go with no match starts ACTION_WEB_SEARCH with the typed text as the "query" extra.
        a.searchBox.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        assertEquals("weather", web.getStringExtra("query"));
    }

    /** LauncherApps under test, where app info is recorded instead of refused. */
    @org.robolectric.annotation.Implements(LauncherApps.class)
    public static class AppInfoShadow extends org.robolectric.shadows.ShadowLauncherApps {
        static ComponentName shown;

        @org.robolectric.annotation.Implementation
        protected void startAppDetailsActivity(ComponentName c, android.os.UserHandle u, android.graphics.Rect r, android.os.Bundle b) {
            // The requested component is kept, so the test can check which app's info was asked
            // for.
            shown = c;
        }
    }

    /** The drawer's app menu adds to home and renames, the home menu removes; app info and uninstall start. */
    @Test
    @org.robolectric.annotation.Config(shadows = AppInfoShadow.class)
    public void appMenusChangeHomeAndAreKept() throws Exception {
        MainActivity a = start();
        install(a, "com.example.notes");
        a.reloadApps();
        settle(a);
        a.openDrawer(false);
        // Long-pressing drawer row 0 opens its menu: item 0 adds the app to home, and item 1 asks
        // for a new name.
        a.resultsList.getOnItemLongClickListener().onItemLongClick(a.resultsList, null, 0, 0);
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, a.homeList.getChildCount());
        a.resultsList.getOnItemLongClickListener().onItemLongClick(a.resultsList, null, 0, 0);
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        android.app.AlertDialog rename = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(rename).getView()).setText("Jot");
        // The rename to "Jot" is confirmed, and idling lets the save run.
        rename.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A new activity must show the renamed pin, which proves that both the label and the pin
        // were stored.
        MainActivity again = start();
        settle(again);
        TextView row = (TextView) again.homeList.getChildAt(0);
        assertEquals("Jot", row.getText().toString());
        row.performLongClick();
        android.app.AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Home menu items are looked up by their text, so their order does not matter to the test.
        java.util.List<CharSequence> items = java.util.Arrays.asList(shadowOf(menu).getItems());
        shadowOf(menu).clickOnItem(items.indexOf("App info"));
        assertEquals("com.example.notes", AppInfoShadow.shown.getPackageName());
        shadowOf(menu).clickOnItem(items.indexOf("Uninstall"));
        assertEquals(Intent.ACTION_DELETE, shadowOf(again).getNextStartedActivity().getAction());
        // Removing the pin empties the home list, and a further start reads no pins.
        shadowOf(menu).clickOnItem(items.indexOf("Remove from home"));
        assertEquals(0, again.homeList.getChildCount());
        assertTrue(start().homeModel.getPins().isEmpty());
    }

    /** The home-pins picker saves the checked apps as the new pins. */
    @Test
    public void pickerSavesPins() throws Exception {
        MainActivity a = start();
        install(a, "com.example.notes");
        install(a, "com.example.clock");
        a.reloadApps();
        settle(a);
        // refreshUsage opens the pins picker, which is then the latest dialog.
        a.refreshUsage();
        android.app.AlertDialog picker = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The picker's rows are taken to follow allApps, so the notes entry's index in allApps is
        // the row to check.
        shadowOf(picker).clickOnItem(a.allApps.indexOf(a.appsByComponent.get(key("com.example.notes"))));
        picker.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.List.of(key("com.example.notes")), a.homeModel.getPins());
        assertEquals(1, a.homeList.getChildCount());
    }

    /**
     * Sends a down, a move at the midpoint and an up, 20 ms in all, through the activity's
     * dispatchTouchEvent.
     */
    static void fling(MainActivity a, float x0, float y0, float x1, float y1) {
        long t = android.os.SystemClock.uptimeMillis();
        a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
        a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** An upward fling opens the drawer, Back closes it; a back swipe opens it, the other way closes it. */
    @Test
    public void flingsAndBackMoveBetweenHomeAndDrawer() {
        MainActivity a = start();
        // An upward fling from y 700 to 300 at x 200 opens the drawer.
        fling(a, 200, 700, 200, 300);
        assertEquals(View.VISIBLE, a.drawerPage.getVisibility());
        // Back closes the drawer and leaves the activity running.
        a.onBackPressed();
        assertEquals(View.GONE, a.drawerPage.getVisibility());
        assertTrue(!a.isFinishing());
        // A leftward fling from x 400 to 100 is the back swipe that opens the drawer; the
        // rightward one after it closes the drawer.
        fling(a, 400, 400, 100, 400);
        assertEquals(View.VISIBLE, a.drawerPage.getVisibility());
        fling(a, 100, 400, 400, 400);
        // The looper is advanced one second before the check, so work delayed by up to one second
        // has run.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, a.drawerPage.getVisibility());
        assertEquals(View.VISIBLE, a.homePage.getVisibility());
    }

    /** A package added on the device shows in the drawer (LauncherAppsCallback). */
    @Test
    public void packageEventsReloadTheList() throws Exception {
        MainActivity a = start();
        settle(a);
        // No launcher activity is installed yet, so the list starts empty.
        assertEquals(0, a.allApps.size());
        install(a, "com.example.notes");
        // notifyPackageAdded calls the registered LauncherApps callback, whose reload is then
        // waited out by idling and settle.
        shadowOf(a.getSystemService(LauncherApps.class)).notifyPackageAdded("com.example.notes");
        ShadowLooper.idleMainLooper();
        settle(a);
        assertEquals(1, a.allApps.size());
    }

    /** The home page's Settings action opens the menu; the quote's click action shows another quote. */
    @Test
    public void accessibilityActionsRun() {
        MainActivity a = start();
        // R.id.action_settings is a custom accessibility action on the home page; performing it
        // must return true and show a dialog.
        assertTrue(a.homePage.performAccessibilityAction(R.id.action_settings, null));
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        int skip = app.launcher.LauncherHelpers.launcherPrefs(a).getInt("quotes_skip", 0);
        assertTrue(a.quoteView.performAccessibilityAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK, null));
        // The quote's click action raises quotes_skip by exactly one, for example from 0 to 1 on
        // fresh prefs.
        assertEquals(skip + 1, app.launcher.LauncherHelpers.launcherPrefs(a).getInt("quotes_skip", 0));
    }

    /** A long press on home opens the settings menu. */
    @Test
    public void longPressOpensSettings() {
        MainActivity a = start();
        a.homePage.performLongClick();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
    }

    /** Choosing a wellbeing level in its dialog stores it. */
    @Test
    public void wellbeingLevelChoiceIsStored() {
        MainActivity a = start();
        android.app.AlertDialog d = new android.app.AlertDialog.Builder(a).create();
        // which = 2 selects values()[2], which the test expects to be HIGH.
        new app.launcher.WellbeingChoiceListener(a, app.launcher.WellbeingLevel.values(), 0).onClick(d, 2);
        assertEquals(app.launcher.WellbeingLevel.HIGH, a.wellbeing.getLevel());
    }

    /** Searches ignore case and accents; a pick from "cam" is learned under "c", "ca" and "cam" too. */
    @Test
    public void searchIgnoresCaseAndLearnsPrefixes() throws Exception {
        MainActivity a = start();
        a.getSharedPreferences("launcher", 0).edit().putBoolean("smart_order", false).commit(); // labels order the drawer
        app.launcher.AppEntry camera = entry("com.example.camera", "Camera");
        load(a, camera, entry("com.example.maps", "Maps"), entry("com.example.cafe", "Caf\u00e9 Cr\u00e8me"));
        a.openDrawer(false);
        a.searchBox.setText("Maps");
        assertEquals(1, a.homeAdapter.getCount());
        // "CAFE" matches "Café Crème" only when case and accents are both ignored.
        a.searchBox.setText("CAFE");
        assertEquals(1, a.homeAdapter.getCount());
        // Each round types "Cam", launches its single match and waits for the learning to be
        // saved.
        for (int i = 0; i < 2; i++) {
            a.searchBox.setText("Cam");
            a.searchBox.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
            settle(a);
        }
        a.searchBox.setText("c");
        // By label, "Café Crème" would come before "Camera" ("f" before "m"), so Camera at the top
        // for "c" comes from the learned prefix.
        assertEquals(camera.key, a.homeAdapter.getItem(0).key);
    }

    static void usage(String pkg, int minutes) {
        // One usage record spanning the last day and ending a minute ago, with minutes * 60,000 ms
        // in the foreground; for example, 20 minutes is 1,200,000 ms.
        long now = System.currentTimeMillis();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.app.usage.UsageStatsManager.class))
                .addUsageStats(android.app.usage.UsageStatsManager.INTERVAL_BEST, org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(pkg).setFirstTimeStamp(now - 86_400_000L).setLastTimeStamp(now - 60_000L)
                        .setTotalTimeInForeground(minutes * 60_000L).build());
    }

    /** A fresh home is pinned once with the apps used 10 minutes or more; later use pins nothing more. */
    @Test
    public void freshHomeIsSeededOnce() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        install(app, "com.example.notes");
        install(app, "com.example.clock");
        // Notes at 20 minutes reaches the 10-minute mark, and clock at 5 minutes does not.
        usage("com.example.notes", 20);
        usage("com.example.clock", 5);
        MainActivity a = start();
        settle(a);
        assertEquals(java.util.List.of(key("com.example.notes")), a.homeModel.getPins());
        // Clock now has 30 minutes of use, but the second start must keep the pins as they were
        // first seeded.
        usage("com.example.clock", 30);
        MainActivity again = start();
        settle(again);
        assertEquals(java.util.List.of(key("com.example.notes")), again.homeModel.getPins());
    }

    /** A dual app's launch is observed by the smart-order model, which is saved. */
    @Test
    public void dualLaunchIsLearned() throws Exception {
        MainActivity a = start();
        install(a, "com.example.chat");
        app.launcher.AppEntry dual = new app.launcher.AppEntry(new ComponentName("com.example.chat", "com.example.chat.Main"),
                Process.myUserHandle(), 0, "Chat", false, true, false);
        load(a, dual, entry("com.example.notes", "Notes"));
        // startApp launches the entry; settle lets the model be saved on the worker before
        // loadModel reads it back.
        a.startApp(dual, null);
        settle(a);
        assertTrue(new app.launcher.SmartAppOrder(a).loadModel().itemIndex.containsKey(dual.key));
    }

    static int homeIconColor(MainActivity a) throws Exception {
        // Draws the home rows, waits for IconCache2's executor to load the icon, idles so the icon
        // is set, then reads the start drawable's pixel at (10, 10).
        a.renderHome();
        app.launcher.IconCache2.executor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
        android.graphics.drawable.Drawable icon = ((TextView) a.homeList.getChildAt(0)).getCompoundDrawablesRelative()[0];
        return ((android.graphics.drawable.BitmapDrawable) icon).getBitmap().getPixel(10, 10);
    }

    /** An updated app's new icon replaces the cached one. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void changedPackageShowsItsNewIcon() throws Exception {
        MainActivity a = start();
        // The unbadged application icon is solid red before the install.
        shadowOf(a.getPackageManager()).setUnbadgedApplicationIcon("com.example.paint", new android.graphics.drawable.ColorDrawable(android.graphics.Color.RED));
        install(a, "com.example.paint");
        a.reloadApps();
        settle(a);
        a.homeModel.savePins(new java.util.ArrayList<>(java.util.List.of(key("com.example.paint"))));
        assertEquals(android.graphics.Color.RED, homeIconColor(a));
        shadowOf(a.getPackageManager()).setUnbadgedApplicationIcon("com.example.paint", new android.graphics.drawable.ColorDrawable(android.graphics.Color.BLUE));
        // onPackageChanged must drop the cached red icon so that the blue one is loaded.
        a.appsCallback.onPackageChanged("com.example.paint", Process.myUserHandle());
        settle(a);
        assertEquals(android.graphics.Color.BLUE, homeIconColor(a));
    }

    /** Hide from the app menu takes the app out of the drawer, and a restart keeps it hidden. */
    @Test
    public void hideIsKept() {
        MainActivity a = start();
        app.launcher.AppEntry notes = entry("com.example.notes", "Notes");
        load(a, notes, entry("com.example.clock", "Clock"));
        // Runs MainActionTask for notes with 9 directly, without opening a menu; the drawer then
        // lists only the other entry.
        new app.launcher.MainActionTask(a, notes, 9).run();
        a.openDrawer(false);
        assertEquals(1, a.homeAdapter.getCount());
        // getHiddenPackages holds the entry's key, and a new start still has it.
        assertTrue(start().homeModel.getHiddenPackages().contains(notes.key));
    }
}

/*
 * Robolectric tests for the drawer order that is learned from usage events and for the phone-state
 * context that PlaceTracker records. Setup clears static singletons and caches that outlive a
 * test, allows usage access through app ops, and registers launcher activities for two packages.
 * session() adds a resumed event followed by a screen-off event. drawer() starts the activity,
 * installs both packages, waits for the load and opens the drawer. The tests check the ranking,
 * its storage and reset, its pruning on removal, and how chargers, location fixes and network
 * changes become log rows until the switches stop them.
 */
package com.torvitix.minimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Process;

import app.launcher.LaunchSession;
import app.launcher.PlaceTracker;
import app.launcher.SmartAppOrder;
import app.launcher.WellbeingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder;

/** The drawer ordered by what was opened, learned from usage events. */
@RunWith(RobolectricTestRunner.class)
public class SmartOrderTest {
    /**
     * Alphabetical order puts ALPHA first, so ZULU at the top shows that the learned order is in
     * use.
     */
    static final String ALPHA = "com.example.alpha", ZULU = "com.example.zulu";
    Application app;

    @Before
    public void grantUsageAccess() {
        // These statics survive between tests in one JVM; clearing them gives each test a fresh
        // model, wellbeing manager and package cache.
        SmartAppOrder.instance = null;
        WellbeingManager.instance = null;
        LaunchSession.cachedPackages = null;
        app = RuntimeEnvironment.getApplication();
        // Allowed, so the usage events added by session() can be read.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Each package resolves for the MAIN/LAUNCHER intent, so the package manager lists both as
        // launchable.
        for (String pkg : new String[]{ALPHA, ZULU}) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = pkg;
            ri.activityInfo.name = pkg + ".Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        }
    }

    @After
    public void forgetOrder() {
        // The singleton keeps the preferences of this test's application.
        SmartAppOrder.instance = null;
    }

    /** A session of pkg from start for minutes, ended by the screen going off. */
    void session(String pkg, long start, int minutes) {
        UsageStatsManager usage = app.getSystemService(UsageStatsManager.class);
        shadowOf(usage).addEvent(EventBuilder.buildEvent().setPackage(pkg).setClass(pkg + ".Main")
                .setTimeStamp(start).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
        // The screen-off event ends the session. For example, start t and 5 minutes give an end at
        // t + 300000 ms; the 60_000L literal keeps the product in long arithmetic.
        shadowOf(usage).addEvent(EventBuilder.buildEvent().setPackage("android")
                .setTimeStamp(start + minutes * 60_000L).setEventType(UsageEvents.Event.SCREEN_NON_INTERACTIVE).build());
    }

    MainActivity drawer() throws Exception {
        MainActivity a = MainActivityTest.start();
        MainActivityTest.install(a, ALPHA);
        MainActivityTest.install(a, ZULU);
        a.reloadApps();
        MainActivityTest.settle(a);
        a.openDrawer(false);
        return a;
    }

    /** Launches train the model and the drawer follows them; off, it is alphabetical. */
    @Test
    public void drawerFollowsLaunches() throws Exception {
        long now = System.currentTimeMillis();
        // Four 5-minute ZULU sessions, one to four hours ago, outweigh one 1-minute ALPHA session
        // five hours ago, so ZULU ranks first.
        for (int i = 1; i <= 4; i++) session(ZULU, now - i * 3_600_000L, 5);
        session(ALPHA, now - 5 * 3_600_000L, 1);
        MainActivity a = drawer();
        assertEquals(MainActivityTest.key(ZULU), a.homeAdapter.getItem(0).key);
        // A new app pinned between two known ones is missing from the order ranked at the load:
        // until the next ranking, home shows it after them and them in the learned order.
        MainActivityTest.install(a, "com.example.mike");
        // The pins are ALPHA, mike and ZULU. mike was installed after the load, so the stored
        // ranking does not contain it.
        a.homeModel.savePins(new java.util.ArrayList<>(java.util.List.of(MainActivityTest.key(ALPHA),
                MainActivityTest.key("com.example.mike"), MainActivityTest.key(ZULU))));
        a.reloadApps();
        // Waiting for a no-op on the worker ensures that the reload's own worker task has
        // finished.
        a.worker.submit(() -> { }).get();
        java.util.concurrent.CountDownLatch ranking = new java.util.concurrent.CountDownLatch(1);
        // Blocking the worker holds back the next ranking. Idling then shows home built from the
        // old ranking: ZULU, then ALPHA, with mike after them.
        a.worker.execute(() -> { try { ranking.await(); } catch (InterruptedException e) { } });
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivityTest.key(ZULU), a.getHomeList().get(0).key);
        assertEquals(MainActivityTest.key(ALPHA), a.getHomeList().get(1).key);
        ranking.countDown();
        MainActivityTest.settle(a);
        // Switched off through the preference; commit writes synchronously, so the reload that
        // follows sees it and the order falls back to alphabetical.
        a.getSharedPreferences("launcher", 0).edit().putBoolean("smart_order", false).commit();
        a.reloadApps();
        MainActivityTest.settle(a);
        assertEquals(MainActivityTest.key(ALPHA), a.homeAdapter.getItem(0).key);
    }

    /** The model is saved and read again by a new start; Reset learning forgets it. */
    @Test
    public void modelIsKeptAndReset() throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 3; i++) session(ZULU, now - i * 3_600_000L, 5);
        MainActivity a = drawer();
        a.smartOrder.resetWeights(6, -1);
        SmartAppOrder.instance = null;
        // Ignoring usage access stops the second start from relearning from events, so ZULU in its
        // model must come from storage.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity again = drawer();
        assertTrue(again.smartOrder.loadModel().itemIndex.containsKey(ZULU));
        assertEquals(MainActivityTest.key(ZULU), again.homeAdapter.getItem(0).key);
        again.homePage.performLongClick();
        // The smart order row of the main menu opens its dialog, where Reset learning is confirmed
        // with the positive button.
        SettingsTest.tap("Smart order: On");
        SettingsTest.tap("Reset learning");
        SettingsTest.press(AlertDialog.BUTTON_POSITIVE);
        MainActivityTest.settle(again);
        assertFalse(again.smartOrder.loadModel().itemIndex.containsKey(ZULU));
        // A fresh SmartAppOrder on the application also lacks ZULU, so the reset reached storage
        // and not only the activity's model.
        assertFalse(new SmartAppOrder(app).loadModel().itemIndex.containsKey(ZULU));
    }

    /** A removed package leaves the model. */
    @Test
    public void removedPackageLeavesModel() throws Exception {
        session(ZULU, System.currentTimeMillis() - 3_600_000L, 5);
        MainActivity a = drawer();
        assertTrue(a.smartOrder.loadModel().itemIndex.containsKey(ZULU));
        // Delivered the way the launcher-apps callback would deliver it; settle lets the removal
        // work finish before the check.
        a.appsCallback.onPackageRemoved(ZULU, Process.myUserHandle());
        MainActivityTest.settle(a);
        assertFalse(a.smartOrder.loadModel().itemIndex.containsKey(ZULU));
    }

    /** With smart order on, plugging in the charger adds a context row once the pending snapshot runs. */
    @Test
    public void chargerAddsContextRow() throws Exception {
        // The static callback is cleared so that this start does not begin with one left over from
        // another test.
        PlaceTracker.networkCallback = null;
        MainActivity a = MainActivityTest.start();
        // A layout posted late by the start's load would run ahead of the broadcast and push the
        // pending snapshot past the five seconds waited below.
        MainActivityTest.settle(a);
        // Removes the log kept so far, so the count below measures only the row added by the
        // charger.
        PlaceTracker.getPhoneStatePrefs(a).edit().remove("log").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Five seconds of looper time let the delayed snapshot run; the no-op on ioExecutor then
        // waits for its write.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        PlaceTracker.ioExecutor.submit(() -> { }).get();
        assertEquals(1, PlaceTracker.loadLog(a).size());
        assertEquals(1, PlaceTracker.batteryPluggedState);
    }

    /** A location fix becomes a place and a network change a context row; the switches turn each off. */
    @Test
    public void placesAndNetworkAreRecordedUntilSwitchedOff() throws Exception {
        PlaceTracker.networkCallback = null;
        // The static step count is reset so that a value from an earlier test cannot reach this
        // start.
        PlaceTracker.lastStepCount = -1;
        // Granted before the start, so the tracker already holds both permissions when the
        // activity comes up.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity a = MainActivityTest.start();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(8.5);
        fix.setAccuracy(100);
        shadowOf(lm).simulateLocation(fix);
        // The fix is handled on ioExecutor, so waiting for a no-op there ensures the place has
        // been stored.
        PlaceTracker.ioExecutor.submit(() -> { }).get();
        // Slot 0 holds 0 after the fix and -1 once Places is switched off below.
        assertEquals(0, PlaceTracker.getSampleNear(System.currentTimeMillis())[0]);
        assertTrue(PlaceTracker.getPhoneStatePrefs(a).getString("places", "").startsWith("47.5,8.5,"));
        PlaceTracker.getPhoneStatePrefs(a).edit().remove("log").commit();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Calling onLost on every registered callback stands in for a network change; null is
        // passed as the network.
        for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) c.onLost(null);
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        PlaceTracker.ioExecutor.submit(() -> { }).get();
        assertEquals(1, PlaceTracker.loadLog(a).size());
        a.homePage.performLongClick();
        SettingsTest.tap("Smart order: On");
        SettingsTest.tap("Places: On");
        // Switching Places off also clears the stored places and the current sample, as the next
        // two checks show.
        assertFalse(PlaceTracker.isPlacesEnabled(a));
        assertEquals(-1, PlaceTracker.getSampleNear(System.currentTimeMillis())[0]);
        assertEquals("", PlaceTracker.getPhoneStatePrefs(a).getString("places", ""));
        SettingsTest.tap("Walking & driving: On");
        assertFalse(PlaceTracker.isMotionEnabled(a));
        // Turning smart order off unregisters every network callback.
        SettingsTest.tap("Turn off");
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }
}

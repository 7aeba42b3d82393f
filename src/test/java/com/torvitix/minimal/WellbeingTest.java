/*
 * Robolectric tests for the launcher's wellbeing features. Each test feeds usage events into the
 * shadow UsageStatsManager, then drives the wellbeing manager, the home screen's status line, the
 * background watcher or the pause activity, and checks the result. Before each test, the static
 * singletons are reset and usage access is granted, so no state carries over between tests. The
 * helpers post events, open the pause screen in check mode for a given session length, and wait
 * out its countdown before tapping.
 */
package com.torvitix.minimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.Process;
import android.os.UserHandle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.launcher.UsageRecorder;
import app.launcher.UsageTracker;
import app.launcher.WellbeingLevel;
import app.launcher.WellbeingManager;
import app.launcher.WellbeingWatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder;

/** Daily budgets of distracting apps, the watcher and the pause screen. */
@RunWith(RobolectricTestRunner.class)
public class WellbeingTest {
    /**
     * Package used as the distracting app throughout; the assertions below rely on it counting as
     * social media.
     */
    static final String SOCIAL = "com.instagram.android";
    Application app;

    @Before
    public void grantUsageAccess() {
        // The singletons keep the context of the test that made them.
        WellbeingManager.instance = null;
        WellbeingWatcher.instance = null;
        NotificationCenter.instance = null;
        // Static flag, cleared so a pause screen resumed in an earlier test is not seen as resumed
        // here.
        PauseActivity.resumed = false;
        app = RuntimeEnvironment.getApplication();
        // Allows the GET_USAGE_STATS app-op for this uid and package, so the code under test may
        // query usage events.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Type is a UsageEvents.Event type, where 1 is moving to the foreground and 2 to the
     * background; the class name is made up from the package.
     */
    void event(String pkg, long time, int type) {
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(EventBuilder.buildEvent()
                .setPackage(pkg).setClass(pkg + ".Main").setTimeStamp(time).setEventType(type).build());
    }

    /** Foreground time of a distracting app adds up to today's use; other apps and yesterday don't count. */
    @Test
    public void usageOfDistractingAppsAddsUp() {
        long now = System.currentTimeMillis(), today = UsageTracker.startOfDay(now);
        // A quarter and a half of the time since midnight, so both fall today and before now at
        // any hour; at 12:00, t1 is 03:00 and t2 is 06:00.
        long t1 = today + (now - today) / 4, t2 = today + (now - today) / 2;
        // A session from two hours to one hour before midnight, yesterday, which must not count.
        event(SOCIAL, today - 7_200_000, 1);
        event(SOCIAL, today - 3_600_000, 2);
        event(SOCIAL, t1, 1);
        event(SOCIAL, t2, 2);
        // A one-minute session of an app that is not distracting.
        event("com.example.notes", t2, 1);
        event("com.example.notes", t2 + 60_000, 2);
        WellbeingManager w = WellbeingManager.getInstance(app);
        w.refreshUsage();
        // Only the SOCIAL session from t1 to t2 counts.
        assertEquals(t2 - t1, w.getUsedToday());
    }

    /** Home's line follows the day's use each time home is resumed; after the first unlock the day is read again. */
    @Test
    public void homeLineFollowsUseAndUnlock() throws Exception {
        // Started with a HOME intent so MainActivity runs as the launcher.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        MainActivity a = home.get();
        MainActivityTest.settle(a);
        assertEquals("No social media yet today. Keep it going.", a.wellbeingStatus.getText().toString());
        long now = System.currentTimeMillis();
        event(SOCIAL, now - 1000, 1);
        event(SOCIAL, now, 2);
        Thread.sleep(2100); // a refresh reads events up to two seconds ago
        // Pausing and resuming is what makes home read the day's use again.
        home.pause().resume();
        MainActivityTest.settle(a);
        // A one-second session rounds down to 0 min; the line continues after that text, hence
        // startsWith.
        assertTrue(a.wellbeingStatus.getText().toString().startsWith("Social today 0 min"));
        // Events from before the first unlock after boot, readable only once it has happened.
        event(SOCIAL, now - 15 * 60_000, 1);
        event(SOCIAL, now - 5 * 60_000, 2);
        // The unlock broadcast is delivered on the main looper, which must be idled before home is
        // resumed.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        ShadowLooper.idleMainLooper();
        home.pause().resume();
        MainActivityTest.settle(a);
        // The 10-minute session plus the earlier second still shows 10 min; the split keeps only
        // the text before the middle dot.
        assertEquals("Social today 10 min", a.wellbeingStatus.getText().toString().split(" \u00b7")[0]);
    }

    /** A long session brings the pause screen in front of the app, or its notification when not the home app. */
    @Test
    public void watcherPutsPauseScreenInFront() {
        // A foreground event 16 minutes ago with no background event leaves the session open and
        // 16 minutes long.
        event(SOCIAL, System.currentTimeMillis() - 16 * 60_000, 1);
        MainActivityTest.start();
        // The watcher's checks run on its handler's looper, which must be idled for them to run.
        shadowOf(WellbeingWatcher.instance.handler.getLooper()).idle();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Without the home role, the watcher posts one notification instead of starting the pause
        // screen.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Once the app holds the home role, the next check may start the pause screen itself.
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_HOME);
        WellbeingWatcher.instance.lastLaunchTime = -20000; // the cooldown has passed
        // Started again so that a new check is queued on the handler.
        WellbeingWatcher.start(app);
        shadowOf(WellbeingWatcher.instance.handler.getLooper()).idle();
        Intent pause = shadowOf(app).getNextStartedActivity();
        assertEquals(PauseActivity.class.getName(), pause.getComponent().getClassName());
        assertEquals(SOCIAL, pause.getStringExtra("package"));
    }

    /** LauncherApps under test, resolving the activities added to it (Robolectric's resolves none). */
    @Implements(LauncherApps.class)
    public static class Resolving extends ShadowLauncherApps {
        @Implementation
        protected LauncherActivityInfo resolveActivity(Intent intent, UserHandle user) {
            // Returns the added activity whose component matches the intent exactly, otherwise
            // null.
            for (LauncherActivityInfo i : getActivityList(intent.getComponent().getPackageName(), user))
                if (i.getComponentName().equals(intent.getComponent())) return i;
            return null;
        }
    }

    /**
     * Opens the pause screen in check mode for SOCIAL after a session of the given milliseconds,
     * with its start back-dated by the same amount. Idling the main looper lets the screen's
     * posted work settle.
     */
    static ActivityController<PauseActivity> pause(long session) {
        Intent check = new Intent(RuntimeEnvironment.getApplication(), PauseActivity.class).putExtra("mode", "check")
                .putExtra("package", SOCIAL).putExtra("session", session)
                .putExtra("session_start", System.currentTimeMillis() - session);
        ActivityController<PauseActivity> c = Robolectric.buildActivity(PauseActivity.class, check).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    static void tapWhenReady(PauseActivity a, TextView button) throws Exception {
        // Idles 31 seconds of looper time so the countdown can end and enable the button.
        ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(button.isEnabled());
        button.performClick();
        // Waits for an empty task on the pause screen's worker, then idles the main looper so any
        // results posted from there are applied.
        PauseActivity.worker.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    /** The pause screen's texts and alternatives; continue after the countdown grants time and returns to the app. */
    @Test
    @Config(shadows = Resolving.class)
    public void pauseScreenShowsAndContinues() throws Exception {
        MainActivity home = MainActivityTest.start();
        // Installs and pins the calendar so it can be offered as the only alternative.
        MainActivityTest.install(home, "com.google.android.calendar");
        new UsageRecorder(home).savePins(new java.util.ArrayList<>(java.util.List.of(
                MainActivityTest.key("com.google.android.calendar"))));
        PauseActivity a = pause(20 * 60_000).get();
        assertEquals("Time check.", ((TextView) a.findViewById(R.id.pause_title)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.pause_body)).getText().toString().contains("20 min"));
        // No use today against a one-hour budget; the spaces in the text are non-breaking.
        assertEquals("Social media today: 0\u00a0min of 1\u00a0h\u00a00\u00a0min", ((TextView) a.findViewById(R.id.pause_stats)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.pause_suggestion)).getText().length() > 0);
        LinearLayout apps = a.findViewById(R.id.pause_apps);
        assertEquals(1, apps.getChildCount());
        TextView proceed = a.findViewById(R.id.pause_continue);
        // Disabled while the countdown runs.
        assertFalse(proceed.isEnabled());
        tapWhenReady(a, proceed);
        assertEquals("5 min more", proceed.getText().toString());
        assertTrue(a.isFinishing());
        // Continuing grants SOCIAL an allowance for a normal session.
        assertTrue(WellbeingManager.getInstance(app).hasAllowance(SOCIAL, false));
        // On a second screen, tapping the alternative launches it, which records it in the score
        // cache.
        PauseActivity b = pause(20 * 60_000).get();
        ((LinearLayout) b.findViewById(R.id.pause_apps)).getChildAt(0).performClick();
        assertTrue(b.isFinishing());
        assertTrue(UsageRecorder.scoreCache.containsKey(MainActivityTest.key("com.google.android.calendar")));
    }

    /** Leave goes home; focus asks a timer app for 25 minutes. */
    @Test
    public void leaveAndFocus() {
        PauseActivity a = pause(20 * 60_000).get();
        // Leave starts the home activity and finishes the screen.
        a.findViewById(R.id.pause_leave).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(a.isFinishing());
        PauseActivity b = pause(20 * 60_000).get();
        // Focus first starts home, then a set-timer intent.
        b.findViewById(R.id.pause_focus).performClick();
        assertTrue(shadowOf(b).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        Intent timer = shadowOf(b).getNextStartedActivity();
        assertEquals(android.provider.AlarmClock.ACTION_SET_TIMER, timer.getAction());
        // Length in seconds: 1500 is 25 minutes.
        assertEquals(1500, timer.getIntExtra(android.provider.AlarmClock.EXTRA_LENGTH, 0));
    }

    /** Past the High budget the grace day lets today pass once, and is kept. */
    @Test
    public void graceDayPassesOnce() throws Exception {
        WellbeingManager w = WellbeingManager.getInstance(app);
        // HIGH makes the 31 minutes below exceed the day's budget, so only the grace day can
        // continue.
        w.prefs.edit().putString("wellbeing_level", WellbeingLevel.HIGH.name()).apply();
        long now = System.currentTimeMillis();
        // 31 minutes today, or, just after midnight, the night rest already applies.
        event(SOCIAL, Math.max(UsageTracker.startOfDay(now), now - 31 * 60_000), 1);
        event(SOCIAL, now - 5000, 2);
        PauseActivity a = pause(20 * 60_000).get();
        TextView proceed = a.findViewById(R.id.pause_continue);
        tapWhenReady(a, proceed);
        // The continue button becomes the grace offer because the budget is spent.
        assertEquals("Use today's 5-minute grace", proceed.getText().toString());
        assertTrue(a.isFinishing());
        // The grace allowance is granted for SOCIAL.
        assertTrue(w.hasAllowance(SOCIAL, true));
        PauseActivity b = pause(20 * 60_000).get();
        // The grace is used up for today, so a second pause screen hides continue entirely.
        assertEquals(View.GONE, b.findViewById(R.id.pause_continue).getVisibility());
    }
}

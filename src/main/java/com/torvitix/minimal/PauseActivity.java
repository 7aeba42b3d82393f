/*
 * Shows a pause screen in front of an app, choosing its message and proceed action from the
 * wellbeing level, today's usage, the session length and the time of day. onResume calls
 * refreshScreen, which reads the package, mode, session and session_start extras from the intent,
 * fills the views, lists up to three pinned alternatives and starts a countdown that keeps the
 * proceed button disabled for the chosen delay. The deadline, tip index and decision key are saved
 * with the instance state and restored in onCreate, so a recreate keeps the same countdown and
 * tip. onBackPressed sends the user to the home screen.
 */
package com.torvitix.minimal;

import app.launcher.ActionClickListener;
import app.launcher.BackNavigationCallback;
import app.launcher.CompatUtils;
import app.launcher.CountdownLabel;
import app.launcher.GraceDayRunnable;
import app.launcher.LaunchAppListener;
import app.launcher.UsageRecorder;
import app.launcher.PauseAndLog;
import app.launcher.PauseActionListener;
import app.launcher.PauseCheckRunnable;
import app.launcher.PauseTask;
import app.launcher.SaveAndFinish;
import app.launcher.UsageTracker;
import app.launcher.WellbeingLevel;
import app.launcher.WellbeingManager;
import app.launcher.WellbeingWatcher;
import app.launcher.WindowInsetsPadder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.UserHandle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PauseActivity extends Activity {

    public WellbeingManager wellbeing;
    public CountdownLabel countdown;
    /**
     * Absolute time on the SystemClock.elapsedRealtime clock at which proceed unlocks; zero means
     * no countdown has been set for the current decision. That clock counts from boot and ignores
     * wall-clock changes, so a saved value is still valid after a recreate.
     */
    public long deadline;
    public int suggestionIndex = -1;
    /**
     * Key built from the inputs that shape the proceed button; refreshScreen compares it with the
     * newly built key to decide whether the deadline must be reset.
     */
    public String lastDecision;
    public int visitCount;
    /**
     * Static and volatile, so a read from any thread sees the latest value written by onResume or
     * onPause.
     */
    public static volatile boolean resumed;
    public static volatile long resumedAt;
    /**
     * A single thread, so submitted tasks run one at a time in the order they were submitted.
     */
    public static final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_pause);
        wellbeing = WellbeingManager.getInstance(this);
        // The bundle is non-null only on recreation; suggestionIndex falls back to -1 so a fresh
        // tip is picked.
        if (state != null) {
            deadline = state.getLong("deadline");
            suggestionIndex = state.getInt("suggestion", -1);
            lastDecision = state.getString("decision");
        }

        Window win = getWindow();
        // Lays the content out behind the system bars; the listener on the next lines pads the
        // root by the insets, starting from its original left padding.
        win.setDecorFitsSystemWindows(false);
        View root = findViewById(R.id.pause_root);
        root.setOnApplyWindowInsetsListener(new WindowInsetsPadder(root.getPaddingLeft()));
        // The back callback API exists only from API 33; on older releases onBackPressed handles
        // back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            CompatUtils.registerBackCallback(getOnBackInvokedDispatcher(),
                    new BackNavigationCallback(this, 2));
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        visitCount++;
        // Replaces the stored intent so the next refreshScreen reads the new package and mode
        // extras.
        setIntent(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Wall-clock time, unlike the elapsedRealtime clock used for deadline.
        resumedAt = System.currentTimeMillis();
        resumed = true;
        WellbeingWatcher.cancelNotification(this);
        refreshScreen();
        // PauseTask is queued only when a level is set and usage access is granted.
        if (wellbeing.getLevel() != null && wellbeing.hasUsageAccess()) {
            worker.execute(new PauseTask(this, 0));
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        resumed = false;
        visitCount++;
        // Stops the label countdown while the screen is hidden; refreshScreen starts a new one
        // from the saved deadline on resume.
        if (countdown != null) countdown.cancel();
    }

    @Override
    public final void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putLong("deadline", deadline);
        state.putInt("suggestion", suggestionIndex);
        state.putString("decision", lastDecision);
    }

    public final void refreshScreen() {
        Intent intent = getIntent();
        WellbeingLevel level = wellbeing.getLevel();
        String pkg = intent.getStringExtra("package");
        boolean openMode = "open".equals(intent.getStringExtra("mode"));
        // Without a level or a package there is nothing to check: open mode launches the target
        // directly, otherwise the screen closes.
        if (level == null || pkg == null) {
            if (openMode) {
                launchRequestedApp();
            } else {
                finish();
            }
            return;
        }
        int delay = level.breakSpacing;
        long apiLimit = level.limitMillis;
        long usedToday = 0, now = System.currentTimeMillis();
        boolean havePermission = wellbeing.hasUsageAccess();
        if (havePermission) usedToday = wellbeing.getUsedToday();
        // Blocked when usage access shows today's use over the level's limit, or when the level is
        // HIGH and it is night time; without usage access only the night rule applies.
        boolean blocked = (havePermission && WellbeingManager.isOverLimit(level, usedToday, now))
                || (level == WellbeingLevel.HIGH && WellbeingManager.isNightTime(now));
        boolean night = WellbeingManager.isNightTime(now);
        long session = intent.getLongExtra("session", 0);
        long sessionStart = intent.getLongExtra("session_start", now);
        // A short session in continue mode is treated like opening: for example session 45000 ms
        // is under 60000, so quickCycle is true and the gentler "Take a breath." screen is shown.
        boolean quickCycle = !openMode && session < 60 * 1000;

        String appName;
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            appName = String.valueOf(pm.getApplicationLabel(info));
        } catch (PackageManager.NameNotFoundException e) {
            // Fallback label when the package is not installed or not visible.
            appName = "this app";
        }

        TextView title = findViewById(R.id.pause_title);
        TextView body = findViewById(R.id.pause_body);
        TextView stats = findViewById(R.id.pause_stats);
        TextView tip = findViewById(R.id.pause_suggestion);
        TextView focus = findViewById(R.id.pause_focus);
        TextView leave = findViewById(R.id.pause_leave);
        TextView proceed = findViewById(R.id.pause_continue);

        if (havePermission) {
            stats.setVisibility(View.VISIBLE);
            // Spaces become non-breaking spaces so each duration stays on one line when the text
            // wraps.
            stats.setText("Social media today: "
                    + WellbeingManager.formatDuration(usedToday).replace(' ', '\u00A0') + " of "
                    + WellbeingManager.formatDuration(apiLimit).replace(' ', '\u00A0'));
        } else {
            stats.setVisibility(View.GONE);
        }

        // Pick a suggestion once and keep it across refreshes.
        if (suggestionIndex < 0) suggestionIndex = new Random().nextInt(WellbeingManager.tips.length);
        tip.setText(WellbeingManager.tips[suggestionIndex]);

        // Offer up to three pinned apps as alternatives.
        LinearLayout alternatives = findViewById(R.id.pause_apps);
        alternatives.removeAllViews();
        UsageRecorder data = new UsageRecorder(this);
        LauncherApps launcher = getSystemService(LauncherApps.class);
        HashSet<String> browsers = WellbeingManager.browserPackages(this);
        int shown = 0;
        // Pin keys have the form flattened component, '#', user serial: for "pkg/.Main#0" the
        // component is "pkg/.Main" and the serial is 0. The split uses the last '#', and a key
        // without '#' or with a non-numeric serial is skipped.
        for (String key : data.getPins()) {
            if (shown == 3) break;
            LauncherActivityInfo resolved = null;
            int sep = key.lastIndexOf('#');
            if (sep >= 0) {
                try {
                    ComponentName cn = ComponentName.unflattenFromString(key.substring(0, sep));
                    UserHandle user = data.userManager.getUserForSerialNumber(
                            Long.parseLong(key.substring(sep + 1)));
                    if (cn != null && user != null) {
                        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(cn);
                        try {
                            // Resolution can throw if the user profile is unavailable; the pin is
                            // then skipped.
                            resolved = data.launcherApps.resolveActivity(query, user);
                        } catch (RuntimeException ignored) {
                        }
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            if (resolved == null) continue;
            String alternativePackage = resolved.getComponentName().getPackageName();
            // True when the pinned activity belongs to a profile other than this process's own
            // user.
            boolean work = !resolved.getUser().equals(android.os.Process.myUserHandle());
            // A pin is skipped when its package is blocked or when isExcludedApp returns false for
            // it.
            if (wellbeing.isBudgeted(alternativePackage) || !data.isExcludedApp(alternativePackage, work, browsers)) continue;
            TextView item = (TextView) getLayoutInflater().inflate(R.layout.item_app, alternatives, false);
            item.setText("Open " + resolved.getLabel());
            item.setTextSize(20);
            item.setOnClickListener(new LaunchAppListener(this, launcher, resolved, data));
            alternatives.addView(item);
            shown++;
        }

        focus.setText("Start a 25-minute focus");
        focus.setOnClickListener(new PauseActionListener(this, 0));

        // Both buttons use PauseActionListener and differ only in the index passed, 0 or 1.
        leave.setText(quickCycle || openMode ? "Not now" : "Take a break");
        leave.setOnClickListener(new PauseActionListener(this, 1));

        Runnable action;
        String label;
        if (!blocked) {
            if (quickCycle || openMode) {
                title.setText("Take a breath.");
                body.setText("You're opening " + appName + ". Is this what you want to do right now?"
                        + (night ? " It's getting late, so keep it short." : ""));
                label = (openMode ? "Open " : "Continue to ") + appName;
                action = new SaveAndFinish(this, openMode, sessionStart);
            } else {
                title.setText("Time check.");
                body.setText("You've been on social media for " + WellbeingManager.formatDuration(session)
                        + ". A short break helps you come back fresher.");
                // Extension offered after a long session: LOW gives 5 minutes, MEDIUM 3, any other
                // level 2.
                long breakLength = level == WellbeingLevel.LOW ? 5 * 60 * 1000
                        : level == WellbeingLevel.MEDIUM ? 3 * 60 * 1000 : 2 * 60 * 1000;
                label = WellbeingManager.formatDuration(breakLength) + " more";
                action = new PauseAndLog(this, sessionStart, pkg, breakLength);
            }
        } else if (level.overnightMillis > 0) {
            title.setText("That's today's social time.");
            body.setText("You've had your " + WellbeingManager.formatDuration(apiLimit)
                    + " for today. Something else might feel better right now.");
            long grant = level.overnightMillis;
            label = (openMode ? "Open for " : "Stay ") + WellbeingManager.formatDuration(grant);
            delay = level.restAfter;
            action = new PauseCheckRunnable(this, openMode, now, sessionStart, pkg, grant);
        } else {
            title.setText(night ? "Wind-down time." : "Social apps are resting.");
            body.setText(night
                    ? "Social apps rest until 6 am to help you sleep. They'll be here in the morning."
                    : "You've had today's " + WellbeingManager.formatDuration(apiLimit)
                    + ". Social apps are back tomorrow.");
            // The grace day is used up when its stored timestamp is at or after today's start of
            // day; then no proceed action is offered.
            if (wellbeing.prefs.getLong("wellbeing_grace_day", 0)
                    >= UsageTracker.startOfDay(System.currentTimeMillis())) {
                action = null;
                label = null;
                delay = 0;
            } else {
                label = "Use today's 5-minute grace";
                delay = level.restAfter;
                action = new GraceDayRunnable(this, openMode, now, sessionStart, pkg);
            }
        }

        // A different state than last time gets a fresh countdown; the same state
        // after a recreate keeps the saved one.
        String decision = pkg + "|" + openMode + "|" + blocked + "|" + delay + "|" + (label != null);
        if (!decision.equals(lastDecision)) {
            lastDecision = decision;
            deadline = 0;
        }

        // Stops any running countdown before a new one is created, so two countdowns never update
        // the same button.
        if (countdown != null) countdown.cancel();
        if (label == null) {
            proceed.setVisibility(View.GONE);
            return;
        }
        proceed.setVisibility(View.VISIBLE);
        proceed.setEnabled(true);
        proceed.setOnClickListener(new ActionClickListener(this, proceed, blocked, action));
        // delay is in seconds and is widened to long before multiplying: a delay of 10 puts the
        // deadline 10000 ms ahead.
        if (deadline == 0) deadline = SystemClock.elapsedRealtime() + delay * 1000L;
        long remaining = deadline - SystemClock.elapsedRealtime();
        // Zero or less means the wait has already passed, for example before a recreate, so the
        // button is enabled at once with its label.
        if (remaining <= 0) {
            proceed.setEnabled(true);
            proceed.setText(label);
        } else {
            proceed.setEnabled(false);
            countdown = new CountdownLabel(remaining, proceed, label);
            countdown.start();
        }
    }

    // Launches the app passed in the intent extras, then finishes.
    public final void launchRequestedApp() {
        Intent intent = getIntent();
        ComponentName cn;
        UserHandle user;
        // From API 33 the extras are read through CompatUtils; earlier releases use the untyped
        // getParcelableExtra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            cn = (ComponentName) CompatUtils.getComponentExtra(intent);
            user = (UserHandle) CompatUtils.getUserExtra(intent);
        } else {
            cn = intent.getParcelableExtra("component");
            user = intent.getParcelableExtra("user");
        }
        if (cn != null && user != null) {
            // The session is acknowledged for 15 seconds from now, before the launch starts.
            wellbeing.acknowledgeSession(System.currentTimeMillis() + 15 * 1000);
            try {
                getSystemService(LauncherApps.class).startMainActivity(cn, user, null, null);
                new UsageRecorder(this).recordLaunch(cn, user);
            } catch (RuntimeException e) {
                Toast.makeText(this, "Can't open that app",
                        Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }

    public final void goHome() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(home);
        } catch (ActivityNotFoundException ignored) {
        }
        // Finishes even when no home activity is found, so the pause screen never stays open
        // behind the home screen.
        finish();
    }

    @Override
    public final void onBackPressed() {
        goHome();
    }
}

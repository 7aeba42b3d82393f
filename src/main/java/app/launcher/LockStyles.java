/*
 * Decides whether to start the lock-screen Activity and keeps its settings in the "launcher"
 * preferences. tryLockScreen runs a chain of checks before calling launchLockActivity. The checks
 * are: the enabled flag, overlay permission and the home role, the call audio mode, the
 * notification listener connection, alarm or call suppression, and ongoing-activity notifications.
 * When suppressed, it schedules DelayedTask2 action 2 for 65 seconds later, which calls retryLock
 * and goes through the same checks again. logEvent records each decision, but only in debuggable
 * builds.
 */
package app.launcher;

import android.app.ActivityOptions;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.format.DateFormat;

import com.torvitix.minimal.LockActivity;
import com.torvitix.minimal.NotificationCenter;

import java.util.Arrays;

public abstract class LockStyles {
	public static boolean lockFlag;
	public static boolean isLockScreenEnabled(Context context) {
		SharedPreferences prefs=getLauncherPrefs(context);
		
		// Check if already set; if so, return it
		if (prefs.contains("lock_screen_enabled")) return prefs.getBoolean("lock_screen_enabled", false);
		
		boolean enabled=false;
		// On by default only for a fresh install
		try {
			PackageInfo pkgInfo=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// True only when the app has never been updated since install. If the package lookup
			// fails, the setting is off.
			enabled=pkgInfo.firstInstallTime==pkgInfo.lastUpdateTime;
		} catch (PackageManager.NameNotFoundException ignored) {}
		
		// Save result before returning
		prefs.edit().putBoolean("lock_screen_enabled", enabled).apply();
		return enabled;
	}
	// Without a RoleManager, assume this app is the home app.
	public static boolean isHomeApp(Context context) {
		RoleManager roleManager=context.getSystemService(RoleManager.class);
		return roleManager==null || roleManager.isRoleHeld(RoleManager.ROLE_HOME);
	}
	public static boolean canShowLockScreen(Context context) {
		return isLockScreenEnabled(context) &&
			Settings.canDrawOverlays(context) && isHomeApp(context);
	}
	/** Keeps the last 60 lock events in preferences, debug builds only. */
	public static void logEvent(Context context, String message) {
		// Release builds return here without touching preferences.
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)==0) return;
		SharedPreferences prefs=context.getSharedPreferences("lock_log", Context.MODE_PRIVATE);
		// Newest entries go first.
		String log=DateFormat.format("MM-dd HH:mm:ss",
			System.currentTimeMillis())+" "+message+"\n"+prefs.getString("log", "");
		// With a limit of 61, the 61st piece holds the rest of the string. Cutting it and the
		// newline before it leaves only the first 60 lines.
		String[] lines=log.split("\n", 61);
		if (lines.length>60) log=log.substring(0, log.length()-lines[60].length()-1);
		prefs.edit().putString("log", log).apply();
	}
	/**
	 * Holds at most one pending retry, because each new one first removes all earlier callbacks.
	 */
	public final static Handler delayedHandler=new Handler(Looper.getMainLooper());
	public static volatile int pendingCount;
	// Retries only while the screen is off and the lock screen isn't open.
	public static void retryLock(Context context, String reason) {
		PowerManager pm=context.getSystemService(PowerManager.class);
		// Retries only while the screen is off and the lock screen is not open.
		if (pm!=null && !pm.isInteractive() && !LockActivity.isShowing()) {
			logEvent(context, "retry: "+reason);
			tryLockScreen(context);
		}
	}
	/** The stored lock screen style, coerced to one of the offered options. */
	public static String getLockStyle(Context context) {
		SharedPreferences prefs=getLauncherPrefs(context);
		String[] styles=lockStyles;
		String style=prefs.getString("lock_style", styles[0]);
		// Unknown or stale stored values fall back to the first style.
		return Arrays.asList(styles).contains(style)?style:styles[0];
	}
	/** The launcher's preferences store. */
	public static SharedPreferences getLauncherPrefs(Context context) {
		return context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
	}
	public static final Handler mainHandler=new Handler(Looper.getMainLooper());
	/** Starts the lock-screen Activity if it is enabled and no call, alarm or ongoing activity is in the way. */
	public static void tryLockScreen(Context context) {
		// When the feature is off, the method returns silently. Only the later checks are logged.
		if (!isLockScreenEnabled(context)) return;
		if (!canShowLockScreen(context)) {
			logEvent(context, "off: skipped, not the home app or no overlay permission");
			return;
		}
		AudioManager audioManager=context.getSystemService(AudioManager.class);
		// Any mode other than MODE_NORMAL, such as ringing or being in a call, blocks the lock
		// screen.
		if (audioManager!=null && audioManager.getMode()!=AudioManager.MODE_NORMAL) {
			logEvent(context, "off: skipped, call audio mode "+audioManager.getMode());
			return;
		}
		if (!NotificationCenter.isConnected()) {
			logEvent(context, "off: skipped, notifications not connected yet");
			return;
		}
		if (NotificationCenter.shouldSuppress()) {
			logEvent(context, "off: skipped, alarm or call notification");
			// try again once the alert has had time to pass
			delayedHandler.removeCallbacksAndMessages(null);
			// Action 2 of DelayedTask2 calls retryLock.
			delayedHandler.postDelayed(new DelayedTask2(context, 2), 65000);
			return;
		}
		StatusBarNotification[] notifications=null;
		NotificationListenerService listener=NotificationCenter.instance;
		if (listener!=null)
			try {
				notifications=listener.getActiveNotifications();
			} catch (RuntimeException ignored) {}
		if (notifications==null) notifications=new StatusBarNotification[0];
		for (StatusBarNotification statusBarNotification : notifications)
			if (NotificationCenter.isOngoingActivity(statusBarNotification.getNotification())) {
				logEvent(context, "off: skipped, navigation, workout or stopwatch running");
				return;
			}
		// Read before launching, so the log tells an existing instance, which REORDER_TO_FRONT
		// brings forward, from a new one.
		boolean wasOpen=LockActivity.isShowing();
		if (launchLockActivity(context)) logEvent(context, wasOpen?"off: already open":"off: preload requested");
	}
	/** Starts the lock-screen Activity without further checks; logs a failure. */
	public static boolean launchLockActivity(Context context) {
		try {
			Bundle options=null;
			// On API 33 and later, the splash screen is disabled through the options; older
			// versions pass null options.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
				ActivityOptions activityOptions=ActivityOptions.makeBasic();
				CompatUtils.disableSplashScreen(activityOptions);
				options=activityOptions.toBundle();
			}
			context.startActivity(new Intent(context, LockActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), options);
			return true;
		} catch (RuntimeException exception) {
			logEvent(context, "start failed: "+exception.getClass().getSimpleName());
			return false;
		}
	}
	/**
	 * The first entry is the default used by getLockStyle.
	 */
	public final static String[] lockStyles={"paint", "black", "maze", "snake"};
}

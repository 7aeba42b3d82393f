/*
 * Wraps methods added in Android 13 (API 33): typed getParcelableExtra for the "component" and
 * "user" extras, the splash-screen style option, and back-callback registration.
 */
package app.launcher;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.os.UserHandle;
import android.window.OnBackInvokedDispatcher;

/**
 * Platform calls that exist only on newer Android versions; the caller
 * must check the version before using them.
 */
public abstract class CompatUtils {

    /**
     * Returns null when the intent has no such extra; getUserExtra behaves the same way.
     */
    public static Object getComponentExtra(Intent intent) {
        return intent.getParcelableExtra("component", ComponentName.class);
    }

    public static void disableSplashScreen(ActivityOptions options) {
        // 0 matches SplashScreen.SPLASH_SCREEN_STYLE_EMPTY.
        options.setSplashScreenStyle(0);
    }

    public static void registerBackHandler(
            OnBackInvokedDispatcher dispatcher, BackNavigationCallback callback) {
        // All three register methods do the same thing, adding the callback at default priority,
        // so BackNavigationCallback must be an OnBackInvokedCallback.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static Object getUserExtra(Intent intent) {
        return intent.getParcelableExtra("user", UserHandle.class);
    }

    public static void registerBackCallback(
            OnBackInvokedDispatcher dispatcher, BackNavigationCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static void registerBackListener(
            OnBackInvokedDispatcher dispatcher, BackNavigationCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

}

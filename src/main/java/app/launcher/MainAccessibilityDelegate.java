/*
 * Adds two labelled actions to a home view's accessibility node and handles the custom one. The
 * settings action opens a SettingsMenu of kind 4 through showMenu; every other action falls
 * through to the default handling.
 */
package app.launcher;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.torvitix.minimal.MainActivity;
import com.torvitix.minimal.R;

public final class MainAccessibilityDelegate extends View.AccessibilityDelegate {
    public final MainActivity activity;

    public MainAccessibilityDelegate(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        // This only gives long-press the spoken name "open settings"; performing it still goes
        // through the default delegate.
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_LONG_CLICK, "open settings"));
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(R.id.action_settings, "Settings"));
    }

    @Override
    public final boolean performAccessibilityAction(View v, int action, Bundle arguments) {
        // Returning true marks the custom action handled; any other id falls back so that standard
        // actions such as click keep working.
        if (!(action == R.id.action_settings)) {
            return super.performAccessibilityAction(v, action, arguments);
        } else {
            activity.showMenu(new SettingsMenu(activity, 4));

            return true;
        }
    }
}

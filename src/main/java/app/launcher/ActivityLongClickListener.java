/*
 * Long-click handler that opens a SettingsMenu in mode 4 on MainActivity and returns true to mark
 * the long click as handled.
 */
package app.launcher;

import android.view.View;

import com.torvitix.minimal.MainActivity;

public final class ActivityLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public ActivityLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View row) {
        activity.showMenu(new SettingsMenu(activity, 4));
        return true;
    }
}

/*
 * execute posts a MainActionRunnable of kind 2 through runOnUiThread, which runs it at once if the
 * caller is already on the UI thread.
 */
package app.launcher;

import com.torvitix.minimal.MainActivity;

public final class UiRefreshCallback implements Task {
    public final MainActivity activity;

    public UiRefreshCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void execute() {
        activity.runOnUiThread(new MainActionRunnable(activity, 2));
    }
}

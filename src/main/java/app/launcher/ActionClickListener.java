/*
 * Handles a tap on a pause screen button: the button is disabled, the activity's visitCount is
 * raised to give this tap an id, and a mode 0 ActionRunnable carrying the refresh flag, the button
 * and the callback is queued on PauseActivity.worker.
 */
package app.launcher;

import android.view.View;
import android.widget.TextView;

import com.torvitix.minimal.PauseActivity;

/**
 * Disables the tapped button and checks the wellbeing state on a background thread.
 */
public final class ActionClickListener implements View.OnClickListener {

    public final PauseActivity activity;
    public final TextView view;
    public final boolean refresh;
    public final Runnable callback;

    public ActionClickListener(PauseActivity activity, TextView view, boolean refresh, Runnable callback) {
        this.activity = activity;
        this.view = view;
        this.refresh = refresh;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // The button stays disabled until mode 1 of ActionRunnable re-enables it on the UI thread.
        view.setEnabled(false);
        // Pre-increment, so the id equals the new count that ActionRunnable later compares
        // against.
        final int id = ++activity.visitCount;
        PauseActivity.worker.execute(new ActionRunnable(activity, refresh, id, view, callback));
    }
}

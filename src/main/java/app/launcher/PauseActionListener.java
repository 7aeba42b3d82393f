/*
 * Handles the pause screen's buttons. Action 0 asks a timer app to start a 25-minute focus timer
 * without showing its own screen, then returns home; any other action returns home at once.
 */
package app.launcher;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.torvitix.minimal.PauseActivity;

public final class PauseActionListener implements View.OnClickListener {
    public final int action;
    public final PauseActivity activity;

    public PauseActionListener(PauseActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (action != 0) {
            activity.goHome();
        } else {
            // LENGTH is in seconds, so 1500 is 25 minutes; SKIP_UI asks the timer app to start
            // without opening its interface.
            Intent intent = (new Intent("android.intent.action.SET_TIMER")).putExtra("android.intent.extra.alarm.LENGTH", 1500).putExtra("android.intent.extra.alarm.MESSAGE", "Focus").putExtra("android.intent.extra.alarm.SKIP_UI", true);

            try {
                activity.startActivity(intent);
                Toast.makeText(activity, "25-minute focus started. You've got this.", Toast.LENGTH_LONG).show();
            } catch (ActivityNotFoundException | SecurityException e) {
                Toast.makeText(activity, "No timer app found", Toast.LENGTH_SHORT).show();
            }

            // Runs after both outcomes, so a missing timer app or a refused permission still
            // leaves the pause screen.
            activity.goHome();
        }
    }
}

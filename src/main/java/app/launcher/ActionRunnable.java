/*
 * Carries one of three steps, chosen by the constructor used, that decide whether a tap goes
 * through. Mode 0 runs on a worker, reads the wellbeing state and posts mode 1 to the UI thread;
 * mode 1 acts only for the latest tap on a resumed, unfinished pause screen; mode 2 on the main
 * screen either starts the app or opens the pause screen. requestId ties each step to the tap that
 * began it.
 */
package app.launcher;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torvitix.minimal.MainActivity;
import com.torvitix.minimal.PauseActivity;

public final class ActionRunnable implements Runnable {

    public final int mode;
    public final Activity activity;
    public final int requestId;
    public final boolean flag;
    public final Object target;
    public final Object extra;

    /**
     * Modes 0 and 1 take the same values and differ only in parameter order, so swapping the
     * boolean and the id picks the other constructor.
     */
    public ActionRunnable(PauseActivity activity, boolean refresh, int id, TextView view, Runnable callback) {
        mode = 0;
        this.activity = activity;
        this.flag = refresh;
        this.requestId = id;
        this.target = view;
        this.extra = callback;
    }

    public ActionRunnable(PauseActivity activity, int id, TextView view, boolean refresh, Runnable callback) {
        mode = 1;
        this.activity = activity;
        this.requestId = id;
        this.target = view;
        this.flag = refresh;
        this.extra = callback;
    }

    /**
     * Mode 2 is for the main screen; the boolean says the app may be started directly.
     */
    public ActionRunnable(MainActivity activity, int id, boolean refresh, AppEntry entry, View view) {
        mode = 2;
        this.activity = activity;
        this.requestId = id;
        this.flag = refresh;
        this.target = entry;
        this.extra = view;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                PauseActivity a = (PauseActivity) activity;
                boolean refresh = flag;
                int id = requestId;
                TextView view = (TextView) target;
                Runnable callback = (Runnable) extra;
                // nowActive is false when no level is set, otherwise true when the limit state
                // differs from refresh; e.g. refresh true with the limit still active gives false,
                // so mode 1 runs the callback.
                boolean nowActive = a.wellbeing.getLevel() != null
                        && a.wellbeing.isLimitActive() != refresh;
                // The result goes to the UI thread because mode 1 changes views.
                a.runOnUiThread(new ActionRunnable(a, id, view, nowActive, callback));
                break;
            }
            case 1: {
                PauseActivity a = (PauseActivity) activity;
                int id = requestId;
                TextView view = (TextView) target;
                boolean nowActive = flag;
                Runnable callback = (Runnable) extra;
                // Only the latest tap of a still-shown screen counts.
                if (!a.isFinishing() && PauseActivity.resumed
                        && id == a.visitCount) {
                    // If any check above fails, the button is not re-enabled here.
                    view.setEnabled(true);
                    if (nowActive) {
                        a.deadline = 0L;
                        a.refreshScreen();
                    } else {
                        callback.run();
                    }
                }
                break;
            }
            default: {
                MainActivity a = (MainActivity) activity;
                int id = requestId;
                boolean intentional = flag;
                AppEntry e = (AppEntry) target;
                View view = (View) extra;
                // The step is dropped when the main screen is destroyed or pauseCount has moved on
                // since this check began.
                if (!a.isDestroyed() && id == a.pauseCount) {
                    if (intentional) {
                        a.startApp(e, view);
                    } else {
                        Activity screen = a;
                        // Otherwise the pause screen opens in open mode with the entry's package,
                        // component and user as extras.
                        Intent intent = new Intent(screen, PauseActivity.class)
                                .putExtra("mode", "open")
                                .putExtra("package", e.component.getPackageName())
                                .putExtra("component", e.component)
                                .putExtra("user", e.user);
                        a.startActivity(intent);
                    }
                }
                break;
            }
        }
    }
}

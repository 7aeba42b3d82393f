/*
 * Carries UI work for the activity that runs after a check or a load. Each constructor fixes mode
 * and stores its arguments in shared, untyped fields, which run casts back. Mode 0 calls
 * hasActiveAllowance for an app's marked id and posts the boolean to the main handler as an
 * ActionRunnable. Mode 1 applies freshly loaded drawer data only if its token still equals the
 * activity's loadGeneration and the activity is alive. While the drawer page is visible, it parks
 * that data as pendingDismissTask instead.
 */
package app.launcher;

import android.view.View;

import com.torvitix.minimal.MainActivity;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Deferred UI work for {@code MainActivity}; {@code mode} selects the body.
 */
public final class DeferredTask implements Runnable {
    public final Object target;
    public final Object entry;
    /**
     * In mode 1 this is the load generation that was current when the work began. When it differs
     * from the activity's loadGeneration, the results come from an older load and are dropped.
     */
    public final int token;
    public final MainActivity activity;
    public final Serializable data;
    public final int mode;

    public DeferredTask(MainActivity activity, String data, int token, AppEntry entry, View target) {
        mode = 0;
        this.activity = activity;
        this.data = data;
        this.token = token;
        this.entry = entry;
        this.target = target;
    }

    public DeferredTask(MainActivity activity, int token, HashMap data, HashMap entry, AppState target) {
        mode = 1;
        this.activity = activity;
        this.token = token;
        this.data = data;
        this.entry = entry;
        this.target = target;
    }

    @Override public void run() {
        switch (mode) {
            case 0:
                String markedId = (String) this.data;
                AppEntry item = (AppEntry) this.entry;
                View dots = (View) this.target;
                WellbeingManager wellbeing = activity.wellbeing;
                boolean overLimit = wellbeing.hasAllowance(markedId, wellbeing.isLimitActive());
                // The check happens here, and the view update is posted to the main handler along
                // with the token, the entry and the dots view.
                activity.mainHandler.post(new ActionRunnable(activity, this.token, overLimit, item, dots));
                break;
            default: // 1
                HashMap usageScores = (HashMap) this.data;
                HashMap dailyUsage = (HashMap) this.entry;
                AppState smartRanks = (AppState) this.target;
                if (this.token != activity.loadGeneration || activity.isDestroyed()) {
                    return;
                }
                DialogRefreshTask refresh = new DialogRefreshTask(activity, usageScores, dailyUsage, smartRanks, 0);
                // While the drawer page is showing, hold the refresh until it closes
                if (activity.drawerPage.getVisibility() == View.VISIBLE) {
                    // Storing replaces any refresh already waiting, so only the newest load's
                    // refresh runs when the drawer closes.
                    activity.pendingDismissTask = refresh;
                } else {
                    refresh.run();
                }
                break;
        }
    }
}

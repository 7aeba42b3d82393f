/*
 * Turns a registered broadcast into a call on the main activity: kind 0 shows the quote and the
 * healthy-screen-time line of the new day, and any other kind reloads the app list. A receiver
 * registered without a handler gets onReceive on the main thread, so these calls run there.
 */
package app.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvitix.minimal.MainActivity;

/** Forwards a broadcast to the main activity. */
public final class ActionReceiver extends BroadcastReceiver {

    public final int kind;
    public final MainActivity activity;

    public ActionReceiver(MainActivity activity, int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        switch (kind) {
            case 0:
                activity.showQuote();
                activity.updateWellbeingStatus();
                break;
            default:
                activity.reloadApps();
        }
    }
}

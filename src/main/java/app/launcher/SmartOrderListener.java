/*
 * Preference listener bound to one context and one refresher; a matching change hands both to
 * PlaceTracker.updateNetworkCallback.
 */
package app.launcher;

import android.content.Context;
import android.content.SharedPreferences;

// Re-applies the ordering when the smart order preference changes or the preferences are cleared.
public final class SmartOrderListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final Context context;
    public final NotificationDispatchTask refresher;

    public SmartOrderListener(Context context, NotificationDispatchTask refresher) {
        this.context = context;
        this.refresher = refresher;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Android passes a null key when the preferences are cleared, so null is matched alongside
        // smart_order, and every other key is ignored.
        if (key == null || "smart_order".equals(key)) PlaceTracker.updateNetworkCallback(context, refresher);
    }
}

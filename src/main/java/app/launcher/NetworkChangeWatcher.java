/*
 * Tracks the device's network category in the static PlaceTracker.networkState (0 none, 1 wifi or
 * ethernet, 2 cellular) and runs the dispatch task on each change, but only while this instance is
 * PlaceTracker.networkCallback.
 */
package app.launcher;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkChangeWatcher extends ConnectivityManager.NetworkCallback {

    public final NotificationDispatchTask callback;

    public NetworkChangeWatcher(NotificationDispatchTask callback) {
        this.callback = callback;
    }

    @Override
    public final void onLost(Network network) {
        // Repeated loss callbacks run the task only once.
        if (PlaceTracker.networkState == 0) return;
        PlaceTracker.networkState = 0;
        // Watchers that are no longer registered still update the state but trigger nothing.
        if (PlaceTracker.networkCallback == this) callback.run();
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        // 0 = no network, 1 = wifi or ethernet, 2 = cellular
        int state = 0;
        if (capabilities != null) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                state = 1;
            else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                state = 2;
        }
        // Callbacks that leave the category unchanged do nothing.
        if (state == PlaceTracker.networkState) return;
        PlaceTracker.networkState = state;
        if (PlaceTracker.networkCallback == this) callback.run();
    }
}

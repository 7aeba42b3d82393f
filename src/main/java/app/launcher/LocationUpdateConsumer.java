/*
 * Handles the result of one PlaceTracker location request. A null result clears the pending
 * request and stamps the error time. A fix is tested for a large recent move, then stored as the
 * newest location, assigned to a place and recorded as a sample. All PlaceTracker state is changed
 * under its class lock, a result whose request id no longer matches generation is dropped, and the
 * background writer runs afterwards outside the lock.
 */
package app.launcher;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import java.util.function.Consumer;

public final class LocationUpdateConsumer implements Consumer {
    public final Context context;
    public final int requestId;

    public LocationUpdateConsumer(Context context, int requestId) {
        this.context = context;
        this.requestId = requestId;
    }

    @Override
    public final void accept(Object o) {
        Location fix = (Location) o;
        if (fix == null) {
            // No fix: clear the pending request and stamp the time of the miss.
            synchronized (PlaceTracker.class) {
                if (requestId != PlaceTracker.generation) return;
                PlaceTracker.locationSignal = null;
                PlaceTracker.lastLocationErrorTime = SystemClock.elapsedRealtime();
            }
            return;
        }
        // A fix without accuracy or worse than 500 m counts as weak.
        boolean weak = !fix.hasAccuracy() || fix.getAccuracy() > 500f;
        double lat = fix.getLatitude();
        double lon = fix.getLongitude();
        long time = fix.getTime();
        synchronized (PlaceTracker.class) {
            // Ignore callbacks of an older request and fixes arriving while paused or with places turned off.
            if (requestId != PlaceTracker.generation || !PlaceTracker.activityResumed || !PlaceTracker.isPlacesEnabled(context)) return;
            PlaceTracker.locationSignal = null;
            boolean moved = false;
            boolean farMove = false;
            if (PlaceTracker.lastLocation != null) {
                float[] gap = new float[1];
                // gap holds the distance in metres from the previous fix, and dt is the time
                // between the two fixes in milliseconds, using the time kept in slot 2 of
                // lastLocation.
                Location.distanceBetween(PlaceTracker.lastLocation[0], PlaceTracker.lastLocation[1], lat, lon, gap);
                long dt = time - (long) PlaceTracker.lastLocation[2];
                // Distance from the fix before the last one; 0 when there is none.
                float fromLastFix = 0f;
                if (PlaceTracker.lastFix != null) {
                    float[] back = new float[1];
                    Location.distanceBetween(PlaceTracker.lastFix[0], PlaceTracker.lastFix[1], lat, lon, back);
                    fromLastFix = back[0];
                }
                // A jump of at least 2 km within ten minutes.
                farMove = dt > 0L && dt <= 600000L && gap[0] >= 2000f;
                // A weak fix only counts at 4 km, or at 3 km from the fix before when the previous step was a far move too.
                moved = farMove && (!weak || gap[0] >= 4000f || (PlaceTracker.hasFix && fromLastFix >= 3000f));
            }
            // The previous location shifts into lastFix, and hasFix records whether this step was
            // far, so the next call can compare against two fixes back.
            PlaceTracker.lastFix = PlaceTracker.lastLocation;
            PlaceTracker.hasFix = farMove;
            PlaceTracker.lastLocation = new double[]{lat, lon, time};
            int slot = PlaceTracker.assignToPlace(context, lat, lon, weak);
            PlaceTracker.lastStepCount = slot;
            PlaceTracker.lastFixTime = SystemClock.elapsedRealtime();
            // The sample is 2 only for a confirmed move with motion enabled; otherwise it is -2.
            PlaceTracker.recordSample(slot, !moved || !PlaceTracker.isMotionEnabled(context) ? -2 : 2);
        }
        DelayedTask2 writer = PlaceTracker.pendingTask;
        // Reading the field once into a local means the null check and the call use the same
        // reference.
        if (writer != null) writer.run();
    }
}

/*
 * Step listener that fires at most once, recording a PlaceTracker sample when values[0] rises by
 * at least 4 within 20 seconds of its first reading. The readings and fired arrays are shared with
 * its creator. readings[0] holds the baseline, which stays negative until the first event, and
 * readings[1] holds that event's timestamp; fired[0] makes the listener one-shot. Events are
 * ignored once PlaceTracker has moved to another generation or listener.
 */
package app.launcher;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public final class ShakeSensorListener implements SensorEventListener {
	public final int generation;
	public final long[] readings;
	public final boolean[] fired;
	public ShakeSensorListener(int generation, long[] readings, boolean[] fired) {
		this.generation=generation;
		this.readings=readings;
		this.fired=fired;
	}
	@Override public final void onSensorChanged(SensorEvent event) {
		synchronized (PlaceTracker.class) {
			// ignore events for a listener that has been replaced
			if (generation!=PlaceTracker.activitySeq || PlaceTracker.stepListener!=this) return;
		}
		long stepReading=(long)event.values[0];
		// The first event only sets the baseline.
		if (readings[0]<0) {
			readings[0]=stepReading;
			readings[1]=event.timestamp;
			return;
		}
		long SevenTens=readings[0];
		long seventen=event.timestamp-readings[1];
		// at least 4 steps within 20 seconds of the first reading
		if (!fired[0] && stepReading-SevenTens>=4 && seventen<=20_000_000_000L) {
			synchronized (PlaceTracker.class) {
				// Checked again under the lock because the listener may have been replaced since
				// the first check.
				if (generation!=PlaceTracker.activitySeq || PlaceTracker.stepListener!=this) return;
				fired[0]=true;
				PlaceTracker.recordSample(-2, 1);
			}
		}
	}
	@Override public final void onAccuracyChanged(Sensor sensor, int accuracy) {}
}

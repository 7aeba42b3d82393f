/*
 * Runnable whose handled and cursor values are one-element arrays shared by reference, so changes
 * made elsewhere after it was posted are seen when it runs.
 */
package app.launcher;

/**
 * Deferred check: while it is still current, records a -2 sample once the sampled state is no longer 2.
 */
public final class PowerStateChecker implements Runnable {
    public final int sessionId;
    public final ShakeSensorListener owner;
    public final boolean[] handled;
    public final long[] cursor;
    public PowerStateChecker(int sessionId, ShakeSensorListener owner, boolean[] handled, long[] cursor) {
        this.sessionId = sessionId; this.owner = owner; this.handled = handled; this.cursor = cursor;
    }

        @Override public void run() {
            synchronized (PlaceTracker.class) {
                // Under the PlaceTracker class lock, it quits if activitySeq has moved on or
                // another step listener has replaced owner.
                if (sessionId != PlaceTracker.activitySeq || PlaceTracker.stepListener != owner) return;
                // Skips if the shared flag is already set or the cursor is negative.
                if (handled[0] || cursor[0] < 0) return;
                if (PlaceTracker.getSampleNear(System.currentTimeMillis())[1] != 2) { PlaceTracker.recordSample(-2, 0); return; }
            }
        }
}

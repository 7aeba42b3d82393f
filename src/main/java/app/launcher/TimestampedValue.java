/*
 * Immutable pair of a float value and a long timestamp.
 */
package app.launcher;

public final class TimestampedValue {
    public final float value;
    public final long timestamp;

    public TimestampedValue(float value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }
}

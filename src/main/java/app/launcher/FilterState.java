/*
 * Mutable holder with no logic: three seven-slot float buffers with index fields, timing and count
 * fields, plus state, mode (starting at 1), gain (starting at 1) and ready.
 */
package app.launcher;

public final class FilterState {
    public long lastTime;
    public int windowStart;
    public final float[] firstBuffer = new float[7];
    public final float[] secondBuffer = new float[7];
    public final float[] thirdBuffer = new float[7];
    public int headIndex;
    public int lastIndex;
    public int minIndex;
    public int maxIndex;
    public int sampleCount;
    public int state;
    public int mode = 1;
    public float gain = 1f;
    public boolean ready;
}

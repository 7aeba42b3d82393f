/*
 * Maps non-negative int ids to float weights in power-of-two arrays, using linear probing. Decay
 * and predicate removal mark slots as removed, then rehash at once, so removed markers never
 * outlive those calls.
 */
package app.launcher;

import java.util.Arrays;
import java.util.function.IntPredicate;

/**
 * Open-addressing map from non-negative int keys to float weights, with linear
 * probing, a decay pass, and removal by predicate.
 */
public final class DecayingIntFloatMap {

    /**
     * The capacity stays a power of two (16, then doubling), so the probe index can wrap with a
     * mask.
     */
    public int[] keys; // -1 empty, -2 removed
    public float[] values;
    public int size; // occupied slots

    public DecayingIntFloatMap() {
        keys = new int[16];
        Arrays.fill(keys, -1);
        values = new float[16];
    }

    /** Multiplies every weight by factor; entries falling below 0.05 are removed. */
    public final void decay(float factor) {
        boolean any = false;
        for (int s = 0; s < keys.length; s++) {
            if (keys[s] >= 0) {
                values[s] *= factor;
                // Entries under 0.05 are removed. For example, 0.06 decayed by 0.8 becomes 0.048
                // and is dropped.
                if (values[s] < 0.05f) {
                    keys[s] = -2;
                    any = true;
                }
            }
        }
        if (any) rehash(keys.length);
    }

    /** Weight of id, or 0 when absent. */
    public final float get(int id) {
        int mask = keys.length - 1;
        // Multiplying and folding the high bits into the low ones spreads nearby ids across slots
        // before masking.
        int h = id * 0x9E3779B9;
        h ^= h >>> 16;
        for (int i = h & mask; ; i = (i + 1) & mask) {
            if (keys[i] == id) return values[i];
            // Stopping at any negative key relies on removed markers having been rehashed away
            // already.
            if (keys[i] < 0) return 0f;
        }
    }

    /** Sets the weight of id, or adds to it when add is true; grows to stay at most half full. */
    public final void put(int id, float val, boolean add) {
        // The map grows before the insert would make it more than half full. With 16 slots, size 7
        // still fits ((7+1)*2 = 16), while size 8 doubles the map to 32.
        if ((size + 1) * 2 > keys.length) rehash(keys.length * 2);
        int mask = keys.length - 1;
        int h = id * 0x9E3779B9;
        h ^= h >>> 16;
        for (int i = h & mask; ; i = (i + 1) & mask) {
            if (keys[i] < 0 || keys[i] == id) {
                if (keys[i] == id) values[i] = add ? values[i] + val : val;
                else { keys[i] = id; values[i] = val; size++; }
                return;
            }
        }
    }

    public final void rehash(int newCap) {
        int[] oldK = keys;
        float[] oldV = values;
        keys = new int[newCap];
        Arrays.fill(keys, -1);
        values = new float[newCap];
        // size restarts at 0 because each re-inserted entry is counted again by put.
        size = 0;
        for (int i = 0; i < oldK.length; i++)
            if (oldK[i] >= 0) put(oldK[i], oldV[i], false);
        // Removed entries drop here.
    }

    /** Removes every entry whose key matches the predicate. */
    public final void removeMatching(IntPredicate match) {
        boolean any = false;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] >= 0 && match.test(keys[i])) {
                keys[i] = -2;
                any = true;
            }
        }
        if (any) rehash(keys.length);
    }
}

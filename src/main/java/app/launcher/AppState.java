/*
 * Holds matched key and value storage: either two plain strings, or a power-of-two String array
 * beside an int array that is searched by open addressing.
 */
package app.launcher;

import java.io.Serializable;

public final class AppState {

    public final Serializable keys;
    public final Serializable values;

    public AppState(String first, String second) {
        keys = first;
        values = second;
    }

    public AppState(int entries) {
        // This is the highest power of two not above entries*3, and at least 4. For example, 5
        // entries gives 15, so 8 slots, which keeps length-1 a valid mask in findSlot.
        int size = Integer.highestOneBit(Math.max(4, entries * 3));
        keys = new String[size];
        values = new int[size];
    }

    // Open addressing: the slot holding the key, or the first empty slot after its hash.
    public int findSlot(String key) {
        String[] table = (String[]) keys;
        int mask = table.length - 1;
        int index = key.hashCode() * 0x9E3779B9;
        index ^= index >>> 16;
        while (true) {
            index &= mask;
            String existing = table[index];
            if (existing == null || existing.equals(key)) {
                return index;
            }
            index++;
        }
    }
}

/*
 * Comparator that orders items by their index in the MainActivity's smartOrderList, reading the
 * list on every comparison. Mode 0 compares Strings. Mode 1 also compares Strings but sorts an
 * unlisted one after every listed one. Any other mode compares AppEntry objects by key, using the
 * same rule as mode 1.
 */
package app.launcher;

import com.torvitix.minimal.MainActivity;

import java.util.Comparator;

public final class OrderComparator implements Comparator {
    public final MainActivity activity;

    public final int mode;

    public OrderComparator(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.mode) {
            case 0: {
                int firstIndex = activity.smartOrderList.indexOf(first);
                int secondIndex = activity.smartOrderList.indexOf(second);
                // indexOf gives -1 for an unlisted name, so in mode 0 unlisted names sort before
                // listed ones; for example, with the list [a, b, c], x sorts before a.
                return Integer.compare(firstIndex, secondIndex);
            }
            case 1: {
                int firstIndex = activity.smartOrderList.indexOf(first);
                int secondIndex = activity.smartOrderList.indexOf(second);
                // For example, with the list [a, b], c sorts after a and b, and c and d compare equal.
                if (firstIndex < 0 || secondIndex < 0) {
                    return Boolean.compare(firstIndex < 0, secondIndex < 0);
                }
                return Integer.compare(firstIndex, secondIndex);
            }
            default: {
                int firstIndex = activity.smartOrderList.indexOf(((AppEntry) first).key);
                int secondIndex = activity.smartOrderList.indexOf(((AppEntry) second).key);
                if (firstIndex < 0 || secondIndex < 0) {
                    return Boolean.compare(firstIndex < 0, secondIndex < 0);
                }
                return Integer.compare(firstIndex, secondIndex);
            }
        }
    }
}

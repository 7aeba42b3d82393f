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
        int indexOfMode;
        int indexOfMode2;
        switch (this.mode) {
            case 0:
                String str = (String) first;
                String str2 = (String) second;
                MainActivity mainActivity = this.activity;
                indexOfMode = mainActivity.smartOrderList.indexOf(str);
                indexOfMode2 = mainActivity.smartOrderList.indexOf(str2);
                // indexOf gives -1 for an unlisted name, so in mode 0 unlisted names sort before
                // listed ones; for example, with the list [a, b, c], x sorts before a.
                return Integer.compare(indexOfMode, indexOfMode2);
            case 1:
                String str3 = (String) first;
                String str4 = (String) second;
                MainActivity mainActivity2 = this.activity;
                int indexOfMode3 = mainActivity2.smartOrderList.indexOf(str3);
                int indexOfMode4 = mainActivity2.smartOrderList.indexOf(str4);
                // For example, with the list [a, b], c sorts after a and b, and c and d compare equal.
                if (indexOfMode3 < 0 || indexOfMode4 < 0) {
                    return Boolean.compare(indexOfMode3 < 0, indexOfMode4 < 0);
                }
                return Integer.compare(indexOfMode3, indexOfMode4);
            default:
                AppEntry appEntry = (AppEntry) first;
                AppEntry appEntry2 = (AppEntry) second;
                MainActivity mainActivity3 = this.activity;
                int indexOfMode5 = mainActivity3.smartOrderList.indexOf(appEntry.key);
                int indexOfMode6 = mainActivity3.smartOrderList.indexOf(appEntry2.key);
                if (indexOfMode5 < 0 || indexOfMode6 < 0) {
                    return Boolean.compare(indexOfMode5 < 0, indexOfMode6 < 0);
                }
                return Integer.compare(indexOfMode5, indexOfMode6);
        }
    }
}

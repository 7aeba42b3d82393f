/*
 * Two orderings: mode 0 sorts [CollationKey, AppEntry] pairs by collation key, breaking ties by
 * work with false before true; any other mode sorts notifications newest first.
 */
package app.launcher;

import android.service.notification.StatusBarNotification;

import java.text.CollationKey;
import java.util.Comparator;

public final class NotificationSortComparator implements Comparator {
    public final int mode;

    public NotificationSortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object firstObj, Object secondObj) {
        switch (mode) {
            case 0:
                Object[] first = (Object[]) firstObj;
                Object[] second = (Object[]) secondObj;
                int byKey = ((CollationKey) first[0]).compareTo((CollationKey) second[0]);
                return byKey == 0 ? Boolean.compare(((AppEntry) first[1]).work, ((AppEntry) second[1]).work) : byKey;
            default:
                StatusBarNotification firstStatus = (StatusBarNotification) firstObj;
                StatusBarNotification secondStatus = (StatusBarNotification) secondObj;
                // The arguments are swapped to sort in descending order, so a post at 2000 comes
                // before one at 1000.
                return Long.compare(secondStatus.getPostTime(), firstStatus.getPostTime());
        }
    }
}

/*
 * Orders items by descending score taken from a shared map, with the mode choosing the element
 * type and the key used to look up the score.
 */
package app.launcher;

import java.util.Comparator;
import java.util.HashMap;

public final class UsageComparator implements Comparator {
    public final int mode;
    public final HashMap scores;

    public UsageComparator(HashMap scores, int mode) {
        this.scores = scores;
        this.mode = mode;
    }

    @Override
    public final int compare(Object first, Object second) {
        // Each case passes the second item before the first to Long.compare or Float.compare, so
        // higher scores sort first; for example, scores 5 and 9 put the item with 9 ahead.
        switch (mode) {
            case 0:
                return Long.compare((Long) scores.get(((AppEntry) second).component.getPackageName()), (Long) scores.get(((AppEntry) first).component.getPackageName()));
            case 1:
                String a = (String) first;
                String b = (String) second;
                // Modes 0 and 1 need every compared key in the map, since a missing entry would
                // unbox null. Equal counts fall back to alphabetical order of the strings.
                int byCount = Long.compare((Long) scores.get(b), (Long) scores.get(a));
                return byCount == 0 ? a.compareTo(b) : byCount;
            default:
                // Entries with no score count as 0f here.
                return Float.compare((Float) scores.getOrDefault(((AppEntry) second).key, 0f), (Float) scores.getOrDefault(((AppEntry) first).key, 0f));
        }
    }
}

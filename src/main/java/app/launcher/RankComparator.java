/*
 * Comparator over AppEntry objects whose source is cast according to kind: a map from key to usage
 * milliseconds, or a AppState with parallel keys and values arrays searched through findSlot.
 */
package app.launcher;

import java.util.Comparator;

/**
 * All-apps comparator: by usage time, or by the smart-order rank.
 */
public final class RankComparator implements Comparator {
    public final int kind; // 0 = most used first, other = by rank
    public final Object source;
    public RankComparator(Object source, int kind) { this.kind = kind; this.source = source; }

        @Override
        public int compare(Object a, Object b) {
            switch (kind) {
            case 0: {
                java.util.Map<String,Long>   usage = (java.util.Map<String,Long>)source;
                AppEntry   aa   = (AppEntry)  a;
                AppEntry   ab   = (AppEntry)  b;
                // Comparing b before a sorts in descending order, and a missing key counts as 0; a
                // at 5 000 and b at 9 000 gives a positive result, so b comes first.
                return Long.compare(usage.getOrDefault(ab.key, 0L), usage.getOrDefault(aa.key, 0L));
            }
            default:
                AppState table = (AppState)source;
                AppEntry   aa    = (AppEntry)    a;
                AppEntry   ab    = (AppEntry)    b;
                int aidx = table.findSlot(SmartAppOrder.appKey(aa));
                int[] values = (int[]) table.values;
                String[] keys = (String[]) table.keys;
                // Apps without a rank sort last.
                int ar   = keys[aidx] == null ? Integer.MAX_VALUE : values[aidx];
                int bidx = table.findSlot(SmartAppOrder.appKey(ab));
                int br   = keys[bidx] == null ? Integer.MAX_VALUE : values[bidx];
                // Ascending, so lower ranks come first; two unranked apps compare as equal.
                return Integer.compare(ar, br);
            }
        }
}

/*
 * Predicate whose test depends on kind: kind 0 checks whether an AppEntry's key is in
 * MainActivity's hidden-package set; any other kind asks a WellbeingManager whether a package-name
 * String is blocked.
 */
package app.launcher;

import com.torvitix.minimal.MainActivity;

import java.util.function.Predicate;

public final class AppFilterPredicate implements Predicate {
    public final int kind; // 0 = app hidden on home, other = package blocked
    public final Object target;
    public AppFilterPredicate(Object target, int kind) { this.kind = kind; this.target = target; }

        @Override public boolean test(Object o) {
            switch (kind) {
            case 0: {
                MainActivity a = (MainActivity) target;
                AppEntry ai = (AppEntry) o;
                // The entry's key, not its package name, is looked up.
                return a.homeModel.getHiddenPackages().contains(ai.key);
            }
            default:
                return ((WellbeingManager)target).isBudgeted((String)o);
            }
        }
}

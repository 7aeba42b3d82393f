/*
 * Scales a Float weight by 0.9 when the name starts with prefix and otherwise returns it
 * unchanged, so a base of 1.0 gives 0.9.
 */
package app.launcher;

import java.util.function.BiFunction;

public final class PrefixDimmer implements BiFunction {
    public final String prefix;

    public PrefixDimmer(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final Object apply(Object t, Object u) {
        String name = (String) t;
        Float base = (Float) u;
        return name.startsWith(prefix) ? base * 0.9f : base;
    }
}

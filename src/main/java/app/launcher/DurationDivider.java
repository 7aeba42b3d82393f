/*
 * BiFunction that ignores its first argument and returns the Long second argument divided by a
 * fixed divisor, truncating, so 7500 / 1000 gives 7.
 */
package app.launcher;

import java.util.function.BiFunction;

public final class DurationDivider implements BiFunction {
    public final long divisor;

    public DurationDivider(long divisor) {
        this.divisor = divisor;
    }

    @Override
    public final Object apply(Object identity, Object total) {
        return (Long) total / divisor;
    }
}

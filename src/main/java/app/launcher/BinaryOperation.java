/*
 * Gives one BiFunction class several behaviors chosen by the kind code: kinds 0 and 1 build a
 * badged icon for a context and an app at sizes 34 and 76, while kinds 2, 3 and any other code add
 * two boxed Long, Integer or Float values.
 */
package app.launcher;

import android.content.Context;

import java.util.function.BiFunction;

/** Lambda targets for iconLoader / badgeLoader and boxed sum accumulators. */
public final class BinaryOperation implements BiFunction {

    public final int kind;

    public BinaryOperation(int kind) {
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object apply(Object x, Object y) {
        // Arguments are cast without checks, so wrong types throw ClassCastException.
        switch (kind) {
            case 0:  return IconCache2.createBadgedIcon((Context) x, (AppEntry) y, 34);
            case 1:  return IconCache2.createBadgedIcon((Context) x, (AppEntry) y, 76);
            case 2:  return Long.sum(((Long) x).longValue(), ((Long) y).longValue());
            case 3:  return Integer.sum(((Integer) x).intValue(), ((Integer) y).intValue());
            // Every code above 3 lands here and so expects Float arguments.
            default: return Float.sum(((Float) x).floatValue(), ((Float) y).floatValue());
        }
    }
}

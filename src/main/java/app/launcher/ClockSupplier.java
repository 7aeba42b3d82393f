/*
 * Supplies wall-clock time in milliseconds as a LongSupplier.
 */
package app.launcher;

import java.util.function.LongSupplier;

public final class ClockSupplier implements LongSupplier {
    @Override
    public final long getAsLong() {
        return System.currentTimeMillis();
    }
}

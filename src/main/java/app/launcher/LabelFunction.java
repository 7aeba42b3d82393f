/*
 * Function adapter that maps a String through MainActivity.normalizeSearchText; a non-String input
 * throws ClassCastException.
 */
package app.launcher;

import com.torvitix.minimal.MainActivity;

import java.util.function.Function;

public final class LabelFunction implements Function {

    @Override
    public final Object apply(Object input) {
        String name = (String) input;
        return MainActivity.normalizeSearchText(name);
    }
}

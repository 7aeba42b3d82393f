/*
 * Serves as a neighbour filter on packed grid indices: a cell passes when any of its decoded
 * coordinates equals the single value coord.
 */
package app.launcher;

import java.util.function.IntPredicate;

/**
 * Tests whether a packed cell index shares a coordinate with {@code coord}.
 * {@code mode} 0 reads the index as row * 80 + column; any other mode as a
 * plane * 6400 + row * 80 + column.
 */
public final class GridFilter implements IntPredicate {
    public final int mode;
    public final int coord;

    public GridFilter(int coord, int mode) {
        this.mode = mode;
        this.coord = coord;
    }

    @Override public boolean test(int neighbor) {
        switch (mode) {
            case 0:
                int gridRow = neighbor / 80;
                int target = this.coord;
                // Example with coord 3: index 245 decodes to row 3, column 5 and passes; index 405
                // is row 5, column 5 and fails.
                return gridRow == target || neighbor % 80 == target;
            default:
                // Example: 6485 decodes to plane 1, row 81 % 80 = 1 and column 5, so coord 1
                // passes.
                return (neighbor / 6400) == this.coord
                        || (neighbor / 80) % 80 == this.coord
                        || neighbor % 80 == this.coord;
        }
    }
}

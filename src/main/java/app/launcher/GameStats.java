/*
 * Holds the learned move values and running totals that GameSolver updates, so they survive each
 * reset of its board.
 */
package app.launcher;

/** Episode bookkeeping that persists across episodes — totals updated by GameSolver. */
public final class GameStats {
    /** Learned values: 8192 state masks times 3 moves. */
    public final float[] weights = new float[24576];

    public int moveCount;

    public int winCount;

    public long iterations;

    public int peakMoves;

    public int shallowMoves;
}

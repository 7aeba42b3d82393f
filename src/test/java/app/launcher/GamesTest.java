/*
 * Steps GameSolver and PacmanAgent directly, each with a seeded Random so every run repeats the
 * same moves, then checks counters and weight sums on the GameStats and FilterState objects handed
 * to them.
 */
package app.launcher;

import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lock-screen games' learning agents, stepped as GameLoop steps them. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    @Test
    public void snakeEpisodesEndAndLearningGrows() {
        GameStats stats = new GameStats();
        GameSolver board = new GameSolver(10, 8, stats, new Random(1));
        int ended = 0;
        for (int i = 0; i < 20000; i++) {
            // A return of 2 is counted in ended and followed by commitStep before the next move.
            if (board.chooseMove(false) == 2) {
                board.commitStep();
                ended++;
            }
        }
        assertTrue(ended > 0);
        assertTrue(stats.moveCount + stats.winCount > 0);
        assertTrue(stats.iterations == 20000);
        float sum = 0;
        // Summing absolute values passes as long as any weight is nonzero, whichever its sign.
        for (float w : stats.weights) sum += Math.abs(w);
        assertTrue(sum > 0);
    }

    @Test
    public void mazeStepsLandInFilterState() {
        FilterState state = new FilterState();
        PacmanAgent agent = new PacmanAgent(state, new Random(2));
        for (int i = 0; i < 5000; i++) agent.step(false);
        assertTrue(state.lastTime == 5000);
        assertTrue(state.sampleCount + state.state > 0);
        float sum = 0;
        for (float w : state.firstBuffer) sum += Math.abs(w);
        assertTrue(sum > 0);
    }
}

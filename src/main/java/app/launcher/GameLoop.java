/*
 * Runs one frame of the view's game and then posts itself back onto the view. It stops when the
 * view is not running, mode is 0, or the screen is off. Mode 2 steps GameSolver boards sized from
 * the view, and other modes step PacmanAgent simulations built from the maze state. Both paths
 * lazily create a second, hidden instance that is advanced in bulk. All state lives in the view's
 * fields.
 */
package app.launcher;

import android.os.PowerManager;
import android.os.SystemClock;

import com.torvitix.minimal.GameView;

import java.util.Random;

public final class GameLoop implements Runnable {
        public final GameView view;

        public GameLoop(GameView gameView) {
            this.view = gameView;
        }

        @Override
        public void run() {
            GameView gameView = this.view;
            if (!gameView.running) {
                return;
            }
            if (gameView.mode == 0) {
                return;
            }
            PowerManager powerManager = gameView.getContext().getSystemService(PowerManager.class);
            // A missing PowerManager counts as interactive, so the loop keeps going; tapPending
            // becomes true only when the screen is found off.
            boolean isInteractive = powerManager == null || powerManager.isInteractive();
            gameView.tapPending = !isInteractive;
            // The loop stops rescheduling itself while the screen is off
            if (isInteractive) {
                Random random = gameView.random;
                long uptimeMillis = SystemClock.uptimeMillis();
                int endScore = -1;
                // Play switches off after more than 10000 ms without a touch, e.g. lastTouchTime
                // 5000 with uptime 15001.
                if (gameView.playing && uptimeMillis - gameView.lastTouchTime > 10000) {
                    gameView.setPlaying(false);
                }
                // Stepping is skipped while lastStepTime lies ahead, which holds an end message
                // for 1500 ms, but the reschedule below still runs.
                frame:
                if (uptimeMillis >= gameView.lastStepTime) {
                    gameView.overlayMessage = null;
                    if (gameView.mode == 2) {
                        if (gameView.snakeBoard == null && gameView.snakeState != null && gameView.getWidth() != 0) {
                            // Cells are 18 dp and the grid fills the view minus the HUD, with at
                            // least 8 cells per side, e.g. width 1080 at density 3 gives 54 px
                            // cells and 20 columns.
                            float cellSize = gameView.density * 18.0f;
                            gameView.snakeBoard = new GameSolver(Math.max(8, (int) (gameView.getWidth() / cellSize)), Math.max(8, (int) ((gameView.getHeight() - gameView.hudHeight()) / cellSize)), gameView.snakeState, random);
                        }
                        GameSolver gameSolver = gameView.snakeBoard;
                        if (gameSolver == null) {
                            break frame;
                        }
                        // A result of 2 makes lastDepth the score that the game-over check below
                        // uses.
                        if (gameSolver.chooseMove(gameView.playing) == 2) {
                            endScore = gameView.snakeBoard.lastDepth;
                        }
                        if (gameView.practiceSnakeBoard == null) {
                            GameSolver practiceBoard = new GameSolver(gameView.snakeBoard.width, gameView.snakeBoard.height, gameView.snakeState, random);
                            practiceBoard.isFinal = true;
                            gameView.practiceSnakeBoard = practiceBoard;
                        }
                        // Advance the background board unless power saving is on
                        int move = 0;
                        // This runs twenty moves per frame, and none in power-save mode.
                        while (move < (gameView.powerSaveMode ? 0 : 20)) {
                            gameView.practiceSnakeBoard.chooseMove(false);
                            move++;
                        }
                    } else {
                        if (gameView.mazeSim == null && gameView.mazeState != null) {
                            gameView.mazeSim = new PacmanAgent(gameView.mazeState, random);
                        }
                        PacmanAgent pacmanAgent = gameView.mazeSim;
                        if (pacmanAgent == null) {
                            break frame;
                        }
                        int step = pacmanAgent.step(gameView.playing);
                        if (gameView.practiceMazeSim == null) {
                            PacmanAgent practiceSim = new PacmanAgent(gameView.mazeState, random);
                            practiceSim.stopped = true;
                            practiceSim.streak = 1;
                            gameView.practiceMazeSim = practiceSim;
                        }
                        int move = 0;
                        while (move < (gameView.powerSaveMode ? 0 : 20)) {
                            gameView.practiceMazeSim.step(false);
                            move++;
                        }
                        // Result 2 while playing shows the cleared score and pauses, and any other
                        // nonzero result hands prevScore to the game-over check.
                        if (step == 2 && gameView.playing) {
                            gameView.overlayMessage = "Cleared \u00b7 " + gameView.mazeSim.prevScore;
                            gameView.lastStepTime = uptimeMillis + 1500;
                            gameView.setPlaying(false);
                        } else if (step != 0) {
                            endScore = gameView.mazeSim.prevScore;
                        }
                    }
                    // endScore stays -1 unless a step reported an ending, so this fires only then, and
                    // only while playing.
                    if (endScore >= 0 && gameView.playing) {
                        gameView.overlayMessage = "Game over \u00b7 " + endScore;
                        gameView.lastStepTime = uptimeMillis + 1500;
                        gameView.setPlaying(false);
                    }
                    gameView.animStartTime = uptimeMillis;
                    // An invalidate is requested only when the view is not already dirty.
                    if (!gameView.isDirty()) {
                        gameView.invalidate();
                    }
                }
                // Mode 2 ticks every 110 ms, and other modes use the view's own frame delay.
                gameView.postDelayed(this, gameView.mode == 2 ? 110L : gameView.frameDelayMillis());
            }
        }
    }

/*
 * Draws one of two grid games in a custom view and turns swipes and taps into input for it. Mode 2
 * draws a board with a target ring and a path of cells, mode 1 draws a maze with walls, trail
 * points, food, an animated player arc and two ghosts, and mode 0 draws nothing and ignores
 * touches. Each mode keeps a persistent state object that is read from a file on a single-thread
 * executor and written back by saveState at most once per hour. A static generation counter lets
 * every view drop that cached state. setKind, setPlaying and setRunning change what is shown and
 * repost the redraw tasks, and onDraw keeps animating the maze by reposting a 33 ms frame tick.
 */
package com.torvitix.minimal;

import app.launcher.BackgroundTask3;
import app.launcher.FilterState;
import app.launcher.GameLoop;
import app.launcher.GameSolver;
import app.launcher.GameStats;
import app.launcher.GameViewLoadTask;
import app.launcher.MenuSource;
import app.launcher.PacmanAgent;
import app.launcher.SettingsMenu;
import app.launcher.ViewTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;

public class GameView extends View {
    public final Random random = new Random();

    /**
     * Persistent state for mode 2, written to lock_snake.bin by saveState and read by onDraw for
     * the footer numbers.
     */
    public GameStats snakeState;

    /**
     * Board drawn in mode 2; it is cleared on kind change, size change and stale generation, and
     * onDraw skips the board while it is null.
     */
    public GameSolver snakeBoard;

    /**
     * Simulation drawn in mode 1; frameDelayMillis also reads its streak, and swipes set its
     * pendingDir.
     */
    public PacmanAgent mazeSim;

    /**
     * Persistent state for mode 1, written to lock_maze.bin by saveState.
     */
    public FilterState mazeState;

    public GameSolver practiceSnakeBoard;

    public PacmanAgent practiceMazeSim;

    /**
     * 0 hides the game and passes touches on, 1 is the maze, 2 is the board; setKind changes it so
     * the outgoing state is saved first.
     */
    public int mode = 0;

    public MenuSource listener;

    /**
     * Generation this view last synced with; invalidateStaleCache and saveState compare it with
     * the static counter.
     */
    public int seenGeneration = generation.get();

    /**
     * Switches the footer between the player's line and the AI's line, and decides whether a tap
     * or swipe starts play.
     */
    public boolean playing;

    public long lastStepTime;

    /**
     * Colors are fixed per view; the constructor adds stroke and text settings to strokePaint,
     * textPaint and titlePaint.
     */
    public final Paint cellPaint = createPaint(0xFF262626);

    public final Paint foodPaint = createPaint(0xFFD8D8D8);

    /**
     * onDraw sets its stroke width and round cap whenever the trail cache is rebuilt, so
     * drawPoints renders round dots sized to the cell.
     */
    public final Paint trailPaint = createPaint(0xFF8A8A8A);

    public final Paint headPaint = createPaint(0xFFE6C04A);

    /**
     * Indexed by ghost number 0 or 1 for ghosts that are not frightened.
     */
    public final Paint[] ghostBodyPaints = new Paint[]{
            createPaint(0xFFD9675F),
            createPaint(0xFF5FB8D9),
    };

    /**
     * Fills frightened ghosts that are not flashing.
     */
    public final Paint aiPaint = createPaint(0xFF3F51B5);

    /**
     * Fills flashing ghosts and draws the eyes of normal ones.
     */
    public final Paint ghostPaint = createPaint(0xFFF2F2F2);

    /**
     * Only the first cell of the mode 2 path uses this paint; aiDimPaint fills the rest.
     */
    public final Paint youPaint = createPaint(0xFFEDEDED);

    public final Paint aiDimPaint = createPaint(0xFF9E9E9E);

    public final Paint ringPaint = createPaint(0xFFD9675F);

    public final Paint strokePaint = createPaint(0xFF262626);

    public final Paint textPaint = createPaint(0xFF8A8A8A);

    public final Paint titlePaint = createPaint(0xFFEDEDED);

    /**
     * Scratch rectangle shared by setCellRect and every draw step, so no rectangle is allocated
     * per frame; its value holds only until the next set.
     */
    public final RectF cellRect = new RectF();

    /**
     * Posted by scheduleRedraw, which removes any pending copy first.
     */
    public final GameLoop updateTaskHolder = new GameLoop(this);

    /**
     * Reposted by onDraw every 33 ms while the maze is animating.
     */
    public final ViewTask frameTickerHolder = new ViewTask(this, 0);

    /**
     * Origin of the current swipe; it moves to the latest point after each recognized swipe so one
     * long drag can turn several times.
     */
    public float touchDownX;

    public float touchDownY;

    public boolean touchMoved;

    public final float density;

    /**
     * Trail points as x,y pairs for drawPoints; it only grows, and pointCount is the number of
     * floats in use, twice the number of points.
     */
    public float[] pointsBuffer = new float[0];

    public int pointCount;

    /**
     * Cache keys for the trail and food lists: the lists are rebuilt when the simulation object,
     * its freeCount or the cell size differs. A null lastMazeSim forces a rebuild on the first maze
     * frame.
     */
    public PacmanAgent lastMazeSim;

    public int lastFreeCount = -1;

    public float lastMazeScale;

    /**
     * Walls prerendered at the board origin; boardScale is the cell size they were drawn at, and
     * the bitmap is dropped on detach.
     */
    public Bitmap boardBitmap;

    public float boardScale;

    /**
     * While true, onDraw stops reposting the frame tick.
     */
    public boolean tapPending;

    /**
     * Start of the current step's animation; onDraw measures the interpolation fraction from it.
     */
    public long animStartTime;

    /**
     * Footer cache keys; the HUD strings are rebuilt only when one of these differs from the
     * current values.
     */
    public int lastKind = 0;

    public boolean lastPlaying;

    public int lastGameIndex;

    public int lastScore;

    public int lastYourBest;

    public int lastPractised;

    public int lastAiBest;

    public int lastLevel;

    /**
     * When non-null, it is drawn large in the middle of the board area and stops the frame tick.
     */
    public String overlayMessage;

    public int lastGhostsWon;

    private static final long saveCooldown = 1 * 60 * 60 * 1000; // 1 hour

    /**
     * Static so the cooldown is shared by all views in the process; 0 means nothing saved yet and
     * lets the first save through at once.
     */
    public static long lastSaveSnakeTime;
    public static long lastSaveMazeTime;

    /**
     * The last state objects written, with savedSnakeIterations holding that state's iterations and
     * savedMazeLastTime its lastTime; saveState skips a game when both object and value are unchanged.
     */
    public static GameStats savedSnake;
    public static FilterState savedMaze;
    public static long savedSnakeIterations;
    public static long savedMazeLastTime;

    /**
     * One thread, so loads and writes run one at a time in submission order.
     */
    public static final java.util.concurrent.ExecutorService ioExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    // Bumping this makes every view drop its cached game state the next time it runs.
    public static final AtomicInteger generation = new AtomicInteger();

    public static Paint createPaint(int color) {
        Paint painting = new Paint(Paint.ANTI_ALIAS_FLAG);
        painting.setColor(color);
        return painting;
    }

    /**
     * density is read once; text sizes use scaledDensity, so the 12 sp footer and 22 sp overlay
     * follow the user's font scale.
     */
    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        textPaint.setTextSize(12f * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(22f * getResources().getDisplayMetrics().scaledDensity);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTypeface(android.graphics.Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    /**
     * Maps a cell to screen pixels, shrunk by inset on each side; fractional cells are allowed for
     * interpolated positions. Example: cell (2,1), origin (10,20), cellSize 30, inset 3 gives left
     * 73, top 53, right 97, bottom 77.
     */
    public final void setCellRect(float cellX, float cellY, float scaleX, float scaleY, float cellSize, float inset) {
        cellRect.set(scaleX + cellX * cellSize + inset,
                scaleY + cellY * cellSize + inset,
                scaleX + (cellX + 1) * cellSize - inset,
                scaleY + (cellY + 1) * cellSize - inset);
    }

    /**
     * Scales textPaint down just for this draw when the text is wider than the view less 16 dp,
     * then restores the size. Example: maxWidth 300, width 400, size 30 draws at 22.5. Views 16 dp
     * wide or less draw the text unscaled.
     */
    public final void drawFittedText(Canvas canvas, String text, float x, float y) {
        float maxWidth = getWidth() - 16f * density;
        Paint painting = textPaint;
        float textWidth = painting.measureText(text);
        if (textWidth <= maxWidth || maxWidth <= 0f) {
            canvas.drawText(text, x, y, painting);
            return;
        }
        float originalSize = painting.getTextSize();
        painting.setTextSize(originalSize * maxWidth / textWidth);
        canvas.drawText(text, x, y, painting);
        painting.setTextSize(originalSize);
    }

    /**
     * When the static counter has moved, clears all six game fields and starts a reload for the
     * current mode; setRunning(true) calls it.
     */
    public final void invalidateStaleCache() {
        if (seenGeneration != generation.get()) {
            seenGeneration = generation.get();
            snakeState = null;
            mazeState = null;
            snakeBoard = null;
            mazeSim = null;
            practiceSnakeBoard = null;
            practiceMazeSim = null;
            if (mode != 0) loadSavedState(mode);
        }
    }

    /**
     * Mode 2 reads lock_snake.bin and any other mode reads lock_maze.bin. The task gets the
     * generation and a new loadCount tag taken at submit time, so each later load carries a larger
     * tag.
     */
    public final void loadSavedState(int targetMode) {
        java.io.File file = targetMode == 2
                ? new java.io.File(getContext().getFilesDir(), "lock_snake.bin")
                : new java.io.File(getContext().getFilesDir(), "lock_maze.bin");
        int tag = ++loadCount;
        int gen = generation.get();
        // Read the saved state for this kind on the background executor.
        ioExecutor.execute(new GameViewLoadTask(this, file, gen, tag, targetMode));
    }

    /**
     * Base delay is 140 ms, shortened by 5% per streak step above 1 and capped at 35%. Example:
     * streak 3 gives 140/1.1, rounded to 127; streak 8 or more gives 104. A streak of 0 gives a
     * negative boost and 147.
     */
    public final long frameDelayMillis() {
        if (mazeSim == null) return 140L;
        float boost = Math.min(0.35f, 0.05f * (mazeSim.streak - 1));
        return Math.round(140f / (1f + boost));
    }

    /**
     * Returns when the generation has moved, so state cached before the bump is never written.
     */
    public final void saveState() {
        if (seenGeneration != generation.get()) {
            return;
        }
        // elapsedRealtime keeps counting through sleep, so the one-hour cooldown measures wall
        // time since boot.
        long now = SystemClock.elapsedRealtime();

        // Each game is written at most once per cooldown; the bytes are built
        // here and only the write runs on ioExecutor.
        if (snakeState != null && (snakeState != savedSnake || snakeState.iterations != savedSnakeIterations)
                && (now - lastSaveSnakeTime >= saveCooldown || lastSaveSnakeTime == 0)) {
            lastSaveSnakeTime = now;
            savedSnake = snakeState;
            savedSnakeIterations = snakeState.iterations;
            java.io.File file = new java.io.File(getContext().getFilesDir(), "lock_snake.bin");
            // Serializing here copies the fields into bytes at once, so later changes to the state
            // do not alter what is written.
            byte[] bytes = serializeSnakeState(snakeState);
            ioExecutor.execute(new BackgroundTask3(file, bytes, 0));
        }
        if (mazeState != null && (mazeState != savedMaze || mazeState.lastTime != savedMazeLastTime)
                && (now - lastSaveMazeTime >= saveCooldown || lastSaveMazeTime == 0)) {
            lastSaveMazeTime = now;
            savedMaze = mazeState;
            savedMazeLastTime = mazeState.lastTime;
            java.io.File file = new java.io.File(getContext().getFilesDir(), "lock_maze.bin");
            byte[] bytes = serializeMazeState(mazeState);
            ioExecutor.execute(new BackgroundTask3(file, bytes, 0));
        }
    }

    /**
     * Writes a leading int 4, moveCount, peakMoves, shallowMoves, the long iterations and winCount
     * uncompressed, then the weights as big-endian floats, the default ByteBuffer order, through a
     * Deflater stream. Closing the deflating stream finishes the compressed data before raw is
     * read. IOException is rethrown unchecked.
     */
    private static byte[] serializeSnakeState(GameStats stats) {
        java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream(4096);
        try (DataOutputStream out = new DataOutputStream(raw)) {
            out.writeInt(4);
            out.writeInt(stats.moveCount);
            out.writeInt(stats.peakMoves);
            out.writeInt(stats.shallowMoves);
            out.writeLong(stats.iterations);
            out.writeInt(stats.winCount);
            byte[] floats = new byte[stats.weights.length * Float.BYTES];
            ByteBuffer.wrap(floats).asFloatBuffer().put(stats.weights);
            try (DeflaterOutputStream deflating = new DeflaterOutputStream(out)) {
                deflating.write(floats);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return raw.toByteArray();
    }

    /**
     * Writes a leading int 6, the scalar fields, then the weights, biases and moments arrays
     * without length prefixes, so a reader must already know each array size. Nothing is
     * compressed.
     */
    private static byte[] serializeMazeState(FilterState state) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(raw)) {
            out.writeInt(6);
            out.writeInt(state.sampleCount);
            out.writeInt(state.windowStart);
            out.writeInt(state.minIndex);
            out.writeInt(state.maxIndex);
            out.writeLong(state.lastTime);
            out.writeInt(state.state);
            for (float value : state.firstBuffer) {
                out.writeFloat(value);
            }
            for (float value : state.secondBuffer) {
                out.writeFloat(value);
            }
            out.writeFloat(state.gain);
            out.writeBoolean(state.ready);
            for (float value : state.thirdBuffer) {
                out.writeFloat(value);
            }
            out.writeInt(state.lastIndex);
            out.writeInt(state.headIndex);
            out.writeInt(state.mode);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return raw.toByteArray();
    }

    /**
     * Removing first keeps at most one update queued; nothing is posted while stopped or in mode
     * 0.
     */
    public final void scheduleRedraw() {
        removeCallbacks(updateTaskHolder);
        if (running && mode != 0) post(updateTaskHolder);
    }

    public boolean powerSaveMode;

    public boolean running;

    public int loadCount;

    public void setListener(MenuSource observer) {
        listener = observer;
    }

    /**
     * Saves before switching so the outgoing game can be written, subject to the cooldown. Boards
     * and simulations are dropped, but the persistent states stay, so switching back loads from
     * file only when the target state is null.
     */
    public void setKind(int newMode) {
        if (mode == newMode) return;
        saveState();
        mode = newMode;
        setPlaying(false);
        snakeBoard = null;
        mazeSim = null;
        practiceSnakeBoard = null;
        practiceMazeSim = null;
        if (newMode != 0) {
            Object existing = null;
            if (newMode == 2) {
                existing = snakeState;
            } else if (newMode == 1) {
                existing = mazeState;
            }
            if (existing == null) loadSavedState(newMode);
        }
        scheduleRedraw();
        invalidate();
    }

    /**
     * Resets lastTouchTime on each change. The listener must be a SettingsMenu whose activity is a
     * LockActivity, or the casts throw.
     */
    public void setPlaying(boolean b) {
        if (playing == b) return;
        playing = b;
        lastTouchTime = SystemClock.uptimeMillis();
        if (listener != null) {
            LockActivity activity = (LockActivity) ((SettingsMenu) listener).activity;
            if (b) {
                // Cancel the gesture the activity is tracking once play starts.
                if (!activity.inStatusBarArea && activity.intercepting) {
                    activity.intercepting = false;
                    // A synthetic ACTION_CANCEL makes the activity's gesture detector drop the
                    // gesture it is tracking, unless it is in the status bar area.
                    MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    activity.gestureDetector.onTouchEvent(cancel);
                    cancel.recycle();
                }
            }
        }
        invalidate();
    }

    public long lastTouchTime;

    /**
     * Indexed by facing, matching the swipe codes 0 up, 1 right, 2 down, 3 left; Canvas angles run
     * clockwise from three o'clock, so 270 points up.
     */
    public static final float[] headingAngles = new float[]{
            270f, 0f, 90f, 180f,
    };

    /**
     * Ghost outline in local coordinates, shared by both ghosts and rebuilt only when the cell
     * size changes.
     */
    public final android.graphics.Path arrowPath = new android.graphics.Path();

    public float lastPathScale;

    public final java.util.ArrayList<Integer> foodCells = new java.util.ArrayList<>();

    @Override
    public final void onDraw(Canvas canvas) {
        // Picks the largest square cell that fits the board above the HUD, then centers the board
        // in that area.
        if (mode == 2 && snakeBoard != null) {
            float cellSize = Math.min(getWidth() / (float) snakeBoard.width,
                    (getHeight() - hudHeight()) / snakeBoard.height);
            float scaleX = (getWidth() - snakeBoard.width * cellSize) / 2f;
            float scaleY = (getHeight() - hudHeight() - snakeBoard.height * cellSize) / 2f;
            cellRect.set(scaleX, scaleY, scaleX + snakeBoard.width * cellSize,
                    scaleY + snakeBoard.height * cellSize);
            canvas.drawRoundRect(cellRect, 4 * density, 4 * density, strokePaint);

            float dotInset = cellSize * 0.22f;
            // Cells are row-major: with 10 columns, index 23 is column 3, row 2.
            int target = snakeBoard.targetCell;
            int columns = snakeBoard.width;
            setCellRect(target % columns, target / columns,
                    scaleX, scaleY, cellSize, cellSize * 0.25f);
            canvas.drawOval(cellRect, ringPaint);

            // The first path cell uses youPaint and every later one aiDimPaint.
            boolean headOfPath = true;
            for (int cell : (Iterable<Integer>) snakeBoard.path) {
                int pathColumns = snakeBoard.width;
                setCellRect(cell % pathColumns, cell / pathColumns,
                        scaleX, scaleY, cellSize, cellSize * 0.08f);
                canvas.drawRoundRect(cellRect, dotInset, dotInset, headOfPath ? youPaint : aiDimPaint);
                headOfPath = false;
            }
        }
        if (mode == 1 && mazeSim != null) {
            float cellSize = Math.min(getWidth() / (float) PacmanAgent.mapWidth,
                    (getHeight() - hudHeight()) / (float) PacmanAgent.mapHeight);
            float scaleX = (getWidth() - PacmanAgent.mapWidth * cellSize) / 2f;
            float scaleY = (getHeight() - hudHeight() - PacmanAgent.mapHeight * cellSize) / 2f;

            // The walls are drawn once into a bitmap and redrawn only when the scale changes.
            if (boardBitmap == null || boardScale != cellSize) {
                // Each side is at least 1 px because createBitmap rejects zero sizes.
                boardBitmap = Bitmap.createBitmap(
                        Math.max(1, Math.round(PacmanAgent.mapWidth * cellSize)),
                        Math.max(1, Math.round(PacmanAgent.mapHeight * cellSize)),
                        Bitmap.Config.ARGB_8888);
                boardScale = cellSize;
                Canvas off = new Canvas(boardBitmap);
                float wallInset = cellSize * 0.12f;
                float wallCorner = cellSize * 0.3f;
                for (int index = 0; index < PacmanAgent.mapWidth * PacmanAgent.mapHeight; index++) {
                    if (PacmanAgent.wallCells[index]) {
                        setCellRect(index % PacmanAgent.mapWidth, index / PacmanAgent.mapWidth,
                                0f, 0f, cellSize, wallInset);
                        off.drawRoundRect(cellRect, wallCorner, wallCorner, cellPaint);
                    }
                }
            }
            canvas.drawBitmap(boardBitmap, scaleX, scaleY, null);

            byte[] cells = mazeSim.cellType;
            int freeCount = mazeSim.freeCount;
            if (mazeSim != lastMazeSim || freeCount != lastFreeCount || cellSize != lastMazeScale) {
                lastMazeSim = mazeSim;
                lastFreeCount = freeCount;
                lastMazeScale = cellSize;
                // Worst case is one x,y pair per cell.
                if (pointsBuffer.length < cells.length * 2) pointsBuffer = new float[cells.length * 2];
                pointCount = 0;
                foodCells.clear();
                for (int index = 0; index < cells.length; index++) {
                    // Type 1 adds a trail point at the cell center, type 2 adds a food cell, and
                    // other values draw nothing.
                    switch (cells[index]) {
                        case 1: {
                            pointsBuffer[pointCount++] = (index % PacmanAgent.mapWidth + 0.5f) * cellSize;
                            pointsBuffer[pointCount++] = (index / PacmanAgent.mapWidth + 0.5f) * cellSize;
                            break;
                        }
                        case 2: {
                            foodCells.add(index);
                        }
                    }
                }
                trailPaint.setStrokeWidth(cellSize * 0.18f);
                trailPaint.setStrokeCap(Paint.Cap.ROUND);
            }
            canvas.save();
            // Cached coordinates are relative to the board, so the canvas is shifted to its origin
            // for these draws.
            canvas.translate(scaleX, scaleY);
            canvas.drawPoints(pointsBuffer, 0, pointCount, trailPaint);
            for (int cell : foodCells) {
                canvas.drawCircle((cell % PacmanAgent.mapWidth + 0.5f) * cellSize,
                        (cell / PacmanAgent.mapWidth + 0.5f) * cellSize, cellSize * 0.24f, foodPaint);
            }
            canvas.restore();

            // Fraction of the current step elapsed, clamped to 1. Example: a 140 ms delay with 70
            // ms elapsed gives 0.5.
            float fraction = Math.min(1f, (SystemClock.uptimeMillis() - animStartTime) / (float) frameDelayMillis());
            // Column and row are interpolated separately from prevPos to pacPos; column 4 to 5 at
            // fraction 0.5 draws at 4.5.
            float drawX = mazeSim.prevPos % PacmanAgent.mapWidth +
                    (mazeSim.pacPos % PacmanAgent.mapWidth - mazeSim.prevPos % PacmanAgent.mapWidth) * fraction;
            float drawY = mazeSim.prevPos / PacmanAgent.mapWidth +
                    (mazeSim.pacPos / PacmanAgent.mapWidth - mazeSim.prevPos / PacmanAgent.mapWidth) * fraction;
            // Mouth half-angle is 20° when still; when moving it is 4 + 40·sin(π·fraction),
            // peaking at 44° mid-step, then rounded to a multiple of 4. Fraction 0.25 gives 32.28,
            // rounded to 32.
            float sweep = mazeSim.prevPos == mazeSim.pacPos
                    ? 20f
                    : 4f + 40f * (float) Math.abs(Math.sin(fraction * Math.PI));
            sweep = Math.round(sweep / 4f) * 4;
            float headAngle = headingAngles[mazeSim.facing];
            float padding = cellSize * 0.1f;
            setCellRect(drawX, drawY, scaleX, scaleY, cellSize, padding);
            // Starting at heading plus sweep and spanning 360 minus twice the sweep centers the
            // mouth on the heading.
            canvas.drawArc(cellRect, headAngle + sweep, 360f - 2f * sweep, true, headPaint);

            for (int ghost = 0; ghost < 2; ghost++) {
                // Ghosts with a running respawn timer are not drawn.
                if (mazeSim.respawnTimer[ghost] > 0) continue;
                float ghostX = mazeSim.prevGhostPos[ghost] % PacmanAgent.mapWidth +
                        (mazeSim.ghostPos[ghost] % PacmanAgent.mapWidth - mazeSim.prevGhostPos[ghost] % PacmanAgent.mapWidth) * fraction;
                float ghostY = mazeSim.prevGhostPos[ghost] / PacmanAgent.mapWidth +
                        (mazeSim.ghostPos[ghost] / PacmanAgent.mapWidth - mazeSim.prevGhostPos[ghost] / PacmanAgent.mapWidth) * fraction;

                boolean frightened = mazeSim.scaredTimer[ghost] > 0;
                // Below 10 ticks of fright the body alternates with the timer's parity: flashing
                // uses ghostPaint, other frightened ticks aiPaint, otherwise the ghost's own
                // color.
                boolean flashing = frightened && mazeSim.scaredTimer[ghost] < 10 && mazeSim.scaredTimer[ghost] % 2 == 0;
                float originX = scaleX + ghostX * cellSize;
                float originY = scaleY + ghostY * cellSize;
                Paint body = flashing ? ghostPaint : frightened ? aiPaint : ghostBodyPaints[ghost];

                // The full width of the ghost shape: the cell less padding on both sides.
                float bodyRadius = cellSize - 2 * padding;
                if (lastPathScale != cellSize) {
                    lastPathScale = cellSize;
                    arrowPath.reset();
                    // Outline runs up the left side, over a top semicircle, down the right side,
                    // then back left along three zigzag teeth whose tips are 15% above the bottom.
                    arrowPath.moveTo(0, bodyRadius);
                    arrowPath.lineTo(0, bodyRadius / 2f);
                    arrowPath.arcTo(0, 0, bodyRadius, bodyRadius, 180f, 180f, false);
                    arrowPath.lineTo(bodyRadius, bodyRadius);
                    float waveWidth = bodyRadius / 3f;
                    for (int wave = 0; wave < 3; wave++) {
                        arrowPath.lineTo(bodyRadius - wave * waveWidth - waveWidth / 2f, bodyRadius - bodyRadius * 0.15f);
                        arrowPath.lineTo(bodyRadius - (wave + 1) * waveWidth, bodyRadius);
                    }
                    arrowPath.close();
                }
                canvas.save();
                canvas.translate(originX + padding, originY + padding);
                canvas.drawPath(arrowPath, body);
                // Eyes are drawn only when the ghost is not frightened.
                if (!frightened) {
                    canvas.drawCircle(bodyRadius * 0.32f, bodyRadius * 0.42f, bodyRadius * 0.12f, ghostPaint);
                    canvas.drawCircle(bodyRadius * 0.68f, bodyRadius * 0.42f, bodyRadius * 0.12f, ghostPaint);
                }
                canvas.restore();
            }
            // The maze keeps animating at about 30 frames per second only while running with no
            // tap pending and no overlay.
            removeCallbacks(frameTickerHolder);
            if (running && !tapPending && overlayMessage == null) postDelayed(frameTickerHolder, 33);
        }

        if (mode != 0) {
            float centerX = getWidth() / 2f;
            float lineHeight = textPaint.getTextSize() * 1.4f;
            // The subtitle sits 0.6 line above the bottom edge and the title one line above it.
            float baseline = getHeight() - 0.6f * lineHeight;
            int gameIndex;
            int score;
            int best, goodLast, traces;
            int level, corrupted;
            if (mode == 2) {
                // Returns without a footer until the saved state has loaded.
                if (snakeState == null) return;
                gameIndex = snakeState.moveCount;
                score = snakeBoard == null ? 0 : snakeBoard.currentTurn;
                best = snakeState.peakMoves;
                goodLast = snakeState.winCount;
                traces = snakeState.shallowMoves;
                level = 0;
                corrupted = 0;
            } else {
                if (mazeState == null) return;
                gameIndex = mazeState.sampleCount;
                score = mazeSim == null ? 0 : mazeSim.score;
                level = mazeSim == null ? 1 : mazeSim.streak;
                best = mazeState.windowStart;
                traces = mazeState.minIndex;
                goodLast = mazeState.headIndex;
                corrupted = mazeState.lastIndex;
            }
            // Rebuild the HUD strings only when something shown in them changed.
            if (titleText == null || (mode != lastKind || playing != lastPlaying || gameIndex != lastGameIndex ||
                    score != lastScore || level != lastLevel || best != lastAiBest || traces != lastYourBest || goodLast != lastPractised || corrupted != lastGhostsWon)) {
                // Example: mode 2, not playing, gameIndex 4, score 7 gives "AI learning · game 5 ·
                // 7".
                if (mode == 2) {
                    titleText = playing ? "You · " + score :
                            "AI learning · game " + (gameIndex + 1) + " · " + score;
                    subtitleText = playing ? "swipe to steer · your best " + traces :
                            "AI best " + best + " · practised " + goodLast + " · tap to play";
                } else {
                    titleText = (playing ? "You" : "AI · game " + (gameIndex + 1)) + " · level " + level + " · " + score;
                    subtitleText = playing ? "swipe to steer · your best " + traces :
                            "AI best " + best + (corrupted > 0 ? " · ghosts won " + goodLast + " of " + corrupted : "") + " · tap to play";
                }
                lastKind = mode; lastPlaying = playing; lastGameIndex = gameIndex; lastGhostsWon = corrupted;
                lastScore = score; lastLevel = level; lastAiBest = best; lastYourBest = traces; lastPractised = goodLast;
            }
            String headline = titleText;
            String tagline = subtitleText;
            drawFittedText(canvas, headline, centerX, baseline - lineHeight);
            drawFittedText(canvas, tagline, centerX, baseline);
            if (overlayMessage != null) {
                canvas.drawText(overlayMessage, centerX, (getHeight() - hudHeight()) / 2f, titlePaint);
            }
        }
    }

    /**
     * Starting drops stale state and reads power-save mode; stopping still calls scheduleRedraw,
     * which removes the pending update and posts nothing.
     */
    public void setRunning(boolean b) {
        running = b;
        if (b) {
            invalidateStaleCache();
            PowerManager powerManager = getContext().getSystemService(PowerManager.class);
            powerSaveMode = powerManager != null && powerManager.isPowerSaveMode();
        }
        scheduleRedraw();
    }

    /**
     * Two lines at 1.4 times the text size plus 14 dp. Example: 36 px text at density 3 gives
     * 100.8 + 42 = 142.8 px.
     */
    public final float hudHeight() {
        float lineHeight = textPaint.getTextSize() * 1.4f;
        return lineHeight * 2 + 14 * density;
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        snakeBoard = null;
        practiceSnakeBoard = null;
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        boardBitmap = null;
    }

    /**
     * Cached footer strings; a null title forces the first build.
     */
    public String titleText;

    public String subtitleText;

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (mode == 0) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                touchDownX = x;
                touchDownY = y;
                touchMoved = false;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float deltaX = x - touchDownX;
                float deltaY = y - touchDownY;
                // Moves under 20 dp on both axes are ignored.
                float slop = 20f * density;
                if (Math.max(Math.abs(deltaX), Math.abs(deltaY)) < slop) return true;
                int heading = 0;
                // The larger axis wins and ties count as vertical. Example: dx 30, dy -50 is
                // vertical with dy not positive, so the heading is 0, up.
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    heading = deltaX > 0 ? 1 : 3;
                } else if (deltaY > 0) {
                    heading = 2;
                }
                // While not playing, an upward swipe does not start play; it only marks the
                // gesture as moved so lifting is not a tap.
                if (!playing && heading == 0) {
                    touchMoved = true;
                    return true;
                }
                if (!playing) setPlaying(true);
                lastTouchTime = SystemClock.uptimeMillis();
                // The heading goes to whichever of the board or the simulation exists.
                if (snakeBoard != null) snakeBoard.lastRotation = heading;
                if (mazeSim != null) mazeSim.pendingDir = heading;
                // Resetting the origin means a continued drag must travel the slop again before it
                // turns again.
                touchDownX = x;
                touchDownY = y;
                touchMoved = true;
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // A lift with no recognized swipe while not playing counts as a tap: it starts
                // play and reports a click for accessibility.
                if (!touchMoved && !playing) {
                    setPlaying(true);
                    super.performClick();
                }
                return true;
            }
            default: {
                return true;
            }
        }
    }
}

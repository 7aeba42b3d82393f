/*
 * Loads saved game state in two hops using one Runnable type. A worker runs the reading mode,
 * which reads the whole AtomicFile into a byte array. It then posts a copy of itself, in the
 * applying mode, to the view's thread. The applying mode drops results whose generation no longer
 * matches GameView.generation. Otherwise it parses the bytes into GameStats (level 2) or
 * FilterState (level 1) only if the view has none yet, stores them on the view and in GameView's
 * static fields, and redraws.
 */
package app.launcher;

import android.util.AtomicFile;

import com.torvitix.minimal.GameView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.zip.InflaterInputStream;

/** Read saved game state off the main thread, then post back to populate cache. */
public final class GameViewLoadTask implements Runnable {
    /**
     * 0 reads the File in payload; any other value parses the byte[] payload; only the
     * constructors set it.
     */
    public final int mode;

    public final GameView view;
    public final int generation, slot, level;
    /**
     * A File in reading mode and a byte[] (possibly null) in applying mode; the casts in run rely
     * on mode matching the payload's type.
     */
    public final Serializable payload;

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                final File file = (File) payload;
                byte[] currBytes = null;
                try {

                    final AtomicFile atomicFile = new AtomicFile(file);
                    // Reads to end of stream in 8 KB chunks; an IOException leaves currBytes null,
                    // so the applying step installs defaults instead of skipping the level.
                    try (FileInputStream inStream = atomicFile.openRead()) {
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] tmp = new byte[8192];
                        int len;
                        while ((len = inStream.read(tmp)) > 0)
                            baos.write(tmp, 0, len);
                        currBytes = baos.toByteArray();
                    }
                } catch (final IOException ignored) {
                }
                // Parsing and every write to view fields happen on the view's thread, and the
                // posted task carries the same generation, slot and level.
                view.post(new GameViewLoadTask(view, generation, slot, level, currBytes));
            }
            default -> {
                final byte[] bytes = (byte[]) payload;

                /// the generation changed since this task was queued, so its result is stale
                if (generation != GameView.generation.get()) {
                    view.invalidateStaleCache();
                    return;
                }
                // When this level already has state and this task is not the view's current load,
                // return before the redraw at the end; the fills below would skip non-null state
                // anyway.
                if (slot != view.loadCount && (level == 2 ? view.snakeState != null : level == 1 && view.mazeState != null))
                    return;
                if (level == 2 && view.snakeState == null) {
                    // Starts from defaults, so a null payload or a version outside 1 to 4 still
                    // installs a fresh GameStats.
                    var gs = new GameStats();
                    if (bytes != null) {
                        try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes))) {
                            // Layout: int version, then moveCount, peakMoves and shallowMoves, a
                            // long iteration count, winCount from v2 on, then the weights in a
                            // form that depends on the version.
                            final int v = dis.readInt();
                            if (v >= 1 && v <= 4) {
                                gs = new GameStats();
                                final float[] weight = gs.weights;
                                gs.moveCount = dis.readInt();
                                gs.peakMoves = dis.readInt();
                                gs.shallowMoves = dis.readInt();
                                gs.iterations = dis.readLong();
                                if (v >= 2) gs.winCount = dis.readInt();
                                if (v >= 4) {
                                    /* v4: all weights as one deflated float block */
                                    final var raw = new byte[weight.length * 4];
                                    // Inflates the rest of the stream and must yield exactly
                                    // weights.length * 4 bytes; a short stream throws and falls
                                    // into the catch that resets to defaults.
                                    try (DataInputStream gd = new DataInputStream(new InflaterInputStream(dis))) {
                                        gd.readFully(raw);
                                    }
                                    // ByteBuffer is big-endian by default, the same byte order
                                    // DataInputStream uses for the other fields.
                                    ByteBuffer.wrap(raw).asFloatBuffer().get(weight);
                                    // One NaN or infinity throws away the whole record, not just
                                    // that weight.
                                    for (final float w : weight) if (!Float.isFinite(w)) {
                                        gs = new GameStats();
                                        break;
                                    }
                                } else if (v == 3) {
                                    /* v3: one stored float per weight */
                                    for (var i = 0; i < weight.length; i++) {
                                        final float w = dis.readFloat();
                                        if (!Float.isFinite(w)) {
                                            gs = new GameStats();
                                            break;
                                        }
                                        weight[i] = w;
                                    }
                                } else {
                                    /// v1/v2: 3072 floats, each copied into all 8 blocks
                                    for (var i = 0; i < 3072; i++) {
                                        final float w = dis.readFloat();
                                        if (!Float.isFinite(w)) {
                                            gs = new GameStats();
                                            break;
                                        }
                                        var cell = i / 3;
                                        var part = i % 3;
                                        // Each stored value fills the same cell and part in all 8
                                        // blocks of 1024 cells times 3 parts; i = 5 gives cell 1
                                        // and part 2, so for s = 1 the index is (1024 | 1) * 3 + 2
                                        // = 3077.
                                        for (int s = 0; s < 8; s++) weight[(s << 10 | cell) * 3 + part] = w;
                                    }
                                }
                            }
                        } catch (final IOException ignored) {
                            // This also covers truncated data, because DataInputStream throws
                            // EOFException, an IOException, when bytes run out.
                            gs = new GameStats();
                        }
                    }
                    view.snakeState = gs;
                    // The iteration count is published next to the stats.
                    GameView.savedSnake = gs;
                    GameView.savedSnakeIterations = gs.iterations;
                }
                if (level == 1 && view.mazeState == null) {
                    // Defaults are kept for a null payload or for a version outside 1 to 6.
                    var fs = new FilterState();
                    if (bytes != null) {
                        try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes))) {
                            final int v = dis.readInt();
                            // Each version extends the one before it. v2 adds state, v3 a seventh
                            // window float, and v4 gain, the ready flag and the trained array. v5
                            // adds the index pair and mode, and v6 a seventh float for the second
                            // and trained arrays. For v = 4 the reads are 7 window floats, 6
                            // second floats, gain, ready and 6 trained floats.
                            if (v >= 1 && v <= 6) {
                                fs = new FilterState();
                                final int windowLength = v >= 3 ? 7 : 6;
                                final float[] window = fs.firstBuffer;
                                final float[] second = fs.secondBuffer;
                                final float[] trained = fs.thirdBuffer;
                                fs.sampleCount = dis.readInt();
                                fs.windowStart = dis.readInt();
                                fs.minIndex = dis.readInt();
                                fs.maxIndex = dis.readInt();
                                fs.lastTime = dis.readLong();
                                if (v >= 2) fs.state = dis.readInt();
                                for (var i = 0; i < windowLength; i++) window[i] = dis.readFloat();
                                for (var i = 0; i < (v >= 6 ? 7 : 6); i++) second[i] = dis.readFloat();
                                if (v >= 4) {
                                    fs.gain = dis.readFloat();
                                    fs.ready = dis.readBoolean();
                                    for (var i = 0; i < (v >= 6 ? 7 : 6); i++) trained[i] = dis.readFloat();
                                }
                                if (v >= 5) {
                                    fs.lastIndex = dis.readInt();
                                    fs.headIndex = dis.readInt();
                                    fs.mode = dis.readInt();
                                }
                                // If head lies outside 0 to last, both indexes are reset to 0.
                                if (fs.headIndex < 0 || fs.headIndex > fs.lastIndex) {
                                    fs.lastIndex = 0;
                                    fs.headIndex = 0;
                                }
                                // A mode outside 1 to 10 falls back to 1.
                                if (fs.mode < 1 || fs.mode > 10) fs.mode = 1;
                                boolean validated = true;
                                // Scans whole arrays, including slots that an older, shorter
                                // layout never read.
                                for (float f : window) if (!Float.isFinite(f)) {
                                    validated = false;
                                    break;
                                }
                                if (validated) for (float f : second) if (!Float.isFinite(f)) {
                                    validated = false;
                                    break;
                                }
                                if (validated) for (float f : trained) if (!Float.isFinite(f)) {
                                    validated = false;
                                    break;
                                }
                                // A gain outside 0.4 to 1.15, NaN included, only resets gain to
                                // 1, whereas any non-finite float in the arrays throws away the
                                // whole record.
                                if (validated && !(fs.gain >= 0.4f && fs.gain <= 1.15f)) fs.gain = 1f;
                                if (!validated) fs = new FilterState();
                            }
                        } catch (final IOException ignored) {
                            fs = new FilterState();
                        }
                    }
                    view.mazeState = fs;
                    GameView.savedMaze = fs;
                    GameView.savedMazeLastTime = fs.lastTime;
                }
                view.invalidate();
            }
        }
    }

    /**
     * Applying-mode constructor; the reading mode posts it, with a null payload when the read
     * failed.
     */
    public GameViewLoadTask(final GameView view, final int generation, final int slot, final int level, final byte[] payload) {
        mode = 1;
        this.view = view;
        this.generation = generation;
        this.slot = slot;
        this.level = level;
        this.payload = payload;
    }

    /**
     * Reading-mode constructor, meant to run off the view's thread.
     */
    public GameViewLoadTask(final GameView view, final File file, final int generation, final int slot, final int level) {
        mode = 0;
        this.view = view;
        this.payload = file;
        this.generation = generation;
        this.slot = slot;
        this.level = level;
    }
}

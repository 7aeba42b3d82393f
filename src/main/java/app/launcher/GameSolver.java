/*
 * Plays snake on a width-by-height grid and learns move values by tabular Q-learning stored in the
 * shared GameStats. Each chooseMove call reads a 13-bit state mask for the head's position. It
 * picks one of three moves relative to the heading (straight, clockwise or counter-clockwise),
 * steps the snake, rewards the step, and updates both the state and its mirror image. The mask for
 * the new position is cached so the next call can reuse it. An episode ends on a collision, a full
 * board or too many steps without eating; commitStep then adds the result to the totals and reset
 * starts a new snake.
 */
package app.launcher;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;

/** One episode of the snake policy. See chooseMove for the result codes. */
public final class GameSolver {

    /** Grid neighbours, 0=up 1=right 2=down 3=left. */
    public static final int[] DIR_X = {0, 1, 0, -1};
    /**
     * Up is -1 because the row grows with the index: index = y * width + x.
     */
    public static final int[] DIR_Y = {-1, 0, 1, 0};

    /** State-mask bit pairs that swap places when the board is mirrored. */
    public static final int[][] ROTATION_BITS = {{1, 2}, {4, 5}, {8, 9}, {11, 12}};

    /**
     * Cells are indexed row by row, so x = index % width and y = index / width.
     */
    public final int width, height;

    /**
     * Boxed cell indices of the snake, head first and tail last; visited mirrors it cell for cell.
     */
    public final ArrayDeque path = new ArrayDeque();

    /**
     * rotation is the current absolute heading, 0 to 3. lastRotation holds a requested heading for
     * the next forced move, and is -1 when there is none.
     */
    public int rotation, lastRotation = -1;

    public final boolean[] visited;

    /**
     * stepsSinceProgress counts steps since the last time the snake ate; it limits episode length.
     */
    public int targetCell, stepsSinceProgress;

    /**
     * isRotating is set once a forced move happens in the episode. commitStep uses both flags to
     * choose which totals to update.
     */
    public boolean isRotating, isFinal;

    public final GameStats stats;

    /**
     * A breadth-first queue sized to the grid, shared by every search in computeMask.
     */
    public final int[] queue;

    /**
     * A cell counts as seen in the current search only when its stamp equals searchCounter, so
     * this array never needs clearing.
     */
    public final int[] mark;

    public int searchCounter;

    /**
     * For each deferred move, the cell that move would enter, used by the shared tail search.
     */
    public final int[] blockedCells = new int[3];

    /**
     * The mask for the current position, computed at the end of the previous step. reset clears it
     * so a new board is read fresh.
     */
    public boolean hasCachedResult;

    public int cachedResult;

    /**
     * currentTurn counts targets eaten this episode; lastDepth keeps that count after commitStep
     * resets it.
     */
    public int currentTurn, lastDepth;

    public final Random random;

    /**
     * Arrays are sized to the cell count; reset then places the snake and the first target.
     */
    public GameSolver(int width, int height, GameStats stats, Random random) {
        this.width = width;
        this.height = height;
        this.stats = stats;
        this.random = random;
        visited = new boolean[width * height];
        queue = new int[width * height];
        mark = new int[width * height];
        reset();
    }

    /** True if the cell is off the grid or occupied; the tail cell only counts as occupied when allowTail is set. */
    public boolean isBlocked(int cell, boolean allowTail) {
        // Callers pass allowTail as (cell == targetCell). When eating, the tail stays put, so its
        // cell is still occupied. Otherwise the tail leaves this step and the head may follow into
        // it. The -1 that neighborIndex returns for an off-grid cell counts as blocked.
        return cell < 0 || visited[cell] && (cell != ((Integer) path.peekLast()).intValue() || allowTail);
    }

    /** State mask: per-move blocked and dead-end bits, target direction bits and tail-reachability bits. */
    public int computeMask() {
        // Only bits 0 to 12 are set, so the mask stays below 8192 and weights[mask * 3 + move]
        // stays in range.
        int mask = 0;

        // Bit d: move d is blocked. Bit d+3: the free area behind move d is smaller than the snake.
        for (int d = 0; d < 3; d++) {
            int cell = neighborIndex(directionAt(d));
            boolean tail = cell == targetCell;
            if (isBlocked(cell, tail)) {
                mask |= 1 << d;
                continue;
            }
            // Bumping searchCounter invalidates every earlier mark at once.
            searchCounter++;
            // deadEnd is the tail cell; the fill may enter it unless this move eats, since then
            // the tail stays.
            int deadEnd = ((Integer) path.peekLast()).intValue();
            int head = headCell();
            int need = path.size() + 1; // cap the flood fill at the snake length
            queue[0] = cell;
            mark[cell] = searchCounter;

            int filled = 1;
            // The fill stops once filled reaches need cells. For example, a snake of length 3
            // entering a pocket of 2 free cells ends with filled = 2 < 3 and sets bit d+3.
            for (int q = 0; q < filled && filled < need; q++) {
                int cur = queue[q];
                int cx = cur % width;
                int cy = cur / width;

                for (int dir = 0; dir < 4; dir++) {
                    int nx = cx + DIR_X[dir];
                    int ny = cy + DIR_Y[dir];

                    if (nx >= 0 && ny >= 0 && nx < width && ny < height) {
                        int ni = ny * width + nx;

                        // The head cell is excluded because it stays occupied after the move.
                        if (mark[ni] != searchCounter && ni != head && (!visited[ni] || ni == deadEnd && !tail)) {
                            mark[ni] = searchCounter;
                            queue[filled++] = ni;
                        }
                    }
                }
            }

            if (filled < path.size()) {
                mask |= 1 << d + 3;
            }
        }

        // Bit 6: target ahead. Bit 7: target behind. Bits 8/9: target side / other side.
        int head = headCell();
        int dx = targetCell % width - head % width;
        int dy = targetCell / width - head / width;
        int rot = rotation;
        // ahead and right are dot products of the head-to-target offset with the heading and with
        // directionAt(1). For example, heading up (0) with the target 2 cells up and 1 right gives
        // ahead = 2 (bit 6) and right = 1 (bit 8).
        int ahead = dx * DIR_X[rot] + dy * DIR_Y[rot];
        int left = (rot + 1) % 4;
        int right = dx * DIR_X[left] + dy * DIR_Y[left];
        if (ahead > 0) mask |= 64;
        if (ahead < 0) mask |= 128;
        if (right > 0) mask |= 256;
        if (right < 0) mask |= 512;

        // Bits 10-12: the free neighbour for that move is connected to the tail end of the snake.
        int deferredMoves = 0;
        for (int d = 0; d < 3; d++) {
            int cell = neighborIndex(directionAt(d));
            boolean tail = cell == targetCell;
            if (isBlocked(cell, tail)) {
                continue;
            }
            if (tail) {
                // The snake grows on the target, so search from there for the current tail.
                int tailCell = ((Integer) path.descendingIterator().next()).intValue();
                searchCounter++;
                queue[0] = cell;
                mark[cell] = searchCounter;
                int end = 1;
                // The search stops the first time it reaches tailCell. The tail is visited, so it
                // is tested here but never enqueued.
                search:
                for (int q = 0; q < end; q++) {
                    int cur = queue[q];
                    int cx = cur % width;
                    int cy = cur / width;

                    for (int dir = 0; dir < 4; dir++) {
                        int nx = cx + DIR_X[dir];
                        int ny = cy + DIR_Y[dir];

                        if (nx >= 0 && ny >= 0 && nx < width && ny < height) {
                            int ni = ny * width + nx;

                            if (ni == tailCell) {
                                mask |= 1 << d + 10;
                                break search;
                            }
                            if (mark[ni] != searchCounter && ni != head && !visited[ni]) {
                                mark[ni] = searchCounter;
                                queue[end++] = ni;
                            }
                        }
                    }
                }
                continue;
            }
            // Non-eating free moves are deferred to one shared search below, and blockedCells
            // records the cell each would enter.
            deferredMoves |= 1 << d;
            blockedCells[d] = cell;
        }
        if (deferredMoves != 0) {
            Iterator back = path.descendingIterator(); // tail first
            int tailCell = ((Integer) back.next()).intValue();
            // from is the segment next to the tail, which becomes the tail after a non-eating
            // move; with a one-cell snake it stays the tail itself.
            int from = tailCell;
            if (back.hasNext()) {
                from = ((Integer) back.next()).intValue();
            }
            searchCounter++;
            int fx = from % width;
            int fy = from / width;
            int need = 0;
            int reachedMoves = 0;
            // The queue is seeded with from's free neighbours, again skipping the head. The
            // current tail counts as free because it leaves this step.
            for (int dir = 0; dir < 4; dir++) {
                int nx = fx + DIR_X[dir];
                int ny = fy + DIR_Y[dir];

                if (nx >= 0 && ny >= 0 && nx < width && ny < height) {
                    int ni = ny * width + nx;

                    if (mark[ni] != searchCounter && ni != head && (!visited[ni] || ni == tailCell)) {
                        mark[ni] = searchCounter;
                        queue[need++] = ni;
                        int hit = 0;
                        for (int k = 0; k < 3; k++) {
                            int bit = 1 << k;
                            if ((deferredMoves & bit) != 0 && blockedCells[k] == ni) {
                                hit |= bit;
                            }
                        }
                        reachedMoves |= hit;
                    }
                }
            }

            // The loop stops early once every deferred move's cell has been reached;
            // reachedMoves collects bit k for each one found.
            for (int q = 0; q < need && reachedMoves != deferredMoves; q++) {
                int cur = queue[q];
                int cx = cur % width;
                int cy = cur / width;

                for (int dir = 0; dir < 4; dir++) {
                    int nx = cx + DIR_X[dir];
                    int ny = cy + DIR_Y[dir];

                    if (nx >= 0 && ny >= 0 && nx < width && ny < height) {
                        int ni = ny * width + nx;

                        if (mark[ni] != searchCounter && ni != head && (!visited[ni] || ni == tailCell)) {
                            mark[ni] = searchCounter;
                            queue[need++] = ni;
                            int hit = 0;
                            for (int k = 0; k < 3; k++) {
                                int bit = 1 << k;
                                if ((deferredMoves & bit) != 0 && blockedCells[k] == ni) {
                                    hit |= bit;
                                }
                            }
                            reachedMoves |= hit;
                        }
                    }
                }
            }

            // Shifts the reached-move bits into bits 10 to 12, next to any eating-move bit set
            // above.
            mask |= reachedMoves << 10;
        }

        return mask;
    }

    /** @return 1 ate the target, 0 normal move, 2 death */
    public int chooseMove(boolean explore) {
        // Counts every call, including the one that ends an episode.
        stats.iterations++;
        int mask = hasCachedResult ? cachedResult : computeMask();
        int choice;

        if (explore) {
            // Forced move: turn toward the requested direction if it is a left or right turn,
            // otherwise go straight.
            choice = 0;
            // Marks the episode so commitStep records it under shallowMoves rather than moveCount
            // and peakMoves.
            isRotating = true;

            // lastRotation is an absolute heading. For example, heading right (1) with
            // lastRotation 2 (down) gives choice 1. A reverse or unchanged request, or -1, goes
            // straight. The request is cleared so each one is used only once.
            if (lastRotation == (rotation + 1) % 4) {
                choice = 1;
            } else if (lastRotation == (rotation + 3) % 4) {
                choice = 2;
            }

            lastRotation = -1;
        } else {
            // Greedy on the learned values; equal values go to the move closer to the target,
            // remaining ties are broken uniformly at random.
            choice = 0;
            int ties = 1;
            for (int i = 1; i < 3; i++) {
                float v = stats.weights[mask * 3 + i];
                float best = stats.weights[mask * 3 + choice];
                // A strictly higher value replaces the choice and restarts the tie count.
                if (v > best) {
                    ties = 1;
                    choice = i;
                } else if (v == best) {
                    // On equal values, an off-grid move gets distance Integer.MAX_VALUE and loses
                    // to any on-grid move. Equal distances use reservoir sampling, so when all
                    // three moves are equal each wins with probability 1/3.
                    int chosenCell = neighborIndex(directionAt(choice));
                    int chosenDistance = Integer.MAX_VALUE;
                    if (chosenCell >= 0) {
                        chosenDistance = distanceToTarget(chosenCell);
                    }
                    int candidateCell = neighborIndex(directionAt(i));
                    int candidateDistance = Integer.MAX_VALUE;
                    if (candidateCell >= 0) {
                        candidateDistance = distanceToTarget(candidateCell);
                    }
                    int compare = Integer.compare(chosenDistance, candidateDistance);
                    if (compare <= 0) {
                        if (compare == 0) {
                            ties++;
                            if (random.nextInt(ties) == 0) {
                                choice = i;
                            }
                        }
                    } else {
                        choice = i;
                    }
                    // A closer candidate restarts the tie count.
                    if (compare > 0) {
                        ties = 1;
                    }
                }
            }
        }

        int cell = headCell();
        int next = neighborIndex(directionAt(choice));

        // Moving onto the target means eating: the tail stays, so its cell blocks.
        boolean tail = next == targetCell;
        if (isBlocked(next, tail)) {
            // A collision gets a terminal update with no next state, then the episode is committed
            // and the board reset.
            updateValues(mask, choice, -300.0F, -1);
            commitStep();
            return 2;
        } else {
            rotation = directionAt(choice);

            // The tail is freed before the head is marked, so when the head moves into the old
            // tail cell, that cell ends up marked.
            if (!tail) {
                visited[((Integer) path.removeLast()).intValue()] = false;
            }
            path.addFirst(next);
            visited[next] = true;

            if (tail) {
                currentTurn++;
                stepsSinceProgress = 0;
                // No free cell is left, so the board is full; the episode ends with reward 10 and
                // result 2.
                if (!placeTarget()) {
                    updateValues(mask, choice, 10.0F, -1);
                    commitStep();
                    return 2;
                }
                // The mask for the new position serves both as the update's next state and as the
                // next call's cached state.
                cachedResult = computeMask();
                hasCachedResult = true;
                updateValues(mask, choice, 50.0F, cachedResult);
                return 1;
            }

            // The episode ends after more than half the cell count of steps without eating; on a
            // 10 by 10 grid, the 51st such step ends it.
            if (++stepsSinceProgress > width * height / 2) {
                updateValues(mask, choice, -5.0F, -1);
                commitStep();
                return 2;
            }

            // Reward moving closer to the target, penalise moving away.
            float progress = distanceToTarget(next) < distanceToTarget(cell) ? 0.5F : -3.5F;
            cachedResult = computeMask();
            hasCachedResult = true;

            updateValues(mask, choice, progress, cachedResult);
        }

        return 0;
    }

    public int directionAt(int move) {
        // For example, heading right (1) gives moves 1, 2 (down) and 0 (up).
        return move == 0 ? rotation : (rotation + (move == 1 ? 1 : 3)) % 4;
    }

    public int neighborIndex(int direction) {
        int x = headCell() % width + DIR_X[direction];
        int y = headCell() / width + DIR_Y[direction];

        // Returns -1 for an off-grid neighbour, which isBlocked treats as blocked.
        if (x >= 0 && y >= 0 && x < width && y < height) {
            return y * width + x;
        }
        return -1;
    }

    public int headCell() {
        // path is never empty here, because reset always places at least one cell.
        return (Integer) path.peekFirst();
    }

    public int distanceToTarget(int cell) {
        // Manhattan distance, using the row-by-row index layout.
        return Math.abs(cell % width - targetCell % width) + Math.abs(cell / width - targetCell / width);
    }

    public boolean placeTarget() {
        // The free count comes from the path length, which equals the number of visited cells.
        int free = width * height - path.size();
        if (free <= 0) {
            return false;
        }

        // Takes the skip-th free cell in index order, giving each free cell an equal chance; for
        // example, free cells 3, 7 and 9 with skip 1 give 7.
        int skip = random.nextInt(free);

        int i = 0;
        while (i < visited.length) {
            if (!visited[i] && skip-- == 0) {
                targetCell = i;
                return true;
            }
            i++;
        }
        return false;
    }

    public void updateValues(int state, int action, float reward, int nextState) {
        updateWeight(state, action, reward, nextState);
        int rotState = rotateMask(state);
        // Mirroring keeps straight and swaps the two turns: 1 and 2 trade places.
        int rotAction = action == 0 ? 0 : 3 - action;

        if (rotState == state && rotAction == action) {
            return; // the mirrored update would be the same one
        }
        // A terminal next state stays -1 rather than being mirrored.
        updateWeight(rotState, rotAction, reward, nextState < 0 ? -1 : rotateMask(nextState));
    }

    public void reset() {
        hasCachedResult = false;
        boolean[] visited = this.visited;
        Arrays.fill(visited, false);

        ArrayDeque path = this.path;
        path.clear();

        // Three-cell snake in the middle of the grid, heading right.
        int cy = height / 2;
        // The body runs left from the head. For example, width 10 and height 8 give cells 45, 44
        // and 43 with head 45. A width of 3 or less gives a shorter snake, cut at x = 0.
        for (int cx = width / 2; cx > width / 2 - 3 && cx >= 0; cx--) {
            path.addLast(cy * width + cx);
            visited[cy * width + cx] = true;
        }

        this.rotation = 1;
        this.currentTurn = 0;
        this.stepsSinceProgress = 0;
        this.lastRotation = -1;
        this.isRotating = false;

        placeTarget();
    }

    public void commitStep() {
        // isFinal takes precedence over isRotating; only episodes with neither flag update
        // moveCount and peakMoves.
        lastDepth = currentTurn;

        if (isFinal) {
            stats.winCount++;
        } else if (isRotating) {
            stats.shallowMoves = Math.max(stats.shallowMoves, currentTurn);
        } else {
            stats.moveCount++;
            stats.peakMoves = Math.max(stats.peakMoves, currentTurn);
        }

        reset();
    }

    /** Mirrors a state mask by swapping the paired left/right bits. */
    public static int rotateMask(int mask) {
        // 0x1B36 covers bits 1, 2, 4, 5, 8, 9, 11 and 12, the pairs in ROTATION_BITS. For example,
        // 66 (bits 1 and 6) becomes 68 (bits 2 and 6).
        int m = mask & ~0x1B36; // clear the paired bits
        for (int g = 0; g < 4; g++) {
            int a = ROTATION_BITS[g][0];
            int b = ROTATION_BITS[g][1];
            if ((mask >> a & 1) != 0) m |= 1 << b;
            if ((mask >> b & 1) != 0) m |= 1 << a;
        }
        return m;
    }

    public void updateWeight(int stateIndex, int actionIndex, float reward, int nextStateIndex) {
        if (nextStateIndex >= 0) {
            float maxQ = stats.weights[nextStateIndex * 3];
            for (int i = 1; i < 3; i++) {
                maxQ = Math.max(maxQ, stats.weights[nextStateIndex * 3 + i]);
            }
            // Adds the best value of the next state, discounted by 0.9; a terminal step (-1) uses
            // the reward alone.
            reward += maxQ * 0.9F;
        }

        int iwq = stateIndex * 3 + actionIndex;
        // Moves the value halfway toward the target. For example, value 0, reward 0.5 and next
        // best 2 give a target of 2.3 and a new value of 1.15.
        stats.weights[iwq] = (reward - stats.weights[iwq]) * 0.5F + stats.weights[iwq];
    }
}

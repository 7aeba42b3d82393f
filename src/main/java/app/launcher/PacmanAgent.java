/*
 * Simulates a small maze chase on a fixed 15-by-17 grid and trains linear value functions for both
 * sides. The player scores moves with the weights in shared.firstBuffer, and the ghosts score
 * theirs with the array returned by activeWeights. A static block precomputes wall flags,
 * all-pairs shortest distances and the open-cell list, which every feature method reads. Each call
 * to step runs one tick in this order: player move, dot pickup, collisions, ghost moves, timers,
 * then temporal-difference updates. A ghost's update waits in traces and pendingReward until that
 * ghost's next decision or the episode end, when step writes counters into the shared FilterState
 * and calls reset.
 */
package app.launcher;

import java.util.Arrays;
import java.util.Random;

public final class PacmanAgent {

    /**
     * Direction d steps by (dirX[d], dirY[d]), giving 0 up, 1 right, 2 down and 3 left, so (d + 2)
     * % 4 is the opposite direction.
     */
    public static final int[] dirX = {0, 1, 0, -1};
    public static final int[] dirY = {-1, 0, 1, 0};

    /**
     * '#' marks a wall, 'o' a power pellet and '.' a dot, and every row must be as wide as the
     * first.
     */
    public static final String[] mapRows = {
            "###############",
            "#o...........o#",
            "#.###.#.#.###.#",
            "#.............#",
            "#.##.#####.##.#",
            "#....#...#....#",
            "###.##.#.##.###",
            "#......#......#",
            "#.###.....###.#",
            "#...#.###.#...#",
            "###.#.....#.###",
            "#.....#.#.....#",
            "#.###.#.#.###.#",
            "#o..#.....#..o#",
            "#...#.###.#...#",
            "#.............#",
            "###############"
    };

    /**
     * Cells are numbered row-major as y * mapWidth + x, so row 1, column 2 is cell 17.
     */
    public static final boolean[] wallCells;
    public static final int mapWidth;
    public static final int mapHeight;

    /**
     * Largest shortest-path length between any two connected open cells, used to scale distances
     * into 0..1.
     */
    public static final int maxDistance;
    /**
     * distances[a][b] is the step count of the shortest path from open cell a to b, or -1 if
     * unreachable; rows for wall cells stay null.
     */
    public static final int[][] distances;

    public static final int[] openCells;

    static {
        mapWidth = mapRows[0].length();
        mapHeight = mapRows.length;
        wallCells = new boolean[mapWidth * mapHeight];
        for (int cell = 0; cell < wallCells.length; cell++)
            wallCells[cell] = mapRows[cell / mapWidth].charAt(cell % mapWidth) == '#';

        distances = new int[mapWidth * mapHeight][];
        int maxDist = 0;
        // One queue serves every search, because a breadth-first search enqueues each cell at most
        // once.
        int[] queue = new int[mapWidth * mapHeight];
        for (int start = 0; start < wallCells.length; start++) {
            if (wallCells[start]) continue;
            int[] dist = new int[mapWidth * mapHeight];
            Arrays.fill(dist, -1);
            dist[start] = 0;
            int head = 0, tail = 0;
            queue[tail++] = start;
            while (head < tail) {
                int cur = queue[head++];
                for (int dir = 0; dir < 4; dir++) {
                    int nb = neighborIndex(cur, dir);
                    // A -1 neighbour is a wall or off-grid, and dist[nb] >= 0 means already
                    // visited.
                    if (nb < 0 || dist[nb] >= 0) continue;
                    dist[nb] = dist[cur] + 1;
                    maxDist = Math.max(maxDist, dist[nb]);
                    queue[tail++] = nb;
                }
            }
            distances[start] = dist;
        }
        maxDistance = maxDist;

        // Open cells are listed in ascending index order.
        int openCount = 0;
        for (boolean w : wallCells) if (!w) openCount++;
        openCells = new int[openCount];
        int openIdx = 0;
        for (int cell = 0; cell < wallCells.length; cell++)
            if (!wallCells[cell]) openCells[openIdx++] = cell;
    }

    /**
     * Row mapHeight - 2, middle column: 15 * 15 + 7 = 232.
     */
    public static final int homeCell = (mapHeight - 2) * mapWidth + mapWidth / 2;
    /**
     * Row 8, columns 6 and 8, giving cells 126 and 128.
     */
    public static final int[] ghostSpawns = new int[]{8 * mapWidth + 6, 8 * mapWidth + 8};

    public final FilterState shared;
    public final Random rng;

    /**
     * cellType holds 0 for empty, 1 for a dot and 2 for a pellet; freeCells is a dense list of
     * cells still holding one, and freeSlot maps a cell back to its position there.
     */
    public final byte[] cellType = new byte[mapWidth * mapHeight];
    public final int[] freeCells = new int[mapWidth * mapHeight];
    public final int[] freeSlot = new int[mapWidth * mapHeight];
    public int freeCount;

    public int pacPos, prevPos, facing;
    public final int[] ghostPos = new int[2];
    public final int[] prevGhostPos = new int[2];
    public final int[] ghostDir = new int[2];
    public final int[] scaredTimer = new int[2];
    public final int[] respawnTimer = new int[2];

    public int score, prevScore, stepCount;

    public int pendingDir = -1;
    public float reward;
    public int streak;
    public boolean evalMode;
    public boolean stopped;

    /**
     * Scratch buffer that stateFeatures and moveFeatures overwrite and return, so callers copy it
     * before the next call.
     */
    public final float[] featBuf = new float[Math.max(7, 7)];
    public final boolean weightsUpdate = true;
    public final boolean tdEnabled = true;
    /**
     * A non-null traces[g] points into traceBuf[g] and marks a ghost move still waiting for its
     * update.
     */
    public final float[][] traces = new float[2][];
    public final float[][] traceBuf = new float[2][Math.max(7, 7)];
    public final float[] chosenFeat = new float[Math.max(7, 7)];
    /**
     * Rewards credited to each ghost since its last move, used as part of that move's target.
     */
    public final float[] pendingReward = new float[2];
    /**
     * Fractional move progress; a ghost steps once its clock reaches 1.
     */
    public final float[] moveClock = new float[2];

    /**
     * dirFeats caches player features per direction while cacheValid holds, and candFeats holds a
     * ghost's candidate moves.
     */
    public final float[][] dirFeats = new float[4][7];
    public final float[][] candFeats = new float[4][7];
    public boolean cacheValid;

    /**
     * Bit d is set when the moving ghost may go in direction d.
     */
    public int validMask;

    private static final float discount = 0.95f;
    private static final float gamma = 0.05f;

    /**
     * Returns -1 for walls and off-grid steps, so there is no wrap-around: from cell 16, up
     * reaches wall cell 1 and gives -1, while right gives 17.
     */
    public static int neighborIndex(int cell, int dir) {
        int nx = cell % mapWidth + dirX[dir];
        int ny = cell / mapWidth + dirY[dir];
        if (nx < 0 || ny < 0 || nx >= mapWidth || ny >= mapHeight) return -1;
        int idx = ny * mapWidth + nx;
        return wallCells[idx] ? -1 : idx;
    }

    /**
     * Counts open cells strictly nearer to cell than to either other cell, with ties going to the
     * other cell; a negative argument is ignored, so with both negative the result is 1.
     */
    public static float closerFraction(int cell, int deadA, int deadB) {
        int closer = 0;
        for (int open : openCells) {
            int mine = distances[cell][open];
            boolean aLive = deadA >= 0 && distances[deadA][open] <= mine;
            boolean bLive = deadB >= 0 && distances[deadB][open] <= mine;
            if (!aLive && !bLive) closer++;
        }
        return (float) closer / openCells.length;
    }

    /**
     * Respawning or scared ghosts give -1, so closerFraction leaves them out.
     */
    public int liveGhostCell(int ghost) {
        return respawnTimer[ghost] <= 0 && scaredTimer[ghost] <= 0 ? ghostPos[ghost] : -1;
    }

    /**
     * Describes the cell reached after an optional step: bias, adjacent threats, a dot here when
     * no threat is adjacent, nearest-dot distance, an adjacent scared ghost, threat proximity and
     * the share of maze reached first.
     */
    public float[] stateFeatures(int pos, int assumeDir) {
        // assumeDir must lead to an open cell, which callers check.
        if (assumeDir >= 0) pos = neighborIndex(pos, assumeDir);
        float[] out = featBuf;
        Arrays.fill(out, 0f);
        out[0] = 1f;
        int activeThreats = 0, minThreatDist = maxDistance;
        boolean chasingGhost = false;
        for (int i = 0; i < 2; i++) {
            if (respawnTimer[i] > 0) continue;
            int d = distances[pos][ghostPos[i]];
            // A ghost counts as chaseable only with more than two scared ticks left, and otherwise
            // as a threat.
            if (scaredTimer[i] > 2) {
                if (d <= 1) chasingGhost = true;
            } else {
                if (d <= 1) activeThreats++;
                minThreatDist = Math.min(minThreatDist, d);
            }
        }
        out[1] = activeThreats;
        out[2] = activeThreats == 0 && cellType[pos] != 0 ? 1f : 0f;
        int[] dist = distances[pos];
        int nearDot = maxDistance;
        // With no dots left nearDot stays maxDistance, giving out[3] = 1.
        for (int i = 0; i < freeCount; i++) nearDot = Math.min(nearDot, dist[freeCells[i]]);
        out[3] = (float) nearDot / maxDistance;
        out[4] = chasingGhost ? 1f : 0f;
        // Ramps over six steps, so a threat 3 away gives 0.5, and 6 or more gives 0.
        out[5] = Math.max(0f, 1f - (float) minThreatDist / 6f);
        out[6] = closerFraction(pos, liveGhostCell(0), liveGhostCell(1));
        // Every feature is scaled by 0.1, so the bias ends at 0.1.
        for (int i = 0; i < 7; i++) out[i] *= 0.1f;
        return out;
    }

    /**
     * Entries for blocked directions keep old values, and readers skip those directions.
     */
    public void cacheActionFeatures() {
        if (cacheValid) return;
        for (int dir = 0; dir < 4; dir++)
            if (neighborIndex(pacPos, dir) >= 0)
                System.arraycopy(stateFeatures(pacPos, dir), 0, dirFeats[dir], 0, 7);
        cacheValid = true;
    }

    /**
     * Restores the dots, timers and positions for a new episode; weights, streak and stopped are
     * left as they are.
     */
    public void reset() {
        freeCount = 0;
        for (int cell = 0; cell < cellType.length; cell++) {
            char c = mapRows[cell / mapWidth].charAt(cell % mapWidth);
            cellType[cell] = c == 'o' ? (byte) 2 : (byte) (c == '.' ? 1 : 0);
        }
        // Home and spawn cells hold no dot, so they never enter freeCells.
        cellType[homeCell] = 0;
        for (int g = 0; g < 2; g++) cellType[ghostSpawns[g]] = 0;
        for (int cell = 0; cell < cellType.length; cell++)
            if (cellType[cell] != 0) {
                freeSlot[cell] = freeCount;
                freeCells[freeCount++] = cell;
            }
        prevPos = pacPos = homeCell;
        // The player starts facing left.
        facing = 3;
        for (int i = 0; i < 2; i++) {
            prevGhostPos[i] = ghostPos[i] = ghostSpawns[i];
            ghostDir[i] = 0;
            scaredTimer[i] = respawnTimer[i] = 0;
            traces[i] = null;
            moveClock[i] = 0f;
        }
        score = stepCount = 0;
        pendingDir = -1;
        evalMode = false;
        cacheValid = false;
    }

    /**
     * Ghost weights: the snapshot in thirdBuffer during unstopped evaluation once ready, otherwise
     * secondBuffer, and updates write into it in place.
     */
    public float[] activeWeights() {
        return evalMode && !stopped && shared.ready ? shared.thirdBuffer : shared.secondBuffer;
    }

    /**
     * Loops over weights.length, so features must be at least that long.
     */
    public static float dot(float[] weights, float[] features) {
        float sum = 0f;
        for (int i = 0; i < weights.length; i++) sum += weights[i] * features[i];
        return sum;
    }

    // Moves the ghost weights toward the target value for the given features.
    public void applyTdUpdate(float[] features, float nextBest) {
        float[] w = activeWeights();
        // The error is clamped to ±1000; with target 10 and current value 4, each weight moves by
        // 0.05 * 6 * feature.
        float td = Math.max(-1000f, Math.min(1000f, nextBest - dot(w, features)));
        if (tdEnabled)
            for (int i = 0; i < 7; i++) w[i] += gamma * td * features[i];
    }

    // Features of a ghost stepping from its cell in the given direction.
    public float[] moveFeatures(int ghost, int dir) {
        // dir must be open from the ghost's cell; callers check validMask or neighborIndex first.
        int cell = neighborIndex(ghostPos[ghost], dir);
        float[] out = featBuf;
        Arrays.fill(out, 0f);
        out[0] = 1f;
        int distToPac = distances[cell][pacPos];
        // Closeness to the player goes in slot 2 while the ghost is scared and in slot 1
        // otherwise.
        out[scaredTimer[ghost] > 0 ? 2 : 1] = 1f - (float) distToPac / maxDistance;
        out[3] = scaredTimer[ghost] == 0 && distToPac <= 1 ? 1f : 0f;
        // The target walks up to three cells ahead along the player's facing and stops at a wall.
        int fleetTarget = pacPos;
        for (int i = 0; i < 3; i++) {
            int next = neighborIndex(fleetTarget, facing);
            if (next < 0) break;
            fleetTarget = next;
        }
        out[4] = (scaredTimer[ghost] == 0 ? 1f - (float) distances[cell][fleetTarget] / maxDistance : 0f);
        int other = 1 - ghost;
        out[5] = respawnTimer[other] == 0 ? 1f - (float) distances[cell][ghostPos[other]] / maxDistance : 0f;
        // Rewards cutting down the share of maze the player reaches first, with this ghost placed
        // at the candidate cell.
        out[6] = scaredTimer[ghost] == 0 ? 1f - closerFraction(pacPos, cell, liveGhostCell(other)) : 0f;
        for (int i = 0; i < 7; i++) out[i] *= 0.1f;
        return out;
    }

    // 1 = died, 2 = cleared, 3 = capped
    private static final int OUTCOME_DIED = 1, OUTCOME_CLEARED = 2, OUTCOME_CAPPED = 3;

    /**
     * The streak starts from shared.mode, and reset prepares the first episode.
     */
    public PacmanAgent(FilterState shared, Random rng) {
        this.shared = shared;
        this.rng = rng;
        streak = shared.mode;
        reset();
    }

    /**
     * Against a scared ghost the player scores 20, that ghost is charged -200 and its pending move
     * is updated at once, and the ghost respawns after 15 ticks; against any other ghost it is
     * credited 500 and true reports the catch.
     */
    public boolean collideGhost(int g) {
        if (scaredTimer[g] > 0) {
            reward += 200f;
            addPendingReward(g, -200f);
            if (traces[g] != null) {
                applyTdUpdate(traces[g], pendingReward[g]);
                traces[g] = null;
            }
            score += 20;
            scaredTimer[g] = 0;
            respawnTimer[g] = 15;
            return false;
        }
        addPendingReward(g, 500f);
        return true;
    }

    /**
     * Rewards arriving while no move is pending are dropped.
     */
    public void addPendingReward(int g, float amount) {
        if (traces[g] != null) pendingReward[g] += amount;
    }

    /**
     * Returns 0 mid-episode, or 1, 2 or 3 when the episode died, cleared or hit the cap.
     */
    public int step(boolean evalStep) {
        shared.lastTime++;
        float[] weights = shared.firstBuffer;
        stepCount++;

        int bestDir = -1;
        if (evalStep) {
            // The first evaluation step copies the ghost weights into thirdBuffer, so evaluation
            // uses a fixed snapshot.
            if (!evalMode && !stopped && !shared.ready) {
                System.arraycopy(shared.secondBuffer, 0, shared.thirdBuffer, 0, 7);
                shared.ready = true;
            }
            evalMode = true;
            // In evaluation the player takes pendingDir if open, else keeps facing, else stays put
            // with bestDir -1.
            if (pendingDir >= 0 && neighborIndex(pacPos, pendingDir) >= 0) bestDir = pendingDir;
            else if (neighborIndex(pacPos, facing) >= 0) bestDir = facing;
        } else {
            // Exploration starts at 0.1 and falls as samples grow: with sampleCount + state at 90
            // it is 0.1 / 10, the 0.01 floor.
            float k = Math.max(0.01f, 0.1f / (1f + (shared.sampleCount + shared.state) / 10f));
            cacheActionFeatures();
            float bestValue = 0f;
            int validCount = 0, tieCount = 1;
            for (int dir = 0; dir < 4; dir++) {
                if (neighborIndex(pacPos, dir) < 0) continue;
                validCount++;
                float value = dot(weights, dirFeats[dir]);
                if (bestDir < 0 || value > bestValue) {
                    bestValue = value;
                    bestDir = dir;
                    tieCount = 1;
                } else if (value == bestValue && rng.nextInt(++tieCount) == 0)
                    bestDir = dir;
            }
            // The random direction may still equal the greedy one, since nothing is excluded.
            if (validCount > 1 && rng.nextFloat() < k) bestDir = pickOtherDir(pacPos, -1);
        }

        // Evaluation steps never fill the cache, and with bestDir -1 this yields features of the
        // current cell.
        float[] dirFeat = !evalStep && cacheValid ? dirFeats[bestDir] : stateFeatures(pacPos, bestDir);
        System.arraycopy(dirFeat, 0, chosenFeat, 0, 7);
        // The cache describes the old position, so it is invalidated before the move.
        cacheValid = false;

        prevPos = pacPos;
        if (bestDir >= 0) {
            pacPos = neighborIndex(pacPos, bestDir);
            facing = bestDir;
        }

        // Each step costs 1, and eating replaces that with 9 for a dot or 19 for a pellet, which
        // scares every non-respawning ghost for 40 ticks.
        reward = -1f;
        if (cellType[pacPos] != 0) {
            if (cellType[pacPos] == 2) {
                reward = 19f;
                score += 5;
                for (int g = 0; g < 2; g++)
                    if (respawnTimer[g] == 0) scaredTimer[g] = 40;
            } else {
                reward = 9f;
                score++;
            }
            cellType[pacPos] = 0;
            // Swap-remove: freeCells [5, 9, 12] losing 5 becomes [12, 9] with freeSlot[12] = 0;
            // removing the last entry writes it onto itself.
            int moved = freeCells[freeSlot[pacPos]] = freeCells[--freeCount];
            freeSlot[moved] = freeSlot[pacPos];
        }

        boolean collision = false;
        // This checks whether the player walked into a ghost before any ghost moves, and snapshots
        // positions for the swap check below.
        for (int g = 0; g < 2; g++) {
            prevGhostPos[g] = ghostPos[g];
            if (respawnTimer[g] == 0 && ghostPos[g] == pacPos) collision |= collideGhost(g);
        }

        if (!collision)
            for (int g = 0; g < 2; g++) {
                if (respawnTimer[g] > 0) continue;
                // Speed per tick is 0.8, or 0.5 when scared, times gain in unstopped evaluation
                // and capped at 1; at 0.8 the clock goes 0.8, 1.6→0.6, 1.4→0.4, so the ghost moves
                // 4 times in 5 ticks.
                moveClock[g] += Math.min(1f, (scaredTimer[g] > 0 ? 0.5f : 0.8f)
                        * (evalMode && !stopped ? shared.gain : 1f));
                if (moveClock[g] < 1f) continue;
                moveClock[g] -= 1f;

                float epsilon = Math.max(0.05f, 0.3f / (1f + (shared.sampleCount + shared.state) / 10f));
                // Reversing is excluded unless no other move exists.
                int reverse = (ghostDir[g] + 2) % 4;
                validMask = 0;
                for (int dir = 0; dir < 4; dir++) {
                    if (dir == reverse || neighborIndex(ghostPos[g], dir) < 0) continue;
                    System.arraycopy(moveFeatures(g, dir), 0, candFeats[dir], 0, 7);
                    validMask |= 1 << dir;
                }

                // The previous move's target is the discounted best current option plus its
                // pending reward, falling back to the reverse move in a dead end.
                if (traces[g] != null) {
                    float nextBest = -Float.MAX_VALUE;
                    for (int dir = 0; dir < 4; dir++)
                        if ((validMask & (1 << dir)) != 0)
                            nextBest = Math.max(nextBest, dot(activeWeights(), candFeats[dir]));
                    if (validMask == 0)
                        nextBest = dot(activeWeights(), moveFeatures(g, reverse));

                    applyTdUpdate(traces[g], nextBest * discount + pendingReward[g]);
                    traces[g] = null;
                }

                float bestValue = 0f;
                // With an empty mask the loop picks nothing and the ghost turns back.
                int moveDir = reverse, moveCount = 0, tieCount = 1;
                for (int dir = 0; dir < 4; dir++) {
                    if ((validMask & (1 << dir)) == 0) continue;
                    moveCount++;
                    float value = dot(activeWeights(), candFeats[dir]);
                    if (moveCount == 1 || value > bestValue) {
                        bestValue = value;
                        moveDir = dir;
                        tieCount = 1;
                    } else if (value == bestValue && rng.nextInt(++tieCount) == 0)
                        moveDir = dir;
                }
                if (moveCount > 1 && rng.nextFloat() < epsilon)
                    moveDir = pickOtherDir(ghostPos[g], reverse);

                // The reverse move is not in candFeats, so its features are computed fresh.
                float[] feat = (validMask & (1 << moveDir)) != 0 ? candFeats[moveDir] : moveFeatures(g, moveDir);
                System.arraycopy(feat, 0, traceBuf[g], 0, 7);
                traces[g] = traceBuf[g];
                pendingReward[g] = 0f;

                ghostPos[g] = neighborIndex(ghostPos[g], moveDir);
                ghostDir[g] = moveDir;
                // This catches both landing on the player and swapping cells with them in the same
                // tick.
                if (ghostPos[g] == pacPos || (ghostPos[g] == prevPos && prevGhostPos[g] == pacPos))
                    collision |= collideGhost(g);
            }

        for (int g = 0; g < 2; g++) {
            if (scaredTimer[g] > 0) scaredTimer[g]--;
            // A ghost returning to its spawn on the player's cell counts as a catch, without
            // collideGhost rewards.
            if (respawnTimer[g] > 0 && --respawnTimer[g] == 0) {
                ghostPos[g] = prevGhostPos[g] = ghostSpawns[g];
                ghostDir[g] = 0;
                if (ghostPos[g] == pacPos && !collision) collision = true;
            }
        }
        boolean caught = collision;
        boolean cleared = !collision && freeCount == 0;

        // A catch costs the player 500 and credits each pending ghost 250, on top of the 500 a
        // catching ghost already got; a clear does the reverse with 500.
        if (caught) {
            reward -= 500f;
            for (int g = 0; g < 2; g++) addPendingReward(g, 250f);
        } else if (cleared) {
            reward += 500f;
            for (int g = 0; g < 2; g++) addPendingReward(g, -500f);
        }

        // Hitting the 3000-step cap is not a real game end, so bootstrap keeps the next-state
        // value in its targets.
        boolean done = caught || cleared || stepCount > 3000;
        boolean bootstrap = done && !caught && !cleared;

        // The player learns only outside evaluation: with reward 9 and best next value 2, the
        // target is 9 + 0.95 * 2 = 10.9.
        if (!evalMode) {
            float target = reward;
            if (!done || bootstrap) {
                cacheActionFeatures();
                float bestNext = -Float.MAX_VALUE;
                for (int dir = 0; dir < 4; dir++)
                    if (neighborIndex(pacPos, dir) >= 0)
                        bestNext = Math.max(bestNext, dot(weights, dirFeats[dir]));
                target += bestNext * discount;
            }
            float td = Math.max(-1000f, Math.min(1000f, target - dot(weights, chosenFeat)));
            if (weightsUpdate)
                for (int i = 0; i < 7; i++) weights[i] += gamma * td * chosenFeat[i];
        }

        if (!done) return 0;

        // Every pending ghost move is settled before reset; only capped episodes add a discounted
        // next value.
        for (int g = 0; g < 2; g++) {
            if (bootstrap && traces[g] != null && respawnTimer[g] == 0) {
                float remaining = pendingReward[g];
                int reverse = (ghostDir[g] + 2) % 4;
                float bestNext = -Float.MAX_VALUE;
                for (int dir = 0; dir < 4; dir++)
                    if (dir != reverse && neighborIndex(ghostPos[g], dir) >= 0)
                        bestNext = Math.max(bestNext, dot(activeWeights(), moveFeatures(g, dir)));
                if (bestNext == -Float.MAX_VALUE)
                    bestNext = dot(activeWeights(), moveFeatures(g, reverse));
                pendingReward[g] = bestNext * discount + remaining;
            }
            if (traces[g] != null) {
                applyTdUpdate(traces[g], pendingReward[g]);
                traces[g] = null;
            }
        }

        int outcome = caught ? OUTCOME_DIED : cleared ? OUTCOME_CLEARED : OUTCOME_CAPPED;
        boolean champion = outcome == OUTCOME_DIED;
        // prevScore keeps the final score, because reset zeroes score.
        prevScore = score;

        // A stopped agent only counts the episode and restarts, leaving streak and gain unchanged.
        if (stopped) {
            shared.state++;
            reset();
            return outcome;
        }

        // Each clear raises streak up to 10, and a death sets it back to 1.
        if (outcome == OUTCOME_CLEARED) streak = Math.min(10, streak + 1);
        if (champion) {
            streak = 1;
            shared.maxIndex++;
        }
        shared.mode = streak;

        if (evalMode) {
            // Evaluation tunes ghost speed, +0.05 per clear up to 1.15 and -0.05 per death down to
            // 0.4, and keeps the best evaluation score in minIndex.
            if (outcome == OUTCOME_CLEARED) shared.gain = Math.min(1.15f, shared.gain + 0.05f);
            if (champion) shared.gain = Math.max(0.4f, shared.gain - 0.05f);
            shared.minIndex = Math.max(shared.minIndex, score);
        } else {
            // Growing sampleCount lowers both exploration rates, and windowStart keeps the best
            // training score.
            shared.sampleCount++;
            shared.lastIndex++;
            if (champion) shared.headIndex++;
            shared.windowStart = Math.max(shared.windowStart, score);
        }

        reset();
        return outcome;
    }

    /**
     * Picks a random open direction other than excluded; at a dead end whose only exit is excluded
     * it returns excluded.
     */
    public int pickOtherDir(int cell, int excluded) {
        int count = 0;
        int[] options = new int[4];
        for (int dir = 0; dir < 4; dir++) {
            if (dir == excluded || neighborIndex(cell, dir) < 0) continue;
            options[count++] = dir;
        }
        return count == 0 ? excluded : options[rng.nextInt(count)];
    }
}

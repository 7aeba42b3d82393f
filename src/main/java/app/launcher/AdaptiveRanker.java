/*
 * Learns online which item a user opens next and orders candidate lists by predicted likelihood.
 * observe() first decays every count table to the event time and scores the shown candidates with
 * computeFeatures(). When the opened item ranks within the top twelve, it nudges featureWeights by
 * a softmax gradient step, then records the open in the frequency tables, transition maps and
 * recency arrays. rank() runs the same decay and feature path without learning and sorts
 * candidates by the weighted feature sum. Item slots are shared by index across all per-item
 * arrays and transition keys, and toBytes() writes that state in a fixed field order.
 */
package app.launcher;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

// Online launcher ranking model. It predicts the item the user will open next from
// decayed frequency counts per time and context slot, item transitions and recency.
// The features are combined linearly; the weights are learned online from a softmax
// over the top candidates with a per-feature decaying squared-gradient step size.
public final class AdaptiveRanker {
	// Floor of the recency feature: -log(minutes per year + 1).
	public static final float negLogMinutesPerYear = (float) -Math.log(525601.0);
	// Number of values of each context slot.
	public static final int[] SLOT_SIZES = {4, 2, 3, 2, 8, 3, 9, 3, 2};
	/**
	 * Built from a throwaway instance during class initialisation, so it has to stay below
	 * SLOT_SIZES, which the constructor reads to size contextCounts.
	 */
	public static final float[] DEFAULT_WEIGHTS = new AdaptiveRanker().featureWeights.clone();

	/**
	 * Written as an int at the start of toBytes() output.
	 */
	static final byte STATE_VERSION = 7;

	/**
	 * Learning happens only when the opened item ranks inside this many candidates, and the
	 * softmax covers only the top this many logits.
	 */
	private static final int PUBLIC_SUGGESTION_COUNT = 12;
	/**
	 * Capacity of every per-item array and the radix of transition keys; a pair key is
	 * previous*MAX_ITEMS+next, so changing it changes the meaning of stored keys.
	 */
	private static final int MAX_ITEMS = 80;
	/**
	 * An opened item counts as the current item only for this long; recentItem() returns null
	 * after it.
	 */
	private static final long IDLE_MS = 20L * 60L * 1000L;
	private static final long SWITCH_WINDOW_MS = 1_000L;
	private static final long BURST_WINDOW_MS = 12L * 60L * 60L * 1000L;
	private static final long DAY_MS = 24L * 3600L * 1000L;
	/**
	 * Half-life applied to itemWeight, day-part, week-slot and context counts and both transition
	 * maps.
	 */
	private static final long FAST_HALF_LIFE_MS = 21L * DAY_MS;
	/**
	 * Half-life for slowCounts, week-of-month and month counts.
	 */
	private static final long SLOW_HALF_LIFE_MS = 365L * 24L * 3600L * 1000L;
	/**
	 * Half-life applied only to fastCounts; for example, after four days fastCounts shrink to a
	 * quarter.
	 */
	private static final long MID_HALF_LIFE_MS = 2L * DAY_MS;
	/**
	 * decay() skips gaps shorter than this without moving lastDecayTime, so short gaps accumulate
	 * rather than being lost.
	 */
	private static final long MIN_DECAY_STEP_MS = 60L * 1000L;
	/**
	 * observe() drops events whose clock is behind lastEventTime by less than this; a larger jump
	 * restarts the session.
	 */
	private static final long MAX_BACKWARDS_SKEW_MS = 20L * 60L * 1000L;
	/**
	 * Window used by lastSeenTime() and by the liveness feature's linear fall-off.
	 */
	private static final long LIVENESS_TTL_MS = 3L * DAY_MS;

	// Indices into slotIndex[] produced by slotIndices().
	private static final int SLOT_DAY_PART = 0;
	private static final int SLOT_WEEK_OF_MONTH = 1;
	private static final int SLOT_MONTH = 2;

	// --- Feature positions in the precomputed feats array. ---
	private static final int F_TOP1_FM_COST = 0;          // log(P(item | previous item) / P(item | day part))
	private static final int F_TOP1_DT_COST = 1;          // log(P(item | day part) / P(item))
	private static final int F_TOP1_IT_COST = 2;          // log(P(item))
	private static final int F_TOP2_RF_COST = 3;          // -log(minutes since last use + 1), floored
	private static final int F_TOP4_LC_COST = 4;          // -log(recency rank + 1)
	private static final int F_TOP5_WEEKLY = 5;           // log(P(item | weekday slot) / P(item | day part))
	private static final int F_TOP6_WEEK_OF_MONTH = 6;    // log(P(item | week of month) / P_slow(item))
	private static final int F_TOP7_MONTHLY = 7;          // log(P(item | month) / P_slow(item))
	// Context slots 0..3 = log(P(item | context) / P(item)).
	private static final int F_CTX_PRIOR_BASE = 8;        // 8..11
	private static final int F_F3A_BURST = 12;            // exp(-Δt / 20min) decay; 0 if no recent burst
	private static final int F_F2A_TRANS_COST = 13;       // log(P(item | last two items) / P(item | previous item))
	private static final int F_LIVENESS = 14;             // linear decay over three days since last seen
	// Context slots 4..8 = log(P(item | context) / P(item)).
	private static final int F_CTX_PRIOR_HIGH = 15;       // 15..19
	/**
	 * Index 20, which has no constant, holds the short-term frequency feature written in
	 * computeFeatures().
	 */
	private static final int F_ITEM_PENALTY = 21;         // candidate is the previous item; weight may go negative

	/**
	 * Has to equal featureWeights.length: adagradSum is sized from it, while the update loops run
	 * over featureWeights.length.
	 */
	private static final int FEAT_COUNT = 22;

	// Step size floor term of the squared-gradient normalisation.
	private static final float ADAGRAD_EPSILON = 0.05F;

	public long lastSwitchTime;
	public String lastItem;
	public long lastDecayTime;
	public String currentItem;
	public long lastEventTime;
	public long eventCount;
	public final float[] featureWeights = new float[] {
			1.0f,  // F_TOP1_FM_COST
			1.0f,  // F_TOP1_DT_COST
			1.0f,  // F_TOP1_IT_COST
			0.5f,  // F_TOP2_RF_COST
			1.0f,  // F_TOP4_LC_COST
			0.5f,  // F_TOP5_WEEKLY
			0.3f,  // F_TOP6_WEEK_OF_MONTH
			0.3f,  // F_TOP7_MONTHLY
			0.5f,  0.5f, 0.5f, 0.5f, // Context slots 0..3
			1.0f,  // F_F3A_BURST
			0.2f,  // F_F2A_TRANS_COST
			0.5f,  // F_LIVENESS
			0.5f,  0.1f, 0.5f, 0.5f, 0.5f, // Context slots 4..8
			0.5f,  // fast counts
			0.0f   // F_ITEM_PENALTY
	};
	// Running average of squared gradients per feature.
	public final float[] adagradSum = new float[FEAT_COUNT];
	/**
	 * Slot i of every per-item array belongs to items.get(i); a removed item leaves "" in its slot
	 * so other indices keep their meaning.
	 */
	public final ArrayList<String> items = new ArrayList<String>();
	/**
	 * Reverse lookup from item name to slot, kept in step with items by allocateItem() and
	 * removeItem().
	 */
	public final HashMap<String, Integer> itemIndex = new HashMap<String, Integer>();
	/**
	 * Usage count on the 21-day half-life; together with slowCounts it forms the eviction score in
	 * allocateItem().
	 */
	public final float[] itemWeight = new float[MAX_ITEMS];
	/**
	 * Row is dayPart(), so there are 12 rows.
	 */
	public final float[][] dayPartCounts = new float[12][MAX_ITEMS];
	/**
	 * Row is the weekday and four-hour slot from slotIndices(): 7 × 6 = 42 rows.
	 */
	public final float[][] weekSlotCounts = new float[42][MAX_ITEMS];
	public final float[][] weekOfMonthCounts = new float[5][MAX_ITEMS];
	public final float[][] monthCounts = new float[12][MAX_ITEMS];
	public final float[] slowCounts = new float[MAX_ITEMS];
	public final float[] fastCounts = new float[MAX_ITEMS];
	/**
	 * One matrix per context slot, with rows sized by SLOT_SIZES and allocated in the constructor.
	 */
	public final float[][][] contextCounts = new float[SLOT_SIZES.length][][];
	public final long[] burstTime = new long[MAX_ITEMS];
	/**
	 * Keys are (older*MAX_ITEMS+previous)*MAX_ITEMS+next, counting three-item sequences.
	 */
	public final DecayingIntFloatMap contextTransitions = new DecayingIntFloatMap();
	/**
	 * Context value for slot 5 while a recent item exists; observe() resets it to -1.
	 */
	public int lastPredictionIndex = -1;
	// Per-item time the item was last seen as a candidate.
	public final HashMap<String, Long> candidateLiveness = new HashMap<String, Long>();
	/**
	 * Keys are previous*MAX_ITEMS+next; negative entries in keys[] are unused and skipped by every
	 * scan here.
	 */
	public final DecayingIntFloatMap pairTransitions = new DecayingIntFloatMap();
	public final long[] lastUsedTime = new long[MAX_ITEMS];
	/**
	 * Result buffer of slotIndices(), overwritten on each call.
	 */
	public final int[] slotIndex = new int[3];
	public final int[] contextIndexes = new int[SLOT_SIZES.length];
	/**
	 * rankScores through lastSeenTimes are scratch buffers grown on demand and reused across
	 * calls; computeFeatures() returns rankFeatures itself, so its result is only valid until the
	 * next call.
	 */
	public double[] rankScores = new double[0];
	public double[] rankTopScratch = new double[0];
	public float[] rankFeatures = new float[0];
	public final float[] slotTotals = new float[SLOT_SIZES.length];
	public long[] rankTimes = new long[0];
	public int[] itemIndexes = new int[0];
	public long[] lastSeenTimes = new long[0];

	public AdaptiveRanker() {
		// A starting squared-gradient average of 1 keeps early steps near gradient*scale/1.05
		// rather than dividing by a tiny root.
		Arrays.fill(adagradSum, 1.0F);
		for (int i = 0; i < contextCounts.length; i++) {
			contextCounts[i] = new float[SLOT_SIZES[i]][MAX_ITEMS];
		}
	}

	// 0..5 = four-hour bucket of a weekday, 6..11 = four-hour bucket of a weekend day.
	public static int dayPart(long now, Calendar calendar) {
		calendar.setTimeInMillis(now);
		int day = calendar.get(Calendar.DAY_OF_WEEK);
		boolean weekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY;
		// Example: Saturday at 14:30 gives 6 + 14/4 = 9.
		return (weekend ? 6 : 0) + calendar.get(Calendar.HOUR_OF_DAY) / 4;
	}

	// Read a sparse (row, value) column for one item of a count matrix.
	public static boolean readColumn(DataInputStream input, float[][] matrix, int item)
			throws IOException {
		// Count and row indices are single unsigned bytes, matching writeColumn(); a count above
		// the row count or an out-of-range row returns false, leaving rows already read in place.
		int count = input.readUnsignedByte();
		if (count > matrix.length) return false;
		for (int i = 0; i < count; i++) {
			int row = input.readUnsignedByte();
			if (row >= matrix.length) return false;
			// Only listed rows are assigned; other rows of the column keep whatever they held.
			matrix[row][item] = input.readFloat();
		}
		return true;
	}

	// Multiply the first itemCount counts by factor.
	public static void scaleRange(float[] counts, int itemCount, float factor) {
		for (int i = 0; i < itemCount; i++) {
			counts[i] *= factor;
		}
	}

	// Write the rows of one item's column whose value exceeds 0.01.
	public static void writeColumn(DataOutputStream output, float[][] matrix, int item)
			throws IOException {
		// Values at or below 0.01 are dropped, so they read back as unassigned; the first pass
		// counts kept rows because the count byte precedes them.
		int count = 0;
		for (float[] row : matrix) {
			if (row[item] > 0.01F) {
				count++;
			}
		}
		// The count fits a byte since the largest matrix has 42 rows.
		output.writeByte(count);
		for (int row = 0; row < matrix.length; row++) {
			if (matrix[row][item] <= 0.01F) {
				continue;
			}
			output.writeByte(row);
			output.writeFloat(matrix[row][item]);
		}
	}

	// Current value of each context slot; -1 where unavailable.
	public final int[] fillContextIndexes(ContextFeatures context, long now) {
		// -1 when no switch was ever recorded; otherwise 1 when the switch time is after the last
		// event and no more than SWITCH_WINDOW_MS beyond now, else 0.
		int switchState = lastSwitchTime == 0L
				? -1
				: lastEventTime < lastSwitchTime && lastSwitchTime <= SWITCH_WINDOW_MS + now ? 1 : 0;
		// Slot 5 holds lastPredictionIndex only while a recent item exists, and -1 otherwise.
		int timeBucket = recentItem(now) != null ? lastPredictionIndex : -1;
		// These values index rows of contextCounts, so each has to be -1 or below the matching
		// SLOT_SIZES entry.
		contextIndexes[0] = context.notifications;
		contextIndexes[1] = context.location;
		contextIndexes[2] = context.media;
		contextIndexes[3] = switchState;
		contextIndexes[4] = context.screen;
		contextIndexes[5] = timeBucket;
		contextIndexes[6] = context.charging;
		contextIndexes[7] = context.phoneUsage;
		contextIndexes[8] = context.network;
		return contextIndexes;
	}

	// Decay all accumulated counts. Called lazily on observe/rank.
	public final void decay(long now) {
		// The first call only sets the baseline time; nothing decays.
		if (lastDecayTime == 0L) {
			lastDecayTime = now;
			return;
		}
		long elapsed = now - lastDecayTime;
		// A backward clock re-baselines without decaying.
		if (elapsed < 0L) {
			lastDecayTime = now;
			return;
		}
		if (elapsed < MIN_DECAY_STEP_MS) return;
		// Example: 21 days elapsed gives fastFactor 0.5, slowFactor about 0.96 and midFactor
		// 0.5^10.5, about 0.0007.
		float fastFactor = (float) Math.pow(0.5, elapsed / (double) FAST_HALF_LIFE_MS);
		float slowFactor = (float) Math.pow(0.5, elapsed / (double) SLOW_HALF_LIFE_MS);
		float midFactor = (float) Math.pow(0.5, elapsed / (double) MID_HALF_LIFE_MS);
		int itemCount = items.size();

		// Only the first items.size() slots are scaled, since no slot past that is ever written.
		scaleRange(itemWeight, itemCount, fastFactor);
		for (float[] counts : dayPartCounts) {
			scaleRange(counts, itemCount, fastFactor);
		}
		for (float[] counts : weekSlotCounts) {
			scaleRange(counts, itemCount, fastFactor);
		}
		scaleRange(slowCounts, itemCount, slowFactor);
		scaleRange(fastCounts, itemCount, midFactor);
		for (float[] counts : weekOfMonthCounts) {
			scaleRange(counts, itemCount, slowFactor);
		}
		for (float[] counts : monthCounts) {
			scaleRange(counts, itemCount, slowFactor);
		}
		for (float[][] counts : contextCounts) {
			for (float[] counterCounts : counts) {
				scaleRange(counterCounts, itemCount, fastFactor);
			}
		}
		// Both transition maps decay with the same 21-day half-life as itemWeight.
		pairTransitions.decay(fastFactor);
		contextTransitions.decay(fastFactor);
		lastDecayTime = now;
	}

	// Feature vectors of all candidates, FEAT_COUNT values per candidate.
	public final float[] computeFeatures(
			List<String> candidates, Integer predictedItem, Integer contextItem, int dayPart,
			int[] timeSlots, int[] contexts, long now) {
		// slotTotals stays 0 for context slots that are -1 in this call; those slots are skipped
		// further down.
		Arrays.fill(slotTotals, 0f);

		// Totals of each count table over all tracked items.
		float itemSum = 0f;
		float FM_sum = 0f;
		float DT_sum = 0f;
		float weeklySum = 0f;
		float WeekOfMonthSum = 0f;
		float IT_sum = 0f;
		float MonthSum = 0f;

		int itemCount = items.size();
		float[] FM = dayPartCounts[dayPart];
		float[] weekly = weekSlotCounts[timeSlots[SLOT_DAY_PART]];
		float[] WeekOfMonth = weekOfMonthCounts[timeSlots[SLOT_WEEK_OF_MONTH]];
		float[] Month = monthCounts[timeSlots[SLOT_MONTH]];
		float[] slow = slowCounts;
		float[] fast = fastCounts;
		// Totals over all slots are the denominators of the smoothed probabilities below; a ""
		// slot adds its zeros.
		for (int j = 0; j < itemCount; j++) {
			itemSum += itemWeight[j];
			FM_sum += FM[j];
			weeklySum += weekly[j];
			WeekOfMonthSum += WeekOfMonth[j];
			MonthSum += Month[j];
			IT_sum += slow[j];
			DT_sum += fast[j];
		}
		for (int type = 0; type < contextCounts.length; type++) {
			int context = contexts[type];
			if (context >= 0) {
				float[] counts = contextCounts[type][context];
				float sum = 0f;
				for (int j = 0; j < itemCount; j++) sum += counts[j];
				slotTotals[type] = sum;
			}
		}
		float transitionTotal = 0f;
		// Outgoing pair-transition mass from the previous item, found by scanning every live key
		// whose high part, key / MAX_ITEMS, is that item.
		if (predictedItem != null)
			for (int k = 0; k < pairTransitions.keys.length; k++) {
				int key = pairTransitions.keys[k];
				if (key >= 0 && (key / MAX_ITEMS) == predictedItem) {
					transitionTotal += pairTransitions.values[k];
				}
			}
		// Both callers pass a null contextItem whenever predictedItem is null, so predictedItem is
		// set whenever it is unboxed here.
		int contextTransitionPredecessor = contextItem == null
				? -1
				: contextItem * MAX_ITEMS + predictedItem;
		float transitionFullSum = 0f;
		if (contextTransitionPredecessor >= 0) {
			for (int k = 0; k < contextTransitions.keys.length; k++) {
				int key = contextTransitions.keys[k];
				if (key >= 0 && (key / MAX_ITEMS) == contextTransitionPredecessor) {
					transitionFullSum += contextTransitions.values[k];
				}
			}
		}
		// At least 1 keeps the additive-smoothing denominators positive when no items are tracked.
		int n = Math.max(1, itemCount);
		int candidateCount = candidates.size();
		int featCount = featureWeights.length;
		if (rankTimes.length < candidateCount) {
			rankTimes = new long[candidateCount];
		}
		int requiredSize = candidateCount * featCount;
		if (rankFeatures.length < requiredSize) rankFeatures = new float[requiredSize];
		// Only the used prefix is cleared, so features left unset, such as priors for -1 context
		// slots or liveness, stay 0.
		Arrays.fill(rankFeatures, 0, requiredSize, 0f);
		long[] times = rankTimes;
		float[] feats = rankFeatures;

		if (itemIndexes.length < candidateCount) {
			itemIndexes = new int[candidateCount];
			lastSeenTimes = new long[candidateCount];
		}
		int[] indexValues = itemIndexes;
		long[] lastSeen = lastSeenTimes;
		for (int i = 0; i < candidateCount; i++) {
			String candidate = candidates.get(i);
			Integer index = itemIndex.get(candidate);
			indexValues[i] = index == null ? -1 : index;
			lastSeen[i] = lastSeenTime(candidate, now);
			// Recency time is the later of last use and last sighting as a candidate; unknown
			// items use only the sighting, and 0 means never.
			times[i] = Math.max(index == null ? 0L : lastUsedTime[index], lastSeen[i]);
		}
		for (int i = 0; i < candidateCount; i++) {
			int index = indexValues[i];
			Integer itemIndex = index < 0 ? null : index;

			// Overall probability adds 0.5 per item: itemSum 10, four items and iW 3 give 3.5/12 ≈
			// 0.29, an unknown candidate 0.5/12 ≈ 0.04. Each finer estimate below adds 2
			// pseudo-counts of the coarser one (30 for pair transitions), so sparse tables fall
			// back towards it and the log ratios stay finite.
			float iW = itemIndex == null ? 0f : itemWeight[itemIndex];
			// Smoothed probabilities, each shrunk towards the coarser estimate.
			float precision = (iW + 0.5f) / (itemSum + n * 0.5f);
			float precisionFM = ((itemIndex == null ? 0f : FM[itemIndex]) + 2f * precision) / (FM_sum + 2f);
			float precisionW = (precisionFM * 2f + (itemIndex == null ? 0f : weekly[itemIndex])) / (weeklySum + 2f);
			float pIT = ((itemIndex == null ? 0f : slow[itemIndex]) + 0.5f) / (IT_sum + 0.5f * n);
			float precisionWoM = ((itemIndex == null ? 0f : WeekOfMonth[itemIndex]) + 2f * pIT)
					/ (WeekOfMonthSum + 2f);
			float precisionM = ((itemIndex == null ? 0f : Month[itemIndex]) + 2f * pIT)
					/ (MonthSum + 2f);
			// Pair transitions blend with the day-part estimate.
			float precisionTransition = predictedItem != null
					? (precisionFM * 30f + (itemIndex == null
					? 0f : pairTransitions.get(predictedItem * MAX_ITEMS + itemIndex))) / (transitionTotal + 30f) : precisionFM;

			// A lastUse of 0 keeps the one-year floor of about -13.17; use 59 minutes ago gives
			// -log(60) ≈ -4.09.
			long lastUse = times[i];
			// Temporal cost uses a logarithmic signal, floored at one year.
			float timeCost = negLogMinutesPerYear;
			if (lastUse != 0L) {
				timeCost = Math.max(timeCost, (float) -Math.log(Math.max(0L, now - lastUse) / 60000d + 1d));
			}
			// Recency rank counts candidates with a strictly later time: the latest gets 0 and
			// feature 0, the fourth gets -log 4 ≈ -1.39, and ties share a rank. The loop is
			// quadratic in candidate count.
			int iterMonth = 0;
			for (int j = 0; j < candidateCount; j++) {
				if (times[j] > times[i]) iterMonth++;
			}
			int context = iterMonth;
			float pContextTransition = contextTransitionPredecessor >= 0 ? (precisionTransition * 2f
					+ (itemIndex == null ? 0f : contextTransitions.get(contextTransitionPredecessor * MAX_ITEMS
					+ itemIndex))) / (transitionFullSum + 2f) : precisionTransition;
			int base = i * featCount;

			// With unit weights, features 0, 1 and 2 sum to log(precisionTransition), the finest
			// blended estimate.
			feats[base + F_TOP1_FM_COST] = (float) Math.log(precisionTransition / precisionFM);
			feats[base + F_TOP1_DT_COST] = (float) Math.log(precisionFM / precision);
			feats[base + F_TOP1_IT_COST] = (float) Math.log(precision);
			feats[base + F_TOP2_RF_COST] = timeCost;
			feats[base + F_TOP4_LC_COST] = (float) -Math.log(context + 1);
			feats[base + F_TOP5_WEEKLY] = (float) Math.log(precisionW / precisionFM);
			feats[base + F_TOP6_WEEK_OF_MONTH] = (float) Math.log(precisionWoM / pIT);
			feats[base + F_TOP7_MONTHLY] = (float) Math.log(precisionM / pIT);
			// Context slot priors.
			for (int t = 0; t < contextCounts.length; t++) {
				int slot = contexts[t];
				if (slot < 0) continue;
				// Context prior: that slot's count plus 2 pseudo-counts of precision, over the
				// slot total for the current context value plus 2.
				float It = (itemIndex == null ? 0f : contextCounts[t][slot][itemIndex]) + 2f * precision;
				float precisionFS = It / (slotTotals[t] + 2f);
				// Slots 0..3 land at positions 8..11 and slots 4..8 at 15..19.
				feats[base + (t < 4 ? F_CTX_PRIOR_BASE + t : F_CTX_PRIOR_HIGH + (t - 4))] = (float) Math.log(precisionFS / precision);
			}

			// dynamic/burst feats
			long bt = itemIndex == null ? 0L : burstTime[itemIndex];
			// Nonzero only when the burst time is after the last use, not in the future and under
			// 12 hours old; 1.2E6 ms is 20 minutes, so a 20-minute-old burst gives about 0.37.
			feats[base + F_F3A_BURST] = (itemIndex != null && bt > lastUsedTime[itemIndex]
					&& bt <= now && (now - bt) < BURST_WINDOW_MS) ? (float) Math.exp(-(now - bt) / 1.2E6) : 0;

			feats[base + F_F2A_TRANS_COST] = (float) Math.log(pContextTransition / precisionTransition);
			// Flags the candidate that is the current item; its weight is the only one allowed
			// below zero, so it can push that item down.
			if (predictedItem != null && indexValues[i] == predictedItem) {
				feats[base + F_ITEM_PENALTY] = 1f;
			}

			// Short-term (fast decaying) frequency against the overall estimate.
			feats[base + 20] = (float) Math.log(((itemIndex == null ? 0f : fast[itemIndex])
					+ 2f * precision) / (DT_sum + 2f) / precision);
			long seenTime = lastSeen[i];
			// Example: an item seen 36 hours ago gives 1 - 0.5 = 0.5; items with itemWeight of 3
			// or more keep 0.
			if (seenTime > 0 && iW < 3f) {
				// Rarely used items recently seen as candidates: decays linearly over three days.
				feats[base + F_LIVENESS] = 1f - (now - seenTime) / (float) LIVENESS_TTL_MS;
			}
		}
		return feats;
	}

	// Time the item was last seen as a candidate, or 0 if unknown or three days old.
	public final long lastSeenTime(String item, long now) {
		Long time = candidateLiveness.get(item);
		// Also 0 when the recorded time lies after now.
		if (time == null || now < time || now - time >= LIVENESS_TTL_MS) return 0;
		return time;
	}

	// Clear all learned state for an item slot.
	public final void resetItem(int itemIndex) {
		itemWeight[itemIndex] = 0f;
		lastUsedTime[itemIndex] = 0L;
		slowCounts[itemIndex] = 0f;
		fastCounts[itemIndex] = 0f;
		burstTime[itemIndex] = 0L;

		// The item's column is zeroed in every count table so the next occupant of the slot starts
		// empty.
		for (float[][] matrix : new float[][][]{dayPartCounts, weekSlotCounts, weekOfMonthCounts, monthCounts}) {
			for (float[] row : matrix) row[itemIndex] = 0f;
		}
		for (float[][] matrix : contextCounts) for (float[] row : matrix) row[itemIndex] = 0f;
		pairTransitions.removeMatching(new GridFilter(itemIndex, 0));
		contextTransitions.removeMatching(new GridFilter(itemIndex, 1));
	}

	// Slot of the item; reuses a free slot or evicts the weakest item other than context.
	public final int allocateItem(String item, Integer context) {
		// Lookup order: existing slot, then the first "" slot left by removeItem(), then a new
		// slot while below MAX_ITEMS, else eviction.
		Integer existing = itemIndex.get(item);
		if (existing != null) return existing;
		int empty = items.indexOf("");
		if (empty >= 0) {
			items.set(empty, item);
			itemIndex.remove("");
			itemIndex.put(item, empty);
			return empty;
		}
		if (items.size() < MAX_ITEMS) {
			items.add(item);
			itemIndex.put(item, items.size() - 1);
			return items.size() - 1;
		}
		// Eviction takes the smallest itemWeight+slowCounts, skipping context so the predecessor
		// linked by the new transition survives; ties keep the lower slot.
		int lowest = -1;
		for (int j = 0; j < items.size(); j++) {
			if (context != null && j == context) continue;
			if (lowest < 0 ||
					itemWeight[j] + slowCounts[j] < itemWeight[lowest] + slowCounts[lowest]) lowest = j;
		}
		// The evicted item's data and transitions are cleared before its name is replaced.
		resetItem(lowest);
		itemIndex.remove(items.get(lowest));
		items.set(lowest, item);
		itemIndex.put(item, lowest);
		return lowest;
	}

	// Learn from the item opened among the shown candidates, then update all counts.
	public final void observe(String item, long now, Calendar calendar,
	                          ArrayList<String> candidates, ContextFeatures context) {
		if (item == null) return;
		// Clock moved backwards: ignore small skews, otherwise restart the session.
		if (now < lastEventTime) {
			// A backwards step under 20 minutes drops the whole event; a larger one clears the
			// current item and re-baselines event and decay times.
			if (lastEventTime - now < MAX_BACKWARDS_SKEW_MS) return;
			currentItem = null; lastEventTime = now; lastDecayTime = now;
		}

		// Decay runs before any counts are read so the features and the later increments share one
		// time base.
		decay(now);
		int dayPart = dayPart(now, calendar);
		int[] slots = slotIndices(now, calendar);
		String recent = recentItem(now);
		// previousIndex is the item opened within the idle window; lastIndex, the one before it,
		// is only looked up when previousIndex exists.
		Integer previousIndex = recent == null ? null : itemIndex.get(recent);
		Integer lastIndex = previousIndex == null || lastItem == null
				? null : itemIndex.get(lastItem);

		int[] contexts = fillContextIndexes(context, now);

		// Learning needs at least two candidates including the opened item; otherwise only the
		// counts are updated.
		if (candidates != null && candidates.size() > 1 && candidates.contains(item)) {
			float[] feats = computeFeatures(candidates, previousIndex, lastIndex, dayPart, slots, contexts, now);
			int featCount = featureWeights.length;
			int targetIndex = candidates.indexOf(item);

			// logits = dot(weights, f_i).
			if (rankScores.length < candidates.size()) {
				rankScores = new double[candidates.size()];
			}
			double[] logits = rankScores;
			int n = candidates.size();
			double max = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < n; i++) {
				int base = i * featCount;
				float sum = 0f;
				for (int j = 0; j < featureWeights.length; j++) {
					sum += featureWeights[j] * feats[base + j];
				}
				max = Math.max(max, logits[i] = sum);
			}
			// Rank counts strictly higher logits, so ties favour the target.
			int rank = 0;
			for (int i = 0; i < n; i++) {
				if (logits[i] > logits[targetIndex]) rank++;
			}
			// Outside the top 12: no update.
			if (rank < PUBLIC_SUGGESTION_COUNT) {

				// Logit of the 12th best candidate.
				if (rankTopScratch.length < n) {
					rankTopScratch = new double[n];
				}
				double[] sorted = rankTopScratch;
				System.arraycopy(logits, 0, sorted, 0, n);
				Arrays.sort(sorted, 0, n);
				// sorted is ascending, so index n-12 holds the 12th highest logit, or the lowest
				// when fewer than 12 exist, which keeps every candidate; all ties with the
				// threshold are kept.
				double threshold = sorted[Math.max(0, n - PUBLIC_SUGGESTION_COUNT)];

				// Stable exponential softmax over the top 12.
				double Z = 0;
				// Subtracting max keeps exp() in range; the best candidate contributes exactly 1,
				// so Z is at least 1. logits is overwritten with these weights.
				for (int i = 0; i < n; i++) {
					double exp = logits[i] >= threshold
							? Math.exp(logits[i] - max)
							: 0.0;
					logits[i] = exp;
					Z += exp;
				}

				// Learning rate shrinks with the number of observed events.
				float dynamicScale = (425f / (eventCount + 500L) + 0.15f) * 0.02f;

				for (int j = 0; j < featureWeights.length; j++) {
					double expected = 0;
					for (int i = 0; i < n; i++) {
						expected += (logits[i] / Z) * feats[i * featCount + j];
					}
					// Gradient of the target's log-probability: its feature value minus the
					// softmax expectation over the top candidates.
					float gradient = (float) (feats[targetIndex * featCount + j] - expected);
					// adagradSum is updated in place to 1% of the new squared gradient plus 99% of
					// the old; the step divides by its root plus 0.05.
					float step = gradient * dynamicScale / ((float) Math.sqrt(
							adagradSum[j] = 0.00999999F * gradient * gradient + adagradSum[j] * 0.99F) + ADAGRAD_EPSILON);
					// Weights are clamped to [0, 5], except the previous-item penalty, which may
					// fall to -5.
					featureWeights[j] = Math.max(j == F_ITEM_PENALTY ? -5.0f : 0.0f,
							Math.min(5.0f, featureWeights[j] + step));
				}
			}
		}

		// previousIndex is protected from eviction so the pair key built below still refers to the
		// predecessor.
		int index = allocateItem(item, previousIndex);
		// Each open adds 1 to the overall, time-slot, slow, fast and active context counts.
		itemWeight[index] += 1f;
		dayPartCounts[dayPart][index] += 1f;
		weekSlotCounts[slots[SLOT_DAY_PART]][index] += 1f;
		weekOfMonthCounts[slots[SLOT_WEEK_OF_MONTH]][index] += 1f;
		monthCounts[slots[SLOT_MONTH]][index] += 1f;
		slowCounts[index] += 1f;
		fastCounts[index] += 1f;
		for (int t = 0; t < contextCounts.length; t++) {
			int slot = contexts[t];
			if (slot >= 0) {
				contextCounts[t][slot][index] += 1f;
			}
		}

		if (previousIndex != null) {
			pairTransitions.put(previousIndex * MAX_ITEMS + index, 1f, true);
		}
		if (lastIndex != null) {
			// Slot numbers were captured before allocateItem(), which may have evicted and reused
			// the older item's slot; the name checks stop a triple being stored against a
			// different item.
			if (lastItem.equals(items.get(lastIndex))
					&& recent.equals(items.get(previousIndex))) {
				contextTransitions.put((lastIndex * MAX_ITEMS + previousIndex) * MAX_ITEMS + index, 1f, true);
			}
		}
		// lastItem becomes the previous current item and currentItem the opened one, so the next
		// event sees a two-step history.
		lastUsedTime[index] = now;
		lastItem = recent;
		currentItem = item;
		lastEventTime = now;
		lastPredictionIndex = -1;
		eventCount++;
	}

	public final String recentItem(long time) {
		// Null when nothing is open or IDLE_MS has passed, e.g. 25 minutes after the last event.
		if (currentItem != null && time - lastEventTime < IDLE_MS) return currentItem;
		return null;
	}

	// Rank candidates by descending score.
	public final ArrayList<String> rank(ArrayList<String> candidates,
	                                    long now, Calendar calendar, ContextFeatures context) {
		// Same decay, context and feature path as observe(), without touching weights or counts.
		decay(now);
		int dayPart = dayPart(now, calendar);
		int[] slots = slotIndices(now, calendar);
		String recent = recentItem(now);
		Integer previousIndex = recent == null ? null : itemIndex.get(recent);
		Integer lastIndex = previousIndex == null || lastItem == null
				? null : itemIndex.get(lastItem);
		int n = candidates.size();

		float[] scores = new float[n];
		float[] feats = computeFeatures(candidates, previousIndex, lastIndex, dayPart, slots,
				fillContextIndexes(context, now), now);
		int featCount = featureWeights.length;

		for (int i = 0; i < n; i++) {
			int base = i * featCount;
			float sum = 0f;
			for (int j = 0; j < featureWeights.length; j++) {
				sum += featureWeights[j] * feats[base + j];
			}
			scores[i] = sum;
		}
		// Sort by descending score: inverted order-preserving float bits, index in the low word.
		long[] order = new long[n];
		for (int i = 0; i < n; i++) {
			int bits = Float.floatToIntBits(scores[i]);
			// Negative floats get their magnitude bits flipped so signed int order matches float
			// order; e.g. -1.0 then sorts below -0.5.
			int sortBits = bits ^ ((bits >> 31) & 0x7fffffff);
			// Complementing puts the highest score first after an ascending sort; the index in the
			// low 32 bits breaks ties in input order.
			order[i] = ((long) (~sortBits) << 32) | i;
		}
		Arrays.sort(order);
		ArrayList<String> sorted = new ArrayList<String>(n);
		for (int i = 0; i < n; i++) {
			int itemIndex = (int) (order[i] & 0xffffffffL);
			sorted.add(candidates.get(itemIndex));
		}
		return sorted;
	}

	public final boolean removeItem(String item) {
		// "" marks free slots, so it cannot be removed as an item.
		if (item.isEmpty()) return false;
		Integer index = itemIndex.remove(item);
		if (index == null) return false;
		// The slot stays in items as "" so other indices, and transition keys built from them,
		// keep their meaning.
		resetItem(index); items.set(index, "");
		if (item.equals(currentItem)) {
			currentItem = null;
		}
		if (item.equals(lastItem)) {
			lastItem = null;
		}
		return true;
	}

	/**
	 * Field order here is the stored format; a reader has to follow it exactly.
	 */
	public final byte[] toBytes() {
		DecayingIntFloatMap transitions = contextTransitions;
		DecayingIntFloatMap graph = pairTransitions;
		ArrayList<String> itemList = items;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			output.writeInt(STATE_VERSION);
			for (float weight : featureWeights) output.writeFloat(weight);
			for (float counter : adagradSum) output.writeFloat(counter);
			output.writeLong(lastDecayTime);
			// Null names are written as the empty string.
			output.writeUTF(currentItem == null ? "" : currentItem);
			output.writeLong(lastEventTime);
			output.writeLong(eventCount);
			output.writeLong(lastSwitchTime);
			output.writeUTF(lastItem == null ? "" : lastItem);
			// Only the low byte is written, so -1 is stored as 0xFF.
			output.writeByte(lastPredictionIndex);
			// Item count as a short, then per slot its name, scalar fields and the sparse column
			// of each count table, in fixed order.
			output.writeShort(itemList.size());
			for (int item = 0; item < itemList.size(); item++) {
				output.writeUTF(itemList.get(item));
				output.writeFloat(itemWeight[item]);
				output.writeLong(lastUsedTime[item]);
				output.writeFloat(slowCounts[item]);
				output.writeLong(burstTime[item]);
				output.writeFloat(fastCounts[item]);
				for (float[][] columns : new float[][][]
						{dayPartCounts, weekSlotCounts, weekOfMonthCounts, monthCounts}) {
					writeColumn(output, columns, item);
				}
				for (float[][] matrix : contextCounts) writeColumn(output, matrix, item);
			}
			// Pair keys fit a short since the largest is 79*80+79 = 6399; only live entries follow
			// the size.
			output.writeShort(graph.size);
			for (int k = 0; k < graph.keys.length; k++) {
				int key = graph.keys[k];
				if (key < 0) continue;
				output.writeShort(key);
				output.writeFloat(graph.values[k]);
			}
			// Triple keys reach 511999 and need a full int.
			output.writeInt(transitions.size);
			for (int k = 0; k < transitions.keys.length; k++) {
				if (transitions.keys[k] < 0) continue;
				output.writeInt(transitions.keys[k]);
				output.writeFloat(transitions.values[k]);
			}
			output.flush();
			return bytes.toByteArray();
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	// Slot layout:
	//   SLOT_DAY_PART     : weekday 0..6 (Monday = 0) × 6 four-hour buckets -> 0..41
	//   SLOT_WEEK_OF_MONTH: 0..4
	//   SLOT_MONTH        : 0..11
	// stored into slotIndex[].
	public final int[] slotIndices(long now, Calendar calendar) {
		calendar.setTimeInMillis(now);
		int day = calendar.get(Calendar.DAY_OF_WEEK);
		// Maps Calendar's Sunday=1..Saturday=7 to Monday=0..Sunday=6; e.g. Monday (2) gives 0 and
		// Sunday (1) gives 6.
		int weekDay = (day + 5) % 7;
		slotIndex[SLOT_DAY_PART] = weekDay * 6 + calendar.get(Calendar.HOUR_OF_DAY) / 4;
		// Days 1..7 give 0, day 15 gives 2, and days 29..31 all give 4.
		slotIndex[SLOT_WEEK_OF_MONTH] = Math.min(4, (calendar.get(Calendar.DAY_OF_MONTH) - 1) / 7);
		// Calendar.MONTH is 0-based, matching the 12 rows of monthCounts.
		slotIndex[SLOT_MONTH] = calendar.get(Calendar.MONTH);
		return slotIndex;
	}

}

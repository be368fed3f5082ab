package dsl;

import kotlin.ranges.RangesKt;

/**
 * Doubling backoff: 50 ms per pass, doubled at most 30 times, capped at a maximum.
 */
public final class BackoffCalculator {

    public static final BackoffCalculator INSTANCE = new BackoffCalculator();

    private BackoffCalculator() {
    }

    /**
     * For {@code maxMs <= 50} the cap itself (not below zero) is returned; an overflowing
     * product falls back to {@code maxMs}.
     */
    public final long boundedBackoff(int pass, long maxMs) {
        if (maxMs <= 50L) {
            return RangesKt.coerceAtLeast(maxMs, 0L);
        }
        // Negative passes count as 0 and passes above 30 as 30. Pass 3 gives 50 << 3 = 400 ms,
        // then capped at maxMs.
        int shift = RangesKt.coerceIn(pass, 0, 30);
        long doubled = 50L << shift;
        if (doubled <= 0) {
            return maxMs;
        }
        return RangesKt.coerceAtMost(doubled, maxMs);
    }
}

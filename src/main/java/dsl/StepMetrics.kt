/*
 * Accumulates per-key nanosecond totals, per-key counts, and up to ten distinct short retry and
 * wasted-wait reasons, all guarded by the instance lock. It reports them as a MetricsSnapshot with
 * durations in milliseconds. Callers take a PhaseMark from now() and later pass it to
 * recordElapsed or recordWastedWait. drain returns the snapshot and clears all state in one locked
 * step.
 */
package dsl

import kotlin.time.TimeSource

// Thread-safe accumulator for step timings and wait counts.
class StepMetrics {

    // A call-site phase token: `val mark = metrics.now()` → `metrics.recordElapsed(…, mark)`.
    @JvmInline
    value class PhaseMark(private val value: TimeSource.Monotonic.ValueTimeMark) {
        /**
         * The monotonic time source keeps the elapsed value independent of wall-clock changes.
         */
        fun elapsedNanos(): Long = value.elapsedNow().inWholeNanoseconds
    }

    private val durations = LinkedHashMap<String, Long>() // nanos
    private val counts = LinkedHashMap<String, Int>()
    private val retryReasons = ArrayList<String>()
    private val wastedReasons = ArrayList<String>()
    private val clock = TimeSource.Monotonic

    @Synchronized
    fun reset() {
        durations.clear(); counts.clear(); retryReasons.clear(); wastedReasons.clear()
    }

    fun now(): PhaseMark = PhaseMark(clock.markNow())

    fun recordElapsed(key: String, mark: PhaseMark) {
        addDuration(key, mark.elapsedNanos())
    }

    @Synchronized
    fun addDuration(key: String, nanos: Long) {
        // Negative durations add zero, but each call still increments the key's count, so counts
        // track calls while durations track totals.
        durations[key] = (durations[key] ?: 0L) + nanos.coerceAtLeast(0L)
        counts[key] = (counts[key] ?: 0) + 1
    }

    fun addMillis(key: String, millis: Long) = addDuration(key, millis * 1_000_000L)

    @Synchronized
    fun addCount(key: String, n: Int = 1) {
        counts[key] = (counts[key] ?: 0) + n
    }

    @Synchronized
    fun recordRetry(reason: String) {
        counts["retries"] = (counts["retries"] ?: 0) + 1
        // Keeps only the first line of the reason, trimmed and cut to 160 characters; a blank
        // reason becomes "unknown".
        val short = reason.lineSequence().firstOrNull().orEmpty().trim().take(160).ifEmpty { "unknown" }
        if (short !in retryReasons && retryReasons.size < 10) retryReasons += short
    }

    /**
     * All three wasted-wait variants add into the "wastedWaitMs" key, which holds nanoseconds
     * until snapshot converts it.
     */
    fun recordWastedWait(reason: String, mark: PhaseMark) {
        recordElapsed("wastedWaitMs", mark)
        recordWastedReason(reason)
    }

    fun recordWastedWaitMillis(reason: String, millis: Long) {
        addMillis("wastedWaitMs", millis)
        recordWastedReason(reason)
    }

    fun recordWastedWaitIfPositive(reason: String, nanos: Long) {
        if (nanos <= 0L) return
        addDuration("wastedWaitMs", nanos)
        recordWastedReason(reason)
    }

    @Synchronized
    fun getDuration(key: String): Long = durations[key] ?: 0L

    @Synchronized
    private fun recordWastedReason(reason: String) {
        val short = reason.take(160)
        if (short !in wastedReasons && wastedReasons.size < 10) wastedReasons += short
    }

    @Synchronized
    fun snapshot(): MetricsSnapshot {
        val ms = LinkedHashMap<String, Long>()
        // Adding 500_000 rounds half up, e.g. 1_499_999 ns gives 1 ms and 1_500_000 ns gives 2 ms.
        for ((k, ns) in durations) ms[k] = (ns + 500_000L) / 1_000_000L // nanos → rounded millis
        val snap = MetricsSnapshot(ms, LinkedHashMap(counts), retryReasons.toList(), wastedReasons.toList())
        return if (snap.isEmpty) MetricsSnapshot.empty() else snap
    }

    @Synchronized
    fun drain(): MetricsSnapshot = snapshot().also { reset() }

    /**
     * Wraps record so that each call also adds its own run time under key, and this time is
     * recorded even when record throws.
     */
    fun timed(record: (Long) -> Unit, key: String): (Long) -> Unit = { millis ->
        val mark = now()
        try { record(millis) } finally { recordElapsed(key, mark) }
    }

    companion object
}

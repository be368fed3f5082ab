package dsl

object PollingWaiter {

    data class Outcome(val still: Boolean, val waitedMs: Long, val reads: Int)

    // Polls [value] until it has been non-null and unchanged for 300 ms (=> still), or until [timeoutMs] elapses or the read budget runs out.
    fun poll(
        timeoutMs: Long?,
        value: () -> String?,
        sleep: (Long) -> Unit,
        now: () -> Long,
    ): Outcome {
        val start = now()
        /**
         * A null timeout means 3 s. It is clamped to 1 ms..60 s.
         */
        val timeout = (timeoutMs ?: 3_000L).coerceIn(1L, 60_000L)
        val end = start + timeout
        /**
         * Example: 3000 ms allows 62 reads, which ends the loop even if now() stops advancing.
         */
        val maxReads = timeout / 50L + 2
        var prev = value(); var reads = 1
        var sameSince = now()
        while (true) {
            val t = now()
            // Stillness is checked before the deadline, so a value that settles right at the end
            // still counts. Null never counts as still.
            if (prev != null && t - sameSince >= 300L) return Outcome(true, t - start, reads)
            if (t >= end || reads >= maxReads) return Outcome(false, t - start, reads)
            // Never sleeps past the deadline.
            sleep(minOf(50L, end - t))
            val v = value(); reads++
            if (v == null || v != prev) { prev = v; sameSince = now() }
        }
    }
}

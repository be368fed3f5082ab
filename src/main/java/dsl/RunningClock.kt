package dsl

/**
 * Tracks elapsed command time from a base taken from the context's clock when
 * the tracker is created.
 */
internal class RunningClock(private val source: ExecutionContext) {
    /**
     * A clock that reports null counts as 0.
     */
    private val base: Long = source.clock() ?: 0L
    private var offset: Long = 0L

    /** Adds [ms] of elapsed command time and returns the timeout check's result for
     *  the later of the context's current clock and the base plus the accumulated time. */
    fun advance(ms: Long): Long? {
        offset += ms
        val now = source.clock()
        // Taking the later value keeps the checked time moving even when the clock stalls or
        // reports null. For example, with base 1000, two advance(200) calls and the clock still at
        // 1000, 1400 is checked.
        return checkTimeout(source, maxOf(now ?: 0L, base + offset))
    }
}

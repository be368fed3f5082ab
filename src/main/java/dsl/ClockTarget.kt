package dsl

import java.time.LocalDateTime

/** Where a clock set lands: an absolute instant or a wall-clock time. */
sealed interface ClockTarget {
    /** An absolute instant in epoch milliseconds. */
    data class At(val epochMs: Long) : ClockTarget

    /** A local wall-clock time. */
    data class Wall(val time: LocalDateTime) : ClockTarget
}

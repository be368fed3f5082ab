package dsl

import kotlin.sequences.Sequence

/** D-pad geometry: picks the next rect in a [Direction] from the
 *  current one and the point to aim at on it. */
object FocusNavigator {
    /**
     * Returns the first rect in [snapshot] whose edge on the [direction]
     * side lies at least half of [current]'s span (and at least 2)
     * beyond [current]'s same edge, or [bounds] when none does.
     */
    fun nearest(
        current: DragRect,
        snapshot: Sequence<DragRect>,
        direction: Direction,
        bounds: DragRect,
    ): DragRect {
        // Half the span along the move axis, with a floor of 2: a 10-wide rect needs a gap of 5, a
        // 3-wide one needs 2.
        val minGap = maxOf(2.0, span(current, direction) / 2)
        // Snapshot order decides: the first rect clearing the gap wins, even if a later one is
        // closer.
        return snapshot.firstOrNull { candidate -> gapTo(current, candidate, direction) >= minGap } ?: bounds
    }

    /** Point 2 units inside [other]'s edge on the [direction] side, level
     *  with [current]'s centre on the other axis, clamped to 2 units
     *  inside [bounds] (defaults to [other]). */
    fun anchorPoint(current: DragRect, other: DragRect, direction: Direction, bounds: DragRect = other): Pair<Double, Double> {
        val raw = when (direction) {
            Direction.LEFT -> Pair(other.left + 2, current.centerY())
            Direction.RIGHT -> Pair(other.right - 2, current.centerY())
            Direction.UP -> Pair(current.centerX(), other.top + 2)
            Direction.DOWN -> Pair(current.centerX(), other.bottom - 2)
        }
        // coerceIn throws when bounds is under 4 units wide or tall, since the lower limit would
        // pass the upper.
        return Pair(
            raw.first.coerceIn(bounds.left.toDouble() + 2, bounds.right.toDouble() - 2),
            raw.second.coerceIn(bounds.top.toDouble() + 2, bounds.bottom.toDouble() - 2),
        )
    }

    private fun span(rect: DragRect, direction: Direction): Double = when (direction) {
        Direction.LEFT, Direction.RIGHT -> rect.right - rect.left
        Direction.UP, Direction.DOWN -> rect.bottom - rect.top
    }

    /**
     * Positive when the candidate's edge lies further in the direction: moving right from
     * right=100 to right=108 gives 8.
     */
    private fun gapTo(current: DragRect, candidate: DragRect, direction: Direction): Double = when (direction) {
        Direction.RIGHT -> candidate.right - current.right
        Direction.LEFT -> current.left - candidate.left
        Direction.DOWN -> candidate.bottom - current.bottom
        Direction.UP -> current.top - candidate.top
    }
}

package dsl

/**
 * How a run ended: its status, every event in order, how long it took, and the metrics counted
 * before the first command.
 */
data class FlowOutcome(
    val status: FlowStatus,
    val events: List<E2eEvent>,
    val durationMs: Long? = null,
    val metrics: MetricsSnapshot = MetricsSnapshot.empty(),
    /** Commands that completed with an optional failure, hooks left out. */
    val warnings: Int = 0,
)

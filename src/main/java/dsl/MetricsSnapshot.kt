/*
 * Serializable per-command metrics: named durations and counts, plus retry and wasted-time
 * reasons, all defaulting to empty.
 */
package dsl

import kotlinx.serialization.Serializable

/** What [StepMetrics] counted for one command: durations in ms, counts and reasons. */
@Serializable
data class MetricsSnapshot(
    val durations: Map<String, Long> = emptyMap(),
    val counts: Map<String, Int> = emptyMap(),
    val retryReasons: List<String> = emptyList(),
    val wastedReasons: List<String> = emptyList(),
) {
    /**
     * True for the default instance, and for any snapshot whose four collections are all empty.
     */
    val isEmpty: Boolean
        get() = durations.isEmpty() && counts.isEmpty() && retryReasons.isEmpty() && wastedReasons.isEmpty()

    companion object {
        // One shared instance; empty() always returns this same object.
        private val EMPTY = MetricsSnapshot()
        fun empty() = EMPTY
    }
}

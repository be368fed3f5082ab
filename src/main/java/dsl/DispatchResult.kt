package dsl

/**
 * What a single step dispatch produces, beyond the successful dispatch
 * itself.
 */
data class DispatchResult(
    /** File paths the step produced. */
    val artifacts: List<String> = emptyList(),
    /** Progress events the step emitted. */
    val events: List<E2eEvent> = emptyList(),
    /** The attempt that settled the step. */
    val attempt: Int = 1,
    /** An issue worth showing; `null` when nothing is off. */
    val warning: ErrorInfo? = null,
)

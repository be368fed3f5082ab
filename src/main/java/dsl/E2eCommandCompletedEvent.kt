/*
 * Describes a serializable event for one completed command in a flow run, carrying its timing,
 * phases, counts, retry reasons, attempt number and an optional ErrorInfo, as a subtype of
 * E2eEvent.
 */
package dsl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName sets command.completed as this subtype's polymorphic type name, and input may leave
 * out any defaulted property, such as attempt, which then decodes as 1.
 */
@Serializable
@SerialName("command.completed")
data class E2eCommandCompletedEvent(
    override val runId: String,
    override val timestampEpochMs: Long? = null,
    val flowId: String,
    val commandId: String,
    val durationMs: Long? = null,
    val artifacts: List<String> = emptyList(),
    val phases: Map<String, Long> = emptyMap(),
    val counts: Map<String, Int> = emptyMap(),
    val retryReasons: List<String> = emptyList(),
    val attempt: Int = 1,
    val sourceText: String? = null,
    val endsLine: Boolean = true,
    val optionalFailure: ErrorInfo? = null,
    val waitMisses: List<String> = emptyList(),
) : E2eEvent()

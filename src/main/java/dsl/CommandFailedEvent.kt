package dsl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A command that failed the flow: its kind of failure, message and what was measured. */
@Serializable
@SerialName("command.failed")
data class CommandFailedEvent(
    override val runId: String,
    override val timestampEpochMs: Long? = null,
    val flowId: String,
    val commandId: String,
    val kind: String,
    val message: String,
    val expectedPath: String? = null,
    val baselinePath: String? = null,
    val durationMs: Long? = null,
    val durations: Map<String, Long> = emptyMap(),
    val regions: Map<String, Int> = emptyMap(),
    val retryReasons: List<String> = emptyList(),
    val attempt: Int = 1,
    val commandText: String? = null,
    val wasted: List<String> = emptyList(),
) : E2eEvent()

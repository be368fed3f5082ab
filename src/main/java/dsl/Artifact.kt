package dsl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A line a command reports, such as a log message or what a step changed. */
@Serializable
@SerialName("artifact")
data class Artifact(
    override val runId: String,
    override val timestampEpochMs: Long? = null,
    val flowId: String,
    val commandId: String,
    val message: String,
) : E2eEvent()

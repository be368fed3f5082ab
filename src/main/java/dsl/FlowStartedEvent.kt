package dsl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The first event of a run. */
@Serializable
@SerialName("flow.started")
data class FlowStartedEvent(
    override val runId: String,
    override val timestampEpochMs: Long? = null,
    val summary: FlowSummary,
    val flowId: String,
    val requestedArtifactPath: String? = null,
) : E2eEvent()

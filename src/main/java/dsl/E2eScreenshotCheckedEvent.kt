/*
 * Records the result of one screenshot comparison in an end-to-end run as a serializable event,
 * with its tolerance, measured difference and optional image paths.
 */
package dsl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, fields that have defaults may be absent: a missing tolerancePercent becomes 0.10,
 * and the paths and differingPercent become null.
 */
@Serializable
@SerialName("screenshot.checked")
data class E2eScreenshotCheckedEvent(
    override val runId: String,
    override val timestampEpochMs: Long? = null,
    val flowId: String,
    val commandId: String,
    val sessionId: String = "",
    val name: String,
    val status: String,
    val message: String = "",
    val tolerancePercent: Double = 0.10,
    val differingPercent: Double? = null,
    val baselinePath: String? = null,
    val actualPath: String? = null,
    val diffPath: String? = null,
) : E2eEvent()

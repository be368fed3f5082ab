/*
 * A serializable event naming a command and its type, along with the command's source line when it
 * has one.
 */
package dsl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both line and timestampEpochMs decode as null when they are absent.
 */
@Serializable
@SerialName("command.started")
data class CommandStartedEvent(
    override val runId: String,
    override val timestampEpochMs: Long? = null,
    val flowId: String,
    val commandId: String,
    val commandType: String,
    val line: Int? = null,
) : E2eEvent()

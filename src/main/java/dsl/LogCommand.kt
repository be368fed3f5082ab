/*
 * Serializable log step carrying one message, stored under the "log" tag, which commandType
 * repeats.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Writes [message] to the run's log. */
@Serializable
@SerialName("log")
data class LogCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val message: String,
) : E2eCommand() {
    override val commandType: String = "log"
}

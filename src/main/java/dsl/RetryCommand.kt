/*
 * Serializable retry block tagged "retry", which nests its own list of steps. times defaults to 3
 * and commands to an empty list.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The `retry` block: runs [commands] up to [times] times until they pass. */
@Serializable
@SerialName("retry")
data class RetryCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val times: Int = 3,
    val commands: List<E2eCommand> = emptyList(),
) : E2eCommand() {
    override val commandType: String = "retry"
}

/*
 * Serializable step data for `shell`; the command line is one required string, kept exactly as
 * written.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Runs [command] in the device's shell. */
@Serializable
@SerialName("shell")
data class ShellCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val command: String,
) : E2eCommand() {
    override val commandType: String = "shell"
}

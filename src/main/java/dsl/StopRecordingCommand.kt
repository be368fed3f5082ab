/*
 * Serializable step data for `stopRecording`; it carries only the id and source every command has,
 * with no options of its own.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Stops the screen recording. */
@Serializable
@SerialName("stopRecording")
data class StopRecordingCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
) : E2eCommand() {
    override val commandType: String = "stopRecording"
}

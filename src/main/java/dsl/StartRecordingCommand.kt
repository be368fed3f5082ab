/*
 * Serializable step data for `startRecording`; name is optional and stays null when the step gives
 * none.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Starts a screen recording called [name]. */
@Serializable
@SerialName("startRecording")
data class StartRecordingCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val name: String? = null,
) : E2eCommand() {
    override val commandType: String = "startRecording"
}

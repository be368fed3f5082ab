/*
 * Serializable paste step tagged "paste", with no options beyond its id and source.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Pastes the clipboard into the focused field. */
@Serializable
@SerialName("paste")
data class PasteCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
) : E2eCommand() {
    override val commandType: String = "paste"
}

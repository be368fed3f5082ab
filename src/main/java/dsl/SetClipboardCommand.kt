/*
 * Serializable step data for `setClipboard`; text has no default, so decoding fails when it is
 * absent.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Puts [text] on the device clipboard. */
@Serializable
@SerialName("setClipboard")
data class SetClipboardCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val text: String,
) : E2eCommand() {
    override val commandType: String = "setClipboard"
}

/*
 * A serializable step that holds one [Selector] and is encoded under the type name copyText.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Copies [selector]'s text to the clipboard. */
@Serializable
@SerialName("copyText")
data class CopyTextCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val selector: Selector,
) : E2eCommand() {
    /**
     * Kept equal to the serial name copyText.
     */
    override val commandType: String = "copyText"
}

/*
 * A clearText step: its id, source and the selector of the field. It serializes under clearText,
 * which commandType also returns.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Clears the text of the field [selector] picks. */
@Serializable
@SerialName("clearText")
data class ClearTextCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val selector: Selector,
) : E2eCommand() {
    override val commandType: String = "clearText"
}

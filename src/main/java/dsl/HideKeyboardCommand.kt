/*
 * Serializable step with no parameters whose serial name and commandType are both hideKeyboard; it
 * carries only its id and source.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Dismisses the software keyboard. */
@Serializable
@SerialName("hideKeyboard")
data class HideKeyboardCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
) : E2eCommand() {
    override val commandType: String = "hideKeyboard"
}

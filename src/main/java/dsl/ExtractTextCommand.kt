/*
 * Serializable step that stores an element's text in a variable. Its serial name and commandType
 * are both extractText, and isNumber defaults to false, which keeps the whole text.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Stores [selector]'s text in the variable [name]; with [isNumber] only the first number in it. */
@Serializable
@SerialName("extractText")
data class ExtractTextCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val selector: Selector,
    val name: String,
    val isNumber: Boolean = false,
) : E2eCommand() {
    override val commandType: String = "extractText"
}

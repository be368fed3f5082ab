/*
 * Serializable step data for `type`; text is required, the target selector may be null, and
 * clearing first and hiding the keyboard after stay off unless set true.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Types [text] into the field [selector] picks, or into the focused field when it is null. */
@Serializable
@SerialName("type")
data class TypeCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val text: String,
    val selector: Selector? = null,
    val clearFirst: Boolean = false,
    val hideKeyboardAfter: Boolean = false,
) : E2eCommand() {
    override val commandType: String = "type"
}
